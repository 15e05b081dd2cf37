/*
 * Callback pair that receives a network call's response text, or notice of its timeout.
 */
package com.torvatia.gaynl.util;

public interface APICallBackListener {
	
	public void onNetworkCallComplete(String resp);
	
	public void onNetworkCallTimeout();
	

}
