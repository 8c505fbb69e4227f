/*
 * Implements a right-edge layer panel that lists the current frame's layers as thumbnails, topmost
 * layer first, and lets the user add, remove, merge, reorder, hide and select layers. Touches in
 * the list area start an idle pointer whose row is stored in its userFloat; draw() turns a pointer
 * held for 500 ms into a drag, while touchDragged() turns a sideways move into a swipe-to-delete.
 * The fields hold, holding, holdingPlacing, idle, vScroll, hScrolling and the swipe offsets carry
 * that gesture state between touchDown, touchDragged, draw and touchUp. Collapsing or expanding
 * the panel also moves the mini view so the two do not overlap.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.TimeUtils;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Frame;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;

import static com.zalnodor.pixly.Util.*;

/**
 * Layer rows map to layers in reverse: display row i shows layer layerCount - 1 - i, found in
 * pixly.frames at currentFrame * layerCount + that layer.
 */
public class LayerEditor extends Panel {
    public Pixly pixly;
    TextureRegion plus, minus, prev, next, merge, enabled, disabled;
    private boolean minimized;
    private boolean showing;
    /**
     * Remembers whether expanding pushed the mini view left, so collapsing only pushes it back in
     * that case.
     */
    boolean affectedMiniView = false;

    Rectangle scissors;
    Rectangle area;
    ScrollBar scrollBar;
    GlyphLayout frameCountGlyphs;
    /**
     * Side length of a square layer thumbnail, which also sets the row pitch of thumbnailSize +
     * dp8.
     */
    float thumbnailSize;

    /**
     * Pop-up list opened from the plus button to choose between copying the current layer and
     * adding a blank one.
     */
    QuickList newLayerList;

    public LayerEditor(final Pixly pixly) {
        super(true);

        this.tb.title = "图层";

        this.pixly = pixly;

        ArrayMap<String, TextureRegion> pointers = pixly.atlases.get("预览");
        ArrayMap<String, TextureRegion> uis = pixly.atlases.get("UI");

        plus = pointers.get("plus");
        minus = pointers.get("minus");
        prev = pointers.get("m_left");
        next = pointers.get("m_right");
        merge = pointers.get("merge");

        enabled = uis.get("checkbox1");
        disabled = uis.get("checkbox0");

        minimized = true;
        showing = true;
        modal = false;

        scissors = new Rectangle();
        area = new Rectangle();
        scrollBar = new ScrollBar(area);

        frameCountGlyphs = new GlyphLayout();

        // With dp48 = 48 and dp16 = 16 this gives 104, and the panel width below becomes 104 + 16
        // + 8 + 24 = 152.
        thumbnailSize = (dp48 * 2.5f) - dp16;

        // percentage anchors the panel to the right edge of the screen,
        // offset shifts it left by its own width.

        float width = thumbnailSize + dp16 + dp8 + dp24;
        percentage = new Rectangle(1, 0, 0, 1);
        offset = new Rectangle(-width, 0, width, 0);
        // Both choices insert the new layer at currentLayer + 1, directly above the selected one;
        // any other index does nothing.
        newLayerList = new QuickList(pixly, new String[] {"复制创建","空白创建"},new QuickList.QuickListCallback() {
            @Override
            public void triggerChoose(int val) {
                switch (val) {
                    case 0:
                        LayerEditor.this.pixly.duplicateLayer(LayerEditor.this.pixly.currentLayer + 1, LayerEditor.this.pixly.currentLayer);
                        break;
                    case 1:
                        LayerEditor.this.pixly.addLayer(LayerEditor.this.pixly.currentLayer + 1);
                        break;
                    default:
                        break;
                }
            }
        },0, 0, -1);


        updateLayerCountText();
    }

