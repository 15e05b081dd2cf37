/*
 * Shows a conversation as a list of messages, with a text field and a send button. onFinishInflate
 * creates the MessengerAdapter itself and binds it to the list, and the host later supplies the
 * messages through setMessageDAO, which hands them to that adapter. A tap on the send button is
 * forwarded to the ViewListener; the host reads the text with getMessage, can disable the button
 * through setSendButtonEnabled, and calls resetMessage to clear the field and enable the button
 * again.
 */
package com.torvatia.gaynl.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.adapter.MessengerAdapter;
import com.torvatia.gaynl.controller.GayNLApplication;
import com.torvatia.gaynl.dao.MessageDAO;

/**
 * Custom view for messenger.
 * 
 */
public class MessengerView extends RelativeLayout implements View.OnClickListener {
	private static final String TAG = "MessengerView";
	private ProgressBar mLoading;
	private ListView mMessageList;
	private EditText mMessageField;
	private ImageView mSendButton;
	
	private ViewListener mListener;
	
	private MessengerAdapter mAdapter;
	private MessageDAO mMessages;
	
	public void setViewListener(ViewListener listener) {
		this.mListener = listener;
	}
	
	/**
	 * Constructor, gets the context and attributes.
	 * @param context The context to associate the view with.
	 * @param attrs The attributes the view should have.
	 */
    public MessengerView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }
    
    /**
     * Called once the layout is inflated, sets up listeners for its main components.
     */
    @Override
    protected void onFinishInflate() {
    	super.onFinishInflate();
    	
    	// In the layout editor no child lookups are done and no adapter is created, so these
    	// fields stay null there.
    	if (!isInEditMode()) {
	    	mMessageField = (EditText) findViewById(R.id.ETSend);
	    	mLoading = (ProgressBar) findViewById(R.id.PBLoading);
	    	mMessageList = (ListView) findViewById(R.id.LVMessages);
	    	mSendButton = (ImageView) findViewById(R.id.IVSend);
			mSendButton.setOnClickListener(this);
	    	
	    	// The application is reachable only when the context is an Activity; otherwise null is
	    	// passed to the adapter.
	    	GayNLApplication app = null;
	    	Context context = getContext();
	    	
	    	if (context instanceof Activity) {
	    		app = (GayNLApplication) ((Activity) context).getApplication();
	    	}
	    	
	    	mAdapter = new MessengerAdapter(getContext(), app);    	
	    	mMessageList.setAdapter(mAdapter);
    	}
    }
    
    /**
     * Dispatches clicks to the parent.
     */
	@Override
	public void onClick(View view) {
		// Only the send button is registered with this listener, so every click here is a send
		// request.
		if (mListener != null) {
			mListener.onSendButtonClicked();
		}
	}
	
	/**
	 * Returns the message currently in the field.
	 * @return A string containing the message currently in the field.
	 */
	public String getMessage() {
		return mMessageField.getText().toString();
	}
	
	/**
	 * Empty the message sending field and re-enable the send button.
	 */
	public void resetMessage() {
		// Clearing the text goes together with enabling the button, so one call makes the view
		// ready for the next message.
		mMessageField.setText(null);
		setSendButtonEnabled(true);
	}
	
	/**
	 * Set the DAO with the message list.
	 * @param dao The data access object that wraps a list of messages.
	 */
	public void setMessageDAO(MessageDAO dao) {
		mMessages = dao;
		// Requires onFinishInflate to have run outside edit mode, because the adapter is created
		// there.
		mAdapter.setMessageDAO(mMessages);
	}
	
	/**
	 * Enables or disables the message sending button.
	 * @param enable True to enable button, false to disable it.
	 */
	public void setSendButtonEnabled(boolean enable) {
		mSendButton.setEnabled(enable);
	}
	
	public interface ViewListener {
		public void onSendButtonClicked();
	}
}
