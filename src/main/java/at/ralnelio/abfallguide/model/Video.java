/*
 * Maps one video record between JSON, a row of the video table and ContentValues for inserting or
 * updating that row. The JSON constructor or the setters fill the object, and asContentValues
 * writes it. The Cursor constructor reads it back under the same column constants used by
 * CREATE_TABLE_VIDEO. externalLink has no column here: only the JSON constructor sets it, and it
 * is neither written nor read back, so an object loaded from the database has it null.
 */
package at.ralnelio.abfallguide.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

public class Video implements MediaElement {
	
	public static final String TABLE = "video";
	
	public static final String ID = "_id";
	public static final String ABFALL_ID = "abfallId";
	public static final String URL = "url";
	public static final String TITLE = "title";
	public static final String COPYRIGHT = "copyright";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String PREVIEW_URL = "preview_url";
	/**
	 * The trailing underscore avoids the SQL keyword ORDER as a column name.
	 */
	public static final String ORDER = "order_";
	/**
	 * The Cursor constructor reads all nine of these by name, so a query meant for it should use
	 * this projection.
	 */
	public static final String [] ALL_COLUMNS = {ID, ABFALL_ID, URL, TITLE, COPYRIGHT, WIDTH, HEIGHT, PREVIEW_URL, ORDER};
	
	public static final String CREATE_TABLE_VIDEO = "CREATE TABLE "+TABLE+" ("+
			ID+" integer primary key autoincrement, "+
			ABFALL_ID+" integer, "+
			URL+" text, "+
			TITLE+" text, "+
			COPYRIGHT+" text, "+
			WIDTH+" integer, "+
			HEIGHT+" integer, "+
			PREVIEW_URL+" text, "+
			ORDER+" integer );";

	private long id;
	private long abfallId;
	private String url;
	private String title;
	private String copyright;
	private int width;
	private int height;
	private int order;
	private String previewUrl;
	private String externalLink;
	
	public Video() {
		super();
	}

	/**
	 * The ID key is read with optInt and widened to long. Missing keys give the library defaults,
	 * and id and order stay 0.
	 */
	public Video(JSONObject jsonObject) {
		super();
		setTitle(jsonObject.optString("VT"));
		setCopyright(jsonObject.optString("VC"));
		setUrl(jsonObject.optString("VP"));
		setWidth(jsonObject.optInt("VW"));
		setHeight(jsonObject.optInt("VH"));
		setPreviewUrl(jsonObject.optString("VB"));
		setExternalLink(jsonObject.optString("VL"));
		setAbfallId(jsonObject.optInt("ID"));
	}

	/**
	 * Requires a cursor positioned on a row; getColumnIndexOrThrow throws if any column read here
	 * is absent from the query.
	 */
	public Video(Cursor cursor) {
		super();
		setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
		setAbfallId(cursor.getLong(cursor.getColumnIndexOrThrow(ABFALL_ID)));
		setTitle(cursor.getString(cursor.getColumnIndexOrThrow(TITLE)));
		setCopyright(cursor.getString(cursor.getColumnIndexOrThrow(COPYRIGHT)));
		setUrl(cursor.getString(cursor.getColumnIndexOrThrow(URL)));
		setWidth(cursor.getInt(cursor.getColumnIndexOrThrow(WIDTH)));
		setHeight(cursor.getInt(cursor.getColumnIndexOrThrow(HEIGHT)));
		setPreviewUrl(cursor.getString(cursor.getColumnIndexOrThrow(PREVIEW_URL)));
		setOrder(cursor.getInt(cursor.getColumnIndexOrThrow(ORDER)));
	}

	/**
	 * ID is left out, so the database assigns it on insert; the other eight columns are all
	 * written.
	 */
	public ContentValues asContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(ABFALL_ID, getAbfallId());
		cv.put(TITLE, getTitle());
		cv.put(COPYRIGHT, getCopyright());
		cv.put(URL, getUrl());
		cv.put(WIDTH, getWidth());
		cv.put(HEIGHT, getHeight());
		cv.put(PREVIEW_URL, getPreviewUrl());
		cv.put(ORDER, getOrder());
		return cv;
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

	public boolean isVideo() {
		return true;
	}

}
