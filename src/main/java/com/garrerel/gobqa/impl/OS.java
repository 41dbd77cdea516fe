/*
 * Reads os.name once at class load, lower-cased; each check is a substring test, so "nux" matches
 * Linux names.
 */
package com.garrerel.gobqa.impl;

/**
 * Util for getting the OS name
 */

public class OS {
	private static String MyOS = System.getProperty("os.name").toLowerCase();

	  public static boolean isWindows() {

	    return (MyOS.indexOf("win") >= 0);

	  }

	  public static boolean isMac() {

	    return (MyOS.indexOf("mac") >= 0);

	  }

	  public static boolean isUnix() {

	    return (MyOS.indexOf("nux") >= 0);

	  }


}
