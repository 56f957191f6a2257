/*
 * A LinearLayout that toggles between shown and hidden with a fade. alpha() flips the opened flag,
 * then open() or close() sets the visibility from the new flag and starts a fade in or fade out
 * lasting duration milliseconds. The initial state and the duration come from the Mcv_AlphaView
 * styleable attributes.
 */
package jp.co.zalveza.mycustomviewlib.cls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import jp.co.zalveza.mycustomviewlib.R;

public class AlphaView extends LinearLayout {
	/**
	 * Default fade length in milliseconds, kept when the mcv_alphaview_duration attribute is
	 * absent.
	 */
	private int duration = 1000;
	private boolean opened = true;

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public AlphaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.Mcv_AlphaView);
		// The field values act as defaults, so a layout without these attributes starts opened
		// with a 1000 ms fade.
		opened = a.getBoolean(R.styleable.Mcv_AlphaView_mcv_alphaview_init_opened, opened);
		duration = a.getInt(R.styleable.Mcv_AlphaView_mcv_alphaview_duration, duration);
		a.recycle();
		// 表示・非表示設定
		visible();
	}

	/**
	 * アルファメイン処理
	 */
	public void alpha() {
		// The flag must change before open() or close() runs, because both call visible(), which
		// reads it to choose the new visibility.
		if (opened) {
			// 表示されている場合
			opened = false;
			// 非表示
			close();
		}
		else {
			// 非表示の場合
			opened = true;
			// 表示
			open();
		}
	}

	/**
	 * 表示・非表示設定
	 */
	private void visible() {
		// 対象表示・非表示
		if (opened) {
			setVisibility(View.VISIBLE);
		}
		else {
			// GONE also drops the view from layout, so siblings take over its space once it is
			// hidden.
			setVisibility(View.GONE);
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
		ani.setDuration(duration);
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
		ani.setDuration(duration);
		startAnimation(ani);
	}
}
