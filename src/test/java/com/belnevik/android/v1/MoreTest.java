/*
 * Robolectric tests for the fourth tab and the screens it opens: the about text, the feedback
 * form, the image switch and the exit prompt on back. Each test begins with Host.setUp, which
 * resets the shared DataPool fields and routes HTTP through a proxy to the local deal server. The
 * tests then drive views by clicks and run the main looper with Host.waitFor or idle until the
 * app's background replies have landed. Host.next builds the activity that the last click started,
 * so it only works after that click.
 */
package com.belnevik.android.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.belnevik.android.v1.data.DataPool;
import com.belnevik.android.v1.data.ImageCache;
import com.belnevik.android.v1.host.Host;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/**
	 * The app's shared preferences as DataPool returns them; tests seed values here before a
	 * screen starts and read back what screens saved.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		prefs = DataPool.getSharedData(RuntimeEnvironment.getApplication());
	}

	/**
	 * Tab index 3 is registered under the id "tab4" because tab ids count from 1. The tab is made
	 * current first so that its activity has been started before it is looked up.
	 */
	private static MoreActivity moreTab(MainActivity main) {
		main.getTabHost().setCurrentTab(3);
		return (MoreActivity) main.getLocalActivityManager().getActivity("tab4");
	}

	@Test
	public void moreTabOpensTheServersAboutText() {
		moreTab(LaunchTest.launch()).findViewById(R.id.bt_about).performClick();
		AboutActivity about = Host.next(AboutActivity.class);

		TextView text = about.findViewById(R.id.about138);
		// Waits on the start of the server's text, because the reply arrives from a background
		// request. The check after it trims the leading tab, so the saved "ABOUT" value must equal
		// the shown text without that tab.
		Host.waitFor(() -> text.getText().toString().startsWith("\t团购盒子是一款团购导航客户端"));
		assertEquals(text.getText().toString().trim(), prefs.getString("ABOUT", ""));
	}

	@Test
	public void aboutFallsBackToTheSavedTextThenTheDefault() {
		prefs.edit().putString("ABOUT", "上次保存的介绍").commit();
		// With the proxy port closed every request fails, so the screen has to fall back to what
		// was saved before.
		Host.serverDown();
		TextView saved = Robolectric.buildActivity(AboutActivity.class).setup().get().findViewById(R.id.about138);
		Host.waitFor(() -> saved.getText().length() > 0);
		assertEquals("\t上次保存的介绍", saved.getText().toString());

		// Clearing the preferences leaves no saved text, so this second screen can only show its
		// built-in default, again with a leading tab.
		prefs.edit().clear().commit();
		TextView fallback = Robolectric.buildActivity(AboutActivity.class).setup().get().findViewById(R.id.about138);
		Host.waitFor(() -> fallback.getText().length() > 0);
		assertEquals("\t暂时没有关于团购盒子的信息", fallback.getText().toString());
	}

	@Test
	public void moreTabSendsFeedbackAndShowsTheServersTip() {
		moreTab(LaunchTest.launch()).findViewById(R.id.bt_feedback).performClick();
		FeedbackActivity feedback = Host.next(FeedbackActivity.class);
		((EditText) feedback.findViewById(R.id.content)).setText("希望增加更多城市");
		feedback.findViewById(R.id.submit).performClick();

		// Dialog id 22 is the reply dialog. The test waits on the id rather than the text, because
		// the reply arrives from a background request and is shown later.
		Host.waitFor(() -> Integer.valueOf(22).equals(shadowOf(feedback).getLastShownDialogId()));
		assertEquals("感谢您的反馈，我们会尽快处理！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void feedbackLeftBeforeItsReplyShowsNoDialog() {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) feedback.findViewById(R.id.content)).setText("希望增加更多城市");
		feedback.findViewById(R.id.submit).performClick();
		// Cancels the dialog the submit opened and leaves by the back button before the reply.
		// Host.settle then gives the request 1.5 s to finish on an activity that has already gone.
		ShadowDialog.getLatestDialog().cancel();
		feedback.findViewById(R.id.bt_back).performClick();
		Host.settle();

		// A null id means showDialog was never called on this activity, so neither the late reply
		// nor the submit's own dialog went through it.
		assertEquals(null, shadowOf(feedback).getLastShownDialogId());
	}

	@Test
	public void emptyFeedbackOnlyToasts() {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		// Submitting with the content field left empty must only toast and show no managed dialog.
		feedback.findViewById(R.id.submit).performClick();

		assertEquals("您还没有填写您的意见，请填写后发表", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(feedback).getLastShownDialogId());
	}

	@Test
	public void imagesTurnedOffOnLeavingAreNotLoadedByTheDealList() throws Exception {
		// The controller is kept so that pause can be driven by hand. The asserts right after the
		// pause show that this is when the switch is written. The getInt defaults are the opposite
		// of the expected values, so a missing key would fail the check.
		ActivityController<MoreActivity> controller = Robolectric.buildActivity(MoreActivity.class).setup();
		MoreActivity more = controller.get();
		CheckBox images = more.findViewById(R.id.is_show_img);
		assertTrue(images.isChecked());
		more.findViewById(R.id.bt_show_img).performClick();
		assertFalse(images.isChecked());
		controller.pause();
		assertEquals(1, prefs.getInt("SHOW_IMG", 0));
		assertEquals(0, prefs.getInt("SHOW_DETAIL", 1));

		// Searches "火锅" and waits for three rows. The sleep and the idle give any image loads time
		// to run. Afterwards both the in-memory drawable map and the image cache directory must
		// still be empty.
		DealListTest.rows(DealListTest.search("火锅"), R.id.tuan_list, 3);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ImageCache.drawable_map.isEmpty());
		assertEquals(0, new File(DataPool.IMAGE_CACHE_DIR).list().length);
	}

	@Test
	public void backOnEveryTabAsksAndOkEndsTheApp() {
		MainActivity main = LaunchTest.launch();
		Activity tab = null;
		// Tab ids run from "tab1" to "tab4". On each tab, back must be consumed (onKeyDown returns
		// true) and must show dialog 0 with the exit question. After the loop, tab holds the
		// fourth tab's activity, and a positive click followed by an idle must finish it.
		for (int i = 0; i < 4; i++) {
			main.getTabHost().setCurrentTab(i);
			tab = main.getLocalActivityManager().getActivity("tab" + (i + 1));
			assertTrue(tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertEquals(Integer.valueOf(0), shadowOf(tab).getLastShownDialogId());
			assertEquals("您确定要退出么？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tab.isFinishing());
	}
}
