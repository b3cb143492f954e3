/*
 * Runs a software clock as a started service. onStartCommand seeds a Clock from intent extras, and
 * each TIME_TICK broadcast advances it one minute, carrying into hour, day, month and year, then
 * saves it through SharedClock. The clock sits in static myClock, shared by instances for the life
 * of the process. Screen off deletes the stored clock, stops the service and starts Main with
 * EXIT_APP set.
 */
package br.com.dorvotia.mobponto.controller.clock;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import br.com.dorvotia.mobponto.Main;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.vo.ClockVO;

public class MyService extends Service {

	// Atributos
	int[] DaysInMonth = new int[] {
        31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
	};
    
    static Clock myClock;
    
    /**
     * Missing extras default to 0. If intent is null, the NullPointerException is caught and
     * printed, and myClock keeps its previous value.
     */
    private void preStart(Intent intent){
    	
    	ClockVO clock = new ClockVO();
    	
    	try {

			int day = intent.getIntExtra("day", 0);
			int month = intent.getIntExtra("month", 0);
			int year = intent.getIntExtra("year", 0);
			
			int hour = intent.getIntExtra("hour", 0);
			int minute =intent.getIntExtra("minute", 0);
			int second = intent.getIntExtra("second", 0);
			
			myClock = new Clock(day, month, year, hour, minute, second);
						
			clock.time = myClock.getDateAndHourNoSecond();
			clock.day = myClock.DAY;
			clock.month = myClock.MONTH;
			clock.inMinutes = myClock.getHoursInMinutes();
			
			SharedClock.saveTime(this.getApplicationContext(), clock);
			
			clock = SharedClock.getTime(this.getApplicationContext());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		// Both filters feed the same receiver, which tells them apart by action; TIME_TICK only
		// reaches receivers registered in code like this.
		registerReceiver( timeChangedReceiver, timeAction );
		registerReceiver( timeChangedReceiver, screenOff );
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			SharedClock.destroyClock(this.getApplicationContext());
			
			unregisterReceiver( timeChangedReceiver );
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	preStart(intent);
    	// START_STICKY asks the system to recreate the service after it is killed, possibly with a
    	// null intent.
    	return START_STICKY;
    }
	
	final static IntentFilter timeAction;
	final static IntentFilter screenOff;
	
	// Capturar a ação TIME_TICK
	final BroadcastReceiver timeChangedReceiver = new BroadcastReceiver() {
	        @SuppressLint("InlinedApi")
			@Override
	        public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// TIME_TICK arrives once a minute, which is why each one adds exactly one minute.
				if(action.compareTo(Intent.ACTION_TIME_TICK) == 0) {
					updateTime(context);
				}
				else
				if(action.compareTo(Intent.ACTION_SCREEN_OFF) == 0){
					try {
						SharedClock.destroyClock(context.getApplicationContext());
						context.stopService(new Intent(context, MyService.class));
						
						// NEW_TASK with CLEAR_TOP, plus CLEAR_TASK on API 11 and later, clears the
						// existing activities so Main starts on its own.
						Intent i = new Intent(context, Main.class);
						
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						}
						
						i.putExtra("EXIT_APP", true);
						startActivity(i);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
	    };
	    
	    // Atualizar a exibição do relógio
	    void updateTime(Context context) {

	    	ClockVO clock = new ClockVO();	    	

	    	try {
		    	// A null myClock means no time was seeded, so the service stops and the whole app
		    	// closes.
		    	if(myClock == null)
		    	{
		    		context.stopService(new Intent(context, MyService.class));
		    		AppController.closeApp();
		    	} else {
				    addMinute();
				    
					clock.time = myClock.getDateAndHourNoSecond();
					clock.day = myClock.DAY;
					clock.month = myClock.MONTH;
					clock.inMinutes = myClock.getHoursInMinutes();
					
					SharedClock.saveTime(getApplicationContext(), clock);
					
					clock = SharedClock.getTime(getApplicationContext());
		    	}
	    	} catch (Exception e) {
	    		e.printStackTrace();
			}
	    }

	    /**
	     * Carries ripple upward: 23:59 on 31/12/2023 becomes 00:00 on 01/01/2024.
	     */
	    private void addMinute()
	    {
	        if (myClock.MINUTE < 59)
	        	myClock.MINUTE++;
	        else
	        {
	        	myClock.MINUTE = 0;
	            addHour();
	        }
	    }

	    private void addHour()
	    {
	        if (myClock.HOUR < 23)
	        	myClock.HOUR++;
	        else
	        {
	        	myClock.HOUR = 0;
	            addDay();
	        }
	    }

	    private void addDay()
	    {
	        // Leap February runs to 29: 29/02/2024 becomes 01/03/2024, while in 2023 28/02 becomes
	        // 01/03.
	        if (isYearBissesto() && myClock.MONTH == 2)
	        {
	            if (myClock.DAY < 29)
	            	myClock.DAY++;
	            else
	            {
	            	myClock.DAY = 1;
	                addMonth();
	            }
	        }
	        else
	        {
	            if (DaysInMonth[myClock.MONTH-1] > myClock.DAY)
	            	myClock.DAY++;
	            else
	            {
	            	myClock.DAY = 1;
	                addMonth();
	            }
	        }
	    }

	    private void addMonth()
	    {
	        if (myClock.MONTH < 12)
	        	myClock.MONTH++;
	        else
	        {
	        	myClock.MONTH = 1;
	            addYear();
	        }
	    }

	    private void addYear()
	    {
	    	myClock.YEAR++;
	    }

	    // Calcular Anos Bissextos
	    private boolean isYearBissesto()
	    {
	        // && binds before ||, giving the Gregorian rule: 2024 and 2000 are leap years, 1900 is
	        // not.
	        return myClock.YEAR % 4 == 0 && myClock.YEAR % 100 != 0 || myClock.YEAR % 400 == 0;
	    }

	    static {
	    	// Built once at class load and reused by every onCreate.
	    	timeAction = new IntentFilter();
	    	timeAction.addAction(Intent.ACTION_TIME_TICK);
	    	
	    	screenOff = new IntentFilter();
	    	screenOff.addAction(Intent.ACTION_SCREEN_OFF);
	    }
}
