package com.belnevik.android.v1.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.belnevik.android.v1.data.DataPool;
import com.belnevik.android.v1.data.ImageCache;
import com.belnevik.android.v1.util.FileUtil;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.dealserver.DealServer;

/** What the tests and the start share: the deal server stand-in, the proxy to it, the host. */
public final class Host {

	/** The phone that the stand-in's data places in 北京. */
	public static final String PHONE_IN_BEIJING = "358240051111110";

	private static int port;

	private Host() {
	}

	/** Runs before each test and the start, as a fresh start of the app's process would. */
	public static void setUp() throws IOException {
		port = DealServer.start();
		serverUp();
		// TabHost starts the tabs' activities through the system context.
		ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext",
				RuntimeEnvironment.getApplication().getBaseContext());
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(PHONE_IN_BEIJING);

		DataPool.city = "";
		DataPool.new_city = "";
		DataPool.USER_ID = 0;
		DataPool.user_name = "";
		DataPool.USER_MONEY = 0;
		DataPool.del_key = "";
		DataPool.city_data_status = 0;
		DataPool.isGetSiteList = false;
		DataPool.city_change = false;
		DataPool.cityList.clear();
		DataPool.allCity = new JSONObject();
		ImageCache.drawable_map.clear();
		FileUtil.initImageCache(app);
	}

	public static void serverUp() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Every request then fails as with no network: the proxy port is closed. */
	public static void serverDown() {
		System.setProperty("http.proxyPort", "1");
	}

	/** Builds the activity that the app started last, checking that it is of the given class. */
	public static <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("started " + intent + ", not " + type.getSimpleName());
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper for a second and a half, while the app's threads finish their work. */
	public static void settle() {
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Runs the main looper until the condition holds, while the app's threads do their work. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
