/*
 * Copies the title, image and thumbnail strings of one JSON photo object into a new Photo.
 */
package com.torvatia.gaynl.util;

import com.torvatia.gaynl.model.Photo;

import org.json.JSONObject;

public class PhotoParser 
{
	
	
	
	private static final String KEY_TITLE = "title";
	private static final String KEY_IMAGE_SOURCE = "image";
	private static final String KEY_THUMB_SOURCE = "thumb";
	
	
	/**
	 * Never returns null; absent keys become empty strings through optString.
	 */
	public static Photo parseJson(JSONObject photoData)
	{
		Photo result = new Photo();
		
		result.setTitle(photoData.optString(KEY_TITLE));
		result.setImageSource(photoData.optString(KEY_IMAGE_SOURCE));
		result.setThumbSource(photoData.optString(KEY_THUMB_SOURCE));
		
		return result;
	}

}
