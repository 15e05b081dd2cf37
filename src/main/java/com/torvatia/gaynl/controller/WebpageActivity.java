/*
 * Shows a fixed HTML text page with a matching action bar title. When the launching intent has the
 * boolean extra "legal" set to true, the page is a legal notice; otherwise it is a help text. Up
 * in the action bar acts like Back.
 */
package com.torvatia.gaynl.controller;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.torvatia.gaynl.R;

public class WebpageActivity extends SherlockActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webpage);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		String content;

		// A missing extra counts as false, so the help page is the default.
		if(getIntent().getBooleanExtra("legal", false)) {
			getSupportActionBar().setTitle("Legal");
			content = "<h2>Legal</h2>"+
					  "<h3>Over deze app</h3>"+
					  "<p>Deze app is ontwikkeld in opdracht van Voorbeeld Holding BV.</p>"+
					  "<h3>Over het gebruik van deze app</h3>"+
					  "<p>Op het gebruik van deze app zijn van toepassing de voorwaarden van datingsite.example welke reeds door een gebruiker expliciet zijn geaccepteerd tijdens het aanmaken van de account. Tevens gelden de algemene bepalingen van Google ten aanzien van apps.</p>";
		}
		else {
			getSupportActionBar().setTitle("Help");
			content = "<h2>Help</h2>"+
					  "<p>In principe werken de meeste functies zoals je ze gewend bent van andere applicaties op je Android. Zo kun je op de meeste pagina's een menu openen met de "+
					  "menu knop. Via dit menu kun je in de instellingen komen waar je onder andere een ringtone "+
					  "kan instellen.<br />Mocht je toch tegen dingen aanlopen die je niet helemaal begrijpt, of waar je een opmerking over hebt, mail dan naar <a href=\"mailto:helpdesk@datingsite.example\">helpdesk@datingsite.example</a>!</p><p>Vergeet niet je gebruikersnaam te vermelden, anders kunnen we je helaas niet helpen.</p><p>Veel plezier met de datingsite.example-app!<br />Team datingsite.example</p>";
		}
		
		TextView tv = (TextView) findViewById(R.id.TVText);
		// Html.fromHtml turns the markup into styled text, and LinkMovementMethod makes the mailto
		// link in the help text tappable.
		tv.setText(Html.fromHtml(content));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The Up button acts like the Back key. Any other item goes to the superclass, and its
	    // result is returned.
	    boolean result = true;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            onBackPressed();
	            break;
	         default:
	            result = super.onOptionsItemSelected(item);
	            break;
	    }
	    return result;
	}
}
