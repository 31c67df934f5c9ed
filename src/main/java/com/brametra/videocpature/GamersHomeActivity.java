/*
 * Main screen: a two-tab pager, a navigation drawer whose header shows login state, a banner ad,
 * and the way into screen recording. Recording starts from the toolbar record item, directly or
 * through RecordSettingDialog's onConfirm, asks the system for capture consent, and on approval
 * hands the result and the VideoSettings values to RecordService, then sends the task to the back.
 * One receiver handles the service's completion broadcast, which brings this screen forward and
 * may ask for a rating, and local account broadcasts, which redraw the drawer header.
 */
package com.brametra.videocpature;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.agent.EventReporter;
import com.brametra.videocpature.adapter.MainPagerAdapter;
import com.brametra.videocpature.ui.LoginDialog;
import com.brametra.videocpature.ui.RecordSettingDialog;
import com.brametra.videocpature.user.UserManager;
import com.eversince.gamers.R;
import com.eversince.recordlibrary.service.RecordService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class GamersHomeActivity extends BaseActivity
		implements NavigationView.OnNavigationItemSelectedListener, RecordSettingDialog.OnSettingConfirmListener {
	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private NavigationView navigationView;

	private TextView userInfoView;
	private TextView loginButton;

	private RelativeLayout adContainer;

	private MediaProjectionManager projectionManager;
	//广播
	private IntentFilter receiverFilter;
	/**
	 * True from capture approval until the completion broadcast; requestRecord refuses to start
	 * while it is set. It lives only in this instance, so a recreated activity starts at false.
	 */
	boolean recording;
	ViewPager viewPager;
	TabLayout tabLayout;

	/**
	 * Single gate for starting a recording: both the record menu item and the settings dialog's
	 * confirm come through here.
	 */
	private void requestRecord() {
		if (recording) {
			Toast.makeText(this, R.string.record_already_start, Toast.LENGTH_SHORT).show();
			return;
		}
		startScreenCapture();
	}

	private void openSettings() {
		startActivity(new Intent(GamersHomeActivity.this, PreferenceActivity.class));
	}
	private void openFileManager() {
		startActivity(new Intent(GamersHomeActivity.this, WebServiceAct.class));
	}

	/**
	 * Redraws the drawer header and rewires its button to match the current login state; it runs
	 * at creation and on each login, logout or register broadcast, replacing the button's listener
	 * every time.
	 */
	private void refreshLoginState() {
		if (UserManager.getInstance(this).isLoggedIn()) {
			userInfoView.setText(UserManager.getInstance(this).getUsername());
			loginButton.setText(getResources().getString(R.string.click_logout));
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The header is not redrawn here; it changes only when refreshLoginState runs
					// again.
					UserManager.getInstance(GamersHomeActivity.this).logout();
					Toast.makeText(GamersHomeActivity.this, getString(R.string.logout_hint), Toast.LENGTH_SHORT).show();
				}
			});
			// Likes are synced on each refresh while logged in, so every account broadcast
			// received while logged in triggers another sync.
			UserManager.getInstance(this).syncLikes();
		} else {
			userInfoView.setText(getResources().getString(R.string.no_login));
			loginButton.setText(getResources().getString(R.string.click_login));
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LoginDialog loginDialog = new LoginDialog(GamersHomeActivity.this);
					loginDialog.show();
				}
			});
		}
	}

	/**
	 * Called once per finished recording. Worked case: with record_times stored as 1, rated false
	 * and the dialog last shown 30 hours ago, the count becomes 2, and 30 hours exceeds the
	 * 24-hour window of 86,400,000 ms, so the time is stamped and the rating dialog appears. A
	 * lastShowTime of 0 means never shown, so the first eligible recording always passes the time
	 * check.
	 */
	private void countRecordAndAskRating() {

		SharedPreferences preferences = getSharedPreferences("times", MODE_PRIVATE);
		int recordTimes = preferences.getInt("record_times", 0);
		recordTimes++;
		// The dialog callbacks share this editor. The new count and lastShowTime are stored at once;
		// the positive button stores "rated" later.
		final SharedPreferences.Editor editor= preferences.edit();
		editor.putInt("record_times", recordTimes);
		final boolean rated = preferences.getBoolean("rated", false);
		if (recordTimes >= 2 && rated == false) {
			long lastShowTime = preferences.getLong("lastShowTime", 0);
			if (System.currentTimeMillis() - lastShowTime > 24 * 60 * 60 * 1000) {
				editor.putLong("lastShowTime", System.currentTimeMillis());
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(GamersHomeActivity.this);
				dialogBuilder.setMessage(getResources().getString(R.string.rate_msg_hint)).
						setPositiveButton(R.string.rate_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								openStoreRating();
								editor.putBoolean("rated", true);
								editor.apply();
							}
						}).setNegativeButton(R.string.rate_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editor.apply();
					}
				}).create().show();
			}
			// Applied straight away because show does not wait for the user; the buttons apply the
			// same editor again later.
			editor.apply();
		} else {
			editor.apply();
		}
	}

	/**
	 * Opens the app's store listing by package name: the market scheme first, and when no app
	 * handles it, the ActivityNotFoundException leads to the store's web page in a browser
	 * instead.
	 */
	private void openStoreRating() {
		String string = "market://details?id="+getPackageName();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(string));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id="+getPackageName())));
		}
	}

	/**
	 * Only settings returns true, which NavigationView takes as marking the item selected; the
	 * others act but return false, and the grade item leaves the drawer open.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {

		boolean ret = false;
		int id = menuItem.getItemId();
		if (id == R.id.action_settings) {
			openSettings();
			drawerLayout.closeDrawer(Gravity.START);
			ret = true;
		} else if (id == R.id.action_donate) {
			drawerLayout.closeDrawer(Gravity.START);
			DonationManager.getInstance(GamersHomeActivity.this).showDonation();
			EventReporter.onEvent(GamersHomeActivity.this,"event_0000003");
		} else if (id == R.id.action_about) {
			startActivity(new Intent(GamersHomeActivity.this, AboutActivity.class));
			drawerLayout.closeDrawer(Gravity.START);
		} else if (id == R.id.action_manage_file) {
			drawerLayout.closeDrawer(Gravity.START);
			openFileManager();
		} else if (id == R.id.action_grade) {
			openStoreRating();
			EventReporter.onEvent(GamersHomeActivity.this,"event_0000004");
		}

		return ret;
	}

	// 请求录屏授权
	static final int REQUEST_CODE_SCREEN_CAPTURE = 10001;
	/**
	 * Does nothing if the projection service was unavailable in onCreate; otherwise the system
	 * consent screen opens and its answer arrives in onActivityResult.
	 */
	public void startScreenCapture() {

		if (projectionManager != null) {
			Intent captureIntent = projectionManager.createScreenCaptureIntent();
			startActivityForResult(captureIntent, REQUEST_CODE_SCREEN_CAPTURE);
		}
	}

	/**
	 * Called by RecordSettingDialog when the user confirms the recording settings.
	 */
	@Override
	public void onConfirm() {

		requestRecord();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode != REQUEST_CODE_SCREEN_CAPTURE) {
			return;
		}

		// A refused or cancelled consent leaves recording false and starts nothing.
		if (resultCode == RESULT_OK) {

			recording = true;

			//开启录屏服务
			Intent i = new Intent(this, RecordService.class);
			// Each VideoSettings value is read at this moment and travels as an extra on the
			// service Intent, together with the consent result code and data Intent.
			int width = VideoSettings.getInstance(this).getVideoWidth();
			int height = VideoSettings.getInstance(this).getVideoHeight();
			boolean needAudio = VideoSettings.getInstance(this).isAudioRecordEnabled();
			boolean landscape = VideoSettings.getInstance(this).isLandscapeMode();
			int bitrate = VideoSettings.getInstance(this).getVideoBitrate();
			boolean vibrateOn = VideoSettings.getInstance(this).isVibrateEnabled();
			i.putExtra("com.record.result", resultCode);
			i.putExtra("com.record.data.intent", data);
			i.putExtra("key_screen_width", width);
			i.putExtra("key_screen_height", height);
			i.putExtra("key_need_audio", needAudio);
			i.putExtra("key_screen_orientation", landscape);
			i.putExtra("key_video_quality", bitrate);
			i.putExtra("key_video_dir", getResources().getString(R.string.save_dir));
			i.putExtra("key_notify_icon", R.drawable.ic_launcher);
			i.putExtra("vibrate_on", vibrateOn);
			startService(i);

			//转入后台
			moveTaskToBack(true);
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The drawer toggle has to see configuration changes to keep its indicator in step.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * One receiver serves two registrations, the system completion broadcast and the local account
	 * broadcasts, so onReceive dispatches on the action name, compared without regard to case.
	 */
	final BroadcastReceiver recordReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			//intent可以携带数据，
			if (intent.getAction().equalsIgnoreCase("com.record.complete")){
				// Acts only when this instance started the recording; a repeated completion
				// broadcast, or one arriving after recreation, is ignored.
				if (recording){
					recording = false;
					Intent homeIntent = new Intent(getApplicationContext(), GamersHomeActivity.class);
					// REORDER_TO_FRONT brings the existing instance forward instead of stacking a
					// new copy on top.
					homeIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(homeIntent);

					countRecordAndAskRating();
				}
			} else if (intent.getAction().equalsIgnoreCase("com.eversince.gamer.login")) {
				refreshLoginState();
			} else if (intent.getAction().equalsIgnoreCase("com.eversince.gamer.logout")) {
				refreshLoginState();
			} else if (intent.getAction().equalsIgnoreCase("com.eversince.gamer.register")) {
				refreshLoginState();
			}
		}
	};
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawer_layout);

		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

		// getSystemService can return null here, which startScreenCapture checks before use.
		projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
		tabLayout = (TabLayout)findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.getTabAt(0).setIcon(R.drawable.ic_home_white_48dp);
		tabLayout.getTabAt(1).setIcon(R.drawable.ic_public_white_48dp);

		// toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Zero elevation removes the action bar's shadow.
		getSupportActionBar().setElevation(0);

		// drawerlayout
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
		// Both description strings are app_name; the toggle uses them as the accessibility text
		// for opening and closing the drawer.
		drawerToggle = new ActionBarDrawerToggle(
				this, drawerLayout,
				R.string.app_name, R.string.app_name);
		drawerLayout.addDrawerListener(drawerToggle);

		// adview
		adContainer = (RelativeLayout) findViewById(R.id.ad_container);
		// The banner is built in code and centred in ad_container at full width; SMART_BANNER
		// sizes the ad to the screen width.
		AdView adView = new AdView(this);
		AdRequest.Builder builder =new AdRequest.Builder();
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		adContainer.addView(adView, params);
		adView.loadAd(builder.build());

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		navigationView = (NavigationView) findViewById(R.id.drawer_menu);
		View headerView = navigationView.inflateHeaderView(R.layout.drawer_header);
		navigationView.setNavigationItemSelectedListener(this);
		userInfoView = (TextView)headerView.findViewById(R.id.userInfo);
		loginButton = (TextView) headerView.findViewById(R.id.btn);
		loginButton.setPaintFlags(loginButton.getPaintFlags()   |Paint.UNDERLINE_TEXT_FLAG ); //该方法添加下划线
		refreshLoginState();

		receiverFilter = new IntentFilter("com.record.complete");
		//注册广播接收者
		this.registerReceiver(recordReceiver, receiverFilter);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.eversince.gamer.login");
		filter.addAction("com.eversince.gamer.logout");
		filter.addAction("com.eversince.gamer.register");
		// Account broadcasts come through LocalBroadcastManager and the completion broadcast
		// through the system; onDestroy removes both registrations.
		LocalBroadcastManager.getInstance(this).registerReceiver(recordReceiver, filter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.bar_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		
		// Undoes both registrations made in onCreate, system first and then local, before the
		// superclass call.
		unregisterReceiver(recordReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(recordReceiver);
		super.onDestroy();
	}

	/**
	 * The drawer toggle gets the first look and consumes the home button; for any other item the
	 * action runs, and the return value then comes from the superclass rather than from whether an
	 * item matched.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

		if (drawerToggle.onOptionsItemSelected(item)) {
			ret = true;
		} else {
			int id = item.getItemId();
			if (id == R.id.action_settings) {
				openSettings();
			} else if (id == R.id.action_donate) {
				DonationManager.getInstance(this).showDonation();
			} else if (id == R.id.action_about) {
				startActivity(new Intent(this, AboutActivity.class));
			} else if (id == R.id.action_record) {
				// When the user has turned off the settings dialog, recording is requested
				// directly; otherwise the dialog calls onConfirm, which reaches the same
				// requestRecord.
				if (RecordSettingDialog.isDialogDisabled(this)) {
					requestRecord();
				} else {
					RecordSettingDialog recordSettingDialog = new RecordSettingDialog(this, this);
					recordSettingDialog.show();
				}

				EventReporter.onEvent(GamersHomeActivity.this,"event_0000009");
			} else if (id == R.id.action_manage_file) {
				openFileManager();
			}

			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Called after state restoration so the toggle indicator matches whether the drawer is
		// open or closed.
		drawerToggle.syncState();
	}
}
