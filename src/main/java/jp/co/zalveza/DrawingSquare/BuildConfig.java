package jp.co.zalveza.DrawingSquare;

/**
 * ビルド毎の状態設定クラス
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
