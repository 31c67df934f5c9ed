/*
 * Screen for the local HTTP server: it starts HTTPService on creation, stops it on destruction,
 * and shows the address carried in the ip extra of LOCAL_UPDATE broadcasts. The receiver
 * registered in onCreate copies that address into the text view while the screen exists.
 */
package com.brametra.videocpature;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import com.analytics.agent.EventReporter;
import com.brametra.webserver.HTTPService;
import com.eversince.gamers.R;

/*
 * Web server activity
 */
public class WebServiceAct extends BaseActivity {

	protected TextView ipText;

	private BroadcastReceiver ipReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String ip = intent.getStringExtra("ip");
				// An empty or missing address leaves the previous text in place.
				if (!TextUtils.isEmpty(ip)) {
					WebServiceAct.this.ipText.setText(ip);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web_server);
		setTitle(R.string.web_server_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ipText = (TextView) findViewById(R.id.ip_address);
		// The receiver is registered before the service starts, so an address broadcast sent right
		// at startup is not missed.
		registerReceiver(ipReceiver, new IntentFilter("LOCAL_UPDATE"));

		startService(new Intent(this, HTTPService.class));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		if (item.getItemId() == android.R.id.home) {
			finish();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (ipReceiver != null) {
			unregisterReceiver(ipReceiver);
		}
		// The server runs only while this screen exists; destroying the screen stops the service.
		stopService(new Intent(getBaseContext(), HTTPService.class));
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventReporter.onPageEnd("WebServiceActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		EventReporter.onPageStart("WebServiceActivity");
	}
}
