/*
 * Shows the conversation with one user, sends new messages with an optional image attachment, and
 * reloads the thread from the server. A message can have one of two kinds of attachment: a bitmap
 * picked from the camera or gallery through the chooser in openImageIntent, or an earlier upload
 * chosen by AttachmentActivity, which sets only attachmentID and a thumbnail. Sends and loads both
 * answer through processResponse. A send result is a JSON array that starts with a boolean. Any
 * other array is the message list. The broadcast receiver is active only between onResume and
 * onPause and reloads the list when new messages arrive. On the first list after each onStart, the
 * fragment also pokes GcmIntentService.
 */
package com.torvatia.gaynl.user;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.github.espiandev.showcaseview.ShowcaseView;
import com.google.android.gms.ads.AdSize;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.ad.AdFragment;
import com.torvatia.gaynl.controller.BaseFragment;
import com.torvatia.gaynl.util.APICallBackListener;
import com.torvatia.gaynl.util.Cache;
import com.torvatia.gaynl.util.GcmIntentService;
import com.torvatia.gaynl.util.ShowcaseHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMessengerFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = "MessengerFragment";
	/**
	 * Result code read in onActivityResult for the already-uploaded attachment branch, which has
	 * the extras attThumb, attFull and attID.
	 */
	public static final int RESULT_ATTACHMENT_SELECTED = 2;
	public static final String KEY_PROFILENAME = "profilename";

	/**
	 * Holds the thread as the adapter sees it. It is replaced by each loaded list, and sendMessage
	 * appends to it locally.
	 */
	private JSONArray messageArray;
	private UserMessengerAdapter adapter;
	private ListView messageList;
	private EditText messageField;
	private Button sendButton;
	private ProgressBar loadingBar;
	private ImageView attachmentImage;
	private ImageButton removeAttachmentButton;
	/**
	 * A decoded camera or gallery image. It is non-null only while such an attachment is pending,
	 * and it takes precedence over attachmentID when sending.
	 */
	private Bitmap attachment;
	/**
	 * Positive only while an already-uploaded attachment is selected. Zero means none.
	 */
	private int attachmentID;

	/**
	 * Fixed file that camera apps write into. It is kept in the saved state because the fragment
	 * can be recreated while the camera activity runs.
	 */
	private Uri outputFileUri;
	private UserMessage message;
	private Handler handler;
	private MessengerReceiver receiver;
	private IntentFilter filter;
	private String recipient;
	/**
	 * First visible list row saved in onPause, or -1 before any pause. It restores the scroll
	 * position on resume and after reloads.
	 */
	private int curPosition;
	private boolean showcaseShot = false;
	/**
	 * Reset in onStart. It limits the GcmIntentService poke to one per start.
	 */
	private boolean poked;
	/**
	 * Points at this fragment so the runnable and the receiver can hand it to gayApi as the
	 * callback.
	 */
	private final APICallBackListener listener = this;
	/**
	 * Reloads the thread after a successful send. It checks first that the fragment is still
	 * attached, because it runs later from the handler.
	 */
	private final Runnable messageRunnable = new Runnable() {

		@Override
		public void run() {
			if(isAdded() && !isDetached() && getSherlockActivity() != null)
				gayApi.loadMessages(listener, recipient, getSecret());
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view;
		
		// Without a container the fragment has no UI. Then no view or field below is set up.
		if (container == null) {
			view = null;
		} else {
			view = inflater.inflate(R.layout.fragment_messenger, container,
					false);
	
			messageList = (ListView) view.findViewById(R.id.LVMessages);
			messageField = (EditText) view.findViewById(R.id.ETMessage);
			sendButton = (Button) view.findViewById(R.id.BSend);
			loadingBar = (ProgressBar) view.findViewById(R.id.PBLoading);
			removeAttachmentButton = (ImageButton) view
					.findViewById(R.id.IBRemoveAttachment);
			attachmentImage = (ImageView) view.findViewById(R.id.IVAttachment);
	
			registerForContextMenu(messageList);
			sendButton.setOnClickListener(this);
			removeAttachmentButton.setOnClickListener(this);
			attachmentImage.setOnClickListener(this);
	
			receiver = new MessengerReceiver(this);
			filter = new IntentFilter("com.torvatia.gaynl.NEW_MESSAGES");
			// The conversation partner's profile name, which every load and send uses.
			recipient = getArguments().getString(KEY_PROFILENAME);
			curPosition = -1;
			attachment = null;
			attachmentID = 0;
			message = gaynlApp.getMessageClass();
			handler = new Handler();
			// Restores the camera output Uri so a photo taken before recreation can still be found
			// in onActivityResult.
			if (savedInstanceState != null) {
				String parseable = savedInstanceState.getString("URI_STRING");
				if (parseable != null)
					outputFileUri = Uri.parse(savedInstanceState
							.getString("URI_STRING"));
			}
	
			messageArray = new JSONArray();
			// Starts empty until the first load arrives. The adapter gets the own username and
			// this fragment, which handles clicks on attachment thumbnails.
			adapter = new UserMessengerAdapter(getActivity(), messageArray,
					prefs.getString("username", ""), this);
			messageList.setAdapter(adapter);
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		AdFragment.show(gaynlApp, getChildFragmentManager(), R.id.AVMessenger,
				AdSize.BANNER);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Lets the first message list after this start poke the service once.
		poked = false;
		if (recipient != null && gaynlApp.isLoggedIn())
			gayApi.loadMessages(this, recipient, getSecret());
		// Shown until processResponse, serverCallOverload or onNetworkCallTimeout hides it.
		loadingBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Tells the app that the messenger is in front.
		gaynlApp.setMessengerOpen(true);
		getActivity().registerReceiver(receiver, filter);

		if (curPosition >= 0)
			messageList.setSelection(curPosition);
	}

	@Override
	public void onPause() {
		super.onPause();

		gaynlApp.setMessengerOpen(false);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
		// Unregisters the receiver registered in onResume, so broadcasts only reload while the
		// fragment is resumed.
		getActivity().unregisterReceiver(receiver);
		curPosition = messageList.getFirstVisiblePosition();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outputFileUri != null)
			outState.putString("URI_STRING", outputFileUri.toString());
	}

	@Override
	public void onDestroy() {
		attachment = null;
		super.onDestroy();
	}
	
	private void sendMessage() {
		String content = messageField.getText().toString(), secret = getSecret();
		String postString = "{";
		
		// An empty message text is refused even when an attachment is set.
		if (!recipient.equals("") && !content.equals("")) {
			// The three overloads are tried in order: bitmap, then uploaded attachment ID, then
			// text only.
			if (attachment != null)
				gayApi.sendMessage(this, recipient, content, attachment, secret);
			else if (attachmentID > 0)
				gayApi.sendMessage(this, recipient, content, attachmentID, secret);
			else
				gayApi.sendMessage(this, recipient, content, secret);
			// Builds a local copy of the sent message with the same fields as server entries, so
			// it shows at once. The real entry arrives with the delayed reload. The attachment
			// field is "true" when either kind is set and null otherwise.
			postString += "\"username\":" + JSONObject.quote(prefs.getString("username", "")) + 
					",\"read\":false,\"attachment\":" + 
						(attachment != null || attachmentID > 0 ? "true" : "null") + 
					",\"timestamp\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + 
					"\",\"message\":" + JSONObject.quote(content) + "}";
			
			try {
				JSONObject sentMessage = new JSONObject(postString);
				messageArray.put(sentMessage);
				// If the JSON fails to parse, the local copy is dropped, but the request has
				// already been sent.
				adapter.notifyDataSetChanged(messageArray);
			} catch (JSONException e) {
			}
		} else {
			Toast.makeText(getSherlockActivity(), R.string.textWriteMessage,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	private void removeAttachment() {
		// Clears both attachment kinds and hides the preview and its remove button.
		attachmentID = 0;
		attachmentImage.setVisibility(View.GONE);
		removeAttachmentButton.setVisibility(View.GONE);
		attachmentImage.setImageBitmap(null);
		if(attachment != null) {
			attachment.recycle();
			attachment = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.BSend:
			sendMessage();
			break;
		case R.id.IBRemoveAttachment:
			removeAttachment();
			break;
		case R.id.IVAttachment:
			AttachmentDialogFragment aFrag;
			// A pending bitmap is shown directly. Otherwise the full-size URL stored in the
			// preview's tag by onActivityResult is passed to the dialog.
			if (attachment != null)
				aFrag = new AttachmentDialogFragment(attachment, null);
			else 
				aFrag = new AttachmentDialogFragment(null, (String) v.getTag());
			FragmentManager fMan = getSherlockActivity().getSupportFragmentManager();
			aFrag.show(fMan, "ATTACH_DIALOG");

			break;
		case R.id.IVAttachmentThumb:
			// The tag holds a two-element array: the thumbnail URL, which is also the cache key,
			// and the full-size URL.
			String[] urls = (String[]) v.getTag();
			String thumbUrl = urls[0];
			FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
			Bitmap bmp = Cache.getCacheFile(thumbUrl);
			new AttachmentDialogFragment(bmp, urls[1]).show(fm, "ATTACH_DIALOG");
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v.equals(messageList)) {
			String[] menuItems = getResources().getStringArray(
					R.array.contextMenuOptions);

			menu.setHeaderTitle(R.string.titleMessengerMenu);

			// Each option's item ID is its index in the array.
			for (int i = 0; i < menuItems.length; ++i)
				menu.add(0, i, i, menuItems[i]);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Whichever option is picked, the text of the long-pressed row is copied to the clipboard.
		String msg = ((TextView) info.targetView.findViewById(R.id.TVMessage))
				.getText().toString();
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
				Context.CLIPBOARD_SERVICE);

		clipboard.setText(msg);
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_messenger, menu);
		
		// Keeps the attachment showcase from being inserted more than once for this fragment
		// instance.
		if(!showcaseShot) {
			ShowcaseView.ConfigOptions options = new ShowcaseView.ConfigOptions();
			options.shotType = ShowcaseView.TYPE_ONE_SHOT;
			options.showcaseId = ShowcaseHelper.ID_MESSENGER_ATTACHMENT;
			ShowcaseView.insertShowcaseViewWithType(3,
					R.id.itemAttachment, getSherlockActivity(), R.string.titleShowcaseAttachment,
					R.string.textShowcaseAttachment, options);
			showcaseShot = true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		if (item.getItemId() == R.id.itemAttachment) {
			openImageIntent();
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Any successful result first drops the previous attachment.
			removeAttachment();

			// Request code 1 is the chooser started in openImageIntent.
			if (requestCode == 1) {
				boolean isCamera = true;
				final Uri selectedImageUri;
				final boolean takingPhoto;
				
				// A result with no Intent counts as the camera, because camera apps write to
				// EXTRA_OUTPUT and may return no data. A result with no action counts as a gallery
				// pick.
				if (data == null) {
					isCamera = true;
				} else {
					final String action = data.getAction();
					if (action == null) {
						isCamera = false;
					} else {
						isCamera = action
								.equals(MediaStore.ACTION_IMAGE_CAPTURE);
					}
				}
				if (isCamera) {
					selectedImageUri = outputFileUri;
					takingPhoto = true;
				} else {
					if(data != null) {
						selectedImageUri = data.getData();
						takingPhoto = false;
					} else {
						takingPhoto = false;
						selectedImageUri = null;
					}
				}
				// The first pass decodes only the dimensions to choose a sample size. The second
				// pass below decodes the scaled bitmap.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				
				if (takingPhoto) {
					BitmapFactory.decodeFile(selectedImageUri.getPath(), options);
				} else {
					try {
						BitmapFactory.decodeStream(getSherlockActivity()
								.getContentResolver().openInputStream(
										selectedImageUri), null, options);
					} catch (FileNotFoundException e) {
					}
				}
				
				// Halve the image until both sides fit within 650 pixels.
				int scale = 1;
				// Example: 2000x1500 becomes 1000x750 with scale 2, then 500x375 with scale 4, so
				// the image is decoded at a quarter of its size.
				if (options.outHeight > 650 || options.outWidth > 650) {
					int originalH = options.outHeight;
					int originalW = options.outWidth;
					while (originalH > 650 || originalW > 650) {
						originalH /= 2;
						originalW /= 2;
						scale *= 2;
					}
				}
				// A fresh Options object is needed because the old one still has
				// inJustDecodeBounds set.
				options = new BitmapFactory.Options();
				options.inSampleSize = scale;
				if (attachment != null)
					attachment.recycle();
				
				if (takingPhoto) {
					attachment = BitmapFactory.decodeFile(selectedImageUri.getPath(),
							options);
				} else {
					try {
						attachment = BitmapFactory.decodeStream(getSherlockActivity()
								.getContentResolver().openInputStream(
										selectedImageUri), null, options);
					} catch (FileNotFoundException e) {
					}
				}
				attachmentImage.setImageBitmap(attachment);
				attachmentImage.setVisibility(View.VISIBLE);
				removeAttachmentButton.setVisibility(View.VISIBLE);
			}
		} else if(resultCode == RESULT_ATTACHMENT_SELECTED) {
			removeAttachment();
			// The thumbnail is only shown here. The full URL goes into the tag for the preview
			// dialog, and attachmentID is what sendMessage sends.
			gayApi.loadSingleImage(attachmentImage, data.getStringExtra("attThumb"));
			attachmentImage.setTag(data.getStringExtra("attFull"));
			attachmentID = data.getIntExtra("attID", 0);
			attachmentImage.setVisibility(View.VISIBLE);
			removeAttachmentButton.setVisibility(View.VISIBLE);
		}
	}

	private void openImageIntent() {

		// Determine Uri of camera image to save.
		final File root = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "GayNL" + File.separator);
		// Every camera capture overwrites the same Attachment file.
		root.mkdirs();
		final File sdImageMainDirectory = new File(root, "Attachment");
		outputFileUri = Uri.fromFile(sdImageMainDirectory);

		// Camera.
		final List<Intent> cameraIntents = new ArrayList<Intent>();
		final Intent captureIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		final PackageManager packageManager = getSherlockActivity().getPackageManager();
		final List<ResolveInfo> listCam = packageManager
				.queryIntentActivities(captureIntent, 0);
		// Builds one capture Intent per camera activity, each aimed at its own package and told to
		// write to outputFileUri.
		for (ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName,
					res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			cameraIntents.add(intent);
		}

		// Filesystem.
		final Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		// Chooser of filesystem options.
		final Intent chooserIntent = Intent.createChooser(galleryIntent,
				"Select Source");

		// Add the camera options and the option to select prerecorded
		// attachment.
		final Parcelable[] intentOptions = new Parcelable[cameraIntents.size() + 1];
		cameraIntents.toArray(intentOptions);
		intentOptions[intentOptions.length - 1] = new Intent(getSherlockActivity(),
				AttachmentActivity.class);
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentOptions);

		startActivityForResult(chooserIntent, 1);
	}

	class MessengerReceiver extends BroadcastReceiver {
		private APICallBackListener listener;

		public MessengerReceiver(APICallBackListener listener) {
			this.listener = listener;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast matching the filter reloads the whole thread.
			gayApi.loadMessages(listener, recipient, getSecret());
		}
	}

	@Override
	public void serverCallOverload() {
		loadingBar.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void processResponse(String resp) {
		JSONArray response;
		loadingBar.setVisibility(View.INVISIBLE);
		
		try {
			response = new JSONArray(resp);
		} catch (JSONException e) {
			return;
		}

		try {
			// getBoolean(0) throws for a message list, whose first item is an object, and also for
			// an empty array. Either way, control passes to the catch below, which handles the
			// response as the thread.
			if(response.getBoolean(0)) {
				messageField.setText(null);
				removeAttachment();
				if (getSherlockActivity() != null) {
					InputMethodManager imm = (InputMethodManager) getSherlockActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
				}
				// Cancels any pending reload before scheduling one 3.5 seconds later, so quick
				// successive sends lead to a single reload.
				handler.removeCallbacks(messageRunnable);
				handler.postDelayed(messageRunnable, 3500);
				return;
			} else if (getActivity() != null) {
				Toast.makeText(getActivity(), R.string.textMessageSendUnsuccesful, Toast.LENGTH_SHORT).show();
			}			
		} catch (JSONException e) {
			// Not a send result, so the response is the message list. Only the first list after
			// onStart pokes the service: its broadcast reloads the list, which would poke it
			// again for as long as other messages stay unread. A list that arrives after the user
			// has left pokes no service.
			if (getActivity() != null && !poked) {
				poked = true;
				getActivity()
						.startService(
								new Intent(getActivity(), GcmIntentService.class)
										.putExtra("poke_from_messenger", true));
			}
			// Replaces the thread, including messages that were added locally.
			messageArray = response;

			adapter.notifyDataSetChanged(messageArray);
			// Keeps the user's saved position if there is one. Otherwise it falls back to
			// getMaxScrollAmount().
			messageList
					.setSelection((curPosition >= 0) ? curPosition : messageList
							.getMaxScrollAmount());
		}
	}
	
	@Override
	public void onNetworkCallTimeout() {
		super.onNetworkCallTimeout();
		loadingBar.setVisibility(View.INVISIBLE);
	}
}
