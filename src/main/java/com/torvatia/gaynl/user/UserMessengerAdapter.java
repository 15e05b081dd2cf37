package com.torvatia.gaynl.user;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.GayNLApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat list adapter. Messages sent by username, compared ignoring case, use the outgoing layout
 * and the rest use the incoming one.
 */
public class UserMessengerAdapter extends BaseAdapter {
	private static final String TAG = "MessengerAdapter";
	private JSONArray dataSource;
	private Context mActivity;
	private LayoutInflater inflater;
	private UserMessengerFragment parent;
	private String username;
	
	public UserMessengerAdapter(Context activity, JSONArray data, String user, UserMessengerFragment fragment) {
		mActivity = activity;
		parent = fragment;
		dataSource = data;
		username = user;
		inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		try {
			JSONObject curMessage = dataSource.getJSONObject(position);
			String messageString;
			Spanned messageSpanned;
			String senderString;
			String timeStampText;
			int layoutItemId;
			Boolean read;
			TextView sender, message, timeStamp;
			//Get the sender's name of the message first
			senderString = curMessage.getString("username");
			//Set the layout id depending of this message is from the user or from the receiver
			layoutItemId = (username.equalsIgnoreCase(senderString)) ? R.layout.listitem_messenger_out : R.layout.listitem_messenger_in;
			//If the view is null or convertView view holder is not the same then generate new view
			if(convertView == null || ((Integer)convertView.getTag()) != layoutItemId)  {
				view = inflater.inflate(layoutItemId, parent, false);
				// The tag holds the layout id, so a convertView is only checked against the layout
				// this row needs.
				view.setTag(layoutItemId);
			}
			//Message string is source of messenger view element "TVMessage"
			messageString = curMessage.getString("message");
			// Message text is treated as HTML, so markup from the server is rendered, not shown
			// literally.
			messageSpanned = Html.fromHtml(messageString);
			//Read is the field indicated if the other user has seen
			read = curMessage.getString("read").equalsIgnoreCase("y");
			//If this is the user's message then indicate the "read" icon
			if(username.equalsIgnoreCase(senderString) && read){
				ImageView messageSent = (ImageView)view.findViewById(R.id.IVMessageSent);
				messageSent.setVisibility(View.VISIBLE);
			}
			//Get the layout elements needed to set data
			message = (TextView) view.findViewById(R.id.TVMessage);
			//If the message contains an attachment then load its thumbnail matching the id
			try{
				// "attachment" is either an object with "thumb" and "image" urls, or a boolean.
				// The object case is tried first.
				JSONObject attachment_list = curMessage.getJSONObject("attachment");
				Vector<String> urls = new Vector<String>();
				//Get the thumb url to load thumbnail
				urls.add(attachment_list.getString("thumb"));
				//Get the large image url to display it when the thumb is clicked
				urls.add(attachment_list.getString("image"));
				ImageView attachmentThumb = (ImageView) view.findViewById(R.id.IVAttachmentThumb);
				((GayNLApplication)mActivity.getApplicationContext()).getGayApi().loadSingleImage(attachmentThumb, urls.get(0));
				attachmentThumb.setImageResource(R.drawable.image_empty_100px);
				attachmentThumb.setVisibility(View.VISIBLE);
				attachmentThumb.setOnClickListener(this.parent);
				// The tag is {thumb, image} in that order. The fragment set as click listener
				// receives this view.
				attachmentThumb.setTag(urls.toArray(new String[] {}));
			} catch(JSONException je){/*Not interesting if attachment loading is failed*/
				try {
					// Reached when "attachment" is not an object. A true boolean shows only the
					// default image with no click handler.
					if(curMessage.getBoolean("attachment")){
						ImageView attachmentThumb = (ImageView) view.findViewById(R.id.IVAttachmentThumb);
						attachmentThumb.setImageResource(R.drawable.defaultimage);
						attachmentThumb.setVisibility(View.VISIBLE);
					}
				} catch(JSONException je_recursion){
					//To prevent force close from the above.
				}
			}
			sender = (TextView) view.findViewById(R.id.TVSender);
			timeStamp = (TextView) view.findViewById(R.id.TVTimestamp);
			//Set the data after getting references to the layout elements
			sender.setText(senderString);
			message.setText(messageSpanned);
			//Get the timestamp
			timeStampText = curMessage.getString("timestamp");
			// Parsed in the device's default time zone. If parsing fails, the raw server string is
			// shown.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			//Get the actual Date
			try {
				Date timeStampDate = format.parse(timeStampText);
				//Format the text
				timeStampText = formatDate(timeStampDate);
				//Set formatted timestamp on the view
			    timeStamp.setText(timeStampText);
			} catch (ParseException e) {
				//Set timestamp from server
				timeStamp.setText(timeStampText);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			view = null;
		}
		return view;
	}
	
	/**
	 * Hours are not padded and minutes are, e.g. 14:07 or 9:30. Today gives "<today> 9:30", the
	 * day before gives "<yesterday> 9:30", and older dates give day, short month and time, e.g. "3
	 * Mar 14:07".
	 */
	private String formatDate(Date timeStampDate) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(timeStampDate);
		String formattedDate = cal.get(GregorianCalendar.HOUR_OF_DAY)+":";
		int m = cal.get(GregorianCalendar.MINUTE);
		if(m<10){
			formattedDate+="0";
		}
		formattedDate+=m;
		//Check if this is today
		if(DateUtils.isToday(timeStampDate.getTime())){
			//Return the today label and the time
			return mActivity.getResources().getString(R.string.textToday)+" "+formattedDate;
		} else if(DateUtils.isToday(timeStampDate.getTime()+DateUtils.DAY_IN_MILLIS)) {
			//Is yesterday
			return mActivity.getResources().getString(R.string.textYesterday)+" "+formattedDate;
		} else {
			return cal.get(GregorianCalendar.DAY_OF_MONTH)+" "+DateUtils.getMonthString(cal.get(GregorianCalendar.MONTH), DateUtils.LENGTH_MEDIUM)+" "+formattedDate;
		}
	}
	
	/**
	 * The source is swapped before notifying, so the redraw reads the new array.
	 */
	public void notifyDataSetChanged(JSONArray newSource) {
		dataSource = newSource;
		super.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return dataSource!=null?dataSource.length():0;
	}
	@Override
	public Object getItem(int idx) {
		Object o = null;
		try {
			o = dataSource!=null?dataSource.get(idx):null;
		} catch (JSONException e) {}
		return o;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public boolean hasStableIds () {
		return true;
	}
	
	//Views are never recycled, so convertView is always null
	public int getItemViewType (int pos) {
		return Adapter.IGNORE_ITEM_VIEW_TYPE;
	}
	
	public int getViewTypeCount () {
		return 1;
	}
}
