/*
 * Runs the first sign-up step: username, email, gender and orientation. Next sends username and
 * email to an availability check behind a blocking progress dialog. On a valid reply,
 * processResponse shows the terms read from a raw resource. Accepting them builds a fresh
 * registration map, stores it in the activity and replaces the container with the birthdate step,
 * while declining finishes the activity. The two orientation groups act as one choice through
 * onCheckedChanged.
 */
package com.torvatia.gaynl.register;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.BaseFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends BaseFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, DialogInterface.OnClickListener {

	private static final String TAG = "RegisterActivity";
	
	private EditText usernameField;
	private EditText emailField;
	private RadioGroup genderGroup;
	private RadioGroup orientationGroup1;
	private RadioGroup orientationGroup2;
	/**
	 * Built once per view and only hidden after a reply, so repeated Next presses reuse the same
	 * dialog.
	 */
	private ProgressDialog progressDialog;
	private Button nextButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register_userinfo, container, false);
        
        usernameField = (EditText) view.findViewById(R.id.ETUsername);
        emailField = (EditText) view.findViewById(R.id.ETEmail);
        genderGroup = (RadioGroup) view.findViewById(R.id.RGGender);
        orientationGroup1 = (RadioGroup) view.findViewById(R.id.RGOrientation);
        orientationGroup2 = (RadioGroup) view.findViewById(R.id.RGOrientation2);
        orientationGroup1.setOnCheckedChangeListener(this);
        orientationGroup2.setOnCheckedChangeListener(this);
        
        nextButton = (Button) view.findViewById(R.id.BNext);
        nextButton.setOnClickListener(this);
        
        progressDialog = new ProgressDialog(getSherlockActivity());
        progressDialog.setIcon(R.drawable.ic_launcher);
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setMessage(res.getString(R.string.textLoading));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        
		setHasOptionsMenu(false);
		return view;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Dismissed here and in onDestroy so the dialog does not stay on screen after the fragment
		// leaves its activity.
		if(progressDialog!=null) progressDialog.dismiss();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(progressDialog!=null) progressDialog.dismiss();
	}
	
	@Override
	public void processResponse(String resp) {
		// Re-enables Next, which onClick disabled while the request was pending.
		nextButton.setEnabled(true);
		if(progressDialog!=null) progressDialog.hide();
		try {
			JSONObject response = new JSONObject(resp);
			// A reply lacking valid is treated as invalid. An invalid reply shows a dialog only
			// when it carries a reason.
			if(response.has("valid") && response.getBoolean("valid"))
			{
				String cond = loadConditions();
				android.app.AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
				b.setIcon(R.drawable.ic_launcher);
				b.setTitle(R.string.titleConditions);
				b.setMessage(cond);
				b.setNegativeButton(R.string.buttonCancel, this);
				b.setPositiveButton(R.string.buttonOk, this);
				b.show();
			} else {
				if(response.has("reason")) {
					String error = response.getString("reason");
					android.app.AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
					b.setTitle(R.string.app_name);
					b.setIcon(R.drawable.ic_launcher);
					b.setMessage(error);
					b.setNegativeButton("Ok", null);
					b.show();
				}
			}
		} catch(JSONException e) {}
	}
	
	@Override
	public void serverCallOverload() {
		// Restores the button and hides the progress dialog without any message, so the user can
		// press Next again.
		nextButton.setEnabled(true);
		if(progressDialog!=null) progressDialog.hide();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Clearing a group reports checkedId -1. The guard ignores those, so only a real pick
		// clears the other group.
		if(checkedId >= 0)
		{
			if(group == orientationGroup1) {
				// The listener is detached during clearCheck so the clear does not call back in
				// here, then reattached so later picks in that group are still handled.
				orientationGroup2.setOnCheckedChangeListener(null);
				orientationGroup2.clearCheck();
				orientationGroup2.setOnCheckedChangeListener(this);
			} else {
				orientationGroup1.setOnCheckedChangeListener(null);
				orientationGroup1.clearCheck();
				orientationGroup1.setOnCheckedChangeListener(this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only emptiness is checked here. Next then stays disabled until processResponse or
		// serverCallOverload re-enables it.
		if(usernameField.length() > 0 && emailField.length() > 0)
		{
			gayApi.checkAvailability(this, usernameField.getText().toString(), emailField.getText().toString());
			progressDialog.show();
			nextButton.setEnabled(false);
		} else
			Toast.makeText(getActivity(), getString(R.string.textFieldsEmpty), Toast.LENGTH_LONG).show();
	}

	private String loadConditions() {
		StringBuilder s = new StringBuilder();
		 
		try {
			InputStream is = getResources().openRawResource(R.raw.voorwaarden);
			// The resource is decoded as UTF-16 and each line gets a trailing newline, so the text
			// ends with one. On IOException, whatever was read so far, possibly nothing, is
			// returned.
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-16"));
			String line = null;
			while ((line = br.readLine()) != null) {
				s.append(line); 
				s.append('\n');
			}
			is.close();
			br.close();
		}
		catch (IOException e) {
		}
		
		return s.toString();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// OK goes on to the next step. Cancel finishes the activity.
		if(DialogInterface.BUTTON_POSITIVE == which) {
			// A new map replaces any earlier one, so coming back to this step and confirming again
			// discards answers from later steps.
			HashMap<String, String> rd = new HashMap<String, String>();
			rd.put(RegisterActivity.REG_USERNAME, usernameField.getText().toString().trim());
			rd.put(RegisterActivity.REG_EMAIL, emailField.getText().toString().trim());
			// Gender comes from the checked button's position in its group. Position 0 gives m,
			// and any other index, including -1 when none is checked, gives v.
			int genderId = genderGroup.indexOfChild(genderGroup.findViewById(genderGroup.getCheckedRadioButtonId()));
			if(genderId == 0)
			{
				rd.put(RegisterActivity.REG_GENDER, "m");
				rd.put(RegisterActivity.REG_GENDER_READ,getString(R.string.textMale));
			}
			else
			{
				rd.put(RegisterActivity.REG_GENDER, "v");
				rd.put(RegisterActivity.REG_GENDER_READ,getString(R.string.textFemale));
			}
			//Determine the orientation
			if(orientationGroup1.getCheckedRadioButtonId()>0)
			{
				int orientation = orientationGroup1.indexOfChild(orientationGroup1.findViewById(orientationGroup1.getCheckedRadioButtonId()));
				if(orientation == 0) {
					rd.put(RegisterActivity.REG_ORIENTATION, "homo");
					rd.put(RegisterActivity.REG_ORIENTATION_READ,getString(R.string.textGay));
				} else {
					rd.put(RegisterActivity.REG_ORIENTATION, "bi");
					rd.put(RegisterActivity.REG_ORIENTATION_READ,getString(R.string.textBi));
				}
			}
			else
			{
				int orientation = orientationGroup2.indexOfChild(orientationGroup2.findViewById(orientationGroup2.getCheckedRadioButtonId()));
				if(orientation == 0) {
					rd.put(RegisterActivity.REG_ORIENTATION, "hetero");
					rd.put(RegisterActivity.REG_ORIENTATION_READ,getString(R.string.textStraight));
				} else {
					rd.put(RegisterActivity.REG_ORIENTATION, "anders");
					rd.put(RegisterActivity.REG_ORIENTATION_READ,getString(R.string.textDifferent));
				}
			}
			
			((RegisterActivity) getSherlockActivity()).setRegistrationData(rd);
            FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.FLRegisterContainer, new RegisterBirthdateFragment(), RegisterActivity.TAG_BIRTHDATE);
            ft.addToBackStack(RegisterActivity.TAG_BIRTHDATE);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
		} else
			getSherlockActivity().finish();
	}
}
