/*
 * Converts an image between three forms: a JSON object read through short keys, a row of the image
 * table read from a cursor, and ContentValues for inserting. DBUtil.insertImages writes each image
 * through asContentValues after deleting the old rows for the same abfall id. DBUtil.getImages
 * rebuilds them through the cursor constructor, sorted by ORDER.
 */
package at.ralnelio.abfallguide.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

public class Image implements MediaElement {

    public static final String TABLE = "image";
    public static final String ID = "_id";
    public static final String ABFALL_ID = "abfallId";
    public static final String TITLE = "title";
    public static final String COPYRIGHT = "copyright";
    public static final String URL = "url";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    /**
     * The trailing underscore keeps the column name from clashing with the SQL keyword ORDER,
     * which getImages uses in its ORDER BY clause.
     */
    public static final String ORDER = "order_";
    public static final String[] ALL_COLUMNS = new String[]{ID, ABFALL_ID, URL, TITLE, COPYRIGHT, WIDTH, HEIGHT, ORDER};
    /**
     * Because _id is an autoincrement primary key, SQLite assigns the id on insert.
     */
    public static final String CREATE_TABLE_IMAGE = "CREATE TABLE " + Image.TABLE + " (" +
            Image.ID + " integer primary key autoincrement, " +
            Image.ABFALL_ID + " integer, " +
            Image.URL + " text, " +
            Image.TITLE + " text, " +
            Image.COPYRIGHT + " text, " +
            Image.WIDTH + " integer, " +
            Image.HEIGHT + " integer, " +
            Image.ORDER + " integer " +
            ");";

    private long id;
    private long abfallId;
    private String url;
    private String title;
    private String copyright;
    private int width;
    private int height;
    private int order;

    public Image() {
    }

    public Image(JSONObject jo) {
        this.setTitle(jo.optString("BT"));
        this.setCopyright(jo.optString("BC"));
        this.setUrl(jo.optString("BP"));
        this.setWidth(jo.optInt("BW"));
        this.setHeight(jo.optInt("BH"));
    }

    /**
     * The cursor must already be on a row and must contain every listed column, or
     * getColumnIndexOrThrow throws. DBUtil.getImages satisfies this by selecting all columns.
     */
    public Image(Cursor c) {
        this.setId(c.getLong(c.getColumnIndexOrThrow(ID)));
        this.setAbfallId(c.getLong(c.getColumnIndexOrThrow(ABFALL_ID)));
        this.setTitle(c.getString(c.getColumnIndexOrThrow(TITLE)));
        this.setCopyright(c.getString(c.getColumnIndexOrThrow(COPYRIGHT)));
        this.setUrl(c.getString(c.getColumnIndexOrThrow(URL)));
        this.setWidth(c.getInt(c.getColumnIndexOrThrow(WIDTH)));
        this.setHeight(c.getInt(c.getColumnIndexOrThrow(HEIGHT)));
        this.setOrder(c.getInt(c.getColumnIndexOrThrow(ORDER)));
    }


    /**
     * Returns a ContentValues containing all data of this image
     *
     * @return the content values of this image
     */
    public ContentValues asContentValues() {
        // ID is left out, so each insert gets a fresh _id. Since DBUtil deletes and reinserts the
        // images on every save, stored ids change each time.
        ContentValues values = new ContentValues();

        // abfallId must be set before inserting. DBUtil finds and deletes the images of an abfall
        // by this column.
        values.put(ABFALL_ID, this.getAbfallId());
        values.put(TITLE, this.getTitle());
        values.put(COPYRIGHT, this.getCopyright());
        values.put(URL, this.getUrl());
        values.put(WIDTH, this.getWidth());
        values.put(HEIGHT, this.getHeight());
        values.put(ORDER, this.getOrder());

        return values;
    }

    @Override
    public String getPreviewUrl() {
        // An image serves as its own preview.
        return getUrl();
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAbfallId() {
        return abfallId;
    }

    public void setAbfallId(long abfallId) {
        this.abfallId = abfallId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }


}
