package at.ralnelio.abfallguide.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import at.ralnelio.abfallguide.R;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One collection point or recycling centre: a row of the abfall table, built from the server's
 * "addupdate" JSON or from a database cursor. Its opening hours are two ranges a day in minutes
 * since midnight (open_d_0 to open_d_1 and open_d_2 to open_d_3, d = Calendar.DAY_OF_WEEK); a
 * range whose end is not after its start is no range.
 */
public class Abfall implements ClusterItem {

    public enum State {
        OPEN, WILL_OPEN, CLOSED, UNKNOWN
    }

    public static final String ID = "_id";
    public static final String HIGHLIGHT = "highlight";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String DISTANCE = "distance";
    public static final String FAVORITE = "favorite";

    /** The text columns, each beside the key of the server's JSON that fills it. */
    private static final String[][] TEXT_COLUMNS = {
            {"appellation", "AP"}, {"name_supplement", "NS"}, {"district", "DI"},
            {"first_name", "FN"}, {"last_name", "LN"}, {"gender", "GE"}, {"prefix", "PR"}, {"postfix", "PO"},
            {"street", "ST"}, {"zip_code", "ZC"}, {"city", "CI"}, {"country", "CO"}, {"country_code", "CC"},
            {"phone", "PH"}, {"phone2", "P2"}, {"other_phone", "OP"}, {"fax", "FX"}, {"email", "EM"},
            {"web_site", "WS"}, {"additional_lines", "AL"}, {"opening_hours", "OT"},
            {"image_url", "IU"}, {"image_title", "IT"}, {"image_description", "IB"},
    };

    /** Every column of the abfall table. */
    public static final String[] ALL_COLUMNS;

    static {
        List<String> columns = new ArrayList<>();
        columns.add(ID);
        for (String[] column : TEXT_COLUMNS) {
            columns.add(column[0]);
        }
        columns.add(HIGHLIGHT);
        columns.add(LATITUDE);
        columns.add(LONGITUDE);
        for (int day = 1; day <= 7; day++) {
            for (int i = 0; i < 4; i++) {
                columns.add(openColumn(day, i));
            }
        }
        columns.add(DISTANCE);
        columns.add(FAVORITE);
        ALL_COLUMNS = columns.toArray(new String[0]);
    }

    private long id;
    private final ContentValues texts = new ContentValues();
    private boolean highlight;
    private double latitude;
    private double longitude;
    /** Indexes 1..7 are Sunday..Saturday, each the day's four values. */
    private final int[][] openingHours = new int[8][4];
    private long distance = -1;
    private boolean favorite;

    private String[] areas = new String[0];
    private String[] icons = new String[0];
    private Vacation[] vacations = new Vacation[0];
    private Image[] images = new Image[0];
    private Video[] videos = new Video[0];

    /**
     * One entry of the server's "addupdate" array. Its opening hours ("OH") are seven arrays of
     * four values, Sunday first; its areas ("AR") are category names.
     */
    public Abfall(JSONObject json) {
        id = json.optLong("ID");
        for (String[] column : TEXT_COLUMNS) {
            texts.put(column[0], json.optString(column[1], null));
        }
        highlight = json.optInt("HL") != 0;
        latitude = json.optDouble("LA", 0);
        longitude = json.optDouble("LO", 0);

        JSONArray week = json.optJSONArray("OH");
        for (int day = 1; week != null && day <= 7; day++) {
            JSONArray ranges = week.optJSONArray(day - 1);
            for (int i = 0; ranges != null && i < 4; i++) {
                openingHours[day][i] = ranges.optInt(i);
            }
        }

        areas = toStrings(json.optJSONArray("AR"));
        icons = toStrings(json.optJSONArray("IC"));

        JSONArray array = json.optJSONArray("VA");
        vacations = new Vacation[array == null ? 0 : array.length()];
        for (int i = 0; i < vacations.length; i++) {
            vacations[i] = new Vacation(array.optJSONObject(i));
            vacations[i].setAbfallId(id);
        }

        array = json.optJSONArray("IM");
        images = new Image[array == null ? 0 : array.length()];
        for (int i = 0; i < images.length; i++) {
            images[i] = new Image(array.optJSONObject(i));
            images[i].setAbfallId(id);
            images[i].setOrder(i);
        }

        array = json.optJSONArray("VI");
        videos = new Video[array == null ? 0 : array.length()];
        for (int i = 0; i < videos.length; i++) {
            videos[i] = new Video(array.optJSONObject(i));
            videos[i].setAbfallId(id);
            videos[i].setOrder(i);
        }
    }

