/*
 * Draws an isometric line from the press point to the pointer. A press picks the color, clears the
 * tool buffer to that color at zero alpha, stamps one brush dot and stores the anchor in last.
 * Each drag, including the one that release makes, rebuilds the whole line from last to the
 * pointer with bresenhamIsometric, stamps the brush at every returned point and plots the tool
 * buffer at the current opacity.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.IntArray;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.PlottingUtil;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.workspaces.OptionsWorkspace;

public class IsometricLine extends Tool {
    public Start start = Start.偶数模式;
    private Pixly pixly;
    private int pixelsChanged;
    /**
     * Anchor set on press; drags never move it, so every redraw starts from the same point.
     */
    private Vector2 last = new Vector2();
    private Color multiplier = new Color(), usingColor;
    OptionsWorkspace optionsWorkspace = null;

    public IsometricLine(Pixly pixly) {
        this.pixly = pixly;
        icon = pixly.atlases.get("Toolbar").get("line");

        optionsWorkspace = new OptionsWorkspace(pixly, icon, getName());
        optionsWorkspace.registerEnum(this, "开始", "start");
    }

    @Override
    public void press(float x, float y, int button) {
        // Button 1 uses the primary color and 2 the secondary; any other button keeps the previous
        // color.
        switch (button) {
            case 1:
                usingColor = pixly.primaryColor;
                break;

            case 2:
                usingColor = pixly.secondaryColor;
                break;
        }

        pixly.toolBuffer.begin();
        // Alpha 0 leaves the buffer fully transparent while its RGB channels hold the brush color.
        Gdx.gl20.glClearColor(usingColor.r, usingColor.g, usingColor.b, 0f);
        Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);

        Pixly.prepareBrush();

        pixelsChanged += pixly.drawBrush((int) x, (int) y, usingColor);
        pixly.toolBuffer.end();

        pixly.plotToolToTex(multiplier.set(1, 1, 1, pixly.getOpacity()));

        last.set(x, y);
    }

    @Override
    public void drag(float x, float y) {
        pixly.read(pixly.getBackBuffer());

        pixly.toolBuffer.begin();
        Gdx.gl20.glClearColor(usingColor.r, usingColor.g, usingColor.b, 0f);
        Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);

        Pixly.prepareBrush();

        // Restarts the count on every redraw so changesMade reflects only the latest line.
        pixelsChanged = 0;

        int dx = ((int) x - (int) last.x);
        int dy = ((int) y - (int) last.y);

        // Maps the start option to the plotting mode: 偶数模式 gives 1, 奇数模式 gives 2 and 扩展模式 gives 0,
        // with 1 as the fallback.
        int startMode = 1;

        switch (start) {
            case 偶数模式:
                startMode = 1;
                break;

            case 奇数模式:
                startMode = 2;
                break;

            case 扩展模式:
                startMode = 0;
                break;
        }

        // The end is last plus the whole-pixel offsets: last (3.7, 2) and pointer (5.2, 6) give dx
        // 2, dy 4 and an end of (5, 6).
        IntArray lines = PlottingUtil.bresenhamIsometric((int) last.x, (int) last.y, (int) (last.x + dx), (int) (last.y + dy), startMode);

        pixly.continuousBrushStart();
        for (int i = 0, l = lines.size; i < l; i += 2) {
            int x1 = lines.get(i);
            int y1 = lines.get(i + 1);

            pixelsChanged += pixly.continuousBrushDraw(x1, y1, usingColor);
        }
        pixly.continuousBrushEnd();

        pixly.toolBuffer.end();

        pixly.plotToolToTex(multiplier.set(1, 1, 1, pixly.getOpacity()));
    }

    @Override
    public void release(float x, float y) {
        // The release point is drawn as the final line; nothing else happens on release.
        drag(x, y);
    }

    @Override
    public boolean changesMade() {
        return pixelsChanged > 0;
    }

    @Override
    public boolean haveOptionsWorkspace() {
        return optionsWorkspace != null;
    }

    @Override
    public Workspace getOptionsWorkspace() {
        return optionsWorkspace;
    }

    @Override
    public void abort() {
    }

    @Override
    public String getName() {
        return "等距线工具";
    }

    public enum Start {
        偶数模式("偶数模式"),
        奇数模式("奇数模式"),
        扩展模式("扩展模式");

        String desc;

        Start(String desc) {
            this.desc = desc;
        }

        @Override
        public String toString() {
            return desc;
        }
    }
}
