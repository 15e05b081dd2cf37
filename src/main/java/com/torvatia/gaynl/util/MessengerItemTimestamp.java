/*
 * List row that separates messages by date. A timestamp that parses as yyyy-MM-dd and falls on the
 * current day shows the "today" string. Any other parseable date is reformatted as day,
 * abbreviated month and year. Unparseable text is shown raw. parse(String) reads only the leading
 * date, so a timestamp with a time after it still works.
 */
package com.torvatia.gaynl.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.adapter.MessengerAdapter;
import com.torvatia.gaynl.model.Message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MessengerItemTimestamp implements MessengerAdapter.Item {
	private String mTimestamp;
	private static final String FORMAT_DATE_OUT = "d MMM yyyy";
	private static final String FORMAT_DATE_IN = "yyyy-MM-dd";
	
	
	public MessengerItemTimestamp(String timestamp) {
		mTimestamp = timestamp;
	}
	
	@Override
	public int getViewType() {
		return MessengerAdapter.RowType.DATE.ordinal();
	}

	@Override
	public View getView(Context context, View convertView) {
		// A recycled row is reused and only its text is replaced.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(
					R.layout.listitem_messenger_date, null);

		TextView timestamp = (TextView) convertView
			.findViewById(R.id.TVMessengerTimestamp);
		String at;
		
		if (isToday(mTimestamp)) {
			at = context.getString(R.string.textToday);
		} else {
			try {
				SimpleDateFormat format = new SimpleDateFormat(FORMAT_DATE_IN);
				at = DateFormat.format(FORMAT_DATE_OUT, format.parse(mTimestamp))
						.toString();
			} catch (ParseException pe) {
				// Unparseable input is shown as received rather than hiding the row.
				at = mTimestamp;
			}
		}
		timestamp.setText(at);
		
		return convertView;
	}

	@Override
	public Message getData() {
		// A date row carries no message, so callers of getData must handle null.
		return null;
	}
	
	/**
	 * Parse failures count as not today, and the caller then falls through to its own parse.
	 */
	private boolean isToday(String dateString) {
		boolean result = false;
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT_DATE_IN);
			Date date = simpleDateFormat.parse(dateString);
			result = DateUtils.isToday(date.getTime());
		} catch (ParseException pe) {

		}

		return result;
	}
}
