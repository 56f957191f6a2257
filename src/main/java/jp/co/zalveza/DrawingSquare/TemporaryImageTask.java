/*
 * Writes a bitmap given at construction to a temporary PNG file under external storage on a
 * background thread, showing a progress dialog meanwhile. setTemporaryDir must be called before
 * execute, because the folder and file names it stores build the paths used in doInBackground. The
 * bitmap is compressed into memory, recycled, then written to the file, and onPostExecute reports
 * success or the stored error message to the UI handler in a Bundle with the same keys as
 * SaveImageTask.
 */
package jp.co.zalveza.DrawingSquare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * テンポラリに画像を保存する。<br>
 * 非同期処理で、書き込み完了時にUIHandlerへメッセージを送る。<br>
 * 
 * <注意事項><br>
 * ・書込み制御は実施しないため、多重起動時の一時ディレクトリの<br>
 * 　競合制御は実行側で共通ディレクトリを設計すること<br>
 -------------------------------------------------------------------------------------- */
public class TemporaryImageTask extends AsyncTask<Void, Void, Void> {
    
    private final static String TAG = "TemporaryImageTask";
    
    private Activity parentActivity;
    private Handler uiHandler;
    /**
     * Recycled by the task once compressed, so the caller cannot use it after the task has run.
     */
    private Bitmap tempBmp;
    private String httpErrMsg;
    private String httpRetMsg;
    private String groupDir;
    private String temporaryDir;
    private String temporaryFile;
    private ProgressDialog dialog;
    
    // Constructor
    public TemporaryImageTask(Activity parentActivity, Bitmap baseBmp, Handler handler){
        this.parentActivity = parentActivity;
        this.uiHandler = handler;
        this.tempBmp = baseBmp;
        this.httpErrMsg = null;
        this.httpRetMsg = null;
    }
    
    // 一時ファイル用のディレクトリ設定
    public void setTemporaryDir(String groupDir, String tempDir, String tempFile){
        // The three names are joined under the external storage root as groupDir/tempDir/tempFile;
        // left unset, the File constructors in doInBackground get a null child name and throw
        // NullPointerException.
        this.groupDir = groupDir;
        this.temporaryDir = tempDir;
        this.temporaryFile = tempFile;
    }

    /**
     * 一時ファイルのファイルパスを返す
     * @return
     */
    private String getTemporaryFilePath(){
        // Example: groupDir g, tempDir t and tempFile f.png give the external root followed by
        // /g/t/f.png, the folder doInBackground creates.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                this.groupDir +File.separator +
                this.temporaryDir + File.separator +
                this.temporaryFile;
    }
    
    @Override
    protected void onPreExecute() {
        this.dialog = new ProgressDialog(this.parentActivity);
        this.dialog.setMessage(
                this.parentActivity.
                getString(R.string.message_progress_preparation)
            );
        this.dialog.show();
    }
    @Override
    protected Void doInBackground(Void... params) {
        File tmpDir;
        FileOutputStream out = null;
        byte[] bytes;
        Log.d(TAG, "一時ファイルを保存します");
        //一時ファイル格納フォルダを指定する。
        File rootFolder = new File(Environment.getExternalStorageDirectory(), this.groupDir);
        //フォルダがない場合は作成する
        if( !rootFolder.exists() ){
            // mkdir creates one level only, so the group folder is created before the temporary
            // folder; failure stops the task with the mkdir error.
            if( !rootFolder.mkdir() ){
                this.httpErrMsg = this.parentActivity.getString(R.string.message_error_mkdir);
                return null;
            }
        }
        tmpDir = new File(rootFolder,this.temporaryDir);
        //フォルダがない場合は作成する
        if( !tmpDir.exists() ){
            if( !tmpDir.mkdir() ){
                this.httpErrMsg = this.parentActivity.getString(R.string.message_error_mkdir);
                return null;
            }
        }
        
        try {
            // The whole PNG is built in memory first, so the file is opened only after compression
            // has run.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            this.tempBmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            bytes = stream.toByteArray();
            stream.close();
            this.tempBmp.recycle();
            
          // FileOutputStream truncates an existing file, so each run replaces the previous
          // temporary image; an unwritable path raises FileNotFoundException, handled separately
          // below.
          out = new FileOutputStream(getTemporaryFilePath());
          out.write(bytes, 0, bytes.length);
          out.flush();
          Log.d(TAG, "一時ファイルを保存しました");
          this.httpRetMsg = this.parentActivity.getString(R.string.message_temp_save_error);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "ファイルが存在しません");
            this.httpErrMsg = this.parentActivity.getString(R.string.message_exception_file_not_found);
        } catch (IOException e) {
            Log.e(TAG, "ファイル保存失敗");
          this.httpErrMsg = this.parentActivity.getString(R.string.message_temp_save_error);
        } finally {
            try {
                // out stays null if the stream was never opened, so only an opened stream is
                // closed here.
                if (out != null) out.close();
            }catch (IOException e) {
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
        // A stored error message makes the result a failure; otherwise success is sent with
        // httpRetMsg under the same keys.
        if( this.httpErrMsg!=null ){
            bundle.putBoolean("httpPostSuccess", false);
            bundle.putString("httpResponse", this.httpErrMsg);
        }else{
            bundle.putBoolean("httpPostSuccess",true);
            bundle.putString("httpResponse", this.httpRetMsg);
        }
        message.setData(bundle);
        this.uiHandler.sendMessage(message);
    }
}
