/*
 * Sets up the native file system. The constructor gives native code the asset manager, the APK
 * path and an app-private save folder, and registers the pack files along the way.
 * registerPackFiles clears earlier packs, registers any extra packs through the overridable
 * registerExtraPackFiles, then registers the base pack. listAssetFiles walks the APK assets
 * recursively and adds each leaf path to a native file list.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;

public class DCFile
{
    protected boolean extraPackFilesReady = false;

    public DCFile()
    {
        // DCCore.getInstance must already be set, so this module can only be built after
        // createInstance.
        this.nativeInit(DCCore.getInstance().getApplication().getAssets());

        // Any exception here, such as an unknown package name, skips the rest of the path setup
        // and is not reported.
        try {
            //Store Paths
            final PhoenixApplication app = DCCore.getInstance().getApplication();
            final String packageName = app.getPackageName();
            final ApplicationInfo appInfo = app.getPackageManager().getApplicationInfo(packageName,0);

            //asset access
            this.nativeSetAssetPath(appInfo.sourceDir);

            //storage
            String storagePath = appInfo.dataDir + "/save";
            // mkdir creates only the last folder and returns false if it already exists, so later
            // starts pass through here unchanged.
            try {// create save folder if unexists
                File sp = new File(storagePath);
                sp.mkdir();
            } catch (Exception e) {}
            // Packs are registered before the storage path is set; a subclass override of
            // registerExtraPackFiles runs here, during this constructor.
            this.registerPackFiles();
            this.nativeSetStoragePath(storagePath);
        } catch (Exception e) {}
    }

    public boolean isExtraPackFilesInitialised()
    {
        return extraPackFilesReady;
    }
    public void resume(final Activity activity)
    {
        //derivatives might need to do something on resume
    }

    public void listAssetFiles(long fileList)
    {
        this.addAssetFiles(fileList, "", DCCore.getInstance().getApplication().getAssets());
    }

    /**
     * An entry that lists children is treated as a folder and walked; one with no children is
     * added as a file. Example: "" lists "data", "data" lists "a.txt", and "data/a.txt" lists
     * nothing, so nativeAddFile gets "data/a.txt". An IOException drops only that subtree, and
     * fileList is passed through unchanged.
     */
    private void addAssetFiles(long fileList, String path, AssetManager manager)
    {
        //get the assets at the path
        String [] list;
        try
        {
            list = manager.list(path);
            if (list.length > 0) {
                //Walk any items we find as directories.
                for (String file : list) {
                    // The root is "", so top-level names get no leading slash.
                    if (path.isEmpty())
                        this.addAssetFiles(fileList, file, manager);
                    else
                        this.addAssetFiles(fileList, path + "/" + file, manager);
                }
            } else {
                this.nativeAddFile(fileList, path);
            }
        }
        catch (IOException e) { }
    }

    /**
     * The base class has no extra packs and only marks them ready; DCFileGoogle overrides this.
     */
    public void registerExtraPackFiles()
    {
        extraPackFilesReady = true;
    }
    protected native void nativeRegisterPackFile(String path, boolean isAPK);
    public void registerPackFiles()
    {
        //unregister pack files for anything loaded previously.
        this.nativeUnregisterPackFiles();

        //register extra pack files, then the base pack file
        this.registerExtraPackFiles();
        this.nativeRegisterPackFile("packres-android_core.png", true);
    }

    private native void nativeAddFile(long fileList, String path);
    private native void nativeInit(AssetManager manager);
    private native void nativeSetAssetPath(String packFile);
    private native void nativeSetStoragePath(String packFile);
    private native void nativeUnregisterPackFiles();
}
