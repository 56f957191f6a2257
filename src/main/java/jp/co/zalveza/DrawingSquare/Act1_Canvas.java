/*
 * Runs the drawing screen. It places an Act1_CanvasView inside a layout, adds two menu bars whose
 * taps arrive in onOptionsItemSelected, and loads an ad page into a web view. The canvas reports
 * its state through callbacks, and those callbacks set the blank flag and dim or light the menu
 * icons. The blank flag then decides whether clear, save, share and post do anything. Dialog
 * answers come back to onDialogClicked, keyed by tag, which starts saving, restoring a backup or
 * leaving the screen. Share and post first write a PNG to a fixed external-storage path through
 * TemporaryImageTask, then pass that file on.
 */
package jp.co.zalveza.DrawingSquare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.zalveza.DrawingSquare.MyDialogFragment.Builder;
import jp.co.zalveza.mycustomviewlib.MyAlphaViewMenuBar;
import jp.co.zalveza.mycustomviewlib.MyAlphaViewMenuBar.OnOptionsItemListener;

/**
 * Serves as both the dialog callback target and the menu-item listener; menu items are told apart
 * by the drawable ids they were added with.
 */
public class Act1_Canvas extends FragmentActivity implements MyDialogFragment.Callbacks, OnOptionsItemListener {

	private final static String TAG = "Act1_Canvas";
	/**
	 * Request code for the color and size settings screen; onActivityResult only acts on results
	 * carrying it.
	 */
	private final static int CONFIG = 1001;

	// ダイアログのタグ
	private final static String SAVE_DIALOG_TAG = "save_dialog";
	/**
	 * Each tag is both the fragment tag passed to show and the key that onDialogClicked matches,
	 * so the tags must stay distinct.
	 */
	private final static String CLEAR_DIALOG_TAG = "clear_dialog";
	private final static String MESSAGE_DIALOG_TAG = "message_dialog";
	private final static String BACKUP_DIALOG_TAG = "backup_dialog";
	private final static String BACK_DIALOG_TAG = "back_dialog";

	// 端末のディレクトリ構成
	private final static String GROUP_DIR = "jp.co.zalveza";
	/**
	 * getTemporaryFilePath and TemporaryImageTask.setTemporaryDir both build the path from these
	 * same three parts, so changing one changes where both look.
	 */
	private static final String TEMPORARY_DIR = "temporary";
	private final static String TEMPORARY_FILE = "temp.png";

	/**
	 * Index into the colors typed array; the start value 22 needs that array to hold at least 23
	 * entries.
	 */
	private int colorNo = 22;
	/**
	 * Index into size; it starts at 0, but a settings result without a size extra sets it to 2.
	 */
	private int sizeNo = 0;

	private LinearLayout dsCanvas;
	private TypedArray colors;
	private int[] size;

	private Act1_CanvasView dsView;
	/**
	 * Starts true and is reset on every canvasState callback; it gates clear, save, share and
	 * post.
	 */
	private boolean blank = true;
	private MyAlphaViewMenuBar mavMenuBarTop, mavMenuBarBottom;

	// 広告用
	private WebView ads = null;

	/**
	 * Kept so taskRunning can check whether a WaitTask is still running before starting another.
	 */
	private AsyncTask<Integer, Void, Void> mTask = null; // タスク実行状況

	/**
	 * 広告の設定
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setAds() {
		/* WebView */
		ads = (WebView) findViewById(R.id.act1_ads);
		// The scroll bars are set up so the ad area shows no horizontal bar.
		ads.setVerticalScrollbarOverlay(true);
		ads.setHorizontalScrollBarEnabled(false);
		ads.getSettings().setJavaScriptEnabled(true);
		// The ad address comes from a string resource, and the page needs JavaScript, which the
		// line above turns on.
		ads.loadUrl(getString(R.string.url_ads));

