/*
 * Sends stored time marks to the web service in batches while a progress bar advances, then
 * records the outcome in the local database and tells the user. sendPontos starts the request
 * through callWS and then a thread that polls the shared WSController.retornoWS every half second.
 * When a reply arrives or time runs out, doProcess runs on the UI thread to parse it. A successful
 * batch updates its IDS and either ends with a dialog or posts another sendPontos round while
 * unsent marks remain; any other outcome calls updateAllPontosOffline. The dialogs end the screen,
 * open a follow-up sync screen, or restart this one for a retry.
 */
package br.com.dorvotia.mobponto.ws.method;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.ProgressBar;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.controller.ws.WSController;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.util.device.Device;
import br.com.dorvotia.mobponto.util.device.DeviceInfo;
import br.com.dorvotia.mobponto.vo.ConfigVO;
import br.com.dorvotia.mobponto.vo.SentPontosVO;
import br.com.dorvotia.mobponto.ws.HttpConn;

public class SyncMarksActivity extends Activity 
{
	/**
	 * Batch loaded by callWS and read by doProcess after SUCCESS; doProcess sets it to null once
	 * handled, and a null value there leads straight to the plain success dialog.
	 */
	SentPontosVO sent;
	
	/**
	 * Same name goes to HttpConn and to WSController.processResponseWS, so the request and its
	 * parsing refer to one method.
	 */
	private final String methodCall = "syncMarkingsDroid";
	
	/**
	 * Counts half-second polling steps: 240 gives the poll loop up to 241 passes, about two
	 * minutes, and callWS hands HttpConn 240 * 500 = 120000.
	 */
	private int TIMEOUT = 4 * 60;
	
	/**
	 * Written on the UI thread and read by the poll thread, hence volatile; each sendPontos round
	 * replaces it, and the loop checks this field's interrupt flag.
	 */
	private volatile Thread tProgress;
	private ProgressBar progress;
	private Handler handler;
	
	/**
	 * Starts true and keeps the startProgressPersiste thread ticking; doProcess's finally and that
	 * thread's own catch set it false, which ends the thread.
	 */
	private boolean progressPersist = true;
	
