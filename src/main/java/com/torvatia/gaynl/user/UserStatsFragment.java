/*
 * Shows a user's stats list and profile text inside a view holding a sliding drawer. On resume and
 * on refresh, it puts the parent's stats array into a UserStatsAdapter. It also parses the
 * parent's profile HTML on an AsyncTask, downloading each embedded image and scaling it during
 * parsing. The progress bar stays up until that parse finishes, or hides at once when the text is
 * empty. Opening or closing the drawer swaps the handle arrow's icon and plays a rotation.
 */
package com.torvatia.gaynl.user;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.BaseFragment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class UserStatsFragment extends BaseFragment implements SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener
{
	private UserTabWidget parent;
	private static final String TAG = "StatsFragment";

	private ImageView handleArrow;
	private ProgressBar loading;
	private TextView profileText;
	private ListView statsList;
	private RelativeLayout screen;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = null;
		if (container != null)
		{
			view = inflater.inflate(R.layout.fragment_stats, container, false);
			profileText = (TextView) view.findViewById(R.id.TVStats);
			statsList = (ListView) view.findViewById(R.id.content);
			loading = (ProgressBar) view.findViewById(R.id.PBLoading);
			handleArrow = (ImageView) view.findViewById(R.id.IVHandleArrow);
			screen = (RelativeLayout) view.findViewById(R.id.RLStatsLayout);

			parent = (UserTabWidget) getSherlockActivity();
			SlidingDrawer slider = (SlidingDrawer) view.findViewById(R.id.SDStats);
			slider.setOnDrawerCloseListener(this);
			slider.setOnDrawerOpenListener(this);
		}
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The adapter is replaced only when stats exist and are non-empty. Otherwise the list
		// keeps its previous adapter.
		if (parent.getStats() != null && parent.getStats().length() > 0)
		{
			UserStatsAdapter adapter = new UserStatsAdapter(parent, parent.getStats());
			statsList.setAdapter(adapter);

		}

		if (parent.getProfileText().length() > 0)
		{
			new AsyncHtmlReader().execute(parent.getProfileText());
		}
		else
		{
			loading.setVisibility(View.GONE);
		}
	}

	/**
	 * An inner class, so it can reach the fragment's views. Html.fromHtml calls getDrawable for
	 * each image while parsing, so these downloads run on the background thread, not the UI
	 * thread.
	 */
	class AsyncHtmlReader extends AsyncTask<String, Void, Spanned> implements Html.ImageGetter
	{
		@Override
		protected Spanned doInBackground(String... params)
		{
			return Html.fromHtml(params[0], this, null);
		}

		@Override
		protected void onPostExecute(Spanned result)
		{
			// onPostExecute runs on the UI thread, where the spinner is hidden and the parsed text
			// is set.
			loading.setVisibility(View.GONE);
			profileText.setText(result);
			// LinkMovementMethod makes links in the parsed HTML respond to taps.
			profileText.setMovementMethod(LinkMovementMethod.getInstance());
		}

		@Override
		public Drawable getDrawable(String source)
		{
			Drawable temp = null;
			try
			{
				URL imageUrl = new URL(source);

				int scale = 1;

				// The first request decodes only the image bounds, with no pixel data. Because
				// that stream is consumed, a second request fetches the image again for the real
				// decode.
				HttpURLConnection sizeConn = (HttpURLConnection) imageUrl.openConnection();
				sizeConn.setConnectTimeout(7500);
				sizeConn.setReadTimeout(15000);
				sizeConn.setDoOutput(false);
				InputStream sizeStream = sizeConn.getInputStream();

				BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
				sizeOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(sizeStream, null, sizeOptions);
				sizeStream.close();
				sizeConn.disconnect();

				// Downsample by a power of two so the larger side ends up near 400px
				if (sizeOptions.outHeight > 400 || sizeOptions.outWidth > 400)
				{
					// Example: a 1600x1200 image gives 400/1600 = 0.25, and log(0.25)/log(0.5) =
					// 2, so scale is 4 and the image decodes near 400x300. A 1000px side gives
					// 1.32, rounded to 1, so scale is 2.
					scale = (int) Math.pow(2, (int) Math.round(Math.log(400 / (double) Math.max(sizeOptions.outHeight, sizeOptions.outWidth)) / Math.log(0.5)));
				}

				HttpURLConnection imageConn = (HttpURLConnection) imageUrl.openConnection();
				imageConn.setConnectTimeout(7500);
				imageConn.setReadTimeout(15000);
				imageConn.setDoOutput(false);
				InputStream imageStream = imageConn.getInputStream();

				BitmapFactory.Options imageOptions = new BitmapFactory.Options();
				imageOptions.inSampleSize = scale;
				Bitmap bmp = BitmapFactory.decodeStream(imageStream, null, imageOptions);
				imageStream.close();
				imageConn.disconnect();

				// res comes from BaseFragment.
				temp = new BitmapDrawable(res, bmp);

				if (temp != null)
				{
					float width = temp.getIntrinsicWidth();
					float height = temp.getIntrinsicHeight();
					float screenWidth = screen.getWidth() - (screen.getPaddingLeft() + screen.getPaddingRight());
					// The ratio is above 1 only when the image is wider than the padded screen
					// width. Example: an 800px-wide image on a 600px width gives a ratio of 1.33,
					// so the image is drawn 600px wide with its height scaled alike.
					float widthRatio = (width > screenWidth) ? width / screenWidth : 1;

					temp.setBounds(0, 0, (int) (width / widthRatio), (int) (height / widthRatio));
				}
			}
			catch (SocketTimeoutException e)
			{
				// On a timeout or a missing resource, this image gets no drawable.
				temp = null;
			}
			catch (FileNotFoundException e)
			{
				temp = null;
			}
			catch (Exception e)
			{
			}
			// temp is null when any failure comes before the drawable is built.
			return temp;
		}
	}

	@Override
	public void processResponse(String resp)
	{

	}

	@Override
	public void serverCallOverload()
	{

	}

	@Override
	public void refreshFragment()
	{
		// Repeats onResume's logic, so a refresh rebuilds the list and parses the HTML again.
		if (parent.getStats() != null && parent.getStats().length() > 0)
		{
			UserStatsAdapter adapter = new UserStatsAdapter(parent, parent.getStats());
			statsList.setAdapter(adapter);

		}

		if (parent.getProfileText().length() > 0)
		{
			new AsyncHtmlReader().execute(parent.getProfileText());
		}
		else
		{
			loading.setVisibility(View.GONE);
		}
	}

	private void rotateHandleArrow()
	{
		// The rotation animation is loaded fresh on each drawer event.
		Animation rotation = AnimationUtils.loadAnimation(parent, R.anim.rotate_clockwise);
		handleArrow.startAnimation(rotation);
	}

	@Override
	public void onDrawerClosed()
	{
		// When the drawer is closed, the arrow points up, and when it is open, it points down.
		handleArrow.setImageResource(R.drawable.arrow_up_float);
		rotateHandleArrow();
	}

	@Override
	public void onDrawerOpened()
	{
		handleArrow.setImageResource(R.drawable.arrow_down_float);
		rotateHandleArrow();
	}
}
