package com.velrerel.ddtv;

/**
 * Defines values used in the application source code.
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
}
