/*
 * Static front for the app-wide CacheStore, so callers need no reference to it. Every method looks
 * up the singleton on each call and forwards unchanged. If CacheStore's INSTANCE is set back to
 * null, as AppTest does, the next call here builds a new store.
 */
package com.torvatia.gaynl.util;

import android.graphics.Bitmap;

/**
 * Static access to the {@link CacheStore} singleton. The first call builds the store, which reads
 * its index from disk.
 */
public class Cache {

	public static Bitmap getCacheFile(String cacheUri) {
		return CacheStore.getInstance().getCacheFile(cacheUri);
	}

	public static void saveCacheFile(String cacheUri, Bitmap image) {
		CacheStore.getInstance().saveCacheFile(cacheUri, image);
	}

	/**
	 * Empties the memory level if newItems more would cross the threshold.
	 * 
	 * @return True if the memory level was emptied.
	 */
	public static boolean flushIfOverThreshold(int newItems) {
		return CacheStore.getInstance().flushIfOverThreshold(newItems);
	}

	/**
	 * Empties the memory level only. The files on disk stay.
	 */
	public static void flush() {
		CacheStore.getInstance().flush();
	}

	/**
	 * Empties memory and index and deletes every cached file.
	 */
	public static void clearCache() {
		// Unlike flush, this also removes the files on disk, so cached images must be fetched
		// again afterwards.
		CacheStore.getInstance().flushAndDelete();
	}

	/**
	 * Returns the size of the cache directory in MiB.
	 */
	public static double getCacheSize() {
		return CacheStore.getInstance().getCacheSize();
	}

}
