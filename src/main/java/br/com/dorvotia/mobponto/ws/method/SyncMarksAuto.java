/*
 * Sends stored time marks in the background with no screen, using the same request, wait and parse
 * steps as SyncMarksActivity. The constructor starts WaitAsyncTask, whose onPreExecute sends the
 * request through callWS and whose background step polls the shared WSController.retornoWS every
 * half second. When polling ends without an exception, ProcessAsyncTask parses the reply. A
 * successful batch is recorded and, while unsent marks remain, another WaitAsyncTask round starts;
 * other outcomes leave the database as it was.
 */
package br.com.dorvotia.mobponto.ws.method;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.controller.ws.WSController;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.util.device.Device;
import br.com.dorvotia.mobponto.util.device.DeviceInfo;
import br.com.dorvotia.mobponto.vo.ConfigVO;
import br.com.dorvotia.mobponto.vo.SentPontosVO;
import br.com.dorvotia.mobponto.ws.HttpConn;

public class SyncMarksAuto 
{
	/**
	 * Batch loaded by callWS and read by ProcessAsyncTask after SUCCESS; set to null once handled.
	 */
	private SentPontosVO sent;
	private final String methodCall = "syncMarkingsDroid";
	
	/**
	 * 120 half-second steps: the poll loop makes up to 121 passes, about 60 seconds, and HttpConn
	 * gets 120 * 500 = 60000.
	 */
	private int TIMEOUT = 2 * 60;
	
	private Context ctx;
	
	/**
	 * Building the object is enough to start the first round.
	 */
	public SyncMarksAuto(Context ctx) 
    {
		this.ctx = ctx;
		
		new WaitAsyncTask().execute(new Void[]{});
    }
    
    /**
     * Unlike SyncMarksActivity, a failure here stores nothing in retornoWS, so unless a reply is
     * already set the wait runs its full length and ends as TIMEOUT.
     */
    private void callWS()
	{
		DbAdapter db = null;

		try
		{
			db = new DbAdapter(ctx);
	
			db.open();
			
	        ConfigVO config = db.loadConfigsWS();
	        
	        config.appVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
	        
	        String deviceDroidVersion = DeviceInfo.getDeviceInfo(ctx, Device.DEVICE_VERSION_API);
	        String deviceBrandModel = DeviceInfo.getDeviceInfo(ctx, Device.DEVICE_HARDWARE_MODEL);
	        
	        String deviceNumber = "";
			String deviceIMEI = "";
			String deviceOperador = "";
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			{
				deviceNumber = DeviceInfo.getDeviceInfo(ctx, Device.DEVICE_NUMBER);
				deviceIMEI = DeviceInfo.getDeviceIMEI(ctx);
				deviceOperador = DeviceInfo.getDeviceInfo(ctx, Device.DEVICE_SIM_OPERADOR);
			}
	        
	        sent = db.loadPontosToSend();
	        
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
	            
	        new HttpConn(methodCall, params, TIMEOUT * 500).execute("");
		}
		catch (Exception e) 
	    {
			e.printStackTrace();
	    }
	    finally 
		{
			if(db != null)
			{
		    	db.close();
			}
		}
	}
    
    private class WaitAsyncTask extends AsyncTask<Void, Void, Void> 
	{
		Exception exception = null;

		@Override
		protected void onPreExecute() 
		{
			// onPreExecute runs on the thread that called execute, before doInBackground, so the
			// request is sent before polling begins.
			callWS();
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			int count;
			
			try
			{
				for (count = 0; count <= TIMEOUT; count++) 
				{
					if(!StringUtils.isEmpty(WSController.retornoWS))
					{
						break;
					}
					
					Thread.sleep(500);
				}
				
				// count exceeds TIMEOUT only when no break happened; an empty reply then becomes
				// the TIMEOUT marker.
				if (count > TIMEOUT && StringUtils.isEmpty(WSController.retornoWS))
				{
					WSController.retornoWS = WSController.TIMEOUT;
				}
			}
			catch (Exception e) 
			{
				exception = e;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			try 
			{
				// A wait that threw ends the round without parsing.
				if (exception == null) 
				{
					new ProcessAsyncTask().execute(new Void[] {});
				}
			} catch (Exception e) {
				
			}
		}
	}
	
    private class ProcessAsyncTask extends AsyncTask<Void, Void, Void> 
	{
		@Override
		protected void onPreExecute() 
		{
			
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			DbAdapter db = null;

			try 
			{
				WSController.processResponseWS(methodCall);

				db = new DbAdapter(ctx);
				db.open();
				
				// Only SUCCESS touches the marks; the other branches are empty, so those marks
				// stay as they were.
				if (WSController.isSUCCESS()) 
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
					}
					else
					{
						// Cleared so the next round's poll does not stop at once on this round's
						// reply.
						WSController.clear();
						
						//atualiza aguarde
						sent = null;
				    	
				    	// WaitAsyncTask calls the web service again in onPreExecute
				    	new WaitAsyncTask().execute(new Void[]{});
					}
			    }
			    else if (WSController.isTIMEOUT()) 
			    {

			    }
			    else if (WSController.isFAIL()) 
			    {

			    }
			    else if (WSController.isERROR()) 
			    {

			    }
			    else if (WSController.isERROR_MOB()) 
			    {

			    }
			    else if (WSController.isEMPTY()) 
			    {
			    	
			    }
				
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			} 
			finally 
			{
				// Empties the shared reply whatever the outcome, then closes the database.
				WSController.clear();
				
				if(db != null)
				{
			    	db.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			
		}
	}
}
