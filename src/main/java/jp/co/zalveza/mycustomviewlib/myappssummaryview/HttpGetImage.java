/*
 * Downloads one image by HTTP GET and decodes it into a Bitmap, giving null on a non-200 status or
 * an I/O error. The URL is fixed when the object is built, and each getImage call blocks on its
 * own client, so callers run it off the UI thread, as ImageTask does.
 */
package jp.co.zalveza.mycustomviewlib.myappssummaryview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Http Getで画像を取得するクラス
 */
public class HttpGetImage {
	private static final String TAG = "HttpGetImage";

	private String url;

	public HttpGetImage(String url) {
		this.url = url;
	}

	/**
	 * 画像取得
	 * @return 取得した画像（取得できない場合はnull）
	 */
	public Bitmap getImage() {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(this.url));
			// Any status other than 200 returns null before the body is decoded.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.d(TAG, "レスポンスコード：" + response.getStatusLine().getStatusCode());
				return null;
			}
			InputStream is = response.getEntity().getContent();
			// decodeStream gives null for bytes that are not an image, so null also covers
			// undecodable content.
			Bitmap image = BitmapFactory.decodeStream(is);
			is.close();
			return image;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// This runs on every path, the early returns included, so each call shuts down its own
			// client.
			client.getConnectionManager().shutdown();
		}
	}
}
