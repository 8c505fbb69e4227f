/*
 * Draws and drives a horizontal timeline panel with one thumbnail per animation frame, a button
 * column to add, delete and retime frames or pick onion-skin depth, and a collapsed tab form. Each
 * frame spans `layerCount` consecutive entries of `pixly.frames`, so frame `i` is read through
 * entry `i * layerCount`. A press on the strip records an idle pointer whose `userFloat` is the
 * fractional slot under it. `draw` promotes that pointer to a hold after 500 ms, `touchDragged`
 * turns it into a vertical drag or moves the hold's drop slot, and `touchUp` then selects, moves
 * or deletes the frame. The scroll bar sees every touch first, and once it claims a drag, any
 * pending idle or hold on that pointer is dropped.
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

public class AnimationEditor extends Panel {
    /**
     * Pointer dragging a frame sideways after a long press; while it is non-null every strip pass
     * leaves out the held frame and opens a gap at `holdingPlacing`.
     */
    private Pixly.PointerStatus hold;
    Rectangle minimizedForm = new Rectangle();
    /**
     * Index of the held frame, or -1 when nothing is held; `holdingPlacing` is the slot it would
     * drop into.
     */
    private int holding = -1;
    private int holdingPlacing = -1;
    /**
     * Pointer pressed on the strip but not yet classified as tap, hold or vertical drag; `draw`
     * reads its `startTime` to detect the long press.
     */
    Pixly.PointerStatus idle = null;
    /**
     * Scratch colours rewritten for every frame label, holding the label colour and the alpha-only
     * white passed next to it.
     */
    Color tmpColor = new Color();
    Color tmpColor2 = new Color();
    /**
     * Vertical-drag state: the dragging pointer, the frame index it moves (-1 for none), its
     * offset in y-up pixels and the alpha that fades it out.
     */
    Pixly.PointerStatus vScroll = null;
    int vScrolling = -1;
    float vScrollingDelta = 0;
    float vScrollingAlpha = 1;
    public Pixly pixly;
    TextureRegion plus, minus, time, onion;

    private boolean minimized;
    private boolean showing;
    public boolean isMinimized() {
        return this.minimized;
    }
    /**
     * Setting the flag also makes the toolbar recompute its scroll length, since the panel's
     * footprint changes between the two forms.
     */
    public void setMinimized(boolean value) {

        this.minimized = value;
        Gdx.app.debug("时间轴", "minimized `" + value + "`");
        this.pixly.toolbar.updateScrollLength();
    }
    public boolean isShowing() {
        // Visible only in landscape, with no workspace open, the showing flag set, `colorEditing`
        // at -2, and the layer editor and history each hidden or minimized; every input handler
        // returns early when this is false.
        return Util.getCurrentDeviceOrientation() == Input.Orientation.Landscape && this.pixly.currentWorkspace == null && this.showing && this.pixly.colorDialog.colorEditing == -2 && (!this.pixly.layerEditor.getShowing() || this.pixly.layerEditor.isMinimized()) && (!this.pixly.history.isShowing() || this.pixly.history.isMinimized());
    }
    public boolean getShowing() {
        return this.showing;
    }
    public void setShowing(boolean value) {

        this.showing = value;
        this.pixly.toolbar.updateScrollLength();
    }

    GlyphLayout frameCountGlyphs;
    float thumbnailSize;

    Rectangle scissors;
    ScrollBar scrollBar;
    Rectangle minusRect;
    Rectangle plusRect;
    Rectangle clearRect;
    Rectangle timeRect;

    public void updateFrameCountText() {
        // Integer division by the layer count turns stored entries into frames, e.g. 12 entries
        // with 3 layers gives 4 frames.
        int frameCount = this.pixly.frames.size / this.pixly.layerCount;
        // The suffix string differs between a count of exactly one and every other count.
        String text = frameCount + (frameCount!=1?"帧":" 帧");
        frameCountGlyphs.setText(FontUtil.small24pt, text);
    }


    public AnimationEditor(Pixly pixly) {
        super(true);
        this.tb.title = "时间轴";
        this.pixly = pixly;
        ArrayMap<String, TextureRegion> iconsAtlas = pixly.atlases.get("预览");
        this.plus = iconsAtlas.get("plus");
        this.minus = iconsAtlas.get("minus");
        this.time = iconsAtlas.get("time");
        this.onion = iconsAtlas.get("onion");
        this.minimized = true;
        this.showing = true;
        this.modal = false;
        this.frameCountGlyphs = new GlyphLayout();
        // Worked with dp48 = 48: 2.5 * 48 = 120, already round, then 120 - 16 = 104 for the stored
        // thumbnail size.
        float thumbnailSize = 2.5f * Util.dp48;
        thumbnailSize = Math.round(thumbnailSize);
        this.thumbnailSize = thumbnailSize-Util.dp16;
        this.scissors = new Rectangle();
        Rectangle scrollRect = new Rectangle();
        this.scrollBar = new ScrollBar(scrollRect);
        this.percentage = new Rectangle(0,0,1,0);
        // The offset height uses the local rounded value, dp16 more than the stored thumbnail
        // size; device type 0 widens the negative width by a further dp8 + dp24.
        this.offset = new Rectangle(0, 0, -Util.dp48-2*Util.dp8
                - (Util.deviceType == 0 ? Util.dp8 + Util.dp24 : 0), thumbnailSize + Util.dialogTitleBarHeight);
        // Four dp24 icons share the button column at x = dp8 + k * spacing; with dp = 1 the
        // spacing is 80 / 3, so the icons sit at 8, 34.7, 61.3 and 88, and the last ends at 112,
        // just left of the strip start at 120.
        float availableSpacingForQuickButtons = 2*Util.dp48 + Util.dp8 - Util.dp24;
        float btnSpacing = availableSpacingForQuickButtons / 3f;
        this.minusRect = new Rectangle(Util.dp8, Util.dp16 + Util.dp48, Util.dp24, Util.dp24);
        this.plusRect = new Rectangle(Util.dp8 + btnSpacing*1f, Util.dp16 + Util.dp48, Util.dp24, Util.dp24);
        // Despite its name this rectangle holds the onion icon (see `draw`) and opens the
        // onion-depth list.
        this.clearRect = new Rectangle(Util.dp8 + btnSpacing*2f, Util.dp16 + Util.dp48, Util.dp24, Util.dp24);
        this.timeRect = new Rectangle(Util.dp8 + btnSpacing*3f, Util.dp16 + Util.dp48, Util.dp24, Util.dp24);
        updateFrameCountText();
        // The first option inserts a copy after the current frame and only advances
        // `currentFrame`; the second inserts a blank frame and goes through `selectFrame`.
        newFrameList = new QuickList(this.pixly, new String[]{"复制创建", "空白创建"}, new QuickList.QuickListCallback() {
            @Override
            public void triggerChoose(int index) {
                switch(index) {
                    case 0:
                        pixly.insertFrame(pixly.currentFrame+1, true);
                        pixly.currentFrame++;
                        break;
                    case 1:
                        pixly.insertFrame(pixly.currentFrame+1, false);
                        pixly.selectFrame(pixly.currentFrame+1, true);
                        break;
                }
            }
        }, 0, 0, -1);
        // The chosen index is stored directly as the onion-skin depth, so option k shows k
        // neighbouring frames; indices below zero are ignored.
        onionList = new QuickList(this.pixly, new String[]{"无", "一帧", "两帧", "三帧", "四帧", "五帧"}, new QuickList.QuickListCallback() {
            @Override
            public void triggerChoose(int index) {
                if(index >= 0)
                    pixly.onionskinning = index;
            }
        }, 0, 0, -1);
        // Each choice opens a text prompt pre-filled with the current frame's duration; the first
        // two choices share the millisecond prompt.
        timeList = new QuickList(this.pixly, new String[]{"更改所选帧的时间","更改所有帧的时间","设置总体几秒一帧"}, new QuickList.QuickListCallback() {
            @Override
            public void triggerChoose(final int choosen) {
                Gdx.input.getTextInput(new Input.TextInputListener() {
                    @Override
                    public void input(String text) {
                        int intValue = 0;
                        // Non-numeric input returns without changing anything.
                        try {
                            intValue = Integer.parseInt(text);
                        } catch (NumberFormatException ex) {
                            return;
                        }
                        switch(choosen) {
                            case 1:
                                pixly.setFramesTime(intValue);
                                break;
                            case 2:
                                // value is frames per second
                                if(intValue != 0)
                                    pixly.setFramesTime(1000/intValue);
                                break;
                            case 0:
                                // The current frame is addressed through its first layer entry.
                                pixly.setFrameDuration(pixly.frames.get(pixly.currentFrame*pixly.layerCount), intValue);
                                break;
                        }

                    }
                    @Override
                    public void canceled() {

                    }
                }, choosen<=1?"帧的时间以毫秒为单位":"每秒应显示多少帧?", String.valueOf(pixly.frames.get(pixly.currentFrame*pixly.layerCount).duration),"");
            }
        }, 0, 0, -1);

    }
    private QuickList newFrameList;
    private QuickList onionList;
    private QuickList timeList;

    public void calculateScrollLength() {
        // Each frame takes a thumbnail plus a dp8 gap, e.g. 10 frames at 104 + 8 give 1120 px of
        // content.
        float contentSize = (this.thumbnailSize + Util.dp8) * (float)(this.pixly.frames.size / this.pixly.layerCount);


        // The visible strip excludes the button column of width 2 * dp48 + 3 * dp8.
        float availableWidth = this.rect.width - (2 * Util.dp48 + 3 * Util.dp8);
        this.scrollBar.setSizes(availableWidth, contentSize);
    }

    @Override
    public void recalcSize() {
        super.recalcSize();
        this.scrollBar.area.y = 0;
        this.scrollBar.area.height = this.rect.height - Util.dialogTitleBarHeight;
        // The scroll area starts at the button column's right edge, pulled back by one line width,
        // and runs to dp8 short of the panel's right edge.
        this.scrollBar.area.x = 2*Util.dp48 + Util.dp8*3 - Util.duoLine;
        this.scrollBar.area.width = this.rect.width - this.scrollBar.area.x - Util.dp8;
        this.scrollBar.deltaMultiplier = -1;
        this.scrollBar.orientation = ScrollBar.Orientation.水平;
        calculateScrollLength();
        // Converts the scroll area from UI-camera space into the screen-space rectangle that
        // `draw` pushes, so thumbnails are clipped to the strip; it must rerun whenever the panel
        // is resized.
        ScissorStack.calculateScissors(this.pixly.uicam, 0, 0, this.pixly.uicam.viewportWidth, this.pixly.uicam.viewportHeight, this.pixly.batch.getTransformMatrix(),this.scrollBar.area, scissors);
        FontUtil.tmpGlyphs.setText(FontUtil.dialogFont, this.tb.title);
        float preWidth = FontUtil.tmpGlyphs.width+Util.dp16;
        preWidth = Math.round(preWidth);
        FontUtil.tmpGlyphs.setText(FontUtil.dialogFont, "图层");
        float postWidth = FontUtil.tmpGlyphs.width+Util.dp16;
        postWidth = Math.round(postWidth);
        float totalWidth = preWidth;
        totalWidth = Math.round(totalWidth);
        // The collapsed tab is centred horizontally at the bottom of the screen and sized to the
        // title text plus dp16.
        this.minimizedForm.set(Math.round(Gdx.graphics.getWidth()*0.5f - 0.5f*totalWidth), 0, totalWidth, Util.dialogTitleBarHeight);

    }

    @Override
    public void draw(SpriteBatch batch, ShapeRenderer shapeRenderer) {
        if(!isShowing()) return;
        if(!this.minimized) {
            this.scrollBar.update();
            // a pointer resting on a thumbnail for 500ms starts dragging that frame
            if(this.idle != null && this.idle.startTime+500 < TimeUtils.millis() && this.idle.userFloat >= 0 && (int)this.idle.userFloat < this.pixly.getFrameCount()) {
                this.idle.status = Pixly.PointerStatus.ActionStatus.AnimationEditorHold;
                this.hold = this.idle;
                this.holding = (int)this.hold.userFloat;
                this.holdingPlacing = this.holding;
                // The scroll bar's record of the same pointer is marked cancelled so the strip
                // stops scrolling with it.
                for(int _i = 0; _i < this.scrollBar.pointers.size; _i++) {
                    Pixly.PointerStatus p = this.scrollBar.pointers.get(_i);
                    if(p.ID == this.hold.ID) {
                        p.status = Pixly.PointerStatus.ActionStatus.取消;
                        break;
                    }
                }
                this.idle = null;
            }
            // The panel background is drawn before any of the timeline content.
            super.draw(batch, shapeRenderer);
            batch.begin();
            float timeLabelX = Util.dp8 + Util.dp4 + Util.dp48;
            // Centres the frame-count label on the x position dp8 + dp4 + dp48.
            timeLabelX -= this.frameCountGlyphs.width*0.5f;
            FontUtil.small24pt.draw(batch, this.frameCountGlyphs, timeLabelX, this.rect.y + this.rect.height - Util.dialogTitleBarHeight - Util.miniOffset);
            batch.draw(this.minus, this.minusRect.x, this.minusRect.y, this.minusRect.width, this.minusRect.height);
            batch.draw(this.plus, this.plusRect.x, this.plusRect.y, this.plusRect.width, this.plusRect.height);
            batch.draw(this.time, this.timeRect.x, this.timeRect.y, this.timeRect.width, this.timeRect.height);
            batch.draw(this.onion, this.clearRect.x, this.clearRect.y, this.clearRect.width, this.clearRect.height);
            batch.end();
            // Thumbnails, outlines and labels are all clipped to the scroll area until
            // `popScissors`.
            ScissorStack.pushScissors(scissors);
            // The larger image side fills the thumbnail and the other is centred; e.g. a 64x32
            // image in 104 px gives width 104, height 52 and a vertical inset of 26.
            float thumbnailScale = Math.max(pixly.imageWidth, pixly.imageHeight) / this.thumbnailSize;
            float scaledWidth = (float)this.pixly.imageWidth / thumbnailScale;
            float scaleX = (this.thumbnailSize-scaledWidth)*0.5f;
            float scaledHeight = (float)this.pixly.imageHeight / thumbnailScale;
            float scaleY = (this.thumbnailSize-scaledHeight)*0.5f;
            batch.begin();

            for(int i = 0; i < this.pixly.getFrameCount(); ++i) {
                int index = i;

                // skip the held frame and leave a gap where it would be placed
                if(this.hold != null) {
                    if(i == this.holding)
                        continue;
                    // Example: holding 2 and placing at 0 with four frames maps frames 0, 1, 3 to
                    // slots 1, 2, 3, leaving slot 0 empty for the drop.
                    if(i >= this.holding)
                        index--;
                    if(index >= this.holdingPlacing)
                        index++;
                }

                // The vertically dragged frame is shifted by the drag offset and drawn with the
                // fading alpha; the batch colour is reset so the other frames stay opaque.
                if(this.vScrolling == i) {
                    batch.setColor(1, 1, 1, this.vScrollingAlpha);
                    // Slot x is the strip start minus the scrolled amount plus index times the
                    // thumbnail-plus-gap step, with the centring inset added.
                    this.pixly.drawArtboard(i, -this.scrollBar.scrolled + 2*Util.dp48 + 3*Util.dp8 + (this.thumbnailSize+Util.dp8)*index + scaleX, Util.dp8 + this.vScrollingDelta + scaleY, scaledWidth, scaledHeight, false, true, false);
                    batch.setColor(1, 1, 1, 1);
                } else {
                    this.pixly.drawArtboard(i, -this.scrollBar.scrolled + 2*Util.dp48 + 3*Util.dp8 + (this.thumbnailSize+Util.dp8)*index + scaleX, Util.dp8 + scaleY, scaledWidth, scaledHeight, false, true, false);
                }
            }
            batch.end();
            // Blending is on so the faded outline of a vertically dragged frame shows its alpha.
            Gdx.gl20.glEnable(GL20.GL_BLEND);
            Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
            shapeRenderer.setColor(Color.BLACK);
            for(int i = 0; i < this.pixly.getFrameCount(); ++i) {
                if(i == this.pixly.currentFrame) {
                    shapeRenderer.setColor(Util.selectedColor);
                    // The current frame gets a double-width outline in the selection colour.
                    Gdx.gl20.glLineWidth(Util.duoLine * 2f);
                } else {
                    shapeRenderer.setColor(Color.BLACK);
                    Gdx.gl20.glLineWidth(Util.duoLine);
                }
                int j = i;
                if(this.hold != null) {
                    if(j == this.holding)
                        continue;
                    if(j >= this.holding)
                        j--;
                    if(j >= this.holdingPlacing)
                        j++;
                }

                if(this.vScrolling == i) {
                    Color c = shapeRenderer.getColor();
                    // Only the alpha is replaced, and the colour is set again at the top of each
                    // pass, so the fade never carries over to the next frame.
                    shapeRenderer.setColor(c.r, c.g, c.b, this.vScrollingAlpha);
                    shapeRenderer.rect(-this.scrollBar.scrolled + 2*Util.dp48 + 3*Util.dp8 + (this.thumbnailSize+Util.dp8)*j, Util.dp8+this.vScrollingDelta, this.thumbnailSize, this.thumbnailSize);
                } else {
                    shapeRenderer.rect(-this.scrollBar.scrolled + 2*Util.dp48 + 3*Util.dp8 + (this.thumbnailSize+Util.dp8)*j, Util.dp8, this.thumbnailSize, this.thumbnailSize);
                }

                // Flushing after each rectangle makes it render with the line width set for it,
                // before the next frame changes the width.
                shapeRenderer.flush();
            }
            shapeRenderer.end();
            // Restores the single line width for later drawing.
            Gdx.gl20.glLineWidth(Util.duoLine);
            Gdx.gl20.glDisable(GL20.GL_BLEND);
            batch.begin();
            float y;
            Color frameColor;
            String text;
            for(int i = 0; i < this.pixly.getFrameCount(); ++i) {
                int index = i;

                if(this.hold != null) {
                    if(i == this.holding)
                        continue;
                    if(i >= this.holding)
                        index--;
                    if(index >= this.holdingPlacing)
                        index++;
                }

                if(this.vScrolling == i) {
                    y = this.vScrollingDelta;
                    // Both scratch colours start as white carrying the frame's alpha.
                    tmpColor2.set(tmpColor.set(1f, 1f, 1f, vScrollingAlpha));
                } else {
                    tmpColor2.set(tmpColor.set(1f, 1f, 1f, 1f));
                    y = 0;
                }

                // frame number
                text = String.valueOf(i + 1);
                frameColor = i == pixly.currentFrame ? Util.selectedColor : Color.BLACK;
                FontUtil.drawSmallStrokedText(
                        batch, FontUtil.dialogFont,
                        -this.scrollBar.scrolled + 2 * Util.dp48 + 3 * Util.dp8 + (this.thumbnailSize + Util.dp8) * index + Util.dp4,
                        y + Util.dp8 + thumbnailSize - Util.dp4,
                        Util.duoLine,
                        tmpColor.mul(frameColor),
                        tmpColor2,
                        text);

                // frame duration
                text = String.valueOf(this.pixly.frames.get(i * this.pixly.layerCount).duration) + "ms";
                FontUtil.drawSmallStrokedText(
                        batch, FontUtil.dialogFont,
                        -this.scrollBar.scrolled + 2 * Util.dp48 + 3 * Util.dp8 + (this.thumbnailSize + Util.dp8) * index + Util.dp4,
                        y + Util.dp8 + Util.dp4 + FontUtil.dialogFont.getCapHeight(), Util.duoLine, tmpColor,
                        tmpColor2,
                        text);
            }
            batch.end();
            ScissorStack.popScissors();

            // The held frame is drawn after the clip is removed, so it follows the pointer
            // anywhere on screen, centred on it.
            if(this.hold != null && this.holding >= 0) {
                Frame frame = this.pixly.frames.get(this.holding*this.pixly.layerCount);
                batch.begin();
                batch.draw(frame.texture, this.hold.lastScreenPos.x - this.thumbnailSize*0.5f + scaleX, 
                        Gdx.graphics.getHeight() - this.hold.lastScreenPos.y - this.thumbnailSize*0.5f + scaleY, 
                        scaledWidth, scaledHeight);
                batch.end();
                shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
                shapeRenderer.setColor(this.holding == this.pixly.currentFrame?Util.selectedColor:Color.BLACK);
                shapeRenderer.rect(this.hold.lastScreenPos.x - this.thumbnailSize*0.5f, Gdx.graphics.getHeight()-this.hold.lastScreenPos.y - this.thumbnailSize*0.5f, this.thumbnailSize, this.thumbnailSize);
                shapeRenderer.end();
                batch.begin();
                text = String.valueOf(this.holding+1);
                FontUtil.drawSmallStrokedText(
                        batch, FontUtil.dialogFont, this.hold.lastScreenPos.x - this.thumbnailSize * 0.5f + Util.dp4,
                        Gdx.graphics.getHeight() - this.hold.lastScreenPos.y + this.thumbnailSize * 0.5f - Util.dp4,
                        Util.duoLine,
                        this.holding == this.pixly.currentFrame ? Util.selectedColor : Color.BLACK,
                        Color.WHITE,
                        text);

                text = String.valueOf(frame.duration) + "ms";
                FontUtil.drawSmallStrokedText(
                        batch, FontUtil.dialogFont,
                        this.hold.lastScreenPos.x - this.thumbnailSize * 0.5f + Util.dp4,
                        Gdx.graphics.getHeight() - this.hold.lastScreenPos.y - this.thumbnailSize * 0.5f + Util.dp4 + FontUtil.dialogFont.getCapHeight(),
                        Util.duoLine,
                        this.holding == this.pixly.currentFrame ? Util.selectedColor : Color.BLACK,
                        Color.WHITE,
                        text);

                batch.end();
            }
            this.scrollBar.draw(shapeRenderer, batch);


        } else {
            batch.begin();

            // The collapsed form draws only a 9-patch tab with the title, extended dp8 below the
            // tab rectangle.
            SimpleButton.draw9Patch(batch, this.minimizedForm.x, this.minimizedForm.y-Util.dp8, this.minimizedForm.width, this.minimizedForm.height+Util.dp8);
            FontUtil.dialogFont.setColor(Color.BLACK);
            float y = this.minimizedForm.y + this.minimizedForm.height*0.5f + FontUtil.dialogFont.getCapHeight()*0.5f;
            FontUtil.dialogFont.draw(batch, this.tb.title, this.minimizedForm.x + Util.dp8, y);
            batch.end();
        }
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if(!isShowing()) return false;
        // Flips y so the rectangles, which use y-up coordinates, can be tested directly.
        screenY = Gdx.graphics.getHeight()-screenY;
        if(this.minimized) {
            // While collapsed only the tab reacts; touches elsewhere return false and pass on.
            if(this.minimizedForm.contains(screenX, screenY)) {
                this.setMinimized(false);
                return true;

            }
            return false;
        }


        if(screenX >=  this.rect.x && screenX <= this.rect.x + this.rect.width && screenY >= this.rect.y && screenY <= this.rect.y + this.rect.height) {
            // Buttons are tested before the strip, in the order add, time, onion, delete.
            if(plusRect.contains(screenX, screenY)) {
                newFrameList.quickShow(screenX, screenY);
                Gdx.app.debug("时间轴", "Showing quicklist for add");
                return true;
            } else if(timeRect.contains(screenX, screenY)) {
                Gdx.app.debug("时间轴", "Changing frametime");
                timeList.quickShow(screenX, screenY);
                return true;
            } else if(clearRect.contains(screenX, screenY)) {
                // The onion list is positioned and added to the panel list directly rather than
                // through `quickShow`; devices that cannot use onion skinning get a message dialog
                // instead.
                if(this.pixly.canUseOnionSkinning) {
                    this.onionList.rect.x = screenX;
                    this.onionList.rect.y = screenY;
                    this.onionList.setupChoosen();
                    this.onionList.done = false;
                    this.pixly.panels.add(this.onionList);
                    Gdx.app.debug("时间轴", "Showing quicklist for onion");
                } else {
                    MultiAnswerDialog.showMessageDialog(this.pixly, "Incompatible device", "Your device is incompatible with onion skinning! Sorry!");
                    Gdx.app.debug("时间轴", "Showing message for incompatible with onion skinning");
                }
                return true;
            } else if(minusRect.contains(screenX, screenY)) {
                // The delete button removes the current frame at once, without a confirmation
                // step.
                this.pixly.removeFrame(this.pixly.currentFrame);
                Gdx.app.debug("时间轴", "Deleting frame");
                return true;
            }

            // A touch within the title-bar band collapses the panel.
            if(screenY <= this.rect.height && screenY >= this.rect.height-Util.dialogTitleBarHeight) {
                this.setMinimized(true);
                return true;
            } else {
                // the scroll bar and the pointer keep unflipped screen coordinates
                this.scrollBar.touchDown(screenX, Gdx.graphics.getHeight()-screenY, pointer, button);
                // A press on the strip becomes idle with `userFloat` set to the fractional slot,
                // e.g. with no scroll, strip start 120 and step 112, x = 300 gives 1.6, which
                // truncates to frame 1.
                if(screenY <= this.rect.height - Util.dialogTitleBarHeight && screenX >= 2*Util.dp48 + 3*Util.dp8) {
                    Pixly.PointerStatus p = this.pixly.findOrCreatePointer(pointer);
                    p.status = Pixly.PointerStatus.ActionStatus.AnimationEditorIdle;
                    p.startTime = TimeUtils.millis();
                    this.idle = p;
                    p.lastScreenPos.set(screenX, Gdx.graphics.getHeight()-screenY);
                    p.userFloat = (p.lastScreenPos.x + this.scrollBar.scrolled - (2*Util.dp48 + 3*Util.dp8))/(this.thumbnailSize+Util.dp8);
                } else if(screenY <= Util.dp48 + 2*Util.dp8 && screenX <= 2*Util.dp48 + 2.5f*Util.dp8) return false;

                return true;
            }

        }

        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if(this.minimized || !isShowing())
            return false;
        // The scroll bar gets the release first and consumes it when it reports `upFound`; here y
        // is left unflipped, as in the pointer records.
        if(this.scrollBar.touchUp(screenX, screenY, pointer, button)) {
            if(this.scrollBar.upFound)
                return true;
        }

        Pixly.PointerStatus p = this.pixly.findPointer(pointer);
        if(p != null) {
            boolean handled = true;
            switch(p.status) {
                case AnimationEditorIdle:
                    // A short tap selects the frame under the press, if that slot exists.
                    if(p.userFloat >= 0 && (int)p.userFloat < this.pixly.getFrameCount())
                        this.pixly.selectFrame((int)p.userFloat, true);
                    this.idle = null;

                    break;
                case AnimationEditorHold:

                    p.lastScreenPos.set(screenX, screenY);
                    float f = (p.lastScreenPos.x + this.scrollBar.scrolled - (2*Util.dp48 + 3*Util.dp8))/(this.thumbnailSize+Util.dp8);
                    // The drop slot rounds to the nearest slot and is clamped to the frame range,
                    // e.g. 2.6 becomes 3, and then the frame is moved there.
                    this.holdingPlacing = Math.max(0, Math.min(this.pixly.getFrameCount()-1, Math.round(f)));
                    this.pixly.moveFrame(this.holding, this.holdingPlacing);
                    this.holding = -1;
                    this.holdingPlacing = -1;
                    this.hold = null;
                    break;

                case AnimationEditorVDrag:
                    // dragging a thumbnail vertically past its size deletes the frame
                    if(this.vScroll != null && Math.abs(this.vScrollingDelta) >= this.thumbnailSize) {
                        this.pixly.removeFrame(this.vScrolling);
                    }

                    // The vertical-drag state is reset whether or not the frame was deleted.
                    this.vScroll = null;
                    this.vScrolling = -1;
                    this.vScrollingDelta = 0;
                    this.vScrollingAlpha = 1;
                    break;
                default:
                    handled = false;
                    break;
            }
            if(handled) return true;

        }
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if(this.minimized || !isShowing())
            return false;
        // When the scroll bar takes the drag, the pending idle or hold on this pointer is dropped
        // and its record removed, so the release can no longer select or move a frame.
        if(this.scrollBar.touchDragged(screenX, screenY, pointer)) {
            if(this.idle != null && this.idle.ID == pointer)
                this.idle = null;
            if(this.hold != null && this.hold.ID == pointer)
                this.hold = null;
            Pixly.PointerStatus status = this.pixly.findPointer(pointer);
            if(status != null) {
                this.pixly.removePointer(status);
            }
            return true;
        }
        Pixly.PointerStatus p = this.pixly.findPointer(pointer);
        if(p != null) {
            boolean handled = true;
            switch(p.status) {
                case AnimationEditorVDrag:
                    p.lastScreenPos.set(screenX, screenY);
                    // The offset is measured from where the vertical drag began, in y-down pixels.
                    this.vScrollingDelta = p.lastScreenPos.y-p.lastPos.y;
                    // Alpha is exp5Out of 1 - |delta| / thumbnail size, floored at 0, so the
                    // thumbnail fades out completely at one full thumbnail of travel, the same
                    // distance at which release deletes it.
                    this.vScrollingAlpha = Interpolation.exp5Out.apply(Math.max(-1, -Math.abs(this.vScrollingDelta)/this.thumbnailSize) + 1);
                    // Negated so that dragging upward gives a positive y-up drawing offset.
                    this.vScrollingDelta = -this.vScrollingDelta;

                    break;
                case AnimationEditorIdle:
                    // A vertical drag starts only when more than one frame exists and the pointer
                    // has moved past the scroll threshold vertically from its press.
                    if(this.pixly.getFrameCount() > 1 && Math.abs((float)screenY-p.lastScreenPos.y) >= Util.scrollThreshold && p.userFloat >= 0 && (int)p.userFloat < this.pixly.getFrameCount()) {
                        this.vScroll = p;
                        this.vScrolling = (int)p.userFloat;
                        p.status = Pixly.PointerStatus.ActionStatus.AnimationEditorVDrag;
                        p.lastPos.set(p.lastScreenPos);
                        p.lastScreenPos.set(screenX, screenY);
                        this.idle = null;
                        // Removing the pointer from the scroll bar stops the strip from scrolling
                        // sideways during the vertical drag.
                        for(int i = 0; i < this.scrollBar.pointers.size; i++) {
                            Pixly.PointerStatus ptr = this.scrollBar.pointers.get(i);
                            if(ptr.ID == pointer) {
                                this.scrollBar.pointers.removeIndex(i);
                                break;
                            }
                        }

                    }
                    break;
                case AnimationEditorHold:
                    p.lastScreenPos.set(screenX, screenY);
                    float f = (p.lastScreenPos.x + this.scrollBar.scrolled - (2*Util.dp48 + 3*Util.dp8))/(this.thumbnailSize+Util.dp8);
                    // Updated live so `draw` moves the gap under the pointer before the drop.
                    this.holdingPlacing = Math.max(0, Math.min(this.pixly.getFrameCount()-1, Math.round(f)));

                    break;
                default:
                    handled = false;
                    break;
            }
            if(handled)
                return true;
        }
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amount) {
        // Wheel scrolling only scrolls the strip while the panel is shown and expanded.
        if(this.minimized || !isShowing())
            return false;
        return this.scrollBar.scrolled(amountX, amount);
    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }
}
