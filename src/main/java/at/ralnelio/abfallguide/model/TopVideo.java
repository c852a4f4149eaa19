/*
 * Maps one video record between three forms: a JSON object, a row of the topvideo table, and
 * ContentValues for writing that row. The JSON constructor or the setters fill the object,
 * asContentValues turns it into column values for an insert, and the Cursor constructor rebuilds
 * it from a query result. The column constants and CREATE_TABLE_TOP_VIDEO keep all three paths on
 * the same names. Only the Cursor path restores id and order, so on objects built from JSON both
 * stay 0 until set by hand.
 */
package at.ralnelio.abfallguide.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

public class TopVideo implements MediaElement {
	
	public static final String TABLE = "topvideo";
	
	public static final String ID = "_id";
	public static final String URL = "url";
	public static final String TITLE = "title";
	public static final String COPYRIGHT = "copyright";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String PREVIEW_URL = "preview_url";
	public static final String ABFALL_ID = "abfalli_d";
	public static final String EXTERNAL_URL = "extern_id";
	/**
	 * The trailing underscore keeps the column name off the SQL keyword ORDER, which would
	 * otherwise need quoting in CREATE TABLE and in queries.
	 */
	public static final String ORDER = "order_";
	/**
	 * Projection to pass when querying: the Cursor constructor looks up every one of these columns
	 * by name and throws if one is missing.
	 */
	public static final String [] ALL_COLUMNS = {ID, URL, TITLE, COPYRIGHT, WIDTH, HEIGHT, PREVIEW_URL, ABFALL_ID, EXTERNAL_URL, ORDER};
	
	public static final String CREATE_TABLE_TOP_VIDEO = "CREATE TABLE "+TABLE+" ("+
			ID+" integer primary key autoincrement, "+
			URL+" text, "+
			TITLE+" text, "+
			COPYRIGHT+" text, "+
			WIDTH+" integer, "+
			HEIGHT+" integer, "+
			PREVIEW_URL+" text, "+
			ABFALL_ID+" integer, "+
			EXTERNAL_URL+" text, "+
			ORDER+" integer );";

	/**
	 * Stays 0 until set; asContentValues never writes it, so the table's autoincrement assigns the
	 * stored key.
	 */
	private long id = 0;
	private String url;
	private String title;
	private String copyright;
	private int width;
	private int height;
	private int order;
	private String previewUrl;
	private String externalLink;
	private long abfallId;
	
	public TopVideo() {
		super();
	}

	/**
	 * Reads the short keys with opt* calls, so an absent key yields the library default (0 for
	 * numbers) instead of an exception; id and order are not touched here.
	 */
	public TopVideo(JSONObject jsonObject) {
		super();
		setTitle(jsonObject.optString("VT"));
		setCopyright(jsonObject.optString("VC"));
		setUrl(jsonObject.optString("VP"));
		setWidth(jsonObject.optInt("VW"));
		setHeight(jsonObject.optInt("VH"));
		setPreviewUrl(jsonObject.optString("VB"));
		setAbfallId(jsonObject.optLong("ID"));
		setExternalLink(jsonObject.optString("VL"));
	}

	/**
	 * The cursor must already sit on a row; columns are found by name, so their order in the
	 * projection does not matter.
	 */
	public TopVideo(Cursor cursor) {
		super();
		setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
		setTitle(cursor.getString(cursor.getColumnIndexOrThrow(TITLE)));
		setCopyright(cursor.getString(cursor.getColumnIndexOrThrow(COPYRIGHT)));
		setUrl(cursor.getString(cursor.getColumnIndexOrThrow(URL)));
		setWidth(cursor.getInt(cursor.getColumnIndexOrThrow(WIDTH)));
		setHeight(cursor.getInt(cursor.getColumnIndexOrThrow(HEIGHT)));
		setPreviewUrl(cursor.getString(cursor.getColumnIndexOrThrow(PREVIEW_URL)));
		setAbfallId(cursor.getLong(cursor.getColumnIndexOrThrow(ABFALL_ID)));
		setExternalLink(cursor.getString(cursor.getColumnIndexOrThrow(EXTERNAL_URL)));
		setOrder(cursor.getInt(cursor.getColumnIndexOrThrow(ORDER)));
	}

	/**
	 * ID is left out, so an insert lets SQLite choose the key and an update keeps the existing
	 * one; every other column, including order, is written.
	 */
	public ContentValues asContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(TITLE, getTitle());
		cv.put(COPYRIGHT, getCopyright());
		cv.put(URL, getUrl());
		cv.put(WIDTH, getWidth());
		cv.put(HEIGHT, getHeight());
		cv.put(PREVIEW_URL, getPreviewUrl());
		cv.put(ABFALL_ID, getAbfallId());
		cv.put(EXTERNAL_URL, getExternalLink());
		cv.put(ORDER, getOrder());
		return cv;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public String getExternalLink() {
		return externalLink;
	}

	public void setExternalLink(String externalLink) {
		this.externalLink = externalLink;
	}

	public long getAbfallId() {
		return abfallId;
	}

	public void setAbfallId(long abfallId) {
		this.abfallId = abfallId;
	}

	public boolean isVideo() {
		return true;
	}
}
