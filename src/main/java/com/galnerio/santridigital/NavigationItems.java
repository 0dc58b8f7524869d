/*
 * Finds a screen's label by building an activity class name from an entry of a string array and
 * reading that activity's declared label from the package manager.
 */
package com.galnerio.santridigital;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class NavigationItems {
    private NavigationItems() {
    }

    /**
     * The label of the screen at this index of activity_000_classes.
     */
    static String getTitle(Context context, int index) {
        // The entry must be relative to the package name, and an index outside the array throws
        // rather than returning empty.
        String className = context.getPackageName() + "." + context.getResources().getStringArray(R.array.activity_000_classes)[index];
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getActivityInfo(new ComponentName(context, className), 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // No activity of that class is declared, so the title is empty.
            return "";
        }
    }
}
