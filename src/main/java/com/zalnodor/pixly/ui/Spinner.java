/*
 * A generic drop-down selector drawn with ShapeRenderer and SpriteBatch and driven by libGDX input
 * events. A touch on the closed control runs setupChoosen, which sizes and places cbounds and sets
 * up the scroll bar, then opens the list. A touch released inside the list turns its height into a
 * row index, stores that item in choosen and reports the change to callback. draw stores the
 * offsets that drawText, drawLines and drawFilleds add to every position, so those helpers depend
 * on draw having run first. Hit-tests use rect and cbounds without those offsets.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.utils.Array;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;

/**
 * Drop-down list. rect is the closed control, one row tall. While open, the list fills cbounds
 * just below it (above it when there is no room below) and the widget is raised to TOP_PRIORITY.
 */
public class Spinner<T> extends Widget implements InputProcessor {
    public Pixly pixly;
    public Array<T> items;
    public T choosen;
    public boolean choosing = false;
    /**
     * Rows of list height used when maxSize is 0; a value of 0 here becomes 4.5 on the first
     * setupChoosen.
     */
    public float maxItemsShowing;
    /**
     * Cap on the open list's height in pixels; 0 means the cap comes from maxItemsShowing.
     */
    public float maxSize;
    public Callback<T> callback;

    /**
     * Priority saved by setChoosing(true) and restored when the list closes.
     */
    int previousPriority = MIDDLE_PRIORITY;
    Rectangle cbounds;
    ScrollBar scrollBar;
    Rectangle scissors = new Rectangle();
    /**
     * cbounds moved by the current draw offsets; the item rows are clipped to this area.
     */
    Rectangle sbounds = new Rectangle();
    /**
     * Offsets from the last draw call, added to every drawn position.
     */
    private float offx = 0;
    private float offy = 0;

    public Spinner(Pixly pixly, Array<T> items, T choosen, float x, float y, float width) {
        this.pixly = pixly;
        this.items = items;
        this.choosen = choosen;
        // The control is always one dp40 row tall; setBounds and recalcSize set that height again.
        this.rect = new Rectangle(x, y, width, Util.dp40);
        this.cbounds = new Rectangle();
        this.scrollBar = new ScrollBar(cbounds);
    }

    @Override
    public void recalcSize() {
        super.recalcSize();
        rect.height = Util.dp40;
        // The list's place depends on rect and the parent scroll area, so it is worked out again
        // after layout, and the scroll bar's area is then copied from it.
        setupChoosen();
        scrollBar.area.set(cbounds);
    }

    public void setBounds(float x, float y, float width) {
        rect.set(x, y, width, Util.dp40);
    }

    /**
     * Opening raises the widget to TOP_PRIORITY so it draws and takes input above its neighbours;
     * closing restores the saved priority.
     */
    public void setChoosing(boolean choosing) {
        this.choosing = choosing;
        if (choosing) {
            previousPriority = getPriority();
            setPriority(Widget.TOP_PRIORITY);
        } else {
            setPriority(previousPriority);
        }
    }

    public void setupChoosen() {
        // This local shadows the field, so a field value of 0 stays 0 and the cap is worked out
        // again on every call. With a 40 px row and 4.5 rows the cap is 180; 10 items give
        // min(400, 180) = 180, and 3 items give 120.
        float maxSize = this.maxSize;
        float width = 0;
        if (maxSize == 0) {
            if (maxItemsShowing == 0) {
                maxItemsShowing = 4.5f;
            }
            maxSize = maxItemsShowing * rect.height;
        }

        for (int i = 0; i < items.size; i++) {
            FontUtil.tmpGlyphs.setText(FontUtil.dialogFont, items.get(i).toString());
            width = Math.max(width, FontUtil.tmpGlyphs.width);
        }
        // The width comes from the widest item text plus dp24 padding, not from rect.width.
        cbounds.width = width + Util.dp24;
        float height = Math.min(rect.height * items.size, maxSize);

        // The list's top edge sits at rect.y, so it opens downward from the control; with no room
        // below (the screen's bottom, or that of the scroll area it is in) it opens upward.
        cbounds.set(rect.x, rect.y - height, cbounds.width, height);
        // Inside a ScrollBar the lowest allowed edge is that area's y less its scrolled amount;
        // otherwise it is the screen bottom at 0.
        float bottom = parent instanceof ScrollBar ? ((ScrollBar) parent).area.y - ((ScrollBar) parent).scrolled : 0;
        if (cbounds.y < bottom) cbounds.y = rect.y + rect.height;

        // Keeps the right edge dp8 inside the screen width by moving the list left.
        if (cbounds.x + cbounds.width > Gdx.graphics.getWidth() - Util.dp8) {
            cbounds.x = Gdx.graphics.getWidth() - Util.dp8 - cbounds.width;
        }

        float scrollHeight = items.size * rect.height;
        // The visible height and the full content height are passed, so scrolling only comes into
        // play when the items exceed the cap.
        scrollBar.setSizes(height, scrollHeight);

        sbounds.set(cbounds);
        sbounds.x += offx;
        sbounds.y += offy;
    }

