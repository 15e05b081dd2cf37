/*
 * Lets the user pick one attachment from a list fetched from the server and returns the choice to
 * the calling screen. onCreate requests the list, and processResponse parses the reply as a JSON
 * array, rebuilds the grid adapter on it and asks for the thumbnails to be loaded. A grid tap
 * stores that element's id and URLs and swaps the grid for a full-size preview. Select returns the
 * stored values, while Cancel and Back first leave the preview and only then leave the screen.
 */
package com.torvatia.gaynl.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "AttachmentActivity";
	
	/**
	 * Extra keys under which onClick puts the selection in the result Intent.
	 */
	public static final String ATTACHMENT_FULL = "attFull";					//full url attachment
	public static final String ATTACHMENT_THUMB = "attThumb";				//thumb of attachment
	public static final String ATTACHMENT_ID = "attID";						//attachment id
	
	private Button selectButton;
	private GridView attachmentGrid;
	private ImageView attachmentPreview;
	private ProgressBar loading;
	
	private AttachmentAdapter adapter;
	
	private JSONArray attachmentArray;
	
	/**
	 * Filled by onItemClick and read by onClick on Select; they keep 0 and null until a grid item
	 * has been tapped.
	 */
	private int curID;
	private String curThumbUrl;
	private String curFullUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    //Set element on the layout
	    setContentView(R.layout.activity_attachment);
	    
	    //Enable support ActionBar and display Home as Up
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    
	    //Get the elements from the layout
	    loading = (ProgressBar) findViewById(R.id.PBLoading);
	    
	    selectButton = (Button)findViewById(R.id.BSelect);
	    selectButton.setOnClickListener(this);
	    Button cancelButton = (Button)findViewById(R.id.BCancel);
	    cancelButton.setOnClickListener(this);
	    
	    attachmentGrid = (GridView) findViewById(R.id.GVAttachments);
	    attachmentPreview = (ImageView) findViewById(R.id.IVAttachment);
	    
	    // With null data the adapter reports zero items, so the grid stays empty until
	    // processResponse installs a real one.
	    adapter = new AttachmentAdapter(this, null);
	    attachmentGrid.setAdapter(adapter);
	    
	    //Click listener
	    attachmentGrid.setOnItemClickListener(this);
	    
	    //Load attachments
	    gayApi.loadAttachments(this, prefs.getString("secret", ""));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  getSupportMenuInflater().inflate(R.menu.menu, menu);
	  return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the Up button is handled; every other item returns false so it is not treated as
		// consumed.
		boolean res = false;
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			res = true;
			break;
		}
		
		return res;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.BSelect:
			//Create an Intent to return data
			Intent dataIntent = new Intent();
			// These keys and the result code are all the caller gets back; an id alone would not
			// give it the URLs to show.
			dataIntent.putExtra(ATTACHMENT_ID, curID);
			dataIntent.putExtra(ATTACHMENT_THUMB, curThumbUrl);
			dataIntent.putExtra(ATTACHMENT_FULL, curFullUrl);
			//Set the attachment-selected result with the selected attachment
			setResult(UserMessengerFragment.RESULT_ATTACHMENT_SELECTED, dataIntent);
			//Close the Activity
			finish();
			break;
		case R.id.BCancel:
			//If we have selected the Attachment but not selected it yet
			if(attachmentPreview.getVisibility() == View.VISIBLE) {
				attachmentPreview.setVisibility(View.INVISIBLE);
				attachmentGrid.setVisibility(View.VISIBLE);
				attachmentPreview.setImageBitmap(null);
				selectButton.setEnabled(false);
			} else {
				onBackPressed();
			}
			break;
		}
	}
	
	@Override
	public void processResponse(String resp) {
	  // The spinner is hidden before parsing, so it also disappears when the reply is not valid
	  // JSON.
	  loading.setVisibility(View.INVISIBLE);
	  try {
	      attachmentArray = new JSONArray(resp);
	      // A new adapter is built because AttachmentAdapter takes its data only through the
	      // constructor.
	      adapter = new AttachmentAdapter(this, attachmentArray);
	      attachmentGrid.setAdapter(adapter);
	      List<String> thumbUrls = new ArrayList<>();
	      int len = attachmentArray.length();
	      // Thumb URLs are collected in array order, one per element; a missing "thumb" key ends
	      // the loop by exception, so no thumbnail load is requested, although the new adapter is
	      // already in place.
	      for (int i = 0; i < len; i++) {
	          thumbUrls.add(attachmentArray.getJSONObject(i).getString("thumb"));
	      }
	      gayApi.loadImageList(adapter, thumbUrls, true);
	  } catch (JSONException je) {
	      //Malformed response is ignored
	  }
	}
	
	@Override
	public void onBackPressed() {
		//If we have selected the Attachment but not selected it yet
		if(attachmentPreview.getVisibility() == View.VISIBLE) {
			attachmentPreview.setVisibility(View.INVISIBLE);
			attachmentGrid.setVisibility(View.VISIBLE);
			attachmentPreview.setImageBitmap(null);
			selectButton.setEnabled(false);
		} else {
			// The screen closes only when the grid, not the preview, is showing.
			super.onBackPressed();
		}
	}
	@Override
	public void serverCallOverload() {
	    // On this callback only the spinner is hidden; the grid keeps whatever it already had.
	    loading.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// The position indexes attachmentArray directly, which matches the grid because the
			// adapter wraps the same array.
			JSONObject selAtt = attachmentArray.getJSONObject(position);
			curID = selAtt.getInt("fileid");
			curThumbUrl = selAtt.getString("thumb");
			curFullUrl = selAtt.getString("image");
			// The preview is shown before the full image arrives; loadSingleImage fills the
			// ImageView later.
			gayApi.loadSingleImage(attachmentPreview, curFullUrl);
			attachmentPreview.setVisibility(View.VISIBLE);
			attachmentGrid.setVisibility(View.INVISIBLE);
			selectButton.setEnabled(true);
		} catch (JSONException e) {
		}
	}
}
