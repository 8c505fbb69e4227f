package com.zalnodor.pixly.ui;

import static org.junit.Assert.*;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Rectangle;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.desktop.EditorHarness;
import com.zalnodor.pixly.desktop.TwitterStandIn;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Pixel Dailies and Daily Silhouettes panels, with TwitterStandIn serving stubs/twitter. */
public class DailiesTest {
	static TwitterStandIn server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Its URL is read back with restBaseURL() rather than being fixed.
		server = TwitterStandIn.start(0, new File("stubs/twitter"));
		// Each of the KEYS gets a property before any test runs, and stopServer clears them.
		for (String key : TwitterStandIn.KEYS) System.setProperty("pixly.twitter." + key, "stand-in");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		// run sets restBaseURL for each test, so it is cleared apart from the KEYS.
		System.clearProperty("pixly.twitter.restBaseURL");
		for (String key : TwitterStandIn.KEYS) System.clearProperty("pixly.twitter." + key);
	}

	/** Runs the editor with twitter pointed at restBaseURL. */
	static void run(String restBaseURL, EditorHarness.Script script) throws Exception {
		// Set before the editor starts, so each run can point at its own server.
		System.setProperty("pixly.twitter.restBaseURL", restBaseURL);
		EditorHarness.run(script);
	}

	/** Renders frames until c holds; fails after 10 s. */
	static void until(EditorHarness h, Callable<Boolean> c) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The condition is tested on the render thread. Between tries the test sleeps 20 ms and
		// renders one frame, so background results get applied; the 10 s deadline is checked
		// before each wait.
		while (!h.call(c)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			h.frames(1);
		}
	}

	static void tap(Pixly p, Rectangle r) {
		// The centre of a y-up widget rect, turned into y-down screen coordinates for touchDown.
		int x = (int) (r.x + r.width / 2), y = Gdx.graphics.getHeight() - (int) (r.y + r.height / 2);
		p.touchDown(x, y, 0, Input.Buttons.LEFT);
		p.touchUp(x, y, 0, Input.Buttons.LEFT);
	}

	/** s is one of the photos ("file favs") with that file's pixels. */
	static void assertShows(DailySilhouettesPanel.Silhouette s, String... photos) {
		for (String photo : photos) {
			// f[0] is the stub file and f[1] the favs count: for cat.png 31, the text must end
			// with - 31 favs.
			String[] f = photo.split(" ");
			if (!s.text.endsWith(" - " + f[1] + " favs")) continue;
			Pixmap png = new Pixmap(Gdx.files.local("stubs/twitter/" + f[0]));
			assertEquals(png.getWidth(), s.image.getWidth());
			assertEquals(png.getHeight(), s.image.getHeight());
			for (int y = 0; y < png.getHeight(); y++)
				for (int x = 0; x < png.getWidth(); x++)
					assertEquals(png.getPixel(x, y), s.image.getPixel(x, y));
			png.dispose();
			// The first photo whose count matches decides; the fail below fires only if none does.
			return;
		}
		fail(s.text);
	}

	static String day(String createdAt) throws Exception {
		Calendar c = Calendar.getInstance();
		// Parses timestamps in the stubs' form, with US English day and month names.
		c.setTime(new SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy", Locale.US).parse(createdAt));
		// smartDate works relative to now, so the expected text matches what the panel prints on
		// the day the test runs.
		return Util.smartDate(c, Calendar.getInstance());
	}

	@Test
	public void dailiesListDatedThemes() throws Exception {
		run(server.restBaseURL(), h -> {
			h.on(() -> h.pixly.openDailies());
			PixelDailiesPanel panel = h.call(() -> (PixelDailiesPanel) h.pixly.panels.first());
			until(h, () -> panel.text != null);
			// of the five latest themes, the three that fit inside the panel
			String line = "\n---------\n";
			assertEquals(day("Sat Mar 05 14:00:03 +0000 2016") + "'s  theme is #Lighthouse! Good luck! - 412 favs" + line
					+ day("Fri Mar 04 14:00:11 +0000 2016") + "'s theme is #Frost - 377 favs" + line
					+ day("Thu Mar 03 14:00:07 +0000 2016") + "'s theme is #Robot!  - 305 favs" + line, h.call(() -> panel.text));
		});
	}

	@Test
	public void dailiesProfileButtonOpensTheProfile() throws Exception {
		run(server.restBaseURL(), h -> h.on(() -> {
			h.pixly.openDailies();
			tap(h.pixly, ((PixelDailiesPanel) h.pixly.panels.first()).profileButton.getRect());
			// The tap is handled within the same render-thread block, so the resolver's last
			// recorded call is already the profile URL.
			assertEquals("openURL https://twitter.com/intent/user?user_id=1001", h.ar.calls.get(h.ar.calls.size() - 1));
		}));
	}

	@Test
	public void silhouettesPageThroughWithTheirImages() throws Exception {
		run(server.restBaseURL(), h -> {
			h.on(() -> h.pixly.openSilhouettes());
			DailySilhouettesPanel panel = h.call(() -> (DailySilhouettesPanel) h.pixly.panels.first());
			until(h, () -> panel.current != null);
			// timeline page 1 has two photos besides a reply and a retweet with photos, which are skipped
			String first = h.call(() -> panel.current.text);
			h.on(() -> {
				// Page 1's two photos can come in either order; after next, the other one shows,
				// with different text.
				assertShows(panel.current, "cat.png 31", "fish.png 27");
				tap(h.pixly, panel.nextButton.getRect());
				assertShows(panel.current, "cat.png 31", "fish.png 27");
				assertNotEquals(first, panel.current.text);
			});
			// while the last of them shows, the loader reads page 2
			until(h, () -> panel.next.size > 0);
			h.on(() -> {
				tap(h.pixly, panel.nextButton.getRect());
				// Going next past page 1 shows a page 2 photo, and previous goes back to page 1.
				assertShows(panel.current, "key.png 12", "tree.png 9");
				tap(h.pixly, panel.previousButton.getRect());
				assertShows(panel.current, "cat.png 31", "fish.png 27");
			});
		});
	}

	@Test
	public void silhouettesStopAtTheEndOfTheTimeline() throws Exception {
		run(server.restBaseURL(), h -> {
			h.on(() -> h.pixly.openSilhouettes());
			DailySilhouettesPanel panel = h.call(() -> (DailySilhouettesPanel) h.pixly.panels.first());
			// page 3 is empty, the end of the timeline: the loader fails ("Can't load more.") and asks for no more pages
			until(h, () -> {
				// Tapping next on each poll walks through the pages until the loader reaches the
				// empty page 3.
				tap(h.pixly, panel.nextButton.getRect());
				return panel.loader.hasFailed();
			});
			// Five more frames show that the failure stays and nothing clears it.
			h.frames(5);
			assertTrue(h.call(() -> panel.loader.hasFailed()));
		});
	}

	@Test
	public void loadedSilhouetteBecomesTheDocument() throws Exception {
		run(server.restBaseURL(), h -> {
			h.on(() -> h.pixly.openSilhouettes());
			DailySilhouettesPanel panel = h.call(() -> (DailySilhouettesPanel) h.pixly.panels.first());
			until(h, () -> panel.current != null);
			h.on(() -> {
				// page 1's photos are drawings shown 10x (cat 8x12, fish 12x8): the document is the drawing
				Pixmap image = panel.current.image;
				// The shown image is the drawing scaled 10 times, so dividing by 10 gives the
				// drawing's size, for example 8 x 12 for the cat.
				int w = image.getWidth() / 10, ht = image.getHeight() / 10;
				int[] drawing = new int[w * ht];
				for (int i = 0; i < drawing.length; i++)
					drawing[i] = image.getPixel(i % w * 10 + 5, i / w * 10 + 5);
				tap(h.pixly, panel.load.getRect());
				assertEquals(w, h.pixly.imageWidth);
				assertEquals(ht, h.pixly.imageHeight);
				for (int i = 0; i < drawing.length; i++)
					assertEquals(drawing[i], h.pixly.getBackBuffer().getPixel(i % w, i / w));
			});
		});
	}

	@Test
	public void panelsShowTheirFailureWithTheServerDown() throws Exception {
		TwitterStandIn down = TwitterStandIn.start(0, new File("stubs/twitter"));
		String url = down.restBaseURL();
		down.stop();
		run(url, h -> {
			h.on(() -> {
				h.pixly.openDailies();
				h.pixly.openSilhouettes();
			});
			// Silhouettes sit at index 0 and dailies at index 1, although the dailies panel was
			// opened first.
			DailySilhouettesPanel silhouettes = h.call(() -> (DailySilhouettesPanel) h.pixly.panels.get(0));
			PixelDailiesPanel dailies = h.call(() -> (PixelDailiesPanel) h.pixly.panels.get(1));
			// Waits for both: the dailies result finishing and the silhouette loader failing.
			until(h, () -> dailies.result.isDone() && silhouettes.loader.hasFailed());
			h.on(() -> {
				assertNull(dailies.result.get()); // draws "Error. Try again."
				assertNull(silhouettes.current); // draws "Can't load more."
			});
		});
	}
}
