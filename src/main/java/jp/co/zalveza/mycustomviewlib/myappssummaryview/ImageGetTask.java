/*
 * Downloads one bitmap off the UI thread through HttpGetImage, then shows it in the given
 * ImageView and hides the given ProgressBar. The result is applied only if the ImageView's tag
 * still equals this task's URL, so a view re-tagged for another URL is left for the task that
 * matches it.
 */
package jp.co.zalveza.mycustomviewlib.myappssummaryview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class ImageGetTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "ThumbnailGetTask";

	private Context context;
	private String url;
	private Bitmap dscImage;
	private ImageView image;
	private ProgressBar progress;


	/**
	 * コンストラクタ
	 * @param context
	 * @param url
	 */
	public ImageGetTask(Context context, String url, ImageView image, ProgressBar progress) {
		this.context = context;
		this.url = url;
		this.image = image;
		this.progress = progress;
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Void doInBackground(Void... tmp) {
		// Locking on the context makes tasks that share the same Context object download one after
		// another instead of in parallel.
		synchronized (this.context) {
			HttpGetImage hgi = new HttpGetImage(url);
			dscImage = hgi.getImage();
		}
		return null;
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onPostExecute
	 */
	@Override
	protected void onPostExecute(Void tmp) {

		// When the tag no longer matches, nothing is touched and the progress bar stays as it is.
		if (url.equals(image.getTag())) {
			// 画像描画
			if(dscImage != null) image.setImageBitmap(dscImage);
			// A failed download leaves dscImage null, so the view keeps its earlier drawable, but
			// the spinner is still hidden and the image shown.
			progress.setVisibility(View.GONE);
			image.setVisibility(View.VISIBLE);
		}
	}
}
