/*
 * Shows a fixed list of photos passed as parcelable arguments under KEY_PHOTOS. It makes no
 * network call, so both callback methods do nothing.
 */
package com.torvatia.gaynl.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.model.Photo;
import com.torvatia.gaynl.view.UserPhotosView;

import java.util.ArrayList;

public class UserPhotosFragment extends BaseFragment {
	
	private static final String TAG = "UserPhotosFragment";
	
	public static final String KEY_PHOTOS = "photos";
	
	private UserPhotosView mView;
	private ArrayList<Photo> mPhotos;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mView = (UserPhotosView) inflater.inflate(R.layout.fragment_user_photos, null);
		
		setHasOptionsMenu(false);
		return mView;
		
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Read in onViewCreated, when mView already exists to receive the photos.
        mPhotos = getArguments().getParcelableArrayList(KEY_PHOTOS);
        mView.setPhotos(mPhotos);
    }

	@Override
	public void processResponse(String resp) {

	}
	
	@Override
	public void serverCallOverload() {

	}
	
}
