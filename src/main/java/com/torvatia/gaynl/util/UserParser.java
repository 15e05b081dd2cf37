/*
 * Maps one JSON user object onto a User, field by field. Username and image are required and throw
 * JSONException when absent. Most other fields are read as strings and set only when non-empty,
 * with numeric ones parsed, so a non-numeric value throws NumberFormatException. A numeric status
 * code takes precedence over the boolean online flag.
 */
package com.torvatia.gaynl.util;

import com.torvatia.gaynl.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserParser {
    
    private static final String TAG = "UserDAO";
    
    private static final String KEY_BLOCK = "ignore";
    private static final String KEY_FAVORITE = "favorite";
    private static final String KEY_ID = "id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_IMAGE_LOC = "image";
    private static final String KEY_IMAGE_LARGE = "image_large";
    private static final String KEY_AGE = "age";
    private static final String KEY_STATUS = "status";
    private static final String KEY_ONLINE = "online";
    private static final String KEY_MESSAGES = "messages";
    private static final String KEY_DISTANCE = "distance";
    private static final String KEY_MUTUAL = "mutual";
    private static final String KEY_BUDDY = "buddy";
    private static final String KEY_ORIENTATION = "orientation";
    private static final String KEY_GENDER = "gender";
    
    public static User parseJson(JSONObject userData) throws JSONException
    {
        
        User result = new User();

        String userParam = userData.getString(KEY_USERNAME);
        result.setUsername(userParam);

        userParam = userData.optString(KEY_LOCATION);
        
        if (userParam != null && userParam.length() > 0) {
            result.setLocation(userParam);
        }
        
        userParam = userData.getString(KEY_IMAGE_LOC);
        result.setImageLocation(userParam);

        userParam = userData.optString(KEY_AGE);
        
        if (userParam != null && userParam.length() > 0) {
            // Age may arrive as a string or a number, and optString turns either into text before
            // parsing, e.g. 27 -> "27" -> 27.
            result.setAge(Integer.parseInt(userParam));
        }

        userParam = userData.optString(KEY_STATUS);
        
        if (userParam != null && userParam.length() > 0) {
            User.Status userStatus;
            
            // Codes 1, 2 and 10 map to online, away and session; any other code, e.g. 0 or 5,
            // means offline.
            switch (Integer.parseInt(userParam)) {
                case 1:
                    userStatus = User.Status.ONLINE;
                    break;
                case 2:
                    userStatus = User.Status.AWAY;
                    break;
                case 10:
                    userStatus = User.Status.SESSION;
                    break;
                default:
                    userStatus = User.Status.OFFLINE;
                    break;
            }
            
            result.setStatus(userStatus);
            
        }
        else {
            
            // This fallback is used only when no status code is given: "true" in any letter case
            // means online, and anything else means offline.
            userParam = userData.optString(KEY_ONLINE);
            
            if (userParam != null && userParam.length() > 0) {
                result.setStatus((Boolean.parseBoolean(userParam))
                        ? User.Status.ONLINE
                        : User.Status.OFFLINE);
            }
        }

        userParam = userData.optString(KEY_MESSAGES);
        
        if (userParam != null && userParam.length() > 0) {
            result.setMessages(Integer.parseInt(userParam));
        }

        userParam = userData.optString(KEY_DISTANCE);
        
        // optString turns a JSON null into the text "null", so that value is skipped to avoid a
        // NumberFormatException.
        if (userParam != null && userParam.length() > 0 && !userParam.equals("null")) {
            result.setDistance(Double.parseDouble(userParam));
        }

        userParam = userData.optString(KEY_ID);
        
        if (userParam != null && userParam.length() > 0) {
            // The id is parsed like the other integers, so a fractional id such as "3.5" throws
            // NumberFormatException.
            result.setId(Integer.parseInt(userParam));
        }
        
        userParam = userData.optString(KEY_MUTUAL);
        
        if (userParam != null && userParam.length() > 0) {
            // Mutual and buddy are flags sent as integers, and any value above zero counts as
            // true, e.g. "2" -> true and "0" -> false.
            result.setMutual(Integer.parseInt(userParam) > 0);
        }

        userParam = userData.optString(KEY_BUDDY);
        
        if (userParam != null && userParam.length() > 0) {
            result.setBuddy(Integer.parseInt(userParam) > 0);
        }
        
        userParam = userData.optString(KEY_ORIENTATION);
        
        if (userParam != null && userParam.length() > 0) {
            result.setOrientation(userParam);
        }
        
        userParam = userData.optString(KEY_GENDER);
        
        if (userParam != null && userParam.length() > 0) {
            result.setGender(userParam);
        }

        // optInt gives 0 for a missing or non-numeric value, so these default to not blocked and
        // not favorite.
        result.setBlocked(userData.optInt(KEY_BLOCK) > 0);
        result.setFavorite((userData.optInt(KEY_FAVORITE) > 0));
        
        // The large image is optional, so the has check ensures getString is only called when the
        // key exists.
        if (userData.has(KEY_IMAGE_LARGE)) {
            userParam = userData.getString(KEY_IMAGE_LARGE);
            result.setImageLarge(userParam);
        }

        return result;
    }
}
