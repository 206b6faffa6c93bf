package com.belnevik.android.v1.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets TabHost.TabSpec's own code run, so MainActivity's tabs start their activities. */
@Implements(TabHost.TabSpec.class)
public class TabSpecPassThrough {
}
