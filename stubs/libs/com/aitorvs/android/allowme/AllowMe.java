// Stand-in for the AllowMe library (com.aitorvs.android.allowme), which no registry serves:
// only the members the app calls, done through the Android runtime-permission API.
package com.aitorvs.android.allowme;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks and requests runtime permissions for the current {@link AllowMeActivity}.
 */
public class AllowMe {
    private static Builder pending;

    /** True when the permission is granted to the app (false before any AllowMeActivity exists). */
    public static boolean isPermissionGranted(String permission) {
        Context context = AllowMeActivity.appContext();
        return context != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Called by AllowMeActivity with the system's answer. */
    static void deliver(int requestCode, String[] permissions, int[] grantResults) {
        Builder builder = pending;
        if (builder == null || builder.requestCode != requestCode) return;
        pending = null;
        PermissionResultSet result = new PermissionResultSet();
        for (String permission : builder.permissions) {
            result.put(permission, false);
        }
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            result.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        if (builder.callback != null) builder.callback.onPermissionResult(requestCode, result);
    }

    public static class Builder {
        private String[] permissions = new String[0];
        private AllowMeCallback callback;
        private int requestCode;

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        /** Accepted for the library's call form; this stand-in shows no rationale text. */
        public Builder setRationale(String rationale) {
            return this;
        }

        /** Accepted for the library's call form; this stand-in shows no priming text. */
        public Builder setPrimingMessage(String message) {
            return this;
        }

        public Builder setCallback(AllowMeCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Answers at once when every permission is already granted; otherwise asks the system
         * through the current AllowMeActivity, which hands the answer back. Without a current
         * AllowMeActivity the permissions are reported as not granted.
         */
        public void request(int requestCode) {
            this.requestCode = requestCode;
            boolean allGranted = true;
            for (String permission : permissions) {
                allGranted &= isPermissionGranted(permission);
            }
            Activity activity = AllowMeActivity.current();
            if (allGranted || activity == null) {
                PermissionResultSet result = new PermissionResultSet();
                for (String permission : permissions) {
                    result.put(permission, allGranted);
                }
                if (callback != null) callback.onPermissionResult(requestCode, result);
                return;
            }
            pending = this;
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }
}
