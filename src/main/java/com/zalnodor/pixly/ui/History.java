/*
 * Shows the undo history as a scrollable side panel: a starting-point row followed by one row per
 * step from pixly.mementoManager, with the current position highlighted and later steps greyed.
 * When minimized it collapses to a small tab at the bottom of the screen that a tap expands, and a
 * tap on the title band minimizes it again. recalcSize lays out the list area, scissor box and
 * tab, then calls calculateScrollLength, which needs area already set. Releasing a touch inside
 * the list rolls the manager to the tapped row, and each touch and scroll handler first checks
 * isShowing.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.utils.Array;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.MementoManager;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;

public class History extends Panel {

    public History(Pixly pixly) {
        super(true);
        // Takes a third of the width and the full height; the panel starts minimized but showing.
        this.percentage = new Rectangle(0, 0, 1f / 3f, 1f);
        this.offset = new Rectangle(0, 0, Util.dp8, 0);
        this.tb.title = "历史";
        this.pixly = pixly;
        this.minimized = true;
        this.showing = true;
        this.modal = false;
        scissors = new Rectangle();
        area = new Rectangle();
        scrollBar = new ScrollBar(area);
        scrollBar.orientation = ScrollBar.Orientation.垂直;
    }

    @Override
    public void recalcSize() {
        super.recalcSize();
        // The list area starts dp16 + dp48 above the panel bottom and ends below the title bar;
        // both the scroll bar and the scissor box read it, so it must be set before
        // calculateScrollLength and calculateScissors run.
        area.y = rect.y + Util.dp16 + Util.dp48;
        area.height = rect.height - area.y - Util.dialogTitleBarHeight - Util.dp8 + Util.uniLine;
        area.x = rect.x;
        area.width = rect.width - Util.dp4;
        calculateScrollLength();
        // Converts area into screen scissor coordinates through the UI camera once per layout, so
        // draw can clip rows with the stored result.
        ScissorStack.calculateScissors(pixly.uicam, 0,0,pixly.uicam.viewportWidth, pixly.uicam.viewportHeight, pixly.batch.getTransformMatrix(), area, scissors);

        FontUtil.tmpGlyphs.setText(FontUtil.dialogFont, tb.title);
        float width = Math.round(FontUtil.tmpGlyphs.width + Util.dp16);
        FontUtil.tmpGlyphs.setText(FontUtil.dialogFont, "时间轴");
        float anotherWidth = Math.round(FontUtil.tmpGlyphs.width + Util.dp16);

        // Places the tab so its right edge sits dp8 left of a centred tab sized for the second
        // label. With screen width 1000, other width 80, own width 60 and dp8 8, x is 500 - 40 -
        // 60 - 8 = 392 and the right edge is 452.
        minimizedForm.set(Math.round(Gdx.graphics.getWidth() * 0.5f - anotherWidth * 0.5f - width - Util.dp8), 0, width, Util.dialogTitleBarHeight);
    }

    @Override
    public void draw(SpriteBatch batch, ShapeRenderer renderer) {
        if (!isShowing()) {
            return;
        }
        if (minimized) {
            batch.begin();
            // The 9-patch starts dp8 below the tab's y of 0, so its lower part falls off the
            // bottom of the screen.
            SimpleButton.draw9Patch(batch, minimizedForm.x, minimizedForm.y - Util.dp8, minimizedForm.width, minimizedForm.height + Util.dp8);
            FontUtil.dialogFont.setColor(Color.BLACK);
            FontUtil.dialogFont.draw(batch, tb.title, minimizedForm.x + Util.dp8, minimizedForm.y + minimizedForm.height * 0.5f + FontUtil.dialogFont.getCapHeight() * 0.5f);
            batch.end();
            return;
        } else {
            // The scroll bar is updated before anything below reads scrolled for this frame.
            scrollBar.update();
        }
        super.draw(batch, renderer);
        float itemHeight = Util.dp48 + Util.dp8;
        ScissorStack.pushScissors(scissors);
        renderer.setColor(0.7f, 0.75f, 0.8f, 1.0f);
        renderer.begin(ShapeRenderer.ShapeType.Filled);
        int currentPosition = pixly.mementoManager.getPosition();
        // Row r spans upward from top - (r + 1) * itemHeight, where top includes scrolled; row 0
        // is the starting point and row k + 1 holds step k, so position p highlights row p.
        renderer.rect(rect.x + Util.dp2, scrollBar.scrolled + Gdx.graphics.getHeight() - Util.dialogTitleBarHeight - Util.dp8 - (currentPosition + 1) * itemHeight, rect.width - Util.dp4, itemHeight);
        renderer.end();
        FontUtil.dialogFont.setColor(Color.BLACK);
        batch.begin();
        // The starting-point label sits in row 0 and is skipped once scrolling has moved a full
        // row past it.
        if (scrollBar.scrolled < itemHeight) {
            FontUtil.dialogFont.draw(batch, "●起始点", rect.x + Util.dp8, scrollBar.scrolled + Gdx.graphics.getHeight() - Util.dialogTitleBarHeight - Util.dp8);
        }
        Array<MementoManager.Step> stepsArray = pixly.mementoManager.getSteps();
        // Only steps whose rows can meet the visible area are drawn, plus one extra row above.
        // With itemHeight 56, scrolled 120 and availableSize 300, min is 2 - 1 = 1 and max is 420
        // / 56 = 7, so steps 1 to 6 are drawn.
        int min = Math.max(0, (int) (scrollBar.scrolled / itemHeight) - 1);
        int max = Math.min(stepsArray.size, (int) ((scrollBar.scrolled + scrollBar.availableSize) / itemHeight));
        for (int i = min; i < max; i++) {
            // Steps at or after the current position are greyed; the colour is not reset inside
            // the loop, so every later step stays grey until the black reset after it.
            if (i >= currentPosition) {
                FontUtil.dialogFont.setColor(Color.GRAY);
            }
            MementoManager.Step s = stepsArray.get(i);
            FontUtil.dialogFont.draw(batch, s.name, rect.x + Util.dp16 + Util.dp48, scrollBar.scrolled + Gdx.graphics.getHeight() - Util.dialogTitleBarHeight - Util.dp8 - (i + 1) * itemHeight - Util.dp24 + FontUtil.dialogFontHalfCap - Util.dp4);
            if (s.icon != null) {
                // The icon's bottom edge lies dp4 above the lower edge of the step's row i + 1.
                batch.draw(s.icon, rect.x + Util.dp8, scrollBar.scrolled + Gdx.graphics.getHeight() - Util.dialogTitleBarHeight - Util.dp4 - (i + 2) * itemHeight, Util.dp48, Util.dp48);
            }
        }
        batch.end();
        FontUtil.dialogFont.setColor(Color.BLACK);
        ScissorStack.popScissors();
        scrollBar.draw(renderer, batch);
    }

    ScrollBar scrollBar;
    private boolean minimized;
    boolean showing;
    Pixly pixly;

    public boolean isMinimized() {
        return minimized;
    }

    /**
     * Sets the scrollable length to one row per step plus the starting-point row, then clamps
     * scrolled so the current row stays in view.
     */
    public void calculateScrollLength() {
        float itemHeight = Util.dp48 + Util.dp8;
        float scrollLength = (1 + pixly.mementoManager.getSteps().size) * itemHeight;
        float available = area.height;
        scrollBar.setSizes(available, scrollLength);
        int currentPosition = pixly.mementoManager.getPosition();
        // scrolled is capped at p - 1 rows, then raised to at least p + 2 rows minus the visible
        // height, so the lower bound wins if they cross. With itemHeight 56, p 5 and available
        // 300, the range is 92 to 224: 0 becomes 92 and 400 becomes 224.
        scrollBar.scrolled = Math.max((currentPosition + 2) * itemHeight - available, Math.min((currentPosition - 1) * itemHeight, scrollBar.scrolled));
    }

    public void setMinimized(boolean b) {
        minimized = b;
        Gdx.app.debug("历史","minimized `" + b + "`");
    }

    public boolean isShowing() {
        // Visible only in landscape with no current workspace, when showing is set, colorEditing
        // equals -2, and the layer and animation editors are each hidden or minimized.
        return (Util.getCurrentDeviceOrientation() == Input.Orientation.Landscape && pixly.currentWorkspace == null) && showing && pixly.colorDialog.colorEditing == -2 && (!pixly.layerEditor.getShowing() || pixly.layerEditor.isMinimized()) && (!pixly.animationEditor.getShowing() || pixly.animationEditor.isMinimized());
    }

    public boolean getShowing() {
        return showing;
    }

    public void setShowing(boolean b) {
        showing = b;
    }

    Rectangle minimizedForm = new Rectangle();

    Rectangle scissors;
    Rectangle area;

    @Override
    public boolean touchDown(int screenX, int inScreenY, int pointer, int button) {
        if (!isShowing()) {
            return false;
        }
        // Touch y grows downward while rect and minimizedForm use a bottom-up y, so y is flipped.
        float screenY = Gdx.graphics.getHeight() - inScreenY;
        if (minimized) {
            if (minimizedForm.contains(screenX, screenY)) {
                setMinimized(false);
                return true;
            } else {
                return false;
            }
        } else {
            if ((screenX <= rect.x + rect.width && (screenY >= rect.y && screenY <= rect.y + rect.height))) {
                // The scroll bar gets the unflipped y, the same form it receives in touchUp and
                // touchDragged.
                scrollBar.touchDown(screenX,inScreenY,pointer,button);
                // A tap in the band one title bar tall just below rect.height minimizes the panel.
                if (screenY <= rect.height && screenY >= rect.height - Util.dialogTitleBarHeight) {
                    setMinimized(true);
                    return true;
                }
                // Touches inside the panel are consumed, except in a bottom-left corner at most
                // dp48 + dp8 * 2 high and dp48 * 2 + dp8 * 2.5 wide, where this returns false.
                return !(screenY <= Util.dp48 + Util.dp8 * 2) || !(screenX <= Util.dp48 * 2 + Util.dp8*2.5f);
            } else {
                return false;
            }

        }
    }

    @Override
    public boolean touchUp(int screenX, int inScreenY, int pointer, int button) {
        if (minimized || !isShowing()) return false;
        if(scrollBar.touchUp(screenX,inScreenY,pointer,button)){
            // When the scroll bar handles the release and reports upFound, the release selects no
            // row.
            if(scrollBar.upFound) return true;
        }

        float screenY = Gdx.graphics.getHeight() - inScreenY;
        if(area.contains(screenX,screenY)){
            float itemHeight = Util.dp48 + Util.dp8;
            // Row index counted down from the list top that draw uses, including scroll. The int
            // cast truncates toward zero, which for these negative offsets gives the row. With top
            // 800, scrolled 0 and itemHeight 56, y 750 gives row 0 and y 700 gives row 1.
            float fi = ((int) ((screenY - scrollBar.scrolled - (Gdx.graphics.getHeight() - Util.dialogTitleBarHeight - Util.dp8)) / itemHeight)) * -1;
            Array<MementoManager.Step> steps = pixly.mementoManager.getSteps();
            // fi may equal steps.size because row 0 is the starting point, so rows 0 to size map
            // directly to positions 0 to size, matching the highlight in draw.
            if(fi>=0 && fi<=steps.size){
                pixly.mementoManager.rollToPosition((int) fi);
            }
        }
        return super.touchUp(screenX,inScreenY,pointer,button);
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if(minimized || !isShowing()) return false;
        if(scrollBar.touchDragged(screenX,screenY,pointer)){
            return true;
        }
        return super.touchDragged(screenX,screenY,pointer);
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
    public boolean scrolled(float amountX, float amount) {
        if(!isShowing()) return false;
        // Wheel input goes to the scroll bar whenever the panel is showing, since isShowing does
        // not check minimized.
        return scrollBar.scrolled(amountX, amount);
    }

}
