package jp.co.zalveza.postsgalleryviewerlib;

public class utility {

	/**
	 * 配列を区切り文字で連結
	 */
	public static String join(String[] arr, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < arr.length; i++) {
			if (i > 0) sb.append(separator);
			sb.append(arr[i]);
		}
		return sb.toString();
	}
}
