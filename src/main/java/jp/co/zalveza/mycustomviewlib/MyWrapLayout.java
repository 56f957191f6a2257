/*
 * A RelativeLayout that places children left to right and wraps to a new row when a row would
 * exceed the available width. Each addView variant gives id-less children a sequential id so
 * relative rules can name them. On each window focus change, the measured child widths are walked
 * in order. Each child is pinned either right of its predecessor or below the first child of the
 * current row, and then a new layout is requested.
 */
package jp.co.zalveza.mycustomviewlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

// 子Viewを折り返して並べるViewGroup
public class MyWrapLayout extends RelativeLayout {
	/**
	 * Counter shared by all addView overloads; ids start at 1 and only ever increase.
	 */
	private int idCount=0;

	public MyWrapLayout(Context context) {
		super(context);

	}

	public MyWrapLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyWrapLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private int getIdCount(){
		idCount+=1;
		return(idCount);
	}

	@Override
	public void addView(View child){
		// RelativeLayout rules refer to siblings by id, so unnamed children get 1, 2, 3 and so on
		// from this counter.
		if(child.getId() == View.NO_ID){
			child.setId(getIdCount());
		}
		super.addView(child);
	}

	@Override
	public void addView(View child,int width,int height){
		if(child.getId() == View.NO_ID){
			child.setId(getIdCount());
		}
		super.addView(child,width,height);
	}

	@Override
	public void addView(View child,ViewGroup.LayoutParams params){
		if(child.getId() == View.NO_ID){
			child.setId(getIdCount());
		}
		super.addView(child,params);
	}

	@Override
	public void addView(View child,int index){
		if(child.getId() == View.NO_ID){
			child.setId(getIdCount());
		}
		super.addView(child,index);
	}

	@Override
	public void addView(View child,int index,ViewGroup.LayoutParams params){
		if(child.getId() == View.NO_ID){
			child.setId(getIdCount());
		}
		super.addView(child,index,params);
	}

	@Override
	public void onWindowFocusChanged (boolean hasWindowFocus){
		super.onWindowFocusChanged (hasWindowFocus);
		int cCnt = this.getChildCount();
		if(cCnt != 0){
			int max = 0;
			// 親viewの幅の取得
			if(this.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT){
				WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				max = display.getWidth();
			}else{
				max = this.getWidth();
			}

			// pline holds the first child of the current row, and a new row is placed below it.
			View pline = this.getChildAt(0);
			// Widths come from the last layout pass, so they are zero until the children have been
			// measured.
			int currentTotal = pline.getWidth();

	 		for(int i = 1; i <cCnt ; i++){
	 			int w = this.getChildAt(i).getWidth();
	 			RelativeLayout.LayoutParams layoutParams =  (RelativeLayout.LayoutParams)(this.getChildAt(i).getLayoutParams());
	 			// 折り返し処理
				if (max >= currentTotal + w){
					currentTotal += w;
					// 前回の判定で付けた規則を外す（0 は規則なし）
					layoutParams.addRule(RelativeLayout.BELOW,0);
					layoutParams.addRule(RelativeLayout.ALIGN_TOP,this.getChildAt(i-1).getId());
					layoutParams.addRule(RelativeLayout.RIGHT_OF,this.getChildAt(i-1).getId());
				}else{
					// Clears side-by-side rules left by an earlier pass, because each focus change
					// reruns this loop.
					layoutParams.addRule(RelativeLayout.ALIGN_TOP,0);
					layoutParams.addRule(RelativeLayout.RIGHT_OF,0);
					layoutParams.addRule(RelativeLayout.BELOW,pline.getId());
					pline = this.getChildAt(i);
					currentTotal = pline.getWidth();
				}

	 		}
	 		// The new rules take effect only on the next layout pass.
	 		requestLayout();
		}
	}

}
