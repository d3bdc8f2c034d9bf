package jp.melvomex.android.qfu;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
