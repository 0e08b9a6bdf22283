/*
 * Extends the file module to register up to two expansion files from the OBB downloader as extra
 * packs, which on Android 6.0 and later requires read access to external storage. When permission
 * is missing it asks the user, first through a non-cancelable explanation dialog when the system
 * advises one. The answer arrives through DCCoreGoogle.permissionResult: a grant clears the core's
 * permission error and registers the packs, and a denial raises that error. resume retries
 * registration unless a permission request is still waiting for its result.
 */
package com.elritia.phoenix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class DCFileGoogle extends DCFile
{
    /**
     * Request code that DCCoreGoogle.permissionResult matches to send the result here.
     */
    public static final int GOOGLE_REQUEST_READ_EXTERNAL_STORAGE = 19054;
    /**
     * Set by requestStoragePermission; together with permissionResultReceived it stops resume from
     * checking again while the system prompt is open.
     */
    private boolean permissionRequested = false;
    private boolean permissionResultReceived = false;

    public void permissionResult(String[] permissions, int[] grantResults)
    {
        // An empty result array, as delivered for a cancelled request, changes nothing and leaves
        // permissionResultReceived false.
        if (grantResults.length > 0) {
            final DCCore core = DCCore.getInstance();
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Clearing the error lets update return to nativeUpdate; the
                // registerExtraPackFiles call below now passes checkStoragePermission.
                core.clearError(DCCore.ERROR_STATE_PERMISSIONS_NEEDED);
                //Tell it we have the files.
                this.registerExtraPackFiles();
            } else {
                //The error displays - we don't continue.
                core.raiseError(DCCore.ERROR_STATE_PERMISSIONS_NEEDED,
                        "Storage access is required to access additional downloaded data for this app.");
            }
            // Lets the next resume reset both request flags.
            permissionResultReceived = true;
        }
    }

    /**
     * Does nothing once the packs are ready; otherwise it tries again, so a failed attempt can be
     * retried from resume or after a permission grant.
     */
    public void registerExtraPackFiles()
    {
        if (extraPackFilesReady == false) {
            //mark as registered while we check the files.
            extraPackFilesReady = true;

            //Get the downloader - if we can't straight leave.
            OBBFileDownloader downloader = OBBFileDownloader.getInstance();
            // No downloader yet: stay unready so a later call can retry.
            if (downloader == null) {
                extraPackFilesReady = false;
                return;
            }

            //get files to points only if we have permission to read the file.
            String pathExtra = downloader.getLatestOBBFilename(false);
            // Permission is checked only for a file that exists, and a missing file does not
            // affect readiness. If permission fails at the first file, the second is skipped too,
            // because the flag is already false.
            if (extraPackFilesReady == true && downloader.fileExists(pathExtra) == true) {
                extraPackFilesReady = extraPackFilesReady && this.checkStoragePermission();
                if (extraPackFilesReady == true)
                    this.nativeRegisterPackFile(pathExtra, false);
            }

            String pathSounds = downloader.getLatestOBBFilename(true);
            if (extraPackFilesReady == true && downloader.fileExists(pathSounds) == true) {
                extraPackFilesReady = (extraPackFilesReady == true && this.checkStoragePermission());
                if (extraPackFilesReady == true)
                    this.nativeRegisterPackFile(pathSounds, false);
            }
        }
    }

    public void resume(final Activity activity)
    {
        //If permission has been requested but no result has come in, the result will be more important.
        if (permissionRequested == true) {
            if (permissionResultReceived == true) {
                permissionRequested = false;
                permissionResultReceived = false;
            }
            return;
        }
        //register pack files again, to check for new obb files waited for elsewhere.
        this.registerExtraPackFiles();
    }

    private boolean checkStoragePermission()
    {
        boolean granted = true;
        // Below Android 6.0, permissions are granted at install time, so these versions count as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(DCCore.getInstance().getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            //all good
        } else {
            // No permission - have we asked before?
            granted = false;
            // When the system advises a rationale, a non-cancelable dialog explains first and its
            // OK button makes the request. In both branches this call returns false and the packs
            // stay unregistered for now.
            if (ActivityCompat.shouldShowRequestPermissionRationale(DCCore.getInstance().getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                //Show an explanation in a dialog and go away so cancel works.
                final Activity activity = DCCore.getInstance().getActivity();
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Permission Required");
                        builder.setMessage("Storage access is required to access additional downloaded data for this app.");
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                requestStoragePermission();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.setCancelable(false);
                        alert.setCanceledOnTouchOutside(false);
                        alert.show();
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                this.requestStoragePermission();
            }
        }
        return granted;
    }

    /**
     * Marks the request before asking, so resume waits for the result instead of checking again.
     */
    final void requestStoragePermission()
    {
        permissionRequested = true;
        String[] array = new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE };
        ActivityCompat.requestPermissions(DCCore.getInstance().getActivity(), array, GOOGLE_REQUEST_READ_EXTERNAL_STORAGE);
    }
}
