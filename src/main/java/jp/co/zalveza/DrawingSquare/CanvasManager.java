package jp.co.zalveza.DrawingSquare;

import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * Canvasでの描画に用いる座標計算を行うクラス.
 * 画面の拡縮や座標の変化の処理を担う.
 *
 * It is a class which performs coordinate calculation for drawing on Canvas.
 * Handles coordinate changes and image scaling.
 */
public class CanvasManager {

    /**
     * CanvasManager Tag.
     */
    private static final String TAG = "CanvasManager";

    /**
     * Canvasの縮小限界比率.
     * Reduction limit ratio of Canvas.
     */
    private static final float MIN_REDUCTION_RATIO = 0.5f;

    /**
     * Canvasの拡大限界比率.
     * Enlarged limit ratio of Canvas.
     */
    private static final float MAX_ENLARGEMENT_RATIO = 100f;

    /**
     * Canvasの移動限界比率.
     * どれくらい画像を画面内に残すか.
     * Picture stays this ratio on the screen.
     */
    private static final float MOVEMENT_LIMIT_RATIO = 0.25f;

    /**
     * 画像サイズ比率比率.
     * Image size ratio.
     */
    private float magnification;

    /**
     * 画像サイズ比率比率一時保存用.
     * Temporary image size ratio. Use for returning ratio again.
     */
    private float reMagnification;

    /**
     * 画像のWidthと高さ.現在のCanvas.
     * The width and height of the picture.
     */
    private int width,height;

    /**
     * 画像の開始点.
     * Image starting point.
     */
    private PointF point;

    /**
     * タッチされた画像の座標点.
     * Coordinate points of the touched image.
     */
    private PointF touchPoint;

    /**
     * 前回タッチされた画像の座標点.
     * Coordinate points of previously touched image.
     */
    private PointF prevPoint;

    /**
     * 開始、タッチ、前回タッチの各座標点の一時保存用.
     * Temporary storage of the starting point, the touched point and the previously touched point.
     */
    private PointF[] rePoint = new PointF[3];

    /**
     * 画像サイズ比率および各座標の一時保存フラグ.
     * Image size ratio and temporary storage flag of each coordinate.
     */
    private boolean reFlag;

    /**
     * コンストラクタ.
     * 現在のCanvasのサイズをもとに座標情報は0,0:拡大比率は1で初期化.
     * Constructor.
     * Based on the size of the current Canvas coordinate information is initialized by 1 at 0、0: expansion ratio.
     * @param w 画像のWidth
     * @param h 画像の高さ
     */
    public CanvasManager(int w,int h){
        // width and height are the unscaled image size; the movement limits and hit test multiply
        // them by magnification.
        width = w;
        height = h;
        magnification = 1.0f;
        point = new PointF(0f,0f);
        touchPoint = new PointF(0f,0f);
        prevPoint = new PointF(0f,0f);
        stateReset();
    }

    /**
     * 画像の拡大比率をゲットする.
     * get the image enlargement ratio.
     * @return 画像の拡大比率
     */
    public float getMagnification(){
        return magnification;
    }

    /**
     * 画像のWidthを得る
     * get Width of the image.
     * @return 画像のWidth
     */
    public int getWidth(){
        return width;
    }

    /**
     * 画像の高さを得る
     * get Height of the image.
     * @return 画像の高さ
     */
    public int getHeight(){
        return height;
    }

    /**
     * 画像の開始点を得る.
     * Obtain the starting point of the image.
     * @return 画像の開始点
     */
    private PointF getStartingPoint(){
        // The start point puts touchPoint at the centre of the zoom. For example, with point
        // (0,0), touchPoint (100,50) and magnification 2, the start is (-100,-50), so image point
        // (100,50) stays at screen (100,50).
        float x = point.x + touchPoint.x * (1 - magnification);
        float y = point.y + touchPoint.y * (1 - magnification);
        return new PointF(x,y);
    }

    /**
     * 画像を移動させる.
     * Move the image.
     * @param distanceX x座標(マイナスになる場合あり)
     * @param distanceY y座標(マイナスになる場合あり)
     */
    public void changeDistance(float distanceX,float distanceY){
        point.x -= distanceX;
        point.y -= distanceY;
        // Once resetCanvas has run (reFlag true), a move drops the swapped-out state. The next
        // resetCanvas then goes to scale 1 at the origin instead of toggling back.
        if(reFlag)stateReset();
    }

