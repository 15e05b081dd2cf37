package com.torvatia.gaynl.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.ad.AdFragment;
import com.torvatia.gaynl.controller.GayNLApplication;
import com.torvatia.gaynl.dao.MessageDAO;
import com.torvatia.gaynl.model.Message;
import com.torvatia.gaynl.util.MessengerItemMessage;
import com.torvatia.gaynl.util.MessengerItemTimestamp;

import java.util.ArrayList;

/**
 * Adapter that holds the receiver list data and is responsible for connecting the data to the 
 * view.
 */
public class MessengerAdapter extends BaseAdapter implements MessageDAO.MessageListener {
	
	//////////////////////////////////////////////////////////////
	// Inner classes
	//////////////////////////////////////////////////////////////
	
	/**
	 * The different row types that can be in this adapter. (This is used for implementation of 
	 * additional features in the {@link BaseAdapter}.)
	 */
	public static enum RowType {
		
		/**
		 * The row type that is a date element.
		 */
		DATE,
		
		/**
		 * The row type that is a message element.
		 */
		MESSAGE,
		
		/**
		 * The row type that is an ad element.
		 */
		AD;
		
	}
	
	//////////////////////////////////////////////////////////////
	// Members
	//////////////////////////////////////////////////////////////
	
	private Context mContext;
	private MessageDAO mMessages;
	private ArrayList<Item> mItemList;
	private GayNLApplication mApplication;
	
	//////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////
	
	/**
	 * Constructs a new messenger adapter.
	 * 
	 * @param context The context.
	 * @param application The application.
	 */
	public MessengerAdapter(Context context, GayNLApplication application) {
		mContext = context;
		mItemList = new ArrayList<Item>();
		mApplication = application;
	}
	
	//////////////////////////////////////////////////////////////
	// Overridden methods
	//////////////////////////////////////////////////////////////
	
	@Override
	public int getViewTypeCount() {
		// Every value returned by getItemViewType must be a RowType ordinal below this count, or
		// the list view's recycling fails. A new RowType widens the count automatically.
		return RowType.values().length;
	}
	
	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Only message rows respond to taps. Date headers and the ad row are disabled.
		return getItem(position).getViewType() == RowType.MESSAGE.ordinal();
	}
	
	@Override
	public int getCount() {
		return mItemList != null ? mItemList.size() : 0;
	}

	@Override
	public Item getItem(int position) {
		return mItemList == null ? null : mItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each row builds its own view. convertView only ever comes from a row of the same view
		// type, so a row never receives another type's layout.
		return getItem(position).getView(mContext, convertView);
	}
	
	//////////////////////////////////////////////////////////////
	// Public methods
	//////////////////////////////////////////////////////////////
	
	/**
	 * Attaches the local database to the list.
	 * 
	 * @param messages The message or the local database.
	 */
	public void setMessageDAO(MessageDAO messages) {
		// Must be called before notifyDataSetChanged, which reads mMessages without a null check.
		// This adapter also becomes the DAO's message listener.
		mMessages = messages;
		mMessages.setMessageListener(this);
	}
	
	@Override
	public void notifyDataSetChanged() {
		// The rows are rebuilt from scratch on every change: for each date in getDates order, one
		// timestamp row followed by that date's messages.
		mItemList = new ArrayList<Item>();
		
		if (mMessages.getCount() > 0) {
			ArrayList<String> dates = mMessages.getDates();
			for (String date : dates) {
				// Put the date in the list.
				mItemList.add(new MessengerItemTimestamp(date));
				
				// Put the messages in the list.
				ArrayList<Message> messages = mMessages.getMessagesOnDates(date);
				for (Message message : messages) {
					mItemList.add(new MessengerItemMessage(message));
				}
			}
			
			if (!mApplication.isAdsDisabled()) {
				// Put the ad item 3 places from the bottom.
				int position = mItemList.size() - 3;
				// The ad is only inserted when there are at least 6 rows. Example: with 10 rows it
				// goes in at index 7, leaving 3 rows below it; with 5 rows the position is 2 and
				// no ad is shown.
				if (position > 2) {
					mItemList.add(position, new Item() {

						@Override
						public int getViewType() {
							return RowType.AD.ordinal();
						}

						@Override
						public View getView(Context context, View convertView) {
							if (convertView == null) {
								// The ad row reuses the message layout and hides its message
								// container. Only ad rows recycle into ad rows, so the container
								// stays hidden.
								convertView = View.inflate(context, R.layout.listitem_messenger, null);
							}
							
							// Hide the message container.
							convertView.findViewById(R.id.container).setVisibility(View.GONE);
							
							// Show the advertisement.
							PublisherAdView ad = (PublisherAdView)convertView.findViewById(R.id.ad);
							AdFragment.load(ad);
							ad.setVisibility(View.VISIBLE);
							
							return convertView;
						}

						@Override
						public Message getData() {
							// The ad row carries no message, so callers of getData must handle
							// null.
							return null;
						}
						
					});
				}
			}
		}
		
		// The base notification comes last, so the list view reads the rebuilt rows.
		super.notifyDataSetChanged();
	}
	
	//////////////////////////////////////////////////////////////
	// Inner interfaces
	//////////////////////////////////////////////////////////////
	
	/**
	 * The main item. All drawable items in this adapter has to extend this.
	 */
	public static interface Item {
		
		/**
		 * Get the view of the item. This will be retrieved from the MessengerAdapter's getview().
		 * 
		 * @param context
		 *            The context.
		 * @param convertView
		 *            Convertview.
		 * @return The view.
		 */
		public View getView(Context context, View convertView);
		
		/**
		 * Get the type of view. This is used by the MessengerAdapter so it knows what type of item is 
		 * returned.
		 * 
		 * @return The enum ordinal int.
		 */
		public int getViewType();
		
		/**
		 * Gets the message data this item is holding.
		 * 
		 * @return The message.
		 */
		public Message getData();
		
	}
	
}
