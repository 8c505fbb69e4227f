package com.zalnodor.pixly.tools;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.zalnodor.pixly.Pixly.ToolDescript;
import com.zalnodor.pixly.Util;
import org.junit.Test;

public class ToolOptionsTest {
	/** Each tool's options sheet opens from the settings icon over the tool icon, draws, and closes with Escape. */
	@Test
	public void everyOptionsSheetOpensAndCloses() throws Exception {
		Canvas.run(c -> {
			int opened = 0;
			for (ToolDescript t : ToolDescript.values()) {
				Tool tool = c.p.tools[t.ordinal()];
				c.on(() -> c.p.toolbar.switchTool(t));
				if (!tool.haveOptionsWorkspace()) continue;
				c.on(() -> { // where ToolOptionProxy draws the icon, the layer editor being hidden
					int x = Math.round(Gdx.graphics.getWidth() - Util.dp8 - Util.dp48 - (Util.dp48 + Util.dp8) + Util.dp24);
					c.p.touchDown(x, Math.round(Util.dp24), 0, Input.Buttons.LEFT);
					c.p.touchUp(x, Math.round(Util.dp24), 0, Input.Buttons.LEFT);
				});
				assertSame(t.name(), tool.getOptionsWorkspace(), c.p.currentWorkspace);
				if (c.p.currentWorkspace == null) continue; // Marquee has none to show
				opened++;
				c.h.frames(2);
				c.key(Input.Keys.ESCAPE);
				assertNull(t.name(), c.p.currentWorkspace);
			}
			assertTrue(opened >= 13); // 16 where Util.deviceType gives the line, circle and rectangle theirs
		});
	}
}
