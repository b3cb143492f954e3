/*
 * Reads, writes and deletes the stored clock through DbAdapter, opening a fresh adapter per call
 * and closing it in finally. saveTime and destroyClock rethrow errors. getTime prints them and
 * still returns a ClockVO.
 */
package br.com.dorvotia.mobponto.controller.clock;

import android.content.Context;

import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.vo.ClockVO;

public class SharedClock {

	public static void saveTime(Context context, ClockVO clock) throws Exception{
		DbAdapter dbAdapter = null;
		try {
			dbAdapter = new DbAdapter(context);
			dbAdapter.open();
			dbAdapter.updateClock(clock);
		} catch (Exception e) {
			throw e;
		} finally {
			if(dbAdapter != null)
				dbAdapter.close(); 
		}
	}
	
	public static ClockVO getTime(Context context) {
		
		DbAdapter dbAdapter = null;
		// If opening or reading fails, this empty ClockVO is returned.
		ClockVO clock = new ClockVO();
		
		try {
			dbAdapter = new DbAdapter(context);
			dbAdapter.open();
			clock = dbAdapter.getTimeClock();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(dbAdapter != null)
				dbAdapter.close(); 
		}
		
		return clock;
	}
	
	public static void destroyClock(Context context) throws Exception{
		DbAdapter dbAdapter = null;
		try {
			dbAdapter = new DbAdapter(context);
			dbAdapter.open();
			dbAdapter.deleteClock();
		} catch (Exception e) {
			throw e;
		} finally {
			if(dbAdapter != null)
				dbAdapter.close(); 
		}
	}
}
