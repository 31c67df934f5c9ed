/*
 * Shows the current recording settings and lets the user check a box before confirming. The
 * constructor inflates the layout, wires the checkbox and two buttons, then fills the read-only
 * text fields from VideoSettings and the default shared preferences. Confirm saves the checkbox
 * state under dialog_no in the setting preferences, then calls the listener. isDialogDisabled
 * reads that same flag back, and cancel only dismisses, saving nothing and not calling the
 * listener.
 */
package com.brametra.videocpature.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brametra.videocpature.VideoSettings;
import com.eversince.gamers.R;

public class RecordSettingDialog
{
    private Context context;
    private AlertDialog dialog;
    /**
     * May be null; confirm checks it before calling.
     */
    private OnSettingConfirmListener listener;

    private TextView dimensionText;
    private TextView qualityText;
    private TextView orientationText;
    private TextView audioText;
    private AppCompatCheckBox defaultCheckBox;
    private TextView confirmButton;
    private TextView cancelButton;

    /**
     * Follows the checkbox through its change listener. It is written to preferences only on
     * confirm.
     */
    boolean defaultEnabled = false;

    /**
     * Called after confirm has dismissed the dialog and saved the flag.
     */
    public interface OnSettingConfirmListener
    {
        void onConfirm();
    }

    public static boolean isDialogDisabled(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Defaults to false, so the flag reads as unset until confirm has been pressed at least
        // once.
        return sharedPreferences != null ? sharedPreferences.getBoolean("dialog_no", false) : false;
    }

    public RecordSettingDialog(Context context, OnSettingConfirmListener listener)
    {
        this.context = context;
        this.listener = listener;
        View view = LayoutInflater.from(this.context).inflate(R.layout.record_setting_dialog, null);
        dimensionText = (TextView) view.findViewById(R.id.demen_choose);
        qualityText = (TextView) view.findViewById(R.id.quality_choose);
        orientationText = (TextView) view.findViewById(R.id.orien_choose);
        audioText = (TextView) view.findViewById(R.id.enable_audio);
        defaultCheckBox = (AppCompatCheckBox) view.findViewById(R.id.enable_default);
        confirmButton = (TextView) view.findViewById(R.id.upload);
        cancelButton = (TextView) view.findViewById(R.id.cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setView(view);
        dialog = builder.create();

        defaultCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                defaultEnabled = isChecked;
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Dismiss comes first, then the flag is written. commit writes synchronously, so
                // the listener already sees the saved value.
                dialog.dismiss();
                SharedPreferences sharedPreferences = RecordSettingDialog.this.context.getSharedPreferences("setting", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Confirming with the box unchecked writes false, which overwrites an earlier
                // true.
                editor.putBoolean("dialog_no", defaultEnabled);
                editor.commit();
                if (RecordSettingDialog.this.listener != null)
                {
                    RecordSettingDialog.this.listener.onConfirm();
                }

            }
        });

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

        bindSettings();
    }

    private void bindSettings()
    {
        // Each value is read through VideoSettings.getInstance(context); a width or height of 0
        // triggers the fallback below.
        int width = VideoSettings.getInstance(context).getVideoWidth();
        int height = VideoSettings.getInstance(context).getVideoHeight();
        boolean audio = VideoSettings.getInstance(context).isAudioRecordEnabled();
        boolean landscape = VideoSettings.getInstance(context).isLandscapeMode();
        SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
        // Quality is read from the default preferences under a key taken from string resources,
        // and shows as an empty string when unset.
        String quality = sharedPreferences.getString(context.getResources().getString(R.string.video_quality_key), "");

        // no stored size: fall back to the real screen size
        if (width == 0 || height == 0)
        {
            // The cast needs context to be an Activity. getRealMetrics counts the full panel
            // including system bars, so a 1080 by 2340 screen shows 1080 x 2340.
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            width = dm.widthPixels;
            height = dm.heightPixels;
        }

        dimensionText.setText(width + " x " + height);
        qualityText.setText(quality);
        // Orientation and audio show localized labels rather than raw booleans.
        orientationText.setText(landscape ? context.getText(R.string.landscape_record) : context.getText(R.string.portrait_record));
        audioText.setText(audio ? context.getText(R.string.open) : context.getText(R.string.closed));
    }

    public void show()
    {
        if (dialog != null)
        {
            dialog.show();
        }
    }
}
