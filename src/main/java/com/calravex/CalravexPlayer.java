/*
 * Extends the Unity player activity to keep a static reference to the running activity and to
 * route runtime permission requests to callbacks. A caller passes a request id, a permission and a
 * delegate. If the permission is already held, the delegate is told at once. Otherwise the handler
 * is queued and the system dialog is shown. When the system returns a result, every queued handler
 * with the matching request id receives it and is dropped. Instance is set in onCreate, so other
 * classes must not use it before the activity is created.
 */
package com.calravex;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

public class CalravexPlayer extends UnityPlayerActivity {
    static public CalravexPlayer Instance = null;

    public CalravexPlayer() {
    }

    public static void RequestPermission()
    {

    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // PERMISSIONS
    /////////////////////////////////////////////////////////////////////////////////////////////////////

    public interface PermissionRequestDelegate
    {
        void onRequestPermissionResult(boolean granted);
    }

    public class PermissionRequestHandler
    {
        public int requestId;
        public String permission;
        public PermissionRequestDelegate delegate;

        public PermissionRequestHandler(int id, String perm, PermissionRequestDelegate del)
        {
            requestId = id;
            permission = perm;
            delegate = del;
        }
    }

    /**
     * Pending handlers, one per request that needed the dialog; entries leave when their result
     * arrives or when removePermissionRequest is called.
     */
    ArrayList< PermissionRequestHandler > m_permisionHandlers = new ArrayList< PermissionRequestHandler >();

    public void addPermissionRequest(int id, String perm, PermissionRequestDelegate del)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (UnityPlayer.currentActivity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED)
            {
                Instance.m_permisionHandlers.add(new PermissionRequestHandler(id, perm, del));
                requestPermissions(new String[]{perm}, id);
            }
            else
            {
                del.onRequestPermissionResult(true);
            }
        }
        else
        {
            // Before API level 23 every permission in the manifest is granted at install.
            del.onRequestPermissionResult(true);
        }
    }

    public void removePermissionRequest(PermissionRequestDelegate del)
    {
        for (int idx = m_permisionHandlers.size() - 1; idx >= 0; --idx)
        {
            // Matches by reference, so only handlers registered with this exact delegate object
            // are removed.
            if (m_permisionHandlers.get(idx).delegate == del)
            {
                m_permisionHandlers.remove(idx);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty grantResults array counts as denied, and only the first result is read because
        // each request carries one permission.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Log.i("unity", "onRequestPermissionsResult : " + requestCode + " :: " + granted);
        // Walking backwards lets entries be removed in place without skipping the next one, and
        // every handler sharing the request code gets the same answer.
        for (int idx = m_permisionHandlers.size() - 1; idx >= 0; --idx)
        {
            if (m_permisionHandlers.get(idx).requestId == requestCode)
            {
                m_permisionHandlers.get(idx).delegate.onRequestPermissionResult(granted);
                m_permisionHandlers.remove(idx);
            }
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the superclass starts Unity so the static reference exists before any Unity
        // code can reach it.
        Instance = this;
        super.onCreate(savedInstanceState);
    }
}
