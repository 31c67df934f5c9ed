/*
 * Collects a description for a recorded video and starts its upload. Tapping upload with a
 * non-empty file path compresses the thumbnail bitmap to PNG, closes the dialog and saves the
 * bytes as an AVFile in the background. When the save succeeds, the thumbnail URL, description,
 * duration and path go to UploadService in one intent. A missing thumbnail stops the flow with a
 * toast and leaves the dialog open, while a failed save ends it with no message.
 */
package com.brametra.videocpature.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.SaveCallback;
import com.brametra.videocpature.service.UploadService;
import com.eversince.gamers.R;

import java.io.ByteArrayOutputStream;

public class UploadDialog
{
    private TextView cancelButton;
    private TextView uploadButton;
    private EditText descInput;
    private CheckBox checkBox;

    private Context context;
    private AlertDialog dialog;
    /**
     * May be null; uploadThumbnail checks it before compressing.
     */
    private Bitmap thumbnail;
    private String duration;

    private String filePath;

    private boolean shareEnabled = true;

    public UploadDialog(Context context, String filePath, Bitmap thumbnail, String duration)
    {
        this.context = context;
        View view = LayoutInflater.from(this.context).inflate(R.layout.upload_layout, null);
        cancelButton = (TextView) view.findViewById(R.id.cancel);
        uploadButton = (TextView) view.findViewById(R.id.upload);
        descInput = (EditText) view.findViewById(R.id.desc_content);
        checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        this.thumbnail = thumbnail;
        this.duration = duration;
        this.filePath = filePath;

        // Uses the support-library AlertDialog with the MyDialogTheme style.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        builder.setView(view);
        dialog = builder.create();

        cancelButton.setOnClickListener(new View.OnClickListener()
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

        uploadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty path ignores the tap and keeps the dialog open.
                if (!TextUtils.isEmpty(UploadDialog.this.filePath))
                {
                    uploadThumbnail();
                }
            }
        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                shareEnabled = isChecked;
            }
        });
    }

    // uploads the thumbnail first, then hands the video to UploadService
    private void uploadThumbnail()
    {
        if (thumbnail != null)
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 100 has no effect.
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            // The whole image is held in memory as one byte array and stored under the name thumb.
            final AVFile thumbFile = new AVFile("thumb", byteArray);

            // The dialog closes before the save finishes. The description is read from descInput
            // later, inside the callback, from the dismissed view, which still holds the text.
            dialog.dismiss();
            Toast.makeText(UploadDialog.this.context,
                    UploadDialog.this.context.getResources().getString(R.string.upload_pre_hint),
                    Toast.LENGTH_SHORT).show();
            thumbFile.saveInBackground(new SaveCallback()
            {
                @Override
                public void done(AVException e)
                {
                    // On failure e is non-null and nothing is reported, so the video never reaches
                    // UploadService.
                    if (e == null)
                    {
                        Intent intent = new Intent(UploadDialog.this.context, UploadService.class);
                        // getUrl is read only in the success branch, after the save has completed.
                        intent.putExtra("thumb_url", thumbFile.getUrl());
                        intent.putExtra("desc", UploadDialog.this.descInput.getText().toString());
                        intent.putExtra("duration", UploadDialog.this.duration);
                        intent.putExtra("file_path", UploadDialog.this.filePath);
                        UploadDialog.this.context.startService(intent);
                    }
                }
            });
        } else
        {
            Toast.makeText(UploadDialog.this.context, UploadDialog.this.context.getText(R.string.thumb_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the same dialog instance each time, so its fields keep earlier text.
     */
    public void show()
    {
        dialog.show();
    }
}
