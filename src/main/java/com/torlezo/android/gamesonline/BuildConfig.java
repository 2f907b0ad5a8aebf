package com.torlezo.android.gamesonline;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
