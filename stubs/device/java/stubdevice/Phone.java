/*
 * Runs the app's activities on its own list of Robolectric controllers rather than on Android's
 * task system, so intent resolution, lifecycle order, menus and input follow this class's simpler
 * rules rather than the platform's.
 */
package stubdevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Checkable;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import com.android.internal.view.menu.MenuBuilder;


import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.firebase.messaging.RemoteMessage;
import com.valnozo.shared.ManticGcmListenerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in phone: plays Android's part around the app under Robolectric. It starts the
 * launcher activity, keeps the back stack (starting the activities the app asks for and handing
 * results back), performs the user's actions and prints the screen after each one.
 */
public class Phone {
	private static class Entry {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final int requestCode;

		Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
			this.controller = controller;
			this.intent = intent;
			this.requestCode = requestCode;
		}
	}

	private static final java.util.concurrent.atomic.AtomicInteger TASKS = new java.util.concurrent.atomic.AtomicInteger();
	private final List<Entry> stack = new ArrayList<>();
	private final PrintStream out;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> external = new ArrayList<>();
	private int toastsSeen;
	private int notificationsSeen;
	private boolean away;
	private int fixes;

	public Phone(PrintStream out) {
		this.out = out;
		Robolectric.setupContentProvider(ContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(CalendarProvider.class, android.provider.CalendarContract.AUTHORITY);
		// the app's AsyncTasks run on threads of their own, counted until done
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			TASKS.incrementAndGet();
			new Thread(() -> {
				try {
					task.run();
				} finally {
					TASKS.decrementAndGet();
				}
			}).start();
		});
	}

	/** Starts the app through the manifest's launcher intent. */
	public Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(intent, -1);
		settle();
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent, int requestCode) {
		ComponentName component = intent.getComponent();
		Class<? extends Activity> cls = null;
		try {
			if (component != null) {
				cls = (Class<? extends Activity>) Class.forName(component.getClassName());
			}
		} catch (ClassNotFoundException e) {
			cls = null;
		}
		// Only an intent that names an activity class on the classpath is started; any implicit
		// intent, even one an app activity's intent filter would match, is recorded as external
		// and printed, whereas Android resolves it against the installed intent filters.
		if (cls == null) {
			external.add(intent.toUri(0));
			return;
		}
		if (!stack.isEmpty()) {
			// The activity in front is paused and stopped before the new one is created; Android
			// instead creates, starts and resumes the new activity before stopping the old one.
			stack.get(stack.size() - 1).controller.pause().stop();
		}
		Entry entry = new Entry(Robolectric.buildActivity(cls, intent), intent, requestCode);
		stack.add(entry);
		entry.controller.setup();
	}

	/** Runs the main looper until the app's threads and messages are done, then follows the stack. */
	public void settle() {
		for (int round = 0; round < 2400; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (appThreadsBusy()) {
				sleep(25);
				continue;
			}
			if (!followStack()) {
				shadowOf(Looper.getMainLooper()).idle();
				if (!appThreadsBusy() && !followStack()) {
					return;
				}
			}
		}
	}

	private boolean followStack() {
		Activity top = top();
		if (top == null) {
			return false;
		}
		ShadowActivity shadow = shadowOf(top);
		ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
		if (next != null) {
			if (shadowOf(app).peekNextStartedActivity() == next.intent) {
				shadowOf(app).getNextStartedActivity();
			}
			start(next.intent, next.requestCode);
			return true;
		}
		Intent plain = shadowOf(app).getNextStartedActivity();
		if (plain != null) {
			start(plain, -1);
			return true;
		}
		if (top.isFinishing()) {
			Entry done = stack.remove(stack.size() - 1);
			int resultCode = shadow.getResultCode();
			Intent data = shadow.getResultIntent();
			// The finished activity is stopped and destroyed before its parent restarts, whereas
			// Android restarts and resumes the parent first and only then stops and destroys the
			// finished one; the result still reaches the parent before its onResume, as it does on
			// Android.
			done.controller.pause().stop().destroy();
			if (!stack.isEmpty()) {
				Entry parent = stack.get(stack.size() - 1);
				parent.controller.restart();
				if (done.requestCode >= 0) {
					shadowOf(parent.controller.get()).receiveResult(done.intent, resultCode, data);
				}
				parent.controller.resume();
			}
			return true;
		}
		return false;
	}

	private static boolean appThreadsBusy() {
		if (TASKS.get() > 0) {
			return true;
		}
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == Thread.currentThread() || !e.getKey().isAlive()) {
				continue;
			}
			if (e.getKey().getClass().getName().startsWith("com.valnozo.")) {
				return true;
			}
			for (StackTraceElement frame : e.getValue()) {
				if (frame.getClassName().startsWith("com.valnozo.")) {
					return true;
				}
			}
		}
		return false;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Runs one action line; returns false for an unknown action. */
	public boolean run(String line) throws Exception {
		String[] w = line.trim().split("\\s+", 3);
		String rest = line.trim().contains(" ") ? line.trim().substring(w[0].length()).trim() : "";
		switch (w[0]) {
			case "type":
				EditText field = (EditText) view(w[1]);
				field.requestFocus();
				// The whole text is set in one call, so a TextWatcher sees one change, not one per
				// character as with a keyboard.
				field.setText(w.length > 2 ? w[2] : "");
				break;
			case "tap":
				View target = w.length == 3 && w[2].matches("\\d+") && id(w[1]) != 0 ? clickables(view(w[1]), new ArrayList<>()).get(Integer.parseInt(w[2])) : find(rest);
				if (target == null) {
					throw new IllegalArgumentException("no view " + rest);
				}
				// performClick skips touch dispatch, so OnTouchListeners and pressed states never
				// see this tap, unlike a real finger.
				target.performClick();
				break;
			case "set":
				View control = view(w[1]);
				if (control instanceof AdapterView) {
					((AdapterView<?>) control).setSelection(Integer.parseInt(w[2]));
				} else {
					((android.widget.ProgressBar) control).setProgress(Integer.parseInt(w[2]));
				}
				break;
			case "marker":
				map().tapInfoWindow(map().markers.get(Integer.parseInt(w[1])));
				break;
			case "dialog":
				dialogButton(rest);
				break;
			case "row":
				tapRow(w[1], Integer.parseInt(w[2]));
				break;
			case "longpress":
				String[] parts = rest.split("\\s+", 3);
				longPress(parts[0], Integer.parseInt(parts[1]), parts[2]);
				break;
			case "menu":
				optionsMenu(rest);
				break;
			case "back":
				top().onBackPressed();
				break;
			case "pick":
				pick((AutoCompleteTextView) view(w[1]), w[2]);
				break;
			case "date":
				String[] ymd = w[2].split("-");
				((DatePicker) view(w[1])).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
				break;
			case "time":
				String[] hm = w[2].split(":");
				((TimePicker) view(w[1])).setHour(Integer.parseInt(hm[0]));
				((TimePicker) view(w[1])).setMinute(Integer.parseInt(hm[1]));
				break;
			case "permission":
				answerPermission(rest.startsWith("grant"));
				break;
			case "location":
				setLocation(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
				break;
			case "push":
				push(rest);
				break;
			case "home":
				// Only pause and stop run; a home press on Android also calls onUserLeaveHint and
				// saves instance state, which this does not.
				stack.get(stack.size() - 1).controller.pause().stop();
				away = true;
				break;
			case "notification":
				away = false;
				List<Notification> shown = notifications();
				// The content intent is sent but the notification stays posted, even where Android
				// would auto-cancel it on a tap.
				shown.get(shown.size() - 1).contentIntent.send();
				break;
			case "pull":
				pull(w[1]);
				break;
			case "swipe":
				swipe(view(w[1]), w[2].equals("left") ? -1 : 1);
				break;
			case "wait":
				frames(Long.parseLong(w[1]));
				break;
			case "screenshot":
				settle();
				screenshot(rest);
				return true;
			default:
				return false;
		}
		settle();
		return true;
	}

	private int id(String name) {
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
	}

	public View view(String idName) {
		View root = dialogRoot();
		View v = root == null ? null : root.findViewById(id(idName));
		return v != null ? v : top().findViewById(id(idName));
	}

	/** A view by id name, else the first shown view whose text is the given text. */
	public View find(String idOrText) {
		View v = id(idOrText) != 0 ? view(idOrText) : null;
		if (v != null) {
			return v;
		}
		View root = dialogRoot();
		v = root == null ? null : byText(root, idOrText);
		return v != null ? v : byText(top().getWindow().getDecorView(), idOrText);
	}

	private static View byText(View v, String text) {
		if (!v.isShown()) {
			return null;
		}
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText().toString().trim())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = byText(g.getChildAt(i), text);
				if (found != null) {
					return found.isClickable() || !(g.isClickable()) ? found : g;
				}
			}
		}
		return null;
	}

	/** The clickable views inside a view, in layout order. */
	private static List<View> clickables(View v, List<View> found) {
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View child = ((ViewGroup) v).getChildAt(i);
			if (child.isClickable() && child.isShown()) {
				found.add(child);
			}
			clickables(child, found);
		}
		return found;
	}

	/** The stand-in map of the activity in front, if it shows one. */
	public GoogleMap map() {
		for (android.app.Fragment f : top().getFragmentManager().getFragments()) {
			if (f instanceof MapFragment) {
				return ((MapFragment) f).getMap();
			}
		}
		return null;
	}

	/** The dialog shown over the activity in front (one left behind by a closed screen is gone with it). */
	public Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		Context owner = d == null ? null : d.getContext();
		while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		return d != null && d.isShowing() && (!(owner instanceof Activity) || owner == top()) ? d : null;
	}

	private View dialogRoot() {
		Dialog d = dialog();
		return d == null ? null : d.getWindow().getDecorView();
	}

	private void dialogButton(String which) {
		Dialog d = dialog();
		if (d instanceof AlertDialog) {
			AlertDialog a = (AlertDialog) d;
			int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
			String[] names = {"positive", "negative", "neutral"};
			for (int i = 0; i < 3; i++) {
				TextView b = a.getButton(buttons[i]);
				if (b != null && b.isShown() && (which.equals(names[i]) || which.contentEquals(b.getText()))) {
					b.performClick();
					return;
				}
			}
		}
		View root = dialogRoot();
		AdapterView<?> list = root == null ? null : firstList(root);
		for (int i = 0; list != null && i < list.getCount(); i++) {
			View row = rowView(list, i);
			if (row != null && byText(row, which) != null) {
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		View b = root == null ? null : byText(root, which);
		if (b == null) {
			throw new IllegalArgumentException("no dialog button " + which);
		}
		b.performClick();
	}

	private static AdapterView<?> firstList(View v) {
		if (v instanceof AdapterView) {
			return (AdapterView<?>) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			AdapterView<?> found = firstList(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void tapRow(String listId, int position) {
		AdapterView<?> list = (AdapterView<?>) view(listId);
		View row = rowView(list, position);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** The drop-down entries of an AutoCompleteTextView once its adapter is filtered by the field's text. */
	private List<String> entries(AutoCompleteTextView field) {
		final boolean[] filtered = {field.getAdapter() == null};
		if (!filtered[0]) {
			((Filterable) field.getAdapter()).getFilter().filter(field.getText(), count -> filtered[0] = true);
		}
		for (int i = 0; i < 400 && !filtered[0]; i++) {
			sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<String> entries = new ArrayList<>();
		for (int i = 0; field.getAdapter() != null && i < field.getAdapter().getCount(); i++) {
			entries.add(String.valueOf(field.getAdapter().getItem(i)));
		}
		return entries;
	}

	/** Picks the first drop-down entry of an AutoCompleteTextView that starts with the given text. */
	private void pick(AutoCompleteTextView field, String entry) {
		List<String> entries = entries(field);
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).startsWith(entry)) {
				field.setText(entries.get(i));
				// The listener gets null for the parent and the row view, whereas Android's
				// drop-down passes its list and the tapped row.
				field.getOnItemClickListener().onItemClick(null, null, i, field.getAdapter().getItemId(i));
				return;
			}
		}
		throw new IllegalArgumentException("no entry " + entry + " in " + entries);
	}

	/** The row's view; an off-screen row is scrolled to first, as a user would. */
	private View rowView(AdapterView<?> list, int position) {
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private void longPress(String listId, int position, String title) {
		final AdapterView<?> list = (AdapterView<?>) view(listId);
		View row = rowView(list, position);
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, list.getItemIdAtPosition(position));
		final RoboMenu items = new RoboMenu(app);
		final List<MenuItem> added = new ArrayList<>();
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class}, (proxy, m, args) -> {
			if (m.getName().equals("add")) {
				final MenuItem item = (MenuItem) m.invoke(items, args);
				MenuItem wrapped = (MenuItem) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MenuItem.class},
						(p2, m2, a2) -> m2.getName().equals("getMenuInfo") ? info : m2.invoke(item, a2));
				added.add(wrapped);
				return wrapped;
			}
			if (m.getReturnType() == ContextMenu.class) {
				return proxy;
			}
			try {
				return Menu.class.getMethod(m.getName(), m.getParameterTypes()).invoke(items, args);
			} catch (NoSuchMethodException e) {
				return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
		// The context menu is built and its item handled by the activity alone, so no fragment's
		// onCreateContextMenu or onContextItemSelected runs, as it would on Android.
		top().onCreateContextMenu(menu, list, info);
		for (MenuItem item : added) {
			if (title.contentEquals(item.getTitle())) {
				top().onContextItemSelected(item);
				return;
			}
		}
		throw new IllegalArgumentException("no context item " + title);
	}

	private void optionsMenu(String titleOrId) {
		Activity a = top();
		// A new menu is built for every use, and only the activity's own onCreateOptionsMenu and
		// onPrepareOptionsMenu run; Android keeps the menu until it is invalidated and lets
		// fragments add their items, so items that fragments add cannot be found here.
		Menu menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		MenuItem item = menuItem(menu, titleOrId);
		if (item == null) {
			throw new IllegalArgumentException("no menu item " + titleOrId);
		}
		a.onOptionsItemSelected(item);
	}

	/** The item with this title or id name, in the menu or its submenus. */
	private MenuItem menuItem(Menu menu, String titleOrId) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			MenuItem sub = item.hasSubMenu() ? menuItem(item.getSubMenu(), titleOrId) : null;
			if (item.isVisible() && (titleOrId.contentEquals(item.getTitle()) || (item.getItemId() != 0 && item.getItemId() == id(titleOrId)))) {
				return item;
			} else if (sub != null) {
				return sub;
			}
		}
		return null;
	}

	private void answerPermission(boolean grant) {
		Activity a = top();
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		if (request == null) {
			throw new IllegalStateException("no permission request");
		}
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++) {
			results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
			if (grant) {
				shadowOf(app).grantPermissions(request.requestedPermissions[i]);
			} else {
				shadowOf(app).denyPermissions(request.requestedPermissions[i]);
			}
		}
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	public void setLocation(double lat, double lng) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			Location l = new Location(provider);
			l.setLatitude(lat);
			l.setLongitude(lng);
			l.setTime(System.currentTimeMillis());
			// each fix counts as taken long after the last, so no update interval holds it back
			l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos() + java.util.concurrent.TimeUnit.HOURS.toNanos(++fixes));
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).simulateLocation(l);
		}
	}

	/** Delivers a push message (key=value pairs) to the app's push service; the running tasks tell it whether it is in front (not after "home"). */
	public void push(String pairs) {
		Map<String, String> data = new HashMap<>();
		for (String pair : pairs.split("\\s+(?=\\w+=)")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				data.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = away || top() == null ? new ComponentName("com.android.launcher", "com.android.launcher.Launcher") : top().getComponentName();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
		ManticGcmListenerService service = Robolectric.buildService(ManticGcmListenerService.class).create().get();
		service.onMessageReceived(new RemoteMessage("stand-in-push", data));
	}

	/** The app's notifications in the order posted, those on a channel that does not exist left out (as Android 8+ does). */
	public List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<android.service.notification.StatusBarNotification> posted = new ArrayList<>(List.of(nm.getActiveNotifications()));
		posted.sort((a, b) -> a.getId() - b.getId());
		List<Notification> shown = new ArrayList<>();
		for (android.service.notification.StatusBarNotification n : posted) {
			if (nm.getNotificationChannel(n.getNotification().getChannelId()) != null) {
				shown.add(n.getNotification());
			}
		}
		return shown;
	}

	public void screenshot(String file) throws Exception {
		View root = dialog() != null ? dialogRoot() : top().getWindow().getDecorView();
		View base = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		base.draw(canvas);
		if (root != base) {
			canvas.translate((base.getWidth() - root.getWidth()) / 2f, (base.getHeight() - root.getHeight()) / 2f);
			root.draw(canvas);
		}
		try (FileOutputStream f = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		out.println("saved " + file);
	}

	/** Prints the activity in front, new external intents, toasts, a dialog, and the views shown. */
	public void printScreen() {
		Activity a = top();
		out.println("== " + (a == null ? "(no activity)" : a.getClass().getSimpleName() + "  \"" + a.getTitle() + "\""));
		for (String uri : external) {
			out.println("external intent: " + uri);
		}
		external.clear();
		List<android.widget.Toast> toasts = shadowOf(app).getShownToasts();
		for (int i = toastsSeen; i < toasts.size(); i++) {
			out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		toastsSeen = toasts.size();
		List<Notification> notes = notifications();
		for (int i = notificationsSeen; i < notes.size(); i++) {
			Notification n = notes.get(i);
			out.println("notification [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		notificationsSeen = notes.size();
		Dialog d = dialog();
		if (d != null) {
			out.println("dialog:");
			print(d.getWindow().getDecorView(), "  ");
		}
		if (a != null) {
			print(a.getWindow().getDecorView(), d != null ? "  (behind) " : "");
		}
		GoogleMap map = a == null ? null : map();
		for (int i = 0; map != null && i < map.markers.size(); i++) {
			out.println("map marker " + i + ": " + map.markers.get(i).getTitle() + " " + map.markers.get(i).getPosition());
		}
		for (int i = 0; map != null && i < map.polylines.size(); i++) {
			out.println("map line: " + map.polylines.get(i).getPoints().size() + " points");
		}
	}

	private void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = v.getId() != View.NO_ID && v.getId() > 0 ? safeName(v.getId()) : null;
		boolean hasText = v instanceof TextView && ((TextView) v).getText().length() > 0;
		if (name != null || hasText) {
			StringBuilder sb = new StringBuilder(indent).append(name == null ? "-" : name).append("  ").append(v.getClass().getSimpleName());
			if (v instanceof TextView) {
				sb.append("  \"").append(((TextView) v).getText().toString().replace("\n", "\\n")).append('"');
			}
			if (v instanceof Checkable) {
				sb.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
			}
			out.println(sb);
		}
		ShadowWebView.LoadDataWithBaseURL page = v instanceof WebView ? shadowOf((WebView) v).getLastLoadDataWithBaseURL() : null;
		if (page != null) {
			out.println(indent + "  page: " + page.data.replaceAll("(?s)<style.*?</style>|<[^>]*>", " ").replaceAll("\\s+", " ").trim());
		}
		if (v instanceof AutoCompleteTextView && v.isFocused() && ((AutoCompleteTextView) v).enoughToFilter()) {
			for (String entry : entries((AutoCompleteTextView) v)) {
				out.println(indent + "  entry: " + entry);
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			boolean list = v instanceof AdapterView;
			for (int i = 0; i < g.getChildCount(); i++) {
				if (list) {
					out.println(indent + "  row " + (((AdapterView<?>) v).getFirstVisiblePosition() + i) + ":");
				}
				print(g.getChildAt(i), indent + (list ? "    " : ""));
			}
		}
	}

	private String safeName(int id) {
		try {
			return app.getPackageName().equals(app.getResources().getResourcePackageName(id)) ? app.getResources().getResourceEntryName(id) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private void pull(String layoutId) throws Exception {
		// The refresh listener is called directly without setRefreshing(true), so isRefreshing()
		// stays false during the refresh, unlike a user's pull, which shows the spinner first.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(view(layoutId))).onRefresh();
	}

	/** Drags a view sideways by 60% of its width in a third of a second (left: the finger moves left), then lets a second pass. */
	private void swipe(View v, int direction) {
		long down = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f, x0 = v.getWidth() * (direction < 0 ? 0.8f : 0.2f), dx = v.getWidth() * 0.6f * direction;
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
			v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0 + dx * i / 10, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x0 + dx, y, 0));
		frames(1000);
	}

	/** Lets ms pass on the main looper, drawing the screen every 16 ms as a display would, so timers, scrolls and animations run. */
	private void frames(long ms) {
		View decor = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		for (long t = 0; t < ms; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			top().getWindow().getDecorView().draw(new Canvas(bitmap));
		}
	}
}
