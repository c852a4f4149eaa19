/*
 * Maps a waste category between three forms: the JSON objects of a feed, rows of the category
 * table and ContentValues for inserting rows. The JSON and Cursor constructors fill the fields
 * through the setters. asContentValues turns them back into a row. Keywords are an array in memory
 * but a single '|'-joined string in the table and in the JSON path, so convertArrayToString and
 * convertStringToArray must stay inverse to each other.
 */
package at.ralnelio.abfallguide.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category {
    private static final String TAG = "Category";

    public static final String TABLE = "category";
    public static final String ID = "_id";
    public static final String CATEGORY_ID = "category_id";
    public static final String PARENT_CATEGORY_ID = "parent_category_id";
    public static final String CATEGORY_NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String KEYWORDS = "keywords";

    /**
     * The order matches the table columns and can serve as a query projection. The Cursor
     * constructor looks columns up by name, so it does not depend on this order.
     */
    public static final String[] ALL_COLUMNS = { ID, CATEGORY_ID, PARENT_CATEGORY_ID, CATEGORY_NAME, DESCRIPTION,
            KEYWORDS };

    public static final String CREATE_TABLE_CATEGORY = "CREATE TABLE " +
            TABLE + " (" +
            ID + " integer primary key autoincrement, " +
            CATEGORY_ID + " integer, " +
            PARENT_CATEGORY_ID + " integer, " +
            CATEGORY_NAME + " text, " +
            DESCRIPTION + " text, " +
            KEYWORDS + " text " +
            ");";

    /**
     * id is the local autoincrement key, while categoryId is the category's id as delivered in the
     * JSON.
     */
    long id;
    long categoryId;
    long parentCategoryId;
    String categoryName;
    String description;
    String[] keywords;

    public Category(){
    }

    public Category(JSONObject json) {
        setCategoryId(json.optLong("KI"));
        // A missing parent key yields -1 rather than 0, which keeps "no parent" apart from a
        // parent with id 0.
        setParentCategoryId(json.optLong("KR", -1));
        setCategoryName(json.optString("FG"));
        setDescription(json.optString("KD"));
        setKeywords(json.optJSONArray("KS"));
    }

    public Category(Cursor cursor){
        setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
        setCategoryId(cursor.getLong(cursor.getColumnIndexOrThrow(CATEGORY_ID)));
        setParentCategoryId(cursor.getLong(cursor.getColumnIndexOrThrow(PARENT_CATEGORY_ID)));
        setCategoryName(cursor.getString(cursor.getColumnIndexOrThrow(CATEGORY_NAME)));
        setDescription(cursor.getString(cursor.getColumnIndexOrThrow(DESCRIPTION)));

        // Keywords are stored as a single "|"-separated string.
        setKeywords(convertStringToArray(cursor.getString(cursor.getColumnIndexOrThrow(KEYWORDS))));
    }


    /**
     * ID is left out, so an insert lets SQLite assign the autoincrement key. Example: keywords
     * ["glass","bottle"] are stored as "glass|bottle".
     */
    public ContentValues asContentValues(){
        ContentValues values = new ContentValues();
        values.put(CATEGORY_ID, getCategoryId());
        values.put(PARENT_CATEGORY_ID, getParentCategoryId());
        values.put(CATEGORY_NAME, getCategoryName());
        values.put(DESCRIPTION, getDescription());
        // Keywords are stored as a single "|"-separated string.
        values.put(KEYWORDS, convertArrayToString(getKeywords()));

        return values;
    }

    /**
     * null maps to null and an empty array to "". The separator goes between elements only, so
     * ["a","b","c"] becomes "a|b|c". No element may contain '|', or reading it back yields extra
     * keywords.
     */
    public static String convertArrayToString(String[] array){
        if (array == null ) {
            return null;
        }

        String str = "";
        for (int i = 0;i<array.length; i++) {
            str = str+array[i];

            // Do not append the separator after the last element
            if(i<array.length-1){
                str = str+"|";
            }
        }
        return str;
    }

    public static String[] convertStringToArray(String str){
        if (str == null) {
            return null;
        }
        // The pipe is escaped because split takes a regex and a bare '|' would mean alternation.
        // split drops trailing empty strings, so "a|b|" gives ["a","b"]. An empty string gives one
        // element, "".
        return str.split("\\|");
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public long getParentCategoryId() {
        return parentCategoryId;
    }

    public void setParentCategoryId(long parentCategoryId) {
        this.parentCategoryId = parentCategoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    /**
     * A null array leaves the current keywords untouched. Elements are joined with '|' and split
     * again. If getString throws, the elements appended before the failure are kept. An empty JSON
     * array ends as a one-element array holding "".
     */
    public void setKeywords(JSONArray keywords) {
        if (keywords == null) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        try {
            for (int i = 0; i < keywords.length(); i++) {
                if (i != (keywords.length() -1)) {
                    builder.append(keywords.getString(i));
                    builder.append("|");
                } else {
                    builder.append(keywords.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setKeywords(convertStringToArray(builder.toString()));
    }

    @Override
    public String toString() {
        // Returns the category name, which is null until one is set.
        return getCategoryName();
    }
}
