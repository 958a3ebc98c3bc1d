package com.dorralio.mynba2k16;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