    /**
     * The row the cursor stands on. load says how much more to read through DBUtil: 1, for the
     * list and the details, also the areas, icons, vacations, images and videos; 2, for a map
     * pin, only the vacations its state needs.
     */
    public Abfall(Cursor cursor, int load) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
        for (String[] column : TEXT_COLUMNS) {
            texts.put(column[0], cursor.getString(cursor.getColumnIndexOrThrow(column[0])));
        }
        highlight = cursor.getInt(cursor.getColumnIndexOrThrow(HIGHLIGHT)) != 0;
        latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(LATITUDE));
        longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(LONGITUDE));
        for (int day = 1; day <= 7; day++) {
            for (int i = 0; i < 4; i++) {
                openingHours[day][i] = cursor.getInt(cursor.getColumnIndexOrThrow(openColumn(day, i)));
            }
        }
        int distanceIndex = cursor.getColumnIndexOrThrow(DISTANCE);
        distance = cursor.isNull(distanceIndex) ? -1 : cursor.getLong(distanceIndex);
        favorite = cursor.getInt(cursor.getColumnIndexOrThrow(FAVORITE)) != 0;

        DBUtil db = new DBUtil();
        vacations = db.getVacations(this).toArray(new Vacation[0]);
        if (load == 1) {
            areas = db.getCategory(this).toArray(new String[0]);
            icons = db.getIcons(this).toArray(new String[0]);
            images = db.getImages(this).toArray(new Image[0]);
            videos = db.getVideos(this).toArray(new Video[0]);
        }
    }

    /**
     * The columns of the abfall table, without the distance, which refreshDistances keeps.
     */
    public ContentValues asContentValues() {
        ContentValues values = new ContentValues(texts);
        values.put(ID, id);
        values.put(HIGHLIGHT, highlight ? 1 : 0);
        values.put(LATITUDE, latitude);
        values.put(LONGITUDE, longitude);
        for (int day = 1; day <= 7; day++) {
            for (int i = 0; i < 4; i++) {
                values.put(openColumn(day, i), openingHours[day][i]);
            }
        }
        values.put(FAVORITE, favorite ? 1 : 0);
        return values;
    }

    /**
     * The same for the same entry across imports, whatever its row: a hash of its name and
     * address.
     */
    public String getDigest() {
        String identity = TextUtils.join("|", new String[]{getAppellation(), texts.getAsString("street"),
                texts.getAsString("zip_code"), texts.getAsString("city")});
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(identity.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return identity;
        }
    }

    /**
     * UNKNOWN without opening hours; CLOSED on a vacation day; OPEN within one of the day's
     * ranges (start inclusive, end exclusive); WILL_OPEN when a range starts within the hour.
     */
    public State getState(Date date) {
        if (!hasOpeningHours()) {
            return State.UNKNOWN;
        }
        for (Vacation v : vacations) {
            // Vacations without both dates close nothing, as in findAbfall.
            if (v.getBeginDate() != null && v.getEndDate() != null && v.contains(date)) {
                return State.CLOSED;
            }
        }

        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int minutes = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        int[] day = openingHours[c.get(Calendar.DAY_OF_WEEK)];
        State state = State.CLOSED;
        for (int i = 0; i < 4; i += 2) {
            if (day[i] < day[i + 1]) {
                if (day[i] <= minutes && minutes < day[i + 1]) {
                    return State.OPEN;
                }
                if (minutes < day[i] && day[i] - minutes <= 60) {
                    state = State.WILL_OPEN;
                }
            }
        }
        return state;
    }

    public static int getStateDrawableId(State state) {
        switch (state) {
            case OPEN:
                return R.drawable.ic_state_open;
            case WILL_OPEN:
                return R.drawable.ic_state_will_open;
            case CLOSED:
                return R.drawable.ic_state_closed;
            default:
                return R.drawable.ic_state_unknown;
        }
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }

    public long getId() {
        return id;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getAppellation() {
        return texts.getAsString("appellation");
    }

    /**
     * Street, then zip code and city, e.g. "Hauptplatz 1, 8010 Graz".
     */
    public String getAddress() {
        String place = TextUtils.join(" ", nonEmpty(texts.getAsString("zip_code"), texts.getAsString("city")));
        return TextUtils.join(", ", nonEmpty(texts.getAsString("street"), place));
    }

    public String getPhone() {
        return texts.getAsString("phone");
    }

    public String getFax() {
        return texts.getAsString("fax");
    }

    public String getEmail() {
        return texts.getAsString("email");
    }

    public String getWebSite() {
        return texts.getAsString("web_site");
    }

    public String getAdditionalLines() {
        return texts.getAsString("additional_lines");
    }

    public int[][] getOpeningHours() {
        return openingHours;
    }

    public boolean hasOpeningHours() {
        for (int day = 1; day <= 7; day++) {
            if (openingHours[day][0] < openingHours[day][1] || openingHours[day][2] < openingHours[day][3]) {
                return true;
            }
        }
        return false;
    }

    /** The text beside the opening hours; "" when there is none. */
    public String getOpeningHoursAddition() {
        String addition = texts.getAsString("opening_hours");
        return addition == null ? "" : addition;
    }

    /** The images, then the videos. */
    public List<MediaElement> getMediaElements() {
        List<MediaElement> elements = new ArrayList<>(Arrays.asList(images));
        elements.addAll(Arrays.asList(videos));
        return elements;
    }

    public boolean isHighlight() {
        return highlight;
    }

    /** Metres to the last known location; -1 when unknown. */
    public long getDistance() {
        return distance;
    }

    public String[] getAreas() {
        return areas;
    }

    public String[] getIcons() {
        return icons;
    }

    public Vacation[] getVacations() {
        return vacations;
    }

    public Image[] getImages() {
        return images;
    }

    public Video[] getVideos() {
        return videos;
    }

    private static String openColumn(int day, int i) {
        return "open_" + day + "_" + i;
    }

    private static String[] toStrings(JSONArray array) {
        String[] strings = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.optString(i);
        }
        return strings;
    }

    private static List<String> nonEmpty(String... parts) {
        List<String> list = new ArrayList<>();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                list.add(part);
            }
        }
        return list;
    }
}
