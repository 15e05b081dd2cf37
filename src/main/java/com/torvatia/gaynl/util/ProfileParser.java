/*
 * Builds a Profile from one JSON object: the friend count, the profile text, a list of stats and a
 * list of photos whose elements are parsed by StatParser or PhotoParser, and an optional nested
 * user parsed by UserParser. Missing arrays yield empty lists rather than null, while a malformed
 * array element or user object throws JSONException to the caller.
 */
package com.torvatia.gaynl.util;

import com.torvatia.gaynl.model.Photo;
import com.torvatia.gaynl.model.Profile;
import com.torvatia.gaynl.model.Stat;
import com.torvatia.gaynl.model.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileParser {
	
	private static final String KEY_FRIENDCOUNT = "friend_count";
	private static final String KEY_PROFILETEXT = "profiletext";
	private static final String KEY_STATS = "stats";
	private static final String KEY_PHOTOS = "photos";
    private static final String KEY_USER = "user";
	
	
	public static Profile parseJson(JSONObject profileData) throws JSONException
	{
		Profile result = new Profile();
		
		
		// A missing or non-numeric friend_count becomes 0.
		result.setFriendCount(profileData.optInt(KEY_FRIENDCOUNT));
		
		String profileText = profileData.optString(KEY_PROFILETEXT);
		
		
		// Empty text and a bare empty paragraph "<p></p>", in any letter case, leave the profile
		// text unset.
		if (profileText != null && profileText.length() > 0
				&& ! profileText.equalsIgnoreCase("<p></p>"))
		{
			result.setProfileText(profileText);
		}

		ArrayList<Stat> statsArray = new ArrayList<Stat>();
		
		JSONArray array = profileData.optJSONArray(KEY_STATS);
		
		if (array != null && array.length() > 0)
		{
			Stat newStat;
			JSONObject object;
			
			for (int i = 0; i < array.length(); i++)
			{
				// getJSONObject throws if an element is not an object, which aborts the whole
				// parse.
				object = array.getJSONObject(i);
				
				newStat = StatParser.parseJson(object);
				
				// StatParser returns null for stats without a key, and those are dropped.
				if (newStat != null)
				{
					statsArray.add(newStat);
				}
			}
		}
		result.setStats(statsArray);
		
		
		ArrayList<Photo> photosArray = new ArrayList<Photo>();
		
		array = profileData.optJSONArray(KEY_PHOTOS);
		
		if (array != null && array.length() > 0)
		{
			Photo newPhoto;
			JSONObject obj;
			
			for (int i = 0; i < array.length(); i++)
			{
				obj = array.getJSONObject(i);
				
				newPhoto = PhotoParser.parseJson(obj);
				
				if (newPhoto != null)
				{
					photosArray.add(newPhoto);
				}
			}
		}
		result.setPhotos(photosArray);
        
        JSONObject userObj = profileData.optJSONObject(KEY_USER);
        
        if (userObj != null) {
            User newUser = UserParser.parseJson(userObj);
            
            if (newUser != null) {
                result.setUser(newUser);
            }
        }
		
		return result;
	}

}
