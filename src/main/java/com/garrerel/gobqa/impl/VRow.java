/*
 * Holds one row's cells as strings, kept in the order added.
 */
package com.garrerel.gobqa.impl;

import java.util.ArrayList;

public class VRow {
	ArrayList<String> cols = new ArrayList<String>();
}
