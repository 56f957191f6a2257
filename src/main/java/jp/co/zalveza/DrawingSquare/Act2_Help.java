/*
 * Shows one help image chosen by the caller, with popup open and close animations. The "res"
 * intent extra is used as the image resource id, and the close button finishes the activity.
 */
package jp.co.zalveza.DrawingSquare;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * 説明画面を表示するActivity
 */
public class Act2_Help extends Activity
{
	@Override
    public void onPause() {
        super.onPause();
        // Set on every pause, so the close animation plays however the screen is left.
        overridePendingTransition(0, R.anim.popup_close_exit);	//閉じるアニメワリダシ
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.popup_open_enter, 0);	//ポップアップアニメワリダシ

		//レイアウト
		setContentView(R.layout.act2_help);

		//リソースID（共通）の取得
		int res = getIntent().getIntExtra("res",-1);
		ImageView iv = (ImageView)findViewById(R.id.act2_help);
		iv.setImageResource(res);

		ImageButton closeBtn = (ImageButton)findViewById(R.id.act2_close);
	    closeBtn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	finish();
	        }
	    });
	}
}
