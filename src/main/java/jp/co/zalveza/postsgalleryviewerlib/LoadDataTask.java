/*
 * Reads a SerializableData object from a file on external storage in a background thread and hands
 * the outcome to a Handler. The file lies under the external storage root, in the dirs segments
 * joined with the platform separator, with fileName as its name. onPostExecute sends taskSuccess
 * false with the exception name, or true with the fileNotFound flag and the data; a missing file
 * therefore counts as success with an empty SerializableData.
 */
package jp.co.zalveza.postsgalleryviewerlib;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;

/**
 * データ読み込み
 *
 *
 */
public class LoadDataTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "LoadDataTask";

	private String[] dirs;
	private String fileName;
	private SerializableData sData;
	/**
	 * A missing file is not treated as an error; it only sets this flag and leaves sData as the
	 * freshly created empty object.
	 */
	private boolean fileNotFound = false;

	private Handler uiHandler;
	/**
	 * Non-null marks failure; it holds the simple name of the exception caught while reading.
	 */
	private String errMsg;



	/**
	 * コンストラクタ
	 * @param dirs ディレクトリ区切りで階層化したキーセット
	 * @param fileName 読み込みファイル名
	 * @param uiHandler このタスクからの指示で動くUI Handler
	 */
	public LoadDataTask(String[] dirs, String fileName, Handler uiHandler) {
		this.dirs = dirs;
		this.fileName = fileName;
		this.uiHandler = uiHandler;
		errMsg = null;
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Void doInBackground(Void... tmp) {
		// Example: dirs {"a", "b"} gives a/b on a system whose separator is a slash, resolved
		// below the external storage root.
		String st = utility.join(dirs, File.separator);
    	File outDir = new File(Environment.getExternalStorageDirectory(), st);

    	// Created before reading so that the missing-file case still sends a non-null object.
    	sData = new SerializableData();

    	FileInputStream fis = null;
    	try {
			Log.d(TAG, "データファイル読み込み");
    		fis = new FileInputStream(new File(outDir, this.fileName));
		    ObjectInputStream ois = new ObjectInputStream(fis);
		    sData = (SerializableData) ois.readObject();
		    ois.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			fileNotFound = true;
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
			errMsg = "StreamCorruptedException";
		} catch (OptionalDataException e) {
			e.printStackTrace();
			errMsg = "OptionalDataException";
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			errMsg = "ClassNotFoundException";
		} catch (IOException e) {
			e.printStackTrace();
			errMsg = "IOException";
		} finally {
			// 読み込みに失敗したときもファイルを閉じる
			try {
				// Runs on every path, including when ObjectInputStream construction or readObject
				// throws before ois.close() is reached.
				if(fis != null) fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onPostExecute
	 */
	@Override
	protected void onPostExecute(Void tmp) {
		Message message = new Message();
		Bundle bundle = new Bundle();
    	// errMsg decides the outcome, so fileNotFound and sData are sent only on the success path.
    	if(errMsg != null) {
    		// エラーメッセージ設定
    		bundle.putBoolean("taskSuccess",false);
    		// パラメータ取得
    		bundle.putString("taskResponse",errMsg);
    	}
    	else {
    		// 正常終了時の処理
    		bundle.putBoolean("taskSuccess",true);
    		// パラメータ取得
    		bundle.putString("taskResponse","");
    		bundle.putBoolean("fileNotFound", fileNotFound);
    		bundle.putSerializable("sData", sData);
    	}
		message.setData(bundle);
		uiHandler.sendMessage(message);
	}
}
