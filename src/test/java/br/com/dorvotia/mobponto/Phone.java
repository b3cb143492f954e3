/*
 * Keeps its own back stack of activity controllers and a map of running services, because under
 * Robolectric what the app asks the system for is only recorded. Each action method changes a view
 * or feeds an event and then calls pump(). pump idles the main looper and handles the recorded
 * activity starts, service stops and starts, and finishing activities, repeating until a round
 * changes nothing. Requests for the camera and the permission dialog are answered at once, while a
 * scan request waits for scan or cancelScan. screen() renders the top activity, its menu, the open
 * dialog, new toasts and the notes gathered in log as plain text.
 */
package br.com.dorvotia.mobponto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the phone around the app under Robolectric, as Android and the user would: starts Main
 * from the launcher, runs the activities and services the app starts, and stands in for the other
 * apps and sensors (camera app, barcode scanner app, location fixes, permission grants), with no
 * app logic. The launcher and the tests both drive the app through it.
 */
public class Phone {

	/**
	 * The action the app's scan requests carry; started() recognizes them by it, and start()
	 * registers a resolver for it so intent resolution finds a handler.
	 */
	public static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Last element is the top; index 0 is the bottom of the task.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Keyed by class name, so a second start of a service reuses its controller and only delivers
	 * another onStartCommand.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Notes from the camera, scanner, permissions and launcher wait here until the next screen(),
	 * which prints and clears them.
	 */
	private final StringBuilder log = new StringBuilder();
	/**
	 * The activity waiting for a scan result, or null when no scan is pending; scan and cancelScan
	 * consume it.
	 */
	private Activity scanRequester;
	private int scanRequestCode;
	/**
	 * How many toasts screen() has already printed, so each one is shown once.
	 */
	private int toastsSeen;
	/**
	 * Simulated milliseconds since the last ACTION_TIME_TICK; waitSeconds carries the remainder
	 * over.
	 */
	private long tickMillis;
	public boolean exited;

	/** Grants what the manifest asks for, installs the camera and scanner apps and starts Main. */
	public Phone start() throws Exception {
		PackageManager pm = app.getPackageManager();
		PackageInfo pi = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		// Every permission the manifest requests starts out granted; deny() revokes one
		// afterwards.
		shadowOf(app).grantPermissions(pi.requestedPermissions);
		installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.android.camera");
		installApp(new Intent(SCAN_ACTION), "com.google.zxing.client.android");
		// The scan action is registered both with and without the DEFAULT category, so resolution
		// succeeds for either form of the intent.
		installApp(new Intent(SCAN_ACTION).addCategory(Intent.CATEGORY_DEFAULT), "com.google.zxing.client.android");
		// Registers a back and a front camera so camera queries find both.
		for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		// Location starts on with both providers enabled; the provider command switches them.
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, Main.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The same launcher intent that restart() builds again.
		launch(launch);
		// Runs whatever Main starts during its creation before start returns.
		pump();
		return this;
	}

