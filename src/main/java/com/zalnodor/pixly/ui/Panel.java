/*
 * Base panel that draws a frame from a shared texture region and passes input to its child widgets
 * through the inherited multiplex methods. An input method returns true when its multiplex call
 * does, for touch down and up also when the point is inside the panel, and always when the panel
 * is modal, so nothing behind a modal panel gets input. done marks the panel as finished; back or
 * escape sets it, and so can subclasses. tex, texRegX and texRegY are static and must be set
 * before any panel draws.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.zalnodor.pixly.Util;

public class Panel extends Widget implements InputProcessor {
    public static TextureRegion tex;
    public static int texRegX, texRegY;

    /**
     * When true, every input handler reports the event as handled.
     */
    boolean modal = false;
    public boolean done = false;
    /**
     * BACK and ESCAPE end the panel in keyDown only while this is true.
     */
    boolean focused = true;
    public Titlebar tb = null;
    /**
     * Child region below the titlebar; only the boolean constructor creates it, when asked for a
     * titlebar.
     */
    public Widget usable;

    public Panel(float width, float height, boolean hasTitlebar) {
        calcSize(width, height);
        if (hasTitlebar) tb = add(new Titlebar(), BOTTOM_PRIORITY);
    }

    /**
     * Centers the rectangle on the screen, so a 200-wide panel on an 800-wide screen gets x = 300;
     * children are then laid out again from the new rect.
     */
    protected void calcSize(float width, float height) {
        rect.height = height;
        rect.width = width;

        rect.x = (Gdx.graphics.getWidth() - rect.width) * 0.5f;
        rect.y = (Gdx.graphics.getHeight() - rect.height) * 0.5f;

        recalcChildren();
    }

    public Panel(boolean hasTitleBarAndNoUseless) {
        if (hasTitleBarAndNoUseless) {
            tb = add(new Titlebar(), BOTTOM_PRIORITY);
            // usable takes away the titlebar's offset height, leaving children the space under the
            // titlebar.
            usable = add(new Widget(new Rectangle(0, 0, 1, 1),
                    new Rectangle(0, 0, 0, -tb.offset.height)), MIDDLE_PRIORITY);
        }
    }

    public Panel() {

    }

    @Override
    public void draw(SpriteBatch batch, ShapeRenderer renderer) {
        batch.begin();
        if (tb == null) drawNoTitle(batch, rect.x, rect.y, rect.width, rect.height);
        else drawWithTitle(batch, rect.x, rect.y, rect.width, rect.height);
        drawChildren(batch, renderer, DrawingType.Sprites);
        batch.end();
    }

    /**
     * Draws only the bottom corners, bottom edge, sides and center; the sides and center stop
     * dialogTitleBarHeight + dp4 below the top, leaving that band to the titlebar.
     */
    public static void drawWithTitle(SpriteBatch batch, float rectX, float rectY, float rectW, float rectH) {
        // Source coordinates are texels in the texture: each 4 x 4 corner is scaled up to dp8, and
        // the sides and center stretch strips starting at row texRegY + 10.
        batch.draw(tex.getTexture(), rectX, rectY, Util.dp8, Util.dp8, texRegX, texRegY + 12, 4, 4, false, false);
        batch.draw(tex.getTexture(), rectX + rectW - Util.dp8, rectY, Util.dp8, Util.dp8, texRegX + 12, texRegY + 12, 4, 4, false, false);

        batch.draw(tex.getTexture(), rectX + Util.dp8, rectY, rectW - Util.dp16, Util.dp8, texRegX + 4, texRegY + 12, 8, 4, false, false);
        batch.draw(tex.getTexture(), rectX, rectY + Util.dp8, Util.dp8, rectH - Util.dialogTitleBarHeight - Util.dp8 - Util.dp4, texRegX, texRegY + 10, 4, 1, false, false);
        batch.draw(tex.getTexture(), rectX + rectW - Util.dp8, rectY + Util.dp8, Util.dp8, rectH - Util.dialogTitleBarHeight - Util.dp8 - Util.dp4, texRegX + 12, texRegY + 10, 4, 1, false, false);
        batch.draw(tex.getTexture(), rectX + Util.dp8, rectY + Util.dp8, rectW - Util.dp16, rectH - Util.dialogTitleBarHeight - Util.dp8 - Util.dp4, texRegX + 4, texRegY + 10, 4, 4, false, false);
    }

    public static void drawNoTitle(SpriteBatch batch, float rectX, float rectY, float rectW, float rectH) {
        batch.draw(tex.getTexture(), rectX, rectY, Util.dp8, Util.dp8, texRegX, texRegY + 12, 4, 4, false, false);
        batch.draw(tex.getTexture(), rectX + rectW - Util.dp8, rectY, Util.dp8, Util.dp8, texRegX + 12, texRegY + 12, 4, 4, false, false);
        // The top corners reuse the bottom corner texels flipped vertically, and the top edge
        // below does the same.
        batch.draw(tex.getTexture(), rectX, rectY + rectH - Util.dp8, Util.dp8, Util.dp8, texRegX, texRegY + 12, 4, 4, false, true);
        batch.draw(tex.getTexture(), rectX + rectW - Util.dp8, rectY + rectH - Util.dp8, Util.dp8, Util.dp8, texRegX + 12, texRegY + 12, 4, 4, false, true);

        batch.draw(tex.getTexture(), rectX + Util.dp8, rectY, rectW - Util.dp16, Util.dp8, texRegX + 4, texRegY + 12, 8, 4, false, false);
        batch.draw(tex.getTexture(), rectX + Util.dp8, rectY + rectH - Util.dp8, rectW - Util.dp16, Util.dp8, texRegX + 4, texRegY + 12, 8, 4, false, true);

        // Sides stretch a 4 x 1 texel strip over the panel height minus both corners.
        batch.draw(tex.getTexture(), rectX, rectY + Util.dp8, Util.dp8, rectH - Util.dp16, texRegX, texRegY + 10, 4, 1, false, false);
        batch.draw(tex.getTexture(), rectX + rectW - Util.dp8, rectY + Util.dp8, Util.dp8, rectH - Util.dp16, texRegX + 12, texRegY + 10, 4, 1, false, false);

        batch.draw(tex.getTexture(), rectX + Util.dp8, rectY + Util.dp8, rectW - Util.dp16, rectH - Util.dp16, texRegX + 4, texRegY + 10, 4, 4, false, false);
    }

    void backPressed() {
        done = true;
    }

    @Override
    public boolean keyDown(int keycode) {
        if (focused) {
            // BACK or ESCAPE is consumed here and never reaches the children.
            if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
                backPressed();
                return true;
            }
        }
        return multiplexKeyDown(keycode) || modal;
    }

    @Override
    public boolean keyUp(int keycode) {
        return multiplexKeyUp(keycode) || modal;
    }

    @Override
    public boolean keyTyped(char character) {
        return multiplexKeyTyped(character) || modal;
    }

    /**
     * Flips the y-down screen y to y-up before testing; points on the edges count as inside.
     */
    public boolean isTouchingMe(int screenX, int screenY) {
        float windowY = Gdx.graphics.getHeight() - screenY;
        return (screenX >= rect.x && screenX <= rect.x + rect.width && windowY >= rect.y && windowY <= rect.y + rect.height);
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Children first, then any touch inside the panel, then modal.
        return multiplexTouchDown(screenX, screenY, pointer, button) || isTouchingMe(screenX, screenY) || modal;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return multiplexTouchUp(screenX, screenY, pointer, button) || isTouchingMe(screenX, screenY) || modal;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        // Unlike touch down and up, drags, mouse moves and scrolls are not bounds-checked, so they
        // are consumed only by a child or when modal.
        return multiplexTouchDragged(screenX, screenY, pointer) || modal;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return multiplexMouseMoved(screenX, screenY) || modal;
    }

    @Override
    public boolean scrolled(float amountX, float amount) {
        return multiplexScrolled(amountX, amount) || modal;
    }

    @Override
    public DrawingType getDrawingType() {
        return DrawingType.Standalone;
    }

    /**
     * Does nothing in Panel; subclasses can override it.
     */
    public void onRemoving() {
    }
}
