/*
 * Renders one news article in a WebView. loadNews builds an HTML page with a full-width photo, the
 * title as a heading and the article body, then loads it as a string. The title and photo URL are
 * HTML-encoded, while the body is inserted as given so that its markup renders. onResume and
 * onPause pass the host's lifecycle on to the WebView, and showLoading toggles a separate progress
 * bar.
 */
package com.torvatia.gaynl.view;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.model.NewsItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Custom view for a specific news item.
 * 
 */
public class NewsItemView extends RelativeLayout {
	private static final String TAG = "NewsItemView";
	private WebView mContentView;
	private ProgressBar mLoading;
	
	public NewsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mContentView = (WebView) findViewById(R.id.WVText);
		mLoading = (ProgressBar) findViewById(R.id.PBNewsLoading);
	}
	
	/**
	 * Resumes the WebView. Uses reflection below
	 * API 11 (Honeycomb), and the WebView call otherwise.
	 */
	public void onResume() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mContentView.onResume();
		} else {
			callHiddenWebViewMethod("onResume");
		}
	}
	
	/**
	 * Pauses the WebView. Uses reflection below
	 * API 11 (Honeycomb), and the WebView call otherwise.
	 */
	public void onPause() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mContentView.onPause();
		} else {
			callHiddenWebViewMethod("onPause");
		}
	}
	
	/**
	 * Loads the news content into the WebView.
	 * @param news The NewsItem the view should display.
	 */
	public void loadNews(NewsItem news) {
		String content;
		// Zero margin and padding on the body let the width=100% image span the whole view; the
		// text is then indented by the 10px margin on the inner div.
		content = "<body style=\"margin:0;padding:0;\">";
		// Encoding the URL stops a quote inside it from closing the src attribute early.
		content += "<img width=\"100%\" src=\"" + encodeText(news.getPhotoUrl());
		content += "\"></br><div style=\"margin:10px;\">";
		content += "<h1>" + encodeText(news.getTitle()) + "</h1>";
		content += news.getContent();
		content += "</div></body>";
		// The page is passed as a string with UTF-8 declared as its encoding and with no base URL
		// or history URL.
		mContentView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		WebSettings textSettings = mContentView.getSettings();
		textSettings.setPluginsEnabled(true);
		textSettings.setJavaScriptEnabled(true);
	}
	
	/**
	 * Encodes plain text for inclusion in HTML.
	 * @param text The text to encode, may be null.
	 * @return The HTML-encoded text.
	 */
	private static String encodeText(String text) {
		// String.valueOf turns null into the text "null", so a missing title or photo URL never
		// throws here.
		return TextUtils.htmlEncode(String.valueOf(text));
	}
	
	/**
	 * Uses reflection to invoke a WebView method by name, for
	 * API levels where it is not publicly available. Failures are ignored.
	 * @param name The name of the WebView method to invoke.
	 */
	private void callHiddenWebViewMethod(String name){
	    // A null WebView, as before inflation has finished, makes this call do nothing.
	    if( mContentView != null){
	        try {
	            // getMethod with no parameter types finds only a public method of that name that
	            // takes no arguments.
	            Method method = WebView.class.getMethod(name);
	            method.invoke(mContentView);
	        } catch (NoSuchMethodException e) {
	        } catch (IllegalAccessException e) {
	        } catch (InvocationTargetException e) {
	        }
	    }
	}
	
	/**
	 * Shows or hides the loading indicators for the view and its sub-items.
	 * @param show True to show the loading indicator, false to hide it.
	 */
	public void showLoading(boolean show) {
		if (show) {
			mLoading.setVisibility(View.VISIBLE);
		} else {
			mLoading.setVisibility(View.GONE);
		}
	}
}
