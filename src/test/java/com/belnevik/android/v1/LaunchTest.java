/*
 * Checks the path from the welcome screen into the tab screen and the city choice that comes with
 * it. launch and todayTab are shared with the other test classes: launch marks the first-launch
 * question as answered, waits for the welcome screen to finish and returns the tab activity it
 * started. Each test sets its conditions before the welcome screen is built, through the
 * preferences from DataPool.getSharedData, a shadowed system service or Host.serverDown.
 */
package com.belnevik.android.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.belnevik.android.v1.data.DataPool;
import com.belnevik.android.v1.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		// This is the preference store the screens write to, so tests can seed it and check what
		// was saved.
		prefs = DataPool.getSharedData(RuntimeEnvironment.getApplication());
	}

	/** Launches as the user does, past the first-launch question, and returns the tab screen. */
	static MainActivity launch() {
		// FIRST_INSTALL true is the value the first-launch answer leaves, so the welcome screen
		// does not ask again with dialog 3.
		DataPool.getSharedData(RuntimeEnvironment.getApplication()).edit().putBoolean("FIRST_INSTALL", true).commit();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Host.waitFor(welcome::isFinishing);
		return Host.next(MainActivity.class);
	}

	static TodayTuanActivity todayTab(MainActivity main) {
		return (TodayTuanActivity) main.getLocalActivityManager().getActivity("tab1");
	}

	private static int backgroundRes(TabWidget tabs, int i) {
		// A tab's look is read from the resource its background drawable was made from.
		return shadowOf(tabs.getChildAt(i).getBackground()).getCreatedFromResId();
	}

	@Test
	public void launchOpensTodayTabWithLocatedCity() {
		MainActivity main = launch();

		TextView title = todayTab(main).findViewById(R.id.title);
		assertEquals("北京", title.getText().toString());
		assertEquals("北京", prefs.getString("CITY_NAME", ""));
		TabWidget tabs = main.getTabWidget();
		assertEquals(4, tabs.getChildCount());
		// Tab 0 is selected, so it uses the _on background while tab 2's is plain; switching to
		// tab 2, tag tab3, swaps both.
		assertEquals(R.drawable.bg_d1_on, backgroundRes(tabs, 0));
		assertEquals(R.drawable.bg_d3, backgroundRes(tabs, 2));

		main.getTabHost().setCurrentTab(2);
		assertTrue(main.getLocalActivityManager().getActivity("tab3") instanceof MyTuanActivity);
		assertEquals(R.drawable.bg_d1, backgroundRes(tabs, 0));
		assertEquals(R.drawable.bg_d3_on, backgroundRes(tabs, 2));
	}

	@Test
	public void noNetworkShowsDialog0() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info the welcome screen shows dialog 0 already during setup.
		shadowOf(cm).setActiveNetworkInfo(null);

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

		assertEquals(Integer.valueOf(0), shadowOf(welcome).getLastShownDialogId());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("网络现在不可用"));
	}

	@Test
	public void firstLaunchOffWifiAsksAndSavesTheChoice() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(Integer.valueOf(3), shadowOf(welcome).getLastShownDialogId());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.bt_show_img).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Only the image box was clicked: it saves 0, the untouched detail value saves 1, and
		// FIRST_INSTALL turns true.
		assertEquals(0, prefs.getInt("SHOW_IMG", -1));
		assertEquals(1, prefs.getInt("SHOW_DETAIL", -1));
		assertTrue(prefs.getBoolean("FIRST_INSTALL", false));
		Host.waitFor(welcome::isFinishing);
		assertNotNull(Host.next(MainActivity.class));
	}

	@Test
	public void cityListComesFromPreferencesWhenServerGivesNothing() {
		prefs.edit().putString("HOT_CITY", "{\"1\":\"上海\"}")
				.putString("ALL_CITY", "{\"shanghai\":\"上海\",\"suzhou\":\"苏州\"}")
				.putString("CITY_NAME", "苏州").commit();
		Host.serverDown();

		MainActivity main = launch();

		// Hot cities sit under '@'; the ALL_CITY names land under the upper-cased first letter of
		// their keys, and both keys here start with s.
		assertEquals("[上海]", DataPool.cityList.get('@').toString());
		assertEquals("[上海, 苏州]", DataPool.cityList.get('S').toString());
		assertEquals("苏州", ((TextView) todayTab(main).findViewById(R.id.title)).getText().toString());

		// A second launch leaves the 'S' list as it was, with no name added twice.
		launch();
		assertEquals("[上海, 苏州]", DataPool.cityList.get('S').toString());
	}

	@Test
	public void noCityListFromServerOrPreferencesLeavesDialog0Up() {
		prefs.edit().putBoolean("FIRST_INSTALL", true).commit();
		Host.serverDown();

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Host.waitFor(() -> Integer.valueOf(0).equals(shadowOf(welcome).getLastShownDialogId()));
		Host.settle();

		assertFalse(welcome.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void noCityFoundShowsDialog5ThatOpensCityList() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// With this device id the today tab shows dialog 5, whose positive button opens the city
		// list.
		shadowOf(tm).setDeviceId("000000000000000");

		TodayTuanActivity today = todayTab(launch());

		assertEquals(Integer.valueOf(5), shadowOf(today).getLastShownDialogId());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(Host.next(CityActivity.class));
	}

	@Test
	public void pickingACitySavesItAndTheTodayTabShowsIt() {
		TodayTuanActivity today = todayTab(launch());
		today.findViewById(R.id.sift).performClick();
		CityActivity city = Host.next(CityActivity.class);

		ListView cities = city.findViewById(R.id.city_list);
		ListView index = city.findViewById(R.id.index_list);
		assertEquals("热门城市", text(cities, 0));
		assertEquals("上海", cities.getAdapter().getItem(2).toString());
		assertEquals("S", index.getAdapter().getItem(index.getCount() - 2));
		shadowOf(index).performItemClick(index.getCount() - 2);
		// Tapping a letter in the index selects that letter's heading row in the city list.
		assertEquals("S", cities.getAdapter().getItem(cities.getSelectedItemPosition()));

		int row = position(cities, "深圳");
		shadowOf(cities).performItemClick(row);

		assertTrue(city.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(city).getResultCode());
		assertEquals("深圳", prefs.getString("CITY_NAME", ""));
		// The picked city goes back as the activity result, handed to the today tab by hand under
		// Robolectric.
		shadowOf(today).receiveResult(new Intent(today, CityActivity.class), Activity.RESULT_OK, shadowOf(city).getResultIntent());
		assertEquals("深圳", ((TextView) today.findViewById(R.id.title)).getText().toString());
	}

	private static String text(ListView list, int position) {
		return ((TextView) ((ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(0)).getText().toString();
	}

	private static int position(ListView list, String name) {
		// Searching from the end returns the lowest row with the name, so a city also listed among
		// the hot cities resolves to its entry further down.
		for (int i = list.getCount() - 1; i >= 0; i--) {
			if (name.equals(list.getAdapter().getItem(i))) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}
}
