/*
 * A drawing canvas on a SurfaceView keeps the user's strokes in an off-screen stroke cache. It
 * draws that cache over a separate background bitmap, through a pan and zoom matrix kept by
 * CanvasManager. One-finger touches build a Path in canvas coordinates, which is previewed on
 * screen and committed to the cache when the finger lifts. Each commit hands a copy of the cache
 * to a single-thread executor, which stores it as PNG bytes in MyHistoryArray for undo and redo,
 * and an AsyncTask writes another copy to a private backup file. Two-finger gestures reported by
 * MyGestureDetector move, zoom or reset the view. cm, the bitmaps and history are first created in
 * surfaceChanged, so drawing, undo, redo, clear and save calls depend on that having run.
 */
package jp.co.zalveza.DrawingSquare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Act1_CanvasView extends SurfaceView
								implements SurfaceHolder.Callback, MyGestureDetector.Callbacks{
	private static final String		TAG				= "Act1_CanvasView";

	private boolean		erase			= false;	//消去ペン切り替え
	private float mX, mY;						//前回の座標を保持
	/**
	 * Minimum finger travel before the path is extended; touch_move divides it by the zoom, so
	 * with scaledDensity 2 and magnification 2 the threshold is 3 * 2 / 2 = 3 canvas units.
	 */
	private final static float	TOUCH_TOLERANCE			= 3;	//感度調整用
	private final static int		MATRIX_SPEED			= 2;	//移動速度調整
	private final static int		HISTORY_CAPACITY		= 30;	//ヒストリー保持数
	/**
	 * Holds PNG-encoded snapshots of the stroke cache; it is written on the executor thread and
	 * read on the UI thread.
	 */
	private MyHistoryArray<byte[]> history;		//アンドゥ・リドゥ用
	private int					drawColor;		//描画色
	private int					drawSize;		//描画サイズ

	/**
	 * Touch state machine: DOWN inside the canvas sets WAIT, a move past the tolerance sets
	 * SINGLE, a second finger from NONE or WAIT sets MULTI, a long press from WAIT sets LONG, and
	 * every UP returns to NONE.
	 */
	enum TouchMode{
		NONE,	//何もしていない
		WAIT,	//タッチダウン直後シングルorロングタップ待ち
		SINGLE,	//1本指操作による描画
		MULTI,	//2本以上の指による移動・拡大縮小
		LONG	//ロングタップ
	};
	private TouchMode tMode;	//タッチモード
	private int		bgColor = Color.WHITE;	//背景色
	private MyGestureDetector mDetector;	//ジェスチャーディテクター
	private float scaledDensity;
	/**
	 * Receives canvasState after every doDraw and after every history entry is added.
	 */
	private Callbacks mCallback;

	/**
	 * Holds strokes only, on a transparent ground, so erased pixels let bgBitmap show through; the
	 * two are combined only when drawing to the screen and in getSaveBitmap.
	 */
	private Bitmap					mBitmap			= null;	//アンドゥ・リドゥ用描画キャッシュ
	private Bitmap					bgBitmap		= null;
	private Canvas					mCanvas;
	private Path					mPath;
	private Paint					mBitmapPaint;
	private CanvasManager			cm;

	private SurfaceHolder holder;

	public interface Callbacks {
		public void canvasState(Boolean undo, int undoStack, int redoStack);
		public void onLongPress();
		public void taskRunning(int task);
	}
 

	//履歴処理クラスのオブジェクト生成
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	//タスクキュー数（0の時無処理
	private final AtomicInteger taskCounter = new AtomicInteger();

	/**
	 * A Handler built with no arguments is bound to the looper of the thread that constructs the
	 * view; AddHistoryTask uses it to run canvasState back on that thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Remembers the last backup task so that no second one starts while it is still running.
	 */
	private AsyncTask<Void, Void, Void> mTask = null;
	
	//コンストラクタ
	public Act1_CanvasView(Context context, Callbacks callback) {
		super(context);
		//コールバック用オブジェクト生成
		mCallback = callback;
		//ジェスチャーディテクター生成
		mDetector = new MyGestureDetector(context, this);

		//スケール密度の取得
		scaledDensity = Utility.getScaledDensity(context);

		//ホルダー生成
		holder = getHolder();
		// surfaceChanged, reached through this callback, creates cm, the bitmaps and history.
		holder.addCallback(this);
		setFocusable(true);
		
	}
	
 // 設定 AsyncTask を利用してバックアップの保存をする。
    private void SaveBackup() {
    	// While a backup is still running this call does nothing, so the file keeps the earlier
    	// image until a later stroke starts a new backup.
    	if(mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING){
			//バックアップの保存をする
			mTask = new BackupTask().execute();
      	}
    }

	
    // 設定 AsyncTask を利用してバックアップの保存をする。
    private class BackupTask extends AsyncTask<Void, Void, Void>{
    	// The cache is copied on the UI thread, so drawing, clear or destroy cannot change it mid-write.
    	private Bitmap backupImg = mBitmap.copy(Bitmap.Config.ARGB_8888, false);

    	@Override
		protected Void doInBackground(Void... params) {
    		FileOutputStream fos;
			try {
				String fName = getContext().getString(R.string.filename_backup);
				// MODE_PRIVATE replaces any earlier backup file with this name.
				fos = getContext().openFileOutput(fName, Context.MODE_PRIVATE);
				backupImg.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The copy is recycled after the try block, so it is freed even when writing fails.
			backupImg.recycle();
			return null;
		}
    }

    /**
     * Frees the bitmaps and leaves mBitmap and bgBitmap null, so no drawing, undo or save call may
     * follow it.
     */
    public void destroy(){  	
    	//キャッシュを開放
    	mBitmap.recycle();
    	mBitmap = null;
    	bgBitmap.recycle();
    	bgBitmap =null;
    	
    	//ヒストリーを開放
    	history.clear();
    }

    /**
     * True while any AddHistoryTask is queued or running, because the counter goes up before each
     * submit and down at the end of each run.
     */
    public boolean isTaskRunning(){
    	if(taskCounter.get()>0){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    public int getTaskCount(){
    	return taskCounter.get();
    }
    
	//画像保存用Bitmapファイルを返す
	public Bitmap getSaveBitmap(){
		// A bitmap of canvas size is filled with bgColor and the stroke cache is drawn over it, so
		// transparent (erased) areas come out as the background colour in the saved image.
		Bitmap saveBitmap = Bitmap.createBitmap(mBitmap,0, 0,cm.getWidth(), cm.getHeight());
		saveBitmap.eraseColor(bgColor);
		Canvas saveCanvas = new Canvas(saveBitmap);
		saveCanvas.drawBitmap(mBitmap, 0f, 0f, mBitmapPaint);
		return saveBitmap;
	}

	//ペン切り替えメソッド
	public boolean changeMode(){
		// Returns the new state; true means the eraser is active.
		erase = !erase;
		return erase;
	}
	
	//キャンバスクリア
	public void clearCanvas(){
		// Only the stroke cache is cleared; the background stays and history is reset.
		mBitmap.eraseColor(Color.TRANSPARENT);
		history.initialize();
		doDraw();
	}

	//描画パラメーター調整
	public void setBrush(int color,int size){
		drawColor = color;
		drawSize = size;
	}
	
	// アンドゥ
	public void undo() {
		// history.undo() may yield null, and decodeToBitmap then leaves the canvas as it is.
		decodeToBitmap(history.undo());
	}

	// リドゥ
	public void redo() {
		decodeToBitmap(history.redo());
	}

	//バックアップから復帰
	public void restore(Bitmap img){
		// reDraw recycles img, so the caller must not use that bitmap afterwards; the restored
		// image is then recorded as a history entry.
		reDraw(img);
		taskCounter.incrementAndGet();
		executor.execute(new AddHistoryTask("バックアップ",mBitmap.copy(Bitmap.Config.ARGB_8888, true)));
	}

	// イメージをバイト配列に変換するメソッド
	private byte[] encodeToByteArray(Bitmap img) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect and undo brings back exact
		// pixels.
		img.compress(Bitmap.CompressFormat.PNG, 100, bos); 
		byte[] b = bos.toByteArray();
		try {
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}
	
	// バイト配列からBitmapに変換して復帰をコールするメソッド
	private void decodeToBitmap(byte[] b) {
		Bitmap img = null;

		if (b != null) {
			// decodeByteArray returns null for bytes it cannot decode, and reDraw then changes
			// nothing.
			img = BitmapFactory.decodeByteArray(b, 0, b.length);
		}
		reDraw(img);
	}
	
	// 復帰処理
	private void reDraw(Bitmap img){
		if (img != null) {
			// The cache is cleared first because the snapshot's transparent pixels must replace
			// the current strokes, not be blended over them.
			mBitmap.eraseColor(Color.TRANSPARENT);
			mCanvas.drawBitmap(img, 0, 0, mBitmapPaint);
			// Ownership passes in: every bitmap handed to reDraw is recycled here.
			img.recycle();
			doDraw();
		}
	}
	
	//仮描画用オブジェクト取得
	private Paint getProvisionalPaint() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(drawSize);

		if (erase == true) {
			paint.setColor(bgColor);
		} else {
			paint.setColor(drawColor);
		}
		
		return paint;
	}
	
	//直線描画用オブジェクト取得
	private Paint getLinePaint() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(drawSize);

		if (erase == true) {
			paint.setColor(Color.TRANSPARENT);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		} else {
			paint.setColor(drawColor);
		}
		
		return paint;
	}
	
	//点描画用オブジェクト取得
	private Paint getDotPaint() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);

		if (erase == true) {
			paint.setColor(Color.TRANSPARENT);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		} else {
			paint.setColor(drawColor);
		}
		
		return paint;
	}

	//キャンバスセットアップ（未済ならキャッシュ作成
	private void setCanvas() {
		// The bitmaps are created only once, at the size cm had on the first surfaceChanged; later
		// size changes reuse them.
		if(mBitmap == null){
			mBitmap = Bitmap.createBitmap(cm.getWidth(), cm.getHeight(),
					Bitmap.Config.ARGB_8888);
			mBitmap.eraseColor(Color.TRANSPARENT);
		}
		//背景色キャッシュCanvas作成
		if(bgBitmap == null){
			bgBitmap = Bitmap.createBitmap(cm.getWidth(), cm.getHeight(),
					Bitmap.Config.ARGB_8888);
			bgBitmap.eraseColor(bgColor);
		}
		// These are rebuilt on every surfaceChanged, so any path in progress is dropped.
		mCanvas = new Canvas(mBitmap);
		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	}

	//描画処理
	private void doDraw(){
		// lockCanvas returns null when the surface is not ready; drawing is then skipped, but the
		// callback below is still notified.
		Canvas canvas = holder.lockCanvas();
		if(canvas != null){
			//キャンバス外塗りつぶし
			canvas.drawColor(Color.GRAY);
			//マトリクス変換
			canvas.concat(cm.getMatrix());
			//背景描画
			canvas.drawBitmap(bgBitmap, 0, 0, mBitmapPaint);
			//キャッシュ描画
			BitmapDrawable bd = new BitmapDrawable(getResources(),mBitmap);
		    bd.setBounds(0, 0, bd.getBitmap().getWidth(), bd.getBitmap().getHeight());
			bd.draw(canvas);
			//仮描き描画
			canvas.drawPath(mPath, getProvisionalPaint());
			// ロックを解除（ロックできたときだけ）
			holder.unlockCanvasAndPost(canvas);
		}
		// キャンバス状態を上位のリスナーへ通知
		mCallback.canvasState(!history.isCapacityOver(), history.undoSize(),history.redoSize());
	}

	/**
	 * １本指タッチ動作処理
	 */
	private void touch_start(float x, float y) {
		//マトリクス補正
		PointF point = cm.getCorrectedPoint(x, y);
		// Points are converted to canvas coordinates, and mX and mY keep the last accepted point
		// for the next segment.
		mPath.reset();
		mPath.moveTo(point.x, point.y);
		mX = point.x;
		mY = point.y;
	}

	private void touch_move(float x, float y) {
		//マトリクス補正
		PointF point = cm.getCorrectedPoint(x, y);
		float dx = Math.abs(point.x - mX);
		float dy = Math.abs(point.y - mY);

		if (dx >= TOUCH_TOLERANCE * scaledDensity/cm.getMagnification()
				|| dy >= TOUCH_TOLERANCE * scaledDensity /cm.getMagnification()) {
			// Curves to the midpoint with the previous point as control, smoothing the stroke; for
			// example, from (10,10) to a new point (20,14) the segment ends at (15,12).
			mPath.quadTo(mX, mY, (point.x + mX) / 2, (point.y + mY) / 2);
			mX = point.x;
			mY = point.y;
			//モード変更
			tMode = TouchMode.SINGLE;
		}
	}

	private void touch_up(float x, float y) {
		//マトリクス補正
		PointF point = cm.getCorrectedPoint(x, y);
		// A tap that never moved past the tolerance leaves tMode at WAIT and the path holds only a
		// moveTo, which Path.isEmpty() does not count as empty, so a dot as wide as the brush is
		// drawn instead.
		if(tMode == TouchMode.WAIT){
			//変位なしの時点としてキャッシュに描画
			mCanvas.drawCircle(point.x, point.y, drawSize / 2f, getDotPaint());
		}else{
			// Strokes in LONG or MULTI mode are not committed; the reset below discards them.
			if (tMode == TouchMode.SINGLE) {
				//通常ストロークとしてキャッシュに描画
				mCanvas.drawPath(mPath, getLinePaint());
			}
		}
		mPath.reset();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//ジェスチャーディテクターに通知
		mDetector.onTouchEvent(event);
		// Case 2 falls through into case 1, so both pointers are read; with three or more pointers
		// none are read and all four values stay 0.
		float x = 0;
		float y = 0;
		float x2 = 0;
		float y2 = 0;
		switch (event.getPointerCount()) {
			case 2:
				x2 = event.getX(1);
				y2 = event.getY(1);
			case 1:
				x = event.getX(0);
				y = event.getY(0);
		}

		// The mask strips the pointer index, so ACTION_POINTER_DOWN matches whichever finger goes
		// down.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				//キャンバス外ならタッチを無効に
				if(cm.collisionDetection(x, y)){
					tMode = TouchMode.WAIT;
				}
				touch_start(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				// 単一指での描画中ならパスを更新
				if (tMode == TouchMode.WAIT || tMode == TouchMode.SINGLE) {
					touch_move(x, y);
				}
				// The screen is redrawn on every move, including moves in MULTI or LONG mode.
				doDraw();
				break;
			case MotionEvent.ACTION_UP: {
					// 一連の処理後・・・
					if (tMode == TouchMode.MULTI) {
						// Runs once the pan or zoom gesture ends.
						cm.limitProcessing();
					//パスが更新されている・・・
					}else if(tMode == TouchMode.WAIT || tMode == TouchMode.SINGLE){
						touch_up(x, y);
						//ヒストリーに追加
						processNo++;
						String taskName = "処理No" + Integer.toString(processNo);

						// The counter is incremented before the task is submitted, so
						// isTaskRunning is true at once.
						taskCounter.incrementAndGet();

						// ヒストリーへの追記処理を開始
						executor.execute(new AddHistoryTask(taskName, mBitmap.copy(Bitmap.Config.ARGB_8888, true)));

						Log.d(TAG,"処理中=" + Integer.toString(taskCounter.get()) + "個");
						
						//バックアップ
						SaveBackup();
						
						//コールバック（UIスレで実行してほしい
						mCallback.taskRunning(taskCounter.get());
					}
					tMode = TouchMode.NONE;
					doDraw();
				Log.e(TAG,"キャッシュ=" + Integer.toString(history.undoSize()));
				}
				break;

			///////////////////ここから複数指操作用の処理//////////////////////
			case MotionEvent.ACTION_POINTER_DOWN:
				// 処理後またはシングル処理後
				if (tMode == TouchMode.NONE || tMode == TouchMode.WAIT){
					// A second finger switches to MULTI only from NONE or WAIT; a stroke already
					// in SINGLE keeps drawing.
					tMode = TouchMode.MULTI;
					// 中心補正始点を作成
					cm.canvasCorrection((x+x2)/2, (y+y2)/2);
				}
				break;
		}
		return true;
	}

	int processNo = 0;
	// ヒストリーに画像を追加する処理
	private class AddHistoryTask implements Runnable{

		String taskName = "";
		
		Bitmap historyImg = null;
		
		public AddHistoryTask(String taskName, Bitmap b){
			historyImg = b;
			this.taskName = taskName;
		}
		
		/**
		 * Runs on the executor thread: it encodes the snapshot and frees it, then posts the state
		 * update to the Handler's thread.
		 */
		public void run() {
			Log.d(TAG, taskName + "開始");
			history.addHistory(encodeToByteArray(historyImg));
			historyImg.recycle();
			historyImg = null;
			//コールバック用スレッド
			mHandler.post(new Runnable() {
				public void run() {
					mCallback.canvasState(!history.isCapacityOver(), history.undoSize(),history.redoSize());
				}
			});
			//キューカウンター移動
			Log.d(TAG, taskName + "終了");
			// Decremented only at the end, so the task counts as pending through the encoding and
			// the history add.
			taskCounter.decrementAndGet();
			Log.d(TAG,"残り=" + Integer.toString(taskCounter.get()) + "個");
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// cm is created from the first reported size only.
		if(cm == null){
			cm = new CanvasManager(w,h);
		}
		setCanvas();
		if (history == null){
			// The first history entry is the encoded cache as it stands, empty on a fresh canvas.
			history = new MyHistoryArray<byte[]>(encodeToByteArray(mBitmap),HISTORY_CAPACITY);
		}
		doDraw();
		//メモリ状況のモニタリング
		Utility.monitorHeap();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		//何もせず
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// 何もせず
	}

	//////Overrideリスナー
	@Override
	public void onLongPress(MotionEvent e) {
		// Only a press still in WAIT becomes LONG, and a LONG touch commits no stroke when the
		// finger lifts.
		if (tMode == TouchMode.WAIT) {
			tMode = TouchMode.LONG;
			mCallback.onLongPress();
		}
	}

	@Override
	public void onMultiTapUp(MotionEvent e) {
		if (tMode == TouchMode.MULTI) {
			// リセット処理を実行
			cm.resetCanvas();
			doDraw();
		}
	}
	
	@Override
	public boolean onMultiScroll(MotionEvent e1, float distanceX, float distanceY) {
		if (tMode == TouchMode.MULTI) {
			// 画像の位置を変更
			cm.changeDistance(distanceX, distanceY);
			doDraw();
		}
		return true;
		}
	
	@Override
	public boolean onPinch(MotionEvent e, float magnification) {
		if(tMode == TouchMode.MULTI){
			//キャンバスの倍率を変更
			cm.changeMagnification((float) Math.pow(magnification, 2));
			doDraw();
		}
		return true;
	}

	
	@Override
	public void onDown(MotionEvent e) {

	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public void onSingleTapUp(MotionEvent e) {

	}

	@Override
	public void onSingleTapConfirmed(MotionEvent e) {
		
	}

	@Override
	public void onDoubleTap(MotionEvent e) {

	}

	@Override
	public void onDoubleTapEvent(MotionEvent e) {
		
	}

	@Override
	public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
	}

	@Override
	public void onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
	}

	@Override
	public boolean onRotate(MotionEvent e, double degree) {
		// Returns false; rotation is not handled.
		return false;
	}


}
