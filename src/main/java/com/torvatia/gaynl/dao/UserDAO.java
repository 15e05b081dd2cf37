package com.torvatia.gaynl.dao;

import com.torvatia.gaynl.model.User;
import com.torvatia.gaynl.util.UserParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ordered list of users. parseJSON replaces it and addUser appends to it.
 */
public class UserDAO {

	private ArrayList<User> mUserList = new ArrayList<User>();

	public UserDAO() {
		super();
	}

	/**
	 * 
	 * @param position
	 *            index of the user in mUserList
	 * @return User at place position
	 */
	public User getUser(int position) {
		if (mUserList.size() < 0 || position > mUserList.size()) {
			throw new ArrayIndexOutOfBoundsException();
		}

		return mUserList.get(position);
	}

	/**
	 * 
	 * @param username
	 * @return the first user with this username, or null if there is none
	 */
	public User getUser(String username) {
		User result = null;

		for (int i = 0; i < mUserList.size(); i++) {
			// Case-sensitive, unlike the sender check in MessageDAO. A null username throws a
			// NullPointerException.
			if (username.equals(mUserList.get(i).getUsername())) {
				result = mUserList.get(i);
				break;
			}
		}
		return result;
	}

	/**
	 * parseJSON JSON Array to add Users to list
	 * 
	 * @param userJsonArray
	 */
	public void parseJSON(JSONArray userJsonArray) {
		// Replaces the list. Entries that fail to parse are skipped silently, so length() can be
		// smaller than the array length.
		mUserList = new ArrayList<User>();

		for (int i = 0; i < userJsonArray.length(); i++) {
			JSONObject userJson;
			try {
				userJson = userJsonArray.getJSONObject(i);
				User newUser = UserParser.parseJson(userJson);
				mUserList.add(newUser);
			} catch (JSONException e) {
			}

		}
	}

	/**
	 * returns the amount of users stored in the current instance
	 * 
	 * @return mUserlist.size()
	 */
	public int length() {
		return mUserList.size();
	}

	/**
	 * Adds a user to the mUserList
	 * 
	 * @param _user
	 *            User object
	 */
	public void addUser(User _user) {
		mUserList.add(_user);
	}

	@Override
	public String toString() {
		// Two users give "UserDAO Object with users[2]: [{..}, {..}, ];", keeping the trailing ",
		// ".
		String res = "UserDAO Object with users" + "["
				+ mUserList.size() + "]" + ": [";
		for (int i = 0; i < mUserList.size(); i++) {
			res += "{" + mUserList.get(i).toString() + "}, ";
		}
		res += "];";
		return res;
	}

}
