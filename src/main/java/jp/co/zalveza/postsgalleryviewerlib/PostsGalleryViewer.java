/*
 * Lists the posts for the app id passed in the Intent, shows the tapped post in a detail bar, and
 * lets the user give each post one good. On create it first loads the saved set of posts already
 * given a good through LoadDataTask, and only then starts LoadListTask, so sData is set before any
 * row exists to select. Each row's thumbnail comes from ImageCache or, on a miss, from an
 * ImageTask that downloads it and fills the cache. A good request goes out through GoodTask, and
 * its handler updates the item's count, records the file name in sData and rewrites the file
 * LoadDataTask reads.
 */
package jp.co.zalveza.postsgalleryviewerlib;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.zalveza.mycustomviewlib.myappssummaryview.HttpGetImage;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 投稿ギャラリー表示Activity（Intentのint extra "appId" で対象アプリを指定）
 */
public class PostsGalleryViewer extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String SERVER_URL = "http://upload.example/oekaki_hiroba-system/";
	private static final String LIST_URL = SERVER_URL + "item_list.php?appId=";
	private static final String GOOD_URL = SERVER_URL + "item_good.php";
	private static final String IMAGE_URL = SERVER_URL + "images/";
	private static final String[] DATA_DIRS = {"jp.co.zalveza", "PostsGalleryViewer"};
	private static final String DATA_FILE = "good.dat";

	/**
	 * Comes from the "appId" Intent extra, and is 0 when the extra is absent; it goes into the
	 * list URL and into each good request.
	 */
	private int appId;
	/**
	 * File names already given a good; null until the saved data has loaded, and only then is the
	 * list requested.
	 */
	private SerializableData sData;
	private ArrayAdapter<XmlItems> adapter;
	/**
	 * The post shown in the detail bar; it is null until a row is tapped, and good clicks are
	 * ignored while it is null.
	 */
	private XmlItems selected;
	private AlphaView detail;
	private TextView detailText;
	private TextView message;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pgv_viewer);
		appId = getIntent().getIntExtra("appId", 0);

		message = (TextView)findViewById(R.id.pgv_message);
		detailText = (TextView)findViewById(R.id.pgv_detail_text);
		detailText.setOnClickListener(this);
		findViewById(R.id.pgv_good).setOnClickListener(this);
		// 投稿が選ばれるまで詳細バーは閉じておく
		detail = (AlphaView)findViewById(R.id.pgv_detail);
		detail.alpha();

		// Layout id 0 is passed because getView inflates pgv_item itself instead of using the
		// adapter's default row.
		adapter = new ArrayAdapter<XmlItems>(this, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, so a reused view still holds the previous post's image and
				// tag until they are overwritten below.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.pgv_item, parent, false);
				}
				XmlItems item = getItem(position);
				((TextView)convertView.findViewById(R.id.pgv_item_text)).setText(itemText(item));
				ImageView iv = (ImageView)convertView.findViewById(R.id.pgv_item_image);
				String url = IMAGE_URL + item.getFileName();
				// The tag records which URL this row now wants, so an ImageTask that finishes
				// after the row was recycled for another post leaves the row's image alone.
				iv.setTag(url);
				Bitmap image = ImageCache.getImage(url);
				// A null bitmap clears any image left over from a recycled row while the download
				// runs.
				iv.setImageBitmap(image);
				// Only a cache miss starts a download; two rows that want the same uncached URL
				// each start their own task.
				if (image == null) new ImageTask(iv, url).execute();
				return convertView;
			}
		};
		ListView list = (ListView)findViewById(R.id.pgv_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		// 保存データ（good済みの投稿）を読み込んでから一覧を取得
		new LoadDataTask(DATA_DIRS, DATA_FILE, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The task reports through these Bundle keys: taskSuccess, taskResponse for the
				// error text, fileNotFound, and sData.
				Bundle b = msg.getData();
				// On failure the list is never requested, so the screen shows only the error
				// message.
				if (!b.getBoolean("taskSuccess")) {
					showMessage(getString(R.string.pgv_message_exception, b.getString("taskResponse")));
					return;
				}
				// ファイルがなければ未保存（goodなし）
				sData = b.getBoolean("fileNotFound") ? new SerializableData() : (SerializableData)b.getSerializable("sData");
				new LoadListTask().execute();
			}
		}).execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// ImageCache is used through static methods, so its images would outlive this screen if
		// they were not cleared here.
		ImageCache.clearCache();
	}

	/**
	 * Fills the pgv_item string with pen name, comment, tag, date and good count in that order;
	 * rows and the detail bar both use it, so they always read alike.
	 */
	private String itemText(XmlItems item) {
		return getString(R.string.pgv_item, item.getPenName(), item.getComment(), item.getTag(), item.getDate(), item.getGood());
	}

	/**
	 * All messages share one view: each call replaces the text and shows the view, and nothing
	 * here hides it again.
	 */
	private void showMessage(String msg) {
		message.setText(msg);
		message.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped post is kept so that the good button and later count updates know which item
		// is shown.
		selected = adapter.getItem(position);
		detailText.setText(itemText(selected));
		// alpha() is called only when isOpened() is false, so tapping another row while the bar is
		// open just changes its text.
		if (!detail.isOpened()) detail.alpha();
	}

	@Override
	public void onClick(View v) {
		// Tapping the detail text toggles the bar; the only other view this listener is set on is
		// the good button.
		if (v.getId() == R.id.pgv_detail_text) {
			detail.alpha();
			return;
		}
		// With no post selected there is nothing to give a good, so the click is ignored.
		if (selected == null) return;
		// goodは1投稿に1回まで
		if (sData.isGood(selected.getFileName())) {
			showMessage(getString(R.string.pgv_message_good_done));
			return;
		}
		// The POST carries appId and fileName; the handler below treats the completed response
		// text as the post's new good count.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appId", Integer.toString(appId)));
		params.add(new BasicNameValuePair("fileName", selected.getFileName()));
		new GoodTask(this, params, goodHandler(selected)).execute();
	}

	/**
	 * The handler is bound to the post that was sent, so a reply that arrives after the user
	 * picked another row still updates the right item.
	 */
	private HttpPostHandler goodHandler(final XmlItems item) {
		return new HttpPostHandler() {
			@Override
			public void onPostCompleted(String count) {
				// The count is trimmed because response text can carry surrounding whitespace or a
				// newline.
				item.setGood(count.trim());
				// The file name is recorded and written out at once, so later launches also refuse
				// a second good for this post.
				sData.addGood(item.getFileName());
				saveData();
				adapter.notifyDataSetChanged();
				// The detail bar is refreshed only if it still shows this post.
				if (item == selected) detailText.setText(itemText(item));
			}

			// Nothing changes before a reply comes, so a cancel leaves nothing to undo.
			@Override
			public void onPostCancelled(Boolean isCancelled) {
			}

			@Override
			public void onPostFailed(String msg) {
				showMessage(msg);
			}
		};
	}

	/**
	 * 保存データを書き込む（LoadDataTaskと同じファイル）
	 */
	private void saveData() {
		// DATA_DIRS joined with the separator gives jp.co.zalveza/PostsGalleryViewer under
		// external storage; mkdirs leaves existing folders alone, and if it cannot create them,
		// opening the file below fails with the IOException handled here.
		File dir = new File(Environment.getExternalStorageDirectory(), utility.join(DATA_DIRS, File.separator));
		dir.mkdirs();
		try {
			// The whole set is written as one serialized object, replacing what the file held
			// before.
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(dir, DATA_FILE)));
			oos.writeObject(sData);
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
			showMessage(getString(R.string.pgv_message_exception, "IOException"));
		}
	}

	/**
	 * good送信タスク（ダイアログのキャンセルでタスクをキャンセル）
	 */
	private static class GoodTask extends HttpPostTask {
		public GoodTask(Context context, List<NameValuePair> params, Handler handler) {
			// Every GoodTask posts to GOOD_URL; only the progress text depends on the context
			// passed in.
			super(context, GOOD_URL, params, handler, context.getString(R.string.pgv_message_progress_good));
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the progress dialog cancels the task and allows it to be interrupted.
			cancel(true);
		}
	}

	/**
	 * 投稿一覧の読み込み
	 */
	private class LoadListTask extends AsyncTask<Void, Void, LoadXml> {
		/**
		 * Holds the exception's class name from doInBackground, so that onPostExecute can show it
		 * on the UI thread.
		 */
		private String errName;

		@Override
		protected LoadXml doInBackground(Void... tmp) {
			try {
				// All work on the list URL happens in this constructor call on the background
				// thread, with appId appended, e.g. item_list.php?appId=0 when no extra was given.
				return new LoadXml(LIST_URL + appId);
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, network or parsing alike, ends as a null result plus its class
				// name.
				errName = e.getClass().getSimpleName();
				return null;
			}
		}

		@Override
		protected void onPostExecute(LoadXml list) {
			if (list == null) {
				showMessage(getString(R.string.pgv_message_exception, errName));
			} else {
				// Rows are appended, not replaced; addAll also notifies the list to redraw.
				adapter.addAll(list.getXmlArray());
			}
		}
	}

	/**
	 * 画像取得（取得した画像はImageCacheに保持）
	 */
	private static class ImageTask extends AsyncTask<Void, Void, Bitmap> {
		private ImageView image;
		private String url;

		public ImageTask(ImageView image, String url) {
			this.image = image;
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(Void... tmp) {
			return new HttpGetImage(url).getImage();
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A failed download is not cached, so the row tries again the next time it is bound.
			if (bitmap == null) return;
			ImageCache.setImage(url, bitmap);
			// The image is cached even if the row has moved on, so the next bind for that URL uses
			// it without a download.
			if (url.equals(image.getTag())) image.setImageBitmap(bitmap);
		}
	}
}
