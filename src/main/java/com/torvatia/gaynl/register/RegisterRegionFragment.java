/*
 * Collects country, region and hometown. Picking a country loads the matching region list into the
 * spinner. Next requires a hometown, writes country and region codes, their readable names and the
 * city into the activity's shared map, then replaces the container with the profile picture step.
 */
package com.torvatia.gaynl.register;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.torvatia.gaynl.R;

import java.util.HashMap;

public class RegisterRegionFragment extends SherlockFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * The activity's map; puts here add to the keys that earlier steps stored.
	 */
	private HashMap<String,String> registrationData;
	
	@SuppressWarnings("unused")
	private static final String TAG = "RegionFragment";

	private EditText hometownField;
	private RadioGroup countryGroup;
	private Spinner regionSpinner;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register_region, container, false);
		
		hometownField = (EditText) view.findViewById(R.id.ETHometown);
		countryGroup = (RadioGroup) view.findViewById(R.id.RGCountry);
		// Each country switch reloads the spinner's adapter in onCheckedChanged.
		countryGroup.setOnCheckedChangeListener(this);
		regionSpinner = (Spinner) view.findViewById(R.id.SRegion);
		Button next = (Button) view.findViewById(R.id.BNext);
		next.setOnClickListener(this);
		
		registrationData = ((RegisterActivity) getSherlockActivity()).getRegistrationData();
		
		return view;
	}

	@Override
	public void onClick(View v) {
		// Any non-empty input passes, even spaces only. The value is trimmed when stored.
		if(hometownField.length() > 0) {
			// Any state other than RNL being checked is stored as BE.
			if(countryGroup.getCheckedRadioButtonId() == R.id.RNL) {
				registrationData.put(RegisterActivity.REG_COUNTRY, "NL");
				registrationData.put(RegisterActivity.REG_COUNTRY_READ, getResources().getString(R.string.textNL));
				// The spinner position indexes both the display array and the code array, so each
				// country's two arrays must list regions in the same order. For example, position
				// 2 reads the third name and the third code.
				registrationData.put(RegisterActivity.REG_REGION_READ, getResources().getStringArray(R.array.NLRegionArray)[regionSpinner.getSelectedItemPosition()]);
				registrationData.put(RegisterActivity.REG_REGION, getResources().getStringArray(R.array.NLRegionCodeArray)[regionSpinner.getSelectedItemPosition()]);
			} else {
				registrationData.put(RegisterActivity.REG_COUNTRY, "BE");
				registrationData.put(RegisterActivity.REG_COUNTRY_READ, getResources().getString(R.string.textBE));
				registrationData.put(RegisterActivity.REG_REGION_READ, getResources().getStringArray(R.array.BERegionArray)[regionSpinner.getSelectedItemPosition()]);
				registrationData.put(RegisterActivity.REG_REGION, getResources().getStringArray(R.array.BERegionCodeArray)[regionSpinner.getSelectedItemPosition()]);
			}
			registrationData.put(RegisterActivity.REG_CITY, hometownField.getText().toString().trim());
			((RegisterActivity) getSherlockActivity()).setRegistrationData(registrationData);
			FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.FLRegisterContainer, new RegisterProfilePictureFragment(), RegisterActivity.TAG_PIC);
			ft.addToBackStack(RegisterActivity.TAG_PIC);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.commit();
		} else {
			Toast.makeText(getSherlockActivity(), R.string.textFieldsEmpty, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Ids other than RNL, including -1 from a cleared group, load the BE list.
		int arrayId;
		if(checkedId == R.id.RNL)
			arrayId = R.array.NLRegionArray;
		else
			arrayId = R.array.BERegionArray;
		// A new adapter resets the selection to the first region, so switching country discards
		// the earlier pick.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getSherlockActivity(), arrayId,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		regionSpinner.setAdapter(adapter);
	}
}
