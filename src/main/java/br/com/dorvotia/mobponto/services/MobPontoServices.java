package br.com.dorvotia.mobponto.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.util.Functions;
import br.com.dorvotia.mobponto.ws.method.SyncMarksAuto;

/**
 * Envio automatico das marcacoes. A cada DbAdapter.getTimeSync() segundos, havendo conexao e
 * marcacoes pendentes, envia-as por SyncMarksAuto. Com tempo 0 ou menor o servico se encerra.
 */
public class MobPontoServices extends Service {

	private Handler handler;

	private Runnable doSync = new Runnable() {
		@Override
		public void run() {
			sendMarks();
			// O intervalo e relido a cada rodada, entao uma nova configuracao vale na proxima.
			schedule();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handler.removeCallbacks(doSync);
		if (schedule()) {
			return START_STICKY;
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(doSync);
		super.onDestroy();
	}

	/**
	 * Agenda a proxima rodada; sem tempo configurado (0 ou menor) para o servico.
	 */
	private boolean schedule() {
		int timeSync = 0;
		DbAdapter dbAdapter = null;
		try {
			dbAdapter = new DbAdapter(getApplicationContext());
			dbAdapter.open();
			timeSync = dbAdapter.getTimeSync();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dbAdapter != null)
				dbAdapter.close();
		}

		if (timeSync <= 0) {
			stopSelf();
			return false;
		}
		handler.postDelayed(doSync, timeSync * 1000L);
		return true;
	}

	private void sendMarks() {
		boolean enviar = false;
		DbAdapter dbAdapter = null;
		try {
			if (Functions.existsConnection(getApplicationContext())) {
				dbAdapter = new DbAdapter(getApplicationContext());
				dbAdapter.open();
				enviar = dbAdapter.existsPontosSEND();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dbAdapter != null)
				dbAdapter.close();
		}

		// SyncMarksAuto envia ao ser construido e abre o banco por conta propria.
		if (enviar) {
			new SyncMarksAuto(getApplicationContext());
		}
	}
}
