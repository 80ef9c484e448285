/*
 * Base for the app's Robolectric tests. It starts and resets the stub web service before each test
 * and drops Picasso's singleton after it. Its static helpers drive screens as a user would:
 * typing, tapping views, rows and dialog buttons, and following started intents. waitUntil is the
 * one way to wait: it advances the main looper in 100 ms steps and sleeps briefly so worker
 * threads progress, failing after 10 s. Network faults come from pointing proxy port properties at
 * port 1, and settings are read from the prefs file the app uses.
 */
package com.ixrezo.RestaurantesBolivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.utils.Utils;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubData;
import stubserver.StubServer;

/**
 * Base of the app's tests: the stub web service runs, with its seed data, before each test.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

	@Before
	public void startServer() {
		StubServer.start();
		// reset puts the seed data back, so changes an earlier test made are gone.
		StubServer.reset();
	}

	/**
	 * Each test is a new start of the app: Picasso's singleton goes with the old one. Robolectric
	 * resets the loopers between tests, so a load that a test leaves in flight never ends, and a later
	 * load of the same picture would join it and wait forever. (Its shutdown stops the executor before
	 * the dispatcher, which may then print a RejectedExecutionException for a load no test awaits.)
	 */
	@After
	public void forgetPicasso() throws Exception {
		Field singleton = Picasso.class.getDeclaredField("singleton");
		singleton.setAccessible(true);
		Picasso picasso = (Picasso) singleton.get(null);
		if (picasso != null) {
			// Cleared before shutdown, so the next Picasso.with call builds a new instance rather
			// than getting the one being shut down.
			singleton.set(null, null);
			picasso.shutdown();
		}
	}

	/**
	 * Lets the main looper and the app's worker threads run until the condition holds (10 s at most).
	 */
	protected static void waitUntil(String what, Callable<Boolean> condition) {
		// The deadline is checked only after the condition fails, so a condition that already
		// holds returns at once.
		long deadline = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > deadline) {
					fail("timed out waiting until " + what);
				}
				// idleFor moves the main looper's clock 100 ms ahead and runs the tasks due by
				// then. The sleep gives the app's background threads and the stub server real
				// time.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
	}

	/** Runs the steps while the web service can't be reached: both proxy ports point where nothing listens. */
	protected static void offline(Runnable steps) {
		// Both old values are kept and put back in finally, so a failing step still leaves the
		// proxy as later tests expect.
		String http = System.getProperty("http.proxyPort"), https = System.getProperty("https.proxyPort");
		System.setProperty("http.proxyPort", "1");
		System.setProperty("https.proxyPort", "1");
		try {
			steps.run();
		} finally {
			System.setProperty("http.proxyPort", http);
			System.setProperty("https.proxyPort", https);
		}
	}

	/** Runs the steps while plain http requests find no server, as when the network drops them; https ones still reach it. */
	protected static void withoutHttp(Runnable steps) {
		String port = System.getProperty("http.proxyPort");
		// Only the http port is changed, so https requests still reach the server.
		System.setProperty("http.proxyPort", "1");
		try {
			steps.run();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	/** Runs what the main looper has due now. */
	protected static void idle() {
		// Unlike waitUntil, this does not advance the clock, so delayed tasks keep waiting.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app's settings (the prefs file named by R.string.config_access_key). */
	protected static SharedPreferences prefs() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getString(R.string.config_access_key), 0);
	}

	/**
	 * Begins the settings a sign-in of that user leaves: Utils given the app's context, the settings
	 * cleared, the user's id. The caller adds what else its screens expect (logged in, the city...) and commits.
	 */
	protected static SharedPreferences.Editor signedIn(String idUser) {
		Utils.appContext = RuntimeEnvironment.getApplication();
		// clear drops whatever an earlier step stored, so after the caller's commit only the id
		// and what the caller added are there. Nothing is saved until the caller commits.
		return prefs().edit().clear().putString("ID_MOBILE_USER_KEY", idUser);
	}

	/** Waits until the activity starts another screen; the intent it starts it with. */
	protected static Intent nextIntent(Activity from) {
		final Intent[] started = new Intent[1];
		// The array carries the intent out of the lambda. getNextStartedActivity removes the
		// intent it returns, so it is kept at the first read that is not null.
		waitUntil("the next screen starts", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Waits for the screen the activity starts and opens it as the system would, with its controller (to pause and resume it). */
	@SuppressWarnings("unchecked")
	protected static <A extends Activity> ActivityController<A> started(Activity from) {
		Intent intent = nextIntent(from);
		try {
			// The class is taken from the intent's component, so A is only as right as the
			// caller's expected type.
			return Robolectric.buildActivity((Class<A>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the screen the activity starts and opens it as the system would. */
	protected static <A extends Activity> A next(Activity from) {
		return AppTest.<A>started(from).get();
	}

	/** Waits for the screen the activity starts, checks that it is of that class and opens it. */
	protected static <A extends Activity> A next(Activity from, Class<A> type) {
		Intent intent = nextIntent(from);
		// A wrong screen fails here with both class names, rather than with a cast error later.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Types the text into the screen's field. */
	protected static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	/** Types the text into the screen's search bar and presses the keyboard's search key. */
	protected static void searchFor(Activity screen, int bar, String text) {
		EditText field = (EditText) screen.findViewById(bar);
		field.setText(text);
		// Runs the field's editor action listener with the search action, as the keyboard's search
		// key would.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The text of the text view with that id under root. */
	protected static String shown(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The text of the screen's text view with that id. */
	protected static String shown(Activity screen, int id) {
		// Searches the whole window, so a view anywhere in the screen's layout is found.
		return shown(screen.getWindow().getDecorView(), id);
	}

	/** The first text view under root that shows exactly that text, or null; if visibleOnly, hidden views and what they hold are left out. */
	protected static View withText(View root, String text, boolean visibleOnly) {
		// A hidden view hides everything under it, so the search goes no deeper there when
		// visibleOnly is set.
		if (visibleOnly && root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The whole text must match: a view showing "Ingresar ahora" is not found for "Ingresar".
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return root;
		}
		View found = null;
		// Depth first, in child order, stopping at the first match.
		for (int i = 0; found == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			found = withText(((ViewGroup) root).getChildAt(i), text, visibleOnly);
		}
		return found;
	}

	/** Taps the screen's visible view that shows the text of that string; whether a click listener ran. */
	protected static boolean tap(Activity screen, int label) {
		// With no visible view showing that text, withText gives null and the tap fails the test.
		return withText(screen.getWindow().getDecorView(), screen.getString(label), true).performClick();
	}

	/** The list of the screen's list fragment with that id. */
	protected static ListView listIn(Activity screen, int fragment) {
		// Looks in the framework fragment manager, so only fragments added there are found.
		return (ListView) screen.getFragmentManager().findFragmentById(fragment).getView().findViewById(R.id.fragment_list_view);
	}

	/** The position of the first row of the list that visibly shows that text, or -1. */
	protected static int rowOf(ListView list, String text) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Each row view is made fresh from the adapter with no recycled view, so what counts
			// is what the adapter puts in a row, not what is on screen.
			if (withText(list.getAdapter().getView(i, null, list), text, true) != null) {
				return i;
			}
		}
		return -1;
	}

	/** Waits for a row of the list that shows that text; its position. */
	protected static int waitForRow(ListView list, String text) {
		waitUntil("a row " + text, () -> rowOf(list, text) >= 0);
		// rowOf runs again after the wait, so the position returned is one read after the row
		// appeared.
		return rowOf(list, text);
	}

	/** Taps the list's row at that position. */
	protected static void clickRow(ListView list, int position) {
		// The position is passed as the row id too, so a listener reading either gets the same
		// number.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Waits for the row of the list that shows that text and taps it. */
	protected static void tapRow(ListView list, String text) {
		clickRow(list, waitForRow(list, text));
	}

	/** Waits for the dialog fragment under that tag to show, checks its message (unless 0) and returns its dialog. */
	protected static AlertDialog dialog(Activity screen, String tag, int message) {
		waitUntil("dialog " + tag, () -> {
			DialogFragment f = (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
			// The fragment must be showing its dialog, not just be added, so the message and
			// buttons exist when they are read.
			return f != null && f.getDialog() != null && f.getDialog().isShowing();
		});
		AlertDialog dialog = (AlertDialog) ((DialogFragment) screen.getFragmentManager().findFragmentByTag(tag)).getDialog();
		if (message != 0) {
			// The AlertDialog's message is the view android.R.id.message in the dialog's window.
			assertEquals(screen.getString(message), shown(dialog.getWindow().getDecorView(), android.R.id.message));
		}
		return dialog;
	}

	/** Taps the dialog's positive button and waits until it closes. */
	protected static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the dialog closes", () -> !dialog.isShowing());
	}

	/** Waits for the dialog fragment under that tag, checks its message, taps its positive button and waits until it is gone. */
	protected static void closeDialog(Activity screen, String tag, int message) {
		ok(dialog(screen, tag, message));
		// Also waits until the fragment is removed, so a later dialog under the same tag is not
		// taken for this one.
		waitUntil("the dialog is gone", () -> screen.getFragmentManager().findFragmentByTag(tag) == null);
	}

	/** Taps the button that opens a date picker, sets the date and accepts it. */
	protected static void pickDate(View button, LocalDate date) {
		button.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based: 7 March 1990 is set as (1990, 2, 7).
		picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		ok(picker);
	}

	/** Puts an open cart for the user on the server: product, quantity, product, quantity... */
	protected static void fillCart(int idUser, int... lines) {
		StubData data = StubServer.data();
		synchronized (data) {
			StubData.PurchaseOrder cart = new StubData.PurchaseOrder();
			// Fixed id 9100, so a second call replaces the earlier cart in the map.
			cart.id = 9100;
			cart.idUser = idUser;
			cart.status = StubData.STATUS_CART;
			cart.date = "2025-03-07 10:00:00";
			// Read in pairs: (501, 2) is two of product 501 at that product's price in the stub
			// data. An odd count makes lines[i + 1] run past the end.
			for (int i = 0; i < lines.length; i += 2) {
				StubData.OrderLine line = new StubData.OrderLine();
				line.idProduct = lines[i];
				line.quantity = lines[i + 1];
				line.unitPrice = data.products.get(lines[i]).price;
				cart.lines.add(line);
			}
			data.purchaseOrders.put(cart.id, cart);
		}
	}
}
