/*
 * Binds a list of cloud Video records to RecyclerView rows that show a thumbnail, duration,
 * creation date, like count, and like and share buttons. The adapter keeps its own copy of the
 * list, which setVideos replaces and addVideos extends. Each bind wires click handlers that open
 * CloudVideoDetailActivity, send a like through UserManager, or offer the video URL to a share
 * chooser. A successful like updates the cached Video and rebinds that row, so the icon and count
 * change. Screen width and a 224 dp height are read once and used to request thumbnails of that
 * size.
 */
package com.brametra.videocpature.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.agent.EventReporter;
import com.brametra.videocpature.AsyncImageView;
import com.brametra.videocpature.CloudVideoDetailActivity;
import com.brametra.videocpature.device.DeviceInfo;
import com.brametra.videocpature.user.UserManager;
import com.brametra.videocpature.user.Video;
import com.eversince.gamers.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Cloud video list adapter
 * Bind list items to RecyclerView
 */
public class CloudVideoAdapter extends RecyclerView.Adapter {
    /**
     * Holds its own copy, so later changes to the list passed in are not seen until setVideos or
     * addVideos is called.
     */
    private List<Video> videos = new ArrayList<>();
    private Context context;
    /**
     * One Calendar is reused for every bind; binds run on the main thread, so it is never used by
     * two threads at once.
     */
    Calendar calendar = Calendar.getInstance();
    int videoWidth;
    int thumbHeight;

    public CloudVideoAdapter(List<Video> videos, Context context) {
        this.videos.addAll(videos);
        this.context = context;

        videoWidth = DeviceInfo.getInstance(context).getScreenWidth();
        thumbHeight = DeviceInfo.getInstance(context).dpToPx(224);

        // Item ids equal positions (see getItemId), so they stay stable only while no item is
        // inserted or removed ahead of a row.
        setHasStableIds(true);
    }

    // format milliseconds
    private String formatDuration(String input) {
        // Input is a millisecond count as a string. 3725000 ms gives 1 h, 2 min, 5 s and formats
        // as "01:02:05", while 65000 ms has no hours and gives "01:05". Hours wrap at 24, so whole
        // days are dropped. Empty or non-numeric input returns null, which the bind step treats as
        // having no duration.
        if (!TextUtils.isEmpty(input)) {
            try {
                long duration = Long.parseLong(input);
                long seconds = (duration / 1000) % 60;
                long minutes = (duration / (1000 * 60)) % 60;
                long hours   = (duration / (1000 * 60 * 60)) % 24;

                if (hours != 0L) {
                    return String.format("%02d:%02d:%02d", hours, minutes, seconds);
                } else {
                    return String.format("%02d:%02d", minutes, seconds);
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return videos != null ? videos.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public VideoViewHolder createVideoViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cloud_video_item, null);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        bindVideoViewHolder((VideoViewHolder) viewHolder, position);
    }

    // bind video properties to view holder
    public void bindVideoViewHolder(VideoViewHolder holder, final int position) {

        if (holder != null) {
            // Listeners capture the position at bind time; every change notification rebinds rows,
            // which replaces them with listeners for the current position.
            holder.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, CloudVideoDetailActivity.class);
                    intent.putExtra("data", videos.get(position));
                    context.startActivity(intent);
                }
            });

            holder.thumbView.setImagePath(videos.get(position).getThumbnailUrl(videoWidth, thumbHeight));

            String duration = formatDuration(videos.get(position).getDuration());
            if (TextUtils.isEmpty(duration)) {
                // INVISIBLE rather than GONE keeps the space, so rows with and without a duration
                // keep the same layout.
                holder.durationText.setVisibility(View.INVISIBLE);
            } else {
                holder.durationText.setVisibility(View.VISIBLE);
                holder.durationText.setText(duration);
            }

            // date format
            calendar.setTimeInMillis(videos.get(position).getCreatedAt().getTime());
            // Calendar months start at 0, hence the +1; month and day are not zero-padded, so the
            // text takes a form like year-3-7.
            String date = String.format("%s-%d-%d", calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH));
            holder.dateText.setText(date);

            holder.likeCount.setText("" + videos.get(position).getLikeCount());

            // The liked state is captured at bind time for the click handler and is read again
            // only when the row is rebound.
            final boolean liked = UserManager.getInstance(context).isLiked(videos.get(position).getObjectId());
            if (liked) {
                holder.likeButton.setImageDrawable(context.getDrawable(R.drawable.ic_favorite_white_48dp));
            } else {
                holder.likeButton.setImageDrawable(context.getDrawable(R.drawable.ic_favorite_border_white_48dp));
            }

            holder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Checks run in order: not logged in, then already liked. Each shows a toast
                    // and returns before any request is sent.
                    boolean loggedIn = UserManager.getInstance(context).isLoggedIn();
                    if (!loggedIn) {
                        Toast.makeText(context, context.getResources().getString(R.string.like_hint), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (liked) {
                        Toast.makeText(context, context.getResources().getString(R.string.alreay_liked), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    UserManager.getInstance(context).addLike(videos.get(position).getObjectId(),
                            new UserManager.Callback() {
                        @Override
                        public void onSuccess() {
                            // Updates the count locally instead of fetching it again, then rebinds
                            // this row so the new count shows and liked is read again from
                            // UserManager.
                            videos.get(position).incrementLikes();
                            notifyItemChanged(position);
                        }

                        @Override
                        public void onError(String error) {
                        }
                    });

                    // The event is reported as soon as the like request is issued, before its
                    // outcome is known and whatever that outcome is.
                    EventReporter.onEvent(context, "event_0000010"); // add like event
                }
            });

            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // Shares only the video URL, as plain text, through the system chooser.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, videos.get(position).getVideoUrl());
                    Intent chooser = Intent.createChooser(sendIntent,
                            context.getResources().getString(R.string.share_to));
                    context.startActivity(chooser);

                    EventReporter.onEvent(context, "event_0000011"); // add share event
                }
            });
        }
    }

    public void setVideos(List<Video> videos) {
        if (videos != null) {
            // Replaces the contents in place and redraws every row.
            if (this.videos != null) {
                this.videos.clear();
                this.videos.addAll(videos);

                notifyDataSetChanged(); // notify change

            } else {
                this.videos = new ArrayList<>();
                this.videos.addAll(videos);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVideoViewHolder(parent, viewType);
    }

    public void addVideos(List<Video> videos) {
        // Appends and redraws every row, not only the new range.
        if (videos != null && this.videos != null) {
            this.videos.addAll(videos);
            notifyDataSetChanged(); // notify change
        }
    }

    // view holder class of a video item
    class VideoViewHolder extends RecyclerView.ViewHolder {

        private ImageView likeButton;
        private ImageView shareButton;
        private TextView likeCount;
        private TextView durationText;
        private TextView dateText;
        private AsyncImageView thumbView;
        private View clickArea;

        /**
         * Looks up every child view once per holder, so binds do not repeat findViewById.
         */
        public VideoViewHolder(View itemView) {
            super(itemView);

            likeButton = (ImageView) itemView.findViewById(R.id.likes);
            shareButton = (ImageView) itemView.findViewById(R.id.share);
            likeCount = (TextView) itemView.findViewById(R.id.like_num);
            durationText = (TextView) itemView.findViewById(R.id.video_length);
            dateText = (TextView) itemView.findViewById(R.id.date);
            thumbView = (AsyncImageView) itemView.findViewById(R.id.video_thumb);
            clickArea = itemView.findViewById(R.id.btn);
        }
    }
}
