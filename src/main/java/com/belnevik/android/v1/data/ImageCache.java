/*
 * Holds one static map from long keys to drawables, shared by all callers.
 */
package com.belnevik.android.v1.data;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

public class ImageCache {
	
	public static Map<Long, Drawable> drawable_map = new HashMap<Long, Drawable>();

}
