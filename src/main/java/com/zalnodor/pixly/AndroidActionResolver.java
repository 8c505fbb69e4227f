/*
 * Implements the platform side of ActionResolver on top of a MainActivity, where each action
 * either starts an Intent (view a link, compose mail, share a PNG or GIF from external storage,
 * broadcast a media scan) or changes the activity's window state. Calls that may arrive off the UI
 * thread are handed to it through a Handler, the activity's runOnUiThread, or its postRunnable.
 * The lastTrashed flag is a one-shot signal that wasMyContextTrashed reads and clears.
 */
package com.zalnodor.pixly;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class AndroidActionResolver extends ActionResolver{

	/**
	 * Activity that starts every Intent here and owns the window whose orientation and UI flags
	 * are changed.
	 */
	private MainActivity appContext;
	private Handler uiThread;
	/**
	 * Public so other code can set it; wasMyContextTrashed reports it only once per setting.
	 */
	public boolean lastTrashed = false;
	
	public AndroidActionResolver(MainActivity context) {
		appContext = context;
		// new Handler() binds to the Looper of the constructing thread, so the resolver must be
		// built on the UI thread for posted toasts to show there.
		uiThread = new Handler();
	}
	
	@Override
	public void mail() {
		Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("mailto:support@mail.example");
        intent.setData(uri);
        appContext.startActivity(intent);
	}
	
	
	@Override
	public void share(String resourceLocation) {
		Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath() + "/" + resourceLocation));
        appContext.startActivity(Intent.createChooser(intent, "分享到..."));
	}
	
	@Override
	public void spread() {
		Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_VIEW);
	    // A Util.deviceType of 0 selects the phone wording, and any other value selects the tablet
	    // wording; either is spliced into already URL-encoded tweet text.
	    String typestr = Util.deviceType == 0 ? "Android+phone": "Android+Tablet";
	    Uri uri = Uri.parse("https://twitter.com/intent/tweet?text=I+am+using+%23Pixly+to+make+pixel+art+on+my+" + typestr + "%2C+try+it+too%21+http%3A%2F%2Fapp.example%2F&related=example_user");
	    intent.setData(uri);
	    appContext.startActivity(intent);
	}
	
	@Override
	public void openURL(String url) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(url);
		intent.setData(uri);
        appContext.startActivity(intent);	
	}
	
	@Override
	public void follow() {
		Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("https://twitter.com/intent/user?screen_name=example_user");
        intent.setData(uri);
        // When no app can handle the link, the failure is caught and shown as a toast rather than
        // thrown.
        try {
        	appContext.startActivity(intent);
        }catch(ActivityNotFoundException e) {
        	toast("未找到合适的APP打开此连接,尝试安装一个浏览器...", 2000);
        }
	}
	
	@Override
	public void shareGIF(String resourceLocation) {
		Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/gif");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath() + "/" + resourceLocation));
        // When no app accepts a GIF, a toast is shown instead of the exception escaping.
        try {
        	appContext.startActivity(Intent.createChooser(intent, "分享到..."));
        }catch(ActivityNotFoundException e) {
        	toast("没有找到可以分享GIF的APP", 2000);
        }
	}
	
	@Override
	public void toast(final String message, final int duration) {
		// Posting through the Handler lets toast be called from any thread, since the Toast is
		// created and shown on the Handler's thread.
		uiThread.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(appContext, message, duration).show();
			}
			
		});
	}
	
	@Override
	public void scanMedia(String filePath) {
		appContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+ filePath)));
	}
	 
	 @Override
	 public void finishedLoading() {
		 appContext.finishedLoading();
	 }
	
	
	@Override
	public void updateRotationLock(LockRotation rotation) {
		  int orientation;
		  // Maps the lock mode to an ActivityInfo constant; any LockRotation constant not listed
		  // falls back to FULL_SENSOR, which allows all four orientations.
		  switch(rotation){
		  case PORTRAIT:
		   orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		   break;
		  case LANDSCAPE:
		   orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		   break;
		  case AUTO_ROTATE_LANDSCAPE:
			  orientation= ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			  break;
		  case INVERSE_LANDSCAPE:
			  orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			  break;
		  case AUTO_ROTATE:
		   orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		   break;
		  default:
		   orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
		   break;
		  }
		  // Copied into a final local so the anonymous Runnable can capture it.
		  final int finalOrientation = orientation;
		  appContext.postRunnable(new Runnable() {
		     public void run() {
		       appContext.setRequestedOrientation(finalOrientation);
		     }
		  });
		 }

	@Override
	public void updateImmersiveMode(final boolean immersive) {
		 appContext.runOnUiThread(new Runnable() {
			 public void run() { 
			 // Starts from the current flags so that bits this method does not touch are kept.
			 int newUiOptions = appContext.getWindow().getDecorView().getSystemUiVisibility();
	
			 // Immersive sticky mode: KitKat and later
			 if (Build.VERSION.SDK_INT >= 19)
				 newUiOptions = immersive ? newUiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : (newUiOptions & ~(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LOW_PROFILE));

			 // Status bar hiding: Backwards compatible to Jellybean
			 if (Build.VERSION.SDK_INT >= 16) {
				 // LAYOUT_STABLE is cleared in both states on API 16 and later.
				 newUiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				 // Example on API 19 with immersive true: the old flags gain IMMERSIVE_STICKY,
				 // LAYOUT_FULLSCREEN, LAYOUT_HIDE_NAVIGATION and FULLSCREEN, then HIDE_NAVIGATION
				 // below; with immersive false, all of these are removed along with IMMERSIVE and
				 // LOW_PROFILE.
				 newUiOptions = immersive ? (newUiOptions | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN) : (newUiOptions & ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));
			 }

			 // Navigation bar hiding
			 int flags = immersive ? (newUiOptions | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) & ~0 : (newUiOptions & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) | 0;
			 // The combined value is applied once, after all version checks.
			 appContext.getWindow().getDecorView().setSystemUiVisibility(flags);

			 // Window fullscreen flag follows the immersive state
			 if (immersive)
				 appContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			 else
			 	appContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			 }});
		}
	
	@Override
	public boolean wasMyContextTrashed() {
		// Read-and-reset: after true is returned once, later calls return false until lastTrashed
		// is set again.
		boolean answ = lastTrashed;
		lastTrashed = false;
		return answ;
	}
	
	@Override
	public void checkFilesPermissionIfNecessary() {
		// Check if we have read or write permission
	    int readPermission = ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_EXTERNAL_STORAGE); 
	    int writePermission = ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE); 
	    // If either permission is missing, the whole set is requested, not only the missing one.
	    if (writePermission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED) {
	        // READ_EXTERNAL_STORAGE exists only from API 16, so older devices request WRITE alone.
	        String[] permissions = Build.VERSION.SDK_INT >= 16 ? 
	        		new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, 
	        		Manifest.permission.WRITE_EXTERNAL_STORAGE} :  
	        		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
	        // The request is asynchronous and this returns at once; the activity's
	        // permission-result callback receives request code 999.
	        ActivityCompat.requestPermissions(appContext, 
	        		permissions, 
	        		999);
	    } 
	}
	
}
