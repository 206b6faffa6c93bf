package com.belnevik.android.v1.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets TabHost's own code run, so MainActivity's tabs start their activities. */
@Implements(TabHost.class)
public class TabHostPassThrough extends ShadowViewGroup {
}
