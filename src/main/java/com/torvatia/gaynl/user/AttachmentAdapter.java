/*
 * Supplies grid cells for a JSON array of attachments, each showing the bitmap that Cache holds
 * for the element's "thumb" URL, or a default drawable when none is cached. It downloads nothing
 * itself, so cells change only when the grid redraws after the cache is filled. A null array means
 * zero items. getItem returns null for null data or for an index JSONArray rejects.
 */
package com.torvatia.gaynl.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.util.Cache;
import com.torvatia.gaynl.util.MyAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class AttachmentAdapter extends BaseAdapter implements MyAdapter {
	private static final String TAG = "AttachmentAdapter";
	
	private Context context;
	private JSONArray data;
	
	public AttachmentAdapter(Context context, JSONArray dataSource) {
		super();
		this.context = context;
		data = dataSource;
	}
	
	@Override
	public int getCount() {
		return data != null ? data.length() : 0;
	}
	@Override
	public Object getItem(int idx) {
		Object item = null;
		try {
			item = data!=null?data.get(idx):null;
		} catch (JSONException e) {
		}
		return item;
	}
	@Override
	public long getItemId(int position) {
		return 2130903099L;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Recycled cells are reused as they are, and their ImageView is overwritten below.
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.listitem_attachment_grid, parent, false);
		} else {
			view = convertView;
		}
		
		ImageView image = (ImageView) view.findViewById(R.id.IVAttachment);
		
		try {
			// If the element has no "thumb" key, the exception skips setImageDrawable, so a
			// recycled cell keeps its previous image.
			Bitmap cacheImage = Cache.getCacheFile(data.getJSONObject(position).getString("thumb"));
			Drawable imageDrawable;
			if(cacheImage == null){
				imageDrawable = context.getResources().getDrawable(R.drawable.defaultimage);
			}else{
				imageDrawable = new BitmapDrawable(context.getResources(), cacheImage);
			}
			image.setImageDrawable(imageDrawable);
		} catch (JSONException je) {
		}
		
		return view;
	}
}
