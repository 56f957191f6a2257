/*
 * Turns raw touch events into single-finger gestures and into two-finger pinch, rotate and scroll
 * gestures for a Callbacks receiver. onTouchEvent first hands every event to an Android
 * GestureDetector, whose listener forwards most single-finger events only while the touch mode is
 * SINGLE, then tracks the finger count in tMode. While two fingers are down, the first moves are
 * classified into an ActionMode by comparing the current finger positions with two stored cardinal
 * points, and later moves report incremental values to onPinch, onRotate or onMultiScroll.
 * eventFlag, shared by the listener and onTouchEvent, marks a touch already claimed by a
 * single-finger action so it cannot become a two-finger gesture before the finger lifts.
 */
package jp.co.zalveza.DrawingSquare;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * ジェスチャーの独自拡張クラス
 -------------------------------------------------------------------------------------- */
public class MyGestureDetector {
    
    /** ジェスチャ動作時のコールバックの定義  */
    public interface Callbacks {
        
        void onDown(MotionEvent e);
        
        /**
         * Receives the ratio of the current finger spacing to the spacing at the previous pinch
         * move; returning false resets the action so the next move is classified again.
         */
        boolean onPinch(MotionEvent e, float magnification);
        
        /**
         * Receives the signed angle in degrees turned since the previous rotate move; returning
         * false likewise restarts classification.
         */
        boolean onRotate(MotionEvent e, double degree);
        
        /**
         * Distances are the previous midpoint of the two fingers minus the current one, so moving
         * both fingers down by 40 gives distanceY of -40.
         */
        boolean onMultiScroll(MotionEvent e, float distanceX, float distanceY);
        
        /**
         * Fires on the final lift of a touch that had a second finger down, was never classified
         * as pinch, rotate or scroll, and was not claimed by a single-finger action.
         */
        void onMultiTapUp(MotionEvent e);
        
        void onShowPress(MotionEvent e);
        
        void onSingleTapUp(MotionEvent e);
        
        void onSingleTapConfirmed(MotionEvent e);
        
        void onDoubleTap(MotionEvent e);
        
        void onDoubleTapEvent(MotionEvent e);
        
        void onLongPress(MotionEvent e);
        
        /**
         * Only the second and later scroll reports of a single-finger touch arrive here; the first
         * one just sets eventFlag.
         */
        void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
        
        void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }

    /** 動作の揺らぎのバッファ (大きいほどゆるい判定) */
    private static final double BEHAVIOR_GRACE = 30;
    
    /** タッチ状態 */
    enum TouchMode {
        /**
         * NONE is never assigned: tMode is null before the first ACTION_DOWN, SINGLE for one
         * finger, MULTI once a second finger is accepted, and WAIT after a finger leaves a
         * multi-touch.
         */
        NONE, SINGLE, MULTI, WAIT
    }
    
    /** ジェスチャアニメーションの種類 */
    enum ActionMode {
        /**
         * NONE means the two-finger movement is not yet classified; motionDetection picks one of
         * the other three, which holds until a callback returns false or a new touch starts.
         */
        NONE, SCROLL, PINCH, ROTATE
    }
    
    /**
     * Reference positions of pointer 0 and pointer 1: set when the second finger lands, then
     * replaced after a classifying move and after every pinch, rotate or scroll report, which
     * makes those reports incremental.
     */
    private PointF cardinalPointA = new PointF();
    private PointF cardinalPointB = new PointF();
    /**
     * True once a long press, a double-tap event or a single-finger scroll has claimed the current
     * touch; it blocks the switch to MULTI and the multi-tap callback, and is cleared on ACTION_UP
     * and ACTION_CANCEL.
     */
    private boolean eventFlag = false;
    private ActionMode aMode;
    private TouchMode tMode;
    private GestureDetector detector;
    private Callbacks mCallbacks;
    
