/*
 * Fills the about screen with the app name and a version line built from the installed package's
 * versionName. The action bar's up arrow closes the screen, and EventReporter is told when the
 * screen starts and ends as the activity resumes and pauses.
 */
package com.brametra.videocpature;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.analytics.agent.EventReporter;
import com.eversince.gamers.R;

/**
 * Shows the app's name and installed version.
 */
public class AboutActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_about);
		setTitle(R.string.about);
		// getSupportActionBar can return null, so the up arrow is only turned on when a bar
		// exists.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		((TextView) findViewById(R.id.about_name)).setText(R.string.app_name);
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.version_format, getVersionName()));
	}

	/**
	 * The manifest's versionName, or an empty string when it cannot be read.
	 */
	private String getVersionName() {
		try {
			String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			// A versionName that is unset reads as null and is turned into an empty string as
			// well, so the version line never gets a null.
			return name != null ? name : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventReporter.onPageEnd("AboutActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		EventReporter.onPageStart("AboutActivity");
	}
}
