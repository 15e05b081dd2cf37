/*
 * Shows an attachment in a dialog without a title. The given bitmap is displayed at once, and if a
 * full URL was given, the application's API object then loads it into the same ImageView. The
 * two-argument constructor keeps its values in fields rather than in arguments, so an instance
 * created through the empty constructor has neither and shows only the layout. The dialog closes
 * on the Close button and whenever the fragment stops.
 */
package com.torvatia.gaynl.user;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.GayNLApplication;

public class AttachmentDialogFragment extends SherlockDialogFragment implements View.OnClickListener {
	private Bitmap thumb;
	private String url;
	
	public AttachmentDialogFragment() {
		super();
	}
	@SuppressLint({ "NewApi", "ValidFragment" })
	public AttachmentDialogFragment(Bitmap attachment, String fullUrl) {
		super();
		thumb = attachment;
		url = fullUrl;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog;
		// From Honeycomb on, the title is removed by a window feature; older versions pass a theme
		// resource to the constructor instead.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			dialog = new Dialog(getSherlockActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			dialog = new Dialog(getSherlockActivity(), 1);
		}
		dialog.setContentView(R.layout.dialog_attachment);
		
		ImageView attachment = (ImageView) dialog.findViewById(R.id.IVAttachment);
		if(thumb != null) {
			attachment.setImageBitmap(thumb);
		}
		if(url != null){
			((GayNLApplication)getSherlockActivity().getApplication()).getGayApi().loadSingleImage(attachment, url);
		}
		Button close = (Button) dialog.findViewById(R.id.BClose);
		close.setOnClickListener(this);
		
		return dialog;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The window size is set here, after the dialog has been shown, so that it wraps the image
		// instead of using the default width.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onStop() {
		super.onStop();
		// getDialog can be null here, hence the check before dismissing.
		if(getDialog() != null)
			getDialog().dismiss();
	}

	@Override
	public void onClick(View v) {
		if(getDialog() != null)
			getDialog().dismiss();
	}
}
