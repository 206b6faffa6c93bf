package com.belnevik.android.v1.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;

public class DrawableUtil {

	/**
	 * The image cached in file when it is there, else the one fetched from url into file; null
	 * when no image comes.
	 */
	public static Drawable getDrawable(Context context, String url, String file) {
		Drawable d;
		if (new File(file).length() > 0) {
			d = new BitmapDrawable(context.getResources(), file);
		} else {
			d = ConnectUtil.saveImageFromWeb(url, file);
		}
		if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) {
			new File(file).delete();
			return null;
		}
		return d;
	}
}
