package com.belnevik.android.v1.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/** Lets TabActivity's own code run, so MainActivity's tabs start their activities. */
@Implements(TabActivity.class)
public class TabActivityPassThrough extends ShadowActivityGroup {
}
