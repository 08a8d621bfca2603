/*
 * At process start, stores the device's Android ID in Global and loads the bullet library from
 * preferences before any activity runs.
 */
package com.telradex.ballistics.ab;

import android.app.Application;

import com.telradex.ballistics.ab.BulletLibrary.BulletLibrary;

public class BallisticsApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        Global.androidId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        BulletLibrary.getInstance().initFromPrefs(this);
    }
}
