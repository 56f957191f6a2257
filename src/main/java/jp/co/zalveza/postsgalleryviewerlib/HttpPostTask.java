/*
 * Sends form data by HTTP POST on a background thread while a ProgressDialog is shown, then
 * reports the outcome to a Handler as a Message whose Bundle HttpPostHandler reads. onPreExecute
 * shows the dialog and builds a ResponseHandler that stores either the body or an error text in
 * fields; doInBackground builds and runs the request; onPostExecute or onCancelled then packs
 * those fields into the message. The task registers itself as the dialog's cancel listener,
 * leaving onCancel to subclasses.
 */
package jp.co.zalveza.postsgalleryviewerlib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * サーバーにデータを送信するクラス
 * ダイアログのキャンセル処理（onCancel）はサブクラスで実装する必要あり
 *
 */
public abstract class HttpPostTask extends AsyncTask<Void, Void, Void> implements DialogInterface.OnCancelListener {
	private static final String TAG = "HttpPostTask";

	private static final String RESPONSE_ENCODE = "UTF-8";
	private Context context;

	private String postUrl;
	private List<NameValuePair> entity;

	private String dialogMessage;

	private ProgressDialog dialog;
	private Handler uiHandler;

	/**
	 * Set only when doInBackground sees a cancellation request before sending; it is passed on in
	 * the cancel message.
	 */
	private Boolean isCancelled = false;

	/**
	 * Non-null marks failure and takes precedence over httpRetMsg in onPostExecute; written on the
	 * worker thread, read on the UI thread after doInBackground returns.
	 */
	private String httpErrMsg;
	/**
	 * Holds the response body only for a 200 status.
	 */
	private String httpRetMsg;
	/**
	 * Built in onPreExecute so it exists before doInBackground passes it to the client.
	 */
	private ResponseHandler<Void> responseHandler;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param url POSTのURL
	 * @param entity POSTのデータリスト
	 * @param uiHandler このイベントを受信するHandler
	 * @param dialogMessage ダイアログに表示するメッセージ
	 */
	public HttpPostTask(Context context, String url, List<NameValuePair> entity, Handler uiHandler, String dialogMessage) {
		this.context = context;
		this.postUrl = url;
		this.entity = entity;
		this.uiHandler = uiHandler;
		this.dialogMessage = dialogMessage;
		this.httpErrMsg = null;
		this.httpRetMsg = null;
	}

	/**
	 * Task開始処理
	 */
	@Override
    protected void onPreExecute(){
        dialog = new ProgressDialog(context);
        dialog.setMessage(this.dialogMessage);
        // Cancelling the dialog calls this task's onCancel, which a subclass must supply.
        dialog.setOnCancelListener(this);
        dialog.show();

        // サーバーレスポンス処理
        this.responseHandler = new ResponseHandler<Void>() {
        	@Override
			public Void handleResponse(HttpResponse response) throws IOException {
        		Log.d(TAG, "レスポンスコード：" + response.getStatusLine().getStatusCode());

        		// Only 200 keeps the body; 404 gets its own localised text and every other status
        		// a generic one, so any non-200 reply ends as a failure.
        		switch (response.getStatusLine().getStatusCode()) {
        		case HttpStatus.SC_OK:
        			Log.d(TAG, "レスポンス取得に成功");
        			// UTF-8 is the fallback used when the entity declares no charset.
        			HttpPostTask.this.httpRetMsg = EntityUtils.toString(response.getEntity(), RESPONSE_ENCODE);
        			break;

        		case HttpStatus.SC_NOT_FOUND:
        			Log.d(TAG, "存在しない");
        			HttpPostTask.this.httpErrMsg = context.getString(R.string.pgv_message_error_sc_notfound);
        			break;

        		default:
        			Log.d(TAG, "通信エラー");
        			HttpPostTask.this.httpErrMsg = context.getString(R.string.pgv_message_error_sc);
        			break;
        		}
        		return null;
			}
		};
    }


	/**
	 * Task処理
	 */
	@Override
	protected Void doInBackground(Void... unused) {
		Log.d(TAG, "postします");

		// POST送信
		HttpPost post;
		try {
			// A malformed URL ends the task early with an error text naming the exception type;
			// onPostExecute still runs and reports failure.
			post = new HttpPost(new URI(this.postUrl));
			Log.d(TAG, "URLはOK");
		} catch (URISyntaxException e) {
			e.printStackTrace();
			this.httpErrMsg = context.getString(R.string.pgv_message_exception, "URISyntaxException");
			return null;
		}
		try {
			// The pairs are sent form-encoded; an encoding failure ends the task the same way as a
			// bad URL.
			post.setEntity(new UrlEncodedFormEntity(this.entity));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			this.httpErrMsg = context.getString(R.string.pgv_message_exception, "UnsupportedEncodingException");
			return null;
		}
		// Cancellation is checked only here, before the request is sent; once execute starts, this
		// method does not check again.
		if (this.isCancelled()) {
			Log.d(TAG, "Taskキャンセル成立");
			this.isCancelled = true;
		}
		else {
			HttpClient client = new DefaultHttpClient();
			Log.d(TAG, "POST開始");
			// A client exception replaces any text the response handler may have set with one
			// naming the exception type.
			try {
				// レスポンス処理
				client.execute(post, this.responseHandler);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				this.httpErrMsg = context.getString(R.string.pgv_message_exception, "ClientProtocolException");
			} catch (IOException e) {
				e.printStackTrace();
				this.httpErrMsg = context.getString(R.string.pgv_message_exception, "IOException");
			}
			// 接続を断つ
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Task終了処理（UIスレッド）
	 */
	@Override
	protected void onPostExecute(Void unused){
		// AsyncTask calls this only for a task that was not cancelled; a cancelled task goes to
		// onCancelled instead.
		dialog.dismiss();

		Message message = new Message();
		Bundle bundle = new Bundle();

    	// Code 2 marks failure and 0 success, matching the branches in HttpPostHandler; code 1 is
    	// sent only from onCancelled.
    	if(this.httpErrMsg != null) {
    		// エラーメッセージ設定
    		bundle.putInt("httpPostResult",2);
    		// パラメータ取得
    		bundle.putString("httpResponse", this.httpErrMsg);
    	}
    	else {
    		// 正常終了時の処理
    		bundle.putInt("httpPostResult",0);
    		// パラメータ取得
    		bundle.putString("httpResponse",this.httpRetMsg);
    	}
		message.setData(bundle);
		uiHandler.sendMessage(message);
    }

    /**
     * キャンセル処理（UIスレッド）
     */
    @Override
    protected void onCancelled() {
    	Log.d(TAG, "Taskキャンセル");

    	// The dialog may already be closed, for example when the user cancelled it, so it is
    	// dismissed only while still showing.
    	if (dialog.isShowing()) {
    		dialog.dismiss();
    	}
    	Message message = new Message();
		Bundle bundle = new Bundle();
    	bundle.putInt("httpPostResult",1);
    	// A fixed text is sent because HttpPostHandler reads httpResponse on every message, even
    	// when it goes down the cancel path.
    	bundle.putString("httpResponse","Cancel");
    	// True only if doInBackground itself observed the cancellation before sending; otherwise
    	// the stored false is sent.
    	bundle.putBoolean("isCancelled",isCancelled);
    	message.setData(bundle);
    	this.uiHandler.sendMessage(message);
    }
}
