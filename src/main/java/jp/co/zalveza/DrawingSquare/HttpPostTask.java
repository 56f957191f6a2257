package jp.co.zalveza.DrawingSquare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Http Postを行うAsyncTask. 他スレッドでAsyncTaskを実行して処理を行う
 */
public class HttpPostTask extends AsyncTask<Void,Void,Void>{

    /**
     * AsyncTaskのname.
     * AsyncTask name.
     */
    private static final String TAG = "HttpPostTask";

    /**
     * 各種要求元アクティビティ.
     * Each request source activity.
     */
    private Activity parentActivity;

    /**
     * 送信中に表示するプログレスダイアログ.
     * Progress dialog shown while posting.
     */
    private  ProgressDialog dialog;

    /**
     * POST対象となるURL
     * POST to be the target URL
     */
    private String postUrl;

    /**
     * ダイアログに表示するメッセージ
     * Message to be displayed on the dialog
     */
    private String dialogMessage;

    /**
      * URLパラメタ情報を保持するMultipartEntity
     * MultipartEntity holding the URL parameter information
     */
    private MultipartEntity entity;

    /**
     * POST終了後に呼び出し元へ依頼を行うためのHandler
     * Handler for performing request to the caller after the post ends
     */
    private Handler uiHandler;

    /**
     * レスポンスハンドラ
     * Response handler.
     */
    private ResponseHandler<Void> responseHandler;

    /**
     * 返ってきたレスポンスメッセージの文字コード
     * Character encoding of the response message returned
     */
    private static final String RESPONSE_ENCODE = "UTF-8";

    /**
     * レスポンスメッセージを格納する変数
     * Variable that stores the response message
     */
    private String httpRetMsg;

    /**
     * Httpエラーが発生した場合のエラーメッセージを格納する変数
     * Variables for storing error messages in case of Http error occurs
     */
    private String httpErrMsg;

    /*
     * コンストラクタ
     * constructor
     */
    public HttpPostTask(Activity parentActivity, String postUrl,
                        MultipartEntity entity, Handler uiHandler, String dialogMessage) {
        this.parentActivity = parentActivity;
        this.postUrl = postUrl;
        this.entity = entity;
        this.uiHandler = uiHandler;
        this.dialogMessage = dialogMessage;
        this.httpErrMsg = null;
        this.httpRetMsg = null;
    }

    /**
     * タスクの初期化処理
     * Initialization process of the task
     */
    @Override
    protected void onPreExecute() {
        // プログレスダイアログの作成 ～ 実行
        dialog = new ProgressDialog(parentActivity);
        dialog.setMessage(dialogMessage);
        dialog.show();

        // レスポンスハンドラ内でレスポンスコードにより処理を分ける
        responseHandler = new ResponseHandler<Void>() {

            @Override
            public Void handleResponse(HttpResponse response) throws IOException {
                Log.d(TAG, "レスポンスコード：" + response.getStatusLine().getStatusCode());

                // Only 200 stores a body. Every other status sets httpErrMsg, which makes
                // onPostExecute report failure.
                switch (response.getStatusLine().getStatusCode()) {
                    case HttpStatus.SC_OK:
                        // Http Postの送信に成功＋正常なレスポンスが得られた場合
                        Log.d(TAG, "レスポンス取得に成功");
                        httpRetMsg = EntityUtils.toString(response.getEntity(), RESPONSE_ENCODE);
                        break;
                    case HttpStatus.SC_NOT_FOUND:
                        // 送信先が存在しない場合
                        Log.d(TAG, "存在しない");
                        httpErrMsg = parentActivity.getString(R.string.message_error_sc_notfound);
                        break;
                    default:
                        // その他のエラーが発生した場合
                        Log.d(TAG, "通信エラー");
                        httpErrMsg = parentActivity.getString(R.string.message_error_sc);
                        break;
                }

                // The result goes through the httpRetMsg and httpErrMsg fields, not the return
                // value.
                return null;
            }
        };
    }

    /**
     * POSTの実行
     * Execution of POST
     */
    @Override
    protected Void doInBackground(Void... params) {
        Log.d(TAG, "postします");
        HttpPost post;
        URI url;

        try {
            // URIのインスタンス生成～設定
            url = new URI(postUrl);
            Log.d(TAG, "URLはOK");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            // No request is sent, but onPostExecute still runs and reports this message as a
            // failure.
            httpErrMsg = parentActivity.getString(R.string.message_exception_uri_syntax);
            return null;
        }
        post = new HttpPost(url);

        post.setEntity(entity);

        // Http Postの実行
        HttpClient httpClient = new DefaultHttpClient();
        Log.d(TAG, "POST開始");
        try {
            httpClient.execute(post, responseHandler);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            httpErrMsg = parentActivity.getString(R.string.message_exception_client_protocol);
        } catch (IOException e) {
            e.printStackTrace();
            httpErrMsg = parentActivity.getString(R.string.message_exception_io);
        }
        // This runs after success and after both caught exceptions.
        httpClient.getConnectionManager().shutdown();

        return null;
    }

    /**
     * Activity側へのレスポンスメッセージの返信
     * Return of response message to the Activity
     */
    @Override
    protected void onPostExecute(Void result) {
        // onPostExecute runs on the UI thread, so the dialog is dismissed before the caller is
        // notified.
        dialog.dismiss();

        // Activity側へ結果を返すためのMessageを生成
        Message message = new Message();
        Bundle bundle = new Bundle();
        // Any recorded error wins; success means only that no error message was set.
        if (httpErrMsg != null) {
            bundle.putBoolean("httpPostSuccess", false);
            // 送信に失敗した場合のエラーメッセージ
            bundle.putString("httpResponse", httpErrMsg);
        } else {
            bundle.putBoolean("httpPostSuccess", true);
            // 送信に成功した場合のレスポンスメッセージ
            bundle.putString("httpResponse", httpRetMsg);
        }
        message.setData(bundle);

        // handleMessage runs on the thread of uiHandler's Looper.
        uiHandler.sendMessage(message);
    }
}
