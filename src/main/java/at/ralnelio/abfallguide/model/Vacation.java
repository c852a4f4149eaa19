/*
 * Holds a date range with two linked ids and converts it between JSON, a row of the vacation table
 * and ContentValues. Dates travel as yyyy-MM-dd text in both JSON and the table. They pass through
 * the shared ISO_DATEFORMAT in stringToDate and dateToString, which turn any failure into null.
 * contains then checks a given day against the range and needs both dates present.
 */
package at.ralnelio.abfallguide.model;

import android.content.ContentValues;
import android.database.Cursor;

import at.ralnelio.abfallguide.support.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Vacation {

	public static final String TABLE = "vacation";

	public static final String ID = "_id";
	public static final String ABFALL_ID = "abfall_id";
	public static final String SUBSTITUTE_ID = "substitute_id";
	public static final String BEGIN_DATE = "begin_date";
	public static final String END_DATE = "end_date";

	public static final String[] ALL_COLUMNS = { ID, ABFALL_ID, SUBSTITUTE_ID,
			BEGIN_DATE, END_DATE };

	/**
	 * The pattern has no time part, so parsed dates fall at midnight in the default time zone and
	 * formatting drops any time of day.
	 */
	public static final SimpleDateFormat ISO_DATEFORMAT = new SimpleDateFormat(
			"yyyy-MM-dd");

	public static final String CREATE_TABLE_VACATION = "CREATE TABLE " + TABLE
			+ " (" + ID + " integer primary key autoincrement, " + ABFALL_ID
			+ " integer, " + SUBSTITUTE_ID + " integer, " + BEGIN_DATE
			+ " text, " + END_DATE + " text );";

	private long id;
	private long abfallId;
	private long substituteId;
	private Date beginDate;
	private Date endDate;

	public Vacation() {
		super();
	}

	/**
	 * id and abfallId are not read from JSON and stay 0 until the caller sets them.
	 */
	public Vacation(JSONObject jsonObject) {
		super();
		setSubstituteId(jsonObject.optLong("VT"));
		setBeginDate(stringToDate(jsonObject.optString("BG")));
		setEndDate(stringToDate(jsonObject.optString("EN")));
	}

	public Vacation(Cursor cursor) {
		super();
		setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
		setAbfallId(cursor.getLong(cursor.getColumnIndexOrThrow(ABFALL_ID)));
		setSubstituteId(cursor.getLong(cursor
				.getColumnIndexOrThrow(SUBSTITUTE_ID)));
		setBeginDate(stringToDate(cursor.getString(cursor
				.getColumnIndexOrThrow(BEGIN_DATE))));
		setEndDate(stringToDate(cursor.getString(cursor
				.getColumnIndexOrThrow(END_DATE))));
	}

	public ContentValues asContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(ABFALL_ID, getAbfallId());
		cv.put(SUBSTITUTE_ID, getSubstituteId());
		cv.put(BEGIN_DATE, dateToString(getBeginDate()));
		cv.put(END_DATE, dateToString(getEndDate()));
		return cv;
	}

	/**
	 * A null or malformed string makes parse throw; the catch turns that into null instead of
	 * failing construction.
	 */
	private Date stringToDate(String str) {
		try {
			return ISO_DATEFORMAT.parse(str);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A null date makes format throw, and the catch returns null, so the column is stored as NULL.
	 */
	private String dateToString(Date date) {
		try {
			return ISO_DATEFORMAT.format(date);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Compares the value from Util.beginOfDay(date) inclusively with both ends: true when
	 * beginDate <= dayDate <= endDate. For a range where begin equals end, a dayDate equal to that
	 * value passes both tests. Both dates must be non-null, or the comparisons throw.
	 */
	public boolean contains(Date date) {
		Date dayDate = Util.beginOfDay(date);
		if (!this.beginDate.after(dayDate) && !this.endDate.before(dayDate)) {
			return true;
		}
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

	public long getSubstituteId() {
		return substituteId;
	}

	public void setSubstituteId(long substituteId) {
		this.substituteId = substituteId;
	}

	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getEndDate() {
		return endDate;
	}

}
