/*
 * Exercises the deal list from its three entries: a category button on the today tab, a keyword
 * search, and a category intent followed by a filter result. The static helpers build a keyword
 * search, wait for rows, close and turn pages and read deals back as JSONObjects from the adapter;
 * DealPageTest and MineTest reuse them. Row counts include rows beyond the deals: ten loaded deals
 * show as 11 rows, a closed first page has its page-button row at index PAGE_NUM, and a later page
 * also starts with such a row.
 */
package com.belnevik.android.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevik.android.v1.data.DataPool;
import com.belnevik.android.v1.host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DealListTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/**
	 * DataPool.city is set before the activity is built, so the activity has it from its first
	 * lifecycle call.
	 */
	static TuanListActivity search(String keywords) {
		DataPool.city = "北京";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TuanListActivity.class)
				.putExtra("user_intent", 2).putExtra("keywords", keywords);
		return Robolectric.buildActivity(TuanListActivity.class, intent).setup().get();
	}

	/** Waits for the list to hold at least the given number of rows. */
	static ListView rows(Activity activity, int id, int count) {
		ListView list = activity.findViewById(id);
		// Waiting for at least, not exactly, the count lets the same wait serve a list that keeps
		// growing as deals load.
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= count);
		return list;
	}

	/** Scrolls to the end until the page closes at DataPool.PAGE_NUM deals. */
	static ListView closePage(Activity activity, int id) {
		// The first load shows ten deals plus one row. Each pass scrolls to the last row and waits
		// for ten more: with a PAGE_NUM of 30 it waits for 11, then 21, then 31 rows, and stops
		// because the next count, 40, passes PAGE_NUM.
		ListView list = rows(activity, id, 11);
		for (int count = 20; count <= DataPool.PAGE_NUM; count += 10) {
			list.setSelection(list.getCount() - 1);
			rows(activity, id, count + 1);
		}
		return list;
	}

	/** Presses the previous or next page button on the given row and waits for that page. */
	static void turn(ListView list, int row, int button) {
		ListAdapter shown = list.getAdapter();
		shown.getView(row, null, list).findViewById(button).performClick();
		// The wait is on identity: the turn counts as done once the list holds an adapter other
		// than the one it held before the click.
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter() != shown);
	}

	static JSONObject deal(ListView list, int position) {
		return (JSONObject) list.getAdapter().getItem(position);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void categoryButtonListsTheCategorysDeals() throws Exception {
		TodayTuanActivity today = LaunchTest.todayTab(LaunchTest.launch());
		today.findViewById(R.id.cat_button1).performClick();
		TuanListActivity deals = Host.next(TuanListActivity.class);

		assertEquals("餐饮美食", ((TextView) deals.findViewById(R.id.title)).getText().toString());
		ListView list = rows(deals, R.id.tuan_list, 11);
		for (int i = 0; i < 10; i++) {
			// The loop stops at ten because the eleventh row is not a deal.
			assertEquals(1, deal(list, i).getInt("cat"));
		}
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(deal(list, 0).getString("title"), text(row, R.id.tuan_title));
		// The row shows the price after the ￥ sign and the discount with one decimal before 折; the
		// countdown reads as days, hours and minutes.
		assertEquals("￥69.3", text(row, R.id.price));
		assertEquals("3.5折", text(row, R.id.zhekou));
		assertTrue(text(row, R.id.count_down).matches("\\d+天\\d+小时\\d+分钟"));
	}

	@Test
	public void keywordSearchListsMatchesAndAnEmptyBoxOnlyToasts() throws Exception {
		TodayTuanActivity today = LaunchTest.todayTab(LaunchTest.launch());
		today.findViewById(R.id.bt_search).performClick();
		assertEquals("您还没有输入相关搜索内容！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		((EditText) today.findViewById(R.id.search)).setText("火锅");
		today.findViewById(R.id.bt_search).performClick();
		// Two matching deals plus the extra row make the three rows waited for and then counted
		// exactly.
		ListView list = rows(Host.next(TuanListActivity.class), R.id.tuan_list, 3);

		assertEquals(3, list.getAdapter().getCount());
		assertTrue(deal(list, 0).getString("title").contains("火锅"));
		assertTrue(deal(list, 1).getString("title").contains("火锅"));
	}

	@Test
	public void orderButtonReloadsCheapestFirst() throws Exception {
		TuanListActivity deals = search("仅售");
		rows(deals, R.id.tuan_list, 11);
		deals.findViewById(R.id.order_price).performClick();
		ListView list = rows(deals, R.id.tuan_list, 11);

		// After ordering by price, 13.6 comes first and each of the first ten deals is no dearer
		// than the next.
		assertEquals(13.6, deal(list, 0).getDouble("team_price"), 0);
		for (int i = 1; i < 10; i++) {
			assertTrue(deal(list, i - 1).getDouble("team_price") <= deal(list, i).getDouble("team_price"));
		}
	}

	@Test
	public void filterReturnsPriceRangeAndTodayAndTheListReloads() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TuanListActivity.class)
				.putExtra("user_intent", 1).putExtra("cat", 2);
		DataPool.city = "北京";
		TuanListActivity deals = Robolectric.buildActivity(TuanListActivity.class, intent).setup().get();
		rows(deals, R.id.tuan_list, 11);

		deals.findViewById(R.id.sift).performClick();
		SiftActivity sift = Host.next(SiftActivity.class);
		sift.findViewById(R.id.sift_price).performClick();
		// Item 1 of the price dialog is the range that appears right after as the price text.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0元-50元", ((TextView) sift.findViewById(R.id.price_range)).getText().toString());
		sift.findViewById(R.id.sift_today).performClick();
		sift.findViewById(R.id.sift).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(sift).getResultCode());
		// Robolectric does not route a finished activity's result back to its caller, so the
		// filter's result intent is handed to the list by hand.
		shadowOf(deals).receiveResult(new Intent(deals, SiftActivity.class), Activity.RESULT_OK, shadowOf(sift).getResultIntent());
		ListView list = rows(deals, R.id.tuan_list, 1);
		// One deal matches the range and today, deal 156, giving two rows with the extra one.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(156, deal(list, 0).getInt("id"));
	}

	@Test
	public void scrollingLoadsMoreUntilThePageClosesThenPagesTurn() throws Exception {
		TuanListActivity deals = search("仅售");
		ListView list = closePage(deals, R.id.tuan_list);
		ListAdapter page1 = list.getAdapter();
		// A closed page holds PAGE_NUM deals and the page-button row; scrolling once more and
		// idling leaves the count unchanged.
		assertEquals(DataPool.PAGE_NUM + 1, page1.getCount());
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DataPool.PAGE_NUM + 1, page1.getCount());

		View divider = page1.getView(DataPool.PAGE_NUM, null, list);
		assertEquals(View.GONE, divider.findViewById(R.id.pre_page).getVisibility());
		divider.findViewById(R.id.next_page).performClick();
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter() != page1);
		// The second page has six deals between a top row and a closing row, so its first deal, id
		// 151, sits at index 1.
		assertEquals(6 + 2, list.getAdapter().getCount());
		assertEquals(151, deal(list, 1).getInt("id"));

		View top = list.getAdapter().getView(0, null, list);
		assertEquals(View.GONE, top.findViewById(R.id.next_page).getVisibility());
		// The top row shows only the previous button; pressing it brings back a full first page
		// starting with deal 101.
		top.findViewById(R.id.pre_page).performClick();
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == DataPool.PAGE_NUM + 1);
		assertEquals(101, deal(list, 0).getInt("id"));
	}

	@Test
	public void aNewOrdersSecondPageFollowsThatOrder() throws Exception {
		TuanListActivity deals = search("仅售");
		ListView list = closePage(deals, R.id.tuan_list);
		turn(list, DataPool.PAGE_NUM, R.id.next_page);
		// Changing the order while on page two restarts from a first page in the new order, which
		// is closed again before its last deal is read.
		deals.findViewById(R.id.order_price).performClick();
		closePage(deals, R.id.tuan_list);
		double dearest = deal(list, DataPool.PAGE_NUM - 1).getDouble("team_price");
		turn(list, DataPool.PAGE_NUM, R.id.next_page);

		assertEquals(6 + 2, list.getAdapter().getCount());
		// Rows 1 to 6 are the second page's deals; each must cost at least the first page's
		// dearest, so the second page follows the new order.
		for (int i = 1; i <= 6; i++) {
			assertTrue(deal(list, i).getDouble("team_price") >= dearest);
		}
	}

	@Test
	public void emptyResultAndFailedRequestShowTheirDialogs() throws Exception {
		TuanListActivity none = search("没有这种团购");
		// The wait polls the last shown dialog id; a search with no results brings up 19.
		Host.waitFor(() -> Integer.valueOf(19).equals(shadowOf(none).getLastShownDialogId()));

		Host.serverDown();
		TuanListActivity failed = search("火锅");
		Host.waitFor(() -> Integer.valueOf(18).equals(shadowOf(failed).getLastShownDialogId()));
		// The server is back before the dialog's positive button is pressed, so the retry it
		// starts fills the list with three rows.
		Host.serverUp();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		rows(failed, R.id.tuan_list, 3);
	}
}