    /**
     * Only a real change of state moves the mini view: expanding shifts it left when its right
     * edge reaches the panel, and collapsing shifts it back by the panel width.
     */
    public void setMinimized(boolean minimize) {
        boolean original = minimized;
        minimized = minimize;

        Gdx.app.debug("图层", "minimized `" + minimized + "`");

        if (original && !minimize) {
            pixly.toolbar.updateScrollLength();

            if ((pixly.miniView.rect.x + pixly.miniView.rect.width) >= this.rect.x) {
                affectedMiniView = true;

                pixly.miniView.rect.x -= rect.width;
                pixly.miniView.recalcSize();
            } else {
                affectedMiniView = false;
            }
        }

        if (!original && minimize && affectedMiniView) {
            // The shift back is skipped when the mini view would then run past the right screen
            // edge.
            if (pixly.miniView.rect.x + pixly.miniView.rect.width + rect.width < Gdx.graphics.getWidth()) {
                pixly.miniView.rect.x += rect.width;
                pixly.miniView.recalcSize();
            }
        }

        // Other overlays are resized on every call, whether or not the state changed.
        pixly.zpb.recalcSize();
        pixly.mainMenu.icon.recalcSize();
    }

    public boolean isMinimized() {
        return minimized;
    }

    /**
     * Visible only in landscape, with no workspace open, the showing flag set, colorEditing at -2,
     * and both the animation editor and history either hidden or minimized.
     */
    public boolean isShowing() {
        return Util.getCurrentDeviceOrientation() == Input.Orientation.Landscape && pixly.currentWorkspace == null && showing && pixly.colorDialog.colorEditing == -2 && (!pixly.animationEditor.isShowing() || pixly.animationEditor.isMinimized()) && (!pixly.history.isShowing() || pixly.history.isMinimized());
    }

    public boolean getShowing() {
        return showing;
    }

    /**
     * Unlike isShowing(), this sets just the user's flag; the toolbar and menu icon are resized
     * because the panel's space changes.
     */
    public void setShowing(boolean set) {
        showing = set;
        pixly.toolbar.updateScrollLength();
        pixly.mainMenu.icon.recalcSize();
    }

    /**
     * Builds the English count label, singular only for exactly one layer.
     */
    public void updateLayerCountText() {
        String text = pixly.layerCount + (pixly.layerCount != 1 ? " layers" : " layer");
        frameCountGlyphs.setText(FontUtil.small24pt, text);
    }

    /**
     * Collapsed tab at the bottom of the screen; its left edge sits half the width of the "时间轴"
     * label plus dp8 to the right of the screen centre.
     */
    Rectangle minimizedForm = new Rectangle();

    @Override
    public void recalcSize() {
        super.recalcSize();

        FontUtil.tmpGlyphs.setText(FontUtil.dialogFont, tb.title);
        float width = Math.round(FontUtil.tmpGlyphs.width + dp16);

        FontUtil.tmpGlyphs.setText(FontUtil.dialogFont, "时间轴");
        float width2 = Math.round(FontUtil.tmpGlyphs.width + dp16);

        minimizedForm.set(Math.round(Gdx.graphics.getWidth() * 0.5f + width2 * 0.5f + dp8), 0, width, dialogTitleBarHeight);

        // Five buttons spread across this width, each a quarter of it from the last, so the first
        // starts at rect.x + dp8 and the fifth at rect.x + dp8 + buttonsWidth.
        float buttonsWidth = rect.width - (dp8 * 2) - dp24;

        float buttonsY = rect.y + rect.height - dialogTitleBarHeight - dp8 - dp24;

        mergeRect = new Rectangle(rect.x + dp8, buttonsY, dp24, dp24);
        minusRect = new Rectangle(rect.x + dp8 + (buttonsWidth / 4) * 1, buttonsY, dp24, dp24);
        plusRect = new Rectangle(rect.x + dp8 + (buttonsWidth / 4) * 2, buttonsY, dp24, dp24);
        previousRect = new Rectangle(rect.x + dp8 + (buttonsWidth / 4) * 3, buttonsY, dp24, dp24);
        nextRect = new Rectangle(rect.x + dp8 + (buttonsWidth / 4) * 4, buttonsY, dp24, dp24);


        // The list area runs from just above the panel bottom up to dp8 below the button row.
        area.y = rect.y + dp8;
        area.height = (plusRect.y - area.y - dp8) + uniLine;

        area.x = rect.x;
        area.width = rect.width - dp4;

        scrollBar.orientation = ScrollBar.Orientation.垂直;

        // Scroll length and scissors depend on area, so they must be recomputed after it.
        calculateScrollLength();

        ScissorStack.calculateScissors(pixly.uicam, 0, 0, pixly.uicam.viewportWidth, pixly.uicam.viewportHeight, pixly.batch.getTransformMatrix(), area, scissors);
    }

