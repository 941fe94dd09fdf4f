// Stand-in for the AllowMe library (com.aitorvs.android.allowme), which no registry serves:
// only the members the app calls, done through the Android runtime-permission API.
package com.aitorvs.android.allowme;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.lang.ref.WeakReference;

/**
 * Base activity for screens that use AllowMe: it makes itself the activity AllowMe asks
 * through, and hands the permission answers back to AllowMe.
 */
public class AllowMeActivity extends AppCompatActivity {
    private static WeakReference<Activity> current = new WeakReference<>(null);
    private static Context appContext;

    static Activity current() {
        return current.get();
    }

    static Context appContext() {
        return appContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        current = new WeakReference<Activity>(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = new WeakReference<Activity>(this);
    }

    @Override
    protected void onDestroy() {
        if (current.get() == this) current = new WeakReference<>(null);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AllowMe.deliver(requestCode, permissions, grantResults);
    }
}
