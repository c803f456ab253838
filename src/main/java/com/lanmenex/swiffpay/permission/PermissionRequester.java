/*
 * Handles one runtime-permission request for an activity. requestPermission checks whether the
 * permission is held, and if it isn't, asks for it through ActivityCompat, or through the fragment
 * field when that field is set. The call returns at once; the user's answer arrives later in the
 * host's onRequestPermissionsResult with the given request code.
 */
package com.lanmenex.swiffpay.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * Requests a single runtime permission, either through the activity or, when set, through a fragment.
 */
@TargetApi(Build.VERSION_CODES.M) public final class PermissionRequester
{
    /**
     * Used for the permission check and, when no fragment is set, as the host of the request.
     */
    private Activity activity;
    private Fragment fragment;

    public PermissionRequester( final Activity activity )
    {
        this.activity = activity;
        this.fragment = null;
    }

    /**
     * @return true if the permission is already granted, false if a request was issued
     */
    public final boolean requestPermission( final String permission, final int requestCode )
    {
        // The fragment path still checks the rationale against the activity; on both paths the
        // method returns false, and the caller must wait for the permission callback.
        if ( ContextCompat.checkSelfPermission( this.activity, permission ) != PackageManager.PERMISSION_GRANTED )
            if ( this.fragment == null )
            {
                if ( ActivityCompat.shouldShowRequestPermissionRationale( this.activity, permission ) )
                    ActivityCompat.requestPermissions( this.activity, new String[]{permission}, requestCode );
                else
                    ActivityCompat.requestPermissions( activity, new String[]{permission}, requestCode );
            }
            else
            {
                if ( ActivityCompat.shouldShowRequestPermissionRationale( this.activity, permission ) )
                    fragment.requestPermissions( new String[]{permission}, requestCode );
                else
                    fragment.requestPermissions( new String[]{permission}, requestCode );
            }
        else
            return true;
        return false;
    }
}