    /**
     * Content length is one row pitch per layer; for example 5 layers at pitch 112 give 560,
     * compared with the visible area height. Must be called again when layerCount changes.
     */
    public void calculateScrollLength() {
        float length = (dp8 + thumbnailSize) * pixly.layerCount;

        float screen = area.height;

        scrollBar.setSizes(screen, length);
    }

    Rectangle mergeRect;
    Rectangle minusRect;
    Rectangle nextRect;
    Rectangle plusRect;
    Rectangle previousRect;


    @Override
    public void draw(SpriteBatch batch, ShapeRenderer renderer) {
        if (!isShowing()) {
            return;
        }

        if (minimized) {
            batch.begin();
            SimpleButton.draw9Patch(batch, minimizedForm.x, minimizedForm.y - dp8, minimizedForm.width, minimizedForm.height + dp8);

            FontUtil.dialogFont.setColor(Color.BLACK);
            FontUtil.dialogFont.draw(batch, "图层",
                    minimizedForm.x + dp8,
                    minimizedForm.y + minimizedForm.height * 0.5f + FontUtil.dialogFont.getCapHeight() * 0.5f);

            batch.end();
        } else {

            // The frame number is left out of the title when there is only one frame or the mini
            // view already shows it.
            if (pixly.miniView.isShowing() && pixly.miniView.showFrame && pixly.miniView.state >= MiniView.MINIMIZED || pixly.frames.size == pixly.layerCount) {
                tb.title = "图层";
            } else {
                tb.title = "" + (pixly.currentFrame + 1) + " - 图层";
            }

            scrollBar.update();

            Pixly.PointerStatus idle = this.idle;

            //check for hold to drag action
            if (idle != null && idle.startTime + 500 < TimeUtils.millis() && idle.userFloat >= 0 && ((int) idle.userFloat) < pixly.layerCount) {
                int target = (int) idle.userFloat;

                // The bottom row is only draggable when transparency is on.
                if (pixly.getTransparency() ||  target < pixly.layerCount - 1) {
                    idle.status = Pixly.PointerStatus.ActionStatus.AnimationEditorHold;
                    this.hold = idle;
                    holding = target;
                    Gdx.app.log("Holding", String.valueOf(holding));

                    holdingPlacing = holding;

                    // Cancels the same pointer in the scroll bar so dragging a layer does not also
                    // scroll the list.
                    for (int i = 0; i < scrollBar.pointers.size; i++) {
                        Pixly.PointerStatus status = scrollBar.pointers.get(i);
                        if (status.ID == hold.ID) {
                            status.status = Pixly.PointerStatus.ActionStatus.取消;
                            break;
                        }
                    }

                    this.idle = null;
                }
            }

            super.draw(batch, renderer);

            batch.begin();
            batch.draw(merge, mergeRect.x, mergeRect.y, mergeRect.width, mergeRect.height);
            batch.draw(minus, minusRect.x, minusRect.y, minusRect.width, minusRect.height);
            batch.draw(plus, plusRect.x, plusRect.y, plusRect.width, plusRect.height);
            batch.draw(next, nextRect.x, nextRect.y, nextRect.width, nextRect.height);
            batch.draw(prev, previousRect.x, previousRect.y, previousRect.width, previousRect.height);
            batch.end();

            ScissorStack.pushScissors(scissors);

            // Top edge of the list; each row's top is this plus the scroll offset minus idx row
            // pitches.
            float base = plusRect.y - dp8;
            // Fits the larger image side to the thumbnail and centres the other; a 64×32 image
            // with thumbnail 104 gives 104×52 drawn with yOffset 26.
            float largestLength = Math.max(pixly.imageWidth, pixly.imageHeight);
            float scaleFactor = largestLength / thumbnailSize;

            float width = pixly.imageWidth / scaleFactor;
            float xOffset = (thumbnailSize - width) * 0.5f;
            float height = pixly.imageHeight / scaleFactor;
            float yOffset = (thumbnailSize - height) * 0.5f;


            batch.begin();

            for (int i = 0; i < pixly.layerCount; i++) {

                //when currently dragging a layer the layer is moved to another position
                int idx;
                // While dragging, the held row is skipped, later rows close the gap, and rows at
                // or below holdingPlacing move down to open one. For layerCount 4, holding 1 and
                // holdingPlacing 0, rows 0, 2, 3 go to slots 1, 2, 3 and slot 0 stays empty.
                if (hold != null) {
                    if (i == holding) {
                        continue;
                    } else if (i >= holding) {
                        idx = i - 1;
                    } else {
                        idx = i;
                    }

                    if (idx >= holdingPlacing) {
                        idx++;
                    }
                } else {
                    idx = i;
                }

                Frame frame = pixly.frames.get(pixly.currentFrame * pixly.layerCount + pixly.layerCount - 1 - i);

                // draw checkboard then drawthe frame's texture
                if (hScrolling == i) { //if this layer is being swiped aside
                    batch.setColor(1, 1, 1, vScrollingAlpha);
                    batch.draw(pixly.checked, -vScrollingDelta + Gdx.graphics.getWidth() - dp8 - thumbnailSize + xOffset, base + scrollBar.scrolled - thumbnailSize - (thumbnailSize + dp8) * idx + yOffset, width, height, 0, 0, (int) (width / dp8), (int) (height / dp8), false, false);
                    batch.draw(frame.texture, -vScrollingDelta + Gdx.graphics.getWidth() - dp8 - thumbnailSize + xOffset, base + scrollBar.scrolled - thumbnailSize - (thumbnailSize + dp8) * idx + yOffset, width, height);
                    batch.setColor(1, 1, 1, 1);
                } else {


                    float y = base + scrollBar.scrolled - thumbnailSize - (thumbnailSize + dp8) * idx + yOffset;

                    // Tints the whole row behind the selected layer using the panel's own texture
                    // region.
                    if (pixly.layerCount - 1 - i == pixly.currentLayer) {
                        batch.setColor(0.5f, 0.75f, 0.4f, 0.15f);
                        batch.draw(tex.getTexture(), rect.x, y, dp8, height, texRegX, texRegY + 10, 4, 1, false, false);
                        batch.draw(tex.getTexture(), rect.x + rect.width - dp8, y, dp16, height, texRegX + 12, texRegY + 10, 4, 1, false, false);
                        batch.draw(tex.getTexture(), rect.x + dp8, y, rect.width - dp16, height, texRegX + 4, texRegY + 10, 4, 4, false, false);
                    }

                    batch.setColor(1, 1, 1, 1);
                    batch.draw(pixly.checked, Gdx.graphics.getWidth() - dp8 - thumbnailSize + xOffset, y, width, height, 0, 0, (int) (width / dp8), (int) (height / dp8), false, false);
                    batch.draw(frame.texture, Gdx.graphics.getWidth() - dp8 - thumbnailSize + xOffset, y, width, height);


                    // Checkbox to the left of the thumbnail shows the layer's visible flag;
                    // touchUp toggles it.
                    TextureRegion usedCheck = frame.visible ? enabled : disabled;

                    batch.draw(usedCheck, Gdx.graphics.getWidth() - dp16 - thumbnailSize - dp24, base + scrollBar.scrolled - thumbnailSize - (thumbnailSize + dp8) * idx + thumbnailSize * 0.5f - dp24 * 0.5f, dp24, dp24);
                }
            }

            batch.end();


            //now draw borders around them
            Gdx.gl20.glEnable(GL20.GL_BLEND);
            Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            renderer.begin(ShapeRenderer.ShapeType.Line);


            renderer.setColor(Color.BLACK);
            // Same slot mapping as the thumbnail pass, repeated so borders line up with the
            // shifted rows.
            for (int i = 0; i < pixly.layerCount; i++) {

                //when currently dragging a layer the layer is moved to another position
                int idx;

                //set color
                if ((pixly.layerCount - 1 - i) == pixly.currentLayer) {
                    renderer.setColor(selectedColor);
                    Gdx.gl20.glLineWidth(duoLine * 2f);
                } else {
                    renderer.setColor(Color.BLACK);
                    Gdx.gl20.glLineWidth(duoLine);
                }

                if (hold != null) {
                    if (i == holding) {
                        continue;
                    } else if (i >= holding) {
                        idx = i - 1;
                    } else {
                        idx = i;
                    }

                    if (idx >= holdingPlacing) {
                        idx++;
                    }
                } else {
                    idx = i;
                }


                if (hScrolling == i) {
                    Color original = renderer.getColor();
                    renderer.setColor(original.r, original.g, original.b, vScrollingAlpha);
                    renderer.rect(

                            -vScrollingDelta + Gdx.graphics.getWidth() - dp8 - thumbnailSize,
                            base + scrollBar.scrolled - thumbnailSize - (thumbnailSize + dp8) * idx,
                            thumbnailSize, thumbnailSize);
                } else {
                    renderer.rect(

                            Gdx.graphics.getWidth() - dp8 - thumbnailSize,
                            base + scrollBar.scrolled - thumbnailSize - (thumbnailSize + dp8) * idx,
                            thumbnailSize, thumbnailSize);
                }

                // Separator line above every slot except the top one.
                if (idx != 0) {
                    renderer.setColor(buttonColor);
                    renderer.line(rect.x,
                            base + scrollBar.scrolled - (thumbnailSize + dp8) * idx + dp4,
                            rect.x + rect.width,
                            base + scrollBar.scrolled - (thumbnailSize + dp8) * idx + dp4);
                    // draw a border on the top
                }
                // Flushes per row because glLineWidth only affects lines drawn while it is set,
                // and the width differs between the selected row and the others.
                renderer.flush();
            }
            renderer.end();
            // Restores the default line width for later drawing.
            Gdx.gl20.glLineWidth(duoLine);
            Gdx.gl20.glDisable(GL20.GL_BLEND);


            batch.begin();

            for (int i = 0; i < pixly.layerCount; i++) {

                //when currently dragging a layer the layer is moved to another position
                int idx;

                if (hold != null) {
                    if (i == holding) {
                        continue;
                    } else if (i >= holding) {
                        idx = i - 1;
                    } else {
                        idx = i;
                    }

                    if (idx >= holdingPlacing) {
                        idx++;
                    }
                } else {
                    idx = i;
                }

                float offset;
                if (hScrolling == i) {
                    offset = vScrollingDelta;
                    tmpColor2.set(tmpColor.set(1, 1, 1, vScrollingAlpha));
                } else {
                    offset = 0;
                    tmpColor2.set(tmpColor.set(1, 1, 1, 1));
                }

                // Labels count down from layerCount at the top to 1 at the bottom.
                String text = String.valueOf(pixly.layerCount - i);

                FontUtil.drawSmallStrokedText(batch, FontUtil.dialogFont,
                        Gdx.graphics.getWidth() - dp8 - thumbnailSize - offset + dp4,
                        base + scrollBar.scrolled - (thumbnailSize + dp8) * idx - dp4,
                        duoLine,
                        tmpColor.mul(pixly.layerCount - 1 - i == pixly.currentLayer ? selectedColor : Color.BLACK),
                        tmpColor2, text);

            }
            batch.end();
            ScissorStack.popScissors();

            // The dragged thumbnail follows the pointer outside the scissor area; lastScreenPos
            // has a top-left origin, so y is flipped against screen height.
            if (hold != null && holding >= 0) {
                //draw the frame above everything else
                batch.begin();
                batch.draw(pixly.checked, hold.lastScreenPos.x - thumbnailSize * 0.5f, Gdx.graphics.getHeight() - hold.lastScreenPos.y - thumbnailSize * 0.5f, thumbnailSize, thumbnailSize, 0, 0, (int) (thumbnailSize / dp8), (int) (thumbnailSize / dp8), false, false);
                batch.draw(pixly.frames.get(pixly.currentFrame * pixly.layerCount + pixly.layerCount - 1 - holding).texture, hold.lastScreenPos.x - thumbnailSize * 0.5f, Gdx.graphics.getHeight() - hold.lastScreenPos.y - thumbnailSize * 0.5f, thumbnailSize, thumbnailSize);
                batch.end();


                //and its borders
                renderer.begin(ShapeRenderer.ShapeType.Line);
                renderer.setColor((pixly.layerCount - 1 - holding == pixly.currentLayer) ? selectedColor : Color.BLACK);
                renderer.rect(hold.lastScreenPos.x - thumbnailSize * 0.5f, Gdx.graphics.getHeight() - hold.lastScreenPos.y - thumbnailSize * 0.5f, thumbnailSize, thumbnailSize);
                renderer.end();

                //and its digit, stroked in white
                batch.begin();

                String text = String.valueOf(pixly.layerCount - holding);

                // Digit of the dragged layer, drawn in selection or black with a white stroke.
                FontUtil.drawSmallStrokedText(batch, FontUtil.dialogFont, hold.lastScreenPos.x - thumbnailSize * 0.5f + dp4, Gdx.graphics.getHeight() - hold.lastScreenPos.y + thumbnailSize * 0.5f - dp4, duoLine, pixly.layerCount - 1 - holding == pixly.currentLayer ? selectedColor : Color.BLACK, Color.WHITE, text);
                batch.end();
            }

            scrollBar.draw(renderer, batch);

        }
    }

