/*
 * Lets the user pick a brush color and a brush size, then returns the picks to the calling
 * activity. onCreate reads the starting color and size indexes from the "color" and "size" extras,
 * builds a table of color buttons from resource arrays, wires ten size buttons from the layout and
 * highlights the current picks. Each click swaps the highlighted image from the old index to the
 * new one and stores the new index. Leaving by Back or the action bar's home item puts the picks
 * into the "colorNo" and "sizeNo" result extras with RESULT_OK.
 */
package jp.co.zalveza.DrawingSquare;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class Act101_ColorConfig extends SherlockActivity{

	// 色選択テーブル一行表示要素数
	private final int CB_HORIZONTALE_ELEMENTS = 6;
	private final int WC = LayoutParams.WRAP_CONTENT;
	private final int FP = LayoutParams.FILL_PARENT;
	/**
	 * Button side length in dp, scaled to pixels in onCreate, so with a scaled density of 2.0 it
	 * becomes 104 px.
	 */
	private final int COLOR_BUTTON_SIZE = 52;
	private final int CB_MARGIN_TOP = 5;
	/**
	 * Only this array's length is used here, to size colorSelect and to count the table rows.
	 */
	private TypedArray colors;
	
	// 選択された色
	private int selectedColor;
	// 選択された太さ
	private int selectedSize;
	// 新しい色
	private int changeColorNo;
	// 新しい太さ
	private int changeSize;
	
	// 色選択ボタン
	private ImageView[] colorSelect;
	// 通常の色画像
	private TypedArray colorImages;
	// 色選択されている画像
	private TypedArray colorImagesOn;
	// 太さ選択ボタン
	private ImageView[] sizeSelect;
	// 通常の太さ画像
	private TypedArray sizeImages;
	// 太さ選択されている画像
	private TypedArray sizeImagesOn;

	
	/**
	 * 各Viewの画像を解放する
	 */
	private void cleanupView(){
		
		// 色設定
		for (ImageView iv : colorSelect) {
			iv.setImageDrawable(null);
		}
		// 太さ設定
		for (ImageView iv : sizeSelect) {
			iv.setImageDrawable(null);
		}
	}


	/**
	 * Both exits, the Back key and the home item, come through here, so the result is set before
	 * finish() in each case.
	 */
	private void activityFinish(){
		Intent intent = new Intent();
		intent.putExtra("colorNo", changeColorNo);
		intent.putExtra("sizeNo", changeSize);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	
	/**
	 * The shown selection and the value to be returned start at the same index; this only stores
	 * numbers, so onCreate can call it before any button exists.
	 */
	public void setBrushData( int color, int size ){
		changeColorNo = color;
		selectedColor = color;
		changeSize = size;
		selectedSize = size;
	}
	
	
	/**
	 * Needs the buttons and image arrays already built, so onCreate calls it last; each index must
	 * fall inside its button array.
	 */
	public void setSelectedImage(){
		colorSelect[selectedColor].setImageDrawable(colorImagesOn.getDrawable(selectedColor));
		sizeSelect[selectedSize].setImageDrawable(sizeImagesOn.getDrawable(selectedSize));
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			// On Back, the result is set and the activity finished here, and returning false
			// without calling super keeps the default Back handling from also running.
			case KeyEvent.KEYCODE_BACK:
				activityFinish();
				return false;
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}


	@Override
	public void onPause() {
		super.onPause();
		// Plays the popup close animation as the screen leaves, matching the open animation set in
		// onCreate.
		overridePendingTransition(0, R.anim.popup_close_exit);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the drawables from every button once the screen is destroyed, then the arrays.
		cleanupView();
		colors.recycle();
		colorImages.recycle();
		colorImagesOn.recycle();
		sizeImages.recycle();
		sizeImagesOn.recycle();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		setContentView(R.layout.act101_colorconfig);
		
		overridePendingTransition(R.anim.popup_open_enter, 0);
		
		Intent intent = getIntent();
		// Missing extras fall back to index 0 for both color and size.
		setBrushData(intent.getIntExtra("color", 0), intent.getIntExtra("size", 0));
		
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		
		colors = getResources().obtainTypedArray(R.array.colors);
		colorImages = getResources().obtainTypedArray(R.array.color_images);
		colorImagesOn = getResources().obtainTypedArray(R.array.color_images_on);
		colorSelect = new ImageView[colors.length()];
		
		float scaledDensity = Utility.getScaledDensity(this);

		int cNo = 0;
		TableRow tr;
		TableLayout tl = (TableLayout)findViewById(R.id.act2_colorconfig_colors);
		// The row count is the integer quotient of colors.length() by 6, so 12 colors give 2 rows;
		// each row gets exactly six buttons while cNo walks colorSelect in order.
		for(int ti = 0; ti < Math.ceil(colors.length()/CB_HORIZONTALE_ELEMENTS); ti++) {
			tr = new TableRow(this);
			// One LayoutParams, with dp values converted by the scaled density, is shared by every
			// button in the row.
			LayoutParams trlp = new LayoutParams((int)(COLOR_BUTTON_SIZE*scaledDensity), (int)(COLOR_BUTTON_SIZE*scaledDensity));
			trlp.setMargins(0, (int)(CB_MARGIN_TOP*scaledDensity), 0, 0);
			for(int tci = 0; tci < CB_HORIZONTALE_ELEMENTS; tci++) {
				// Button cNo shows image cNo, so button index, image index and returned color
				// number are the same value.
				colorSelect[cNo] = new ImageView(this);
				colorSelect[cNo].setImageDrawable(colorImages.getDrawable(cNo));
				// リスナー設定(クロージャ変数利用のためfinal変数に格納)
				final int no = cNo;
				colorSelect[cNo].setOnClickListener( new OnClickListener(){
					public void onClick(View v) {
						// 元の色設定画像に戻して
						colorSelect[selectedColor].setImageDrawable(colorImages.getDrawable(selectedColor));
						// クリックされたImageに選択中の画像設定
						colorSelect[no].setImageDrawable(colorImagesOn.getDrawable(no));
						// 選択された色設定
						changeColorNo = no;
						selectedColor = no;
					}
				});
				tr.addView(colorSelect[cNo], trlp);
				cNo++;
			}
			tl.addView(tr, new TableLayout.LayoutParams(WC,WC));
		}

		sizeImages = getResources().obtainTypedArray(R.array.size_images);
		sizeImagesOn = getResources().obtainTypedArray(R.array.size_images_on);
		// These ten buttons come from the layout, and the click handlers and the highlight read
		// sizeImages and sizeImagesOn at indexes 0 to 9.
		sizeSelect = new ImageView[10];
		sizeSelect[0] = (ImageView)findViewById(R.id.act2_colorconfig_size1);
		sizeSelect[1] = (ImageView)findViewById(R.id.act2_colorconfig_size2);
		sizeSelect[2] = (ImageView)findViewById(R.id.act2_colorconfig_size3);
		sizeSelect[3] = (ImageView)findViewById(R.id.act2_colorconfig_size4);
		sizeSelect[4] = (ImageView)findViewById(R.id.act2_colorconfig_size5);
		sizeSelect[5] = (ImageView)findViewById(R.id.act2_colorconfig_size6);
		sizeSelect[6] = (ImageView)findViewById(R.id.act2_colorconfig_size7);
		sizeSelect[7] = (ImageView)findViewById(R.id.act2_colorconfig_size8);
		sizeSelect[8] = (ImageView)findViewById(R.id.act2_colorconfig_size9);
		sizeSelect[9] = (ImageView)findViewById(R.id.act2_colorconfig_size10);

		for (int i = 0; i < sizeSelect.length; i++) {
			// リスナー設定(クロージャ変数利用のためfinal変数に格納)
			final int no = i;
			sizeSelect[i].setOnClickListener( new OnClickListener(){
				public void onClick(View v) {
					// 元の設定画像に戻して
					sizeSelect[selectedSize].setImageDrawable(sizeImages.getDrawable(selectedSize));
					// クリックされたImageに選択中の画像設定
					sizeSelect[no].setImageDrawable(sizeImagesOn.getDrawable(no));
					// 選択された太さ設定
					changeSize = no;
					selectedSize = no;
				}
			});
		}
		
		setSelectedImage();
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The action bar's home item returns the picks the same way the Back key does.
		case android.R.id.home:
			activityFinish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
