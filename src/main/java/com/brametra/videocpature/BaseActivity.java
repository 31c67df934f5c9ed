/*
 * Base for the app's activities: each pause and resume is reported to EventReporter right after
 * the framework's own lifecycle call.
 */
package com.brametra.videocpature;

import android.support.v7.app.AppCompatActivity;

import com.analytics.agent.EventReporter;

public class BaseActivity extends AppCompatActivity {
  @Override
  protected void onPause() {
    super.onPause();
    EventReporter.onActivityPause(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    EventReporter.onActivityResume(this);
  }
}