    /**
     * Pointer currently dragging a layer, with its display row (holding) and the row it would drop
     * into (holdingPlacing); -1 means none.
     */
    private Pixly.PointerStatus hold;
    private int holding = -1;
    private int holdingPlacing = -1;
    /**
     * Pointer pressed on a row and not yet turned into a tap, drag or swipe.
     */
    Pixly.PointerStatus idle = null;
    Color tmpColor = new Color();
    Color tmpColor2 = new Color();

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (!isShowing()) {
            return false;
        }

        float screenY2 = Gdx.graphics.getHeight() - screenY;

        if (minimized) {
            // When collapsed, only the tab responds, and it expands the panel.
            if (minimizedForm.contains(screenX, screenY2)) {
                setMinimized(false);
                return true;
            }

            return false;
        }

        // Touches outside the panel are passed on to other handlers.
        if (screenX < rect.x || screenX > rect.x + rect.width || screenY2 < rect.y || screenY2 > rect.y + rect.height) {
            return false;
        }

        if (plusRect.contains(screenX, screenY2)) {
            newLayerList.quickShow(screenX, screenY2);
            return true;
        }

        if (nextRect.contains(screenX, screenY2)) {
            pixly.selectNextFrame(true);
            return true;
        }

        if (previousRect.contains(screenX, screenY2)) {
            pixly.selectPreviousFrame(true);
            return true;
        }

