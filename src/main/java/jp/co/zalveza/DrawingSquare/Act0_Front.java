/*
 * Shows the start screen with two image buttons and, from one shared click handler, opens either
 * the drawing canvas or the gallery viewer from the posts gallery library. The gallery launch
 * carries an integer "appId" extra taken from the pgv_drawingsquare_id resource.
 */
package jp.co.zalveza.DrawingSquare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import jp.co.zalveza.postsgalleryviewerlib.PostsGalleryViewer;

/**
 * 描画開始画面クラス(Activity)
 */
public class Act0_Front extends Activity implements View.OnClickListener{

	private static final String TAG = "Act1_StartActivity";

	private ImageView	btnCanvas;
	private ImageView	btnGallery;

	/**
	 * Both buttons registered in onCreate share this handler, which chooses the target by the
	 * clicked view's id; any other id does nothing.
	 */
	public void onClick( View view ){

		switch(view.getId()) {
		case R.id.act0_btn_canvas:
			Intent i = new Intent(this, Act1_Canvas.class);
			startActivity(i);
			break;
		case R.id.act0_btn_gallery:
			Intent intent = new Intent(this.getApplicationContext(),
					PostsGalleryViewer.class);
			intent.putExtra("appId", getResources().getInteger(
					R.integer.pgv_drawingsquare_id));
			startActivity(intent);
			break;
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 画面リソースを読み込む.
		setContentView(R.layout.act0_front);
		
		btnCanvas = (ImageView)findViewById(R.id.act0_btn_canvas);
		btnCanvas.setOnClickListener(this);
		btnGallery = (ImageView)findViewById(R.id.act0_btn_gallery);
		btnGallery.setOnClickListener(this);

	}
}