    /**
     * The chosen value is drawn centred vertically: half the row plus half the cap height gives
     * the baseline.
     */
    public void drawText(SpriteBatch batch) {
        if (choosen != null) {
            FontUtil.dialogFont.draw(batch, choosen.toString(), rect.x + Util.dp8 + offx,
                    offy + rect.y + (rect.height + FontUtil.dialogFont.getCapHeight()) * 0.5f);
        }
        if (choosing) {
            // Flushing before the scissor is pushed keeps text already queued from being clipped
            // to the list.
            batch.flush();
            ScissorStack.calculateScissors(pixly.uicam, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(),
                    pixly.batch.getTransformMatrix(),
                    sbounds, scissors);
            // pushScissors returns false for an empty area, and then no rows are drawn.
            if (ScissorStack.pushScissors(scissors)) {
                // Row i sits (i + 1) rows below the list's top, raised by the scroll amount.
                for (int i = 0; i < items.size; i++) {
                    FontUtil.dialogFont.draw(batch, items.get(i).toString(),
                            cbounds.x + Util.dp8 + offx,
                            offy + cbounds.y + cbounds.height + (rect.height + FontUtil.dialogFont.getCapHeight()) * 0.5f - rect.height * (i + 1) + scrollBar.scrolled);
                }
                // Rows must be flushed while the scissor is still active, or they would draw
                // unclipped after the pop.
                batch.flush();
                ScissorStack.popScissors();
            }
        }
    }

    public void drawLines(ShapeRenderer shapeDrawer) {
        shapeDrawer.setColor(Util.buttonColor);
        shapeDrawer.line(rect.x + offx, rect.y + offy, rect.width + rect.x + offx, rect.y + offy);
    }

    /**
     * Draws a right triangle in the control's lower right corner with legs of 0.375 row heights,
     * 15 px for a 40 px row.
     */
    public void drawFilleds(ShapeRenderer shapeDrawer) {
        shapeDrawer.setColor(Util.buttonColor);
        float a = rect.height * 0.5f;
        float s = a * 0.75f;
        shapeDrawer.triangle(
                rect.x + rect.width + offx,
                rect.y + s + offy,
                rect.x + rect.width - s + offx,
                rect.y + offy,
                rect.x + rect.width + offx,
                rect.y + offy
        );
    }

    public void draw(ShapeRenderer shapeDrawer, SpriteBatch batch) {
        draw(batch, shapeDrawer, 0, 0);
    }

    @Override
    public DrawingType getDrawingType() {
        return DrawingType.Standalone;
    }

    /**
     * The offsets are stored before any drawing, because every helper reads them.
     */
    public void draw(SpriteBatch batch, ShapeRenderer shapeDrawer, float offx, float offy) {
        if (!visible) return;

        this.offx = offx;
        this.offy = offy;

        // Runs once per frame, before the list is drawn at the bar's current scroll position.
        scrollBar.update();

        // Draw fillables
        // ShapeRenderer and SpriteBatch each begin and end here, so no two are active at once.
        // Later passes draw over earlier ones.
        shapeDrawer.begin(ShapeRenderer.ShapeType.Filled);
        drawFilleds(shapeDrawer);
        shapeDrawer.end();

        // Draw choose panel
        if (choosing) {
            batch.begin();
            Panel.drawNoTitle(batch, cbounds.x + offx, cbounds.y + offy, cbounds.width, cbounds.height);
            batch.end();
            scrollBar.draw(shapeDrawer, batch, offx, offy);
        }

        // Draw lines.
        shapeDrawer.begin(ShapeRenderer.ShapeType.Line);
        drawLines(shapeDrawer);
        shapeDrawer.end();

        // Draw text
        batch.begin();
        drawText(batch);
        batch.end();
    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    /**
     * screenY counts down from the top, while rect uses y upward, so it is flipped against the
     * screen height.
     */
    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (!visible) {
            return false;
        }
        if (!choosing) {
            float y = Gdx.graphics.getHeight() - screenY;
            if (rect.contains(screenX, y)) {
                // The list is placed again just before it opens, so it reflects the current items
                // and position.
                setupChoosen();
                setChoosing(true);
                return true;
            }
            return false;
        } else {
            float y = Gdx.graphics.getHeight() - screenY;
            if (rect.contains(screenX, y)) {
                setChoosing(false);
                return true;
            } else {
                // The scroll bar gets the touch before the list area so that dragging it does not
                // count as a pick.
                if (scrollBar.touchDown(screenX, screenY, pointer, button)) {
                    return true;
                }
                if (cbounds.contains(screenX, y)) {
                    // A touch inside the list is consumed here; the choice is made on touchUp.
                    return true;
                } else {
                    // A touch outside closes the list but returns false, so other widgets can
                    // still handle it.
                    setChoosing(false);
                    return false;
                }
            }
        }
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (!choosing || !visible) return false;

        return scrollBar.touchDragged(screenX, screenY, pointer);
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (!choosing || !visible) return false;
        if (scrollBar.touchUp(screenX, screenY, pointer, button)) {
            return true;
        }
        float y = Gdx.graphics.getHeight() - screenY;
        if (cbounds.contains(screenX, y)) {
            // Rows counted down from the list's top. With the top at 500, height 40 and scrolled 0:
            // y 470 gives 0.75, item 0; y 430 gives 1.75, item 1.
            int index = (int) ((y - cbounds.y - cbounds.height - scrollBar.scrolled) / -rect.height);
            // The list closes before the index is checked, so a row outside the item range also
            // closes it.
            setChoosing(false);
            if (index >= 0 && index < items.size) {
                T prev = choosen;
                choosen = items.get(index);
                if (callback != null) {
                    callback.onChange(prev, choosen);
                }
                return true;
            } else {
                // A row past the last item is logged and the touch is still consumed.
                Gdx.app.error("Spinner", "choosen index got out of bounds.");
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amount) {
        // Scroll events are passed on even when the list is closed.
        return scrollBar.scrolled(amountX, amount);
    }

    @Override
    public void draw(SpriteBatch batch, ShapeRenderer shapeDrawer) {
        draw(batch, shapeDrawer, 0, 0);
    }

    /**
     * Receives the previous value, which can be null, and the new one.
     */
    public static abstract class Callback<T> {
        public abstract void onChange(T valueOld, T valueNew);
    }
};
