/*
 * Shows an information dialog for one local video file. The constructor inflates the layout, fills
 * its text views from the file's media metadata and size, then builds the AlertDialog, whose close
 * button dismisses it. All reading happens once, in the constructor, on the calling thread, so
 * show only displays what was gathered then.
 */
package com.brametra.videocpature.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.eversince.gamers.R;

import java.io.File;
import java.io.IOException;

public class FileInfoDialog
{
    /**
     * Bytes per megabyte, held as a double so the division in formatSize keeps its fraction.
     */
    private double megabyte = 1024 * 1024;

    private Context context;

    private ImageButton closeButton;
    private TextView sizeText;
    private TextView lengthText;
    private TextView dimensionText;
    private TextView nameText;
    private TextView locationText;

    private String filePath;
    private AlertDialog dialog;

    /**
     * Below one megabyte the size shows whole kilobytes by integer division, so 1536 bytes gives
     * 1K. Larger sizes show two decimals of megabytes, so 3,145,728 bytes gives 3.00M. The decimal
     * separator follows the default locale.
     */
    private String formatSize(long length)
    {
        if (length < megabyte)
        {
            return length / 1024 + "K";
        } else
        {
            return String.format("%.2f", length / megabyte) + "M";
        }
    }

    /**
     * Turns a millisecond count into mm:ss, or hh:mm:ss when hours are non-zero: 3,725,000 gives
     * 01:02:05 and 65,000 gives 01:05. Hours are taken modulo 24. A null, empty or non-numeric
     * string returns null.
     */
    private String formatDuration(String duration)
    {
        if (!TextUtils.isEmpty(duration))
        {
            try
            {
                long d = Long.parseLong(duration);
                long second = (d / 1000) % 60;
                long minutes = (d / (1000 * 60)) % 60;
                long hour = (d / (1000 * 60 * 60)) % 24;
                if (hour != 0L)
                {
                    return String.format("%02d:%02d:%02d", hour, minutes, second);
                } else
                {
                    return String.format("%02d:%02d", minutes, second);
                }
            } catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void loadFileInfo()
    {
        final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        // Reads the file at this path. Each extractMetadata call returns a string, or null when
        // the key is absent.
        mmr.setDataSource(filePath);

        String durStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String widthStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH); // 视频宽度
        String heightStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT); // 视频高度
        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        try
        {
            mmr.release();
        } catch (IOException e)
        {
        }
        // Splits at the last slash, so /sdcard/Movies/a.mp4 gives the name a.mp4 and the location
        // /sdcard/Movies. The path needs at least one slash: with none, index is -1 and
        // substring(0, index) throws.
        int index = filePath.lastIndexOf('/');
        String name = filePath.substring(index + 1);
        String location = filePath.substring(0, index);
        File file = new File(filePath);
        // File.length returns 0 for a missing file, which formatSize shows as 0K.
        long length = file.length();

        sizeText.setText(formatSize(length));
        dimensionText.setText(widthStr + " x " + heightStr);
        lengthText.setText(formatDuration(durStr));
        nameText.setText(name);
        locationText.setText(location);

    }

    public FileInfoDialog(Context context, String path)
    {
        this.context = context;
        View view = LayoutInflater.from(this.context).inflate(R.layout.file_info, null);
        closeButton = (ImageButton) view.findViewById(R.id.close_btn);
        sizeText = (TextView) view.findViewById(R.id.txt_size);
        lengthText = (TextView) view.findViewById(R.id.txt_length);
        dimensionText = (TextView) view.findViewById(R.id.txt_dimen);
        nameText = (TextView) view.findViewById(R.id.txt_name);
        locationText = (TextView) view.findViewById(R.id.txt_loc);
        filePath = path;
        // Runs before the dialog is built, so every text view is filled by the time show is
        // called.
        loadFileInfo();

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setView(view);
        dialog = builder.create();
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (dialog != null)
                {
                    dialog.dismiss();
                }
            }
        });
    }

    public void show()
    {
        if (dialog != null)
        {
            dialog.show();
        }
    }
}
