package stubdevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;


import com.google.firebase.messaging.RemoteMessage;
import com.valnozo.shared.ManticGcmListenerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.PrintStream;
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

	private final List<Entry> stack = new ArrayList<>();
	private final PrintStream out;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> external = new ArrayList<>();
	private int toastsSeen;
	private Dialog lastDialog;

	public Phone(PrintStream out) {
		this.out = out;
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
		if (cls == null) {
			external.add(intent.toUri(0));
			return;
		}
		if (!stack.isEmpty()) {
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
				field.setText(w.length > 2 ? w[2] : "");
				break;
			case "tap":
				View target = find(rest);
				if (target == null) {
					throw new IllegalArgumentException("no view " + rest);
				}
				target.performClick();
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
			case "permission":
				answerPermission(rest.startsWith("grant"));
				break;
			case "location":
				setLocation(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
				break;
			case "push":
				push(rest);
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
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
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

	public Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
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
			if (a.getListView() != null) {
				AdapterView<?> list = a.getListView();
				for (int i = 0; i < list.getCount(); i++) {
					if (which.equals(String.valueOf(list.getItemAtPosition(i)))) {
						list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
						return;
					}
				}
			}
		}
		View b = dialogRoot() == null ? null : byText(dialogRoot(), which);
		if (b == null) {
			throw new IllegalArgumentException("no dialog button " + which);
		}
		for (int i = 0; b instanceof AdapterView && i < ((AdapterView<?>) b).getChildCount(); i++) {
			AdapterView<?> list = (AdapterView<?>) b;
			if (byText(list.getChildAt(i), which) != null) {
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(list.getFirstVisiblePosition() + i));
				return;
			}
		}
		b.performClick();
	}

	private void tapRow(String listId, int position) {
		AdapterView<?> list = (AdapterView<?>) view(listId);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	private void longPress(String listId, int position, String title) {
		final AdapterView<?> list = (AdapterView<?>) view(listId);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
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
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (titleOrId.contentEquals(item.getTitle()) || (item.getItemId() != 0 && item.getItemId() == id(titleOrId))) {
				a.onOptionsItemSelected(item);
				return;
			}
		}
		throw new IllegalArgumentException("no menu item " + titleOrId);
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
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).simulateLocation(l);
		}
	}

	/** Delivers a push message (key=value pairs) to the app's push service. */
	public void push(String pairs) {
		Map<String, String> data = new HashMap<>();
		for (String pair : pairs.split("\\s+(?=\\w+=)")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				data.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		ManticGcmListenerService service = Robolectric.buildService(ManticGcmListenerService.class).create().get();
		service.onMessageReceived(new RemoteMessage("stand-in-push", data));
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
		Dialog d = dialog();
		if (d != null) {
			out.println("dialog:");
			print(d.getWindow().getDecorView(), "  ");
			lastDialog = d;
		}
		if (a != null) {
			print(a.getWindow().getDecorView(), d != null ? "  (behind) " : "");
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