        if (mergeRect.contains(screenX, screenY2)) {
            pixly.mergeLayers();
            return true;
        }

        if (minusRect.contains(screenX, screenY2)) {
            // Layer 0 is never removed from this button.
            if (pixly.currentLayer != 0) {
                pixly.removeLayer(pixly.currentLayer, true);
            }

            return true;
        }

        // Compares against rect.height rather than rect.y + rect.height, so this matches the title
        // bar when the panel starts at y 0.
        if (screenY2 <= rect.height && screenY2 >= rect.height - dialogTitleBarHeight) {
            setMinimized(true);
            return true;
        }

        // The scroll bar sees every list touch so it can later claim it as a scroll.
        scrollBar.touchDown(screenX, screenY, pointer, button);

        if (area.contains(screenX, screenY2)) {

            Pixly.PointerStatus pointerStatus = pixly.findOrCreatePointer(pointer);
            pointerStatus.status = Pixly.PointerStatus.ActionStatus.AnimationEditorIdle;
            pointerStatus.startTime = TimeUtils.millis();
            this.idle = pointerStatus;
            pointerStatus.lastScreenPos.set(screenX, screenY);
            //the selected layer depends on the pointer's position
            pointerStatus.userFloat = ((screenY2 - scrollBar.scrolled) - (area.y + area.height)) / (thumbnailSize + dp8);
            pointerStatus.userFloat *= -1;

            //start the hold thing after 500ms (see draw())
            //select the layer on touch up, unless it turned into a drag

            return true;
        }

