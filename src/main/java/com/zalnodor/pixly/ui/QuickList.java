/*
 * A scrollable drop-down of text items that reports the chosen index to a callback and then
 * closes. setupChoosen sizes the list to at most five visible rows, clamps it onto the screen,
 * configures the scroll bar and precomputes a scissor rectangle. draw clips the items to that
 * rectangle and offsets them by the scroll amount. Touch and scroll events go to the scroll bar
 * first; a tap inside the list picks a row, while a touch outside reports -1. quickShow
 * repositions the list, rebuilds the layout and inserts it at the front of pixly.panels.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;

public class QuickList extends Panel {
    public String[] items;
    /**
     * The visible list area on screen; rect keeps the anchor position and the height of one row.
     */
    Rectangle cbounds;
    public QuickListCallback callback;
    Rectangle scissors = new Rectangle();
    ScrollBar scrollBar;
    public Pixly pixly;

    public boolean invert = false;

    /**
     * Number of visible rows, capped at five.
     */
    float max;

    public QuickList(Pixly pixly, String[] items, QuickListCallback callback,
    		float x, float y, float w) {
        this.pixly = pixly;
        this.items = items;
        this.callback = callback;

        // rect.height is the height of a single row, not of the whole list.
        rect.height = Util.dp40;
        rect.width = w;
        rect.x = x;
        rect.y = y;

        cbounds = new Rectangle();

        scrollBar = add(new ScrollBar(cbounds, 0, 0), Widget.MIDDLE_PRIORITY);

        setupChoosen();
    }

    public void setupChoosen() {
        // A width of zero or less means auto-size, giving the widest item's width times Util.phi.
        if (rect.width <= 0) {
            float max = 0;
            for (int i = 0; i < items.length; ++i) {
                FontUtil.tmpGlyphs.setText(FontUtil.dialogFont, items[i]);
                max = Math.max(max, FontUtil.tmpGlyphs.width);
            }
            rect.width = max * Util.phi;
        }

        max = Math.min(items.length, 5);
        float visible = rect.height * max;
        // With invert set the list extends down from rect.y, otherwise up; for example, 8 items
        // give max 5, so the view is 5 rows tall while the content is 8 rows.
        cbounds.set(rect.x, rect.y - (invert ? visible : 0), rect.width,
                visible);

        // The bottom is clamped first and then the top, so a list taller than the screen ends up
        // placed by the top check.
        if (cbounds.y < 0)
            cbounds.y = 0;

        if (cbounds.y + cbounds.height > Gdx.graphics.getHeight()) {
            cbounds.y = Gdx.graphics.getHeight() - cbounds.height;
        }

        if (cbounds.x + cbounds.width > Gdx.graphics.getWidth() - Util.dp8) {
            cbounds.x = Gdx.graphics.getWidth() - Util.dp8 - cbounds.width;
        }

        float sz = rect.height * items.length;
        scrollBar.setSizes(visible, sz);
        // Scrolling resets to the top whenever the layout is rebuilt.
        scrollBar.scrolled = 0;

        // The scissor rectangle reflects uicam and the batch transform as they are at the time of
        // this call.
        ScissorStack.calculateScissors(pixly.uicam, 0, 0,
                Gdx.graphics.getWidth(), Gdx.graphics.getHeight(),
                pixly.batch.getTransformMatrix(), cbounds, scissors);
    }

    @Override
    public void draw(SpriteBatch batch, ShapeRenderer renderer) {
        scrollBar.update();

        batch.begin();
        Panel.drawNoTitle(batch, cbounds.x, cbounds.y, cbounds.width,
                cbounds.height);
        batch.end();

        // Items are clipped to cbounds, and popScissors runs only when the push succeeded, which
        // keeps the stack balanced.
        boolean pushed = ScissorStack.pushScissors(scissors);

        batch.begin();
        for (int i = 0; i < items.length; ++i) {
            // The baseline of row i lies i+1 row heights below the top of cbounds, raised by one
            // row and lowered by dp4, then shifted up by the scroll amount.
            FontUtil.dialogFont.draw(batch, items[i], cbounds.x + Util.dp8,
                    cbounds.y + cbounds.height + rect.height - Util.dp4
                            - rect.height * (i + 1) + scrollBar.scrolled);
        }
        batch.end();

        if (pushed)
            ScissorStack.popScissors();

        scrollBar.draw(renderer, batch);
    }

    @Override
    public boolean touchDown(int x, int y, int ptr, int btn) {
        float flippedY = Gdx.graphics.getHeight() - y;

        // must handle touchUp in case it was inside
        if (scrollBar.touchDown(x, y, ptr, btn))
            return true;

        // A touch outside closes the list and reports -1, but returns false so the touch is not
        // consumed.
        if (!cbounds.contains(x, flippedY)) {
            if (callback != null)
                callback.triggerChoose(-1);
            done = true;
            return false;
        }

        return true;
    }

    @Override
    public boolean touchDragged(int x, int y, int ptr) {
        if (scrollBar.touchDragged(x, y, ptr))
            return true;

        return false;
    }

    @Override
    public boolean touchUp(int x, int y, int ptr, int btn) {
        if (scrollBar.touchUp(x, y, ptr, btn))
            return true;

        y = Gdx.graphics.getHeight() - y;

        if (cbounds.contains(x, y)) {
            // Gives the row from the distance below the top plus the scroll; for example, with
            // 40-high rows, a tap 90 below the top at scroll 0 gives -90 / -40 = 2.25, which
            // truncates to row 2.
            int idx = (int) ((y - (cbounds.y + cbounds.height) - scrollBar.scrolled) / -rect.height);
            Gdx.app.log("choose", "index:" + idx);
            done = true;
            if (callback != null)
                callback.triggerChoose(idx);
            return true;
        }

        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amount) {
        if (scrollBar.scrolled(amountX, amount))
            return true;

        return false;
    }

    /**
     * Reuses the same instance: it repositions, rebuilds the layout, clears done and inserts the
     * list at index 0 of pixly.panels.
     */
    public void quickShow(float x, float y) {
        rect.x = x;
        rect.y = y;

        setupChoosen();

        done = false;
        pixly.panels.insert(0, this);
    }

    /**
     * Receives the chosen row index, or -1 when the list was dismissed by a touch outside it.
     */
    public static abstract class QuickListCallback {
        public abstract void triggerChoose(int choosen);
    }
}
