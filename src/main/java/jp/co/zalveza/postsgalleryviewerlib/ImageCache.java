/*
 * Keeps up to 50 bitmaps in a process-wide static map keyed by string, evicting the earliest-added
 * key once the limit is passed. cacheControl lists keys in insertion order next to the map;
 * setImage keeps the two in step, and clearCache recycles every bitmap before emptying both.
 */
package jp.co.zalveza.postsgalleryviewerlib;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * キャッシュ画像を保持するクラス
 *
 *
 */
public class ImageCache {
	private static final int MAX_SIZE = 50;
	private static HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private static ArrayList<String> cacheControl = new ArrayList<String>();

	/**
	 * Returns null both for an unknown key and for a key stored with a null bitmap.
	 */
	public static Bitmap getImage(String key) {
		if(cache.containsKey(key)) {
			return cache.get(key);
		}
		return null;
	}

	/**
	 * Replacing an existing key keeps its first position, so age is counted from first insertion.
	 * Example: with 50 keys held, adding a 51st new key removes the key at index 0 from both
	 * structures, leaving 50.
	 */
	public static void setImage(String key, Bitmap image) {
		// 同じキーの差し替えでは順番を増やさない
		if(cache.put(key, image) == null) cacheControl.add(key);
		// 上限を超えたら最も古いものを削除
		if(cacheControl.size() > MAX_SIZE) {
			cache.remove(cacheControl.get(0));
			cacheControl.remove(0);
		}
	}

	/**
	 * キャッシュをクリアする
	 */
	public static void clearCache() {
		Iterator<String> i = cache.keySet().iterator();
		while (i.hasNext()) {
			String key = i.next();
			// Every cached bitmap is recycled, so callers must stop drawing bitmaps they got from
			// getImage after this.
			cache.get(key).recycle();
		}
		cache.clear();
		cacheControl.clear();
	}

}
