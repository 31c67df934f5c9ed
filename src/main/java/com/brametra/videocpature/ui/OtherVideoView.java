/*
 * Displays one Video as a tappable card: its thumbnail, its description and a formatted view
 * count. Tapping the card opens CloudVideoDetailActivity for that video. The views are bound once
 * at construction, so later changes to the Video object are not shown.
 */
package com.brametra.videocpature.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.analytics.agent.EventReporter;
import com.brametra.videocpature.AsyncImageView;
import com.brametra.videocpature.CloudVideoDetailActivity;
import com.brametra.videocpature.user.Video;
import com.eversince.gamers.R;

public class OtherVideoView extends FrameLayout
{
    private AsyncImageView thumbnail;
    private TextView descText;
    private TextView viewCountText;

    /**
     * Bound once in initView, and also passed whole to the detail screen as the data extra.
     */
    private Video video;

    public OtherVideoView(Context context, Video video)
    {
        super(context);
        this.video = video;
        initView(context);
    }

    private void initView(final Context context)
    {
        // Inflating with this view as the root attaches the layout directly, so the findViewById
        // calls below search the inflated children.
        LayoutInflater.from(context).inflate(R.layout.other_video_layout, this);
        thumbnail = (AsyncImageView) findViewById(R.id.thumb_img);
        descText = (TextView) findViewById(R.id.desc);
        viewCountText = (TextView) findViewById(R.id.view_num);

        thumbnail.setImagePath(video.getDefaultThumbnailUrl());
        descText.setText(video.getDescription());
        // The view_people string resource supplies the format pattern that receives the count.
        viewCountText.setText(String.format(context.getString(R.string.view_people), video.getViewCount()));

        this.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, CloudVideoDetailActivity.class);
                // For this putExtra overload to compile, Video must be Parcelable or Serializable.
                intent.putExtra("data", video);
                context.startActivity(intent);
                // The event is reported after startActivity returns, using the view's own context.
                EventReporter.onEvent(getContext(), "event_0000014");
            }
        });
    }


}
