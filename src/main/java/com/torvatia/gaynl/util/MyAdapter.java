/*
 * Contract for anything that can be told its data changed.
 */
package com.torvatia.gaynl.util;

public interface MyAdapter {
	public void notifyDataSetChanged();
}
