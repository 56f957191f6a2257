/*
 * Receives the result messages that HttpPostTask sends and routes each to one of three abstract
 * callbacks a subclass implements. The Bundle value under httpPostResult selects the route: 0
 * passes the response body to onPostCompleted, 1 passes the isCancelled flag to onPostCancelled,
 * and any other value passes the error text to onPostFailed.
 */
package jp.co.zalveza.postsgalleryviewerlib;

import android.os.Handler;
import android.os.Message;

/**
 * HTTP POST用ハンドラー
 *
 */
public abstract class HttpPostHandler extends Handler  {
	
	/**
	 * 処理を記述
	 */
    @Override
    public void handleMessage(Message msg){
        // Taskから送信されるMessageをもとに結果を振り分ける
    	int result = msg.getData().getInt("httpPostResult");
        // httpResponse is read before branching, so every message must carry a non-null
        // httpResponse value, the cancel message included.
        String response = msg.getData().get("httpResponse").toString();
        if(result == 0 ) {
        	// 正常処理
        	onPostCompleted(response);
        } else if(result == 1) {
        	// キャンセル
        	onPostCancelled(msg.getData().getBoolean("isCancelled"));
        } else {
        	// エラー
        	onPostFailed(response);
        }

    }
    
    /**
     * 正常処理時の処理を記述
     * @param msg
     */
    abstract public void onPostCompleted(String msg);
    /**
     * キャンセル時の処理を記述
     * @param msg
     */
    abstract public void onPostCancelled(Boolean msg);
    /**
     * エラー時の処理を記述
     * @param msg
     */
    abstract public void onPostFailed(String msg);
}
