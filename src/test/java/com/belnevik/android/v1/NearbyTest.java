/*
 * Robolectric tests for the nearby tab: deals listed by distance once a location fix arrives,
 * filtering through SiftActivity, the map view and taps on its markers, paging back and forth, and
 * the dialog shown with no location provider. A fix is injected through the shadow of the
 * activity's LocationManager, and list rows are awaited with DealListTest.rows. Map taps are
 * turned into pixels through the map's own projection, so they follow wherever the map has
 * centred.
 */
package com.belnevik.android.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.belnevik.android.v1.data.DataPool;
import com.belnevik.android.v1.host.Host;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

	/**
	 * The application's LocationManager, used only to turn providers off before a screen is built.
	 */
	private LocationManager locations;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** A fix in the middle of the stand-in's 北京 deals, from the screen's own location service. */
	private static void locate(NearbyTuanActivity nearby) {
		// Both the wall-clock time and the elapsed-realtime stamp are set from the current clocks,
		// so the fix carries a current time on both clocks.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9087);
		here.setLongitude(116.3975);
		here.setTime(System.currentTimeMillis());
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) nearby.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	/**
	 * Injects the fix and then waits on the list through DealListTest.rows with a count of 11.
	 */
	private ListView fix(NearbyTuanActivity nearby) {
		locate(nearby);
		return DealListTest.rows(nearby, R.id.list, 11);
	}

	/**
	 * Sends down and up at the same pixel with the same down time and 50 ms apart, so the map
	 * receives a tap with no movement.
	 */
	private static void tap(MapView map, Point at) {
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
	}

	@Test
	public void nearbyTabListsDealsByDistanceAfterAFix() throws Exception {
		MainActivity main = LaunchTest.launch();
		main.getTabHost().setCurrentTab(1);
		NearbyTuanActivity nearby = (NearbyTuanActivity) main.getLocalActivityManager().getActivity("tab2");
		// The progress bar shows while the screen is still waiting for its first fix.
		assertEquals(View.VISIBLE, nearby.findViewById(R.id.process_bar).getVisibility());

		ListView list = fix(nearby);
		// Checks that the distances of rows 0 to 9 never decrease, for example 120, 340, 340, 910.
		for (int i = 1; i < 10; i++) {
			assertTrue(DealListTest.deal(list, i - 1).getInt("distance") <= DealListTest.deal(list, i).getInt("distance"));
		}
		String distance = DealListTest.text(list.getAdapter().getView(0, null, list), R.id.count_down);
		// The first row's count_down view is reused to show the distance, as "距离大约" followed by a
		// number of metres and "米".
		assertTrue(distance, distance.matches("距离大约\\d+米"));
	}

	@Test
	public void filterKeepsTheCategoryWithinTheDistance() throws Exception {
		NearbyTuanActivity nearby = Robolectric.buildActivity(NearbyTuanActivity.class).setup().get();
		fix(nearby);
		// Item 4 of the distance dialog and item 6 of the category dialog must come back as maxdis
		// 3000 and cat 9. The idle lets the dialog clicks take effect before the sift button is
		// pressed.
		nearby.findViewById(R.id.sift).performClick();
		SiftActivity sift = Host.next(SiftActivity.class);
		sift.findViewById(R.id.sift_distance).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		sift.findViewById(R.id.sift_cat).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
		shadowOf(Looper.getMainLooper()).idle();
		sift.findViewById(R.id.sift).performClick();

		Intent chosen = shadowOf(sift).getResultIntent();
		assertEquals(3000, chosen.getIntExtra("maxdis", 0));
		assertEquals(9, chosen.getIntExtra("cat", 0));
		// Delivers SiftActivity's result to the nearby screen as if it had returned. Every row
		// except the last must then be in category 9 and within 3000 m.
		shadowOf(nearby).receiveResult(new Intent(nearby, SiftActivity.class), Activity.RESULT_OK, chosen);
		ListView list = DealListTest.rows(nearby, R.id.list, 2);
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			JSONObject deal = DealListTest.deal(list, i);
			assertEquals(9, deal.getInt("cat"));
			assertTrue(deal.getInt("distance") <= 3000);
		}
	}

	@Test
	public void mapTapOnAMarkerOpensItsDealAndAFarTapNothing() throws Exception {
		NearbyTuanActivity nearby = Robolectric.buildActivity(NearbyTuanActivity.class).setup().get();
		// Row 0 is the nearest deal. The first bt_back press shows the map, and the second press
		// at the end hides it again.
		JSONObject nearest = DealListTest.deal(fix(nearby), 0);
		nearby.findViewById(R.id.bt_back).performClick();
		MapView map = nearby.findViewById(R.id.list_map);
		// Waits for the map to be laid out and for loading to finish, so that its projection gives
		// real pixels.
		Host.waitFor(() -> map.getWidth() > 0 && nearby.findViewById(R.id.process_bar).getVisibility() == View.GONE);

		// GeoPoint takes microdegrees, so the latitude is scaled by 1E6 and truncated; for example
		// 39.9087 becomes 39908700.
		GeoPoint marker = new GeoPoint((int) (nearest.getDouble("division_lat") * 1E6),
				(int) (nearest.getDouble("division_lng") * 1E6));
		// A point at 40.1, 116.5, where no marker is drawn, so a tap there must start nothing.
		Point far = map.getProjection().toPixels(new GeoPoint(40100000, 116500000), null);
		tap(map, far);
		assertNull(shadowOf(nearby).getNextStartedActivity());

		Point at = map.getProjection().toPixels(marker, null);
		// A tap 5 px right of and 5 px above the marker's pixel still counts as a hit and opens
		// TuanActivity with that deal's id.
		tap(map, new Point(at.x + 5, at.y - 5));
		Intent opened = shadowOf(nearby).getNextStartedActivity();
		assertEquals(TuanActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(nearest.getLong("id"), opened.getLongExtra("id", 0));

		nearby.findViewById(R.id.bt_back).performClick();
		assertEquals(View.GONE, map.getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void mapOpenedBeforeTheFixCentresOnItAndShowsItsDeals() throws Exception {
		MainActivity main = LaunchTest.launch();
		main.getTabHost().setCurrentTab(1);
		NearbyTuanActivity nearby = (NearbyTuanActivity) main.getLocalActivityManager().getActivity("tab2");
		// The map is opened before any fix arrives. The fix's pixel must then lie within 1 px of
		// the map's centre, and a tap at 39.91163, 116.39898 must open deal 155.
		nearby.findViewById(R.id.bt_back).performClick();
		MapView map = nearby.findViewById(R.id.list_map);
		locate(nearby);
		Host.waitFor(() -> map.getWidth() > 0 && nearby.findViewById(R.id.process_bar).getVisibility() == View.GONE);
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));

		Point fix = map.getProjection().toPixels(new GeoPoint(39908700, 116397500), null);
		assertEquals(map.getWidth() / 2.0, fix.x, 1);
		assertEquals(map.getHeight() / 2.0, fix.y, 1);
		tap(map, map.getProjection().toPixels(new GeoPoint(39911630, 116398980), null));
		assertEquals(155, shadowOf(nearby).getNextStartedActivity().getLongExtra("id", 0));
	}

	@Test
	public void aPageOpenedAgainShowsTheSameDeals() throws Exception {
		NearbyTuanActivity nearby = Robolectric.buildActivity(NearbyTuanActivity.class).setup().get();
		fix(nearby);
		// Moves to page PAGE_NUM, records the id of row 1, goes back to page 0 and forward again;
		// row 1 must hold the same deal.
		ListView list = DealListTest.closePage(nearby, R.id.list);
		DealListTest.turn(list, DataPool.PAGE_NUM, R.id.next_page);
		long first = DealListTest.deal(list, 1).getLong("id");
		DealListTest.turn(list, 0, R.id.pre_page);
		DealListTest.turn(list, DataPool.PAGE_NUM, R.id.next_page);

		assertEquals(first, DealListTest.deal(list, 1).getLong("id"));
	}

	@Test
	public void aFilterWhileMoreRowsLoadShowsOnlyItsDeals() throws Exception {
		NearbyTuanActivity nearby = Robolectric.buildActivity(NearbyTuanActivity.class).setup().get();
		ListView list = fix(nearby);
		// Scrolling to the last row starts loading more rows, and the 20 ms idle leaves that load
		// in flight. The filter result is then delivered straight away without opening
		// SiftActivity. After the filtered rows arrive, Host.settle lets the late load finish; the
		// row count must not grow and all but the last row must be in category 9.
		nearby.findViewById(R.id.sift).performClick();
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Intent chosen = new Intent().putExtra("maxdis", 3000).putExtra("cat", 9);
		shadowOf(nearby).receiveResult(new Intent(nearby, SiftActivity.class), Activity.RESULT_OK, chosen);
		int rows = DealListTest.rows(nearby, R.id.list, 2).getAdapter().getCount();
		Host.settle();

		assertEquals(rows, list.getAdapter().getCount());
		for (int i = 0; i < rows - 1; i++) {
			assertEquals(9, DealListTest.deal(list, i).getInt("cat"));
		}
	}

	@Test
	public void noLocationProviderShowsDialog29() {
		// With GPS and network providers both off, dialog 29 must show right after setup, with no
		// waiting.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

		NearbyTuanActivity nearby = Robolectric.buildActivity(NearbyTuanActivity.class).setup().get();

		assertEquals(Integer.valueOf(29), shadowOf(nearby).getLastShownDialogId());
	}
}
