/*
 * Holds debugMode, a compile-time flag set to false.
 */
package com.valnozo.shared;

/**
 * Build switches.
 */
public class Constants {

	public static final boolean debugMode = false;

}
