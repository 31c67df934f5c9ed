/*
 * Shows video entries in a RecyclerView, where each entry is either a local file at videoDir plus
 * its title or a cloud entry with a video URL. The adapter keeps its own copy of the list, and
 * bindVideoViewHolder fills a card from file metadata or cloud fields. It then attaches listeners
 * that share, play, upload, delete, rename or show info for that row. Those listeners capture the
 * position at bind time, so after a removal the following rows are rebound to refresh it. Renames
 * and cloud deletions also update records through UploadInfoDao, and updateVideoUrl marks a local
 * file as uploaded once its URL is known.
 */
package com.brametra.videocpature.adapter;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.agent.EventReporter;
import com.brametra.videocpature.AsyncImageView;
import com.brametra.videocpature.VideoPlayActivity;
import com.brametra.videocpature.VideoSettings;
import com.brametra.videocpature.user.SortableItem;
import com.brametra.videocpature.user.UserManager;
import com.brametra.videocpature.database.UploadInfoDao;
import com.brametra.videocpature.ui.FileInfoDialog;
import com.brametra.videocpature.ui.LoginDialog;
import com.brametra.videocpature.ui.UploadDialog;
import com.brametra.videocpature.device.DeviceInfo;
import com.eversince.gamers.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds the video rows and binds each to a card; a local item is a file under videoDir,
 * any other item is an uploaded cloud entry.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {
    /**
     * Every helper and listener reads rows from this list by index, so a removal has to go through
     * this list together with a notify call.
     */
    private List<SortableItem> videos;
    private Context context;
    /**
     * Joined directly with a title to form a file path, so it has to end with a path separator for
     * paths like dir + name.mp4 to resolve.
     */
    private String videoDir;
    /**
     * One Calendar reused by every bind to turn timestamps into the date text, instead of
     * allocating one per card.
     */
    Calendar calendar;
    public VideoListAdapter(Context c, List<SortableItem> list, String dir){
        calendar = Calendar.getInstance();
        // Copies the given list, so later changes to the caller's list are not seen here; the
        // items themselves are shared.
        videos = new ArrayList<SortableItem>(list);
        context =c;
        videoDir = dir;
    }

    /**
     * Turns a millisecond count held as text into mm:ss, or hh:mm:ss when hours are nonzero. For
     * example, 125000 gives 02:05 and 3725000 gives 01:02:05. Hours wrap at 24, so 90000000 (25
     * hours) shows as 01:00:00. Empty or non-numeric input yields null, which callers treat as no
     * length to show.
     */
    private String formatDuration(String s){
        if(!TextUtils.isEmpty(s)){
            try{
                long t = Long.parseLong(s);
                long second = (t / 1000) % 60;
                long minute = (t / 60000) % 60;
                long hour = (t / 3600000) % 24;
                String duration = null;
                if(hour != 0) {
                    duration = String.format("%02d:%02d:%02d", hour, minute, second);
                }else{
                    duration = String.format("%02d:%02d", minute, second);
                }
                return duration;
            }catch (NumberFormatException e){
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Renames the row's file and title, then the stored record; the position is the one captured
     * when the card's menu was bound. An empty name or a position outside the list changes
     * nothing.
     */
    private void renameVideo(int position, String newName){
        if(!TextUtils.isEmpty(newName)) {
            // The check looks anywhere in the name and only for these two casings, so 'clip'
            // becomes 'clip.mp4' while 'clip.Mp4' becomes 'clip.Mp4.mp4'.
            if (!newName.contains(".mp4") && !newName.contains(".MP4")) {
                newName = newName + ".mp4";
            }
            if (position < videos.size() && position >= 0) {
                final String oldName = videos.get(position).getTitle();
                String f = videoDir + videos.get(position).getTitle();
                File file = new File(f);
                // A local file that cannot be renamed leaves the list and the database as they were.
                if (!file.renameTo(new File(videoDir + newName)) && videos.get(position).isLocal()) {
                    return;
                }
                final String fNewName = newName;
                // A cloud row reaches here even when the rename fails, so its title and record
                // change without any file on disk.
                videos.get(position).setTitle(newName);
                // The record is updated on a separate thread and found by the old title, so the
                // list title changes at once while the database follows later.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UploadInfoDao.getInstance(context).updateFileName(oldName, fNewName);
                    }
                }).start();
            }
        }
    }

    /**
     * Asks for confirmation, then deletes the file, drops the row and notifies the view.
     */
    private void deleteLocalVideo(final int position){
        AlertDialog.Builder builder =    new AlertDialog.Builder(context)
                .setMessage(context.getResources().getString(R.string.delete_confirm))
                .setPositiveButton(context.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String filePath = videoDir + videos.get(position).getTitle();
                        File file = new File(filePath);
                        file.delete();
                        videos.remove(position);
                        notifyItemRemoved(position);
                        // Rebinding the rows after the removed one refreshes the positions their
                        // click listeners captured, which have all shifted down by one.
                        notifyItemRangeChanged(position, getItemCount());
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), null);
        builder.show();
    }

    /**
     * Uses the same confirmation flow as local rows, but deletes only the stored upload record,
     * found by the row's video URL; no file is touched.
     */
    private void deleteCloudVideo(final int position){

        AlertDialog.Builder builder =   new AlertDialog.Builder(context)
                .setMessage(context.getResources().getString(R.string.delete_cloud_confirm))
                .setPositiveButton(context.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String videoUrl = videos.get(position).getVideoUrl();
                        UploadInfoDao.getInstance(context).deleteByVideoUrl(videoUrl);
                        videos.remove(position);
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, getItemCount());
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), null);
        builder.show();
    }

    @Override
    public int getItemCount() {
        return videos != null ? videos.size() : 0;
    }

    /**
     * Ids equal the current position, so a row's id changes when rows above it are removed.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    public VideoViewHolder createVideoViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_video_item, parent, false);
        return new VideoViewHolder(v);
    }

    /**
     * Width, height and duration start empty and are filled only for a local file that exists and
     * can be read. Those values are what the play and upload listeners later pass on.
     */
    public void bindVideoViewHolder(final VideoViewHolder holder, final int position) {
        String width = "";
        String height = "";
        String duration = "";
        // A recycled card shows no date or length of the video it showed before.
        holder.dateText.setText("");
        holder.lengthText.setText("");
        // Local rows take their date, thumbnail, length and video size from the file on disk.
        if(videos.get(position).isLocal()) {
            File  file = new File(videoDir + videos.get(position).getTitle());
            // A local item whose file no longer exists keeps whatever picture and icon the
            // recycled holder last showed.
            if(file.exists()) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    calendar.setTimeInMillis(file.lastModified());
                    // Builds year-month-day without zero padding; Calendar months count from 0,
                    // hence the +1.
                    String strDate = String.format("%s-%d-%d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
                    holder.dateText.setText(strDate);
                    // Throws on an unreadable file, which skips the remaining fields and lands in
                    // the catch below.
                    retriever.setDataSource(videoDir + videos.get(position).getTitle());
                    String path = videoDir + videos.get(position).getTitle();
                    holder.thumb.setImagePath(path);
                    duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                    String d = formatDuration(duration);
                    if (!TextUtils.isEmpty(d)) {
                        holder.lengthText.setText(d);
                    }
                    // Only local rows set the upload icon: one that already has a video URL shows
                    // the uploaded icon.
                    if (!TextUtils.isEmpty(videos.get(position).getVideoUrl())) {
                        holder.uploadButton.setImageDrawable(context.getDrawable(R.drawable.ic_cloud_done_white_48dp));
                    } else {
                        holder.uploadButton.setImageDrawable(context.getDrawable(R.drawable.ic_cloud_upload_white_48dp));
                    }
                }catch(Throwable e){
                    // An unreadable file keeps its card and its file, with no picture.
                    e.printStackTrace();
                    holder.thumb.setImagePath(null);
                }finally {
                    try {
                        // Runs on every path so the retriever is released even after a failure.
                        retriever.release();
                    } catch (IOException e) {
                    }
                }
            }
        }else{
            // The sort key is read as epoch milliseconds for the date, and the thumbnail is loaded
            // from the row's thumbnail URL. The upload icon is not set here, so a cloud row keeps
            // whatever icon the recycled holder had.
            String modTime = videos.get(position).getSortKey();
            if(!TextUtils.isEmpty(modTime)) {
                calendar.setTimeInMillis(Long.parseLong(modTime));
                String strDate = String.format("%s-%d-%d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));

                holder.dateText.setText(strDate);
            }
            holder.thumb.setImagePath(videos.get(position).getThumbnailUrl());

            // For cloud items the duration is in milliseconds.
            String d = formatDuration(videos.get(position).getDuration());
            if(!TextUtils.isEmpty(d)) {
                holder.lengthText.setText(d);
            }
        }

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row without a video URL shares the file itself as a video stream; a row with
                // one shares the URL as plain text.
                if(TextUtils.isEmpty(videos.get(position).getVideoUrl())) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    String path = videoDir + videos.get(position).getTitle();
                    File file = new File(path);
                    Uri uri = Uri.fromFile(file);
                    intent.setType("video/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share_to)));
                }else{
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
                    intent.putExtra(Intent.EXTRA_TEXT, videos.get(position).getVideoUrl());
                    intent.putExtra(Intent.EXTRA_TITLE, "我是标题");
                    context. startActivity(Intent.createChooser(intent,  context.getResources().getString(R.string.share_to)));
                }
                EventReporter.onEvent(context, "event_0000006");
            }
        });

        // Final copies let the listeners below capture the values read at bind time.
        final String videoWidth = width;
        final String videoHeight = height;
        final String videoDuration = duration;
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Local rows play in the built-in player or, when that setting is off, in any app
                // that handles video. Cloud rows play their URL in the built-in player and do
                // nothing without one, though the event is still reported.
                if(videos.get(position).isLocal()) {
                    // The built-in player also receives the width and height read at bind time,
                    // while the external viewer gets only the file's Uri.
                    if (VideoSettings.getInstance(context).isPlayerEnabled()){
                        Intent intent = new Intent(context, VideoPlayActivity.class);
                        intent.putExtra("path", videoDir + videos.get(position).getTitle());
                        intent.putExtra("width", videoWidth);
                        intent.putExtra("height", videoHeight);
                        context.startActivity(intent);
                    }else{
                        try{
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(new File(videoDir + videos.get(position).getTitle())), "video/*");
                            context.startActivity(intent);
                        }catch (ActivityNotFoundException e){
                            Toast.makeText(context, context.getResources().getString(R.string.no_player_hint), Toast.LENGTH_SHORT).show();
                        }
                    }
                }else{
                    if(!TextUtils.isEmpty(videos.get(position).getVideoUrl())) {
                        Intent intent = new Intent(context, VideoPlayActivity.class);
                        intent.putExtra("path", videos.get(position).getVideoUrl());
                        context.startActivity(intent);
                    }
                }
                EventReporter.onEvent(context, "event_0000007");
            }
        });

        holder.uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An already uploaded row only shows a hint. Otherwise a network type of 5 first
                // asks for confirmation with the wifi hint. Both routes then require login and a
                // file of at most 209715200 bytes (200 × 1024 × 1024) before opening the upload
                // dialog.
                if(!TextUtils.isEmpty(videos.get(position).getVideoUrl())){
                    Toast.makeText(context, context.getResources().getString(R.string.already_upload_hint), Toast.LENGTH_SHORT).show();
                }else{
                    if(DeviceInfo.getNetworkType(context) == 5){
                        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                .setMessage(context.getResources().getString(R.string.wifi_hint))
                                .setPositiveButton(context.getResources().getString(R.string.upload), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(UserManager.getInstance(context).isLoggedIn()) {
                                            //文件大小限制
                                            File uploadFile = new File(videoDir + videos.get(position).getTitle());
                                            long len = uploadFile.length();
                                            if(len > 209715200L){
                                                AlertDialog.Builder fBuilder = new AlertDialog.Builder(context);
                                                fBuilder.setMessage(context.getResources().getString(R.string.upload_file_too_large));
                                                fBuilder.show();
                                                EventReporter.onEvent(context, "event_0000018");
                                            }else {
                                                // Gets the file path, the card's thumbnail data and
                                                // the duration read at bind time, which is empty if
                                                // the metadata could not be read.
                                                UploadDialog uploadDialog = new UploadDialog(context, videoDir + videos.get(position).getTitle(), holder.thumb.getData(), videoDuration);
                                                uploadDialog.show();
                                            }
                                        }else{
                                            LoginDialog loginDialog = new LoginDialog(context);
                                            loginDialog.show();
                                        }
                                    }
                                })
                                .setNegativeButton(context.getString(R.string.cancel),new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        builder.show();
                    }else {
                        if (UserManager.getInstance(context).isLoggedIn()){
                            //文件大小限制
                            File uploadFile = new File(videoDir + videos.get(position).getTitle());
                            long len = uploadFile.length();
                            if(len > 209715200L){
                                AlertDialog.Builder fBuilder = new AlertDialog.Builder(context);
                                fBuilder.setMessage(context.getResources().getString(R.string.upload_file_too_large));
                                fBuilder.show();
                                EventReporter.onEvent(context, "event_0000018");
                                // Returning here skips the upload event below, which the
                                // confirmation route reports as soon as its dialog is shown.
                                return;
                            }

                            UploadDialog dialog = new UploadDialog(context, videoDir + videos.get(position).getTitle(),  holder.thumb.getData(), videoDuration);
                            dialog.show();
                        }else{
                            LoginDialog dialog = new LoginDialog(context);
                            dialog.show();
                        }
                    }
                    EventReporter.onEvent(context, "event_0000005");
                }
            }
        });

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is rebuilt on each tap and anchored to the more button. Delete picks
                // the local or cloud path by row type, rename opens a text prompt, and info is
                // acted on only for local rows.
                PopupMenu popupMenu = new PopupMenu(context, holder.moreButton);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId()==  R.id. menu_delete){
                            if(videos.get(position).isLocal()) {
                                deleteLocalVideo(position);
                            }else{
                                deleteCloudVideo(position);
                            }
                        }else if(item.getItemId()== R.id.menu_remane){
                            final View inputView = LayoutInflater.from(context).inflate(R.layout.input_edit, null);
                            final EditText inputText = (EditText) inputView.findViewById(R.id.input);
                            // The prompt starts with the current title, extension included, so
                            // confirming it unchanged renames the file to its own name.
                            inputText.setText(videos.get(position).getTitle());
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setView(inputView)
                                    .setPositiveButton(context.getResources().getString(R.string.rename_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            renameVideo(position, inputText.getText().toString());
                                        }
                                    })
                                    .setNegativeButton(context.getResources().getString(R.string.cancel), null);
                            builder.show();
                        }else if (item.getItemId()==  R.id. menu_info){
                            if(videos.get(position).isLocal()) {
                                FileInfoDialog dialog = new FileInfoDialog(context, videoDir + videos.get(position).getTitle());
                                dialog.show();
                                EventReporter.onEvent(context, "event_0000008");
                            }
                        }
                        // Every item counts as handled, including one that matches no branch.
                        return true;
                    }
                });
                popupMenu.inflate(R.menu. menu_video_op);
                popupMenu.show();
            }
        });
    }

    /**
     * Matches on the full path ignoring case and updates only the first match.
     */
    public void updateVideoUrl(String videoPath, String cloudId, String videoUrl){
        // Builds each row's path the same way binding does and compares it with the given path.
        // notifyItemChanged then rebinds that row so its upload icon switches to the uploaded
        // state.
        for(int i = 0; i < videos.size(); i++){
            String vPath = videoDir + videos.get(i).getTitle();
            if(vPath.equalsIgnoreCase(videoPath)){
                videos.get(i).setVideoUrl(videoUrl);
                videos.get(i).setCloudId(cloudId);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Replaces the rows in place without notifying the view, so the caller has to call a notify
     * method afterwards for the list to redraw.
     */
    public void setVideos(List<SortableItem> list){
        if(videos == null){
            videos = new ArrayList<SortableItem>();
        }
        videos.clear();
        videos.addAll(list);
    }

    /**
     * Both overrides only forward to the public create and bind methods.
     */
    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createVideoViewHolder(parent, type);
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        bindVideoViewHolder(holder, position);
    }

    /**
     * Looks up a card's views once, when it is inflated, so each rebind reuses them; the fields
     * are package-private so the adapter can reach them.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
         AsyncImageView thumb;
         TextView dateText;
         TextView lengthText;
         ImageView uploadButton;
         ImageView shareButton;
         ImageView  moreButton;
         ImageView playButton;
        public VideoViewHolder(View itemView) {
            super(itemView);
            thumb = (AsyncImageView)itemView.findViewById(R.id.video_thumb);
            dateText = (TextView)itemView.findViewById(R.id.date);
            uploadButton = (ImageView)itemView.findViewById(R.id.upload);
            shareButton = (ImageView)itemView.findViewById(R.id.share);
            moreButton = (ImageView)itemView.findViewById(R.id.more);
            playButton = (ImageView)itemView.findViewById(R.id.play);
            lengthText = (TextView)itemView.findViewById(R.id.video_length);
        }
    }
}
