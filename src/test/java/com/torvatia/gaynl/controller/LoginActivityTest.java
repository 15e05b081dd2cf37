package com.torvatia.gaynl.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.torvatia.gaynl.AppTest;
import com.torvatia.gaynl.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTest {

	@Test
	public void launcherOpensTheLoginFields() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(getApplication().getPackageName());
		ResolveInfo launcher = getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		assertEquals(LoginActivity.class.getName(), launcher.activityInfo.name);

		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, main).setup().get();

		for (int id : new int[] { R.id.ETUsername, R.id.ETPassword, R.id.BLogin, R.id.BRegister }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
	}
}
