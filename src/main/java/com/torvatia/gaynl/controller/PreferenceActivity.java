/*
 * Builds the settings screen from the prefs resource and sends every click and value change to
 * this one object, which branches on the preference key. Clicks handle logout, emptying the cache,
 * the help and legal pages, the ad switch and the gold purchase. Changes handle vibration, a
 * two-sided age filter that rejects a lower bound above the upper bound, and incognito mode, which
 * only gold members may change. Incognito is switched on the server through the application's API
 * object; the action bar colour tracks the setting, and a failed or timed-out call flips the
 * checkbox and colour back. A dialog's positive button and the "buyGold" entry both open an SMS
 * built from the stored username.
 */
package com.torvatia.gaynl.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.torvatia.gaynl.R;
import com.torvatia.gaynl.util.APICallBackListener;
import com.torvatia.gaynl.util.Cache;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, DialogInterface.OnClickListener{
	
	private static final String TAG = "PreferenceActivity";
	
	/**
	 * Kept as fields because their title or summary is rewritten after onCreate, in onResume and
	 * in the click handler.
	 */
	private Preference disableAdsButton, clearCacheButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.prefs);
						
		// findPreference returns null for a key missing from the prefs resource, so each key
		// looked up here must exist or the listener calls below throw.
		disableAdsButton = findPreference("disableAds");
		Preference logoutButton = findPreference("secret");
		clearCacheButton = findPreference("clearCache");
		Preference helpButton = findPreference("helpPreference");
		Preference legalButton = findPreference("legalPreference");
		ListPreference minAge = (ListPreference) findPreference("ageFrom");
		ListPreference maxAge = (ListPreference) findPreference("ageTo");
		CheckBoxPreference vibrate = (CheckBoxPreference) findPreference("vibrate");
		Preference version = findPreference("version");
		CheckBoxPreference updaterToggle = (CheckBoxPreference) findPreference("updaterToggle");
		CheckBoxPreference incognitoToggle = (CheckBoxPreference) findPreference("incognito");
				
		// Set click listeners
		disableAdsButton.setOnPreferenceClickListener(this);
		logoutButton.setOnPreferenceClickListener(this);
		clearCacheButton.setOnPreferenceClickListener(this);
		helpButton.setOnPreferenceClickListener(this);
		legalButton.setOnPreferenceClickListener(this);
		minAge.setOnPreferenceChangeListener(this);
		maxAge.setOnPreferenceChangeListener(this);
		vibrate.setOnPreferenceChangeListener(this);
		version.setOnPreferenceClickListener(this);
		updaterToggle.setOnPreferenceChangeListener(this);
		incognitoToggle.setOnPreferenceChangeListener(this);
		
		// Set summaries for ListPreferences
		minAge.setSummary(getResources().getString(R.string.summaryAgeFilterPreference, Integer.parseInt(minAge.getValue())));
		maxAge.setSummary(getResources().getString(R.string.summaryAgeFilterPreference, Integer.parseInt(maxAge.getValue())));
        
        // Enable back button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Colours the bar from the incognito value stored when the screen opens; later changes
        // recolour it in onPreferenceChange.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ColorDrawable background;
            if (incognitoToggle.isChecked()) {
                background = new ColorDrawable(getResources().getColor(R.color.incognito_gaynlholo));
            } else {
                background = new ColorDrawable(getResources().getColor(R.color.orange_gaynlholo));
            }
            actionBar.setBackgroundDrawable(background);
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		GayNLApplication gaynlApp = (GayNLApplication)getApplication();
		
		Preference goldButton = findPreference("buyGold");
		// Gold members lose the purchase entry; everyone else gets it wired to the click handler.
		if(goldButton != null) {
			if(gaynlApp.isGoldmember()) {
				PreferenceCategory cat = (PreferenceCategory) findPreference("goldCat");
				cat.removePreference(goldButton);
			} else {
				goldButton.setOnPreferenceClickListener(this);
			}
		}
		
		// Remove the gold category
		PreferenceCategory goldCategory = (PreferenceCategory) findPreference("goldCat");
		if(goldCategory != null) {
			getPreferenceScreen().removePreference(goldCategory);
		}
		
		// The title is set again on every resume from the application's current ad flag.
		if(gaynlApp.isAdsDisabled()) {
			disableAdsButton.setTitle(R.string.titleAdsDisabledPreference);
		} else {
			disableAdsButton.setTitle(R.string.titleAdsEnabledPreference);
		}
		
		// Update cache size
		clearCacheButton.setSummary(getResources().getString(R.string.summaryClearCachePreference, Cache.getCacheSize()));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch(item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				handled = true;
		}
		
		if(!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();	
						
		// The "secret" key is the logout entry: it clears the stored name and secret.
		if(key.equals("secret")) {
			SharedPreferences.Editor editor = ((GayNLApplication)getApplication()).getPrefs().edit();
			
			editor.remove("username");
			editor.remove("secret");
			editor.commit();
			
			Toast.makeText(getApplicationContext(), R.string.textLoggedOut, Toast.LENGTH_SHORT).show();
			
			// Return to Login screen
			finish();
        }
		else if(key.equals("clearCache")) {
			Cache.clearCache();
			Toast.makeText(getApplicationContext(), R.string.textEmptyingCache, Toast.LENGTH_SHORT).show();
			// Writes a zero size into the summary directly instead of asking Cache for its size
			// again.
			clearCacheButton.setSummary(getResources().getString(R.string.summaryClearCachePreference, 0.0));
		}
		else if(key.equals("helpPreference")) {
			Intent browserIntent = new Intent(this, WebpageActivity.class);
			// Help and legal open the same WebpageActivity; the boolean "legal" extra tells it
			// which page to show.
			browserIntent.putExtra("legal", false);
			startActivity(browserIntent);
		}
		else if(key.equals("legalPreference")) {
			Intent browserIntent = new Intent(this, WebpageActivity.class);
			browserIntent.putExtra("legal", true);
			startActivity(browserIntent);
        }
		else if(key.equals("disableAds")) {
			GayNLApplication gaynlApp = (GayNLApplication) getApplicationContext();
			// Gold members can switch ads off at once; others get a dialog whose positive button
			// runs onClick. Switching ads back on needs no membership.
			if(!gaynlApp.isAdsDisabled()) {
				if(gaynlApp.isGoldmember()) {
					gaynlApp.setAdsDisabled(true);
					disableAdsButton.setTitle(R.string.titleAdsDisabledPreference);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					
					builder.setTitle(R.string.app_name);
					builder.setIcon(R.drawable.ic_launcher);
					builder.setMessage(R.string.textGoldmemberFunctionSMS);
					builder.setNegativeButton(R.string.buttonCancel, null);
					builder.setPositiveButton(R.string.textGoldmemberFunctionShort, this);
					
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			} else {
				gaynlApp.setAdsDisabled(false);
				disableAdsButton.setTitle(R.string.titleAdsEnabledPreference);
			}
		}
		else if(key.equals("buyGold")) {
			Intent textIntent = new Intent(Intent.ACTION_VIEW);
			textIntent.setData(Uri.parse("sms:3434"));
			// The SMS body wraps the stored username, or a placeholder string resource when none
			// is stored.
			textIntent.putExtra("sms_body", "gold " + PreferenceManager.getDefaultSharedPreferences(this).getString("username", getResources().getString(R.string.textEnterUsernameHere)) + " aan");
			startActivity(textIntent);
		}
		
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();		
		
		if(key.equals("vibrate")) {
			// The new value is turned into a boolean through its text form; only enabling
			// vibration gives an 800 ms sample buzz.
			boolean value = Boolean.parseBoolean(newValue.toString());
			if(value) {
				((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(800);
            }
		} else if (key.equals("ageFrom") || key.equals("ageTo")) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
			int ageToValue, ageFromValue;
			// The bound being changed comes from newValue; the other bound comes from storage,
			// with defaults "99" for ageTo and "16" for ageFrom.
			if(key.equals("ageFrom")) {
				ageFromValue = Integer.parseInt((String)newValue);
				ageToValue = Integer.parseInt(prefs.getString("ageTo", "99"));
			} else {
				ageFromValue = Integer.parseInt(prefs.getString("ageFrom", "16"));
				ageToValue = Integer.parseInt((String)newValue);
            }
			
			// Example: with ageTo stored as 30, picking 40 for ageFrom gives 40 > 30, so ageFrom
			// is stored as "29", the summary shows 29 and the 40 is rejected. Equal bounds pass.
			if(ageFromValue > ageToValue) {
				if(key.equals("ageFrom")) {
					((ListPreference)preference).setValue("" + (ageToValue - 1));
				} else {
					((ListPreference)preference).setValue("" + (ageFromValue + 1));
                }
				
				Toast.makeText(this, R.string.textInvalidAge, Toast.LENGTH_LONG).show();
				
				// The summary shows the corrected bound, not the value the user picked.
				preference.setSummary(getResources().getString(R.string.summaryAgeFilterPreference, key.equals("ageFrom") ? ageToValue - 1 : ageFromValue + 1));					
				return false;
			} else {
				preference.setSummary(getResources().getString(R.string.summaryAgeFilterPreference, key.equals("ageFrom") ? ageFromValue : ageToValue));					
            }
		} else if (key.equals("incognito")) {
            final GayNLApplication gaynlApp = (GayNLApplication)getApplication();
            // For non-members the dialog offers the purchase and false keeps the checkbox as it
            // was, so no server call is made.
            if (!gaynlApp.isGoldmember()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setTitle(R.string.app_name);
                    builder.setIcon(R.drawable.ic_launcher);
                    builder.setMessage(R.string.textGoldmemberFunctionSMS);
                    builder.setNegativeButton(R.string.buttonCancel, null);
                    builder.setPositiveButton(R.string.textGoldmemberFunctionShort, this);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return false;
            }
            Boolean incognito = (Boolean) newValue;
            // The colour changes at once, before the server answers; the callbacks below undo it
            // on failure.
            if (incognito) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.incognito_gaynlholo)));
            } else {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.orange_gaynlholo)));
            }
            gaynlApp.getGayApi().toggleIncognito(new APICallBackListener() {
                @Override
                public void onNetworkCallComplete(String resp) {
                    try {
                        JSONObject responseObj = new JSONObject(resp);
                        // A JSON answer whose "result" is "error" undoes the switch; an answer
                        // that fails to parse changes nothing.
                        if (responseObj.getString("result").equals("error")) {
                            CheckBoxPreference pref = (CheckBoxPreference) findPreference("incognito");
                            // The change was accepted by returning true, so the checkbox holds the
                            // new value when the answer arrives and negating it restores the old
                            // one.
                            Boolean incognito = !pref.isChecked();
                            pref.setChecked(incognito);
                            if (incognito) {
                                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.incognito_gaynlholo)));
                            } else {
                                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.orange_gaynlholo)));
                            }
                            Toast.makeText(getApplicationContext(), R.string.textServerOverload, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onNetworkCallTimeout() {
                    // A timeout is reverted the same way as a server error, but shows the timeout
                    // message.
                    CheckBoxPreference pref = (CheckBoxPreference) findPreference("incognito");
                    Boolean incognito = !pref.isChecked();
                    pref.setChecked(incognito);
                    if (incognito) {
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.incognito_gaynlholo)));
                    } else {
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.orange_gaynlholo)));
                    }
                    Toast.makeText(getApplicationContext(), R.string.textConnectionTimeout, Toast.LENGTH_SHORT).show();
                }
            }, incognito);
        }
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		Intent textIntent = new Intent(Intent.ACTION_VIEW);
		textIntent.setData(Uri.parse("sms:3434"));
		textIntent.putExtra("sms_body", "gold " + PreferenceManager.getDefaultSharedPreferences(this).getString("username", getResources().getString(R.string.textEnterUsernameHere)) + " aan");
		startActivity(textIntent);
        
	}
	
}
