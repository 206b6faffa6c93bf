/*
 * Covers logging in, registering, favourites and logging out, judging each by DataPool's user
 * fields, the saved AUTO_LOGIN value and the screens' views. login and register fill the forms
 * through type and press the send button; login then waits for dialog 22, takes its message and
 * closes it, while register returns only the latest toast, which is the form's complaint when a
 * field is wrong. A login can also be made by setting DataPool.USER_ID and user_name, and the tab
 * screen comes from LaunchTest.launch.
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
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevik.android.v1.data.DataPool;
import com.belnevik.android.v1.host.Host;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MineTest {

	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		prefs = DataPool.getSharedData(RuntimeEnvironment.getApplication());
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Fills the login form, sends it and returns the server's message once dialog 22 shows it. */
	static String login(LoginActivity login, String name, String password) {
		type(login, R.id.login_username, name);
		type(login, R.id.login_password, password);
		login.findViewById(R.id.bt_login).performClick();
		// The answer arrives later, so the dialog id is polled, and the message is read before the
		// positive button closes the dialog.
		Host.waitFor(() -> Integer.valueOf(22).equals(shadowOf(login).getLastShownDialogId()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what the positive click posted, such as finishing the login screen after a
		// success.
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	private static String register(RegisterActivity register, String name, String password, String again, String email) {
		type(register, R.id.reg_username, name);
		type(register, R.id.reg_password, password);
		type(register, R.id.reg_password_re, again);
		type(register, R.id.reg_email, email);
		register.findViewById(R.id.bt_reg).performClick();
		// A valid form may show no toast, so callers that send one wait for dialog 22 instead of
		// using the returned text.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void loginFromTheTabShowsTheUsersNameAndBalance() {
		MainActivity main = LaunchTest.launch();
		main.getTabHost().setCurrentTab(2);
		MyTuanActivity mine = (MyTuanActivity) main.getLocalActivityManager().getActivity("tab3");
		assertEquals(View.VISIBLE, mine.findViewById(R.id.user_login).getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.user_info).getVisibility());

		mine.findViewById(R.id.index_login).performClick();
		LoginActivity login = Host.next(LoginActivity.class);
		assertEquals("登录成功", login(login, "zhangsan", "123456"));
		assertTrue(login.isFinishing());
		// Switching to another tab and back shows the user screen again, after which it shows the
		// logged-in view.
		main.getTabHost().setCurrentTab(3);
		main.getTabHost().setCurrentTab(2);

		assertEquals(View.VISIBLE, mine.findViewById(R.id.user_info).getVisibility());
		assertEquals("zhangsan", ((TextView) mine.findViewById(R.id.user_name)).getText().toString());
		TextView money = mine.findViewById(R.id.user_money);
		// The balance and the avatar arrive after the name, so each is polled.
		Host.waitFor(() -> "120".equals(money.getText().toString()));
		Host.waitFor(() -> ((ImageView) mine.findViewById(R.id.user_iamge)).getDrawable() != null);
	}

	@Test
	public void aFavouriteShowsInTheListAndLongPressDeletesIt() throws Exception {
		assertEquals("登录成功", login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "lisi", "654321"));
		TuanActivity deal = DealPageTest.open(105);
		DealPageTest.waitShown(deal);
		deal.findViewById(R.id.add_shoucang).performClick();
		Host.waitFor(() -> Integer.valueOf(25).equals(shadowOf(deal).getLastShownDialogId()));

		MyTuanActivity mine = Robolectric.buildActivity(MyTuanActivity.class).setup().get();
		mine.findViewById(R.id.bt_collect).performClick();
		MyTuanListActivity favourites = Host.next(MyTuanListActivity.class);
		assertEquals("我的收藏", ((TextView) favourites.findViewById(R.id.title)).getText().toString());
		ListView list = DealListTest.rows(favourites, R.id.mytuan_list, 2);
		assertEquals(105, DealListTest.deal(list, 0).getInt("id"));

		// A finger held on the row past the long-press time, then lifted: the menu only, no deal page.
		View row = list.getChildAt(0);
		// The touch lands in the middle of the first child row, in the list's coordinates.
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// The looper clock moves past the tap timeout plus the long-press timeout, with 100 ms to
		// spare, so the long press fires while the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
				ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		// The up event keeps the down time and takes the advanced clock, so the list sees one held
		// press.
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Integer.valueOf(27), shadowOf(favourites).getLastShownDialogId());
		// No activity was started, so the lift after the long press did not count as a tap on the
		// row.
		assertNull(shadowOf(favourites).getNextStartedActivity());
		// Item 0 of the menu deletes the favourite; after the toast the emptied list brings up
		// dialog 19.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		Host.waitFor(() -> Integer.valueOf(19).equals(shadowOf(favourites).getLastShownDialogId()));
	}

	@Test
	public void emptyFieldsAndUnequalPasswordsOnlyToast() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.bt_login).performClick();
		assertEquals("您输入的用户名不能为空，请正确填写", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_username, "zhangsan");
		login.findViewById(R.id.bt_login).performClick();
		assertEquals("您输入的密码不能为空，请正确填写", ShadowToast.getTextOfLatestToast());

		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// The register form reports the first wrong field in order: name, password, a differing
		// confirmation, then email.
		assertEquals("您输入的用户名不能为空，请正确填写", register(register, "", "a", "a", "a@example.com"));
		assertEquals("您输入的密码不能为空，请正确填写", register(register, "wangwu", "", "", "a@example.com"));
		assertEquals("您输入的确认密码不正确，请正确填写", register(register, "wangwu", "abc", "abd", "a@example.com"));
		assertEquals("您输入的邮箱名不能为空，请正确填写", register(register, "wangwu", "abc", "abc", ""));
		assertEquals(null, shadowOf(register).getLastShownDialogId());
		assertEquals(null, shadowOf(login).getLastShownDialogId());
	}

	@Test
	public void aNewUserRegistersLogsInAndHasNoFavourites() {
		// System.nanoTime gives a name not registered before, so the first registration succeeds
		// and the second, with the same name, gets the taken-name message.
		String name = "user" + System.nanoTime();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		register(register, name, "secret", "secret", name + "@example.com");
		Host.waitFor(() -> Integer.valueOf(22).equals(shadowOf(register).getLastShownDialogId()));
		assertEquals("注册成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		register(register, name, "secret", "secret", name + "@example.com");
		Host.waitFor(() -> "该用户名已被注册".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

		// USER_ID is zeroed first so the later check reads an id the login set.
		DataPool.USER_ID = 0;
		assertEquals("登录成功", login(Robolectric.buildActivity(LoginActivity.class).setup().get(), name, "secret"));
		assertTrue(DataPool.USER_ID > 1002);
		MyTuanActivity mine = Robolectric.buildActivity(MyTuanActivity.class).setup().get();
		mine.findViewById(R.id.bt_collect).performClick();
		MyTuanListActivity favourites = Host.next(MyTuanListActivity.class);
		Host.waitFor(() -> Integer.valueOf(19).equals(shadowOf(favourites).getLastShownDialogId()));
	}

	@Test
	public void wrongPasswordLogsNobodyIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Clicking this layout ticks auto login before the failing attempt, yet AUTO_LOGIN still
		// reads 0 afterwards.
		login.findViewById(R.id.auto_login_layout).performClick();

		assertEquals("用户名或密码错误", login(login, "zhangsan", "000000"));
		assertEquals(0, DataPool.USER_ID);
		assertEquals(0, prefs.getInt("AUTO_LOGIN", -1));
		assertFalse(login.isFinishing());
	}

	@Test
	public void logoutShowsTheLoginButtonsAgain() {
		// The user is logged in by hand with AUTO_LOGIN at 1, so logging out has both to clear.
		DataPool.USER_ID = 1001;
		DataPool.user_name = "zhangsan";
		prefs.edit().putInt("AUTO_LOGIN", 1).commit();
		MyTuanActivity mine = Robolectric.buildActivity(MyTuanActivity.class).setup().get();
		assertEquals(View.VISIBLE, mine.findViewById(R.id.user_info).getVisibility());

		mine.findViewById(R.id.logout).performClick();

		assertEquals("已经成功注销", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, mine.findViewById(R.id.user_login).getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.user_info).getVisibility());
		assertEquals(0, DataPool.USER_ID);
		assertEquals(0, prefs.getInt("AUTO_LOGIN", -1));
		mine.findViewById(R.id.bt_collect).performClick();
		// After logout the favourites button asks for a login with dialog 21, as the deal page
		// does.
		assertEquals(Integer.valueOf(21), shadowOf(mine).getLastShownDialogId());
	}

	@Test
	public void autoLoginTickedLogsInAtTheNextLaunch() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.auto_login_layout).performClick();
		login(login, "zhangsan", "123456");
		assertEquals(1, prefs.getInt("AUTO_LOGIN", 0));

		Host.setUp();
		assertNotNull(LaunchTest.launch());
		// The wait needs both the user id and a non-empty del_key after the relaunch, not just the
		// id.
		Host.waitFor(() -> DataPool.USER_ID == 1001 && !DataPool.del_key.isEmpty());
		assertEquals("zhangsan", DataPool.user_name);
	}
}
