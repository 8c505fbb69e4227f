/*
 * Android entry point that builds the action resolver, creates the Pixly app around it and starts
 * libGDX. It then forwards permission results, memory-trim notices and toast requests to Pixly.
 */
package com.zalnodor.pixly;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

public class MainActivity extends AndroidApplication implements ActivityCompat.OnRequestPermissionsResultCallback  {
    public static final int ASK_FOR_STORAGE_WRITE = 999;

    AndroidActionResolver actionResolver;
    public Pixly pixly;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == ASK_FOR_STORAGE_WRITE) {
            // Counts as granted only when at least one result arrived and every result is granted;
            // an empty array, as from an interrupted request, counts as denied.
            boolean granted = grantResults.length > 0;
            for (int r : grantResults) {
                granted &= (r == PackageManager.PERMISSION_GRANTED);
            }

            pixly.writePermissionUpdated(granted);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();

        // The resolver is built first because Pixly takes it in its constructor, and initialize
        // runs last on the finished app.
        actionResolver = new AndroidActionResolver(this);
        pixly = new Pixly(actionResolver);
        initialize(pixly, config);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are only logged here and nothing else acts on them.
        if (data != null) {
            Log.i("onActivityResult", "Received request code: " + requestCode + "; resultCode: " + resultCode + "; data: " + data.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void finishedLoading() {}

    public void pixlyToast(final String msg, final float duration) {
        // postRunnable runs the toast on the libGDX render thread, so this method can be called
        // from any thread.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                pixly.basicToast.show(msg, duration);
            }
        });
    }

    @Override
    public void onTrimMemory(int level) {
        // Critical and moderate pressure ask Pixly to free memory now. Complete only sets a flag
        // on the resolver, and other levels are ignored.
        switch (level) {
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                pixly.trimMemoryCritical();
                break;
            case android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                pixly.trimMemoryModerate();
                break;
            case android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                actionResolver.lastTrashed = true;
                break;
        }
    }
}