		/* スクロール不可 */
		ads.setOnTouchListener(new View.OnTouchListener() {

			// Returning true only for move events swallows drags, so the page cannot scroll, while
			// taps still reach it.
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				// 移動操作のみ消費してスクロールを無効化
				return (event.getAction() == MotionEvent.ACTION_MOVE);
			}
		});
	}

	/**
	 * 一時ファイルのパスを返す
	 * @return
	 */
	private String getTemporaryFilePath() {
		// Gives external storage root, then GROUP_DIR, TEMPORARY_DIR and TEMPORARY_FILE, each
		// joined by the platform separator.
		StringBuilder sb = new StringBuilder();
		sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
		sb.append(File.separator);
		sb.append(GROUP_DIR);
		sb.append(File.separator);
		sb.append(TEMPORARY_DIR);
		sb.append(File.separator);
		sb.append(TEMPORARY_FILE);

		return sb.toString();
	}

	/**
	 * 共有・投稿用の一時Imageの作成
	 */
	private void temporaryFile(HttpPostHandler uiHandler) {
		// The bitmap is taken from the canvas when this is called; the task then runs
		// asynchronously and reports to uiHandler.
		TemporaryImageTask tit = new TemporaryImageTask(this, dsView.getSaveBitmap(), uiHandler);
		tit.setTemporaryDir(GROUP_DIR, TEMPORARY_DIR, TEMPORARY_FILE);
		tit.execute();
	}

	/**
	 * ハンドラ
	 * @return
	 */
	private HttpPostHandler dlHandler() {
		// Used by SaveImageTask; both branches skip the dialog when the activity is finishing,
		// since the result can arrive after the screen is closing.
		return new HttpPostHandler() {

			@Override
			public void onPostCompleted(String result) {
				// ダイアログ表示
				if (!isFinishing()) {
					Builder builder = new Builder();
					builder.setMessage(R.string.message_save_success);
					builder.setPositiveText(R.string.alert_btn_close);
					builder.create().show(getSupportFragmentManager(), MESSAGE_DIALOG_TAG);
				}
			}

			@Override
			public void onPostFailed(String result) {
				// ダイアログ表示
				if (!isFinishing()) {
					Builder builder = new Builder();
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setTitle(R.string.alert_title_error);
					builder.setMessage(R.string.message_save_error);
					builder.setPositiveText(R.string.alert_btn_close);
					builder.create().show(getSupportFragmentManager(), MESSAGE_DIALOG_TAG);
				}
			}
		};
	}

	/**
	 * Callback設定
	 */
	private Act1_CanvasView.Callbacks callbacks() {
		return new Act1_CanvasView.Callbacks() {

			@Override
			public void canvasState(Boolean b, int nUndo, int nRedo) {
				// b and the two counts are passed straight through; changeButtonState turns them
				// into the blank flag and icon alphas.
				changeButtonState(b, nUndo, nRedo);
			}

			// A WaitTask starts only when Utility.monitorHeap() returns true and no earlier task
			// is running; it waits num times 200 ms behind a spinner that cannot be cancelled, so
			// num 5 blocks for about one second.
			@Override
			public void taskRunning(int num) {
				// モニタリング
				if (Utility.monitorHeap()) {
					// タスクが未実行の場合
					if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
						// タスク実行
						mTask = new WaitTask().execute(num);
					}
				}
			}

			// A long press on the canvas toggles both menu bars, just as the menu key does.
			@Override
			public void onLongPress() {
				// メニュー制御
				changeMenuState();
			}

		};
	}

	/**
	 * メニューの状態変化
	 */
	private void changeMenuState() {
		// Both bars are always toggled together, so they stay in the same state.
		mavMenuBarTop.alpha();
		mavMenuBarBottom.alpha();
	}

	/**
	 * ボタンの状態を変化させる
	 * @param b
	 * @param nUndo
	 * @param nRedo
	 */
	private void changeButtonState(Boolean b, int nUndo, int nRedo) {

		// 白紙の場合
		if (b && nUndo == 0) {
			// The canvas counts as blank only when b is true and there are no undo steps; b true
			// with one undo step is not blank. Alpha 255 shows an item as usable and 50 dims it:
			// undo and redo follow their counts, and clear, save, share and post follow blank.
			blank = true;
		} else {
			blank = false;
		}

		// Undo
		mavMenuBarBottom.getItems(R.drawable.ic_menu_undo).setAlpha((nUndo > 0) ? 255 : 50);
		// Redo
		mavMenuBarBottom.getItems(R.drawable.ic_menu_redo).setAlpha((nRedo > 0) ? 255 : 50);
		// Delete
		mavMenuBarTop.getItems(R.drawable.ic_menu_clear).setAlpha((blank) ? 50 : 255);
		// Save
		mavMenuBarTop.getItems(R.drawable.ic_menu_save).setAlpha((blank) ? 50 : 255);
		// Share
		mavMenuBarTop.getItems(android.R.drawable.ic_menu_share).setAlpha((blank) ? 50 : 255);
		// Post
		mavMenuBarTop.getItems(android.R.drawable.ic_menu_upload).setAlpha((!blank) ? 255 : 50);

	}

	/* (非 Javadoc)
	 * @see jp.co.zalveza.mycustomviewlib.MyAlphaViewMenuBar.OnOptionsItemListener#onOptionsItemSelected(android.view.View)
	 */
	@Override
	public void onOptionsItemSelected(View view) {
		// The cases are the drawable ids that onCreate passed to addMenuL and addMenuR.
		switch (view.getId()) {

		// Clearing is refused on a blank canvas or while the canvas has a task running; otherwise
		// it only asks for confirmation.
		case R.drawable.ic_menu_clear:
			// 白紙の場合は終了
			if (blank) {
				return;
			}
			// 描画時も終了
			if (dsView.isTaskRunning()) {
				return;
			}

			// ダイアログを表示
			Builder builder = new Builder();
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.message_clear);
			builder.setMessage(R.string.message_delete_conf);
			builder.setPositiveText(R.string.alert_btn_clear_yes);
			builder.setNegativeText(R.string.alert_btn_clear_cancel);

			// The canvas is actually cleared in onDialogClicked, on the positive button.
			builder.create().show(getSupportFragmentManager(), CLEAR_DIALOG_TAG);
			break;

		// changeMode toggles the canvas mode and returns true in erase mode; the icon is swapped,
		// but the item is still addressed by ic_menu_edit.
		case android.R.drawable.ic_menu_edit:
			// 消去の場合
			boolean erase = dsView.changeMode();
			// アイコンの変更
			mavMenuBarBottom.changeItemImage(android.R.drawable.ic_menu_edit,
					(erase) ? R.drawable.ic_menu_erase : android.R.drawable.ic_menu_edit);
			break;

		case android.R.drawable.ic_menu_preferences:
			// The current indexes go out under "color" and "size", while onActivityResult reads
			// the answer back under "colorNo" and "sizeNo".
			Intent i = new Intent(this, Act101_ColorConfig.class);
			i.putExtra("color", colorNo);
			i.putExtra("size", sizeNo);
			startActivityForResult(i, CONFIG);

			break;

		// Undo and redo are ignored while the canvas reports a running task.
		case R.drawable.ic_menu_undo:
			// 描画時は終了
			if (dsView.isTaskRunning()) {
				return;
			}

			// undo()
			dsView.undo();
			break;

		case R.drawable.ic_menu_redo:
			// 描画時は終了
			if (dsView.isTaskRunning()) {
				return;
			}

			// redo()
			dsView.redo();

			break;

		case R.drawable.ic_menu_save:
			// 白紙の場合は終了
			if (blank) {
				return;
			}

			// Nothing is written here; SaveImageTask runs only when this dialog's positive button
			// is pressed.
			builder = new Builder();
			builder.setMessage(R.string.message_save);
			builder.setPositiveText(R.string.alert_btn_save_yes);
			builder.setNegativeText(R.string.alert_btn_cancel);
			builder.create().show(getSupportFragmentManager(), SAVE_DIALOG_TAG);

			break;

		case android.R.drawable.ic_menu_share:
			// 初期化時は終了
			if (blank) {
				return;
			}

			// Once the temporary PNG is written, it is offered to other apps as an image/png
			// stream through a chooser.
			temporaryFile(new HttpPostHandler() {

				@Override
				public void onPostCompleted(String result) {
					// Act選択
					Uri mailUri = Uri.fromFile(new File(getTemporaryFilePath()));

					// SEND
					Intent sendInt = new Intent(Intent.ACTION_SEND);
					sendInt.setType("image/png");
					sendInt.putExtra(Intent.EXTRA_STREAM, mailUri);
					// Marks the intent to start in a new task.
					sendInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// chooser
					try {
						// A null chooser title leaves the default title; if no activity can handle
						// the intent, the error is only logged.
						startActivity(Intent.createChooser(sendInt, null));
					} catch (ActivityNotFoundException e) {
						Log.e(TAG,"ファイル保存失敗");
					}
				}

				@Override
				public void onPostFailed(String result) {

					// ダイアログ表示
					if (!isFinishing()) {
						Builder builder = new Builder();
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						builder.setTitle(R.string.alert_title_error);
						// The failure text shown is whatever string the task reported, not a fixed
						// resource.
						builder.setMessage(result);
						builder.setPositiveText(R.string.alert_btn_close);
						builder.create().show(getSupportFragmentManager(), MESSAGE_DIALOG_TAG);
					}

				}

			});

			break;

		case android.R.drawable.ic_menu_upload:
			// 初期化時は終了
			if (blank) {
				return;
			}

			// Once the temporary PNG is written, the post screen gets its path under "filePath".
			temporaryFile(new HttpPostHandler() {

				@Override
				public void onPostCompleted(String result) {

					// 投稿画面へ遷移
					Intent i = new Intent(Act1_Canvas.this, Act3_Post.class);
					i.putExtra("filePath", getTemporaryFilePath());
					startActivity(i);

				}

				@Override
				public void onPostFailed(String result) {

					// ダイアログ表示
					if (!isFinishing()) {
						Builder builder = new Builder();
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						builder.setTitle(R.string.alert_title_error);
						builder.setMessage(result);
						builder.setPositiveText(R.string.alert_btn_close);
						builder.create().show(getSupportFragmentManager(), MESSAGE_DIALOG_TAG);
					}

				}

			});

			break;

		case android.R.drawable.ic_menu_help:
			i = new Intent(this, Act2_Help.class);
			// The help screen is told which image to show through the "res" extra.
			i.putExtra("res", R.drawable.act1_help);
			startActivity(i);
			break;

		default:
			break;
		}

	}

	/**
	 * Lets a held menu key toggle the bars once: repeated ACTION_DOWN events are consumed without
	 * toggling until an ACTION_UP sets this back to true.
	 */
	boolean keyFlg = true;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {

			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

				// Back is always consumed here; the screen closes only when the confirm dialog's
				// positive button is pressed.
				Builder builder = new Builder();
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.message_finish);
				builder.setMessage(R.string.message_delete_conf);
				builder.setPositiveText(R.string.alert_btn_yes);
				builder.setNegativeText(R.string.alert_btn_cancel);
				builder.create().show(getSupportFragmentManager(), BACK_DIALOG_TAG);
				return true;

			}

			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				if (keyFlg) {
					changeMenuState();
				}
				keyFlg = false;
				return true;
			}

		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			keyFlg = true;
		}

		// Other keys and all key-up events go through the normal dispatch.
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 処理後の結果を受け取る
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CONFIG) {
			if (resultCode == Activity.RESULT_OK) {
				// If the extras are missing, the defaults are 0 and 2; the indexes are used
				// directly, so they must lie within the colors and size arrays.
				colorNo = data.getIntExtra("colorNo", 0);
				sizeNo = data.getIntExtra("sizeNo", 2);
				dsView.setBrush(colors.getColor(colorNo, 0), size[sizeNo]);

				// モニタリング
				Utility.monitorHeap();
			}
		}
	}

	/**
	 * 終了時
	 */
	@Override
	protected void onDestroy() {
		// Shuts down the canvas, both bars and then the ad view, clearing its clients before
		// destroy and dropping the reference.
		super.onDestroy();
		dsView.destroy();
		mavMenuBarTop.destroy();
		mavMenuBarBottom.destroy();

		// 広告の削除
		ads.stopLoading();
		ads.setWebChromeClient(null);
		ads.setWebViewClient(null);
		unregisterForContextMenu(ads);

		ads.destroy();
		ads = null;
	}

	/**
	 * 生成時
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act1_canvas);

		// 広告
		setAds();

		// 描画View取得
		dsCanvas = (LinearLayout) findViewById(R.id.act1_canvas);

		// 描画キャンバス取得
		dsView = new Act1_CanvasView(this, callbacks());
		dsCanvas.addView(dsView);

		// 描画色と太さの配列を設定
		colors = getResources().obtainTypedArray(R.array.colors);
		// Both arrays must be loaded before setBrush below, because it reads from them through
		// colorNo and sizeNo.
		size = getResources().getIntArray(R.array.size);
		dsView.setBrush(colors.getColor(colorNo, 0), size[sizeNo]);

		// タイトルバー上部
		mavMenuBarTop = (MyAlphaViewMenuBar) findViewById(R.id.act1_my_alphaview_menubar_top);
		// Items added to a bar are given this activity as their listener.
		mavMenuBarTop.setOnOptionsItemListener(this);
		// 左
		mavMenuBarTop.addMenuL(R.drawable.ic_menu_clear, R.string.help_act1_clear);
		// 右
		mavMenuBarTop.addMenuR(R.drawable.ic_menu_save, R.string.help_act1_save);
		mavMenuBarTop.addMenuR(android.R.drawable.ic_menu_share, R.string.help_act1_share);
		mavMenuBarTop.addMenuR(android.R.drawable.ic_menu_upload, R.string.help_act1_upload);
		// The help item is added without a label resource.
		mavMenuBarTop.addMenuR(android.R.drawable.ic_menu_help);

		// タイトルバー下部
		mavMenuBarBottom = (MyAlphaViewMenuBar) findViewById(R.id.act1_my_alphaview_menubar_bottom);
		mavMenuBarBottom.setOnOptionsItemListener(this);
		// 左
		mavMenuBarBottom.addMenuL(android.R.drawable.ic_menu_preferences, R.string.help_act1_colorconfig);
		// 右
		mavMenuBarBottom.addMenuR(android.R.drawable.ic_menu_edit, R.string.help_act1_brush);
		mavMenuBarBottom.addMenuR(R.drawable.ic_menu_undo, R.string.help_act1_undo);
		mavMenuBarBottom.addMenuR(R.drawable.ic_menu_redo, R.string.help_act1_redo);

		// バックアップ
		File f = getFileStreamPath(getString(R.string.filename_backup));
		// A backup file still in private storage is taken to mean the last session ended
		// abnormally, so the user is offered a restore through BackupTask.
		if (f.exists()) {
			Builder builder = new Builder();
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.alert_title_abnormal_termination);
			builder.setMessage(R.string.message_abnormal_termination);
			builder.setPositiveText(R.string.alert_btn_yes);
			builder.setNegativeText(R.string.alert_btn_cancel);
			builder.create().show(getSupportFragmentManager(), BACKUP_DIALOG_TAG);
		}
	}

	/**
	 * Chooses the action by dialog tag and then by button; negative and any other button do
	 * nothing.
	 */
	@Override
	public void onDialogClicked(String tag, Bundle arg, int which, boolean isChecked) {

		// Clear dialog
		if (tag.equals(CLEAR_DIALOG_TAG)) {

			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				dsView.clearCanvas();
				break;

			case DialogInterface.BUTTON_NEGATIVE:
			default:
				break;
			}

			// Save dialog
		} else if (tag.equals(SAVE_DIALOG_TAG)) {

			switch (which) {
			case DialogInterface.BUTTON_POSITIVE: // SAVE
				// The subclass supplies the canvas bitmap and a name made of DSfA_, then
				// yyyyMMdd_HHmmss from the current time, then .png; results come back through
				// dlHandler.
				new SaveImageTask(this, dlHandler()) {

					@Override
					protected Bitmap getSaveBitmap() {
						return dsView.getSaveBitmap();
					}

					@Override
					protected String getFileName() {
						SimpleDateFormat df = new SimpleDateFormat("'DSfA'_yyyyMMdd_HHmmss'.png'");
						return df.format(new Date(System.currentTimeMillis()));
					}
				}.execute();
				break;
			case DialogInterface.BUTTON_NEGATIVE: // NOT SAVE
			default:
				break;
			}

			// Backup dialog
		} else if (tag.equals(BACKUP_DIALOG_TAG)) {

			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Loads the backup image off the UI thread and restores it onto the canvas.
				new BackupTask().execute();
				break;

			case DialogInterface.BUTTON_NEGATIVE:
			default:
				break;
			}

		} else if (tag.equals(BACK_DIALOG_TAG)) {

			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:

				// 一時ファイルを削除
				File f = new File(getTemporaryFilePath());
				// Removes the temporary share file and the backup before finishing, so a normal
				// exit leaves no backup to offer next time.
				if (f.exists()) {
					f.delete();
					Log.d(TAG, "一時ファイル削除");
				}
				// バックアップを削除
				String fName = getString(R.string.filename_backup);
				if (getFileStreamPath(fName).exists()) {
					deleteFile(fName);
					Log.d(TAG, "バックアップ削除");
				}

				finish();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
			default:
				break;
			}
		}

	}

	/**
	 * Cancelling any dialog does nothing, the same as its negative button.
	 */
	@Override
	public void onDialogCancelled(String tag, Bundle args) {
	}

	/**
	 * 非同期タスク
	 */
	public class WaitTask extends AsyncTask<Integer, Void, Void> {

		/**
		 * The spinner is created in onPreExecute and dismissed in onPostExecute, both on the UI
		 * thread.
		 */
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(Act1_Canvas.this);
			dialog.setMessage(getString(R.string.message_progress_wait));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Integer... param) {
			try {
				// Sleeps param[0] times 200 ms; if the sleep is interrupted, the trace is printed
				// and the task finishes early.
				Thread.sleep(param[0] * 200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			// Requests garbage collection once the wait is over.
			System.gc();
		}
	}

	/**
	 * バックアップタスク
	 */
	public class BackupTask extends AsyncTask<Void, Void, Void> {

		ProgressDialog dialog;

		/**
		 * Stays null if reading or decoding fails, and onPostExecute then leaves the canvas
		 * unchanged.
		 */
		Bitmap mBitmap = null;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(Act1_Canvas.this);
			dialog.setMessage(getString(R.string.message_progress_load));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... param) {
			try {
				// Reads the backup from app-private storage by the same resource file name that
				// onCreate checks.
				InputStream is = openFileInput(getString(R.string.filename_backup));
				mBitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();

			// The canvas is restored only when decoding produced a bitmap.
			if (mBitmap != null) {
				dsView.restore(mBitmap);
			}
		}
	}

}
