/*
 * A wrapping grid that loads a list of apps in the background and shows up to ten of them as
 * tappable icons. The attribute constructor pre-inflates ten hidden cells, each a fifth of the
 * screen width. If the device is online, it then starts loadTask to build the list. When the task
 * ends with a list, setView fills the cells in order, starts an icon download for each one and
 * reveals it. Tapping an icon opens its store page, and a long press shows the app name.
 */
package jp.co.zalveza.mycustomviewlib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.IOException;
import java.net.URISyntaxException;

import jp.co.zalveza.mycustomviewlib.cls.utility;
import jp.co.zalveza.mycustomviewlib.myappssummaryview.ImageGetTask;
import jp.co.zalveza.mycustomviewlib.myappssummaryview.LoadXml;
import jp.co.zalveza.mycustomviewlib.myappssummaryview.XmlItems;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

public class MyAppsSummaryView extends MyWrapLayout{
	/**
	 * Written on the background thread in doInBackground and read on the UI thread in
	 * onPostExecute; it stays null if loading fails.
	 */
	private LoadXml list;
	private String imgDir = "http://images.example/app/android/apps_summary/images/";

	private LayoutInflater mInflater;

	public MyAppsSummaryView(Context context) {
		super(context);
	}

	public MyAppsSummaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor sets the inflater and calls createView; the other two build no
		// cells.
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		createView();
	}

	public MyAppsSummaryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private OnClickListener getOnClickListner(final String packageName) {
		return new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Builds a market details URI for the package and asks the system to view it.
				Uri uri = Uri.parse("market://details?id="+packageName);
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
				getContext().startActivity(marketIntent);
			}
		};
	}

	private OnLongClickListener getOnLongClickListner(final String appName) {
		return new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				Toast.makeText(getContext(), appName, Toast.LENGTH_SHORT).show();
				return true;
			}
		};
	}

	private void createView(){
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// A 1080-pixel-wide display gives 216-pixel square cells.
		int size = display.getWidth() / 5; // 1列に5個表示とする

		for (int i = 0; i < 10; i++) {
			// Cells are added hidden, so nothing shows until data arrives. The MyWrapLayout
			// addView override gives each cell an id for its wrapping rules.
			LinearLayout convertView = (LinearLayout)mInflater.inflate(R.layout.mcv_appssummaryview, null);
			super.addView(convertView,new LinearLayout.LayoutParams(size,size));
			convertView.setVisibility(View.GONE);
		}

		// If the device is offline at construction, no load is attempted and all cells stay
		// hidden.
		if(utility.networkIsConnected(getContext())){
			new loadTask().execute();
		}
	}

	private void setView(){
		int i = 0;
		for (XmlItems data : list.getXmlArray()){
			// Item i fills child i, so only the first ten entries are shown.
			if (i == super.getChildCount()) break;
			// The item's file name is appended to the fixed base address to form the icon location
			// passed to ImageGetTask.
			String url = imgDir + data.getFileName();

			LinearLayout convertView = (LinearLayout)super.getChildAt(i);
			convertView.setVisibility(View.VISIBLE);

			ProgressBar wait = (ProgressBar)convertView.findViewById(R.id.mcv_appssummaryview_wait);
			ImageView iv = (ImageView)convertView.findViewById(R.id.mcv_appssummaryview_image);
			iv.setOnClickListener(getOnClickListner(data.getPackageName()));
			iv.setOnLongClickListener(getOnLongClickListner(data.getAppName()));

			try{
				// tag urlセット
				iv.setTag(url);

				// The download runs asynchronously; if creating or starting the task throws, this
				// cell is hidden again.
				ImageGetTask task = new ImageGetTask(getContext(),url,iv,wait);
				task.execute();

			}catch (Exception e){
				convertView.setVisibility(View.GONE);
			}

			i++;

		}
	}

	public class loadTask extends AsyncTask<Void,Void,Void>{
		@Override
		protected void onPreExecute(){
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Any of the caught exceptions leaves list null, which onPostExecute treats as a
				// failure.
				list = new LoadXml();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// 読み込み失敗時は表示しない
			if (list != null) {
				setView();
			}
		}
	}

}