    /**
     * ジェスチャ動作時のリスナの定義
     -------------------------------------------------------------------------------------- */
    private final GestureDetector.SimpleOnGestureListener onGestureListener
        = new GestureDetector.SimpleOnGestureListener() {
        
        @Override
        public boolean onDown(MotionEvent e) {
            mCallbacks.onDown(e);
            return super.onDown(e);
        }
        
        @Override
        public void onShowPress(MotionEvent e) {
            mCallbacks.onShowPress(e);
            super.onShowPress(e);
        }
        
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Single-finger callbacks are dropped once the touch has gone to MULTI or WAIT.
            if( tMode==TouchMode.SINGLE ){
                mCallbacks.onSingleTapUp(e);
            }
            return super.onSingleTapUp(e);
        }
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if( tMode==TouchMode.SINGLE ){
                mCallbacks.onSingleTapConfirmed(e);
            }
            return super.onSingleTapConfirmed(e);
        }
        
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if( tMode==TouchMode.SINGLE ){
                mCallbacks.onDoubleTap(e);
            }
            return super.onDoubleTap(e);
        }
        
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // Only the first double-tap event of a touch is reported, because the flag then stays
            // set until the finger lifts.
            if( eventFlag==false ){
                if( tMode==TouchMode.SINGLE ){
                    mCallbacks.onDoubleTapEvent(e);
                    eventFlag = true;
                }
            }
            return super.onDoubleTapEvent(e);
        }
        
        @Override
        public void onLongPress(MotionEvent e) {
            if( eventFlag==false ){
                if( tMode==TouchMode.SINGLE ){
                    mCallbacks.onLongPress(e);
                    eventFlag = true;
                }
            }
            super.onLongPress(e);
        }
        
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The first scroll only sets eventFlag; later scrolls are forwarded, and the set flag
            // keeps a second finger from turning this touch into MULTI.
            if( tMode==TouchMode.SINGLE ){
                if( eventFlag==true ){
                    mCallbacks.onScroll(e1, e2, distanceX, distanceY);
                }
                eventFlag = true;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if( tMode==TouchMode.SINGLE ){
                mCallbacks.onFling(e1, e2, velocityX, velocityY);
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    };
    
    public MyGestureDetector(Context context, Callbacks callbacks) {
        detector = new GestureDetector(context, onGestureListener);
        mCallbacks = callbacks;
    }
    /**
     * The context itself must implement Callbacks, otherwise this cast throws ClassCastException.
     */
    public MyGestureDetector(Context context) {
        this(context,(Callbacks)context);
    }
    
    /**
     * 基準点から許容範囲を超えて移動したかをチェック
     * @param PointF
     */
    private boolean graceRange(PointF A, PointF B, double border){
        // Compares squared distances to avoid a square root: border 1.0 gives a radius of 30,
        // border 0.3 gives 9, so a move of (20, 25) has 400 + 625 = 1025 > 900 and exceeds the 1.0
        // radius.
        return Math.pow(A.x-B.x,2) + Math.pow(A.y-B.y,2) > Math.pow(BEHAVIOR_GRACE*border,2);
    }
    
    /**
     * angle of three point
     * @param PointF
     */
    private double degree(PointF A, PointF B, PointF C){
        // BAベクトルの成分を求める
        PointF vectorBA = new PointF(A.x-B.x, A.y-B.y);
        // BCベクトルの成分を求める
        PointF vectorBC = new PointF(C.x-B.x, C.y-B.y);
        // BA・BC(内積)を求める
        double inner = vectorBA.x*vectorBC.x + vectorBA.y*vectorBC.y;
        // |BA||BC| (BAのノルム×BCのノルム) を求める。
        double norms = Math.sqrt(Math.pow(vectorBA.x,2) + Math.pow(vectorBA.y,2)) *
                Math.sqrt(Math.pow(vectorBC.x,2) + Math.pow(vectorBC.y,2));
        // cosθ=(BA・BC)/(|BA||BC|) から cosθを 求める.
        double cos = inner / norms;
        // Returns the unsigned angle at B, from 0 to 180 degrees; a zero-length vector makes norms
        // 0 and the result NaN, which fails every range test, so callers then choose PINCH.
        return Math.toDegrees(Math.acos(cos));
    }

    /**
     * 交叉の判定
     * 基準点同士の線分と点A・点Bの線分が交叉する場合はtrueを返す。
     */
    private boolean intersect(PointF A, PointF B){
        // Each f is a signed side-of-line test: f1 and f2 place C and D relative to line XY, f3
        // and f4 place X and Y relative to line CD, and opposite signs in both pairs mean the
        // segments cross; the strict < counts touching or collinear segments as not crossing.
        PointF C=cardinalPointA, D=cardinalPointB, X=A, Y=B;
        double f1,f2,f3,f4;
        f1 = (X.x-Y.x)*(C.y-X.y) + (X.y-Y.y)*(X.x-C.x);
        f2 = (X.x-Y.x)*(D.y-X.y) + (X.y-Y.y)*(X.x-D.x);
        f3 = (C.x-D.x)*(X.y-C.y) + (C.y-D.y)*(C.x-X.x);
        f4 = (C.x-D.x)*(Y.y-C.y) + (C.y-D.y)*(C.x-Y.x);
        return ((f1*f2<0) && (f3*f4<0));
    }
    
    /**
     * 種別動作の判定
     * 1つ目の始点を起点として行動判定を行う。起点側がグレーゾーンとなった場合
     * は2つ目の始点を起点として行動判定する。
     */
    private void motionDetection(PointF A, PointF B){
        // Pointer 0 must move more than 30 from its reference to trigger; if pointer 1 also moved
        // more than 9, both are moving, otherwise pointer 0 is judged alone against a still
        // pointer 1. Below both thresholds nothing changes, so small moves accumulate against the
        // same reference until one exceeds it.
        if( graceRange(cardinalPointA, A, 1.0) ){
            if( graceRange(cardinalPointB, B, 0.3) ){
                multipleAction(A, B);
            }else{
                singleAction(cardinalPointB, cardinalPointA, A);
            }
            // The reference moves to the current positions only after a classification, so the
            // first report measures from here.
            cardinalPointA = A;
            cardinalPointB = B;
        }else if( graceRange(cardinalPointB, B, 1.0) ){
            if( graceRange(cardinalPointA, A, 0.3) ){
                multipleAction(A, B);
            }else{
                singleAction(cardinalPointA, cardinalPointB, B);
            }
            cardinalPointA = A;
            cardinalPointB = B;
        }
    }
    
    /**
     * 起点とその動点から動作種別選択
     * @param PointF
     */
    private void singleAction(PointF A, PointF B, PointF C){
        // The angle is taken at the moving finger's old position, between the line to the still
        // finger and its move. Example: still finger at (100,0), moving finger from (0,0) to
        // (0,40) gives 90 degrees and ROTATE; moving to (-40,0) gives 180 degrees and PINCH.
        double deg = degree(A, B, C);
        if( (45<=deg) && (deg<=100) ){
            aMode = ActionMode.ROTATE;
        }else{
            aMode = ActionMode.PINCH;
        }
    }

    /**
     * 始点終点とその動点から動作種別選択
     * @param PointF
     */
    private void multipleAction(PointF C, PointF D){
        //各始点の移動度を判定
        double degreeA = degree(cardinalPointB, cardinalPointA, C);
        double degreeB = degree(cardinalPointA, cardinalPointB, D);
        // degreeA is the angle at pointer 0's old position between the old finger line and its
        // move, degreeB the same for pointer 1; their mean decides together with whether the old
        // and new finger segments cross.
        double degree = (degreeA+degreeB) / 2;
        //交叉しており、45〜100度の場合はROTATE、
        //それ以外の場合はPINCH
        if( intersect(C, D) ){
            // Example: fingers from (0,0) and (100,0) to (0,40) and (100,-40) give segments
            // crossing at (50,0) and 90 degrees each, so ROTATE.
            if( (45<=degree) && (degree<=100) ){
                aMode = ActionMode.ROTATE;
            }else{
                aMode = ActionMode.PINCH;
            }
        //交叉せず、80〜100度の場合はSCROLL
        //それ以外の場合はPINCH
        }else{
            // Example: both fingers moving up by 40 to (0,40) and (100,40) keep the segments
            // parallel with 90 degrees each, so SCROLL; fingers spreading along their own line
            // give angles near 180 degrees and PINCH.
            if( (80<=degree) && (degree<=100) ){
                aMode = ActionMode.SCROLL;
            }else{
                aMode = ActionMode.PINCH;
            }
        }
    }
    
    /**
     * 線上分の中点を返す
     * @param PointF
     * @return
     */
    private PointF lineMidpoint(PointF A, PointF B){
        return new PointF((A.x+B.x)/2, (A.y+B.y)/2);
    }
    
    /**
     * 線上点の距離
     * @param PointF
     * @return
     */
    private float lineDistance(PointF A, PointF B){
        return (float)(Math.sqrt(Math.pow(A.x-B.x,2)+Math.pow(A.y-B.y,2)));
    }
    
    /**
     * 始点終点の倍率を算出
     * @param PointF
     * @return
     */
    private float getMagnification(PointF A, PointF B){
        // Incremental ratio: a spacing of 100 before and 110 now returns 1.1, and the current
        // points become the next reference, so successive values multiply to the total scale.
        float startDist = lineDistance(cardinalPointA, cardinalPointB);
        float movingDist = lineDistance(A, B);
        cardinalPointA = A;
        cardinalPointB = B;
        return movingDist / startDist;
    }

    /**
     * atan2 of the cross and dot products gives the angle from BA to BC between -180 and 180
     * degrees with the sign of the cross product, unlike degree, which is never negative.
     */
    private double signedDegree(PointF A, PointF B, PointF C){
        // BAベクトルの成分を求める
        PointF vectorBA = new PointF(A.x-B.x, A.y-B.y);
        // BCベクトルの成分を求める
        PointF vectorBC = new PointF(C.x-B.x, C.y-B.y);
        // BA・BC(内積)を求める
        double inner = vectorBA.x*vectorBC.x + vectorBA.y*vectorBC.y;
        // BA×BC(外積)を求める
        double sin = vectorBA.x*vectorBC.y - vectorBA.y*vectorBC.x;
        return Math.toDegrees(Math.atan2(sin, inner));
    }    
    
    /**
     * 始点と終点の回転度を算出
     * @param PointF
     * @param PointF
     * @return
     */
    private double getAngle(PointF pA, PointF pB){
        double pinchAngle;
        // A and B are the previous positions of pointers 0 and 1, C and D the current ones; the
        // reference is updated first so each call returns the turn since the previous move.
        PointF A=cardinalPointA, B=cardinalPointB, C=pA, D=pB;
        float startDist, movingDist;
        
        cardinalPointA = pA;
        cardinalPointB = pB;
        
        //交点Pを求める
        PointF p = new PointF();
        float u1,u2;
        // From these cross products, p = A + (B - A)·u1/(u1 + u2) is where the old finger line AB
        // meets the new line CD; the halving cancels in the ratio.
        u1 = ((C.x-D.x)*(A.y-C.y)-(C.y-D.y)*(A.x-C.x))/2;
        u2 = ((C.x-D.x)*(C.y-B.y)-(C.y-D.y)*(C.x-B.x))/2;
        p.x = A.x + ((B.x - A.x) * u1 / (u1 + u2));
        p.y = A.y + ((B.y - A.y) * u1 / (u1 + u2));
        
        // startDist is pointer 0's travel and movingDist pointer 1's; the angle is measured about
        // p for whichever finger travelled farther, and equal travel returns 0. Example: old (0,0)
        // and (100,0), new (0,40) and (100,-20) give p = (66.7,0), pointer 0 travelled farther,
        // and the result is about -31 degrees.
        startDist = lineDistance(A, C);
        movingDist = lineDistance(B, D);

        if( startDist==movingDist ){
            pinchAngle = 0.0;
        }else if( startDist>movingDist ){
            pinchAngle = signedDegree(A, p, C);
        }else{// startDist<movingDist
            pinchAngle = signedDegree(B, p, D);
        }
        return pinchAngle;
    }

    /**
     * タッチイベントのハンドリング
     */
    public void onTouchEvent(MotionEvent event) {
        // The wrapped detector sees the event before the switch below, so its listener reads tMode
        // as earlier events left it.
        detector.onTouchEvent(event);
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
          case MotionEvent.ACTION_DOWN:
                // Every new touch starts as single-finger and unclassified.
                tMode = TouchMode.SINGLE;
                aMode = ActionMode.NONE;
                break;
            case MotionEvent.ACTION_UP:
                // Multi-tap up fires only when no single-finger action claimed the touch, a second
                // finger was accepted at some point, and no pinch, rotate or scroll was
                // classified.
                if( eventFlag==false ){
                    if( tMode!=TouchMode.SINGLE ){
                        if( aMode==ActionMode.NONE ){
                            mCallbacks.onMultiTapUp(event);
                        }
                    }
                }
                eventFlag = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture gets no ACTION_UP, so the flag is reset here as well.
                eventFlag = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a two-finger gesture only if no single-finger action
                // claimed the touch; WAIT lets a returning finger resume MULTI with fresh
                // references from pointers 0 and 1.
                if( eventFlag==false ){
                    //２本目の指を検出したときの処理をここに記述
                    if( (tMode==TouchMode.SINGLE) || (tMode==TouchMode.WAIT) ){
                        tMode = TouchMode.MULTI;
                        cardinalPointA.set(event.getX(0),event.getY(0));
                        cardinalPointB.set(event.getX(1),event.getY(1));
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                //２本目の指が離されたときの処理をここに記述
                tMode = TouchMode.WAIT;
                break;
              case MotionEvent.ACTION_MOVE:
                  // Only pointer indices 0 and 1 are read, so a third finger does not take part.
                  if( tMode==TouchMode.MULTI ){
                    //現在の位置を格納
                    PointF pA = new PointF(event.getX(0),event.getY(0));
                    PointF pB = new PointF(event.getX(1),event.getY(1));
                    // Moves are spent on classification until motionDetection picks a mode; after
                    // that each move goes to the chosen callback, and a false return sends the
                    // next move back to classification.
                    if( aMode==ActionMode.NONE ){
                        motionDetection(pA, pB);
                    }else if( aMode==ActionMode.PINCH ){
                          if( !mCallbacks.onPinch(event,getMagnification(pA, pB)) ){
                              aMode = ActionMode.NONE;
                          }
                      }else if( aMode==ActionMode.ROTATE ){
                          if( !mCallbacks.onRotate(event,getAngle(pA, pB)) ){
                              aMode = ActionMode.NONE;
                          }
                      }else if( aMode==ActionMode.SCROLL ){
                          // a is the previous midpoint and b the current one, so a - b gives
                          // distances as previous minus current, the same sign convention as
                          // GestureDetector's onScroll.
                          PointF a = lineMidpoint(cardinalPointA,cardinalPointB);
                          PointF b = lineMidpoint(pA,pB);
                          cardinalPointA = pA;
                          cardinalPointB = pB;
                          if( !mCallbacks.onMultiScroll(event,a.x-b.x,a.y-b.y) ){
                              aMode = ActionMode.NONE;
                          }
                      }
                  }
                break;
        }
    }
}
