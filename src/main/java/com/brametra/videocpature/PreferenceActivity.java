/*
 * Hosts SettingsFragment as the whole content of a screen with an up arrow in the action bar; the
 * up arrow simply finishes the screen, and other menu items go to the superclass.
 */
package com.brametra.videocpature;

import android.os.Bundle;
import android.view.MenuItem;

import com.analytics.agent.EventReporter;
import com.eversince.gamers.R;

public class PreferenceActivity extends BaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
      setTitle(R.string.action_settings);
      getSupportActionBar().setHomeButtonEnabled(true);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      // Uses the framework fragment manager, so SettingsFragment has to be a framework Fragment
      // rather than a support one.
      getFragmentManager().beginTransaction()
              .add(android.R.id.content, new SettingsFragment()).commit();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret = false;
    switch (item.getItemId()) {
      case android.R.id.home: {
        finish();
        ret = true;
      } break;
      default: {
        ret = super.onOptionsItemSelected(item);
      }
    }
    return ret;
  }

  @Override
  protected void onPause() {
    super.onPause();
      EventReporter.onPageEnd("PreferenceActivity");
  }

  @Override
  protected void onResume() {
    super.onResume();
    EventReporter.onPageStart("PreferenceActivity");
  }
}
