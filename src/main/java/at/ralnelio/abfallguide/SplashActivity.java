/*
 * Shows a splash screen while a background task fetches changed guide data from a JSON web service
 * and writes it into the local database, then opens the contest screen or the main screen.
 * onCreate starts the import task, and onResume starts a timer thread that polls the shared
 * volatile flags until the import is done and the minimum display time has passed, or the user
 * skipped. The task sets mImportingData in onPreExecute and clears it when it finishes or is
 * cancelled, so the timer waits on it. If the very first import fails, an error dialog lets the
 * user retry or go on without data.
 */
package at.ralnelio.abfallguide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.ralnelio.abfallguide.contest.ContestActivity;
import at.ralnelio.abfallguide.model.Abfall;
import at.ralnelio.abfallguide.model.Category;
import at.ralnelio.abfallguide.model.DBUtil;
import at.ralnelio.abfallguide.model.TopVideo;
import at.ralnelio.abfallguide.support.Prefs;
import at.ralnelio.abfallguide.support.Util;
import at.ralnelio.guides.commons.support.Communication;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.client.utils.URIUtils;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends Activity {

	/** Minimum number of milliseconds the splash is displayed. */
	private static final int SPLASH_TIME_MILLIS = 3000;

	private static final int	INITIAL_CONNECTION_TIMEOUT_MILLIS	= 6 * 1000;
	private static final int	INITIAL_SOCKET_TIMEOUT_MILLIS		= 6 * 1000;

	private static final int	UPDATE_CONNECTION_TIMEOUT_MILLIS	= 3 * 1000;
	private static final int	UPDATE_SOCKET_TIMEOUT_MILLIS		= 3 * 1000;

	private ProgressBar	mProgressBar;
	private TextView	mProgressText;
	
	/**
	 * Written on the UI thread and read by the timer thread, hence volatile; once set, the poll
	 * loop ends at its next 20 ms check.
	 */
	private volatile boolean mSkip;
	/**
	 * Keeps the splash loop waiting past the minimum time; it stays true while the error dialog is
	 * up because onPostExecute does not clear it on a failed first import.
	 */
	private volatile boolean mImportingData;

	private ImportDataAsyncTask	mImportTask;

	/**
	 * Tapping only skips once an import has stored a non-zero timestamp; on a first run the tap is
	 * ignored, so the user cannot reach an empty app. Cancelling first aborts any open request
	 * before the loop releases.
	 */
	private final View.OnClickListener	mClickListener	= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Prefs prefs = new Prefs();
			if (prefs.getLastUpdate().timestamp != 0) {
				// Splash is skipable once we have data
				mImportTask.cancel();
				mSkip = true;
			}
		}
	};

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		View splashView = findViewById(R.id.splashscreen);
		splashView.setOnClickListener(mClickListener);

		mProgressBar = (ProgressBar)findViewById(R.id.progress_indicator);
		mProgressText = (TextView)findViewById(R.id.progress_text);

		Util.applyCustomFont(App.sSourceSansProRegular, this.findViewById(android.R.id.content), R.id.progress_text);

		mImportTask = new ImportDataAsyncTask();
		mImportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();

		// Start timer and when the timer goes off, we call back to the activity
		// to let it know we're ready to be removed.
		new Thread() {
			@Override
			public void run() {
				// The loop leaves when skipped, or when no import is running and the time is up;
				// an import taking 5 s keeps the splash for about 5 s, one taking 1 s for the full
				// 3 s.
				long until = System.currentTimeMillis() + SPLASH_TIME_MILLIS;
				try {
					while (!mSkip && (mImportingData || System.currentTimeMillis() < until)) {

						sleep(20);
					}
				} catch (InterruptedException e) {
					// Interrupted: launch the next screen right away
				} finally {
					// The finally block also runs on interrupt; the isFinishing check stops a
					// second launch after Back or after the dialog's cancel button has already
					// finished the activity.
					if (!isFinishing()) {
						Prefs prefs = new Prefs();
						Intent launchIntent;
						if (prefs.isShowContest()) {
							launchIntent = new Intent(
									SplashActivity.this, ContestActivity.class);
						} else {
							launchIntent = new Intent(
									SplashActivity.this, MainActivity.class);
						}
						SplashActivity.this.startActivity(launchIntent);
						SplashActivity.this.finish();
					}
				}
			}
		}.start();
	}

	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		// finish is called first so the timer thread sees isFinishing and does not open the next
		// screen.
		finish();

		mImportTask.cancel();
	}

	private void showErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setTitle("Datenimport fehlgeschlagen")
				.setMessage(
						"Das Einlesen der Daten ist fehlgeschlagen. Bitte überprüfen Sie Ihre Internetverbindung und probieren Sie es noch einmal.")
				.setPositiveButton("Nochmal versuchen",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// A fresh task is needed because an AsyncTask runs only once. Its
								// onPreExecute sets mImportingData again, so the splash loop keeps
								// waiting. It replaces mImportTask, so a tap or Back cancels the retry.
								mImportTask = new ImportDataAsyncTask();
								mImportTask.execute();
							}
						})
				.setNegativeButton("Abbrechen",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent launchIntent = new Intent(
										SplashActivity.this, MainActivity.class);
								SplashActivity.this.startActivity(launchIntent);
								dialog.dismiss();
								SplashActivity.this.finish();
							}
						}).setCancelable(false);
		builder.create().show();
	}

	public class ImportDataAsyncTask extends AsyncTask<Void, Integer, Boolean> {

		/**
		 * Negative markers cannot clash with real progress values, which are element indexes from
		 * zero upward and go to the default branch of onProgressUpdate.
		 */
		private static final int	PROGRESS_INDETERMINATE	= -1;
		private static final int	PROGRESS_DETERMINATE	= -2;
		private static final int	PROGRESS_TEXT			= -3;

		/**
		 * The service reports success inside its "error" object with this code; any other code
		 * makes the import return false.
		 */
		private static final int	ERR_CODE_OK	= 100;

		public static final String	GUIDE_DB_HOST				= "guideadmin.example";
		public static final String	GUIDE_DB_PATH				= "jsonrpc/abfall_abc_stmk";
		public static final String	GUIDE_DB_AUTH				= "USERNAME:PASSWORD";
		public static final String	GUIDE_DB_PARAM_LAST_UPDATE	= "lastUpdate";
		public static final String	GUIDE_DB_PARAM_VERSION		= "version";

		private final String		TAG				= ImportDataAsyncTask.class.getSimpleName();

		/**
		 * Set from onConnecting so cancel can abort a request that is blocked in the network call.
		 */
		private HttpRequestBase		mHttpRequest;

		private final Communication.Listener	mRequestListener	= new Communication.Listener() {
			@Override
			public void onConnectionFailed(int statusCode, String message) {
			}

			@Override
			public void onConnected() {
				publishProgress(PROGRESS_TEXT, R.string.progress_fetching_data);
			}

			@Override
			public void onConnecting(HttpRequestBase httpRequest) {
				mHttpRequest = httpRequest;
				publishProgress(PROGRESS_TEXT, R.string.progress_connecting);
			}
		};

		private final Prefs	mPrefs	= new Prefs();
		private final DBUtil	mDB		= new DBUtil();

		/**
		 * Besides cancelling the task, aborts the captured HTTP request so the background thread
		 * does not wait out the socket timeout.
		 */
		public void cancel() {
			super.cancel(true);
			if (mHttpRequest != null) {
				mHttpRequest.abort();
			}
		}

		/** {@inheritDoc} */
		@Override
		protected void onPreExecute() {
			mImportingData = true;
			
			mProgressBar.setVisibility(View.VISIBLE);
			mProgressBar.setIndeterminate(true);
			mProgressText.setVisibility(View.VISIBLE);
		}

		/** {@inheritDoc} */
		@Override
		protected Boolean doInBackground(Void... params) {
			// The stored timestamp is in seconds, matching now below; 0 means no data was ever
			// imported.
			Prefs.LastUpdateInfo lastUpdate = mPrefs.getLastUpdate();
			
			long now = System.currentTimeMillis()/1000;
			
			long lastUpdateSecondsAgo = now - lastUpdate.timestamp;
			// Skips the network when the last import is under an hour old, e.g. now 10000 and
			// timestamp 7000 gives 3000 s; the null result is not FALSE, so onPostExecute just
			// releases the splash.
			if (lastUpdateSecondsAgo < 3600) {
				// Don't update
				return null;
			}

			try {
				Log.d(TAG, "Before fetching data from service");
				if (isCancelled()) return null;
				
				URI serviceURI = buildServiceURI(GUIDE_DB_PATH,
						GUIDE_DB_PARAM_LAST_UPDATE, Long.toString(lastUpdate.timestamp),
						GUIDE_DB_PARAM_VERSION, lastUpdate.version);

				// A first import gets 6 s per timeout because nothing can be shown without it;
				// later updates use 3 s so stale but present data is not held up.
				int connectionTimeout = lastUpdate.timestamp == 0
						? INITIAL_CONNECTION_TIMEOUT_MILLIS : UPDATE_CONNECTION_TIMEOUT_MILLIS;
				int socketTimeout = lastUpdate.timestamp == 0
						? INITIAL_SOCKET_TIMEOUT_MILLIS : UPDATE_SOCKET_TIMEOUT_MILLIS;
				
				String serviceData = Communication.getRequest(serviceURI,
						GUIDE_DB_AUTH, connectionTimeout, socketTimeout,
						mRequestListener);

				Log.d(TAG, "After fetching data from service");
				if (isCancelled()) return null;
				
				Log.d(TAG, "Before converting to JSON object");
				// A malformed body or a missing "error" object throws and ends in the catch below
				// with false.
				JSONObject response = new JSONObject(serviceData);
				Log.d(TAG, "After converting to JSON object");

				JSONObject errorObject = response.getJSONObject("error");
				if (errorObject.getInt("code") == ERR_CODE_OK) {
					// No error; do database update
					publishProgress(PROGRESS_DETERMINATE);

					long lastUpdateTimestamp = response
							.getLong("timestamp");
					String version = response.getString("version");

					// Each list may be absent; opt returns null then, counted as 0 and skipped by
					// the helper methods.
					JSONArray abfallToBeDeleted = response
							.optJSONArray("delete");
					JSONArray abfallToBeAdded = response
							.optJSONArray("addupdate");
					JSONArray categoryToBeAdded = response
							.optJSONArray("category");
					JSONArray topVideoToBeAdded = response
							.optJSONArray("topvideo");

					int deleteCount = (abfallToBeDeleted == null)
							? 0
							: abfallToBeDeleted.length();
					int addCount = (abfallToBeAdded == null)
							? 0
							: abfallToBeAdded.length();
					int categoryCount = (categoryToBeAdded == null)
							? 0
							: categoryToBeAdded.length();
					int topVideoCount = (topVideoToBeAdded == null)
							? 0
							: topVideoToBeAdded.length();
					
					if (isCancelled()) return null;
					Log.d(TAG,
							String
									.format(
											"About to delete %d abfalls and add %d abfalls",
											deleteCount, addCount));

					// A changed version means the server sends a full set, so the add methods wipe
					// their tables first instead of merging.
					boolean replace = !TextUtils.equals(version,
							lastUpdate.version);

					publishProgress(PROGRESS_DETERMINATE);

					publishProgress(PROGRESS_TEXT, R.string.progress_cleanup);
					// Sets the bar to 0 of addCount; the helper then publishes each index as it
					// goes.
					publishProgress(0, addCount);
					publishProgress(PROGRESS_TEXT, R.string.progress_add_or_update);
					addOrUpdateAbfall(abfallToBeAdded, replace);
					
					if (isCancelled()) return null;
					publishProgress(0, categoryCount);
					addOrUpdateCategory(categoryToBeAdded, replace);
					
					if (isCancelled()) return null;
					publishProgress(0, topVideoCount);
					// always replace top videos
					addOrUpdateTopVideo(topVideoToBeAdded, true);
					
					if (isCancelled()) return null;
					// Deletions run after the inserts, so an id both added and deleted in one
					// response ends up removed.
					publishProgress(0, deleteCount);
					deleteAbfalls(abfallToBeDeleted);
					
					if (isCancelled()) return null;
					
					Log.d(TAG, "Data loaded, lastUpdate = " + lastUpdate
							+ ", version = " + version);
					
					// Saved only after every step finished; a cancel or exception earlier leaves
					// the old timestamp, so the next start asks again with it. Each helper has
					// already committed its own transaction by then.
					mPrefs.setLastUpdate(lastUpdateTimestamp, version);

					if (isCancelled()) return null;
					
					return true;
				} else {
					Log.e(TAG, "Fetching data failed: "
							+ errorObject.getString("message"));
					return false;
				}
			} catch (Exception e) {
				// A failure caused by cancel (e.g. the aborted request) returns null so it is not
				// treated as an import error.
				Log.e(TAG, e.getMessage(), e);
				if (isCancelled()) return null;
				return false;
			}
		}

		/** {@inheritDoc} */
		@Override
		protected void onProgressUpdate(Integer... values) {
			if (values.length == 0) {
				return;
			}

			switch (values[0]) {
				case PROGRESS_INDETERMINATE:
					mProgressBar.setIndeterminate(true);
					break;
				case PROGRESS_DETERMINATE:
					mProgressBar.setIndeterminate(false);
					break;
				case PROGRESS_TEXT:
					// Used with two values, the marker and a string resource id, as published by
					// the listener and doInBackground.
					mProgressText.setText(getString(values[1], (Object[]) values));
					break;
				default:
					mProgressBar.setProgress(values[0]);
					if (values.length > 1) {
						mProgressBar.setMax(values[1]);
					}
			}
		}

		/** {@inheritDoc} */
		@Override
		protected void onPostExecute(Boolean importSuccess) {
			mProgressBar.setVisibility(View.GONE);
			mProgressText.setVisibility(View.GONE);
			
			// The dialog is shown only when the import failed and no earlier data exists;
			// mImportingData stays true so the splash keeps waiting for the user's choice.
			if (Boolean.FALSE.equals(importSuccess) && mPrefs.getLastUpdate().timestamp == 0) {
				showErrorDialog();
			} else {
				mImportingData = false;
			}
		}
		
		/** {@inheritDoc} */
		@Override
		protected void onCancelled(Boolean result) {
			// AsyncTask calls this instead of onPostExecute after cancel, so the splash loop has
			// to be released here too.
			mImportingData = false;
			
			mProgressBar.setVisibility(View.GONE);
			mProgressText.setVisibility(View.GONE);
		}

		private boolean addOrUpdateTopVideo(JSONArray topVideos, boolean replace) {
			if (topVideos == null) {
				return true;
			}

			int success = 0;
			int fail = 0;

			try {
				// Wipe and inserts share one transaction; a cancel returns through finally without
				// setTransactionSuccessful, so the wipe is rolled back as well.
				mDB.getDatabase().beginTransaction();
	
				if (replace) {
					mDB.deleteAllTopVideos();
				}
	
				for (int i = 0; i < topVideos.length(); i++) {
					if (isCancelled()) return false;
					
					// Non-object elements are skipped but still advance the progress bar.
					JSONObject jo = topVideos.optJSONObject(i);
					if (jo != null) {
						TopVideo topVideo = new TopVideo(jo);
						boolean inserted = mDB.insertOrUpdateTopVideo(topVideo);
	
						success += inserted ? 1 : 0;
						fail += inserted ? 0 : 1;
					}
					publishProgress(i);
				}
	
				mDB.getDatabase().setTransactionSuccessful();
			} finally {
				mDB.getDatabase().endTransaction();
			}
			
			Log.d(TAG, "Added/Updated " + success + " entries. " + fail + " failed.");

			return true;
		}

		private boolean addOrUpdateCategory(JSONArray categories, boolean replace) {
			if (categories == null) {
				return true;
			}

			int success = 0;
			int fail = 0;

			try {
				mDB.getDatabase().beginTransaction();
	
				if (replace) {
					mDB.deleteAllCategories();
				}
	
				for (int i = 0; i < categories.length(); i++) {
					if (isCancelled()) return false;
					
					JSONObject jo = categories.optJSONObject(i);
					if (jo != null) {
						Category category = new Category(jo);
						boolean inserted = mDB.insertOrUpdateCategory(category);
	
						success += inserted ? 1 : 0;
						fail += inserted ? 0 : 1;
					}
					publishProgress(i);
				}
	
				mDB.getDatabase().setTransactionSuccessful();
			} finally {
				mDB.getDatabase().endTransaction();
			}
			
			Log.d(TAG, "Added/Updated " + success + " entries. " + fail + " failed.");

			return true;
		}

		private boolean addOrUpdateAbfall(JSONArray abfalls, boolean replace) {
			if (abfalls == null) {
				return true;
			}

			int success = 0;
			int fail = 0;

			try {
				// Collect the digests of the current favorites:
				Set<String> favorites = new HashSet<String>();
				// Favorite digests are read before the transaction and before a possible wipe,
				// since deleteAllAbfall would otherwise lose the flags.
				Cursor favCursor = mDB.findFavorites(null);
				favCursor.moveToFirst();
				while (!favCursor.isAfterLast()) {
					Abfall fav = new Abfall(favCursor, 1);
					String digest = fav.getDigest();
					favorites.add(digest);
					favCursor.moveToNext();
				}
				favCursor.close();
				
				mDB.getDatabase().beginTransaction();

				if (replace) {
					mDB.deleteAllAbfall();
				}

				for (int i = 0; i < abfalls.length(); i++) {
					if (isCancelled()) return false;
					
					JSONObject jo = abfalls.optJSONObject(i);
					if (jo != null) {
						Abfall abfall = new Abfall(jo);
						
						// Keep the favorite flag if this entry was a favorite before:
						abfall.setFavorite(favorites.contains(abfall.getDigest()));
						
						boolean inserted = mDB.insertOrUpdateAbfall(abfall);
	
						success += inserted ? 1 : 0;
						fail += inserted ? 0 : 1;
					}
					publishProgress(i);
				}
	
				mDB.getDatabase().setTransactionSuccessful();
			} finally {
				mDB.getDatabase().endTransaction();
			}

			Log.d(TAG, "Added/Updated " + success + " entries. " + fail + " failed.");

			return true;
		}

		private boolean deleteAbfalls(JSONArray abfalls) {
			if (abfalls == null) {
				return true;
			}

			int success = 0;

			for (int i = 0; i < abfalls.length(); i++) {
				if (isCancelled()) return false;
				
				// optLong yields 0 for missing or non-numeric elements, which are skipped; deletes
				// here are not wrapped in a transaction.
				long abfallId = abfalls.optLong(i);
				if (abfallId != 0) {
					mDB.deleteAbfall(abfallId);
					success += 1;
				}
				publishProgress(i);
			}

			Log.d(TAG, "Deleted " + success + " entries.");

			return true;
		}


		/**
		 * Parameters must come as name/value pairs; ("lastUpdate","0","version",v) becomes the
		 * UTF-8 encoded query lastUpdate=0&version=v on an https URI with port 443.
		 */
		private URI buildServiceURI(String path, String... parameters)
				throws URISyntaxException {
			List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
			if (parameters != null) {
				for (int i = 0; i < parameters.length; i += 2) {
					nvpList.add(new BasicNameValuePair(parameters[i], parameters[i + 1]));
				}
			}
			return URIUtils.createURI("https", GUIDE_DB_HOST, 443, path,
					URLEncodedUtils.format(nvpList, "UTF-8"), null);
		}
	}
}
