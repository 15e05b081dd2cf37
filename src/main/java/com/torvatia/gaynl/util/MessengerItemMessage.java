/*
 * List row for one chat message. It reuses or inflates the row view, then fills in the content and
 * time. Outgoing messages get the user bar color, a read check shown once read, and the image in
 * the user slot. Incoming messages get the background color, no check, and the image in the
 * profile slot.
 */
package com.torvatia.gaynl.util;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.adapter.MessengerAdapter;
import com.torvatia.gaynl.controller.GayNLApplication;
import com.torvatia.gaynl.model.Message;

public class MessengerItemMessage implements MessengerAdapter.Item {

	private Message mMessage;
	
	public MessengerItemMessage(Message message) {
		mMessage = message;
	}
	
	@Override
	public int getViewType() {
		// The ordinal is the view type, so the list hands back only convert views built from this
		// same layout.
		return MessengerAdapter.RowType.MESSAGE.ordinal();
	}

	@Override
	public View getView(Context context, View convertView) {
		// A recycled row is reused as is; every view below is reset, since it may still show an
		// earlier message.
		if (convertView == null)
			convertView = View.inflate(context, R.layout.listitem_messenger,
					null);
		
		TextView content = (TextView) convertView
				.findViewById(R.id.TVMessageContent);
		content.setText(mMessage.getContent());

		TextView time = (TextView) convertView
				.findViewById(R.id.TVMessageTime);
		time.setText(mMessage.getTime());
		
		View messageBar = convertView.findViewById(R.id.VMessageBar);
		ImageView readCheck = (ImageView) convertView
				.findViewById(R.id.IVMessageRead);

		ImageView profilePic = (ImageView) convertView
				.findViewById(R.id.IVMessageProfilePic);
		
		ImageView userPic = (ImageView) convertView
				.findViewById(R.id.IVMessageUserPic);
		
		// Both branches set the bar color, the check visibility and both picture slots, so nothing
		// from a recycled row remains.
		int barColor;
		int readVisibility;
		
		if (mMessage.isOutgoing()) {
			barColor = context.getResources().getColor(R.color.blue_user);
			readVisibility = mMessage.isRead() ? View.VISIBLE
					: View.INVISIBLE;
			
			profilePic.setVisibility(View.GONE);
			
			GayNLApplication gaynlApp = (GayNLApplication) context
					.getApplicationContext();
			// The image loads into the slot about to be shown; the other slot is GONE and takes no
			// space.
			gaynlApp.getGayApi().loadSingleImage(userPic,
					mMessage.getImageSource());

			userPic.setVisibility(View.VISIBLE);
		} else {
			barColor = context.getResources().getColor(
					R.color.background_gaynlholo);
			readVisibility = View.INVISIBLE;
			
			userPic.setVisibility(View.GONE);
			
			GayNLApplication gaynlApp = (GayNLApplication) context
					.getApplicationContext();
			gaynlApp.getGayApi().loadSingleImage(profilePic,
					mMessage.getImageSource());
			
			profilePic.setVisibility(View.VISIBLE);
		}
		
		messageBar.setBackgroundColor(barColor);
		readCheck.setVisibility(readVisibility);
		
		return convertView;
	}

	@Override
	public Message getData() {
		return mMessage;
	}

}
