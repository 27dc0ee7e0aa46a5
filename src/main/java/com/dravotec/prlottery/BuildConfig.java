package com.dravotec.prlottery;

/**
 * The build's constants, which Android's Gradle build would generate; this Maven build is a debug
 * build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
