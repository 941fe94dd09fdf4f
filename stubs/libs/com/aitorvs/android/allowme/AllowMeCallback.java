// Stand-in for the AllowMe library (com.aitorvs.android.allowme), which no registry serves:
// only the members the app calls.
package com.aitorvs.android.allowme;

public interface AllowMeCallback {
    void onPermissionResult(int requestCode, PermissionResultSet result);
}
