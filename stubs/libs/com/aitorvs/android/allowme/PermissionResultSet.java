// Stand-in for the AllowMe library (com.aitorvs.android.allowme), which no registry serves:
// only the members the app calls.
package com.aitorvs.android.allowme;

import java.util.HashMap;
import java.util.Map;

/** The outcome of one permission request. */
public class PermissionResultSet {
    private final Map<String, Boolean> results = new HashMap<>();

    void put(String permission, boolean granted) {
        results.put(permission, granted);
    }

    public boolean isGranted(String permission) {
        return Boolean.TRUE.equals(results.get(permission));
    }
}
