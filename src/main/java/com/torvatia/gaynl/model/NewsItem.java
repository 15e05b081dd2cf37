/*
 * Holds one news article's three fields, which NewsParser fills; each field stays null until its
 * setter runs.
 */
package com.torvatia.gaynl.model;

/**
 * News article: title, photo URL and the content as HTML.
 */
public class NewsItem {

	private String mTitle;
	private String mPhotoUrl;
	private String mContent;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getPhotoUrl() {
		return mPhotoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		mPhotoUrl = photoUrl;
	}

	/**
	 * Returns the article body as HTML.
	 */
	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

}
