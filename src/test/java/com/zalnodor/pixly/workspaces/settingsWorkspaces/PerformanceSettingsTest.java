/*
 * Builds the performance settings workspace on a bare Pixly inside GlHarness, finds its
 * history-capacity spinner, and checks the default label, that a change through the spinner's
 * callback lands in Settings, and how an unlisted capacity is labelled.
 */
package com.zalnodor.pixly.workspaces.settingsWorkspaces;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.GlHarness;
import com.zalnodor.pixly.NamedValue;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Settings;
import com.zalnodor.pixly.ui.Spinner;
import com.zalnodor.pixly.ui.Widget;
import org.junit.Test;

/** The history-capacity selector row: NamedValue items matched by value, written into Settings by reflection. */
public class PerformanceSettingsTest {
	@SuppressWarnings("unchecked")
	static Spinner<NamedValue<Integer>> historyRow(Pixly pixly) {
		PerformanceSettings performance = new PerformanceSettings(pixly);
		performance.constructOptionWorkspace(pixly);
		for (Widget bar : performance.ow.children)
			for (Widget w : bar.children)
				if (w instanceof Spinner) return (Spinner<NamedValue<Integer>>)w;
		throw new AssertionError("no selector row");
	}

	@Test
	public void historyCapacityRow() {
		GlHarness.run(() -> {
			// The camera, batch, settings and fonts are set up by hand before the workspace is
			// built.
			Pixly pixly = new Pixly(null);
			pixly.uicam = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
			pixly.batch = new SpriteBatch();
			pixly.settings = new Settings();
			FontUtil.dialogFont = FontUtil.munroNarrow48pt = new BitmapFont();
			FontUtil.tmpGlyphs = new GlyphLayout();

			Spinner<NamedValue<Integer>> row = historyRow(pixly);
			assertEquals("无限制", row.choosen.toString()); // the default, -1
			// Fires the callback directly with the sixth item, whose value is 1024.
			row.callback.onChange(row.choosen, row.items.get(5));
			assertEquals(1024, pixly.settings.historyCapacity);

			// A value missing from the list shows as itself.
			pixly.settings.historyCapacity = 100;
			// A new row is built so its choice reflects the changed setting.
			assertEquals("100", historyRow(pixly).choosen.toString());
		});
	}
}