	/**
	 * Sets up a portrait, always-on screen, fullscreen only when AppController.fullscreen is set,
	 * and sends only if a network is connected; otherwise the warning's OK leads to the retry
	 * prompt.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_marks);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        
		if (AppController.fullscreen) 
		{
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			
			android.view.WindowManager.LayoutParams params = this.getWindow().getAttributes();  
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;  
			this.getWindow().setAttributes(params);
		}
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		progress = (ProgressBar) findViewById(R.id.progressBar7);
		
		handler = new Handler();
		
		if (verificaConexao()) 
        {
        	sendPontos();
        } 
        else 
        {
        	dialog("Aviso", "Para enviar os pontos, é necessário estar conectado a internet!", false, null);
        }
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, so the null test must come
     * before the two calls on its result.
     */
    private boolean verificaConexao() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isAvailable()
                && connectivityManager.getActiveNetworkInfo().isConnected();
    }
    
    /**
     * Called from onCreate and from a posted runnable, both on the UI thread. callWS goes first,
     * so any error it stores in retornoWS is already there on the poll thread's first check.
     */
    public synchronized void sendPontos()
    {
		callWS();

		// waits for the web service response, advancing the progress bar until it arrives or times out
		tProgress = new Thread()
		{
			public void run()
			{
				try
				{
					int count;
					
					// Each pass sleeps 500 ms and advances the bar one step; with TIMEOUT 240 that
					// is at most 241 passes, about 120 seconds.
					for (count = 0; count <= TIMEOUT; count++) 
					{
						// Any non-empty reply, including the error string callWS stores on
						// failure, ends the wait early.
						if(!StringUtils.isEmpty(WSController.retornoWS) || tProgress.isInterrupted())
						{
							break;
						}
						
						sleep(500);
						
						handler.post(new Runnable()
						{
							public void run()
							{
								progress.setProgress(progress.getProgress() + 1);
							}
						});
					}
					
					// count exceeds TIMEOUT only when the loop ran out without a break; an empty
					// reply then becomes the TIMEOUT marker, so doProcess takes its timeout
					// branch.
					if (count > TIMEOUT && StringUtils.isEmpty(WSController.retornoWS))
					{
						WSController.retornoWS = WSController.TIMEOUT;
					}
					
					// Parsing leads to dialogs and database work tied to the activity, so it runs
					// on the UI thread rather than this one.
					runOnUiThread(doProcess);
				}
				catch (InterruptedException e) {}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};

		tProgress.start();
    }
    
    
    /**
     * Runs once per round after polling ends. Whatever branch is taken, the finally stops the
     * ticker, clears the shared reply and closes the database.
     */
    private Runnable doProcess = new Runnable()
	{
    	// A field so the catch and finally can reach it; if the failure came before it was opened
    	// it is still null, and the catch's updateAllPontosOffline call throws and is swallowed.
    	DbAdapter db = null;
    	
		public void run()
		{
			try
			{
				// Keeps the bar moving while the response is parsed and stored.
				startProgressPersiste();
		    	
		    	WSController.processResponseWS(methodCall);
		    	
		    	db = new DbAdapter(getApplicationContext());
				db.open();

				// Only SUCCESS records marks as sent; each other status calls
				// updateAllPontosOffline and shows a dialog with isOK false, whose OK opens the
				// retry prompt. TIMEOUT shows fixed text, the rest show getDataReturn.
				if (WSController.isSUCCESS()) 
			    {
					if (sent != null) 
					{
						db.updateSendPontos(sent.IDS);
						
						if (!StringUtils.isEmpty(WSController.new_url_ws)) 
						{
							db.updateNewURL(WSController.new_url_ws, WSController.new_url_ws_sync);
						}
						
						if (!db.existsPontosSEND()) 
						{
							//quando n existe "marcações offline" deleta pontos da base de dados
							db.deletePontos();
							sent = null;
							// executeProcess from the reply decides, in the dialog's OK handler,
							// which screen opens next.
							dialog("Aviso", "Marcações enviadas com sucesso.", true, WSController.executeProcess);
						} 
						else 
						{
							// The previous reply must be cleared before the next round, or the new
							// poll loop would stop at once on the old value. The next round is posted,
							// so it starts after the finally below has cleared this round's reply.
							WSController.clear();
							
							//atualiza aguarde
							sent = null;
							handler.post(new Runnable()
							{
								public void run()
								{
									sendPontos();
								}
							});
						}
					}
					else 
					{
						dialog("Aviso", "Marcações enviadas com sucesso.", true, WSController.executeProcess);
					}
			    }
			    else if (WSController.isTIMEOUT()) 
			    {
			    	db.updateAllPontosOffline();
			    	dialog("Aviso", "Tempo limite excedido, tente novamente.", false, null);	
			    }
			    else if (WSController.isFAIL()) 
			    {
			    	db.updateAllPontosOffline();
			    	dialog("Aviso", WSController.getDataReturn(), false, null);
			    }
			    else if (WSController.isERROR()) 
			    {
			    	db.updateAllPontosOffline();
			    	dialog("Aviso", WSController.getDataReturn(), false, null);
			    }
			    else if (WSController.isERROR_MOB()) 
			    {
			    	db.updateAllPontosOffline();
			    	dialog("Aviso", WSController.getDataReturn(), false, null);
			    }
			    else if (WSController.isEMPTY()) 
			    {
			    	db.updateAllPontosOffline();
			    	dialog("Aviso", WSController.getDataReturn(), false, null);
			    }
			}
			catch (Exception e)
			{
				try 
				{
					db.updateAllPontosOffline();
				} 
				catch (Exception e1) 
				{
					
				}
				
				progressPersist = false;
				
				dialog("Aviso Falha", "Houve uma falha inesperada: " + e.getMessage(), false, null);
				e.printStackTrace();
			}
			finally
			{
				// Ends the ticker thread and empties retornoWS so a later round or screen starts
				// with no old reply.
				progressPersist = false;
				WSController.clear();
				
				if (db != null) 
				{
					db.close();
					db = null;
				}
			}
		}
	};
	
	/**
	 * Starts a thread that adds one step to the bar every 500 ms while progressPersist stays true;
	 * the updates go through handler because the view belongs to the UI thread.
	 */
	private synchronized void startProgressPersiste() 
    {
    	Thread task = new Thread() 
    	{
    		public void run()
			{
				try
				{
					while(progressPersist)
					{	
						sleep(500);
						
						handler.post(new Runnable()
						{
							public void run()
							{
								progress.setProgress(progress.getProgress() + 1);
							}
						});
					}
				}
				catch (Exception e)
				{
					progressPersist = false;
				}
			}
    	};
    	
    	task.start();
    }
	
	/**
	 * Builds the request from the stored configuration, the app version, device data and the next
	 * batch of marks, then starts it through HttpConn. The database is closed in every case.
	 */
	private void callWS()
	{
		DbAdapter db = null;

		try
		{
			db = new DbAdapter(getApplicationContext());
	
			db.open();
			
	        ConfigVO config = db.loadConfigsWS();
	        
	        config.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	        
	        String deviceDroidVersion = DeviceInfo.getDeviceInfo(this, Device.DEVICE_VERSION_API);
	        String deviceBrandModel = DeviceInfo.getDeviceInfo(this, Device.DEVICE_HARDWARE_MODEL);
	        
	        String deviceNumber = "";
			String deviceIMEI = "";
			String deviceOperador = "";
			
			// Phone number, IMEI and operator are read only below API 23; from API 23 on they go
			// out as empty strings.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			{
				deviceNumber = DeviceInfo.getDeviceInfo(this, Device.DEVICE_NUMBER);
				deviceIMEI = DeviceInfo.getDeviceIMEI(this);
				deviceOperador = DeviceInfo.getDeviceInfo(this, Device.DEVICE_SIM_OPERADOR);
			}
	        
	        // If loading fails, the exception is caught below and no request is sent. The poll
	        // loop then ends at once on the error it leaves.
	        sent = db.loadPontosToSend();
	        
	        // Appending "" to a null String yields the text "null", so each field built that way
	        // always carries a string.
	        String[][] params = {
            	{"user", config.user},
            	{"cod_cel", config.codeMobile},
            	{"marks", sent.DATA.toString()},
                {"version", config.appVersion},
                {"uid", AppController.UID},
                {"url_ws_sync", AppController.new_url_ws_sync},
                {"android_version", Build.VERSION.RELEASE + ""},
                {"droid_api", deviceDroidVersion + ""},
                {"marca", deviceBrandModel + ""},
                {"numero", deviceNumber + ""},
                {"imei", deviceIMEI + ""},
                {"operadora", deviceOperador + ""}};
	            
	        // TIMEOUT * 500 is 120000 here, the same figure as the poll loop's 240 half-second
	        // waits counted in milliseconds.
	        new HttpConn(methodCall, params, TIMEOUT * 500).execute("");
		}
		catch (Exception e) 
	    {
			e.printStackTrace();
			WSController.retornoWS = WSController.ERROR_MOB + WSController.STATUS_PARSE + e.getMessage();
	    }
	    finally 
		{
			if(db != null)
			{
		    	db.close();
			}
		}
	}
	
	/**
	 * Shows a dialog that can't be cancelled and swallows the back key. With isOK true, OK
	 * finishes the screen and for executeProcess "1", "2" or "3" opens the next sync screen; any
	 * other value only finishes. With isOK false, OK opens the retry prompt.
	 */
	private void dialog(String title, String msg, final boolean isOK, final String executeProcess)
	{
		if(isFinishing())
		{
			return;
		}
		
		AlertDialog alertDialog = new AlertDialog.Builder(SyncMarksActivity.this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() 
		{
	    	public void onClick(DialogInterface dialog, int which) 
	    	{                    	
	    		dialog.dismiss();
	    		
	        	if (isOK) 
	        	{
	        		if(StringUtils.isEmpty(executeProcess))
	        		{
	        			SyncMarksActivity.this.finish();
	        		}
	        		else 
	        		{
	        			SyncMarksActivity.this.finish();
	        			
	        			// "1" opens SyncLocaisActivity or SyncEmpregadosActivity depending on
	        			// AppController.isPJ.
	        			if (executeProcess.equals("1")) 
	        			{
	        				AppController.isConfigInicial = false;
	        				
	        				if (AppController.isPJ) 
	        				{
	        					startActivity(new MyIntent(getApplicationContext(),  SyncLocaisActivity.class).getIntent());
							} 
	        				else 
	        				{
								startActivity(new MyIntent(getApplicationContext(), SyncEmpregadosActivity.class).getIntent());
	        				}
						} 
	        			else if (executeProcess.equals("2")) 
	        			{
	        				AppController.isConfigInicial = false;
	        				startActivity(new MyIntent(getApplicationContext(),  SyncConfigsActivity.class).getIntent());
						} 
	        			else if (executeProcess.equals("3")) 
	        			{
	        				// "3" differs from "2" only by setting syncEmpregadosConfiguracoes
	        				// before opening SyncConfigsActivity.
	        				AppController.isConfigInicial = false;
	        				AppController.syncEmpregadosConfiguracoes = true;
	        				startActivity(new MyIntent(getApplicationContext(),  SyncConfigsActivity.class).getIntent());
	        			}
	        		}	
	        	} 
	        	else 
	        	{
					dialog2("Aviso", "Deseja tentar enviar os pontos novamente ?");
				}
	    	}
		});
		
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
		{
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Consuming the back key keeps the user from leaving the dialog without pressing a
				// button.
				if (keyCode == KeyEvent.KEYCODE_BACK) 
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		});
		
		alertDialog.show();
	}
	
	/**
	 * Retry prompt: SIM finishes and starts a fresh SyncMarksActivity, which redoes the connection
	 * check and the send from onCreate; NÃO only finishes.
	 */
	private void dialog2(String title, String msg)
	{
		if(isFinishing())
		{
			return;
		}
		
		AlertDialog alertDialog = new AlertDialog.Builder(SyncMarksActivity.this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "SIM", new DialogInterface.OnClickListener() 
		{
	    	public void onClick(DialogInterface dialog, int which) 
	    	{                    	
	    		dialog.dismiss();
	    		SyncMarksActivity.this.finish();
	    		MyIntent intent = new MyIntent(getApplicationContext(),  SyncMarksActivity.class);
	    		startActivity(intent.getIntent());
	    	}
		});
		
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "NÃO", new DialogInterface.OnClickListener() 
		{
	    	public void onClick(DialogInterface dialog, int which) 
	    	{                    	
	    		dialog.dismiss();
	    		
	    		SyncMarksActivity.this.finish();
	    	}
		});
		
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
		{
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK) 
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		});
		
		alertDialog.show();
	}
	
	/**
	 * Returns true without adding any items.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        return true;
    }
	
	/**
	 * Left empty so the back key does nothing while marks are being sent.
	 */
	@Override
	public void onBackPressed() 
	{
		
	}
}
