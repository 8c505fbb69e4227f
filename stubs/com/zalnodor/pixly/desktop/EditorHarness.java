package com.zalnodor.pixly.desktop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3NativesLoader;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import org.lwjgl.glfw.GLFW;

/**
 * Test harness for the editor's jobs: starts the real Pixly with a DesktopActionResolver in a hidden
 * 1280x720 window (Xvfb in CI), runs a script on its own thread once create() and one frame are done,
 * then exits and rethrows the first error of the script, the render thread or any other thread.
 * Runs one after another in one JVM are fine, parallel ones are not. The preferences (in target/prefs/) are
 * those the last run left (a restart), except that a run is never the editor's first run unless started by firstRun,
 * and each run starts without the backup of the open work that the run before left on exit (Pixly.pause), unless it
 * is started with restore.
 * <pre>
 * EditorHarness.run(h -> {
 *     h.on(() -> h.pixly.someJob());
 *     h.frames(2);
 *     assertEquals(expected, h.call(() -> h.pixly.someState));
 * });
 * </pre>
 */
public class EditorHarness {
	public interface Script {
		void run(EditorHarness h) throws Exception;
	}

	public final DesktopActionResolver ar = new DesktopActionResolver();
	public final Pixly pixly = new Pixly(ar);
	private final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
	private volatile int rendered;
	private boolean firstRun, restore;

	public static void run(Script script) throws Exception {
		new EditorHarness().start(script);
	}

	/** Runs on no preferences at all: the editor's first run (welcome dialog, tutorial). */
	public static void firstRun(Script script) throws Exception {
		EditorHarness h = new EditorHarness();
		h.firstRun = true;
		h.start(script);
	}

	/** As run, but the editor starts as after a relaunch: with the work the run before left (Pixly.restoreBackup). */
	public static void restore(Script script) throws Exception {
		EditorHarness h = new EditorHarness();
		h.restore = true;
		h.start(script);
	}

	/** Runs r on the render thread between two frames and waits for it; what it throws is thrown here. */
	public void on(final Runnable r) throws Exception {
		call(new Callable<Object>() {
			public Object call() {
				r.run();
				return null;
			}
		});
	}

	public <T> T call(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<T>(c);
		Gdx.app.postRunnable(task);
		try {
			return task.get();
		} catch (ExecutionException e) {
			if (e.getCause() instanceof Error) throw (Error) e.getCause();
			throw (Exception) e.getCause();
		}
	}

	/** Waits until n more frames have been rendered, counted from the next one to start (read between two frames). */
	public void frames(int n) throws Exception {
		int target = call(() -> rendered + n);
		while (rendered < target) on(new Runnable() {
			public void run() {
				Gdx.graphics.requestRendering();
			}
		});
	}

	private void start(final Script script) throws Exception {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Pixly");
		config.setWindowedMode(1280, 720);
		config.setInitialVisible(false);
		config.disableAudio(true);
		// the tests' own preferences, apart from the desktop editor's (~/.prefs) and from other checkouts
		config.setPreferencesConfig("target/prefs/", Files.FileType.Local);
		final Thread driver = new Thread(new Runnable() {
			public void run() {
				try {
					frames(1);
					script.run(EditorHarness.this);
				} catch (Throwable e) {
					errors.add(e);
				}
				Gdx.app.exit();
			}
		}, "EditorHarness script");
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				errors.add(e);
			}
		});
		try {
			// About 1 in 100 X connections to Xvfb here is reset, and a failed glfwInit inside libGDX
			// breaks every later run in the JVM: GLFW is set up here, with retries, before libGDX's own
			// (then no-op) glfwInit. The last run's error callback is freed, so none is set meanwhile.
			Lwjgl3NativesLoader.load();
			GLFW.nglfwSetErrorCallback(0L);
			for (int i = 0; i < 5 && !GLFW.glfwInit(); i++) Thread.sleep(200);
			DesktopLauncher.start(new ApplicationListener() {
				public void create() {
					Preferences prefs = Gdx.app.getPreferences("pixly");
					if (firstRun) prefs.clear();
					else if (!prefs.contains("prefLastBuild")) prefs.putInteger("prefLastBuild", Util.currentBuild);
					if (!restore) prefs.putBoolean("hasBackup", false).putBoolean("backupHasHandles", false);
					prefs.flush();
					pixly.create();
					driver.start();
				}
				public void resize(int width, int height) { pixly.resize(width, height); }
				public void render() {
					pixly.render();
					rendered++;
				}
				public void pause() { pixly.pause(); }
				public void resume() { pixly.resume(); }
				public void dispose() { pixly.dispose(); }
			}, config);
		} catch (Throwable e) {
			errors.add(0, e);
		} finally {
			// a script still waiting when the editor stopped ends with an InterruptedException
			driver.interrupt();
			driver.join();
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		if (errors.isEmpty()) return;
		Throwable first = errors.get(0);
		for (Throwable e : errors.subList(1, errors.size())) first.addSuppressed(e);
		if (first instanceof Error) throw (Error) first;
		if (first instanceof Exception) throw (Exception) first;
		throw new RuntimeException(first);
	}
}
