/*
 * Lets the user discard the shared graphics cache folder. prompt shows a confirmation dialog, and
 * only its Reset button calls reset. reset kills the app's ":game" process, then renames the cache
 * folder aside with a timestamp suffix instead of deleting it, and reports success, or the failure
 * message, in a second dialog.
 */
package io.ixralia.dorneren;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;

import java.io.File;
import java.util.List;

final class GraphicsCache {
    static final String DIRECTORY = "dxvk-v2";
    static void prompt(Activity a) { new AlertDialog.Builder(a).setTitle("Reset graphics cache").setMessage("Current game session will be closed. Shaders will recompile when playing; saves and settings are preserved.").setNegativeButton("Cancel", null).setPositiveButton("Reset", (d,w)->reset(a)).show(); }
    private static void reset(Activity a)
    {
        try {
            ActivityManager am=(ActivityManager)a.getSystemService(Context.ACTIVITY_SERVICE);
            if(am==null) throw new IllegalStateException("Could not check game process.");
            List<ActivityManager.RunningAppProcessInfo> ps=am.getRunningAppProcesses();
            // A process is killed only when both its uid matches this app's uid and its name is
            // exactly the package name plus ":game"; a null process list skips killing.
            if(ps!=null) for(ActivityManager.RunningAppProcessInfo p:ps) if(p.uid==android.os.Process.myUid()&&p.processName.equals(a.getPackageName()+":game")) android.os.Process.killProcess(p.pid);
            File c=new File(a.getCacheDir(),DIRECTORY);
            // For example the folder becomes dxvk-v2-reset-<millis> inside the cache directory. A
            // missing folder counts as success, while a plain file in its place or a failed rename
            // throws, and the catch below shows that message.
            if(c.exists()){File old=new File(a.getCacheDir(),DIRECTORY+"-reset-"+System.currentTimeMillis());if(!c.isDirectory()||!c.renameTo(old)) throw new IllegalStateException("Could not reset graphics cache.");}
            new AlertDialog.Builder(a).setTitle("Graphics cache ready").setMessage("Next startup will generate a new cache. Previous cache is backed up in app private cache.").setPositiveButton("OK",null).show();
        } catch (RuntimeException e) { new AlertDialog.Builder(a).setTitle("Graphics cache").setMessage(e.getMessage()).setPositiveButton("OK", null).show(); }
    }
}
