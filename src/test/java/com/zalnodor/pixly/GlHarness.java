package com.zalnodor.pixly;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/** Runs a test body in create() of a hidden LWJGL3 window (real GL; under xvfb-run -a), then rethrows what it threw. */
public class GlHarness {
	public static void run(final Runnable body) {
		final Throwable[] failure = new Throwable[1];
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setWindowedMode(64, 64);
		config.setInitialVisible(false);
		config.disableAudio(true);
		config.setForegroundFPS(0);
		new Lwjgl3Application(new ApplicationAdapter() {
			@Override
			public void create() {
				try {
					body.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
				Gdx.app.exit();
			}
		}, config);
		if (failure[0] instanceof RuntimeException) throw (RuntimeException)failure[0];
		if (failure[0] instanceof Error) throw (Error)failure[0];
		if (failure[0] != null) throw new RuntimeException(failure[0]);
	}
}
