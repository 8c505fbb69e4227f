/*
 * Robolectric tests of MainActivity and its AndroidActionResolver: permission requests and
 * answers, memory trims, share, view and broadcast intents, toasts, rotation lock and immersive
 * mode. start() builds a fresh activity before each test and keeps its resolver in ar. Work posted
 * to Gdx.app is run by hand with runRenderThreadRunnables, and main-looper work is flushed with
 * idle() before toasts or view flags are read.
 */
package com.zalnodor.pixly;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.zalnodor.pixly.ui.BasicToast;
import com.zalnodor.pixly.ui.Panel;
import com.zalnodor.pixly.ui.WritePermissionListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** MainActivity under Robolectric: the Android side of the editor (no GL here, so Pixly.create() never runs). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	MainActivity activity;
	AndroidActionResolver ar;

	@Before
	public void start() {
		// setup() drives the activity through creation and resume, so every test begins with a
		// live activity.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ar = activity.actionResolver;
	}

	/** What the libGDX render thread would do with the runnables posted to Gdx.app. */
	void runRenderThreadRunnables() {
		Array<Runnable> posted = activity.getRunnables();
		Runnable[] runs;
		// The runnables are copied and cleared under the list's lock, then run outside it, so a
		// runnable that posts again leaves its new work for the next call instead of changing the
		// list being walked.
		synchronized (posted) {
			runs = posted.toArray(Runnable.class);
			posted.clear();
		}
		for (Runnable r : runs) r.run();
	}

	Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	String lastToast() {
		// Main-looper work runs first, so a toast posted there has been shown before the latest
		// one is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void startsWithPixlyAndResolver() {
		// setup() made the activity the Gdx application, and its Pixly received the same resolver.
		assertSame(activity, Gdx.app);
		assertSame(ar, activity.pixly.ar);
	}

	@Test
	public void storagePermissionRequestAndAnswer() {
		ar.checkFilesPermissionIfNecessary();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(MainActivity.ASK_FOR_STORAGE_WRITE, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				request.requestedPermissions);

		// A panel that records the permission answer; it is a Boolean so that null means nothing
		// arrived.
		class Dialog extends Panel implements WritePermissionListener {
			Boolean answer;
			public void writePermissionUpdated(boolean granted) { answer = granted; }
		}
		Dialog dialog = new Dialog();
		activity.pixly.panels.add(dialog);
		int g = PackageManager.PERMISSION_GRANTED, d = PackageManager.PERMISSION_DENIED;
		// Both granted gives true, one denied gives false, and an empty result array, which
		// Android gives for an interrupted request, gives false.
		int[][] answers = {{g, g}, {g, d}, {}};
		boolean[] expected = {true, false, false};
		for (int i = 0; i < answers.length; i++) {
			dialog.answer = null;
			// Code 999 is not ASK_FOR_STORAGE_WRITE, yet the dialog is expected to hear every
			// answer.
			activity.onRequestPermissionsResult(999, request.requestedPermissions, answers[i]);
			// The answer reaches the panel through a runnable posted to Gdx.app.
			runRenderThreadRunnables();
			assertEquals(expected[i], dialog.answer);
		}
	}

	@Test
	public void trimMemory() {
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
		// Critical and moderate trims leave the flag unset; only the complete trim sets it.
		assertFalse(ar.wasMyContextTrashed());
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
		assertTrue(ar.wasMyContextTrashed());
		// Reading the flag resets it, so the second read is false.
		assertFalse(ar.wasMyContextTrashed());
	}

	void assertSharedStream(String type, String path) {
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(type, send.getType());
		String stream = send.getParcelableExtra(Intent.EXTRA_STREAM).toString();
		// The stream is a file URI that ends in the relative path given to share.
		assertTrue(stream, stream.startsWith("file:///") && stream.endsWith(path));
	}

	@Test
	public void sharePngAndGif() {
		ar.share("Pixly/art.png");
		assertSharedStream("image/png", "/Pixly/art.png");
		ar.shareGIF("Pixly/anim.gif");
		assertSharedStream("image/gif", "/Pixly/anim.gif");

		// With activity checks on, starting an intent that nothing can handle fails, so shareGIF
		// shows a toast instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		ar.shareGIF("Pixly/anim.gif");
		assertEquals("没有找到可以分享GIF的APP", lastToast());
	}

	void assertViewed(String uri) {
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString(), view.getDataString().startsWith(uri));
	}

	@Test
	public void mailUrlTweetFollow() {
		ar.mail();
		assertViewed("mailto:support@mail.example");
		ar.openURL("https://example.org/help");
		assertViewed("https://example.org/help");
		ar.spread();
		assertViewed("https://twitter.com/intent/tweet?text=I+am+using+%23Pixly+to+make+pixel+art+on+my+Android+phone");
		ar.follow();
		assertViewed("https://twitter.com/intent/user?screen_name=example_user");

		shadowOf(activity.getApplication()).checkActivities(true);
		ar.follow();
		// The failed start leaves no intent recorded, and a toast explains why.
		assertNull(started());
		assertEquals("未找到合适的APP打开此连接,尝试安装一个浏览器...", lastToast());
	}

	@Test
	public void scanMedia() {
		ar.scanMedia("/sdcard/Pixly/art.png");
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		// The path becomes a file URI in the scan broadcast.
		assertEquals(Uri.parse("file:///sdcard/Pixly/art.png"), scan.getData());
	}

	@Test
	public void toast() {
		ar.toast("已保存", 0);
		assertEquals("已保存", lastToast());
	}

	@Test
	public void rotationLock() {
		int[] expected = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
				ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
				ActivityInfo.SCREEN_ORIENTATION_SENSOR, ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR};
		for (LockRotation rotation : LockRotation.values()) {
			ar.updateRotationLock(rotation);
			runRenderThreadRunnables();
			// expected is indexed by ordinal, so it must follow LockRotation's declared order; the
			// orientation is set in a posted runnable, so those runnables run before it is read.
			assertEquals(rotation.name(), expected[rotation.ordinal()], activity.getRequestedOrientation());
		}
	}

	@Test
	public void immersiveMode() {
		int hidden = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		View decor = activity.getWindow().getDecorView();
		ar.updateImmersiveMode(true);
		// The flags are applied through the main looper, so the looper idles before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Only the five immersive bits are compared, since other visibility bits may be set.
		assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ar.updateImmersiveMode(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, decor.getSystemUiVisibility() & hidden);
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void pixlyToastShowsOnRenderThread() {
		final String[] shown = new String[1];
		activity.pixly.basicToast = new BasicToast(activity.pixly) {
			@Override
			public void show(String text, float time) { shown[0] = text + " " + time; }
		};
		activity.pixlyToast("已保存", 2.5f);
		// pixlyToast only posts; the toast shows once the runnables run, and the float prints as
		// 2.5.
		assertNull(shown[0]);
		runRenderThreadRunnables();
		assertEquals("已保存 2.5", shown[0]);
	}
}
