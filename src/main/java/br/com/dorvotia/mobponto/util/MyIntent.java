package br.com.dorvotia.mobponto.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Intent from one screen to the next. Extras given to addBundle are held until finalize()
 * attaches them; without finalize() the Intent carries no extras (getExtras() returns null).
 */
public class MyIntent {

	private Intent intent;
	private Bundle bundle = new Bundle();

	public MyIntent(Context context, Class<?> cls) {
		intent = new Intent(context, cls);
	}

	/** Read back on the next screen with getString(key). */
	public void addBundle(String key, String value) {
		bundle.putString(key, value);
	}

	/** Read back on the next screen with getInt(key). */
	public void addBundle(String key, int value) {
		bundle.putInt(key, value);
	}

	/**
	 * Attaches the extras to the Intent. The JVM's finalizer also calls this when the object is
	 * collected, so an empty bundle is never attached (the receiving screens rely on getExtras()
	 * being null then), and the bundle is emptied once attached, so a later call changes nothing.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void finalize() {
		if (!bundle.isEmpty()) {
			intent.putExtras(bundle);
			bundle.clear();
		}
	}

	public Intent getIntent() {
		return intent;
	}
}
