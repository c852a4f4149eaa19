/*
 * Opens the app's SQLCipher-backed SQLite database through one shared helper and defines its
 * schema. getInstance creates the helper lazily and rebuilds it when the requested hook setting
 * changes. With the hook, the database is opened in SQLCipher 3 compatibility mode. onCreate
 * builds every table for a fresh install. onUpgrade adds the tables that version 2 has on top of
 * version 1 and resets the stored last-update marker so data is fetched again.
 */
package at.ralnelio.abfallguide.model;

import android.content.Context;
import android.util.Log;

import at.ralnelio.abfallguide.support.Prefs;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	
	private static final String DB_NAME = "abfall_guide";
	
	//This is the most important variable of this class. 
	//If you make any change in the database, please update the db version.
	private static final int DB_VERSION = 2;
	/**
	 * The single shared helper, together with the hook flag it was built with. Both are replaced
	 * together in getInstance.
	 */
	private static DBHelper sInstance;
	private static boolean usesHook;
	
	/**
	 * A new helper is made on the first call or when useSecurityHook differs from the last call.
	 * Otherwise the existing one is returned. The application context is used so the singleton
	 * does not keep an Activity alive. SQLCipher's native libraries are loaded before any helper
	 * is constructed, because opening the database needs them.
	 */
	public static DBHelper getInstance(Context ctx, boolean useSecurityHook) {
		if (sInstance == null  ||  useSecurityHook != usesHook) {
			ctx = ctx.getApplicationContext();
			SQLiteDatabase.loadLibs(ctx);
			sInstance = useSecurityHook ? new DBHelper(ctx, hook) : new DBHelper(ctx);
			usesHook = useSecurityHook;
		}
		return sInstance;
	}

	public static final String ABFALL_ID = "abfall_id";
	
	
	public static final String AREA_ATTRIBUTE_TABLE = "abfall_area";
	public static final String ICON_ATTRIBUTE_TABLE = "abfall_icon";
	public static final String ATTRIBUTE_NAME = "attribute_name";
	
	/**
	 * onCreate builds one table per name here, each with the same two-column layout, so adding a
	 * name adds a table of that shape.
	 */
	public static final String[] ATTRIBUTE_TABLES = new String[] {
		AREA_ATTRIBUTE_TABLE,
		ICON_ATTRIBUTE_TABLE,
		};

	// Sets the database compatibility to SQLCipher 3 so that databases in that format can be opened.
	private static final SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
		@Override
		public void preKey(SQLiteDatabase db) {}
		@Override
		public void postKey(SQLiteDatabase db) {
			db.rawExecSQL("PRAGMA cipher_compatibility = 3;");
		}
	};
	

	/**
	 * Passes the hook so SQLCipher runs its postKey step each time this helper opens the database.
	 */
	private DBHelper(Context ctx, SQLiteDatabaseHook hook) {
		super(ctx, DB_NAME, null, DB_VERSION, hook);
	}
	
	private DBHelper(Context ctx) {
		super(ctx, DB_NAME, null, DB_VERSION);
	}
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		//create abfall table 
		String createStatement = "CREATE TABLE abfall (_id integer primary key, other_phone text, image_description text, district text, image_url text, image_title text, appellation text, name_supplement text, email text, phone text, phone2 text, fax text, gender text, highlight integer, latitude real, longitude real,country_code text, country text, last_name text, city text, zip_code text, street text, prefix text, postfix text, first_name text, web_site text, additional_lines text, opening_hours text, open_1_0 integer, open_1_1 integer, open_1_2 integer, open_1_3 integer, open_2_0 integer, open_2_1 integer, open_2_2 integer, open_2_3 integer, open_3_0 integer, open_3_1 integer, open_3_2 integer, open_3_3 integer, open_4_0 integer, open_4_1 integer, open_4_2 integer, open_4_3 integer, open_5_0 integer, open_5_1 integer, open_5_2 integer, open_5_3 integer, open_6_0 integer, open_6_1 integer, open_6_2 integer, open_6_3 integer, open_7_0 integer, open_7_1 integer, open_7_2 integer, open_7_3 integer, distance long, favorite integer );";
		db.execSQL(createStatement);
		
		// attribute tables
		// Each attribute table holds one row per attribute value of an abfall entry, keyed by
		// abfall_id.
		for (String table:ATTRIBUTE_TABLES) {
			// No key or index is declared, so a table can hold several rows per abfall_id, one for
			// each attribute value.
			createStatement = "CREATE TABLE " + table + " ( " +
					ABFALL_ID +" integer, " +
					ATTRIBUTE_NAME + " text " +
					");";
			
			db.execSQL(createStatement);
		}

		// vacation table
		db.execSQL("CREATE TABLE vacation (_id integer primary key autoincrement, abfall_id integer, substitute_id integer, begin_date text, end_date text );");

		// images table
		db.execSQL("CREATE TABLE image (_id integer primary key autoincrement, abfallId integer, url text, title text, copyright text, width integer, height integer, order_ integer );");

		// videos table
		db.execSQL("CREATE TABLE video (_id integer primary key autoincrement, abfallId integer, url text, title text, copyright text, width integer, height integer, preview_url text, order_ integer );");


		// categories table
		db.execSQL(Category.CREATE_TABLE_CATEGORY);


		// topvideos table
		db.execSQL("CREATE TABLE topvideo (_id integer primary key autoincrement, url text, title text, copyright text, width integer, height integer, preview_url text, abfalli_d integer, extern_id text, order_ integer );");

	}
	

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
		
		// Only databases older than version 2 get new tables here. Every upgrade, whatever the
		// versions, then clears the last-update date below.
		Log.w(DBHelper.class.getName(), "Upgrading database from version " + oldV + " to " + newV);
		// Creates the four tables onCreate also makes, leaving existing tables and data in place.
		// Their statements must stay identical to those in onCreate, or upgraded and fresh
		// installs end up with different schemas.
		if (oldV < 2) {
			// images table
			db.execSQL("CREATE TABLE image (_id integer primary key autoincrement, abfallId integer, url text, title text, copyright text, width integer, height integer, order_ integer );");

			// videos table
			db.execSQL("CREATE TABLE video (_id integer primary key autoincrement, abfallId integer, url text, title text, copyright text, width integer, height integer, preview_url text, order_ integer );");

			// categories table
			db.execSQL(Category.CREATE_TABLE_CATEGORY);

			// topvideos table
			db.execSQL("CREATE TABLE topvideo (_id integer primary key autoincrement, url text, title text, copyright text, width integer, height integer, preview_url text, abfalli_d integer, extern_id text, order_ integer );");
		}

		// Clear cached last update date such that data are reloaded.
		new Prefs().setLastUpdate(0, null);
	}
}
