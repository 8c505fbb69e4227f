/*
 * Two icon buttons, placed near the right edge of the screen, that switch between pan mode and
 * zoom mode; at most one can be selected at a time. Other code reads the mode through isPanning
 * and isZooming and clears both with cancelAll. Drawing and the three touch handlers reach the
 * base widget only when no workspace is open and colorDialog.colorEditing is at most -2. Otherwise
 * the buttons are hidden and leave touches unconsumed. recalcSize moves the group left of an open,
 * unminimized layer editor. It also lifts the group by a fixed margin in landscape, or to just
 * above the memento manager in portrait.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;

public class ZoomPanButtons extends Widget {
    private final Pixly pixly;
    /**
     * The selected flags of these two buttons are the whole mode state.
     */
    private final ImageButton panSB, zoomSB;

    public boolean isPanning() {
        return panSB.selected;
    }

    public boolean isZooming() {
        return zoomSB.selected;
    }

    public void cancelAll() {
        panSB.selected = false;
        zoomSB.selected = false;
    }

    @Override
    public void draw(SpriteBatch batch, ShapeRenderer renderer) {
        // The same guard appears in draw and in all three touch handlers, so hidden buttons also
        // ignore input; change them together.
        if(pixly.currentWorkspace == null && pixly.colorDialog.colorEditing <= -2)
            super.draw(batch, renderer);
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if(pixly.currentWorkspace == null && pixly.colorDialog.colorEditing <= -2)
            return super.touchDown(screenX, screenY, pointer, button);
        // Returning false lets the touch reach other handlers.
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if(pixly.currentWorkspace == null && pixly.colorDialog.colorEditing <= -2)
            return super.touchUp(screenX, screenY, pointer, button);
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if(pixly.currentWorkspace == null && pixly.colorDialog.colorEditing <= -2)
            return super.touchDragged(screenX, screenY, pointer);
        return false;
    }

    public ZoomPanButtons(Pixly pixly) {
        // The x and y of the second rectangle match what recalcSize assigns to offset in landscape
        // with no layer editor showing; recalcSize overwrites both.
        super(
                new Rectangle(1, 0, 0, 0),
                new Rectangle(-Util.dp36 - Util.dp8, Util.dp8 * 2 + Util.dp48, Util.dp36, Util.dp36)
        );

        this.pixly = pixly;

        // Pan sits at child x offset 0 and zoom at -dp36 - dp8, so zoom is one button width plus a
        // dp8 gap to its left.
        panSB = add(new ImageButton(pixly.atlases.get("预览").get("pan"),
                new Rectangle(0, 0, 1, 1), new Rectangle(0, 0, 0, 0)));

        panSB.drawButton = true;
        // Built-in toggling is off; the callbacks below manage selected themselves.
        panSB.toggleable = false;
        panSB.imageWidth = (int) Util.dp32;
        panSB.imageHeight = (int) Util.dp32;
        panSB.callback = new ImageButton.Callback() {
            @Override
            public void trigger() {
                // Tapping the selected button clears it, and selecting one clears the other, so
                // both can be false but never both true.
                if (panSB.selected) {
                    panSB.selected = false;
                } else {
                    panSB.selected = true;
                    zoomSB.selected = false;
                }
            }
        };

        zoomSB = add(new ImageButton(pixly.atlases.get("预览").get("magnifier"),
                new Rectangle(0, 0, 1, 1), new Rectangle(-Util.dp36 - Util.dp8, 0, 0, 0)));

        zoomSB.drawButton = true;
        zoomSB.toggleable = false;
        // The zoom icon is drawn at dp24, smaller than the pan icon at dp32.
        zoomSB.imageWidth = (int) Util.dp24;
        zoomSB.imageHeight = (int) Util.dp24;
        zoomSB.callback = new ImageButton.Callback() {
            @Override
            public void trigger() {
                if (zoomSB.selected) {
                    zoomSB.selected = false;
                } else {
                    zoomSB.selected = true;
                    panSB.selected = false;
                }
            }
        };
    }

    @Override
    public DrawingType getDrawingType() {
        return DrawingType.Sprites;
    }

    @Override
    public void recalcSize() {
        // For example, an open layer editor 300 wide gives offset.x = -300 - dp36 - dp8, which
        // keeps the buttons to the left of that panel.
        if(pixly.layerEditor != null && pixly.layerEditor.isShowing() && !pixly.layerEditor.isMinimized())
            offset.x = -pixly.layerEditor.rect.width - Util.dp36 - Util.dp8;
        else
            offset.x = -Util.dp36 - Util.dp8;

        // In landscape the buttons sit at a fixed dp8 * 2 + dp48 height; in portrait they sit dp8
        // above the memento manager's top.
        if(Util.getCurrentDeviceOrientation() == Input.Orientation.Landscape)
            offset.y = Util.dp8 * 2 + Util.dp48;
        else
            offset.y = pixly.mementoManager.getTop() + Util.dp8;

        super.recalcSize();
    }
}
