/*
 * Caches bitmaps by URI in two layers: an in-memory map of decoded bitmaps, and JPEG files in a
 * directory under external storage. A serialized index maps each URI to its file name. The
 * singleton constructor loads that index, deletes image files whose timestamp names are more than
 * ten days old, and starts a background size count. Saving writes the JPEG, rewrites the whole
 * index, and starts deleting half the listed files once the tracked directory size passes the
 * limit. Reads try memory first, then disk, and clear the memory layer when an estimate says it
 * would grow too large.
 */
package com.torvatia.gaynl.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class CacheStore {

	private static final String TAG = "CacheStore";
	private static final String CACHE_FILENAME = ".cache";
	private static final String cacheDir = "/Android/data/com.torvatia.gaynl/cache/";
	private static final String DATE_FORMAT = "yyMMddHHmmssSSS";
	/**
	 * Limit in megabytes, compared against directorySize after each save.
	 */
	private static final int MAX_DIR_SIZE = 48;
	/**
	 * Limit in bytes for the in-memory estimate, equal to 6 × 1024 × 1024.
	 */
	private static final int CACHE_THRESHOLD = 6291456;
	private static CacheStore INSTANCE = null;
	/**
	 * Estimated bytes held by bitmapMap: the sum of height × rowBytes for each bitmap added, reset
	 * to zero by flush.
	 */
	private int cacheSize = 0;
	/**
	 * Directory size in megabytes; saves add to it, and each background count replaces it.
	 */
	private double directorySize;

	/**
	 * Persisted index from URI to local file name; it outlives the process through the index file.
	 */
	private HashMap<String, String> cacheMap = new HashMap<String, String>();
	/**
	 * Decoded bitmaps kept only for this process; they are dropped on flush without touching the
	 * files.
	 */
	private HashMap<String, Bitmap> bitmapMap = new HashMap<String, Bitmap>();

	private CacheStore() {
		File fullCacheDir = new File(Environment
				.getExternalStorageDirectory().toString(), cacheDir);

		if (!fullCacheDir.exists()) {
			cleanCacheStart();
		} else { 
			try {
				ObjectInputStream is = new ObjectInputStream(
						new BufferedInputStream(new FileInputStream(new File(fullCacheDir
								.toString(), CACHE_FILENAME)))) {
					// Deserialization is limited to HashMap and String, so an index file holding
					// any other class fails here instead of being instantiated.
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						String name = desc.getName();
						if (!HashMap.class.getName().equals(name)
								&& !String.class.getName().equals(name)) {
							throw new InvalidClassException(name,
									"Unexpected class in cache index");
						}
						return super.resolveClass(desc);
					}
				};
				cacheMap = (HashMap<String, String>) is.readObject();

				is.close();
			} catch (Exception e) {
				// Any read or cast failure discards the index and starts with an empty map; the
				// expiry sweep below still runs on the existing files.
				cleanCacheStart();
			}

			for (File f : fullCacheDir.listFiles()) {
				String fileName = f.getName();
				if (!fileName.startsWith(".")) {
					SimpleDateFormat curFormater = new SimpleDateFormat(
							DATE_FORMAT);
					Date fileDate;
					try {
						// Four characters are cut from names like those saveCacheFile writes (15
						// timestamp digits plus ".JPEG", 20 in all), leaving the digits and a dot;
						// parse(String) ignores text after the pattern.
						fileDate = curFormater.parse(fileName.substring(0,
								fileName.length() - 4));
						// Ten days in milliseconds: 86,400,000 × 10 = 864,000,000; the cast makes
						// the multiplication by 10 run in long.
						Date tenDaysAgo = new Date(System.currentTimeMillis()
								- (long) (1000 * 60 * 60 * 24) * 10);
						if (fileDate.before(tenDaysAgo)) {
							f.delete();
						}
					} catch (ParseException e) {

					}
				}
			}

			// The directory is measured off the main thread; until the result arrives,
			// directorySize keeps its current value.
			new CacheDirSizeGetter().execute();
		}
	}

	/**
	 * Resets the index and ensures the directory exists, with a .nomedia marker file. mkdirs
	 * returns false when the directory already exists, and in that case the size is set to zero
	 * instead of recounted.
	 */
	private void cleanCacheStart() {
		cacheMap = new HashMap<String, String>();
		File fullCacheDir = new File(Environment
				.getExternalStorageDirectory().toString(), cacheDir);
		boolean cacheCreated = fullCacheDir.mkdirs();
		File noMedia = new File(fullCacheDir.toString(), ".nomedia");
		try {
			noMedia.createNewFile();
		} catch (IOException e) {
		}
		if (cacheCreated) {
			new CacheDirSizeGetter().execute();
		} else {
			directorySize = 0;
		}
	}

	/**
	 * Synchronized recheck, so two threads that both saw null in getInstance still create one
	 * instance.
	 */
	private static synchronized void createInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CacheStore();
		}
	}

	public static CacheStore getInstance() {
		if (INSTANCE == null) {
			CacheStore.createInstance();
		}

		return INSTANCE;
	}

	/**
	 * Writes the bitmap as a JPEG at quality 100, records it in both maps, and persists the whole
	 * index. The file is named by the current time to the millisecond. IO errors are swallowed,
	 * and the size update below still runs; File.length is 0 for a missing file.
	 */
	public synchronized void saveCacheFile(String cacheUri, Bitmap image) {

		File fullCacheDir = new File(Environment
				.getExternalStorageDirectory().toString(), cacheDir);

		String fileLocalName = new SimpleDateFormat(DATE_FORMAT)
				.format(new Date()) + ".JPEG";
		File fileUri = new File(fullCacheDir.toString(), fileLocalName);
		try {
			FileOutputStream outStream = new FileOutputStream(fileUri);
			image.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			outStream.flush();
			outStream.close();
			cacheMap.put(cacheUri, fileLocalName);
			bitmapMap.put(cacheUri, image);
			cacheSize += image.getHeight() * image.getRowBytes();
			ObjectOutputStream os = new ObjectOutputStream(
					new BufferedOutputStream(new FileOutputStream(new File(
							fullCacheDir.toString(), CACHE_FILENAME))));
			os.writeObject(cacheMap);
			os.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		// Bytes are converted to megabytes, so a 524,288-byte file adds 0.5.
		directorySize += (double) fileUri.length() / (1024 * 1024);
		if (directorySize > MAX_DIR_SIZE)
			new CacheDeleter().execute(false);
	}

	/**
	 * Returns the in-memory bitmap if present, otherwise decodes the indexed file, otherwise null.
	 * An index entry whose file has vanished is removed, the index is rewritten, and the directory
	 * is recounted; that call returns null.
	 */
	public synchronized Bitmap getCacheFile(String cacheUri) {
		Bitmap bm = null;
		if (bitmapMap.containsKey(cacheUri))
			bm = bitmapMap.get(cacheUri);
		else if (cacheMap.containsKey(cacheUri)) {
			String fileLocalName = cacheMap.get(cacheUri);
			File fullCacheDir = new File(Environment
					.getExternalStorageDirectory().toString(), cacheDir);
			File fileUri = new File(fullCacheDir.toString(), fileLocalName);
			if (!fileUri.exists()) {
				cacheMap.remove(cacheUri);
				try {
					ObjectOutputStream os = new ObjectOutputStream(
							new BufferedOutputStream(new FileOutputStream(
									new File(fullCacheDir.toString(),
											CACHE_FILENAME))));
					os.writeObject(cacheMap);
					os.close();
				} catch (Exception e) {

				}
				new CacheDirSizeGetter().execute();
			} else {
				// Makes room for one more image before decoding, so memory may be cleared just
				// ahead of adding this bitmap.
				this.flushIfOverThreshold(1);
				bm = BitmapFactory.decodeFile(fileUri.toString());
				if (bm != null) {
					bitmapMap.put(cacheUri, bm);
					cacheSize += bm.getHeight() * bm.getRowBytes();
				}
			}
		}

		return bm;
	}

	/**
	 * Clears only the memory layer; the index and the files stay, so later reads decode from disk.
	 */
	public void flush() {
		bitmapMap.clear();
		cacheSize = 0;
	}

	public synchronized boolean flushIfOverThreshold(int newItems) {
		boolean didFlush = false;
		// Each new item is estimated at 640,000 bytes. Example: cacheSize 5,800,000 + 640,000 =
		// 6,440,000 > 6,291,456, so memory is flushed.
		int newCacheSize = 640000 * newItems;
		if ((newCacheSize + cacheSize) > CACHE_THRESHOLD) {
			this.flush();
			didFlush = true;
		}
		return didFlush;
	}

	/**
	 * Empties the in-memory index and memory layer, then deletes every file in the directory,
	 * including the index file and .nomedia; the emptied index is not written back here.
	 */
	public synchronized void flushAndDelete() {
		cacheMap.clear();
		flush();
		new CacheDeleter().execute(true);
	}

	public double getCacheSize() {
		return directorySize;
	}

	/**
	 * Sums the length of every file in the directory, dot files included, and reports megabytes.
	 * It recreates the directory if it is missing. onPostExecute runs on the main thread and
	 * stores the result.
	 */
	private class CacheDirSizeGetter extends AsyncTask<Void, Void, Double> {

		@Override
		protected Double doInBackground(Void... arg0) {
			double memCacheSize = 0;
			File fullCacheDir = new File(Environment
					.getExternalStorageDirectory().toString(), cacheDir);
			if (fullCacheDir.exists()) {
				for (File f : fullCacheDir.listFiles()) {
					memCacheSize += f.length();
				}
			} else {
				cleanCacheStart();
			}
			return memCacheSize / (1024 * 1024);
		}

		@Override
		protected void onPostExecute(Double result) {
			directorySize = result;
		}
	}

	/**
	 * With true, deletes every file. With false, deletes the files from index length/2 to the end
	 * in listFiles order, skipping dot files: for 10 files, indexes 5 through 9. A recount
	 * follows.
	 */
	private class CacheDeleter extends AsyncTask<Boolean, Void, Void> {
		@Override
		protected Void doInBackground(Boolean... params) {
			File fullCacheDir = new File(Environment
					.getExternalStorageDirectory().toString(), cacheDir);
			if (fullCacheDir.exists()) {
				if (params[0]) {
					for (File f : fullCacheDir.listFiles()) {
						f.delete();
					}
				} else {
					// Remove the second half of the listed cache files
					File[] files = fullCacheDir.listFiles();
					for (int i = files.length / 2, ii = files.length; i < ii; ++i) {
						File f = files[i];
						String fileName = f.getName();
						if (!fileName.startsWith("."))
							f.delete();
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The recount starts after deletion has finished, so it sees the reduced directory.
			new CacheDirSizeGetter().execute();
		}
	}
}
