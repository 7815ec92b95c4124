/*
 * Runs runtime permission requests and passes each result to every listener waiting on that
 * permission. A lazily created singleton keeps a static map from permission name to weak
 * references to listeners, and a permission has an entry only while its check is pending. A
 * granted permission is reported at once; otherwise PermissionRequestDelegateActivity is started,
 * and dispatchPermissionResult later notifies the live listeners and removes the entry.
 */
package com.zaltatro.common.permissionmanager;

import android.app.Activity;

import callbacks.PermissionResultListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class PermissionManager  {

    /**
     * Created in the constructor, so every access must first go through getInstance.
     */
    private static Map callbacksByPermission;
    private static PermissionManager instance;

    private PermissionManager() {
        callbacksByPermission = new HashMap();
    }

    // Only the first pending request for a permission starts the check; later listeners wait for its result.
    public static void requestPermission(Activity activity, String permission, PermissionResultListener permissionResultListener,String rationale) {
        PermissionManager instance = PermissionManager.getInstance();
        // Drops listeners already garbage-collected from every list; a list left empty keeps its
        // entry.
        instance.pruneDeadReferences();
        if (!callbacksByPermission.containsKey(permission)) {
            callbacksByPermission.put(permission, new ArrayList());
        } else {
            ((Collection)callbacksByPermission.get(permission)).add(new WeakReference(permissionResultListener));
            return;
        }

        ((Collection)callbacksByPermission.get(permission)).add(new WeakReference(permissionResultListener));
        int permissionResult = androidx.core.content.ContextCompat.checkSelfPermission(activity, permission);
        // 0 is PackageManager.PERMISSION_GRANTED: listeners get true at once and the entry is
        // removed.
        if (permissionResult == 0) {
            instance.dispatchResult(permission, permissionResult);
        } else {
            activity.startActivity(PermissionRequestDelegateActivity.createIntent(activity, permission, rationale));
        }

    }

    private void pruneDeadReferences() {
        Iterator callbackLists = callbacksByPermission.values().iterator();

        while(callbackLists.hasNext()) {
            Collection callbackList = (Collection)callbackLists.next();
            Collection pruneList = (Collection)(new ArrayList());
            Iterator callbacks = callbackList.iterator();

            while(callbacks.hasNext()) {
                WeakReference entry = (WeakReference)callbacks.next();
                if (entry.get() == null) {
                    pruneList.add(entry);
                }
            }

            callbackList.removeAll(pruneList);
        }


    }


    private static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }

        return instance;
    }
    /**
     * Passes true only for PERMISSION_GRANTED, then removes the entry so the next request starts a
     * fresh check; the permission must have a pending entry, or the lookup yields null and
     * iteration throws.
     */
    private void dispatchResult(String permission, int permissionResult) {
        Iterator callbacks = ((Collection)callbacksByPermission.get(permission)).iterator();

        while(callbacks.hasNext()) {
            WeakReference entry = (WeakReference)callbacks.next();
            PermissionResultListener listener = (PermissionResultListener)entry.get();
            if (listener != null) {
                listener.onResult(permissionResult == 0);
            }
        }

        callbacksByPermission.remove(permission);
    }

    static void dispatchPermissionResult(String permission, int permissionResult) {
        PermissionManager manager = getInstance();
        manager.dispatchResult(permission, permissionResult);
    }
}
