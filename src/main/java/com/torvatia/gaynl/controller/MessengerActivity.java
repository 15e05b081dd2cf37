/*
 * Shows the conversation with one user, named by the KEY_PROFILENAME extra, and sends new messages
 * to them. Messages are fetched on start and whenever the "com.torvatia.gaynl.NEW_MESSAGES"
 * broadcast arrives while resumed. Each reply is parsed into the MessageDAO that the view
 * displays. Sending uses its own callback listener: the send button stays disabled until the
 * attempt fails, and on success the messages are reloaded after a delay.
 */
package com.torvatia.gaynl.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdSize;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.ad.AdFragment;
import com.torvatia.gaynl.dao.MessageDAO;
import com.torvatia.gaynl.util.APICallBackListener;
import com.torvatia.gaynl.view.MessengerView;

import org.json.JSONArray;
import org.json.JSONException;

public class MessengerActivity extends BaseActivity implements MessengerView.ViewListener
{			
	private final static String TAG = "MessengerActivity";
	public static final String KEY_PROFILENAME = "profilename";
	
	/**
	 * Lets the anonymous listener below pass the activity as the Toast context, where this would
	 * mean the listener itself.
	 */
	private final MessengerActivity mThis = this;
		
	private IntentFilter mFilter = new IntentFilter("com.torvatia.gaynl.NEW_MESSAGES");
	
	private String mProfileName;
	
	private MessengerView mView;

	private MessageDAO mMessages;
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			loadMessages();
		}
	};
	
	/** Timer to reload messages after sending */
	private Runnable mLoadMessagesRunnable = new Runnable(){
		
		@Override
		public void run() 
		{
			loadMessages();
			mView.resetMessage();
		}
	};
	
	private Handler mLoadMessagesHandler = new Handler();
	
	private APICallBackListener mMessageSendListener = new APICallBackListener()
	{
		@Override
		public void onNetworkCallTimeout() 
		{
			mView.setSendButtonEnabled(true);
			Toast.makeText(mThis, R.string.textMessageSendUnsuccesful, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onNetworkCallComplete(String resp) 
		{
			boolean sent = false;
			try
			{
				sent = new JSONArray(resp).getBoolean(0);
				// On success the button is not re-enabled here. The reload runs 3500 ms later, and
				// any earlier pending reload is dropped first, so at most one is waiting.
				if (sent == true) {
					mLoadMessagesHandler.removeCallbacks(mLoadMessagesRunnable);
					mLoadMessagesHandler.postDelayed(mLoadMessagesRunnable, 3500);
					return;
				} else {
					Toast.makeText(mThis, R.string.textMessageSendUnsuccesful, Toast.LENGTH_SHORT).show();;
				}
			}
			catch(JSONException e)
			{
				Toast.makeText(mThis, R.string.textMessageSendUnsuccesful, Toast.LENGTH_SHORT).show();;
			}
			
			mView.setSendButtonEnabled(true);		
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mView = (MessengerView)View.inflate(this, R.layout.activity_messenger, null);
		mView.setViewListener(this);
		setContentView(mView);
		
		mProfileName = getIntent().getStringExtra(KEY_PROFILENAME);
		
		getSupportActionBar().setTitle(mProfileName);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The DAO is given the username stored in preferences, or an empty string if none is
		// stored.
		mMessages = new MessageDAO(prefs.getString("username", ""));
		mView.setMessageDAO(mMessages);
		
		AdFragment.show(gaynlApp, getSupportFragmentManager(), R.id.AVMessenger, AdSize.BANNER);
		gaynlApp.showInterstitialAd(null);
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		loadMessages();
	}

	
	@Override
	protected void onResume()
	{
		super.onResume();
		// While resumed, the app is told the messenger is open, and the receiver reloads the
		// messages on each new-message broadcast.
		gaynlApp.setMessengerOpen(true);
		registerReceiver(mReceiver, mFilter);
	}
	
	@Override
	protected void onPause() 
	{
		// Must stay paired with registerReceiver in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(mReceiver);
		gaynlApp.setMessengerOpen(false);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	
	@Override
	public void processResponse(String resp) 
	{
		try
		{
			JSONArray messageArray = new JSONArray(resp);
			mMessages.parseJsonArray(messageArray);
		}
		catch(JSONException e)
		{
			// A reply that is not a JSON array is reported to the user as a connection timeout.
			Toast.makeText(this, R.string.textConnectionTimeout, Toast.LENGTH_SHORT).show();;
		}
	}

	@Override
	public void serverCallOverload() 
	{
		Toast.makeText(this, R.string.textConnectionTimeout, Toast.LENGTH_SHORT).show();;
	}

	
	public void loadMessages() 
	{
		gayApi.loadMessages(this, mProfileName, getSecret());
	}

	@Override
	public void onSendButtonClicked() 
	{
		// Stays disabled until the send listener reports failure or timeout, which keeps one send
		// in flight at a time.
		mView.setSendButtonEnabled(false);
		String content = mView.getMessage();
		gayApi.sendMessage(mMessageSendListener, mProfileName, content, getSecret());
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        if (android.R.id.home == item.getItemId()) {
        	onBackPressed();
        	consumed = true;
        }
        else consumed = super.onOptionsItemSelected(item);
        return consumed;        
    }
    
}