        // Inside the panel, touches in the bottom-left block of dp48 + dp16 by dp48 * 2 + dp8 *
        // 2.5 are not consumed.
        return !(screenY2 <= dp48 + dp8 * 2 && screenX <= dp48 * 2 + dp8 * 2.5f);
    }

    /**
     * Swipe-to-delete state: vScroll is the swiping pointer, hScrolling its display row, and the
     * delta and alpha drive the sliding and fading in draw().
     */
    Pixly.PointerStatus vScroll = null;
    int hScrolling = -1;
    float vScrollingDelta = 0, vScrollingAlpha = 1;

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (minimized) {
            return false;
        }

        if (!isShowing()) {
            return false;
        }

        // A release the scroll bar handled ends the gesture here.
        if (scrollBar.touchUp(screenX, screenY, pointer, button)) {
            if (scrollBar.upFound) {
                return true;
            }
        }

        Pixly.PointerStatus status = pixly.findPointer(pointer);

        if (status != null) {
            switch (status.status) {
                case AnimationEditorIdle: {
                    if (status.userFloat >= 0 && status.userFloat < pixly.layerCount) {
                        // A tap on the thumbnail column selects the layer; a tap left of it
                        // toggles that layer's visibility.
                        if (screenX > Gdx.graphics.getWidth() - dp8 - thumbnailSize - dp4) {
                            // Uses layerCount minus the fractional row, truncated; with 4 layers
                            // and row 1.3 this is 2, matching the layer shown on that row.
                            pixly.selectLayer((int) (pixly.layerCount - status.userFloat), true);
                        } else {
                            Frame frame = pixly.frames.get(pixly.currentFrame * pixly.layerCount + pixly.layerCount - 1 - ((int) status.userFloat));
                            frame.visible = !frame.visible;
                        }
                    }

                    idle = null;
                    return true;
                }
                case AnimationEditorHold: {
                    // Recomputes the drop row from the release point, as touchDragged does, before
                    // moving.
                    status.lastScreenPos.set(screenX, screenY);
                    float screenY2 = Gdx.graphics.getHeight() - status.lastScreenPos.y;
                    screenY2 = screenY2 - scrollBar.scrolled;
                    screenY2 = screenY2 - (area.y + area.height);
                    screenY2 /= (thumbnailSize + dp8);
                    screenY2 *= -1;

                    // Without transparency the drop row is clamped to layerCount - 2, so nothing
                    // can be placed under the bottom layer; with 4 layers the range is 0 to 2.
                    int offset = pixly.getTransparency() ? 1 : 2;
                    holdingPlacing = Math.max(0, Math.min(pixly.layerCount - offset, (int) screenY2));


                    // Converts both display rows back to layer indices before moving the layer in
                    // the current frame.
                    pixly.moveLayer(pixly.currentFrame, pixly.layerCount - 1 - holding, pixly.layerCount - 1 - holdingPlacing);

                    holding = -1;
                    holdingPlacing = -1;
                    hold = null;
                    return true;
                }
                case AnimationEditorVDrag: {
                    // Deletes the swiped layer only when the swipe reached at least one thumbnail
                    // width; otherwise the row springs back.
                    if (vScroll != null && Math.abs(vScrollingDelta) >= thumbnailSize) {
                        pixly.removeLayer(pixly.layerCount - 1 - hScrolling, true);
                    }

                    vScroll = null;
                    hScrolling = -1;
                    vScrollingDelta = 0;
                    vScrollingAlpha = 1;
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (minimized) {
            return false;
        }

        if (!isShowing()) {
            return false;
        }

        // Once the scroll bar takes the drag, any pending tap or layer drag by this pointer is
        // dropped and the pointer is released.
        if (scrollBar.touchDragged(screenX, screenY, pointer)) {

            if (idle != null && idle.ID == pointer) {
                idle = null;
            }

            if (hold != null && hold.ID == pointer) {
                hold = null;
            }

            Pixly.PointerStatus status = pixly.findPointer(pointer);
            if (status != null) {
                pixly.removePointer(status);
            }

            return true;
        }

        Pixly.PointerStatus status = pixly.findPointer(pointer);
        if (status != null) {
            switch (status.status) {
                case AnimationEditorIdle: {

                    // With a single layer, swiping is disabled but the move is still consumed.
                    if (pixly.layerCount <= 1) {
                        return true;
                    }

                    //Now I check for scrolling
                    if (Math.abs(screenX - status.lastScreenPos.x) < scrollThreshold || status.userFloat < 0 || (((int) status.userFloat) >= pixly.layerCount - 1 && ((int) status.userFloat >= pixly.layerCount || !pixly.getTransparency()))) {
                        return true;
                    }


                    Gdx.app.debug("帧", ((int) status.userFloat) + " - " + pixly.layerCount);

                    vScroll = status;
                    hScrolling = (int) status.userFloat;
                    status.status = Pixly.PointerStatus.ActionStatus.AnimationEditorVDrag;

                    // Keeps the press position in lastPos as the origin for measuring the swipe
                    // distance.
                    status.lastPos.set(status.lastScreenPos);
                    status.lastScreenPos.set(screenX, screenY);

                    this.idle = null;

                    //and remove this status from scrollbar
                    for (int i = 0; i < scrollBar.pointers.size; i++) {
                        if (scrollBar.pointers.get(i).ID == pointer) {
                            scrollBar.pointers.removeIndex(i);
                            break;
                        }
                    }
                    return true;


                }
                case AnimationEditorHold: {

                    status.lastScreenPos.set(screenX, screenY);
                    float screenY2 = Gdx.graphics.getHeight() - status.lastScreenPos.y;
                    screenY2 = screenY2 - scrollBar.scrolled;
                    screenY2 = screenY2 - (area.y + area.height);
                    screenY2 /= (thumbnailSize + dp8);
                    screenY2 *= -1;

                    int offset = pixly.getTransparency() ? 1 : 2;
                    // Only updates the drop slot while dragging; the move happens on release.
                    holdingPlacing = Math.max(0, Math.min(pixly.layerCount - offset, (int) screenY2));

                    return true;
                }
                case AnimationEditorVDrag: {

                    status.lastScreenPos.set(screenX, screenY);
                    // Alpha falls from 1 at no movement to 0 at one thumbnail width or beyond;
                    // with thumbnail 104, a 52 px swipe gives exp5Out(0.5).
                    vScrollingDelta = status.lastScreenPos.x - status.lastPos.x;

                    vScrollingAlpha = Interpolation.exp5Out.apply(Math.max(-1, -Math.abs(vScrollingDelta) / this.thumbnailSize) + 1);

                    // Negated because draw() shifts the row by -vScrollingDelta, so the row
                    // follows the finger.
                    vScrollingDelta = -vScrollingDelta;
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amount) {
        if (!isShowing()) {
            return false;
        }
        // Wheel input only scrolls the list while the panel is visible.
        return scrollBar.scrolled(amountX, amount);
    }


    /**
     * Keys are never consumed, so they reach other input processors.
     */
    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }
}
