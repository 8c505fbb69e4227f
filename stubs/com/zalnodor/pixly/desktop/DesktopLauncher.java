package com.zalnodor.pixly.desktop;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.lwjgl3.DefaultLwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.zalnodor.pixly.Pixly;

/**
 * Stand-in for the phone's start (MainActivity): runs the same Pixly on libGDX's desktop backend, in a
 * landscape phone-sized window. The assets are found on the class path (the build copies assets/ there).
 */
public class DesktopLauncher {
	public static void main(String[] arg) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Pixly");
		config.setWindowedMode(1280, 720);
		config.disableAudio(true);
		DesktopActionResolver.terminal = true;
		start(new Pixly(new DesktopActionResolver()), config);
	}

	/** Runs the listener until it exits, with Gdx.input.getTextInput answered by DesktopActionResolver.textInput. */
	public static void start(ApplicationListener listener, Lwjgl3ApplicationConfiguration config) {
		new Lwjgl3Application(listener, config) {
			@Override
			public Lwjgl3Input createInput(Lwjgl3Window window) {
				return new DefaultLwjgl3Input(window) {
					@Override
					public void getTextInput(TextInputListener listener, String title, String text, String hint,
							OnscreenKeyboardType type) {
						DesktopActionResolver.textInput(listener, title, text);
					}
				};
			}
		};
	}
}
