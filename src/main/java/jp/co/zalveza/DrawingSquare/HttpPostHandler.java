/*
 * Routes the result of a background HTTP POST back to the caller: handleMessage reads the success
 * flag and text from the message bundle, then calls onPostCompleted or onPostFailed, which
 * subclasses implement.
 */
package jp.co.zalveza.DrawingSquare;

import android.os.Handler;
import android.os.Message;

/**
 * Http Postを終了した後、呼び出し元のActivityに対する依頼を行うための抽象クラス.
 * 呼び出し元部分でPostの処理結果をもとにした後続処理を記述する.
 */
public abstract class HttpPostHandler extends Handler {

    /**
     * Http Postが成功したときに呼び出される.
     * @param response レスポンスメッセージ
     */
    public abstract void onPostCompleted(String response);

    /**
     * Http Postが失敗したときに呼び出される.
     * @param response レスポンスメッセージ
     */
    public abstract void onPostFailed(String response);

    /**
     * バッググラウンド処理完了後、このメソッドから各処理を呼び出す.
     * @param msg Post処理から受け取るメッセージ（レスポンスメッセージ）
     */
    @Override
    public void handleMessage(Message msg) {
        boolean isPostSuccess = msg.getData().getBoolean("httpPostSuccess");
        // A missing success flag reads as false, but the httpResponse value must be present, since
        // toString is called on it.
        String httpResponse = msg.getData().get("httpResponse").toString();
        if (isPostSuccess) {
            this.onPostCompleted(httpResponse);
        } else {
            this.onPostFailed(httpResponse);
        }
    }
}
