/*
 * Reports whether the device has an active network that is connected, by asking the system
 * ConnectivityManager.
 */
package jp.co.zalveza.mycustomviewlib.cls;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class utility {

	/**
	 * ネットワーク接続状態を取得
	 * @return 接続中ならtrue
	 */
	public static boolean networkIsConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network, which counts as not connected.
		return (info != null && info.isConnected());
	}
}
