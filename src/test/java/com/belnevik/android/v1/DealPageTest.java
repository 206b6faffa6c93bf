/*
 * Covers the deal page and the comment screen, each built straight from an intent or reached by a
 * click through the deal list. A deal page counts as filled once its sift view turns visible,
 * which waitShown polls for; the tip and detail texts are read from the WebView that is each
 * holder's first child, through the data last given to loadDataWithBaseURL. Server failures come
 * from Host.serverDown and end in dialog 18, and a login is made by setting DataPool.USER_ID and
 * user_name directly.
 */
package com.belnevik.android.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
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
public class DealPageTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/**
	 * Builds the deal page for a deal id put as a long extra; MineTest reuses this and waitShown.
	 */
	static TuanActivity open(long id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TuanActivity.class).putExtra("id", id);
		return Robolectric.buildActivity(TuanActivity.class, intent).setup().get();
	}

	static void waitShown(TuanActivity deal) {
		Host.waitFor(() -> deal.findViewById(R.id.sift).getVisibility() == View.VISIBLE);
	}

	private static String text(TuanActivity deal, int id) {
		return ((TextView) deal.findViewById(id)).getText().toString();
	}

	private static String html(ViewGroup holder) {
		// Only the first child is read, and it has to be a WebView or the cast fails.
		return shadowOf((WebView) holder.getChildAt(0)).getLastLoadDataWithBaseURL().data;
	}

	private static CommentActivity comments(long team) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class)
				.putExtra("team_id", team).putExtra("site_id", 1L);
		return Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
	}

	@Test
	public void aListRowOpensTheFilledDealPage() throws Exception {
		ListView list = DealListTest.rows(DealListTest.search("火锅"), R.id.tuan_list, 3);
		shadowOf(list).performItemClick(0);
		TuanActivity deal = Host.next(TuanActivity.class);
		waitShown(deal);

		assertEquals("仅售23.4元！原价39元的川味火锅四人餐", text(deal, R.id.tuan_title));
		assertEquals("￥23.4", text(deal, R.id.tuan_price));
		assertEquals("￥39", text(deal, R.id.yuan_price));
		// The discount is the price over the original in tenths: 23.4 / 39 = 0.6, shown as 6.0折;
		// the saving is 39 - 23.4 = 15.6.
		assertEquals("6.0折", text(deal, R.id.zhekou));
		assertTrue(text(deal, R.id.save_price).startsWith("￥15.6"));
		assertTrue(text(deal, R.id.count_down).startsWith("剩余:"));
		assertTrue(text(deal, R.id.yigou).matches("已有\\d+人购买"));
		assertEquals("惠买团", text(deal, R.id.site_name));
		// The deal's rating draws the third star from star_1 and the fourth from star_2.
		assertEquals(R.drawable.star_1, shadowOf(((ImageView) deal.findViewById(R.id.star_3)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.star_2, shadowOf(((ImageView) deal.findViewById(R.id.star_4)).getDrawable()).getCreatedFromResId());
		assertTrue(html(deal.findViewById(R.id.tip_info)).contains("限购"));
		assertTrue(html(deal.findViewById(R.id.detail_info)).contains("川味火锅四人餐"));
		// The deal image may still be loading when the texts are in, so it gets its own wait.
		Host.waitFor(() -> ((ImageView) deal.findViewById(R.id.tuan_img)).getDrawable() != null);
	}

	@Test
	public void buyShareMapAndSiteRowOpenTheirTargets() {
		TuanActivity deal = open(107);
		waitShown(deal);

		// Each click below starts an activity, and getNextStartedActivity takes them off in order,
		// so each check reads the intent of the click just before it.
		deal.findViewById(R.id.bt_buy).performClick();
		assertEquals("http://www.huimai.example/team/107", shadowOf(deal).getNextStartedActivity().getDataString());
		deal.findViewById(R.id.bt_share).performClick();
		// The share button starts a chooser; the intent to share is its EXTRA_INTENT, whose text
		// is the title followed directly by the deal's link.
		Intent share = shadowOf(deal).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("仅售23.4元！原价39元的川味火锅四人餐http://m.dealserver.example/d/107", share.getStringExtra(Intent.EXTRA_TEXT));
		// On this page the sift view is the map button; the started intent's data ends with the
		// deal's latitude and longitude after q=.
		deal.findViewById(R.id.sift).performClick();
		assertTrue(shadowOf(deal).getNextStartedActivity().getDataString().endsWith("q=39.91124,116.42522"));
		deal.findViewById(R.id.site_info).performClick();
		Intent site = shadowOf(deal).getNextStartedActivity();
		assertEquals(3, site.getLongExtra("id", 0));
		assertEquals("惠买团", site.getStringExtra("site_name"));
	}

	@Test
	public void commentButtonLeadsToAPostedComment() {
		DataPool.USER_ID = 1001;
		DataPool.user_name = "zhangsan";
		TuanActivity deal = open(102);
		waitShown(deal);
		deal.findViewById(R.id.bt_comment).performClick();
		CommentActivity comment = Host.next(CommentActivity.class);
		ListView list = DealListTest.rows(comment, R.id.list, 1);
		assertEquals("很划算", DealListTest.text(list.getAdapter().getView(0, null, list), R.id.comment));

		comment.findViewById(R.id.rating_layout).performClick();
		AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) rating.findViewById(R.id.rating_bar_dialog)).setRating(4);
		rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) comment.findViewById(R.id.content_area)).setText("火锅很地道");
		comment.findViewById(R.id.send_comment).performClick();
		// The reply arrives later, so the dialog id is polled.
		Host.waitFor(() -> Integer.valueOf(22).equals(shadowOf(comment).getLastShownDialogId()));
		assertEquals("评论成功，谢谢您的参与！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Pressing the dialog's button reloads the list; the new comment comes first, with star_1
		// at the fourth star and star_2 at the fifth.
		ListView reloaded = DealListTest.rows(comment, R.id.list, 2);
		View row = reloaded.getAdapter().getView(0, null, reloaded);
		assertEquals("zhangsan  说", DealListTest.text(row, R.id.user_name));
		assertEquals("火锅很地道", DealListTest.text(row, R.id.comment));
		assertEquals(R.drawable.star_1, shadowOf(((ImageView) row.findViewById(R.id.start_4)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.star_2, shadowOf(((ImageView) row.findViewById(R.id.start_5)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void favouriteNeedsALoginThenShowsTheServersTip() {
		TuanActivity deal = open(103);
		waitShown(deal);
		deal.findViewById(R.id.add_shoucang).performClick();
		// With no user logged in, dialog 21 shows at once without a wait; its positive button
		// opens the login screen.
		assertEquals(Integer.valueOf(21), shadowOf(deal).getLastShownDialogId());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(Host.next(LoginActivity.class));

		DataPool.USER_ID = 1001;
		deal.findViewById(R.id.add_shoucang).performClick();
		Host.waitFor(() -> Integer.valueOf(25).equals(shadowOf(deal).getLastShownDialogId()));
		assertEquals("收藏成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		deal.findViewById(R.id.add_shoucang).performClick();
		// The repeated favourite gets a different message while the dialog id can already read 25,
		// so the message itself is polled.
		Host.waitFor(() -> "您已经收藏过该团购了".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

		Host.serverDown();
		deal.findViewById(R.id.add_shoucang).performClick();
		Host.waitFor(() -> Integer.valueOf(18).equals(shadowOf(deal).getLastShownDialogId()));
	}

	@Test
	public void showDetailOneHidesTheDetail() {
		// The preference is committed before the page is built; with SHOW_DETAIL at 1 the tip
		// shows and the detail is gone.
		DataPool.getSharedData(RuntimeEnvironment.getApplication()).edit().putInt("SHOW_DETAIL", 1).commit();
		TuanActivity deal = open(107);
		waitShown(deal);

		assertEquals(View.VISIBLE, deal.findViewById(R.id.tuan_tip).getVisibility());
		assertEquals(View.GONE, deal.findViewById(R.id.tuan_detail).getVisibility());
	}

	@Test
	public void failedRequestOffersARetry() {
		Host.serverDown();
		TuanActivity deal = open(107);
		Host.waitFor(() -> Integer.valueOf(18).equals(shadowOf(deal).getLastShownDialogId()));
		Host.serverUp();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitShown(deal);
		assertEquals("￥23.4", text(deal, R.id.tuan_price));
	}

	@Test
	public void emptyCommentOnlyToastsAndNoCommentsShowTheHint() {
		DataPool.USER_ID = 1001;
		DataPool.user_name = "zhangsan";
		CommentActivity comment = comments(104);
		ListView list = DealListTest.rows(comment, R.id.list, 1);
		// Deal 104 has no comments, so the list's only row carries the no-data text.
		assertEquals("暂时还没有评论", DealListTest.text(list.getAdapter().getView(0, null, list), R.id.nodata_text));

		comment.findViewById(R.id.send_comment).performClick();
		assertEquals("您输入的内容为空，请正确填写", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(comment).getLastShownDialogId());
	}

	@Test
	public void scrollingLoadsTheRestOfTheComments() throws Exception {
		CommentActivity comment = comments(101);
		ListView list = DealListTest.rows(comment, R.id.list, 11);
		assertEquals(11, list.getAdapter().getCount());

		list.setSelection(list.getCount() - 1);
		// Scrolling to the last row loads the rest; the wait also needs item 12 to be present
		// before its user name is read.
		Host.waitFor(() -> list.getAdapter().getCount() == 13 && list.getAdapter().getItem(12) != null);
		assertEquals("小王", ((JSONObject) list.getAdapter().getItem(12)).getString("user_name"));
	}
}
