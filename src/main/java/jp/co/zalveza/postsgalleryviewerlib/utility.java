/*
 * Joins strings with a separator through TextUtils.join; PostsGalleryViewer uses it to build the
 * data folder path.
 */
package jp.co.zalveza.postsgalleryviewerlib;

import android.text.TextUtils;

public class utility {

	/**
	 * 配列を区切り文字で連結
	 */
	public static String join(String[] arr, String separator) {
		return TextUtils.join(separator, arr);
	}
}
