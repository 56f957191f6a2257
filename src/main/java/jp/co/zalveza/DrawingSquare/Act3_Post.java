/*
 * An upload screen takes an image file path from the "filePath" intent extra and shows a reduced
 * thumbnail of it. The action bar's post item opens a yes/cancel dialog tagged POST_DIALOG_TAG. On
 * yes, the comment, pen name and tag fields go with the file to POST_URI as a multipart form
 * through HttpPostTask. The server's result string is turned into a message shown in a close-only
 * dialog tagged MESSAGE_DIALOG_TAG. Two text links open pages in a browser.
 */
package jp.co.zalveza.DrawingSquare;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * イメージアップロード用Activity
 */
public class Act3_Post extends SherlockFragmentActivity
								implements View.OnClickListener, 
								MyDialogFragment.Callbacks {
	private static final String TAG = "Act3_Post";				//デバッグ用タグ
	private static final String POST_DIALOG_TAG = "post_dialog";	//ポストダイアログタグ
	private static final String MESSAGE_DIALOG_TAG = "message_dialog";	//メッセージダイアログタグ
	/**
	 * Sent as the DEVICE part of every upload.
	 */
	private static final String DEVICE = "2";					//デバイスコード
	private static final String POST_ENCODE = "UTF-8";			//エンコード仕様
	/**
	 * Target of every upload made by postDS.
	 */
	private static final String POST_URI = "http://upload.example/oekaki_hiroba-system/item_newCategory2.php";	//アップロードURI

	/**
	 * Set once in onCreate; used both for the thumbnail and for the IMG file part.
	 */
	private String temporaryFilePath;	//一時ファイルパス

	private TextView twitter;
	private TextView agreement;

	//########################################################
	//	初　期　化　処　理
	//########################################################
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before setContentView so the layout inflates with this theme.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		//レイアウトセット
		setContentView(R.layout.act3_post);

	    //サムネイル用生成
		temporaryFilePath = getIntent().getStringExtra("filePath");

	    ActionBar mActionBar = getSupportActionBar();
	    mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	    mActionBar.setDisplayHomeAsUpEnabled(true);

	    setThumbnail();

	    twitter = (TextView)findViewById(R.id.act3_twitter);
	    twitter.setOnClickListener(this);
	    agreement = (TextView)findViewById(R.id.act3_agreement);
	    agreement.setOnClickListener(this);
	}

	//サムネ画像生成処理
	private void setThumbnail(){
		// 画像読み込み処理
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 4 decodes a quarter of the width and height, so an 800x1200 image
		// becomes 200x300.
		options.inSampleSize = 4;
		//調整処理
		Bitmap thumbBmp = BitmapFactory.decodeFile(temporaryFilePath, options);
		//ビュー生成処理
	    ImageView thumbView = (ImageView)findViewById(R.id.act3_thumb);
	    // decodeFile yields null when the file cannot be decoded.
	    thumbView.setImageBitmap(thumbBmp);
	}

    // ActionBarにメニューを設置（独自XMLですよ）
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
      getSupportMenuInflater().inflate(R.menu.act3_post_in_menu, menu);
      return true;
    }

  // ActionBarのアイコンがタッチされたときに呼び出される
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      // True for home and post; any other item is left to the superclass.
      boolean handled = true;
      int id = item.getItemId();
      if (id == android.R.id.home) {
          //戻るが選択された場合の処理
    	  finish();
      }else if(id == R.id.action_post_act3_post_in_menu){
          //ダイアログ生成・表示　（YesNo）
          Bundle b = new Bundle();
          MyDialogFragment.Builder builder = new MyDialogFragment.Builder();
          builder.setMessage(R.string.message_post);
          builder.setPositiveText(R.string.alert_btn_yes);
          builder.setNegativeText(R.string.alert_btn_cancel);
          // The empty bundle comes back as args in onDialogClicked and is not read there.
          builder.setParams(b);
          builder.create().show(getSupportFragmentManager(), POST_DIALOG_TAG);
      } else {
          handled = super.onOptionsItemSelected(item);
      }
      return handled;
  }

  // ダイアログが選択された場合に呼び出されるリスナー
  public void onDialogClicked(String tag, Bundle args, int which, boolean isChecked){
	  // The post confirmation and the message dialogs share this callback, and only the post tag
	  // triggers any action.
	  if(tag.equals(POST_DIALOG_TAG)){
		  //アップロード開始
		  switch(which){
		  	// Only the positive button uploads; any other button does nothing.
		  	case DialogInterface.BUTTON_POSITIVE:
	            //ポスト処理実施
		  		//テキスト情報の取得
			      EditText etComment = (EditText)findViewById(R.id.act3_comment);
			      EditText etPenName = (EditText)findViewById(R.id.act3_pen_name);
			      EditText etTag = (EditText)findViewById(R.id.act3_tag);
			      
			      String comment = etComment.getText().toString();
			      String penName = etPenName.getText().toString();
			      String tags = etTag.getText().toString();
			      
			      // The comment field is passed as the title and sent as the TITLE part.
			      postDS(comment, penName, tags);
	            break;
		  }
	  }
  }

    // ダイアログがキャンセルされた場合に呼び出されるリスナー
  public void onDialogCancelled(String tag, Bundle args){		
  }

  //ポスト処理
  private void postDS(String title, String penName, String tag) {
    //マルチパートオブジェクト作成
      MultipartEntity multipart = new MultipartEntity();

      // The StringBody constructors declare UnsupportedEncodingException; if one is thrown,
      // nothing is sent and an error dialog names the exception.
      try {
    	//各種パラメーター追加
			multipart.addPart("TITLE", new StringBody(title, Charset.forName(POST_ENCODE)));
			multipart.addPart("PN", new StringBody(penName, Charset.forName(POST_ENCODE)));
			multipart.addPart("TAG", new StringBody(tag, Charset.forName(POST_ENCODE)));
			// CATEGORY and DEVICE use StringBody without a charset; both are fixed ASCII values.
			multipart.addPart("CATEGORY", new StringBody("0"));
			multipart.addPart("DEVICE", new StringBody(DEVICE));
	        //画像追加
	        multipart.addPart("IMG", new FileBody(new File(temporaryFilePath), "image/PNG"));
	        // HttpのPost処理（マルチパート化したエンティティを含む）
	    	HttpPostTask mPostTask = new HttpPostTask(this, POST_URI, multipart, postHandler(), getString(R.string.message_progress_post));
	        //非同期実行
	        mPostTask.execute();
      } catch (UnsupportedEncodingException e) {
  		// エラー
    	e.printStackTrace();
      	// Shown under MESSAGE_DIALOG_TAG, so clicking it runs no action in onDialogClicked.
      	Bundle b = new Bundle();
          MyDialogFragment.Builder builder = new MyDialogFragment.Builder();
          builder.setIcon(android.R.drawable.ic_dialog_alert);
          builder.setTitle(R.string.alert_title_error);
          builder.setMessage(getString(R.string.message_error_post,"UnsupportedEncodingException"));
          builder.setPositiveText(R.string.alert_btn_close);
          builder.setParams(b);
          builder.create().show(getSupportFragmentManager(), MESSAGE_DIALOG_TAG);
  	}
  }

  // HTTP-POST クラスで実行されるコールバック設定
  private HttpPostHandler postHandler() {
	  // Both outcomes show the same close-only dialog, and only the text from postMessage differs.
	  return new HttpPostHandler() {
		  public void onPostCompleted(String result) {
			  //結果ダイアログ生成
			  if(!isFinishing()){
				  // Nothing is shown if the activity is already finishing when the post returns.
				  Bundle b = new Bundle();
				  MyDialogFragment.Builder builder = new MyDialogFragment.Builder();
				  builder.setMessage(postMessage(result));
				  builder.setPositiveText(R.string.alert_btn_close);
				  builder.setParams(b);
				  builder.create().show(getSupportFragmentManager(), MESSAGE_DIALOG_TAG);
			  }
		  }
		  public void onPostFailed(String result) {
			  //結果ダイアログ生成
			  if(!isFinishing()){
				  Bundle b = new Bundle();
				  MyDialogFragment.Builder builder = new MyDialogFragment.Builder();
				  builder.setMessage(postMessage(result));
				  builder.setPositiveText(R.string.alert_btn_close);
				  builder.setParams(b);
				  builder.create().show(getSupportFragmentManager(), MESSAGE_DIALOG_TAG);
			  }
		  }
	  };
  }

  //アップロード結果でメッセージを生成
  private String postMessage(String result){
	  String retMessage = "";
	  // Matching is exact and case-sensitive; any other value, including null, gives the error
	  // message.
	  if("OK".equals(result)){
		  retMessage = getString(R.string.message_post_success);
	  }else if("CHECKING".equals(result)){
		  retMessage = getString(R.string.message_post_check);
	  }else{
		  retMessage = getString(R.string.message_post_error);
	  }
	  return retMessage;
  }

@Override
public void onClick(View v) {
	// Each link opens the URL from its string resource with ACTION_VIEW.
	switch(v.getId()){
		case R.id.act3_twitter:
			Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse(getString(R.string.url_twitter)));
				startActivity(i);
			break;
		case R.id.act3_agreement:
			Intent i2 = new Intent(Intent.ACTION_VIEW,
					Uri.parse(getString(R.string.url_agreement)));
				startActivity(i2);
			break;
	}
}
}
