/*
 * An AlphaView menu bar that holds two rows of image buttons, left and right, inflated from a
 * layout. Callers add a button by its drawable resource id, and that number also becomes the
 * button's view id. Lookups, image swaps and click reports all key on that id. Clicks on any
 * button go to one registered listener, and buttons added with help text also open a help dialog
 * on long press. destroy() walks both rows and clears their drawables.
 */
package jp.co.zalveza.mycustomviewlib;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import jp.co.zalveza.mycustomviewlib.cls.AlphaView;

public class MyAlphaViewMenuBar extends AlphaView implements View.OnClickListener {
	private static final String MESSAGE_DIALOG_TAG = "message_dialog";

	/**
	 * Used to reach the support FragmentManager for help dialogs; the constructor's cast means the
	 * bar can only be created with a FragmentActivity as its context.
	 */
	private FragmentActivity fActivity;

	private LayoutInflater inflater;

	private LinearLayout leftItems;
	private LinearLayout rightItems;

	public interface OnOptionsItemListener {
		public void onOptionsItemSelected(View item);
	}

	/**
	 * Null until setOnOptionsItemListener is called, and clicks before that are ignored.
	 */
	private OnOptionsItemListener mListener;

	public MyAlphaViewMenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		AlphaView.inflate(context, R.layout.mcv_alphaview_menubar, this);
		fActivity = (FragmentActivity)context;

		leftItems = (LinearLayout) findViewById(R.id.mcv_alphaview_menubar_leftitem);
		rightItems = (LinearLayout) findViewById(R.id.mcv_alphaview_menubar_rightitem);

		// addMenuL and addMenuR use this to inflate each button.
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	// 長押しで開くヘルプ文字列ダイアログを表示するリスナーを生成する
	private OnLongClickListener getHelpDialogListener(final String help) {
		return new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				MyHelpDialogFragment.Builder builder = new MyHelpDialogFragment.Builder();
				builder.setTitle(R.string.mcv_string_help);
				builder.setMessage(help);
				// Every help dialog shown by this bar uses the same fragment tag.
				builder.create().show(fActivity.getSupportFragmentManager(), MESSAGE_DIALOG_TAG);
				return true;
			}
		};
	}
	// 長押しで開くヘルプ文字列ダイアログを表示するリスナーを生成する - strings.xml にエントリしている場合
	private OnLongClickListener getHelpDialogListener(final int id) {
		return new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				MyHelpDialogFragment.Builder builder = new MyHelpDialogFragment.Builder();
				builder.setTitle(R.string.mcv_string_help);
				// The id is passed as a string resource, so the dialog looks up the text when it
				// is built.
				builder.setMessage(id);
				builder.create().show(fActivity.getSupportFragmentManager(), MESSAGE_DIALOG_TAG);
				return true;
			}
		};
	}

	// idで指定されたImageButtonを取得する
	public ImageButton getItems(int id){
		// The left row is searched first, so if both rows hold the same id the left button is
		// returned. Every child is cast to ImageButton, so the rows should hold only buttons added
		// through addMenuL or addMenuR.
		for (int i = 0; i < leftItems.getChildCount(); i++) {
			ImageButton v = (ImageButton)leftItems.getChildAt(i);
			if(v.getId()==id){
				return(v);
			}
		}
		for (int i = 0; i < rightItems.getChildCount(); i++) {
			ImageButton v = (ImageButton)rightItems.getChildAt(i);
			if(v.getId()==id){
				return(v);
			}
		}
		// Returned when no button in either row has that id.
		return(null);
	}

	// 左にMenuItemを追加する
	public ImageButton addMenuL(int id) {
		ImageButton mItem;
		// Passing the row as parent with attachToRoot false applies the element's layout params
		// without attaching it; addView below attaches it.
		mItem=(ImageButton)inflater.inflate(R.layout.mcv_alphaview_menubar_element,leftItems,false);  // 親指定が必要
		mItem.setImageResource(id);
		// The drawable id becomes the view id. Adding the same drawable twice gives two buttons
		// with one id, and getItems finds only the first.
		mItem.setId(id);
		// Each button reports through this view's onClick, which passes the button on; the
		// listener tells items apart by getId().
		mItem.setOnClickListener(this);
		leftItems.addView(mItem);
		return(mItem);  // スタイルを変える場合に
	}
	// 左にMenuItemを追加（長押しで簡単ヘルプ表示）する
	public void addMenuL(int id, String help) {
		addMenuL(id).setOnLongClickListener(getHelpDialogListener(help));
	}
	// 左にMenuItemを追加（長押しで簡単ヘルプ表示）する - strings.xml にエントリしている場合
	public void addMenuL(int id, int help) {
		addMenuL(id).setOnLongClickListener(getHelpDialogListener(help));
	}
	public ImageButton addMenuR(int id){
		ImageButton mItem;
		// Same steps as addMenuL, but the button goes into the right row.
		mItem=(ImageButton)inflater.inflate(R.layout.mcv_alphaview_menubar_element,rightItems,false);
		mItem.setImageResource(id);
		mItem.setId(id);
		mItem.setOnClickListener(this);
		rightItems.addView(mItem);
		return(mItem);
	}
	public void addMenuR(int id, String help) {
		addMenuR(id).setOnLongClickListener(getHelpDialogListener(help));
	}
	public void addMenuR(int id, int help) {
		addMenuR(id).setOnLongClickListener(getHelpDialogListener(help));
	}

	public void setOnOptionsItemListener(OnOptionsItemListener l) {
		mListener = l;
	}

	public void changeItemImage(int id, int image){
		try{
			// getItems returns null for an unknown id and the resulting exception is swallowed, so
			// an unknown id changes nothing.
			getItems(id).setImageResource(image);
		}catch(NullPointerException e){}
	}

	@Override
	public void	onClick(View v) {
		if (mListener != null) {
			mListener.onOptionsItemSelected(v);
		}
	}

	/**
	 * Consumes every touch, so touches on the bar's empty area are not passed further.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// メニューの行以外でタッチされた場合
		return true;
	}

	// ここから破棄処理
	private void cleanupView(View view) {
		if (view instanceof ImageButton) {
			ImageButton ib = (ImageButton) view;
			ib.setImageDrawable(null);
		}
		// Backgrounds are cleared on every view visited, including the two row containers.
		view.setBackgroundDrawable(null);
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int size = vg.getChildCount();
			for (int i = 0; i < size; i++) {
				// Recurses into nested groups, so buttons at any depth lose their drawables.
				cleanupView(vg.getChildAt(i));
			}
			return;
		} else {
			return;
		}
	}

	// プログラム終了時などに呼び出す
	public void destroy(){
		cleanupView(leftItems);
		cleanupView(rightItems);
	}
	// ここまで破棄処理
}
