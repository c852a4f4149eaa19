package at.ralnelio.abfallguide.model;

import android.content.ContentValues;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import at.ralnelio.abfallguide.App;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Wraps one writable SQLCipher database from DBHelper. Every method runs on mDatabase and does its
 * own cursor handling; only findAbfall and findFavorites hand an open cursor to the caller.
 */
public class DBUtil {

    private static final String TAG = "DBUtil";

    /**
     * Shared by all instances. Once an open without the hook has failed, it stays true for the
     * process, so later instances skip the plain attempt.
     */
    private static boolean useHook;

    /**
     * Counts vacation rows that cover one date, inclusive at both ends. Both placeholders take the
     * same date, and the outer query must alias abfall as d.
     */
    private static final String VACATION_FILTER_SUBSELECT = "(SELECT COUNT(*) FROM vacation WHERE abfall_id = d._id AND begin_date <= ? AND end_date >= ?)";

    private SQLiteDatabase mDatabase;

    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * Opens the database; if opening without the SQLCipher hook fails, the hook is used from then on.
     */
    public DBUtil() {
        // Tries without the hook first. Only an SQLiteException triggers the retry with the hook;
        // an exception from the retry is not caught and leaves the constructor.
        if (!useHook) {
            try {
                mDatabase = DBHelper.getInstance(App.getContext(), false).getWritableDatabase(TAG);
                useHook = false;
            } catch (SQLiteException e) {
                mDatabase = DBHelper.getInstance(App.getContext(), true).getWritableDatabase(TAG);
                useHook = true;
            }
        } else {
            mDatabase = DBHelper.getInstance(App.getContext(), true).getWritableDatabase(TAG);
            useHook = true;
        }
    }

