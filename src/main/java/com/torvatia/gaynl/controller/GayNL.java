/*
 * Wraps every call the app makes to its remote HTTP API, plus background image loading into the
 * shared Cache. Public methods turn their arguments into RequestParam name/value pairs and pass
 * them to sendGETRequest or sendPOSTRequest. Those start an AsyncTask that runs the request off
 * the UI thread and reports back on the UI thread through the caller's APICallBackListener. All
 * API requests share one httpContext, so cookies from one request are sent with the next until
 * refreshHttp replaces the context. The isNetworkUp flag is checked by every sender: when it is
 * false, the sender reports a timeout without any network I/O. getNewMessages is the one call that
 * runs on the caller's thread.
 */
package com.torvatia.gaynl.controller;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.util.APICallBackListener;
import com.torvatia.gaynl.util.Cache;
import com.torvatia.gaynl.util.MyAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles all communication between the application and the API of Gay.nl.
 * 
 * The following functions can be called, each of these makes a request to the API:
 * <ul>
 * <li>{@link #login(APICallBackListener, String, String)} -> Logs in with the given username and password.
 * <li>{@link #logout(String)} -> Ends an existing session.
 * <li>{@link #autoLogin(APICallBackListener, String, String)} -> Resumes an existing session.
 * <li>{@link #loadSingleImage(ImageView, String)} -> Loads a singular image to the given ImageView, which will then be automatically cached.
 * <li>{@link #loadImageList(MyAdapter, List, boolean)} -> Load a list of images, they will be processed one by one and each is added to the Cache. The given adapter will receive notifyDataSetChanged() calls.
 * <li>{@link #getNewMessages(APICallBackListener, String)} -> Returns each new, unread message.
 * <li>{@link #loadProfile(APICallBackListener, String, String)} -> loads the profile of given profile name.
 * <li>{@link #loadStats(APICallBackListener, String, String)} -> loads additional stats of given profile name.
 * <li>{@link #loadPhotos(APICallBackListener, String, String)} -> loads pictures of given profile name.
 * <li>{@link #loadNews(APICallBackListener, int, String)} -> loads news items.
 * <li>{@link #loadNewsItem(APICallBackListener, String, int)} -> loads specific news item.
 * <li>{@link #loadNearby(APICallBackListener, String, String, int, String, String)} -> returns profiles which are near the given geocode.
 * <li>{@link #search(APICallBackListener, String, String, String, String)} -> search for a given keyword, from and to age.
 * <li>{@link #loadContacts(APICallBackListener, int, String)} -> loads user's contact list.
 * <li>{@link #loadUserFriends(APICallBackListener, String, String)} -> loads the friends of given profile.
 * <li>{@link #loadFeatured(APICallBackListener, double, double, String)} -> loads the featured profile at the given longitude and latitude.
 * <li>{@link #loadFavorites(APICallBackListener, int, String)} -> loads user's favorites list.
 * <li>{@link #loadSpotlight(APICallBackListener, String)} -> loads spotlight profiles.
 * <li>{@link #loadNew(APICallBackListener, String)} -> loads the newest profiles.
 * <li>{@link #loadOnline(APICallBackListener, String)} -> loads the online profiles.
 * <li>{@link #loadMessages(APICallBackListener, String, String)} -> loads messages with given profile.
 * <li>{@link #loadAttachments(APICallBackListener, String)} -> loads received attachments.
 * <li>{@link #sendMessage(APICallBackListener, String, String, Bitmap, String)} -> sends a message to given user, with given body text and either attachment image or attachment ID.
 * <li>{@link #sendBuddyRequest(APICallBackListener, String, boolean[], String)} -> sends a buddy request to given user.
 * <li>{@link #removeBuddy(APICallBackListener, String, String)} -> removes given user from user's buddy list
 * <li>{@link #eraseVisit(APICallBackListener, String, String)} -> erases visit towards given profile
 * <li>{@link #addFavorite(APICallBackListener, String, String)} -> adds given profile to user's favorites list
 * <li>{@link #removeFavorite(APICallBackListener, String, String)} -> removes given profile from user's favorites list
 * <li>{@link #toggleProfileBlock(APICallBackListener, String, String)} -> toggles blocking of given profile
 * <li>{@link #checkAvailability(APICallBackListener, String, String)} -> checks the availability of given username and email while registration process
 * <li>{@link #signUp(APICallBackListener, String, String, String, String, String, String, String, String, Bitmap, ProgressDialog)} -> signs up with the given username, email, etc.
 * <li>{@link #getMemberships(APICallBackListener, String)} -> gets the available gold memberships
 * <li>{@link #getGifts(APICallBackListener, String, String)} -> gets the available gold membership gifts
 * <li>{@link #saveGoldmembership(APICallBackListener, String, String, String, String)} -> save a goldmembership after purchase
 * <li>{@link #saveGoldmembershipWithGift(APICallBackListener, String, String, String, String, String, String, String, String, String)} -> save a goldmembership with gift
 * <li>{@link #toggleIncognito(APICallBackListener, Boolean)} -> toggles the "incognito" status
 * <li>{@link #loadHotNotProfile(APICallBackListener, String)} -> loads the profile bucket which need to be rated
 * <li>{@link #sendHotNot(APICallBackListener, String, boolean, String)} -> sends a hot or not vote about a profile
 * </ul>
 */
public class GayNL {

    private static final String TAG = "GayNL";

	/** maximum width or height of downloaded images before they are scaled down */
	public static final int IMAGE_MAX_SIZE = 400;

	/** root of urls for api calls */
	private static final String LIVE_API = "https://api.datingapp.example/";
	private static final String DEV_API = "https://api-dev.datingapp.example/";
	private static final String DEMO_API = "http://api-demo.vendor.example/";
	private static final String STAGING_API = "http://staging.api.datingapp.example/";
	
	/**
	 * Read once, when the class loads, from the system property "gaynl.api.root", falling back to
	 * LIVE_API. Every endpoint string is appended to it directly, so any value supplied must end
	 * with a slash.
	 */
	private static final String URL_ROOT = System.getProperty("gaynl.api.root", LIVE_API);
    
    /** versionCode to associate valid requests from */
	private String versionCode;
	
	/** Keep state for outgoing HTTP calls: */
	private HttpContext httpContext;
	
	/** Timeout for http call */
	private static final int HTTP_TIMEOUT = 7500;
	
	/** API version */
	private double apiVersion;
	
	/**
	 * Analytics tracker
	 */
	private final GoogleAnalyticsTracker tracker;
		
	/**
	 * Constructor.
	 * @param versionName
	 * @param tracker
	 */
	public GayNL(String versionName, GoogleAnalyticsTracker tracker){
		// Sent as the User-Agent header by getHttpClient. It is the fixed prefix, the caller's
		// versionName and the platform suffix joined by spaces.
		this.versionCode = "Gay.nl " + versionName + " (Android)";
		// Networking is assumed available until setNetworkState reports otherwise.
		this.isNetworkUp = true;
		// 0 means the server version is not known yet. The asynchronous version request started by
		// refreshHttp replaces it, and login treats any value up to 1 as the old password scheme.
		this.apiVersion = 0;
		// Must run before any request is sent, because it creates the httpContext that every
		// sender passes to the HTTP client.
		refreshHttp();
		this.tracker = tracker;
	}
	
	/**
	 * Starts a new client session: a fresh cookie store bound to a fresh context, then an
	 * asynchronous "version" request that sets apiVersion. Its only parameter is an empty
	 * name/value pair, which sendGETRequest encodes as "=", so the URL becomes the root plus
	 * "version?=". This method shares the instance lock with sendGETRequest, sendPOSTRequest and
	 * loadImageList.
	 */
	private synchronized void refreshHttp() {
        // Create a local instance of cookie store (per session)
        CookieStore cookieStore = new BasicCookieStore();
        // Assigning a new context drops every cookie gathered by earlier requests, which is how
        // logout ends the session on the client side.
        this.httpContext = new BasicHttpContext();

        // Bind custom cookie store to the local context
        this.httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);	
        
        // for versioning.
        sendGETRequest(new APICallBackListener() {
			
			@Override
			public void onNetworkCallComplete(String result) {
				// The reply is expected as a JSON object with a numeric "version". For example,
				// {"version":2.0} sets 2.0, while {"version":0}, a missing key or a body that is
				// not JSON all end up as 1. apiVersion therefore never stays 0 once a reply or
				// timeout arrives.
				try {
					JSONObject response = new JSONObject(result);
					apiVersion = response.getDouble("version");
					if (apiVersion == 0){
						apiVersion = 1;
					}
				} catch (JSONException e) {
					apiVersion = 1;
				}
			}
			
			@Override
			public void onNetworkCallTimeout() {
				// A failed or unreachable version request also falls back to 1, the old password
				// scheme.
				apiVersion = 1;
			}
		}, "version?", new RequestParam("", ""));
    }
	
	/**
	 * Builds a new client for every request, each with its own single-connection manager. Only the
	 * shared httpContext passed to execute carries state, such as cookies, between requests.
	 */
	private DefaultHttpClient getHttpClient() {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
        
        // Register the default socket factories for https and http
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // Both schemes are registered, so the API root and image URLs may use either https on port
        // 443 or plain http on port 80.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    	HttpParams params = new BasicHttpParams();
        // A SingleClientConnManager serves one connection at a time. Because every request gets
        // its own client, concurrent requests do not contend for it.
        SingleClientConnManager mgr = new SingleClientConnManager(params, schemeRegistry);
        DefaultHttpClient httpClient = new DefaultHttpClient(mgr, params);

        HttpParams httpParams = httpClient.getParams();
        httpParams.setParameter(CoreProtocolPNames.USER_AGENT, versionCode);
        // The connection must be made within 7.5 seconds. After that, a read may wait up to 15
        // seconds for data; the image downloaders use the same two limits.
        HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, 15000);
        httpClient.setParams(httpParams);

		return httpClient;
	}

	/**
	 * Read by every background task before it touches the network. When false, each sender reports
	 * a timeout without trying any I/O.
	 */
	private boolean isNetworkUp;
	
	/**
	 * Sets whether a network connection is available.
	 * @param networkState the new network status
	 */
	public void setNetworkState(Boolean networkState) {
		// The argument is unboxed, so passing a null Boolean throws a NullPointerException.
		isNetworkUp = networkState;
	}
	
	/**
	 * Returns whether a network connection is available.
	 * @return networkstatus.
	 */
	public boolean isNetworkUp() {
    	return isNetworkUp;
	}
	
	/**
	 * Subclass to contain request parameters.
	 */
	private class RequestParam {
		
		/**
		 * The wire format depends on the sender. GET requests URL-encode both fields, POST
		 * requests form-encode them as UTF-8, and the multipart sender writes the name as given
		 * into a part header and the content as UTF-8 bytes.
		 */
		private String name;
		private String content;
		
		/**
		 * Creates Request parameter with name and parameter value.
		 * @param nm
		 * @param cont
		 */
		public RequestParam(String nm, String cont) {
			name = nm;
			content = cont;
		}
		
		/**
		 * Gets the parameter name
		 * @return the parameter name
		 */
		public String getName() {
			return name;
		}
		
		/**
		 * Gets the parameter value
		 * @return the parameter value
		 */
		public String getContent() {
			return content;
		}
		
		/**
		 * For debugging output only; no request path uses it.
		 */
		public String toString() {
			return "Request Parameter::" + name + ":\t" + content;
		}
	}
	
	/**
	 * A hashing function to transform the password to a MD5 value.
	 * 
	 * @param s Input String.
	 * @return MD5 result value of the input string.
	 */
	private String md5(String s) {
        // Hashes the UTF-8 bytes of s and returns the digest as 32 lowercase hexadecimal
        // characters, two per digest byte.
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            
            // Hash the UTF-8 bytes so non-ASCII characters are handled consistently
            digest.update(s.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();
            
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
            	// The mask turns the signed byte into 0 to 255. For example, byte -1 becomes 255
            	// and prints "ff"; without the mask, Integer.toHexString(-1) would give
            	// "ffffffff".
            	String h = Integer.toHexString(0xFF & messageDigest[i]);
            	// Single-digit values are left-padded so every byte takes exactly two characters.
            	// For example, 0x0A gives "a", which becomes "0a"; without this, the joined hex
            	// could not be split back into bytes.
            	while(h.length() < 2){
            		h = "0" + h;
            	}
            	hexString.append(h);
            }
            return hexString.toString();
            
        } catch(NoSuchAlgorithmException nsae) {
        } catch (UnsupportedEncodingException e) {
		}
        // Reached only when one of the two exceptions above is caught. The caller then receives an
        // empty string instead of a digest.
        return "";
    }

	/**
	 * Initiate a fresh login at the Gay.nl API.
	 * 
	 * @param username Username submitted by user
	 * @param password Password submitted by user
	 */
	public void login(APICallBackListener listener, String username, String password) {
		// The "user" value is sent unchanged under both password schemes.
		RequestParam user = new RequestParam("user", username);
		RequestParam pass;
		String correctPass = password;
		// Chooses the password scheme from the server version. Until the version reply arrives,
		// apiVersion is still 0, so a login sent that early also takes this branch.
		if (this.apiVersion <= 1) {
			// API 1.0 password
			if (correctPass.length() > 10) {
				// The old scheme only looks at the first 10 characters. For example,
				// "Secret1234XYZ" becomes "Secret1234".
				correctPass = correctPass.substring(0, 10);
			}
			// The truncated password is lower-cased with Locale.US, so the device locale cannot
			// change the result (for example, a Turkish locale maps "I" differently). It is then
			// hashed, so "Secret1234" is sent as md5("secret1234").
			pass = new RequestParam("password", md5(correctPass.toLowerCase(Locale.US)));
		} else {
			// API 2.0 password
			pass = new RequestParam("password", correctPass);
		}
		// The analytics event is recorded before the request is queued, whether or not the login
		// later succeeds.
		tracker.trackEvent("Android", // Category
                "auth",  // Action
                "login",  // Label
                0);       // Value
		tracker.dispatch();
		// sendPOSTRequest only creates and starts a task, so this catch covers failures to start
		// it. Network errors and server replies reach the listener instead.
		try {
			sendPOSTRequest(listener, "auth?", user, pass);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Logs out of a current session.
	 * @param secret
	 */
	public void logout(String secret) {
		// The secret goes in the query string, as in the other GET calls.
		RequestParam _secret = new RequestParam("secret", secret);
		tracker.trackEvent("Android", // Category
                "auth",  // Action
                "logout",  // Label
                0);       // Value
		tracker.dispatch();
		// No listener is passed, so the logout reply is discarded.
		sendGETRequest(null, "logout?", _secret);
		// Replaces the cookie store and context, and starts a new version request, so the next
		// login starts with no cookies and a fresh apiVersion.
		refreshHttp();
	}
	
	/**
	 * Initiate a login using a secret-token stored from a previous session.
	 * 
	 * @param username Username submitted by user
	 * @param secret Client secret acquired from previous sessions
	 */
	public void autoLogin(APICallBackListener listener, String username, String secret) {
		// Uses the same "auth" endpoint as login, but sends the stored secret in place of a
		// password, with no hashing or truncation.
		RequestParam user = new RequestParam("user", username);
		RequestParam _secret = new RequestParam("secret", secret);
		try {
			sendPOSTRequest(listener, "auth?", user, _secret);
			tracker.trackEvent("Android", // Category
	                "auth",  // Action
	                "autologin",  // Label
	                0);       // Value
			tracker.dispatch();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Registers the device's push messaging registration ID with the API.
	 * 
	 * @param c2dmRegId Push messaging registration ID
	 * @param secret User session secret token
	 * @param deviceId Device ID
	 */
	public void registerC2DM(APICallBackListener list, String c2dmRegId, String secret, String deviceId) {
		// The secret goes in the query string, while the registration id, device id and the fixed
		// "gcm" flag go in the form body.
		RequestParam id = new RequestParam("c2dmid", c2dmRegId); 
		RequestParam _deviceId = new RequestParam("deviceid", deviceId);
		RequestParam gcm = new RequestParam("gcm", "true");
		// A null device id leaves out the "deviceid" field entirely instead of sending it empty.
		if (deviceId != null) {
			sendPOSTRequest(list, "register?secret=" + secret, id, _deviceId, gcm);
		} else {
			sendPOSTRequest(list, "register?secret=" + secret, id, gcm);
			
		}
	}
	
	/**
	 * Unregisters a user's C2DM info.
	 * 
	 * @param c2dmRegId c2dm ID
	 */
	public void unregisterC2DM(APICallBackListener list, String c2dmRegId, String secret) {
		// Only the registration id goes in the body; the secret is in the query string, as for
		// registerC2DM.
		RequestParam id = new RequestParam("c2dmid", c2dmRegId);
		sendPOSTRequest(list, "unregister?secret=" + secret, id);
	}
	
	/**
	 * Loads a single image to the given ImageView
	 * @param imgView the ImageView where the image will be loaded
	 * @param url the url from which the image shall be loaded
	 */
	public void loadSingleImage(ImageView imgView, String url) {
		// Each call starts its own task. The image, or the default image if loading fails, is set
		// on the view on the UI thread once the task ends.
		new SingleImageDownloader(imgView).execute(url);
	}
	
	/**
	 * Asynchronous class to download an image without interrupting the UI-elements.
	 * 
	 */
	private class SingleImageDownloader extends AsyncTask<String, Void, Drawable> {
		
		/** The view where the loaded image will be displayed to the user */
		ImageView targetView;
		
		/**
		 * Constructor.
		 * @param target Target ImageView to display the fetched image.
		 */
		public SingleImageDownloader(ImageView target) {
			// The view is held until onPostExecute. Its resources are also used on the background
			// thread to build the drawable.
			this.targetView = target;
		}
		
		@Override
		protected Drawable doInBackground(String... params) {
			String url = params[0];
			Drawable result = null;
			// The cache is checked first, keyed by the exact URL string, so a cached image costs
			// no network request.
			Bitmap bmp = Cache.getCacheFile(url);
			if (bmp != null) {
				// Wrapping with the view's resources lets the drawable use the display density of
				// that view.
				result = new BitmapDrawable(targetView.getResources(), bmp);
			} else {
				result = downloadImage(url);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Drawable result) {
			// A null result covers cache misses with no network, failed downloads and undecodable
			// data; all of them show R.drawable.defaultimage.
			if (result != null) {
				targetView.setImageDrawable(result);
			} else {
				targetView.setImageResource(R.drawable.defaultimage);
			}
			// Drops the reference so the finished task no longer keeps the view and its context
			// alive.
			targetView = null;
		}
		
		/**
		 * performs the actual downloading and scales the image to an acceptable resolution (non-fullscreen images do not need to be shown in fullscreen resolution).
		 * @param url
		 * @return Drawable containing the downloaded picture or null if there was an error.
		 */
		private Drawable downloadImage(String url) {
			BitmapDrawable bd = null;
			// With the network marked down, the result is null, and onPostExecute shows the
			// default image.
			if (isNetworkUp) {
				try {
					URL imageUrl = new URL(url);
					
					HttpURLConnection httpConn = (HttpURLConnection) imageUrl.openConnection();
					httpConn.addRequestProperty("http.useragent", versionCode);
					httpConn.setConnectTimeout(HTTP_TIMEOUT);
					httpConn.setReadTimeout(15000);
					httpConn.setDoOutput(false);
					// The first connection is only used to read the image's width and height.
					// Because the stream is used up by that decode, it is closed and the image is
					// requested a second time.
					InputStream is = httpConn.getInputStream();
					
					Options boundsOptions = new Options();
					// With inJustDecodeBounds set, decodeStream allocates no pixels and only fills
					// outWidth and outHeight.
					boundsOptions.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(is, null,  boundsOptions);
					is.close();
					httpConn.disconnect();		
					// Finds the smallest power of two that brings both sides to 400 or less. For
					// example, 1000x600 becomes 500x300 with scale 2, then 250x150 with scale 4.
					// Images already within 400 on both sides keep scale 1.
					int scale = 1;
				    if (boundsOptions.outHeight > IMAGE_MAX_SIZE || boundsOptions.outWidth > IMAGE_MAX_SIZE) {
				    	// Calculate the correct size [2^x format - quality degradation to the original image is inevitable]
				        int originalH = boundsOptions.outHeight;
					    int originalW = boundsOptions.outWidth;
				        while ((originalH > IMAGE_MAX_SIZE) || (originalW > IMAGE_MAX_SIZE)) {
				            scale *= 2;
				    	    originalH /= 2;
				    	    originalW /= 2;
				        }
				    }	
				    
				    httpConn = (HttpURLConnection) imageUrl.openConnection();
				    httpConn.setConnectTimeout(HTTP_TIMEOUT);
					httpConn.setReadTimeout(15000);
					httpConn.setDoOutput(false);
				    is = httpConn.getInputStream();
				    
				    Options sampleOptions = new Options();
				    // The decoder keeps one pixel in every scale pixels along each side, so the
				    // bitmap kept in memory is roughly scale squared times smaller.
				    sampleOptions.inSampleSize = scale;
				    Bitmap bmp = BitmapFactory.decodeStream(is, null, sampleOptions);
				    
				    is.close();
				    httpConn.disconnect();
				    // Only a bitmap that decoded is cached, under the original URL, so the next
				    // load of that URL skips the network.
				    if (bmp != null) {
				    	bd = new BitmapDrawable(targetView.getResources(), bmp);
				    	Cache.saveCacheFile(url, bmp);
				    }
				} catch (Exception e) {
					// Any failure, including a malformed URL, a timeout or an HTTP error thrown by
					// getInputStream, yields null and the default image.
					bd = null;
				}
			}
			return bd;
		}
	}
	
	/**
	 * Loads all the images from the list into the cache. Will add notifyDatasetChanged() calls to the adapter after each image cached.
	 * @param adapter The adapter to call notifyDataChanged() on.
	 * @param imgUrls The list of URLs to download and add to the cache.
	 * @param checkFileSize when set to 'true' will check whether the current cache-size is feasible; if too large, entire cache will be flushed.
	 */
	public synchronized void loadImageList(MyAdapter adapter, List<String> imgUrls, boolean checkFileSize) {
		// One task downloads the whole list one URL at a time. The URLs are copied into the task's
		// own list, so later changes to imgUrls do not affect the running task.
		ImageListDownloader imgLoader = new ImageListDownloader(adapter);
		for (String s : imgUrls) {
			imgLoader.addUrl(s);
		}
		// checkFileSize arrives as params[0] in doInBackground, where it decides whether to call
		// Cache.flushIfOverThreshold first.
		imgLoader.execute(checkFileSize);
	}
	
	/**
	 * Background processor for loading a defined List of images. Each image will be cached.
	 */
	private class ImageListDownloader extends AsyncTask<Boolean, Void, Void> {
		
		/**
		 * Set to null in onPostExecute, so progress callbacks after completion cannot reach the
		 * adapter.
		 */
		MyAdapter adapter;
		List<String> imgUrls;
		
		/**
		 * Constructor.
		 * @param baseAdapter The Base-Adapter of the used ListView, which will have notifyDataSetChanged() called upon it.
		 */
		public ImageListDownloader(MyAdapter baseAdapter) {
			this.adapter = baseAdapter;
			imgUrls = new ArrayList<String>();
		}
		
		/**
		 * Add a URL to the download list.
		 * @param url
		 */
		public void addUrl(String url) {
			imgUrls.add(url);
		}
		
		   
	    /**
	     * Runs on a background thread. Only onProgressUpdate and onPostExecute touch the adapter,
	     * and both run on the UI thread.
	     */
	    protected Void doInBackground(Boolean... params) {
	    	// conditional flush before getting another cache of a large number of files.
	    	if (params[0]) {
	    		// Runs before any download, passing the number of URLs about to be fetched, so any
	    		// flush happens before new entries are added.
	    		Cache.flushIfOverThreshold(imgUrls.size());
	    	}
	        for (String url : imgUrls) {
				Bitmap temp = null;
				// URLs already in the cache are skipped without network access and without a
				// progress update.
				if ((temp = Cache.getCacheFile(url)) == null) {
					temp = downloadImage(url);
		        	if (temp != null) {
		        		// The cache key is the URL exactly as given, including any leading 't'
		        		// that downloadImage strips before connecting.
		        		Cache.saveCacheFile(url, temp);
		        		// One progress update per newly cached image, so the list redraws as each
		        		// image arrives instead of only at the end.
		        		publishProgress();
		        	}
		        }
	        }
	        return null;
	    }
	    
	    protected void onPostExecute(Void result) {
	    	if (adapter != null) {
	    		// A final refresh happens even if every URL was already cached or every download
	    		// failed.
	    		adapter.notifyDataSetChanged();
	    	}
	        imgUrls = null;
	        adapter = null;
	    }
	    
	    protected void onProgressUpdate(Void... values) {
	    	if (adapter != null) {
	    		adapter.notifyDataSetChanged();
	    	}
	    }
	    
	    /**
	     * Uses the same two-pass bounds-then-sample decode as SingleImageDownloader. It returns
	     * the bitmap without caching it; doInBackground does that. It returns null when the
	     * network is down or anything fails.
	     */
	    private Bitmap downloadImage(String url) {
			Bitmap bd = null;
			if (isNetworkUp) {
				try {
					URL imageUrl;
					// a leading 't' is stripped from the URL before downloading
					if (url.startsWith("t")) {
						imageUrl = new URL(url.substring(1));
					} else {
						imageUrl = new URL(url);
					}
					HttpURLConnection httpConn = (HttpURLConnection) imageUrl.openConnection();
					httpConn.setConnectTimeout(HTTP_TIMEOUT);
					httpConn.setReadTimeout(15000);
					httpConn.setDoOutput(false);
				    InputStream is = httpConn.getInputStream();
				    
				    Options boundsOptions = new Options();
				    boundsOptions.inJustDecodeBounds = true;
				    BitmapFactory.decodeStream(is, null,  boundsOptions);
				    is.close();
				    httpConn.disconnect();		
				    // Powers of two only. For example, 900x900 gives 450x450 at scale 2, then
				    // 225x225 at scale 4.
				    int scale = 1;
				    if (boundsOptions.outHeight > IMAGE_MAX_SIZE || boundsOptions.outWidth > IMAGE_MAX_SIZE) {
				    	// Calculate the correct size [2^x format - quality degradation to the original image is inevitable]
				        int originalH = boundsOptions.outHeight;
					    int originalW = boundsOptions.outWidth;
				        while ((originalH > IMAGE_MAX_SIZE) || (originalW > IMAGE_MAX_SIZE)) {
				            scale *= 2;
				    	    originalH /= 2;
				    	    originalW /= 2;
				        }
				    }	
				    
				    httpConn = (HttpURLConnection) imageUrl.openConnection();
				    httpConn.setConnectTimeout(HTTP_TIMEOUT);
					httpConn.setReadTimeout(15000);
					httpConn.setDoOutput(false);
				    is = httpConn.getInputStream();
				    
				    Options sampleOptions = new Options();
				    sampleOptions.inSampleSize = scale;
				    bd = BitmapFactory.decodeStream(is, null, sampleOptions);
				    is.close();
				    httpConn.disconnect();
				} catch (Exception e) {
					bd = null;
				}
			}
			return bd;
		}
	}
	
	/**
	 * Downloads the latest unread messages as a JSON list.
	 * @param listener The listener to callback to after the call is fulfilled
	 * @param secret The user's current session secret
	 * @return the response body, or an empty string if nothing was received
	 */
	public String getNewMessages(APICallBackListener listener, String secret) {
	    // Unlike the other calls, this one runs the request on the calling thread. It both returns
	    // the body and reports it to the listener if one is given.
	    String response = "";
	    if (this.isNetworkUp) {
	    	HttpResponse httpResponse = null;
	        
	        try {
	            HttpGet httpGet = new HttpGet(URL_ROOT + "messages?secret=" + secret);
	            // Uses the shared httpContext, so session cookies are sent just as in the
	            // asynchronous senders.
	            httpResponse = getHttpClient().execute(httpGet, httpContext);
	            
	        } catch (Exception e) {
	        	// Any failure to execute is reported as a timeout, and the method returns an empty
	        	// string.
	        	if (listener != null) {
					listener.onNetworkCallTimeout();
				}
	        	return response;
	        }
	        
	        if (httpResponse != null) {
	            try {
	                // If the body cannot be read, the response stays empty, and the listener still
	                // gets onNetworkCallComplete with "".
	                response = EntityUtils.toString(httpResponse.getEntity());
	                
	            } catch (ParseException e) {
	            } catch (IOException e) {
	            }
	        }
	        if (listener != null) {
				listener.onNetworkCallComplete(response);
			}
	    } else {
	    	// With the network marked down, the listener hears a timeout, and the method returns
	    	// "" without any I/O.
	    	if (listener != null) {
				listener.onNetworkCallTimeout();
			}
	    }
	    return response;
	}

	/**
	 * Loads a profile.
	 * @param listener the listener to callback to after the request finishes
	 * @param profileName the profileName of the desired user
	 * @param secret the Current user's api secret
	 */
	public void loadProfile(APICallBackListener listener, String profileName, String secret) {
		RequestParam _secret = new RequestParam("secret", secret);
		tracker.trackPageView("android/profile");
		tracker.dispatch();
		// The profile name goes into the path as given; only query values pass through Uri.encode.
		// For example, "bob" with secret "x" requests the root plus "profile/bob?secret=x".
		sendGETRequest(listener, "profile/" + profileName + "?", _secret);
	}
	
	/**
	 * Loads the stats of a profile.
	 * @param listener the listener to callback to after the request finishes
	 * @param profileName the profileName of the desired user
	 * @param secret the Current user's api secret
	 */
	public void loadStats(APICallBackListener listener, String profileName, String secret) {
		RequestParam _secret = new RequestParam("secret", secret);
		tracker.trackPageView("android/stats");
		tracker.dispatch();
		sendGETRequest(listener, "stats/" + profileName + "?", _secret);
	}
	
	/**
	 * Loads the photos of a profile.
	 * @param listener the listener to callback to after the request finishes
	 * @param profileName the profileName of the desired user
	 * @param secret the Current user's api secret
	 */
	public void loadPhotos(APICallBackListener listener, String profileName, String secret) {
		RequestParam _secret = new RequestParam("secret", secret);
		tracker.trackPageView("android/photos");
		tracker.dispatch();
		sendGETRequest(listener, "photos/" + profileName + "?", _secret);
	}
	
	/**
	 * Loads news.
	 * @param listener
	 * @param pageNr
	 * @param secret
	 */
	public void loadNews(APICallBackListener listener, int pageNr, String secret) {
		// The page number is turned into a string, so page 2 is sent as "page=2".
		RequestParam _pageNr = new RequestParam("page", "" + pageNr);
		RequestParam _secret = new RequestParam("secret", secret);
		tracker.trackPageView("android/news");
		tracker.dispatch();
		sendGETRequest(listener, "news?", _pageNr, _secret);
	}
	
	/**
	 * Loads a news item.
	 * @param listener
	 * @param secret
	 * @param id
	 */
	public void loadNewsItem(APICallBackListener listener, String secret, int id) {
		RequestParam _secret = new RequestParam("secret", secret);
		// The analytics page name includes the article id, so each article is counted separately.
		tracker.trackPageView("android/article/" + id);
		tracker.dispatch();
		sendGETRequest(listener, "news/" + id + "?" , _secret);
	}
	
	/**
	 * Loads nearby profiles.
	 * @param listener
	 * @param secret
	 * @param geoLocation
	 * @param page
	 * @param ageFrom
	 * @param ageTo
	 */
	public void loadNearby(APICallBackListener listener, String secret, String geoLocation, int page, String ageFrom, String ageTo){
		RequestParam _secret = new RequestParam("secret", secret);
		RequestParam _geoLocation = new RequestParam("geocode", geoLocation);
		RequestParam _page = new RequestParam("page", "" + page);
		RequestParam _ageFrom = new RequestParam("agefrom", ageFrom);
		RequestParam _ageTo = new RequestParam("ageto", ageTo);
		tracker.trackPageView("android/nearby");
		tracker.dispatch();
		// The geocode and age bounds are passed as strings without any checking here.
		sendGETRequest(listener, "nearby?", _secret, _geoLocation, _page, _ageFrom, _ageTo);
	}
	
	/**
	 * Search profiles.
	 * @param listener
	 * @param secret
	 * @param keyword
	 * @param ageFrom
	 * @param ageTo
	 */
	public void search(APICallBackListener listener, String secret, String keyword, String ageFrom, String ageTo) {
		RequestParam _secret = new RequestParam("secret", secret);
		RequestParam _keyword = new RequestParam("keyword", keyword);
		RequestParam _ageFrom = new RequestParam("agefrom", ageFrom);
		RequestParam _ageTo = new RequestParam("ageto", ageTo);
		tracker.trackPageView("android/search");
		tracker.dispatch();
		// Empty age bounds are still sent, as "agefrom=" and "ageto=".
		sendGETRequest(listener, "search?" , _secret, _keyword, _ageFrom, _ageTo);
	}
	
	/**
	 * Loads the contacts.
	 * @param listener the listener to callback to after the request finishes
	 * @param pageNr the page number of the contacts list
	 * @param secret the Current user's api secret
	 */
	public void loadContacts(APICallBackListener listener, int pageNr, String secret) {
		RequestParam _secret = new RequestParam("secret", secret);
		RequestParam _pageNr = new RequestParam("page", "" + pageNr);
		tracker.trackPageView("android/contacts");
		tracker.dispatch();
		// The page comes before the secret in the query string; query parameter order has no other
		// effect here.
		sendGETRequest(listener, "contacts?", _pageNr, _secret);
	}
	
	/**
	 * Load the friends of a user.
	 * @param listener the listener to callback to after the request finishes
	 * @param username the username of the profile of which friends is requested
	 * @param secret the Current user's api secret
	 */
	public void loadUserFriends(APICallBackListener listener, String username, String secret) {
		RequestParam _secret = new RequestParam("secret", secret);
		tracker.trackPageView("android/userfriends");
		tracker.dispatch();
		// Like loadProfile, the username goes into the path unencoded.
		sendGETRequest(listener, "friends/" + username + "?", _secret);
		
	}
	
	/**
	 * Loads the user's favorites list.
	 * @param listener the listener to callback to after the request finishes
	 * @param pageNr the page number of the favorites list
	 * @param secret the Current user's api secret
	 */
	public void loadFavorites(APICallBackListener listener, int pageNr, String secret) {
		RequestParam _secret = new RequestParam("secret", secret);
		RequestParam _pageNr = new RequestParam("page", "" + pageNr);
		tracker.trackPageView("android/favorites");
		tracker.dispatch();
		// The favorites list uses the "favorites/list" path, while adding and removing use
		// "favorites/add/" and "favorites/remove/".
		sendGETRequest(listener, "favorites/list?", _pageNr, _secret);
	}
	
	/**
	 * Loads the spotlight profiles.
	 * @param listener the listener to callback to after the request finishes
	 * @param secret the Current user's api secret
	 */
	public void loadSpotlight(APICallBackListener listener, String secret) {
		RequestParam _secret = new RequestParam("secret", secret);
		tracker.trackPageView("android/spotlight");
		tracker.dispatch();
		sendGETRequest(listener, "spotlight?", _secret);
	}
	
	/**
	 * Loads the "new" profiles.
	 * @param listener the listener to callback to after the request finishes
	 * @param secret the Current user's api secret
	 */
	public void loadNew(APICallBackListener listener, String secret) {
		RequestParam _secret = new RequestParam("secret", secret);
		tracker.trackPageView("android/new");
		tracker.dispatch();
		sendGETRequest(listener, "new?", _secret);
	}
	
	/**
	 * Loads the "online" profiles.
	 * @param listener the listener to callback to after the request finishes
	 * @param secret the Current user's api secret
	 */
	public void loadOnline(APICallBackListener listener, String secret) {
		RequestParam _secret = new RequestParam("secret", secret);
		tracker.trackPageView("android/online");
		tracker.dispatch();
		sendGETRequest(listener, "online?", _secret);
	}

	/**
	 * Loads the featured profile.
	 * @param listener the listener to callback to after the request finishes
	 * @param longitude the longitude of the location to get featured profile of
	 * @param latitude the latitude of the location to get featured profile of
	 * @param secret the Current user's api secret
	 */
	public void loadFeatured(APICallBackListener listener, double longitude, double latitude, String secret) {
		// The geocode is sent as latitude first, then longitude, although the method takes
		// longitude first. For example, longitude 4.9 and latitude 52.37 give "52.37,4.9". Values
		// are printed with Java's default double formatting.
		RequestParam _geocode = new RequestParam("geocode", latitude + "," + longitude);
		RequestParam _secret = new RequestParam("secret", secret);
		tracker.trackPageView("android/featured");
		tracker.dispatch();
		sendGETRequest(listener, "featured?", _geocode, _secret);
	}
	
	/**
	 * Loads the messages (content) between current user and given profileName.
	 * @param listener the listener to callback to after the request finishes
	 * @param profileName the profileName to fetch the messages to
	 * @param secret the Current user's api secret
	 */
	public void loadMessages(APICallBackListener listener, String profileName, String secret) {
		RequestParam _secret = new RequestParam("secret", secret);
		// The other profile is sent as the "sender" query parameter.
		RequestParam name = new RequestParam("sender", profileName);  
		tracker.trackEvent("Android", // Category
                "messages",  // Action
                "read",  // Label
                0);       // Value
		tracker.dispatch();
		sendGETRequest(listener, "messenger?", _secret, name);
	}
	
	/**
	 * Loads the attachment list for received attachments.
	 * @param listener the listener to callback to after the request finishes
	 * @param secret the Current user's api secret
	 */
	public void loadAttachments(APICallBackListener listener, String secret) {
		RequestParam _secret = new RequestParam("secret", secret);
		tracker.trackEvent("Android", // Category
                "attachments",  // Action
                "load",  // Label
                0);       // Value
		tracker.dispatch();
		// Only the current secret is sent; the server decides which attachments belong to the
		// user.
		sendGETRequest(listener, "attachments/list?", _secret);
	}

	/**
	 * Send a message to given profileName, where body contains the text of the message.
	 * @param listener the listener to callback to after the request finishes
	 * @param profileName the profileName to send the message to
	 * @param body the text or message
	 * @param secret the Current user's api secret
	 */
	public void sendMessage(APICallBackListener listener, String profileName, String body, String secret) {
		RequestParam _recipient = new RequestParam("recipient", profileName);
		RequestParam _content = new RequestParam("content", body);
		// POST calls put the secret in the query string and the message fields in the form body.
		sendPOSTRequest(listener, "messenger?secret=" + secret, _recipient, _content);
		// The numeric value tells the three sendMessage kinds apart in analytics: 0 for text, 1
		// for an attachment id, 2 for an image.
		tracker.trackEvent("Android", // Category
                "messages",  // Action
                "send",  // Label
                0);       // Value
		tracker.dispatch();
	}
	
	/**
	 * Send a message with attachmentID.
	 * @param listener the listener to callback to after the request finishes
	 * @param profileName the profileName to send the message to
	 * @param body the text or message
	 * @param attachmentID the ID of the attachment
	 * @param secret the Current user's api secret
	 */
	public void sendMessage(APICallBackListener listener, String profileName, String body, int attachmentID, String secret) {
		RequestParam _recipient = new RequestParam("recipient", profileName);
		RequestParam _content = new RequestParam("content", body);
		// The id is sent as its decimal string in the "attachmentid" form field.
		RequestParam _attachmentID = new RequestParam("attachmentid", "" + attachmentID);
		try {
			sendPOSTRequest(listener, "messenger?secret=" + secret, _recipient, _content, _attachmentID);
			tracker.trackEvent("Android", // Category
	                "messages",  // Action
	                "send",  // Label
	                1);       // Value
			tracker.dispatch();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Send a message to given profileName, where body contains the text of the message.
	 * @param listener the listener to callback to after the request finishes
	 * @param profileName the profileName to send the message to
	 * @param body the text or message
	 * @param image the Bitmap of the image which should be send as attachment
	 * @param secret the Current user's api secret
	 */
	public void sendMessage(APICallBackListener listener, String profileName, String body, Bitmap image, String secret) {
		RequestParam _recipient = new RequestParam("recipient", profileName);
		RequestParam _content = new RequestParam("content", body);
		// Sent as multipart form data. The image becomes a JPEG part named "image", after the
		// recipient and content parts. With no progress dialog, the progress updates have no
		// effect.
		new MultipartRequestSender(listener, image, "messenger?secret=" + secret, null).execute(_recipient, _content);
		tracker.trackEvent("Android", // Category
                "messages",  // Action
                "send",  // Label
                2);       // Value
		tracker.dispatch();
	}
	
	/**
	 * Adds given profileName to buddy list.
	 * @param listener the listener to callback to after the request finishes
	 * @param profileName the profileName to add to buddy list
	 * @param buddyRequestOptions which options are checked; if checked there is an intersection with the friend.
	 * @param secret the Current user's api secret
	 */
	public void sendBuddyRequest(APICallBackListener listener, String profileName, boolean[] buddyRequestOptions, String secret) {
		// The array must have at least two elements: index 0 becomes "irl" and index 1 becomes
		// "invisible", each sent as "true" or "false".
		RequestParam irl = new RequestParam("irl", "" + buddyRequestOptions[0]);
		RequestParam invisible = new RequestParam("invisible", "" + buddyRequestOptions[1]);
		sendPOSTRequest(listener, "profile/addBuddy/" + profileName + "?secret=" + secret, irl, invisible);
		// The analytics label records both options, for example "IRL:true invisible:false".
		tracker.trackEvent("Android", 
                "addBuddy", 
                "IRL:" + buddyRequestOptions[0] + " invisible:" + buddyRequestOptions[1], 
                0);      
		tracker.dispatch();
	}
	
	/**
	 * Removes given profileName from buddy list.
	 * @param listener the listener to callback to after the request finishes
	 * @param profileName the profileName to remove from buddy list
	 * @param secret the Current user's api secret
	 */
	public void removeBuddy(APICallBackListener listener, String profileName, String secret) {
		RequestParam _secret = new RequestParam("secret", secret);
		tracker.trackEvent("Android", 
                "removeBuddy", 
                "", 
                0);      
		tracker.dispatch();
		// This path has a slash before the query, unlike the other profile actions.
		sendGETRequest(listener, "profile/removeBuddy/" + profileName + "/?", _secret);
	}
	
	/**
	 * Removes visit previous visit to given profileName.
	 * @param listener the listener to callback to after the request finishes
	 * @param profileName the profileName to erase from visits
	 * @param secret the Current user's api secret
	 */
	public void eraseVisit(APICallBackListener listener, String profileName, String secret) {
		RequestParam _secret = new RequestParam("secret", secret);
		tracker.trackEvent("Android", 
                "eraseVisit", 
                "", 
                0);      
		tracker.dispatch();
		sendGETRequest(listener, "profile/eraseVisit/" + profileName + "?", _secret);
	}

	/**
	 * Adds a new favorite.
	 * @param listener the listener to callback to after the request finishes
	 * @param profileName the profileName to add to favorites
	 * @param secret the Current user's api secret
	 */
	public void addFavorite(APICallBackListener listener, String profileName, String secret) {
		RequestParam _secret = new RequestParam("secret", secret);
		tracker.trackEvent("Android", 
                "favorite", 
                "add", 
                0);      
		tracker.dispatch();
		sendGETRequest(listener, "favorites/add/" + profileName + "?", _secret);
	}
	
	/**
	 * Removes a favorite.
	 * @param listener the listener to callback to after the request finishes
	 * @param profileName the profileName to remove from the favorites
	 * @param secret the Current user's api secret
	 */
	public void removeFavorite(APICallBackListener listener, String profileName, String secret) {
		RequestParam _secret = new RequestParam("secret", secret);
		tracker.trackEvent("Android", 
                "favorite", 
                "remove", 
                0);      
		tracker.dispatch();
		sendGETRequest(listener, "favorites/remove/" + profileName + "?", _secret);
	}
	
	/**
	 * Adds/removes a profile to current user's block list.
	 * @param listener the listener to callback to after the request finishes
	 * @param profileName the profileName to toggle the block of
	 * @param secret the Current user's api secret
	 */
	public void toggleProfileBlock(APICallBackListener listener, String profileName, String secret) {
		RequestParam _secret = new RequestParam("secret", secret);
		tracker.trackEvent("Android", 
                "block", 
                "", 
                0);      
		tracker.dispatch();
		// The same endpoint both blocks and unblocks; the server decides which, based on the
		// current state.
		sendGETRequest(listener, "profile/ignore/" + profileName + "?", _secret);
	}
	
	/**
	 * Checks if given username and email are valid for creating an account.
	 * @param listener the listener to callback to after the request finishes
	 * @param username the username to check the validity of
	 * @param email the email to check the validity of
	 */
	public void checkAvailability(APICallBackListener listener, String username, String email) {
		RequestParam user = new RequestParam("username", username);
		RequestParam mail = new RequestParam("email", email);
		// Sent without a session secret, since it runs before an account exists. The action has no
		// "?" because the fields go in the POST body.
		sendPOSTRequest(listener, "signup/validate", user, mail);
	}

	/**
	 * Creates an account with the given parameters
	 * @param listener the listener to callback to after the request finishes
	 * @param username
	 * @param email
	 * @param gender
	 * @param orientation
	 * @param birthdate
	 * @param country
	 * @param region
	 * @param city
	 * @param profilePic
	 * @param progressDialog the ProgressDialog that will be updated with progress of creating user
	 */
	public void signUp(APICallBackListener listener, String username, String email, String gender, String orientation, 
			String birthdate, String country, String region, String city, Bitmap profilePic, ProgressDialog progressDialog) {
		// The order of these parameters is the order of the multipart parts, and each part
		// advances the progress dialog by an equal step.
		RequestParam _username = new RequestParam("username", username);
		RequestParam _email = new RequestParam("email", email);
		RequestParam _gender = new RequestParam("gender", gender);
		RequestParam _orientation = new RequestParam("orientation", orientation);
		RequestParam _birthdate = new RequestParam("birthdate", birthdate);
		RequestParam _country = new RequestParam("country", country);
		RequestParam _region = new RequestParam("region", region);
		RequestParam _city = new RequestParam("city", city);
		tracker.trackEvent("Android", 
                "signup",   
                "",      
                0);      
		tracker.dispatch();
		// The profile picture is uploaded as the last part, after all text fields. The given
		// dialog shows upload progress and phase messages.
		new MultipartRequestSender(listener, profilePic, "signup/save/", progressDialog)
				.execute(_username, _email, _gender, _orientation, _birthdate, _country, _region, _city);
	}

	/**
	 * Gets a list of available memberships.
	 * @param listener the listener to callback to after the request finishes
	 * @param secret the Current user's api secret
	 */
	public void getMemberships(APICallBackListener listener, String secret) {
		RequestParam _secret = new RequestParam("secret", secret);
		tracker.trackPageView("android/store");
		tracker.dispatch();
		// The analytics page view marks the store screen as opened.
		sendGETRequest(listener, "goldmember/getmemberships?", _secret);
	}
	
	/**
	 * Gets a list of available gifts.
	 * @param listener the listener to callback to after the request finishes
	 * @param membershipId The selected membershipID to have the correct list of gifts
	 * @param secret the Current user's api secret
	 */
	public void getGifts(APICallBackListener listener, String membershipId, String secret) {
		RequestParam _secret = new RequestParam("secret", secret);
		// The membership id goes into the path, and the secret into the query string.
		sendGETRequest(listener, "goldmember/getgifts/" + membershipId + "?", _secret);
	}

	/**
	 * Save a goldmembership after purchase without giftID or addressDetails.
	 * @param membershipId the selected membershipID from the purchase
	 * @param token the token which is used to verify purchase
	 * @param orderId	the orderId of the purchase
	 * @param secret the Current user's api secret
	 */
	public void saveGoldmembership(APICallBackListener listener, String membershipId, String token, String orderId, String secret) {
		RequestParam _memId = new RequestParam("membershipid", membershipId);
		RequestParam _token = new RequestParam("token", token);
		RequestParam _orderid = new RequestParam("orderid", orderId);
		tracker.trackEvent("Android", 
                "Membership bought",   
                "No gift",      
                0);      
		tracker.dispatch();
		// All purchase details go in the form body, and the secret in the query string.
		sendPOSTRequest(listener, "goldmember/save?secret=" + secret, _memId, _token, _orderid);
	}
	
	/**
	 * Save a goldmembership after purchase with giftID and addressDetails.
	 * @param listener the listener to callback to after the request finishes
	 * @param membershipId the selected membershipID from the purchase
	 * @param giftId The selected giftID for redeeming later
	 * @param name The name to which the gift should be mailed
	 * @param streetname The streetname where the gift should be send to
	 * @param zipcode The zipcode where the gift should be send to
	 * @param city The city where the gift should be send to
	 * @param token the token which is used to verify purchase
	 * @param orderId	the orderId of the purchase
	 * @param secret the Current user's api secret
	 */
	public void saveGoldmembershipWithGift(APICallBackListener listener, String membershipId, String giftId, String name, String streetname, 
			String zipcode, String city, String token, String orderId, String secret) {
		RequestParam _memId = new RequestParam("membershipid", membershipId);
		RequestParam _giftId = new RequestParam("giftid", giftId);
		RequestParam _name = new RequestParam("name", name);
		RequestParam _street = new RequestParam("streetaddress", streetname);
		RequestParam _zipCode = new RequestParam("zipcode", zipcode);
		RequestParam _city = new RequestParam("city", city);
		RequestParam _token = new RequestParam("token", token);
		RequestParam _orderid = new RequestParam("orderid", orderId);
		tracker.trackEvent("Android", 
                "Membership bought",   
                "Gift",      
                0);      
		tracker.dispatch();
		// Sent to the same endpoint as saveGoldmembership, with the gift and address fields added.
		sendPOSTRequest(listener, "goldmember/save?secret=" + secret, _memId, 
				_giftId, _name, _street, _zipCode, _city, _token, _orderid);
	}
	
	/**
	 * Change incognito status of a user 
	 * @param listener the listener to callback to after the request finishes
	 * @param incognito The new status of incognito
	 */
	public void toggleIncognito(APICallBackListener listener, Boolean incognito){
		// The Boolean is unboxed, so null throws. No secret is sent, so the request relies on the
		// cookies in the shared httpContext, which are the only other state it carries.
		RequestParam _incognito = new RequestParam("incognito", incognito ? "1":"0" );
		sendGETRequest(listener, "incognito?", _incognito);
	}
	
	/**
	 * Get a bucket of profiles which needs a hot or not vote
	 * @param listener the listener to callback to after the request finishes
	 * @param secret the Current user's api secret
	 */
	public void loadHotNotProfile(APICallBackListener listener, String secret) {
		RequestParam _secret = new RequestParam("secret", secret);
		sendGETRequest(listener, "hotnot?", _secret);
	}
	
	/**
	 * Send a hot or not an existing user
	 * @param listener the listener to callback to after the request finishes
	 * @param username the profileName to send the hot or not to
	 * @param isHot the value of the vote
	 * @param secret the Current user's api secret
	 */
	public void sendHotNot(APICallBackListener listener, String username, boolean isHot, String secret) {
		RequestParam profile = new RequestParam("username", username);
		// Unlike the other POST calls, the secret travels in the form body, next to the vote sent
		// as "true" or "false".
		RequestParam _isHot = new RequestParam("is_hot", isHot?"true":"false");
		RequestParam _secret = new RequestParam("secret", secret);
		sendPOSTRequest(listener, "hotnot?", profile, _isHot, _secret);

	}
	
	/**
	 * Sends a request to the server using POST.
	 * @param list the listener to callback to after the request finishes
	 * @param action String as action-trigger
	 * @param params vararg list of RequestParam as arguments for the server.
	 */
	synchronized private void sendPOSTRequest(APICallBackListener list, String action, RequestParam... params) {
		// Each call starts a new task. Its parameters are copied into form pairs at once, and the
		// action is appended to URL_ROOT when the task runs.
		new POSTRequestSender(list, params).execute(action);
	}
	
	/**
	 * Sends a request to the server using GET.
	 * @param list the listener to callback to after the request finishes
	 * @param action String as action-trigger
	 * @param params vararg list of RequestParam as arguments for the server.
	 */
	synchronized private void sendGETRequest(APICallBackListener list, String action, RequestParam... params) {
		String getParams = "";
		for (RequestParam p : params) {
			// Both name and value are percent-encoded and joined with '&'. For example, ("user","a
			// b") and ("secret","x") give "user=a%20b&secret=x&" before trimming.
			getParams += Uri.encode(p.getName()) + "=" + Uri.encode(p.getContent()) + "&";
		}
		// Removes the trailing '&'. This needs at least one parameter, which every caller in this
		// class provides.
		getParams = getParams.substring(0, getParams.length()-1);
		// The action string, which ends in "?" for GET endpoints, and the encoded query are passed
		// separately and joined in doInBackground.
		new GETRequestSender(list).execute(action, getParams);
	}
	
	/**
	 * Asynchronous class to perform the network calls in the background without disturbing any other UI-related calls.
	 */
	private class POSTRequestSender extends AsyncTask<String, Integer, String> {

		APICallBackListener listener;
		/**
		 * Built once in the constructor, in the order the parameters were given.
		 */
		List<NameValuePair> postParams;
		
		/**
		 * Constructor
		 */
		public POSTRequestSender(APICallBackListener list, RequestParam... params) {
			this.listener = list;
			this.postParams = new ArrayList<NameValuePair>();
			for (RequestParam p : params) {
				postParams.add(new BasicNameValuePair(p.getName(), p.getContent()));
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			String response = null;
			if (isNetworkUp) {
				HttpResponse httpResponse = null;
				try {
		            // The action is appended directly to the root, so any query string in it, such
		            // as "?secret=…", stays part of the URL.
		            HttpPost httpPost = new HttpPost(URL_ROOT + params[0]);
		            // Form values are encoded as UTF-8, so non-ASCII names and message text arrive
		            // intact.
		            httpPost.setEntity(new UrlEncodedFormEntity(postParams, HTTP.UTF_8));

		            // Uses the shared httpContext, so cookies from earlier requests are sent and
		            // any new ones are stored.
		            httpResponse = getHttpClient().execute(httpPost, httpContext);
		            if (httpResponse == null) {
		            	return response;
		            }
		        } catch (Exception e) {
		        	 // Every failure to send, not only a real timeout, is turned into the
		        	 // "Timeout" marker that onPostExecute reports as a timeout.
		        	 return "Timeout";
		        }
	            		
				try {
					// If the body cannot be read, response stays null, which onPostExecute also
					// treats as a timeout.
					response = EntityUtils.toString(httpResponse.getEntity());
				} catch(Exception e) {}
			} else {
				response = "Timeout";
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			if (listener != null) {
				// A reply body that is exactly "Timeout" cannot be told apart from the failure
				// marker and is also reported as a timeout.
				if (result == null || result.equals("Timeout")) {
					listener.onNetworkCallTimeout();
				} else {
					listener.onNetworkCallComplete(result);
				}
				// The listener is called at most once and then released, so the finished task
				// holds no reference to the caller.
				listener = null;
			}
		}
		
	}
	
	/**
	 * Asynchronous class to perform the network calls in the background without disturbing any other UI-related calls.
	 */
	private class GETRequestSender extends AsyncTask<String, Integer, String> {
		
		APICallBackListener listener;
		
		/**
		 * Constructor
		 */
		public GETRequestSender(APICallBackListener list) {
			this.listener = list;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String response = null;
			if (isNetworkUp) {
				HttpResponse httpResponse = null;
				try {
		            // params[0] is the action ending in "?" and params[1] the encoded query, so
		            // they are joined with no separator.
		            HttpGet httpGet = new HttpGet(URL_ROOT + params[0] + params[1]);
		            httpResponse = getHttpClient().execute(httpGet, httpContext);
		            if (httpResponse == null) {
		            	return response;
		            }
		        } catch (Exception e) {
		           return "Timeout";
		        }
				try {
					// A body that cannot be parsed or read leaves response null, which is reported
					// as a timeout.
					response = EntityUtils.toString(httpResponse.getEntity());
				} catch(ParseException e) {}
						catch(IOException e) {}
			} else {
				response = "Timeout";
			}
			
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			if (listener != null) {
				// The listener may be null, as with logout; the reply is then simply dropped.
				if (result == null || result.equals("Timeout")) {
					listener.onNetworkCallTimeout();
				} else {
					listener.onNetworkCallComplete(result);
				}
				listener = null;
			}
		}
	}

	/**
	 * Asynchronous class to perform the network calls in the background without disturbing any other UI-related calls.
	 */
	private class MultipartRequestSender extends AsyncTask<RequestParam, Integer, String> {

		private String action;
		private APICallBackListener listener;
		private ProgressDialog progressDialog;
		/**
		 * Used for every multipart request, not only sign-up; sendMessage passes its attachment
		 * image here too.
		 */
		private Bitmap profilePicture;
		
		/** Updates the dialogmessage when registering user */
		private static final int PHASE_UPLOADING_PARAMETERS = 1;
		
		/** Updates the dialogmessage when the posting the profile picture */
		private static final int PHASE_UPLOADING_PIC = 2;
		
		/** Updates the dialogmessage when customizing the profile */
		private static final int PHASE_UPLOADING_COMPLETED = 3;

		/** Updates the dialogmessage when the response of registering has been received */
		private static final int PHASE_RESPONSE_RECEIVED = 4;
		
		/**
		 * Constructor
		 */
		public MultipartRequestSender(APICallBackListener list, Bitmap profilePic, String act, ProgressDialog progDialog) {
			this.listener = list;
			this.profilePicture = profilePic;
			this.action = act;
			this.progressDialog = progDialog;
		}
		
		@Override
		protected String doInBackground(RequestParam... params) {
			// Builds a multipart/form-data body by hand over HttpURLConnection. The shared
			// httpContext is not used, so no stored cookies are sent. Progress runs from 0 to 50
			// for the text parts and from 50 to about 100 for the image.
			HttpURLConnection conn = null;
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			// Fixed boundary string that separates the parts. The Content-Type header and every
			// part delimiter must use exactly this value.
			String boundary = "----------v2ymHFg03ehbqgZCaK06jy";
			String urlString = URL_ROOT + action;
			DataOutputStream dos;
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
				// The whole picture is compressed to JPEG at quality 100 in memory before
				// connecting, so its full size is known when chunking the upload below.
				profilePicture.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				URL url = new URL(urlString);
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				// The boundary is declared here, and the body uses it prefixed with "--".
				conn.setRequestProperty("Content-Type",	"multipart/form-data;boundary="	+ boundary);
				dos = new DataOutputStream(conn.getOutputStream());
				int progress = 0;
				for (RequestParam r : params) {
		            // Each text part is a delimiter line, a Content-Disposition header naming the
		            // field, a blank line, then the value as UTF-8 followed by CRLF.
		            dos.writeBytes(twoHyphens + boundary + lineEnd);
		            dos.writeBytes("Content-Disposition: form-data; name=\"" + r.getName() + "\"" + lineEnd + lineEnd);
		            dos.write((r.getContent() + lineEnd).getBytes("UTF-8"));
					// Integer division spreads 50 points over the parts. For example, eight
					// sign-up parts add 6 each and reach 48.
					progress += 50 / params.length;
					publishProgress(progress, PHASE_UPLOADING_PARAMETERS);
				}
				
				// Progress is set to exactly 50 before the image, whatever the rounding above
				// left.
				progress = 50;
				publishProgress(progress, PHASE_UPLOADING_PIC);
				
				dos.writeBytes(twoHyphens + boundary + lineEnd);
			  // The image is always sent as field "image" with the file name "image.jpg".
			  dos.writeBytes("Content-Disposition: form-data; name=\"image\";filename=\""+ "image.jpg" +"\"" + lineEnd);
				dos.writeBytes("Content-Type: image/jpeg" + lineEnd + lineEnd);
				byte[] buffer = bos.toByteArray();
				int bufferOffset = 0;
				// Splits the JPEG into at most 50 chunks, so progress updates stay bounded. For
				// example, 1000 bytes give a chunk size of 1000/50+1 = 21, which means 47 full
				// chunks and one of 13 bytes.
				final int BUFFER_SIZE = buffer.length/50 + 1;
				while (bufferOffset < buffer.length) {
					int count = BUFFER_SIZE;
					//ensures not to write out of bounds
					if (BUFFER_SIZE+bufferOffset > buffer.length){
						// Shortens the last chunk so the write never reads past the end of the
						// buffer.
						count = buffer.length-bufferOffset;
					}
					dos.write(buffer, bufferOffset, count);
					bufferOffset += BUFFER_SIZE;
					// For 1000 bytes, each chunk adds 50/(1000/21) = 50/47 = 1 point, so the 48
					// chunks end at 98 instead of 100.
					progress += 50 / (buffer.length/BUFFER_SIZE);
					publishProgress(progress, PHASE_UPLOADING_PIC);
				}
				dos.writeBytes(lineEnd);
				// The closing delimiter has two trailing hyphens, marking the end of the multipart
				// body.
				dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);	
				// -1 switches the dialog to indeterminate while the server processes the upload.
				publishProgress(-1, PHASE_UPLOADING_COMPLETED);
				bos.close();
				dos.flush();
				dos.close();
			} catch (MalformedURLException ex) {
				// Failures while building or writing the request become the "Timeout" marker, so
				// the listener hears a timeout.
				return "Timeout";
			} catch (IOException ioe) {
				return "Timeout";
			}
			String response;
			try {
				// Reading the response waits for the server's answer. An HTTP error status makes
				// getInputStream throw, which ends up as a timeout.
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
				StringBuilder s = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
				  // Lines are joined without separators, so line breaks in the reply are removed
				  // before it reaches the listener.
				  s = s.append(line);
				}
				response  = s.toString();
				br.close();
				publishProgress(-1, PHASE_RESPONSE_RECEIVED);
			} catch (IOException ioex) {
				// null is also reported to the listener as a timeout.
				return null;
			}
			
			// An empty reply is turned into null, so it too reaches the listener as a timeout
			// instead of an empty success.
			if (response.length() <= 0) {
				response = null;
			}
			return response;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Updates are ignored when no dialog was given, as for image messages, or when the
			// dialog has already been dismissed.
			if (progressDialog != null && progressDialog.isShowing()) {
				// values[0] is the percentage, or -1 to request the indeterminate style. values[1]
				// is one of the PHASE constants.
				if (values[0] >= 0) {
					if (progressDialog.isIndeterminate()) {
						progressDialog.setIndeterminate(false);
					}
					progressDialog.setProgress(values[0]);
				} else {
					progressDialog.setIndeterminate(true);
				}
				// Each phase maps to a string resource for the dialog message; an unknown phase
				// leaves the message unchanged.
				int progressPhase = values[1];
				int messageId = 0;
				switch (progressPhase) {
					case PHASE_UPLOADING_PARAMETERS:
						messageId = R.string.textRegisteringUser;
						break;
					case PHASE_UPLOADING_PIC:
						messageId = R.string.textRegisteringUserPhoto;
						break;
					case PHASE_UPLOADING_COMPLETED:
						messageId = R.string.textRegisteringCreatingAccount;
						break;
					case PHASE_RESPONSE_RECEIVED:
						messageId = R.string.textRegisteringComplete;
						break;
				}
				if (messageId != 0) {
					progressDialog.setMessage(progressDialog.getContext().getResources().getString(messageId));
				}
			}
		}

		
		@Override
		protected void onPostExecute(String result) {
			// The listener is called without a null check, so callers of this sender must always
			// pass one.
			if (result == null || result.equals("Timeout")) {
				listener.onNetworkCallTimeout();
			} else {
				listener.onNetworkCallComplete(result);
			}
			listener = null;
		}
	}
}
