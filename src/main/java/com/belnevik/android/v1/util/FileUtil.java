package com.belnevik.android.v1.util;

import android.content.Context;

import com.belnevik.android.v1.data.DataPool;

import java.io.File;

public class FileUtil {

	/**
	 * Makes the folder that every image load caches its files in and keeps its path in
	 * DataPool.IMAGE_CACHE_DIR.
	 */
	public static void initImageCache(Context context) {
		File dir = new File(context.getCacheDir(), "images");
		dir.mkdirs();
		DataPool.IMAGE_CACHE_DIR = dir.getAbsolutePath();
	}
}
