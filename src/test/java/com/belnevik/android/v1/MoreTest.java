package com.belnevik.android.v1;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.belnevik.android.v1.data.DataPool;
import com.belnevik.android.v1.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void aboutFallsBackToSavedTextWithServerDown() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TextView text = about.findViewById(R.id.about138);
		Host.waitFor(() -> text.getText().toString().contains("团购导航"));

		Host.serverDown();
		about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TextView saved = about.findViewById(R.id.about138);
		Host.waitFor(() -> saved.getText().length() > 0);
		assertEquals(text.getText().toString(), saved.getText().toString());

		DataPool.getSharedData(about).edit().clear().commit();
		about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TextView fallback = about.findViewById(R.id.about138);
		Host.waitFor(() -> fallback.getText().length() > 0);
		assertEquals("\t暂时没有关于团购盒子的信息", fallback.getText().toString());
	}
}
