/*
 * Shows one cloud video passed in the intent. It counts a view on first creation, loads a
 * thumbnail sized to the screen width by 224 dp, and fills the description, view and like texts.
 * The play button and the thumbnail both open VideoPlayActivity. In the background it queries the
 * "videos" rows of the same author, newest first, and adds an OtherVideoView tile for each row
 * except this one. The section title is revealed only when at least one tile was added.
 */
package com.brametra.videocpature;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.analytics.agent.EventReporter;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.brametra.videocpature.device.DeviceInfo;
import com.brametra.videocpature.ui.OtherVideoView;
import com.brametra.videocpature.user.Video;
import com.eversince.gamers.R;

import java.util.List;

/**
 * One cloud video, passed as a Video in the "data" extra: its thumbnail with a play control, its
 * description, views and likes, and below them the owner's other videos.
 */
public class CloudVideoDetailActivity extends BaseActivity {

	private Video video;
	private LinearLayout otherVideosLayout;
	private View otherVideosTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_cloud_video_detail);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Without a Video extra there is nothing to show, so the screen closes at once and the
		// rest of onCreate is skipped.
		video = getIntent().getParcelableExtra("data");
		if (video == null) {
			finish();
			return;
		}
		// Counted once per opening, not again when the activity is recreated.
		if (savedInstanceState == null) {
			video.incrementViews();
		}

		// The same thumbnail size the cloud list asks for.
		AsyncImageView thumb = (AsyncImageView) findViewById(R.id.detail_thumb);
		// getThumbnailUrl takes pixel sizes, so the 224 dp height is converted with dpToPx first.
		int width = DeviceInfo.getInstance(this).getScreenWidth();
		int height = DeviceInfo.getInstance(this).dpToPx(224f);
		thumb.setImagePath(video.getThumbnailUrl(width, height));

		((TextView) findViewById(R.id.detail_desc)).setText(video.getDescription());
		((TextView) findViewById(R.id.detail_views)).setText(
				String.format(getString(R.string.view_people), video.getViewCount()));
		((TextView) findViewById(R.id.detail_likes)).setText(
				getString(R.string.likes_format, video.getLikeCount()));

		View.OnClickListener playListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play();
			}
		};
		findViewById(R.id.detail_play).setOnClickListener(playListener);
		// The thumbnail and the play button share one listener, so both start playback the same
		// way.
		thumb.setOnClickListener(playListener);

		otherVideosTitle = findViewById(R.id.detail_more_title);
		otherVideosLayout = (LinearLayout) findViewById(R.id.detail_other_videos);
		loadOtherVideos();
	}

	/**
	 * Opens the built-in player on the video's URL, with its width and height. A video without a
	 * URL does nothing.
	 */
	private void play() {
		if (TextUtils.isEmpty(video.getVideoUrl())) {
			return;
		}
		Intent intent = new Intent(this, VideoPlayActivity.class);
		intent.putExtra("path", video.getVideoUrl());
		intent.putExtra("width", video.getWidth());
		intent.putExtra("height", video.getHeight());
		startActivity(intent);
	}

	/**
	 * Adds a tile for each of the owner's other videos, newest first. Nothing is asked when the
	 * owner is unknown, and a failed query leaves the list empty.
	 */
	private void loadOtherVideos() {
		AVUser owner = video.getOwner();
		if (owner == null) {
			return;
		}
		AVQuery<AVObject> query = new AVQuery<>("videos");
		query.whereEqualTo("author", owner);
		query.orderByDescending("createdAt");
		// include("author") asks for each row's author object to come back with it, so toVideos
		// can read it for each tile.
		query.include("author");
		query.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> list, AVException e) {
				// A failed query gives a null list and is ignored. Results that arrive after the
				// screen has started finishing are dropped, so no tiles are added to a closing
				// activity.
				if (list == null || isFinishing()) {
					return;
				}
				for (Video other : CloudListFragment.toVideos(list)) {
					// The video shown here is left out.
					if (TextUtils.equals(other.getObjectId(), video.getObjectId())) {
						continue;
					}
					otherVideosLayout.addView(new OtherVideoView(CloudVideoDetailActivity.this, other));
				}
				// The title stays hidden when the owner has no other videos, for example when this
				// is the owner's only row, because the shown video itself was skipped.
				if (otherVideosLayout.getChildCount() > 0) {
					otherVideosTitle.setVisibility(View.VISIBLE);
				}
			}
		});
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
		EventReporter.onPageEnd("CloudVideoDetailActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		EventReporter.onPageStart("CloudVideoDetailActivity");
	}
}
