/*
 * Static helpers for a drawing app: one adds native and Java heap use, logs the figures and
 * reports whether memory is running short; the other reads the display's font scaling factor
 * through an Activity's window.
 */
package jp.co.zalveza.DrawingSquare;

import android.app.Activity;
import android.content.Context;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.util.Log;

public class Utility {
    // ヒープ状況を監視し、利用率が80%を超えていたらTrueを返す
    public static boolean monitorHeap(){
        // Threshold as a fraction of the Java heap ceiling; with a 65536 KB maximum the limit is
        // 52428 KB.
        final float  HEAP_RATE = 0.8f;

        int  nativeHeap = (int)(Debug.getNativeHeapAllocatedSize()/1024);

        Runtime rs = Runtime.getRuntime();
        int  javaHeap = (int)((rs.totalMemory() - rs.freeMemory()) / 1024);

        int  maxJavaHeap = (int)(rs.maxMemory() /1024);

        Log.d("monitorHeap", "--ヒープログここから-------" );
        Log.d("monitorHeap", "nativeHeap[kb]:" +  Integer.toString(nativeHeap) );
        Log.d("monitorHeap", "javaHeap[kb]:" +  Integer.toString(javaHeap)  );
        Log.d("monitorHeap", "maxJavaHeap[kb]:" +  Integer.toString(maxJavaHeap) );
        Log.d("monitorHeap", "--ヒープログここまで-------" );

        // Native allocation is added to Java use but compared only against the Java ceiling, so
        // 20000 KB native plus 33000 KB Java gives 53000 KB, which is over 52428 and returns true.
        int nowHeap = nativeHeap+javaHeap;

        if(nowHeap > (int)(maxJavaHeap*HEAP_RATE)){
            return (true);
        }
        return(false);
    }

    // 画面の scaledDensity を取得する
    public static float getScaledDensity(Context c){
        // The context must be an Activity, because any other Context makes this cast throw
        // ClassCastException.
        Activity  act = (Activity)c;
        DisplayMetrics m_dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(m_dm);
        return(m_dm.scaledDensity);
    }

}
