/*
 * Sets up process-wide state when the application starts and offers static location helpers built
 * on it. onCreate stores the application as a static context, obtains the system LocationManager,
 * loads four typefaces from the asset folder into public static fields and initializes the
 * Facebook SDK. enableLocationUpdates and getLastKnownLocation read these statics, so they depend
 * on onCreate having run first.
 */
package at.ralnelio.abfallguide;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;

public class App extends MultiDexApplication {
	
	private static Context sContext;
	public static Typeface sRobotoSlabLight, sSourceSansProRegular, sSourceSansProBold, sSourceSansProSemiBold;
	public static LocationManager sLocationManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		sContext = this;
		sLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		sRobotoSlabLight = Typeface.createFromAsset(getAssets(), "RobotoSlab-Light.ttf");
		sSourceSansProRegular = Typeface.createFromAsset(getAssets(), "SourceSansPro-Regular.ttf");
		sSourceSansProBold = Typeface.createFromAsset(getAssets(), "SourceSansPro-Bold.ttf");
		sSourceSansProSemiBold = Typeface.createFromAsset(getAssets(), "SourceSansPro-Semibold.ttf");
		
		FacebookSdk.sdkInitialize(getApplicationContext());
	}
	
	public static Context getContext() {
		return sContext;
	}
	
	//--- Location
	
	private static final LocationListener sLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
		
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			
		}
	};
	
	/**
	 * Returns without effect if onCreate has not yet set the location manager. Passing false, or
	 * lacking both the fine and coarse location permissions, unregisters the listener. Otherwise
	 * it registers the listener with both the network and GPS providers, asking for updates at
	 * most every 60000 ms (one minute) and after 100 m of movement.
	 */
	public static void enableLocationUpdates(boolean enable) {
		if (sLocationManager == null) {
			return;
		}
		
		if (!enable || (ActivityCompat.checkSelfPermission(sContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(sContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
			sLocationManager.removeUpdates(sLocationListener);
		} else {
			sLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100.0f, sLocationListener);
			sLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 100.0f, sLocationListener);
		}
	}
	
	/**
	 * Returns null when neither location permission is granted. Like the method above, it needs
	 * onCreate to have set the location manager.
	 */
	public static Location getLastKnownLocation() {
		if (ActivityCompat.checkSelfPermission(sContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(sContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		
		Location netLocation = sLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Location gpsLocation = sLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		
		// Picks the newer fix by timestamp. For example, a network time of 5000 and a GPS time of
		// 3000 returns the network fix. Equal times, or a null network fix, return the GPS fix,
		// and two nulls return null.
		if (netLocation != null && (gpsLocation == null || netLocation.getTime() > gpsLocation.getTime())) {
			return netLocation;
		} else {
			return gpsLocation;
		}
	}
}
