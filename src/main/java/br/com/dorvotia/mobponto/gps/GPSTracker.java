package br.com.dorvotia.mobponto.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.controller.GPSController;

/**
 * Asks LocationManager for one fix, from the GPS and/or the network provider as AppController.useGPS
 * and AppController.useNetworkLocation say, and leaves it in GPSController. GPSController.STOP_PROGRESS
 * is set when a fix arrives, when a provider in use is disabled (TYPE_LOCATION "D") and when
 * AppController.timeoutGPS runs out; GPSActivity's progress thread waits for that flag.
 */
public class GPSTracker implements LocationListener {

	private final Context mContext;
	private LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * No fix in time: the location fields keep what they had and the mark goes on without them.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			stopGPS();
			GPSController.STOP_PROGRESS = true;
		}
	};

	public GPSTracker(Context context) {
		this.mContext = context;
	}

	/**
	 * Starts the updates on the main looper. Only providers that are switched on are asked, so a
	 * provider already off at the start does not count as one turned off during the operation.
	 */
	public void start() {
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

		boolean gps = AppController.useGPS && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = AppController.useNetworkLocation && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (!gps && !network) {
			// Nenhum provedor ativo
			GPSController.TYPE_LOCATION = "D";
			GPSController.STOP_PROGRESS = true;
			return;
		}

		if (gps)
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
		if (network)
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this, Looper.getMainLooper());

		// Same unit as GPSActivity's progress and text: each step of timeoutGPS is 500 ms
		// (120 = 60 seconds). 0 waits for a fix with no limit.
		if (AppController.timeoutGPS > 0)
			handler.postDelayed(timeout, AppController.timeoutGPS * 500L);
	}

	/**
	 * Removes the updates and the pending timeout; calling it again does nothing more.
	 */
	public void stopGPS() {
		handler.removeCallbacks(timeout);
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	/**
	 * TIME is the fix time in milliseconds (DateFormat.convertTimeGPS formats it) and TYPE_LOCATION
	 * the provider that gave it ("gps" or "network").
	 */
	@Override
	public void onLocationChanged(Location location) {
		stopGPS();

		GPSController.LATITUDE = String.valueOf(location.getLatitude());
		GPSController.LONGITUDE = String.valueOf(location.getLongitude());
		GPSController.TIME = location.getTime();
		GPSController.TYPE_LOCATION = location.getProvider();
		// isFromMockProvider exists from API 18
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			GPSController.MOCK_LOCATION = location.isFromMockProvider();

		GPSController.STOP_PROGRESS = true;
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Funcionario desativou o GPS durante a operacao
		stopGPS();
		GPSController.TYPE_LOCATION = "D";
		GPSController.STOP_PROGRESS = true;
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
