package fr.lannedor.rent.http;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Process-wide cache of at most ten bitmaps keyed by URL. Values are soft references, so the GC
 * may reclaim bitmaps under memory pressure.
 */
public class BitmapCache {

	private final static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final static Lock readLock = lock.readLock();
	private final static Lock writeLock = lock.writeLock();
	
	/**
	 * Uses insertion order, the LinkedHashMap default, so the eleventh put drops the oldest entry.
	 * Because reads never reorder the map, get can safely share the read lock.
	 */
	private static class LruMap<K, V> extends LinkedHashMap<K, V> {
		
		private final static int MAX_ENTRIES = 10;
		
		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			return size() > MAX_ENTRIES;
		}
	}

	private final static LruMap<String, SoftReference<Bitmap>> cache = new LruMap<String, SoftReference<Bitmap>>();

	public static void clear() {
		writeLock.lock();
		try {
			cache.clear();
		} finally {
			writeLock.unlock();
		}
	}

	public static Bitmap get(String url) {

		/*
		 * Returns bitmap or null if not in cache or garbage collected
		 */

		readLock.lock();
		try {
			SoftReference<Bitmap> bitmapRef = cache.get(url);
			// The entry for a reclaimed bitmap stays in the map until it is evicted or
			// overwritten.
			return bitmapRef != null ? bitmapRef.get() : null;
		} finally {
			readLock.unlock();
		}
	}

	public static void put(String url, Bitmap bitmap) {

		/*
		 * Insert new entry in the cache. Keeps a reference on the bitmap using
		 * SoftReference so it can be recycled by the GC when required.
		 */

		writeLock.lock();
		try {
			cache.put(url, new SoftReference<Bitmap>(bitmap));
		} finally {
			writeLock.unlock();
		}
	}
}
