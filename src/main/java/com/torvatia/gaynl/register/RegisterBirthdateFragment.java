/*
 * Collects the birthdate step through a date picker with a default value and, where the platform
 * supports it, no future dates. Next either rejects users younger than sixteen, with a dialog that
 * returns to the login screen, or writes the date into the activity's shared map and replaces the
 * container with the region step.
 */
package com.torvatia.gaynl.register;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;

import com.actionbarsherlock.app.SherlockFragment;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.controller.LoginActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class RegisterBirthdateFragment extends SherlockFragment implements View.OnClickListener, DialogInterface.OnClickListener {
	
	private HashMap<String,String> registrationData;
	
	@SuppressWarnings("unused")
	private static final String TAG = "BirthdateFragment";
	
	private DatePicker birthdatePicker;
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register_birthdate, container, false);
		
		Button btNext = (Button) view.findViewById(R.id.BNext);
		btNext.setOnClickListener(this);
		
		birthdatePicker = (DatePicker) view.findViewById(R.id.DPBirthdate);
		// Picker months are zero-based, so 10 shows November.
		birthdatePicker.updateDate(1990, 10, 10);
		// setMaxDate and setCalendarViewShown need API 11, so older devices get no upper bound.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			birthdatePicker.setMaxDate(new GregorianCalendar().getTimeInMillis());
			birthdatePicker.setCalendarViewShown(false);
		}
		
		// This is the same map instance the activity holds, so puts here are seen by later steps.
		registrationData = ((RegisterActivity) getSherlockActivity()).getRegistrationData();
		
		return view;
	}

	@Override
	public void onClick(View v) {
		GregorianCalendar bd = new GregorianCalendar(birthdatePicker.getYear(),birthdatePicker.getMonth(),birthdatePicker.getDayOfMonth());
		
		GregorianCalendar sixteenYearsAgo = new GregorianCalendar();
		// The cutoff is now minus sixteen years and keeps the current time of day, while bd sits
		// at midnight. Someone whose sixteenth birthday is today is therefore not after the cutoff
		// and passes.
		sixteenYearsAgo.set(Calendar.YEAR, sixteenYearsAgo.get(Calendar.YEAR) - 16);
		
		if(bd.after(sixteenYearsAgo)) {
			android.app.AlertDialog.Builder b = new AlertDialog.Builder(getSherlockActivity());
			b.setTitle(R.string.app_name);
			// Not cancelable, so the only way out is the button handled by the dialog onClick
			// below.
			b.setCancelable(false);
			b.setMessage(R.string.textTooYoung);
			b.setIcon(R.drawable.ic_launcher);
			b.setNeutralButton(R.string.buttonOk, this);
			b.create().show();
		} else {
			// Day-month-year with no zero padding and the month shifted to one-based: day 5 in
			// month index 2 gives 5-3 followed by the year.
			String birthdate = bd.get(GregorianCalendar.DAY_OF_MONTH) + "-" + (bd.get(GregorianCalendar.MONTH)+1) + "-" + bd.get(GregorianCalendar.YEAR);
			registrationData.put(RegisterActivity.REG_BIRTHDATE, birthdate);
			((RegisterActivity) getSherlockActivity()).setRegistrationData(registrationData);
			FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.FLRegisterContainer, new RegisterRegionFragment(), RegisterActivity.TAG_REGION);
			ft.addToBackStack(RegisterActivity.TAG_REGION);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.commit();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(getSherlockActivity(), LoginActivity.class);
		// CLEAR_TASK needs API 11, so older versions fall back to CLEAR_TOP. In both cases this
		// activity is finished right after.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		else
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		getSherlockActivity().finish();
	}

}
