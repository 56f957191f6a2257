/*
 * A LinearLayout toggled between shown and hidden with a 300 ms fade. alpha() flips the opened
 * flag under the view's lock and runs open() or close(), each of which sets visibility from the
 * new flag before starting its fade. Hiding uses INVISIBLE, so the view keeps its space in the
 * layout; isOpened() reports the current flag.
 */
package jp.co.zalveza.postsgalleryviewerlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

public class AlphaView extends LinearLayout {
	private int duration = 300;
	private boolean opened = true;

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public AlphaView(Context context, AttributeSet attrs) {
		// No attributes are read, so every instance starts opened with the fixed duration.
		super(context, attrs);
		// 表示・非表示設定
		visible();
	}

	/**
	 * 表示状態を取得
	 * @return 表示状態（開:true・閉:false）
	 */
	public boolean isOpened() {return this.opened;}

	/**
	 * アルファメイン処理
	 */
	public synchronized void alpha() {
		// The method is synchronized, so the flip and the visibility change it triggers happen as
		// one step for callers locking on this view.
		if (this.opened) {
			// 表示されている場合
			this.opened = false;
			// 非表示
			close();
		}
		else {
			// 非表示の場合
			this.opened = true;
			// 表示
			open();
		}
	}

	/**
	 * 表示・非表示設定
	 */
	private void visible() {
		// 対象表示・非表示
		if (this.opened) {
			// Reads the flag already flipped by alpha(), so the visibility always matches the new
			// state.
			this.setVisibility(View.VISIBLE);
		}
		else {
			this.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 表示アニメーション実行
	 */
	private void open() {
		// 対象を表示
		visible();
		// アルファアニメーション設定
		AlphaAnimation ani = new AlphaAnimation(0.0f, 1.0f);
		ani.setDuration(this.duration);
		startAnimation(ani);
	}

	/**
	 * 非表示アニメーション実行
	 */
	private void close() {
		// 対象を非表示
		visible();
		// アルファアニメーション設定
		AlphaAnimation ani = new AlphaAnimation(1.0f, 0.0f);
		ani.setDuration(this.duration);
		startAnimation(ani);
	}

}
