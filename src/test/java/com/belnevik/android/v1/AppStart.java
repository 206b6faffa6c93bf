/*
 * Drives one launch under Robolectric from the manifest's launcher intent: the welcome activity is
 * built and set up, the first-launch question is answered if it appears, and once the welcome
 * screen finishes, the activity it started is built the same way. When that activity is a
 * TabActivity, the current tab's embedded activity is used instead, and its visible non-empty
 * texts are printed depth first.
 */
package com.belnevik.android.v1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnevik.android.v1.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, not a test: launches the manifest's MAIN/LAUNCHER activity with the deal server
 * stand-in running, as a user does, and prints the screen it lands on and the texts it shows.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host.setUp();
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity welcome = build(launcher);
		System.out.println("Started " + welcome.getClass().getSimpleName());

		// getLastShownDialogId is null when no dialog was shown, so the null check has to come
		// before the unboxing comparison with 3.
		Integer dialog = shadowOf(welcome).getLastShownDialogId();
		if (dialog != null && dialog == 3) {
			// The first launch off wifi asks what to show: images and details, both.
			AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
			question.findViewById(R.id.bt_show_img).performClick();
			question.findViewById(R.id.bt_show_detail).performClick();
			question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs the work the positive click posted before the wait below
			// starts.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Answered the first-launch question: show images and details");
		}
		Host.waitFor(welcome::isFinishing);

		// The welcome activity only records the intent it started; building it here runs that
		// screen's own lifecycle.
		Activity screen = build(shadowOf(app).getNextStartedActivity());
		System.out.println("Landed on " + screen.getClass().getSimpleName());
		if (screen instanceof TabActivity) {
			TabActivity tabs = (TabActivity) screen;
			String tag = tabs.getTabHost().getCurrentTabTag();
			// The current tab's tag, such as tab1, looks up the embedded activity whose window is
			// printed.
			screen = tabs.getLocalActivityManager().getActivity(tag);
			System.out.println("Tab " + tag + ": " + screen.getClass().getSimpleName());
		}
		System.out.println("It shows:");
		print(screen.getWindow().getDecorView());
	}

	private static Activity build(Intent intent) throws ClassNotFoundException {
		// The component's class is loaded by name and narrowed with asSubclass, which throws
		// ClassCastException if it is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void print(View view) {
		// Returning here skips the whole subtree, so texts inside a hidden or gone group are never
		// printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
