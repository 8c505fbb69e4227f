package com.zalnodor.pixly.desktop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.TextInputListener;
import com.zalnodor.pixly.ActionResolver;
import com.zalnodor.pixly.LockRotation;

/**
 * Stand-in for the phone's platform hooks (AndroidActionResolver) on the desktop: every call is recorded
 * in {@link #calls} (e.g. "openURL https://...", "share path") and printed, and nothing leaves the machine.
 * It also stands in for the phone's text-input dialog, which libGDX's desktop backend lacks
 * (DesktopLauncher routes Gdx.input.getTextInput to {@link #textInput}).
 */
public class DesktopActionResolver extends ActionResolver {
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	/** Answers for the next text inputs, in order; a null answer cancels. */
	public static final LinkedList<String> textAnswers = new LinkedList<String>();
	/** With no answer queued: true reads a line from the terminal, false cancels. */
	public static boolean terminal = false;
	private static BufferedReader in;

	private void call(String call) {
		calls.add(call);
		System.out.println("ActionResolver: " + call);
	}

	@Override public void mail() { call("mail"); }
	@Override public void spread() { call("spread"); }
	@Override public void openURL(String url) { call("openURL " + url); }
	@Override public void follow() { call("follow"); }
	@Override public void toast(String message, int duration) { call("toast " + message); }
	@Override public void finishedLoading() { call("finishedLoading"); }
	@Override public void updateRotationLock(LockRotation rotation) { call("updateRotationLock " + rotation.name()); }
	@Override public void updateImmersiveMode(boolean immersive) { call("updateImmersiveMode " + immersive); }
	/** Files on the desktop are always readable and writable: nothing to ask, as on a phone that has both permissions. */
	@Override public void checkFilesPermissionIfNecessary() { call("checkFilesPermissionIfNecessary"); }
	@Override public void share(String resourceLocation) { call("share " + resourceLocation); }
	@Override public void shareGIF(String resourceLocation) { call("shareGIF " + resourceLocation); }
	@Override public void scanMedia(String filePath) { call("scanMedia " + filePath); }

	/** Makes the next wasMyContextTrashed answer true, as Android's does after TRIM_MEMORY_COMPLETE. */
	public boolean contextTrashed;
	@Override public boolean wasMyContextTrashed() {
		boolean trashed = contextTrashed;
		contextTrashed = false;
		return trashed;
	}

	/** The phone's text dialog: the answer reaches the listener on the render thread, as on Android. */
	public static void textInput(final TextInputListener listener, final String title, final String text) {
		synchronized (textAnswers) {
			if (!textAnswers.isEmpty() || !terminal) {
				answer(listener, textAnswers.isEmpty() ? null : textAnswers.poll());
				return;
			}
		}
		if (in == null) in = new BufferedReader(new InputStreamReader(System.in));
		Thread prompt = new Thread(new Runnable() {
			public void run() {
				// An empty line keeps the given text, as OK does in the phone's dialog; end of input cancels.
				System.out.print(title + " [" + text + "]: ");
				System.out.flush();
				String line = null;
				try {
					line = in.readLine();
				} catch (IOException e) {
				}
				answer(listener, line != null && line.isEmpty() ? text : line);
			}
		}, "text input");
		prompt.setDaemon(true);
		prompt.start();
	}

	private static void answer(final TextInputListener listener, final String answer) {
		Gdx.app.postRunnable(new Runnable() {
			public void run() {
				if (answer == null) listener.canceled();
				else listener.input(answer);
			}
		});
	}
}
