/*
 * Splash screen that makes sure storage and audio permissions are held before opening the home
 * screen. onCreate shows a full-screen layout and checks three permissions; when all are granted
 * it goes straight on, otherwise it asks for the missing ones under request code 1001, and
 * onRequestPermissionsResult opens home only if every requested one was granted. A denial shows a
 * dialog whose button closes this screen.
 */
package com.brametra.videocpature;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;

import com.analytics.agent.EventReporter;
import com.eversince.gamers.R;

import java.util.ArrayList;
import java.util.List;

// 欢迎界面
public class InitAct extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    //请求权限失败，将原因显示在对话框上，并且点确定关闭应用
    private void showPermissionError(String message){
        // The argument carries a permission name and is replaced by its explanation; read and
        // write storage share one text, and any other name gives an empty message.
        if (message.equals(Manifest.permission.RECORD_AUDIO)) {
            message = getString(R.string.audio_per);
        } else if(message.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || message.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            message = getString(R.string.disk_per);
        } else {
            message = "";
        }
        new AlertDialog.Builder(InitAct.this).setMessage(message)
                .setPositiveButton(getResources().getString(R.string.rename_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InitAct.this.finish();
            }
        }).show();
    }

    //请求权限
    private void requestPermissions() {
        String[] permissionArray = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        };
        // Only ungranted permissions are collected; with audio already granted, just the two
        // storage permissions are requested.
        List<String> permissionList = new ArrayList<>();
        for (int i = 0; i < permissionArray.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissionArray[i]) != PackageManager.PERMISSION_GRANTED){
                permissionList.add(permissionArray[i]);
            }
        }
        if (permissionList.size() > 0) {
            // toArray fills the one-slot array when a single permission is missing and allocates a
            // larger array otherwise, so the request never holds an empty slot.
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[1]), 1001);
        } else {
            openHome();
        }
    }

    private void openHome() {
        startActivity(new Intent(InitAct.this, GamersHomeActivity.class));
        // finish removes the splash from the back stack, so Back from home does not return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which this order keeps.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.act_init_ly);
        requestPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventReporter.onPageEnd("InitAct");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each denied permission shows its own dialog. Home opens only when every result in the
        // list is granted; an empty list, from an interrupted request, grants nothing.
        boolean granted = grantResults.length > 0;
        // Results for any other request code are ignored.
        if (requestCode == 1001) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                    granted = false;
                    showPermissionError(permissions[i]);
                }
            }
            if (granted) {
                openHome();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventReporter.onPageStart("InitAct");
    }
}
