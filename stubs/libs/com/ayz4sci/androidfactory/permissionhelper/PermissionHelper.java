// Stand-in for the PermissionHelper library (com.ayz4sci.androidfactory.permissionhelper), which no
// registry serves: only the members the app calls, done through the Android runtime-permission API.
package com.ayz4sci.androidfactory.permissionhelper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import pl.tajchert.nammu.PermissionCallback;

/**
 * Asks for a set of permissions on behalf of any activity. The request is made by a headless
 * fragment added to the activity, so the activity need not forward onRequestPermissionsResult.
 */
public class PermissionHelper {
    private static final String TAG = "permissionhelper.request";
    private final Activity activity;

    private PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public static PermissionHelper getInstance(Activity activity) {
        return new PermissionHelper(activity);
    }

    /**
     * Calls permissionGranted() at once when every permission is granted; otherwise asks for them
     * and calls permissionGranted() when all were granted, else permissionRefused().
     * The labels are accepted for the library's call form and not shown.
     */
    public void verifyPermission(String[] labels, String[] permissions, PermissionCallback callback) {
        boolean allGranted = true;
        for (String permission : permissions) {
            allGranted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (allGranted || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.permissionGranted();
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = permissions;
        fragment.callback = callback;
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    /** Makes one permission request and removes itself once the answer is delivered. */
    @TargetApi(Build.VERSION_CODES.M)
    public static class RequestFragment extends Fragment {
        private static final int REQUEST_CODE = 4242;
        String[] permissions;
        PermissionCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null || callback == null) {
                // Re-created by the system after its owner was rebuilt: the owner asks again itself.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE) return;
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                allGranted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (isAdded()) getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            PermissionCallback answer = callback;
            callback = null;
            if (answer == null) return;
            if (allGranted) answer.permissionGranted();
            else answer.permissionRefused();
        }
    }
}