    /**
     * 画面の限界処理.
     * 画像が移動範囲の外にいくのを制限.
     * Processing the limit of the screen.
     * Restrict image to go outside the range of motion.
     */
    public void limitProcessing(){
        PointF sp = getStartingPoint();
        // c1 lies a quarter of the unscaled size inside the top-left corner, and c2 lies the same
        // distance inside the scaled bottom-right corner. With width 400, at least 100 px of the
        // image stays on screen.
        PointF c1 = new PointF(sp.x + (width * MOVEMENT_LIMIT_RATIO),sp.y + (height * MOVEMENT_LIMIT_RATIO));
        PointF c2 = new PointF(sp.x + (width * magnification) - (width * MOVEMENT_LIMIT_RATIO),sp.y + (height * magnification) - (height * MOVEMENT_LIMIT_RATIO));
        // Shifting point moves the start point by the same amount, because the touchPoint term
        // does not change.
        if(c2.x < 0){
            point.x -= c2.x;
        }
        if(c2.y < 0){
            point.y -= c2.y;
        }
        if(c1.x > width){
            point.x -= c1.x - width;
        }
        if(c1.y > height){
            point.y -= c1.y - height;
        }
    }

    /**
     * 画像を拡大/縮小させる.
     * 上限、下限に達している場合は処理を行わない.
     * Enlarge / reduce the image.
     * It is not performed when you reach the upper limit, the lower limit.
     * @param scale 拡大/縮小比率
     */
    public void changeMagnification(float scale){
        // A step that would leave the 0.5 to 100 range is undone as a whole, not clamped. At 0.6,
        // a scale of 0.8 is rejected and 0.6 remains.
        magnification *= scale;
        if(magnification > MAX_ENLARGEMENT_RATIO){
            magnification /= scale;
        }
        else if(magnification < MIN_REDUCTION_RATIO){
            magnification /= scale;
        }
        if(reFlag)stateReset();
    }

    /**
     * 画面上の座標を画像上の座標に変換する.
     * Convert screen coordinates to image coordinates.
     * @param X 画面上のX座標
     * @param Y 画面上のY座標
     * @return 画像上の座標
     */
    public PointF getCorrectedPoint(float X,float Y) {
        PointF sp = getStartingPoint();
        // This is the inverse of getMatrix, where screen = image * magnification + start point.
        float pX = (X - sp.x) / magnification;
        float pY = (Y - sp.y) / magnification;
        return new PointF(pX,pY);
    }

    /**
     * 拡大の基準点をタッチ座標に更新し、画像の開始点がずれないよう補正する.
     * Move the scaling origin to the touched point and keep the image starting point in place.
     * @param X 画面上のX座標
     * @param Y 画面上のY座標
     */
    public void canvasCorrection(float X,float Y) {
        // Changing touchPoint would shift the start point by (new - old) * (1 - magnification).
        // Subtracting the same amount from point keeps the image where it is.
        prevPoint = touchPoint;
        touchPoint = getCorrectedPoint(X, Y);
        point.x -= (touchPoint.x - prevPoint.x) * (1 - magnification);
        point.y -= (touchPoint.y - prevPoint.y) * (1 - magnification);
    }

    /**
     * 画像が移動/拡大処理による座標/倍率の変化した状態のMatrixを作成.
     * Create a Matrix, that change the coordinates / magnification by the movement / enlargement process of the image.
     * @return 画像の開始点を開始座標とするMatrix
     */
    public Matrix getMatrix(){
        PointF sp = getStartingPoint();
        Matrix matrix = new Matrix();
        // Scale comes before translate, so the start point is applied in screen pixels and is not
        // scaled again.
        matrix.postScale(magnification, magnification);
        matrix.postTranslate(sp.x, sp.y);
        return matrix;
    }

    /**
     * タッチした座標が現在のキャンバス範囲の衝突判定を行う
     * Determines the collision of the current canvas range.
     * @param X タッチされたX座標
     * @param Y タッチされたY座標
     * @return キャンバス範囲内ならtrue
     */
    public boolean collisionDetection(float X,float Y){
        PointF c1 = getStartingPoint();
        PointF c2 = new PointF(c1.x + (width * magnification),c1.y + (height * magnification));
        // The comparisons are strict, so a touch exactly on an edge counts as outside.
        return (X > c1.x && c2.x > X && Y > c1.y && c2.y > Y);
    }

    /**
     * ピンチイン/ピンチアウトの拡大縮小をもとに戻す/戻るボタンによるキャンバスの拡大縮小.
     * Pinch-In / pinch-out scale return / back button to return to the scaling of the canvas.
     */
    public void resetCanvas(){
        // This swaps the current state with the saved one, so two calls in a row return to the
        // starting state.
        float m = magnification;
        magnification = reMagnification;
        reMagnification = m;
        PointF[] p = {point,touchPoint,prevPoint};
        point = rePoint[0];
        touchPoint = rePoint[1];
        prevPoint = rePoint[2];
        rePoint = p;
        reFlag = !reFlag;
    }

    /**
     * フラグと各配列を初期化.
     * Initializing the flag and each array.
     */
    private void stateReset(){
        reFlag = false;
        reMagnification = 1.0f;
        for(int i = 0;i < rePoint.length;i++){
            rePoint[i] = new PointF(0f,0f);
        }
    }
}