    /**
     * INSERTS OR updates a topVideo
     * <p/>
     */
    public boolean insertOrUpdateTopVideo(TopVideo v) {
        boolean success = false;

        try {
            ContentValues values = v.asContentValues();
            if (mDatabase.update("topvideo", values, "_id = ? ", new String[]{Long.toString(v.getId())}) == 0) {
                long id = mDatabase.insert("topvideo", null, values);
                if (id != -1) {
                    success = true;
                }
            } else {
                success = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Inserting/Updating top video failed", e);
            success = false;
        }

        return success;
    }

    /**
     * INSERTS OR updates a category
     * <p/>
     */
    public boolean insertOrUpdateCategory(Category c) {
        boolean success = false;

        try {
            ContentValues values = c.asContentValues();
            // Categories are matched on category_id, not _id.
            if (mDatabase.update("category", values, "category_id = ? ", new String[]{Long.toString(c.getCategoryId())}) == 0) {
                long id = mDatabase.insert("category", null, values);
                if (id != -1) {
                    success = true;
                }
            } else {
                success = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Inserting/Updating category failed", e);
            success = false;
        }

        return success;
    }

    /**
     * INSERTS OR updates a abfall
     * <p/>
     */
    public boolean insertOrUpdateAbfall(Abfall d) {
        ContentValues values;
        boolean success = false;

        //insert or update abfall
        try {
            values = d.asContentValues();
            // The row count is kept because attribute rows are cleared only when an existing row
            // was updated.
            int rowsUpdated = mDatabase.update("abfall", values, "_id = ? ", new String[]{Long.toString(d.getId())});
            if (rowsUpdated == 0) {
                long id = mDatabase.insert("abfall", null, values);

                if (id != -1) {
                    success = true;
                }
            } else {
                success = true;
            }

            //if sucessful insert attributes
            if (success) {
                // if update, delete attributes from database before inserting
                if (rowsUpdated > 0) {
                    deleteAllAttributes(d.getId());
                }

                // abfall_area holds the category names that getCategory and the category filter in
                // findAbfall read.
                insertAttributes(d, d.getAreas(), "abfall_area");
                insertAttributes(d, d.getIcons(), "abfall_icon");

                //Delete and insert vacations
                deleteAllVacations(d.getId());
                insertVacations(d.getVacations());

                //Delete and insert images
                deleteAllImages(d.getId());
                insertImages(d.getImages());

                //Delete and insert videos
                deleteAllVideos(d.getId());
                insertVideos(d.getVideos());

            }
        } catch (Exception e) {
            Log.e(TAG, "Inserting/Updating abfall failed", e);
            success = false;
        }
        return success;
    }

    /**
     * Deletes entity with the given id
     *
     * @param id the value of the primary key from the abfall table
     */
    public int deleteAbfall(long id) {
        deleteAllAttributes(id);
        deleteAllVacations(id);
        deleteAllImages(id);
        deleteAllVideos(id);
        return mDatabase.delete("abfall", "_id = " + id, null);
    }

    /**
     * Deletes all elements in the abfall table
     */
    public void deleteAllAbfall() {
        // Child tables are emptied before abfall itself.
        for (String table : DBHelper.ATTRIBUTE_TABLES) {
            mDatabase.delete(table, null, null);
        }
        mDatabase.delete("vacation", null, null);
        mDatabase.delete("abfall", null, null);
    }

    /**
     * Delete all entries from category table
     */
    public void deleteAllCategories() {
        mDatabase.delete("category", null, null);
    }

    /**
     * Delete all entries from topVideo table
     */
    public void deleteAllTopVideos() {
        mDatabase.delete("topvideo", null, null);
    }

    /**
     * Returns a abfall from the DB
     *
     * @return the abfall from the DB
     */
    public Abfall getAbfall(long id) {
        Cursor c = null;
        Abfall d = null;

        try {
            c = mDatabase.query("abfall", Abfall.ALL_COLUMNS, "_id = ?", new String[]{Long.toString(id)}, null, null, null);

            if (c.moveToFirst()) {
                d = new Abfall(c, 1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return d;
    }

    /**
     * Returns a Cursor over all abfall that match searchFilter
     *
     * @return Cursor over all abfall
     */
    public android.database.Cursor findAbfall(SearchFilter searchFilter, String orderBy) {
        StringBuilder selectClause = new StringBuilder("SELECT d.* FROM abfall AS d");
        // An always-true start lets every filter begin with AND.
        StringBuilder whereClause = new StringBuilder(" (1=1) ");
        List<String> params = new ArrayList<String>();

        //search
        if (!TextUtils.isEmpty(searchFilter.search)) {
            whereClause.append(" AND (appellation LIKE ?) ");
            // Substring match; any % or _ inside the search text also act as LIKE wildcards.
            params.add("%" + searchFilter.search + "%");
        }

        //zipCodeOrCity
        if (!TextUtils.isEmpty(searchFilter.zipOrCity)) {
            whereClause.append(" AND ((zip_code LIKE ?) OR (city LIKE ?))");
            // The same value is bound twice, once per placeholder.
            params.add("%" + searchFilter.zipOrCity + "%");
            params.add("%" + searchFilter.zipOrCity + "%");
        }

        //District
        if (!TextUtils.isEmpty(searchFilter.district)) {
            whereClause.append(" AND (district = ?)");
            params.add(searchFilter.district);
        }

        //Category
        if (!TextUtils.isEmpty(searchFilter.category)) {
            // The WHERE test on attr drops rows without a matching area, and an abfall appears
            // once per matching abfall_area row.
            selectClause.append(" LEFT JOIN abfall_area attr ON (d._id = attr.abfall_id) ");
            whereClause.append(" AND (attr.attribute_name = ?) ");
            params.add(searchFilter.category);
        }

        //OPENING TIMES
        if (searchFilter.openAt != null) {
            //Day of week and minutes since midnight of the search time
            Calendar calCheckTime = Calendar.getInstance();
            calCheckTime.setTime(searchFilter.openAt);
            // Calendar gives 1 for Sunday through 7 for Saturday, which selects the OPEN_1_* to
            // OPEN_7_* columns.
            int dayOfWeek = calCheckTime.get(Calendar.DAY_OF_WEEK);
            // Minutes since midnight, e.g. 14:30 gives 14*60+30 = 870.
            String minutes = Integer.toString((calCheckTime.get(Calendar.HOUR_OF_DAY) * 60) + calCheckTime.get(Calendar.MINUTE));

            //Sql
            whereClause.append(" AND  (");
            // Two ranges per day, OPEN_d_0 to OPEN_d_1 and OPEN_d_2 to OPEN_d_3. Start is
            // inclusive and end exclusive, so at 870 a range 480–870 does not match.
            whereClause.append(" ( OPEN_").append(dayOfWeek).append("_0 <= ? AND OPEN_").append(dayOfWeek).append("_1 > ? ) ");
            whereClause.append(" OR ");
            whereClause.append(" ( OPEN_").append(dayOfWeek).append("_2 <= ? AND OPEN_").append(dayOfWeek).append("_3 > ? ) ");
            whereClause.append(" ) ");
            // Four placeholders, bound in the order they appear above.
            params.add(minutes);
            params.add(minutes);
            params.add(minutes);
            params.add(minutes);

            //
            // Vacations:
            // AND (
            //   0 = (
            //    SELECT COUNT(*) 
            //    FROM Vacation
            //    WHERE
            //		Vacation.abfall_id = Abfall._id 
            //		AND
            //		Vacation.begin_date <= search.date 
            //		AND 
            //		Vacation.end_date >= search.date)
            String searchDate = Vacation.ISO_DATEFORMAT.format(searchFilter.openAt);
            whereClause.append(" AND ( 0 = ")
                    .append(VACATION_FILTER_SUBSELECT)
                    .append(" ) ");
            // Both subselect placeholders take the same date, so the row must not fall inside any
            // vacation.
            params.add(searchDate);
            params.add(searchDate);
        }

        // The select clause has no placeholders, so params stay in the same order as the where
        // clause.
        String sql = selectClause + " WHERE " + whereClause;

        if (orderBy != null) {
            sql += " ORDER BY " + orderBy;
        }
        return mDatabase.rawQuery(sql, params.toArray(new String[0]));
    }

    /**
     * Returns a sorted list of the categories
     *
     * @param abfall Any attributes of this abfall object are ignored; only the id is used to retrieve category data
     * @return a sorted list of the category
     */
    public List<String> getCategory(Abfall abfall) {
        return getAttributeNames("abfall_area", abfall);
    }

    /**
     * Returns description of category
     *
     * @param category Name of the category
     * @return description of category
     */
    public String getCategoryDescription(String category) {
        String description = "";

        if (category.isEmpty()) {
            return description;
        }

        String sql = "SELECT description FROM category WHERE name=? ";

        Cursor cursor = mDatabase.rawQuery(sql, new String[]{category});
        if (cursor.moveToFirst()) {
            description = cursor.getString(0);
        }

        cursor.close();

        return description;
    }

    /**
     * Returns a sorted list of the categories, which are used in the categotie tree.
     *
     * @return a sorted list of the categories
     */
    public List<String> getCategoriesFromCategoryTree() {

        List<String> categories = new ArrayList<String>();
        // Sorted ignoring case.
        String sql = "SELECT name FROM category ORDER BY name COLLATE NOCASE ASC";

        Cursor cursor = mDatabase.rawQuery(sql, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            categories.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();

        return categories;

    }

    /**
     * Returns a sorted list of the districts
     * The list does not contain any empty or null values
     *
     * @return sorted list of the districts
     */
    public List<String> getDistricts() {
        //Get Districts
        Cursor c = mDatabase.query(true, "abfall", new String[]{"district"}, null, null, null, null, "district", null);

        List<String> districts = new ArrayList<String>();

        c.moveToFirst();
        while (!c.isAfterLast()) {
            if (!TextUtils.isEmpty(c.getString(0))) {
                districts.add(c.getString(0));
            }

            c.moveToNext();
        }
        c.close();

        return districts;
    }

    /**
     * Returns a sorted list of icons
     *
     * @param abfall Any attributes of this abfall object are ignored; only the id is used to retrieve icon data
     * @return the sorted list of the icons
     */
    public List<String> getIcons(Abfall abfall) {
        return getAttributeNames("abfall_icon", abfall);
    }

    /**
     * Returns a sorted List of vacations
     *
     * @param abfall the abfall to get the vacations for
     * @return the vacations from the DB
     */
    public List<Vacation> getVacations(Abfall abfall) {
        List<Vacation> vacations;

        // A null abfall gives null, not an empty list.
        if (abfall == null) return null;

        vacations = new ArrayList<Vacation>();

        String sql = "SELECT * FROM vacation WHERE abfall_id=?  ORDER BY begin_date ASC";
        Cursor cursor = mDatabase.rawQuery(sql, new String[]{Long.toString(abfall.getId())});

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            vacations.add(new Vacation(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return vacations;
    }


    /**
     * Returns a sorted list of images
     *
     * @param abfall Any attributes of this abfall object are ignored; only the id is used to retrieve images
     * @return the sorted list of images
     */
    public List<Image> getImages(Abfall abfall) {
        List<Image> images;

        if (abfall == null) return null;

        images = new ArrayList<Image>();

        String sql = "SELECT * FROM " + Image.TABLE + " WHERE " + Image.ABFALL_ID + "=? " + " ORDER BY " + Image.ORDER + " ASC";
        Cursor cursor = mDatabase.rawQuery(sql, new String[]{Long.toString(abfall.getId())});

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            images.add(new Image(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return images;
    }

    /**
     * Returns a sorted list of videos
     *
     * @param abfall Any attributes of this abfall object are ignored; only the id is used to retrieve videos
     * @return the sorted list of videos
     */
    public List<Video> getVideos(Abfall abfall) {
        List<Video> videos;

        if (abfall == null) return null;

        videos = new ArrayList<Video>();

        String sql = "SELECT * FROM video WHERE abfallId=?  ORDER BY order_ ASC";
        Cursor cursor = mDatabase.rawQuery(sql, new String[]{Long.toString(abfall.getId())});

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            videos.add(new Video(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return videos;
    }

    /**
     * Returns a list of top videos
     *
     * @return the list of top videos
     */
    public List<TopVideo> getTopVideos() {
        List<TopVideo> topVideos;

        topVideos = new ArrayList<TopVideo>();

        String sql = "SELECT * FROM topvideo ORDER BY order_ ASC";
        Cursor cursor = mDatabase.rawQuery(sql, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            topVideos.add(new TopVideo(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return topVideos;
    }

    /**
     * Updates the distance to a given location for every abfall
     *
     * @param l the location to measure the distances from
     */
    public void refreshDistances(Location l) {
        Log.d(TAG, "Refreshing distances to " + l);
        double lat = l.getLatitude();
        double lng = l.getLongitude();

        float[] results = new float[1];

        // Reused for every row; it only ever holds the distance column.
        ContentValues content = new ContentValues();
        Cursor cursor = mDatabase.rawQuery("SELECT _id, latitude, longitude FROM abfall", null);
        mDatabase.beginTransaction();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long abfallId = cursor.getLong(0);

                Location.distanceBetween(lat, lng, cursor.getDouble(1), cursor.getDouble(2), results);
                content.put("distance", (long) results[0]);
                mDatabase.update("abfall", content, "_id = ? ", new String[]{Long.toString(abfallId)});

                cursor.moveToNext();
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
            cursor.close();
        }
    }


    /**
     * Returns a Cursor over all favorite abfall
     *
     * @return Cursor over all favorite abfall
     */
    public android.database.Cursor findFavorites(String orderBy) {

        String sql = "SELECT * FROM abfall WHERE favorite = 1 ";
        if (orderBy != null) {
            sql += " ORDER BY " + orderBy;
        }

        return mDatabase.rawQuery(sql, null);
    }

    /**
     * Get category keywords
     *
     */
    public Map<String, String> getKeywords() {
        Cursor cursor = mDatabase.rawQuery("SELECT DISTINCT keywords, name FROM category", null);
        Map<String, String> resultMap = new HashMap<String, String>();

        cursor.moveToFirst();

        //If keywords is not null or empty, add keywords with corresponding category to map
        while (!cursor.isAfterLast()) {
            //Keywords
            String keywords = cursor.getString(0);
            //If not null or empty
            if (keywords != null && keywords.trim().length() > 0) {
                String category = cursor.getString(1);
                String[] arr = Category.convertStringToArray(keywords);
                for (String s : arr) {
                    resultMap.put(s, category);
                }
            }
            cursor.moveToNext();
        }

        //close cursor
        cursor.close();
        return resultMap;
    }

    /**
     * Returns a sorted List of attributes for the given Abfall
     *
     * @param tableName abfall_icon etc
     * @param abfall    if abfall == null then return all
     * @return sorted list of attributes
     */
    private List<String> getAttributeNames(String tableName, Abfall abfall) {
        Cursor cursor;
        List<String> attributeNames = new ArrayList<String>();
        if (abfall == null) {
            cursor = mDatabase.rawQuery("SELECT DISTINCT attribute_name FROM " + tableName + " ORDER BY attribute_name ASC", null);
        } else {
            cursor = mDatabase.rawQuery("SELECT DISTINCT attribute_name FROM " + tableName + " WHERE abfall_id= ? " + " ORDER BY attribute_name ASC", new String[]{Long.toString(abfall.getId())});
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String attribute_name = cursor.getString(0);
            if (attribute_name != null && attribute_name.trim().length() > 0) {
                attributeNames.add(cursor.getString(0));
            }
            cursor.moveToNext();
        }
        cursor.close();

        return attributeNames;

    }

    /**
     * Deletes all attributes for the given abfall
     *
     * @param abfallId The abfall id
     */
    private void deleteAllAttributes(long abfallId) {
        for (String tableName : DBHelper.ATTRIBUTE_TABLES) {
            mDatabase.delete(tableName, "abfall_id = ? ", new String[]{Long.toString(abfallId)});
        }
    }

    /**
     * Sets the attributes for the given abfall
     *
     * @param abfall
     * @param attributes
     * @param tableName
     */
    private void insertAttributes(Abfall abfall, String[] attributes, String tableName) {
        if (attributes == null) return;

        ContentValues content = new ContentValues();
        content.put("abfall_id", abfall.getId());

        for (String s : attributes) {
            content.put("attribute_name", s);
            mDatabase.insert(tableName, null, content);
        }
    }

    /**
     * Deletes all vacations for the given abfall
     *
     * @param abfallId
     */
    private void deleteAllVacations(long abfallId) {
        mDatabase.delete("vacation", "abfall_id = ? ", new String[]{Long.toString(abfallId)});
    }

    /**
     * Inserts vacations
     *
     * @param vacations
     */
    private void insertVacations(Vacation[] vacations) {
        if (vacations == null) return;

        for (Vacation v : vacations) {
            ContentValues values = v.asContentValues();
            mDatabase.insert("vacation", null, values);
        }
    }

    /**
     * Deletes all images for the given abfallId
     *
     * @param abfallId Abfall-Id
     */
    private void deleteAllImages(long abfallId) {
        mDatabase.delete(Image.TABLE, Image.ABFALL_ID + " = ? ", new String[]{Long.toString(abfallId)});
    }

    /**
     * Inserts images
     *
     * @param images the images to insert
     */
    private void insertImages(Image[] images) {
        if (images == null) return;

        for (Image i : images) {
            ContentValues values = i.asContentValues();
            mDatabase.insert(Image.TABLE, null, values);
        }
    }

    /**
     * Deletes all videos for the given abfallId
     *
     * @param abfallId Abfall-Id
     */
    private void deleteAllVideos(long abfallId) {
        mDatabase.delete("video", "abfallId = ? ", new String[]{Long.toString(abfallId)});
    }

    /**
     * Inserts videos
     *
     * @param videos The videos to insert.
     */
    private void insertVideos(Video[] videos) {
        if (videos == null) return;

        for (Video v : videos) {
            ContentValues values = v.asContentValues();
            mDatabase.insert("video", null, values);
        }
    }


    /**
     * Selection filter
     */
    public static class SearchFilter implements Serializable {

        public static final int OFFICE_HOURS_ANY = 0;
        public static final int OFFICE_HOURS_NOW = 1;
        public static final int OFFICE_HOURS_IN_1_HOUR = 2;
        public static final int OFFICE_HOURS_OTHER = 3;

        private static final long serialVersionUID = 1L;
        public String search;
        public String keyword;
        public String zipOrCity;
        public String district;
        public String category;
        public int openAtType;
        public Date openAt;

        /**
         * Returns every filter to the no-filter state.
         */
        public void reset() {
            this.search = null;
            this.keyword = null;
            this.zipOrCity = null;
            this.category = null;
            this.district = null;
            this.openAtType = OFFICE_HOURS_ANY;
            this.openAt = null;
        }
    }
}
