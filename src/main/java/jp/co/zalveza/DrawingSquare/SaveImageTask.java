/*
 * Saves a bitmap supplied by a subclass as a PNG in the device's media store on a background
 * thread, with a progress dialog on the parent activity meanwhile. doInBackground creates the
 * GROUP_DIR/APP_DIR folder under external storage, registers an image row pointing at a file
 * there, and writes the PNG through the content resolver; a failure leaves a message in
 * httpErrMsg. onPostExecute then dismisses the dialog and posts the outcome to the UI handler.
 */
package jp.co.zalveza.DrawingSquare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 画像のセーブ実行用バックグラウンドタスククラス
 -------------------------------------------------------------------------------------- */
public abstract class SaveImageTask extends AsyncTask<Void, Void, Void> {
    
    private final static String TAG = "SaveImageTask";
    
    private Activity parentActivity;
    private Handler uiHandler;
    private String httpErrMsg;
    private String httpRetMsg;
    private static final String GROUP_DIR = "jp.co.zalveza";
    private static final String APP_DIR = "DrawingSquare";
    private ProgressDialog dialog;
    
    // Constructor
    public SaveImageTask(Activity parentActivity, Handler handler){
        this.parentActivity = parentActivity;
        this.uiHandler = handler;
        this.httpErrMsg = null;
        this.httpRetMsg = null;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the background work, so the dialog is up before saving
        // starts and is dismissed in onPostExecute.
        this.dialog = new ProgressDialog(this.parentActivity);
        this.dialog.setMessage(
                this.parentActivity.
                getString(R.string.message_progress_save)
            );
        this.dialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.d(TAG, "saveします");
        OutputStream out = null;

        // Both abstract methods are called from doInBackground, so they run on the background
        // thread, not the UI thread.
        Bitmap saveBmp = getSaveBitmap();
                
        File rootFolder = new File(Environment.getExternalStorageDirectory(),GROUP_DIR);
        //フォルダがない場合は作成する
        if( !rootFolder.exists() ){
            // mkdir creates only one level, which is why the group folder is made before the app
            // folder; a failure ends the task with the mkdir error message.
            if( !rootFolder.mkdir() ){
                this.httpErrMsg = this.parentActivity.getString(R.string.message_error_mkdir);
                return null;
            }
        }
        File folder = new File(rootFolder,APP_DIR);
        //フォルダがない場合は作成する
        if( !folder.exists() ){
            if( !folder.mkdir() ){
                this.httpErrMsg = this.parentActivity.getString(R.string.message_error_mkdir);
                return null;
            }
        }
        
        String filename = getFileName();
        String fname = folder+File.separator+filename;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // DATA holds the full file path inside the app folder, while TITLE and DISPLAY_NAME both
        // use the subclass's file name.
        values.put(MediaStore.Images.Media.DATA, fname);
        values.put(MediaStore.Images.Media.TITLE,filename);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        
        // The returned Uri names the new media row; the PNG bytes are written to it through the
        // content resolver rather than by opening the file directly.
        Uri baseUri = parentActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        
        //ContentProvider経由で画像データ保存のためにStreamを取得する。
        try {
            out = parentActivity.getContentResolver().openOutputStream(baseUri);
            // PNG is lossless, so the quality value 100 has no effect.
            saveBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            // Closing commits the bytes, so a failed close is a save error too.
            out.close();
            // The bitmap is recycled only after a successful write, and cannot be drawn
            // afterwards.
            saveBmp.recycle();
          this.httpRetMsg = this.parentActivity.getString(R.string.message_save_success);
        } catch (Exception e) {
            Log.e(TAG, "ファイル保存失敗");
          this.httpErrMsg = this.parentActivity.getString(R.string.message_save_error);
        } finally {
            try {
                // Closing again after a successful close has no effect.
                if (out != null) out.close();
            } catch (IOException e) {
                Log.e(TAG, "closeエラー");
            }
        }
        
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        this.dialog.dismiss();
        Message message = new Message();
        Bundle bundle   = new Bundle();
        // An error message set anywhere in doInBackground makes the result a failure; otherwise
        // success is reported with the success message under the same two keys.
        if( this.httpErrMsg != null ){
            bundle.putBoolean("httpPostSuccess", false);
            bundle.putString("httpResponse", this.httpErrMsg);
        }else{
            bundle.putBoolean("httpPostSuccess",true);
            bundle.putString("httpResponse", this.httpRetMsg);
        }
        message.setData(bundle);
        uiHandler.sendMessage(message);
    }
    
    /**
     * Called on the background thread to name the file saved inside the app folder.
     */
    protected abstract String getFileName();
    
    protected abstract Bitmap getSaveBitmap();
    
}
