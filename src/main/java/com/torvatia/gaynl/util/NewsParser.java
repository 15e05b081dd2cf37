/*
 * Turns one news response string into a NewsItem, mapping the three JSON keys to title, photo URL
 * and content.
 */
package com.torvatia.gaynl.util;

import com.torvatia.gaynl.model.NewsItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used only through its static method and keeps no state.
 */
public class NewsParser {
	
	
	private static final String KEY_TITLE = "title";
	private static final String KEY_IMAGE = "image";
	private static final String KEY_CONTENT = "content";
	
	
	/**
	 * Parses one article object. Missing keys become empty strings through optString, and a
	 * response that is not a JSON object gives an empty item, so this never returns null and never
	 * throws.
	 */
	public static NewsItem parseJson(String newsData)
	{
		NewsItem result = new NewsItem();
		
		try {
			JSONObject news = new JSONObject(newsData);
			result.setTitle(news.optString(KEY_TITLE));
			result.setPhotoUrl(news.optString(KEY_IMAGE));
			result.setContent(news.optString(KEY_CONTENT));
		} catch (JSONException e) {
			// Only the JSONObject constructor can throw, since optString never does. At this point
			// all three fields are still null, and they are set here so callers never see null.
			result.setTitle("");
			result.setPhotoUrl("");
			result.setContent("");
		}
		
		return result;
	}

}
