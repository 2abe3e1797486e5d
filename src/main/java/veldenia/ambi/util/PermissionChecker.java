/*
 * Reports which runtime permissions the context has not been granted. The required set is camera,
 * external storage writing and fine location, checked in that order.
 */
package veldenia.ambi.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionChecker {
    private final Context context;
    private static final List<String> CAMERA_PERMISSIONS = Collections.singletonList("android.permission.CAMERA");
    private static final List<String> STORAGE_PERMISSIONS = Collections.singletonList("android.permission.WRITE_EXTERNAL_STORAGE");
    private static final List<String> LOCATION_PERMISSIONS = Collections.singletonList("android.permission.ACCESS_FINE_LOCATION");

    /**
     * Immutable concatenation of the three lists, built once when the class loads.
     */
    private static final List<String> REQUIRED_PERMISSIONS = com.google.common.collect.FluentIterable.from(com.google.common.collect.Iterables.concat(CAMERA_PERMISSIONS, STORAGE_PERMISSIONS, LOCATION_PERMISSIONS)).toList();

    public PermissionChecker(Context context) {
        this.context = context;
    }

    private boolean isMissing(Context context, String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Empty when all three permissions are granted.
     */
    public String[] getMissingRequiredPermissions() {
        return this.filterMissing(REQUIRED_PERMISSIONS.toArray(new String[0]));
    }

    /**
     * Keeps the input order and any duplicates; returns an empty array for no arguments or when
     * all are granted.
     */
    public String[] filterMissing(String... permissions) {
        List<String> filteredArray = new ArrayList<>();

        for(String permission: permissions) {
            if(isMissing(context, permission)) {
                filteredArray.add(permission);
            }
        }

        return filteredArray.toArray(new String[0]);
    }
}