	private void installApp(Intent intent, String packageName) {
		// An entry with just a package and an activity name, enough for intent resolution; the
		// start itself is never run but is caught by started().
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	public boolean closed() {
		return stack.isEmpty();
	}

	/**
	 * Handles the two task flags before adding the new instance. With CLEAR_TASK the whole stack
	 * is destroyed. With CLEAR_TOP the stack is searched from the top for the same class, and that
	 * entry and everything above it are destroyed: with the stack Main, Menu, X and Menu launched,
	 * the stack becomes Main and then gets a new Menu. If the class is not on the stack, CLEAR_TOP
	 * changes nothing.
	 */
	private void launch(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		int flags = intent.getFlags();
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			while (!stack.isEmpty()) destroy(stack.get(stack.size() - 1));
		} else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().getClass().getName().equals(name)) {
					while (stack.size() > i) destroy(stack.get(stack.size() - 1));
					break;
				}
			}
		}
		Activity current = top();
		// The previous top is paused and stopped only when it is not finishing; a finishing one is
		// destroyed later by pump().
		if (current != null && !current.isFinishing()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name, true, Phone.class.getClassLoader());
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(c);
		// setup takes the new activity through create, start and resume, so it is the visible top
		// when launch returns.
		c.setup();
	}

	private void destroy(ActivityController<? extends Activity> c) {
		// Only the top activity is resumed, so only that one gets a pause before stop and destroy.
		boolean wasTop = c == stack.get(stack.size() - 1);
		// The controller is removed before its callbacks run, so top() already points at the one
		// below while they run.
		stack.remove(c);
		try {
			if (wasTop) c.pause();
			c.stop().destroy();
		} catch (Exception e) {
			// A failure is noted instead of thrown, so clearing a whole stack goes on past one bad
			// activity.
			note("[launcher] " + c.get().getClass().getSimpleName() + " failed to close: " + e);
		}
	}

	/** Runs the main looper and what the app asked of the system until nothing is left to do. */
	public void pump() throws Exception {
		// At most 50 rounds, so an app that keeps starting things cannot hang the caller. Each
		// round idles the looper and then handles starts, stops and finished activities.
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = false;
			ShadowActivity.IntentForResult next;
			// Each recorded start is handed to started() together with its request code.
			while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
				started(next.intent, next.requestCode);
				changed = true;
			}
			Intent service;
			// Stops first: the app stops a service and starts it again with new extras (the clock).
			while ((service = shadowOf(app).getNextStoppedService()) != null) {
				ServiceController<? extends Service> sc = services.remove(service.getComponent().getClassName());
				if (sc != null) sc.destroy();
				changed = true;
			}
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				startService(service);
				changed = true;
			}
			// Runs from the top down. When the top activity finishes, the one below is restarted
			// and resumed, as when the user returns to it.
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (i < stack.size() && stack.get(i).get().isFinishing()) {
					boolean wasTop = i == stack.size() - 1;
					destroy(stack.get(i));
					if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume().topActivityResumed(true);
					changed = true;
				}
			}
			// Returns after the first round in which nothing changed.
			if (!changed) return;
		}
	}

	private void startService(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> sc = services.get(name);
		// The service is created once per class name; every later start only delivers a new
		// intent.
		if (sc == null) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name, true, Phone.class.getClassLoader());
			sc = Robolectric.buildService(cls, intent).create();
			services.put(name, sc);
		}
		// Flags 0 and start id 1 are the same on every delivery.
		sc.withIntent(intent).startCommand(0, 1);
	}

	public boolean serviceRunning(Class<? extends Service> cls) {
		// True from a start handled by pump until the stop is handled or shutdown() runs.
		return services.containsKey(cls.getName());
	}

	private void started(Intent intent, int requestCode) throws Exception {
		// The result goes to whichever activity is on top when pump handles the request.
		Activity from = top();
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
			// The photo is written before RESULT_OK is sent, so the app finds the file when it
			// handles the result.
			takePhoto((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
			note("[camera] photo taken");
			shadowOf(from).receiveResult(intent, Activity.RESULT_OK, new Intent());
		} else if (SCAN_ACTION.equals(intent.getAction())) {
			// Nothing is answered here; the request waits until scan or cancelScan.
			scanRequester = from;
			scanRequestCode = requestCode;
			if (intent.getIntExtra("SCAN_CAMERA_ID", 0) == Camera.CameraInfo.CAMERA_FACING_FRONT) note("[scanner] front camera asked for");
			note("[scanner] waiting for a code: type  scan <code>");
		} else if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
			// The system's permission dialog: the user allows what is granted and refuses what was denied.
			String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
			// Each result is the permission's current grant state, so one revoked with deny()
			// comes back refused. The note's allowed or refused wording follows the first name
			// only.
			int[] results = new int[names.length];
			for (int i = 0; i < names.length; i++) results[i] = app.checkSelfPermission(names[i]);
			note("[permissions] " + String.join(", ", names) + (results[0] == PackageManager.PERMISSION_GRANTED ? " allowed" : " refused"));
			from.onRequestPermissionsResult(requestCode, names, results);
		} else if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
			launch(intent);
		} else {
			note("[launcher] no app on this phone for " + intent);
		}
	}

	/** The camera app: a plain placeholder photo written to the requested output. */
	private void takePhoto(Uri output) throws Exception {
		// A 320x240 image filled with a single colour, saved as JPEG at quality 90. It goes in the
		// app's external pictures folder under the output URI's last path segment.
		Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(70, 130, 180));
		File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
		try (OutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** The scanner app: answers the pending scan with the given code. */
	public void scan(String code) throws Exception {
		// The request is cleared before the result is sent, so each scan request can be answered
		// only once.
		if (scanRequester == null) throw new IllegalStateException("no scan was asked for");
		Intent data = new Intent(SCAN_ACTION);
		data.putExtra("SCAN_RESULT", code);
		// The format is always reported as QR_CODE.
		data.putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
		Activity to = scanRequester;
		scanRequester = null;
		shadowOf(to).callOnActivityResult(scanRequestCode, Activity.RESULT_OK, data);
		pump();
	}

	/** The scanner app is left with its back key: the pending scan answers RESULT_CANCELED. */
	public void cancelScan() throws Exception {
		if (scanRequester == null) throw new IllegalStateException("no scan was asked for");
		Activity to = scanRequester;
		scanRequester = null;
		// A cancelled scan carries no data intent.
		shadowOf(to).callOnActivityResult(scanRequestCode, Activity.RESULT_CANCELED, null);
		pump();
	}

	/** A location fix from the given provider ("gps" or "network"). */
	public void location(double lat, double lon, String provider) throws Exception {
		Location loc = new Location(provider);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		// Accuracy 10 m, stamped with the current wall-clock time and elapsed realtime, then
		// pushed through the shadow to the app's listeners.
		loc.setAccuracy(10);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(loc);
		pump();
	}

	public void provider(String provider, boolean enabled) throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(provider, enabled);
		pump();
	}

	public void deny(String permission) {
		shadowOf(app).denyPermissions(permission);
	}

	/** Lets time pass: background work runs in real time, the main looper and the clock's ticks follow. */
	public void waitSeconds(double seconds) throws Exception {
		// Works in 100 ms steps, rounded and at least one: 0.25 s gives Math.round(2.5) = 3 steps,
		// and 0.01 s gives 1 step.
		long steps = Math.max(1, Math.round(seconds * 10));
		for (long i = 0; i < steps; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			tickMillis += 100;
			// One ACTION_TIME_TICK for each 60 s of accumulated waiting, with the rest carried
			// over: after 59.9 s one more step reaches 60000 and ticks, leaving 0.
			if (tickMillis >= 60000) {
				tickMillis -= 60000;
				app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			}
			// Pumps after every step, so work that background threads post is handled as it
			// arrives.
			pump();
		}
	}

	/** Waits until the screen shows the text, for at most the given seconds. */
	public boolean waitFor(String text, double seconds) throws Exception {
		for (double waited = 0; waited <= seconds; waited += 0.2) {
			// screen() clears the notes and marks toasts as seen, so whatever appears while
			// waiting here is not printed by a later screen().
			if (screen().contains(text)) return true;
			waitSeconds(0.2);
		}
		return false;
	}

	public Dialog dialog() {
		// Dismissed dialogs stay in the shown list, so the newest one still showing is the one
		// returned.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) return shown.get(i);
		}
		return null;
	}

	/**
	 * The id is looked up in the app's resources first, then in android's. The open dialog is
	 * searched before the top activity, and the name "dialog" falls back to the dialog's first
	 * text field. When nothing matches, an exception carries the name.
	 */
	private View find(String idName) {
		Dialog d = dialog();
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		if (id == 0) id = app.getResources().getIdentifier(idName, "id", "android");
		View v = d != null ? d.getWindow().getDecorView().findViewById(id) : null;
		if (v == null && top() != null) v = top().findViewById(id);
		if (v == null && d != null && idName.equals("dialog")) v = dialogField(d.getWindow().getDecorView());
		if (v == null) throw new IllegalArgumentException("no view " + idName + " on the screen");
		return v;
	}

	/** The open dialog's text field, which has no id: "type dialog <text>". */
	private View dialogField(View v) {
		// Depth first: the first EditText met in child order wins.
		if (v instanceof EditText) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = dialogField(((ViewGroup) v).getChildAt(i));
			if (f != null) return f;
		}
		return null;
	}

	public void click(String idName) throws Exception {
		find(idName).performClick();
		pump();
	}

	public void type(String idName, String text) throws Exception {
		((EditText) find(idName)).setText(text);
		pump();
	}

	/** Chooses row n (from 0) of a list or spinner. */
	public void row(String idName, int n) throws Exception {
		AdapterView<?> list = (AdapterView<?>) find(idName);
		// Spinners only take the new selection; other lists get an item click on a freshly built
		// row view at position n, with the adapter's id for that row.
		if (list instanceof Spinner) {
			list.setSelection(n);
		} else {
			View row = list.getAdapter().getView(n, null, list);
			list.performItemClick(row, n, list.getAdapter().getItemId(n));
		}
		pump();
	}

	public void date(String idName, int day, int month, int year) throws Exception {
		((DatePicker) find(idName)).updateDate(year, month - 1, day);
		pump();
	}

	public void time(String idName, int hour, int minute) throws Exception {
		TimePicker tp = (TimePicker) find(idName);
		tp.setHour(hour);
		tp.setMinute(minute);
		pump();
	}

	/** Presses the open dialog's button, or chooses its list row, with the given text. */
	public void dialogButton(String text) throws Exception {
		Dialog d = dialog();
		if (d == null) throw new IllegalStateException("no dialog is open");
		// The match is by trimmed, case-insensitive text, on a visible TextView that is clickable
		// or is a row of a ListView.
		View v = findText(d.getWindow().getDecorView(), text);
		if (v == null) throw new IllegalArgumentException("the dialog has no " + text);
		// List rows are chosen through an item click at their position, so the list's listener
		// runs; plain buttons are just clicked.
		if (v.getParent() instanceof ListView) {
			ListView lv = (ListView) v.getParent();
			int pos = lv.getPositionForView(v);
			lv.performItemClick(v, pos, lv.getItemIdAtPosition(pos));
		} else {
			v.performClick();
		}
		pump();
	}

	private View findText(View v, String text) {
		// An invisible view is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text.trim())
				&& (v.isClickable() || v.getParent() instanceof ListView)) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = findText(g.getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	public List<MenuItem> menu() {
		// A fresh menu is built on each call by running the activity's create and prepare
		// callbacks. It is empty when create returns false, and only visible items are kept;
		// screen() calls this too.
		RoboMenu menu = new RoboMenu(top());
		if (!top().onCreateOptionsMenu(menu)) return new ArrayList<>();
		top().onPrepareOptionsMenu(menu);
		List<MenuItem> items = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) items.add(menu.getItem(i));
		return items;
	}

	/** Chooses the options-menu item with the given title or id name. */
	public void menu(String titleOrId) throws Exception {
		for (MenuItem item : menu()) {
			// Matches either the title, ignoring case, or the item's resource id name exactly.
			if (titleOrId.equalsIgnoreCase(String.valueOf(item.getTitle())) || titleOrId.equals(idName(item.getItemId()))) {
				top().onOptionsItemSelected(item);
				pump();
				return;
			}
		}
		throw new IllegalArgumentException("no menu item " + titleOrId);
	}

	public void back() throws Exception {
		Dialog d = dialog();
		// An open dialog gets a back key down and up; without a dialog the activity handles back,
		// and pump() destroys it if that finished it.
		if (d != null) {
			d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (top() != null) {
			top().onBackPressed();
		}
		pump();
	}

	/** Saves the screen (and the open dialog over it) as a PNG. */
	public void png(String path) throws Exception {
		View root = top().getWindow().getDecorView();
		// At least 1x1 even before layout. An open dialog is drawn centred over a translucent
		// black layer of alpha 120.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		Dialog d = dialog();
		if (d != null) {
			View dv = d.getWindow().getDecorView();
			canvas.drawColor(Color.argb(120, 0, 0, 0));
			canvas.translate(Math.max(0, (bmp.getWidth() - dv.getWidth()) / 2f), Math.max(0, (bmp.getHeight() - dv.getHeight()) / 2f));
			dv.draw(canvas);
		}
		try (OutputStream out = new FileOutputStream(path)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private void note(String line) {
		log.append(line).append('\n');
	}

	private String idName(int id) {
		// Empty for views without an id and for ids with no resource entry, so those views print
		// with no label.
		if (id == View.NO_ID) return "";
		try {
			return app.getResources().getResourceEntryName(id);
		} catch (Exception e) {
			return "";
		}
	}

	/** What the screen shows: the activity, its views, the open dialog, new toasts and what the phone did. */
	public String screen() {
		// The pending notes come first and are cleared, then one line for each toast shown since
		// the last call.
		StringBuilder out = new StringBuilder(log);
		log.setLength(0);
		while (toastsSeen < ShadowToast.shownToastCount()) {
			toastsSeen++;
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		Activity a = top();
		// With the stack empty only the notes, the toasts and this line are returned.
		if (a == null) return out.append("(no screen: the app is closed)\n").toString();
		out.append("== ").append(a.getClass().getSimpleName()).append(" ==\n");
		if (a.getTitle() != null) out.append("title: ").append(a.getTitle()).append('\n');
		describe(a.getWindow().getDecorView(), out, "  ");
		List<MenuItem> items = menu();
		if (!items.isEmpty()) {
			out.append("  menu:");
			for (MenuItem item : items) out.append(" [").append(item.getTitle()).append(']');
			out.append('\n');
		}
		Dialog d = dialog();
		if (d != null) {
			out.append("-- dialog --\n");
			describe(d.getWindow().getDecorView(), out, "  ");
		}
		return out.toString();
	}

	private void describe(View v, StringBuilder out, String indent) {
		// Invisible views and their subtrees print nothing.
		if (v.getVisibility() != View.VISIBLE) return;
		String id = idName(v.getId());
		String label = id.isEmpty() ? "" : " " + id;
		// The order of the checks matters: Spinner before AdapterView, and EditText and
		// CompoundButton before TextView, because each is a subclass of the one it precedes. Lists
		// print their rows instead of their child views.
		if (v instanceof Spinner) {
			Spinner s = (Spinner) v;
			out.append(indent).append("spinner").append(label).append(": ").append(s.getSelectedItem() == null ? "" : textOf(s.getSelectedView())).append(rows(s)).append('\n');
		} else if (v instanceof AdapterView) {
			out.append(indent).append("list").append(label).append(':').append(rows((AdapterView<?>) v)).append('\n');
		} else if (v instanceof DatePicker) {
			DatePicker dp = (DatePicker) v;
			out.append(indent).append("date").append(label).append(": ").append(String.format("%02d/%02d/%04d", dp.getDayOfMonth(), dp.getMonth() + 1, dp.getYear())).append('\n');
		} else if (v instanceof TimePicker) {
			TimePicker tp = (TimePicker) v;
			out.append(indent).append("time").append(label).append(": ").append(String.format("%02d:%02d", tp.getHour(), tp.getMinute())).append('\n');
		} else if (v instanceof ProgressBar) {
			ProgressBar p = (ProgressBar) v;
			out.append(indent).append("progress").append(label).append(": ").append(p.isIndeterminate() ? "..." : p.getProgress() + "/" + p.getMax()).append('\n');
		} else if (v instanceof EditText) {
			EditText e = (EditText) v;
			out.append(indent).append("field").append(label).append(": [").append(e.getText()).append(']');
			if (e.getText().length() == 0 && e.getHint() != null) out.append(" (").append(e.getHint()).append(')');
			out.append('\n');
		} else if (v instanceof CompoundButton) {
			out.append(indent).append(((CompoundButton) v).isChecked() ? "[x]" : "[ ]").append(label).append(": ").append(((TextView) v).getText()).append('\n');
		} else if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			// Only clickable TextViews with a listener count as buttons; other texts print only
			// when non-empty, with later lines indented under the first.
			if (v.isClickable() && v.hasOnClickListeners()) out.append(indent).append("button").append(label).append(": ").append(t).append('\n');
			else if (t.length() > 0) out.append(indent).append("text").append(label).append(": ").append(t.toString().replace("\n", "\n" + indent + "      ")).append('\n');
		} else if (v instanceof ImageView) {
			// Images are listed only when they have an id name.
			if (!id.isEmpty()) out.append(indent).append(v.hasOnClickListeners() ? "button" : "image").append(label).append('\n');
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) describe(g.getChildAt(i), out, indent);
		}
	}

	private String rows(AdapterView<?> list) {
		StringBuilder out = new StringBuilder();
		// A list with no adapter prints no rows.
		if (list.getAdapter() == null) return "";
		// At most 40 rows, each built fresh with no recycled view. A row is marked [x] when the
		// ListView has it checked or when the row itself is a checked Checkable.
		for (int i = 0; i < list.getAdapter().getCount() && i < 40; i++) {
			View row = list.getAdapter().getView(i, null, list);
			boolean checked = list instanceof ListView && ((ListView) list).isItemChecked(i);
			out.append("\n      ").append(i).append(checked || (row instanceof Checkable && ((Checkable) row).isChecked()) ? " [x] " : " ").append(textOf(row));
		}
		return out.toString();
	}

	private String textOf(View v) {
		if (v == null) return "";
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				String t = textOf(g.getChildAt(i));
				// Texts of nested views are joined with " | ", skipping empty ones.
				if (!t.isEmpty()) b.append(b.length() > 0 ? " | " : "").append(t);
			}
		}
		return b.toString();
	}

	/** The app's process ends and the launcher starts Main again; the app's data stays. */
	public void restart() throws Exception {
		// Dismisses every dialog and destroys the stack and the services, then launches Main as
		// start() does. The database and files are left as they are.
		for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
		while (!stack.isEmpty()) destroy(stack.get(stack.size() - 1));
		shutdown();
		launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, Main.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		pump();
	}

	/** Ends the running services, as the phone does when the app's process goes. */
	public void shutdown() {
		for (ServiceController<? extends Service> sc : services.values()) {
			// Errors while destroying a service are ignored, so every service is still destroyed
			// and the map is cleared.
			try { sc.destroy(); } catch (Exception e) { }
		}
		services.clear();
	}
}
