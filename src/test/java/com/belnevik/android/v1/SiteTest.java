/*
 * Robolectric tests for SiteActivity and the site column of the today tab. SiteActivity is driven
 * by its "user_intent" extra: 1 with an id and "site_name" lists that site's deals, and 2 with
 * "keywords" searches sites. Results appear as a ListView that the screen appends to a bar layout,
 * and the list helper waits for that list. Dialog ids 18 and 19 cover a failed request and an
 * unknown site.
 */
package com.belnevik.android.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevik.android.v1.data.DataPool;
import com.belnevik.android.v1.host.Host;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SiteTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		// Set after Host.setUp, which blanks the city, so that every screen here sees 北京 as the
		// current city.
		DataPool.city = "北京";
	}

	/**
	 * Copies the given extras onto an explicit intent for SiteActivity and runs the full create,
	 * start and resume setup.
	 */
	private static SiteActivity open(Intent extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SiteActivity.class).putExtras(extras);
		return Robolectric.buildActivity(SiteActivity.class, intent).setup().get();
	}

	/** The list that SiteActivity puts in the given bar once the first answer is in. */
	private static ListView list(SiteActivity site, int bar, int rows) {
		// The condition binds the last child as list through an instanceof pattern. It returns
		// only once that list has an adapter with at least rows items, and that same child is
		// returned.
		LinearLayout holder = site.findViewById(bar);
		Host.waitFor(() -> holder.getChildCount() > 0 && holder.getChildAt(holder.getChildCount() - 1) instanceof ListView list
				&& list.getAdapter() != null && list.getAdapter().getCount() >= rows);
		return (ListView) holder.getChildAt(holder.getChildCount() - 1);
	}

	/**
	 * Returns the resource id that the ImageView's drawable was created from, so the result can be
	 * compared with R.drawable ids.
	 */
	private static int star(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void websiteSideListsTheCitysSitesAndOneOpensWithItsDeals() throws Exception {
		TodayTuanActivity today = LaunchTest.todayTab(LaunchTest.launch());
		// search_bt2 switches the today tab to its site side. The progress bar shows until three
		// columns fill main_layout; the first column's first child holds a button_site.
		today.findViewById(R.id.search_bt2).performClick();
		assertEquals(View.VISIBLE, today.findViewById(R.id.process_bar).getVisibility());
		LinearLayout columns = today.findViewById(R.id.main_layout);
		Host.waitFor(() -> columns.getChildCount() == 3);
		Button first = ((ViewGroup) ((ViewGroup) columns.getChildAt(0)).getChildAt(0)).findViewById(R.id.button_site);
		assertEquals("好趣团", first.getText().toString());
		assertEquals(View.GONE, today.findViewById(R.id.process_bar).getVisibility());

		first.performClick();
		SiteActivity site = Host.next(SiteActivity.class);
		// Adapter row 0 is a header with the site's phone number and domain, and rows 1 to 10 are
		// deals named after the same site.
		ListView deals = list(site, R.id.bottom_bar, 12);
		assertEquals("好趣团", ((TextView) site.findViewById(R.id.title)).getText().toString());
		View header = deals.getAdapter().getView(0, null, deals);
		assertEquals("010-52001001", DealListTest.text(header, R.id.phone));
		assertEquals("haoqu.example", DealListTest.text(header, R.id.domain));
		for (int i = 1; i <= 10; i++) {
			assertEquals("好趣团", ((JSONObject) deals.getAdapter().getItem(i)).getString("site_name"));
		}
	}

	@Test
	public void aFailedSiteListIsFetchedAgainOnTheNextVisit() {
		TodayTuanActivity today = LaunchTest.todayTab(LaunchTest.launch());
		// The first site load fails while the server is down; the progress bar going away marks
		// its end. After switching sides and back with the server up, the three columns must
		// appear, so a failed load has to be fetched again.
		Host.serverDown();
		today.findViewById(R.id.search_bt2).performClick();
		Host.waitFor(() -> today.findViewById(R.id.process_bar).getVisibility() == View.GONE);

		Host.serverUp();
		today.findViewById(R.id.search_bt1).performClick();
		today.findViewById(R.id.search_bt2).performClick();
		LinearLayout columns = today.findViewById(R.id.main_layout);
		Host.waitFor(() -> columns.getChildCount() == 3);
	}

	@Test
	public void oddRankEndsInAHalfStar() {
		// The keyword "团" yields four sites. The fourth row's three star images must come from
		// star_1, star_3 and star_2, in that order.
		SiteActivity site = open(new Intent().putExtra("user_intent", 2).putExtra("keywords", "团"));
		ListView sites = list(site, R.id.middle_bar, 4);
		View row = sites.getAdapter().getView(3, null, sites);

		assertEquals("百团汇", DealListTest.text(row, R.id.site_name));
		assertEquals(R.drawable.star_1, star(row, R.id.start_1));
		assertEquals(R.drawable.star_3, star(row, R.id.start_2));
		assertEquals(R.drawable.star_2, star(row, R.id.start_3));
	}

	@Test
	public void siteSearchListsSeveralMatchesAndShowsTheOnlyMatch() throws Exception {
		SiteActivity several = open(new Intent().putExtra("user_intent", 2).putExtra("keywords", "团"));
		ListView sites = list(several, R.id.middle_bar, 4);
		assertEquals(4, sites.getAdapter().getCount());
		// In search mode the sift button is hidden. Clicking row 1 starts an activity with id 5
		// and the site's name. Reopening SiteActivity with those extras shows the empty-site text
		// as bottom_bar's second child.
		assertEquals(View.GONE, several.findViewById(R.id.sift).getVisibility());
		shadowOf(sites).performItemClick(1);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(5, opened.getLongExtra("id", 0));
		assertEquals("新鲜团", opened.getStringExtra("site_name"));

		SiteActivity noDeals = open(new Intent().putExtras(opened));
		Host.waitFor(() -> ((LinearLayout) noDeals.findViewById(R.id.bottom_bar)).getChildCount() == 2);
		assertEquals("该团购网站暂时没有团购信息",
				((TextView) ((LinearLayout) noDeals.findViewById(R.id.bottom_bar)).getChildAt(1)).getText().toString());

		// A keyword that matches a single site goes straight to that site's deal list, so the
		// header row and row 1 both carry its name.
		SiteActivity one = open(new Intent().putExtra("user_intent", 2).putExtra("keywords", "乐拼"));
		ListView deals = list(one, R.id.bottom_bar, 12);
		assertEquals("乐拼网", DealListTest.text(deals.getAdapter().getView(0, null, deals), R.id.site_name));
		assertEquals("乐拼网", ((JSONObject) deals.getAdapter().getItem(1)).getString("site_name"));
	}

	@Test
	public void scrollingLoadsFiveMoreUntilTheSiteHasNoMore() {
		// Site 1 first shows 12 rows, and scrolling to the end brings the count to 15. The second
		// waitFor passes after one 20 ms looper pass if the count is still 15, so it checks that
		// the next scroll added nothing at that point.
		SiteActivity site = open(new Intent().putExtra("user_intent", 1).putExtra("id", 1L).putExtra("site_name", "好趣团"));
		ListView deals = list(site, R.id.bottom_bar, 12);
		assertEquals(12, deals.getAdapter().getCount());

		deals.setSelection(deals.getCount() - 1);
		Host.waitFor(() -> deals.getAdapter().getCount() == 15);
		deals.setSelection(deals.getCount() - 1);
		Host.waitFor(() -> deals.getAdapter().getCount() == 15);
		assertTrue(deals.getAdapter().getItem(14) instanceof JSONObject);
	}

	@Test
	public void aNewOrderWhileAPageLoadsDropsThatPage() {
		SiteActivity site = open(new Intent().putExtra("user_intent", 1).putExtra("id", 1L).putExtra("site_name", "好趣团"));
		ListView deals = list(site, R.id.bottom_bar, 12);
		// Scrolling starts a page load, and the 20 ms idle leaves it in flight. Sorting by price
		// then reloads the list, and after settling it must still hold 12 rows, so the late page
		// was not appended.
		deals.setSelection(deals.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		site.findViewById(R.id.order_price).performClick();
		ListView cheapest = list(site, R.id.bottom_bar, 12);
		Host.settle();

		assertEquals(12, cheapest.getAdapter().getCount());
	}

	@Test
	public void unknownSiteAndFailedRequestShowTheirDialogs() {
		// An unknown site id brings dialog 19, and a request made with the server down brings
		// dialog 18.
		SiteActivity unknown = open(new Intent().putExtra("user_intent", 1).putExtra("id", 99L).putExtra("site_name", "无"));
		Host.waitFor(() -> Integer.valueOf(19).equals(shadowOf(unknown).getLastShownDialogId()));

		Host.serverDown();
		SiteActivity failed = open(new Intent().putExtra("user_intent", 1).putExtra("id", 1L).putExtra("site_name", "好趣团"));
		Host.waitFor(() -> Integer.valueOf(18).equals(shadowOf(failed).getLastShownDialogId()));
	}
}
