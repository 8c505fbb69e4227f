/*
 * A modal workspace that lets the user crop or extend every frame's pixels by dragging four edge
 * guides over the canvas, then applies or discards the change. The fields left, top, right and
 * bottom hold edge offsets in image pixels: touchDown picks the nearest guide, touchDragged moves
 * it, and draw previews the result with shaded crop areas and guide lines. Pressing the confirm
 * button rebuilds each frame's back buffer at the new size, refreshes textures, meshes, editors
 * and undo history, and shifts the camera. start must run first, because it resets the offsets and
 * turns off normal canvas drawing, which end turns back on.
 */
package com.zalnodor.pixly.workspaces;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.ui.SimpleButton;
import com.zalnodor.pixly.ui.Widget;

public class ResizeCanvas extends Workspace {
    /**
     * Which guide is being dragged: -1 none, 0 left, 1 bottom, 2 right, 3 top, matching the order
     * touchDown tests them in.
     */
    int holding = -1;
    /**
     * Id of the pointer that grabbed a guide, so only that pointer's drag and release events move
     * or drop it.
     */
    int pointer = -1;
    /**
     * Screen distance between the touch and the grabbed guide at touchDown, subtracted while
     * dragging so the guide does not jump under the finger.
     */
    float offset = 0f;
    /**
     * New width is imageWidth + right - left and new height is imageHeight + bottom - top, so
     * positive left or top crops and positive right or bottom extends.
     */
    int left, right, top, bottom;
    /**
     * Scratch vectors, overwritten on every draw and touch call instead of being allocated each
     * time.
     */
    Vector3 start = new Vector3();
    Vector3 end = new Vector3();
    Vector3 unproject = new Vector3();
    Vector3 projected = new Vector3();

    SimpleButton okButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
    SimpleButton cancelButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
    public ResizeCanvas(Pixly pixly) {
        super(pixly);
    }

    @Override
    public void recalcSize() {
        // Confirm button sits in the top-right corner, dp8 from the edges; y counts up from the
        // bottom, matching the flipped y in touchDown.
        okButton.setRect(Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi2, Gdx.graphics.getHeight() - Util.dp8 - Util.dp48, Util.dp48phi2, Util.dp48);
        // Cancel button goes to the confirm button's left, one button width plus another dp8 gap
        // further in.
        cancelButton.setRect(Gdx.graphics.getWidth() - Util.dp8 * 2f - Util.dp48phi2 * 2f, Gdx.graphics.getHeight() - Util.dp8 - Util.dp48, Util.dp48phi2, Util.dp48);
        super.recalcSize();
    }

    @Override
    public boolean keyDown(int keycode) {
        switch (keycode) {
            case Input.Keys.BACK:
            case Input.Keys.ESCAPE:
                cancel();
                return true;
        }
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    /**
     * Leaves the frames untouched; only clears the workspace and restores normal canvas drawing.
     */
    void cancel() {
        pixly.currentWorkspace = null;
        end();
    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        // Input y counts down from the top, but button rectangles and camera.project results count
        // up from the bottom.
        y = Gdx.graphics.getHeight() - y;
        if (cancelButton.inside(x, y)) {
            cancel();
            return true;
        } else if (okButton.inside(x, y)) {
            // Keeps every replaced back buffer so the memento manager can restore the old pixels
            // on undo.
            Pixmap[] oldPixmap = new Pixmap[pixly.frames.size];
            int oldWidth = pixly.imageWidth, oldHeight = pixly.imageHeight;
            int newWidth = pixly.imageWidth + right - left, newHeight = pixly.imageHeight + bottom - top;
            pixly.imageWidth = newWidth;
            pixly.imageHeight = newHeight;
            int oldTextureWidth = pixly.textureWidth, oldTextureHeight = pixly.textureHeight;
            // Textures use a size derived from the image size by nextPOT, so they only need
            // rebuilding when that derived size changes, not on every resize.
            int newTextureWidth = Util.nextPOT(pixly.imageWidth), newTextureHeight = Util.nextPOT(pixly.imageHeight);
            pixly.textureWidth = newTextureWidth;
            pixly.textureHeight = newTextureHeight;
            boolean imageSizeChanged = oldHeight != newHeight || oldWidth != newWidth;
            boolean textureSizeChanged = oldTextureHeight != newTextureHeight || oldTextureWidth != newTextureWidth;
            if (imageSizeChanged || textureSizeChanged) {
                pixly.createMeshes();
                pixly.backCamera.setToOrtho(true, newTextureWidth, newTextureHeight);
                // Centres the back camera on the texture and lowers it by the unused texture
                // height; e.g. texture height 64 and image height 40 give y = 32 - 24 = 8.
                pixly.backCamera.position.set(pixly.textureWidth * 0.5f, pixly.textureHeight * 0.5f - (pixly.textureHeight - pixly.imageHeight), 0);
                pixly.backCamera.update();
            }
            if (textureSizeChanged) pixly.recreateTextures();
            // Frames holds one entry per layer per frame, so i % layerCount == 0 picks the first
            // layer of each frame, which gets the opaque secondary colour unless transparency is
            // enabled.
            for (int i = 0; i < pixly.frames.size; i++) {
                Pixmap curPixmap = new Pixmap(newWidth, newHeight, pixly.getBackBuffer().getFormat());
                if (i % pixly.layerCount == 0 && !pixly.getTransparency()) {
                    curPixmap.setColor(pixly.secondaryColor);
                } else {
                    curPixmap.setColor(0, 0, 0, 0);
                }
                curPixmap.fill();
                int minX = this.left, maxX = this.right;
                int minY = this.top, maxY = this.bottom;
                // Skips copying when the kept area misses the old image, e.g. left at or beyond
                // the old width; the new pixmap then keeps only its fill.
                if (!(minX >= oldWidth || maxX <= -oldWidth || minY >= oldHeight || maxY <= -oldHeight)) {
                    int copyLeft = Math.max(0, -minX);
                    int copyBottom = Math.max(0, maxY);
                    int putLeft = Math.max(0, minX);
                    int putBottom = Math.max(0, -maxY);
                    int copyRight = oldWidth - minX + Math.min(0, maxX);
                    int copyTop = oldHeight + maxY + Math.min(0, -minY);
                    // Vertically, bottom acts at pixmap row 0: bottom 2, top 0, height 10 puts old
                    // rows 0 to 9 at rows 2 to 11, while top -3 leaves rows 0 to 9 in place and
                    // adds rows 10 to 12.
                    curPixmap.drawPixmap(pixly.frames.get(i).backBuffer,
                                    copyLeft, copyBottom,
                                    putLeft, putBottom,
                                    copyRight  - copyLeft, copyTop - copyBottom);
                }
                oldPixmap[i] = pixly.frames.get(i).backBuffer;
                pixly.frames.get(i).backBuffer = curPixmap;
            }
            // Runs only after every back buffer is swapped, so the frame sheet is rebuilt and
            // uploaded from the new pixmaps.
            pixly.updateFrameSheetRegions();
            pixly.uploadFramesToFrameSheet();

            pixly.animationEditor.updateFrameCountText();
            pixly.animationEditor.calculateScrollLength();
            pixly.layerEditor.updateLayerCountText();
            pixly.layerEditor.calculateScrollLength();
            pixly.mementoManager.registerResize(oldPixmap,
                    this.left, this.top,
                    oldWidth, oldHeight,
                    newWidth, newHeight);
            pixly.read(pixly.getBackBuffer());
            // Moves the view by the left and top offsets so the kept pixels stay where they were
            // on screen.
            pixly.camera.translate(-this.left, -this.top);
            pixly.updatePosition();
            pixly.currentWorkspace = null;
            pixly.changes = true;
            pixly.selection.updateSize(pixly.imageWidth, pixly.imageHeight);
            end();
            return true;
        } else {
            // Only guides within dp24 of the touch qualify; each later test uses <=, so on a tie
            // the later guide in the order left, bottom, right, top wins.
            float minDist = Util.dp24, curDist;
            float myOffset = 0f;
            int selected = -1;
            // Left and right guides are vertical lines, so only the projected x matters; bottom
            // and top compare y instead.
            projected.set(left, 0, 0);
            pixly.camera.project(projected);
            curDist = Math.abs(x - projected.x);
            if (curDist <= minDist) {
                minDist = curDist;
                selected = 0;
                myOffset = x - projected.x;
            }
            projected.set(0, pixly.imageHeight + bottom, 0);
            pixly.camera.project(projected);
            curDist = Math.abs(y - projected.y);
            if (curDist <= minDist) {
                minDist = curDist;
                selected = 1;
                myOffset = y - projected.y;
            }
            projected.set(pixly.imageWidth + right, 0, 0);
            pixly.camera.project(projected);
            curDist = Math.abs(x - projected.x);
            if (curDist <= minDist) {
                minDist = curDist;
                selected = 2;
                myOffset = x - projected.x;
            }
            projected.set(0, top, 0);
            pixly.camera.project(projected);
            curDist = Math.abs(y - projected.y);
            if (curDist <= minDist) {
                minDist = curDist;
                selected = 3;
                myOffset = y - projected.y;
            }

            // Offset is touch minus guide position, e.g. a touch at x 105 on a guide projected at
            // 100 stores 5.
            if (selected != -1) {
                holding = selected;
                this.pointer = pointer;
                offset = myOffset;
                Gdx.app.log("offset", String.valueOf(myOffset));
            } else {
                // A touch away from every guide pans the view instead.
                pixly.findPointer(pointer).status = Pixly.PointerStatus.ActionStatus.Translating;
            }
        }
        return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        // Releasing any other pointer leaves the grab in place.
        if (pointer == this.pointer) {
            holding = -1;
            offset = -1f;
        }
        return false;
    }

    @Override
    public boolean touchDragged(int x, int y, int pointer) {

        if (pointer == this.pointer) {
            // Input y grows downward while the stored offset came from upward y, so it is added
            // here; one offset serves both axes because each guide moves on only one.
            projected.set(x - offset, y + offset, 0);
            pixly.camera.unproject(projected);

            switch (holding) {
                case 0:
                    // Rounding snaps the guide to whole image pixels.
                    left = Math.round(projected.x);
                    int newLeft = left;
                    int newWidth = pixly.imageWidth + right - left;
                    // Keeps at least one pixel: on a 10-wide image with right 0, dragging left to
                    // 10 gives width 0, so left becomes 9, width 1, and the drag continues on the
                    // right guide.
                    if (newWidth <= 0) {
                        //swap holding point to the other edge
                        newLeft = left + newWidth - 1;
                        right = right - newWidth;
                        holding = 2;
                    }
                    left = newLeft;
                    break;
                case 1:
                    // The bottom guide sits at imageHeight + bottom, so the offset is the
                    // unprojected y minus the image height.
                    bottom = Math.round(projected.y - pixly.imageHeight);
                    int newBottom = bottom;
                    int newHeight = pixly.imageHeight + bottom - top;
                    // Same one-pixel rule vertically: height 10, top 0, bottom dragged to -10
                    // gives bottom -9, height 1, and control moves to the top guide.
                    if (newHeight <= 0) {
                        //swap holding point to the other edge
                        newBottom = bottom - (newHeight - 1);
                        top = top + newHeight;
                        holding = 3;
                    }
                    bottom = newBottom;
                    break;
                case 2:
                    // The right guide sits at imageWidth + right, so the offset is the unprojected
                    // x minus the image width.
                    right = Math.round(projected.x - pixly.imageWidth);
                    int newRight = right;
                    newWidth = pixly.imageWidth + right - left;
                    if (newWidth <= 0) {
                        //swap holding point to the other edge
                        newRight = right - (newWidth - 1);
                        left = left + newWidth;
                        holding = 0;
                    }
                    right = newRight;
                    break;
                case 3:
                    top = Math.round(projected.y);
                    int newTop = top;
                    newHeight = pixly.imageHeight + bottom - top;
                    if (newHeight <= 0) {
                        //swap holding point to the other edge
                        newTop = top + (newHeight - 1);
                        bottom = bottom - newHeight;
                        holding = 1;
                    }
                    top = newTop;
                    break;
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
        return false;
    }

    @Override
    public void start() {
        // Resets every offset and grab so each session starts from the unchanged size.
        okButton.setText("好");
        cancelButton.setText("取消");
        offset = 0f;
        left = 0;
        top = 0;
        right = 0;
        bottom = 0;
        pointer = -1;
        holding = -1;
        pixly.setDrawingCanvas(false);
        recalcSize();
    }

    @Override
    public void end() {
        pixly.setDrawingCanvas(true);
    }

    @Override
    public void draw(SpriteBatch spriteBatch, ShapeRenderer shapeRenderer) {
        spriteBatch.setProjectionMatrix(pixly.uicam.combined);
        shapeRenderer.setProjectionMatrix(pixly.uicam.combined);
        // Projects the image corners to screen space so the checker background lines up with the
        // artboard under the UI camera.
        start.set(0, 0, 0);
        end.set(pixly.imageWidth, pixly.imageHeight, 0);
        pixly.camera.project(start);
        pixly.camera.project(end);
        unproject.set(end).sub(start);
        spriteBatch.begin();
        // Source size is the on-screen size divided by dp8, so each checker texel spans about dp8
        // screen pixels.
        spriteBatch.draw(pixly.checked, start
                        .x, start.y,
                unproject.x, unproject.y,
                0, 0,
                (int) (unproject.x / Util.dp8),
                (int) (unproject.y / Util.dp8),
                false, false);
        spriteBatch.end();
        // When the first layer of the current frame is hidden and transparency is off, the
        // secondary colour stands in for it behind the artboard.
        if (!pixly.frames.get(pixly.currentFrame * pixly.layerCount).visible && !pixly.getTransparency()) {
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(pixly.secondaryColor);
            shapeRenderer.rect(start.x, start.y, unproject.x, unproject.y);
            shapeRenderer.end();
        }
        spriteBatch.setProjectionMatrix(pixly.camera.combined);
        shapeRenderer.setProjectionMatrix(pixly.camera.combined);
        spriteBatch.begin();
        pixly.drawArtboard(pixly.currentFrame, 0, 0, pixly.imageWidth, pixly.imageHeight, true, false, false);
        spriteBatch.end();

        // Blending lets the half-transparent shading show the artwork beneath the areas to be
        // cropped.
        Gdx.gl20.glEnable(GL20.GL_BLEND);
        Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(0.5029f, 0.4463f, 0.4425f, 0.5f);
        //draw to up
        if (top > 0) {
            shapeRenderer.rect(Math.max(0, left), 0, pixly.imageWidth - Math.max(0, left) + Math.min(0, right), Math.min(pixly.imageHeight, top));
        }
        if (left > 0) {
            //draw to left
            shapeRenderer.rect(0, 0, Math.min(pixly.imageWidth, left), pixly.imageHeight);
        }
        if (right < 0) {
            //draw to right
            shapeRenderer.rect(pixly.imageWidth, 0, Math.max(right, -pixly.imageWidth), pixly.imageHeight);
        }
        if (bottom < 0) {
            //draw to bottom
            shapeRenderer.rect(Math.max(0, left), pixly.imageHeight, pixly.imageWidth - Math.max(0, left) + Math.min(0, right), Math.max(-pixly.imageHeight, bottom));
        }
        shapeRenderer.end();
        Gdx.gl20.glDisable(GL20.GL_BLEND);

        pixly.drawGrids();
        spriteBatch.setProjectionMatrix(pixly.uicam.combined);
        shapeRenderer.setProjectionMatrix(pixly.uicam.combined);
        Gdx.gl.glLineWidth(Util.duoLine * 2);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        shapeRenderer.setColor(0.4f, 0.8f, 0.5f, 1f);

        // Guides span the whole screen and use the same projections as touchDown, so what is drawn
        // is what can be grabbed.
        projected.set(left, 0, 0);
        pixly.camera.project(projected);
        shapeRenderer.line(projected.x, 0, projected.x, Gdx.graphics.getHeight());
        projected.set(0, pixly.imageHeight + bottom, 0);
        pixly.camera.project(projected);
        shapeRenderer.line(0, projected.y, Gdx.graphics.getWidth(), projected.y);
        projected.set(pixly.imageWidth + right, 0, 0);
        pixly.camera.project(projected);
        shapeRenderer.line(projected.x, 0, projected.x, Gdx.graphics.getHeight());
        projected.set(0, top, 0);
        pixly.camera.project(projected);
        shapeRenderer.line(0, projected.y, Gdx.graphics.getWidth(), projected.y);

        shapeRenderer.end();
        Gdx.gl.glLineWidth(Util.duoLine);
        spriteBatch.begin();
        okButton.draw(spriteBatch);
        cancelButton.draw(spriteBatch);
        // Shows the four raw offsets.
        FontUtil.drawSmallStrokedText(
                spriteBatch,
                FontUtil.dialogFont,
                Util.dp8,
                FontUtil.dialogFont.getCapHeight() + Util.dp8,
                Util.duoLine,
                Color.BLACK,
                Color.WHITE,
                "顶: " + bottom + "; 底: " + top + "; 左: " + left + "; 右: " + right
        );
        // Shows the width and height that pressing the confirm button would produce.
        FontUtil.drawSmallStrokedText(
                spriteBatch,
                FontUtil.dialogFont,
                Util.dp8,
                Util.dp8 + FontUtil.dialogFont.getCapHeight() + FontUtil.dialogFont.getLineHeight(),
                Util.duoLine,
                Color.BLACK,
                Color.WHITE,
                "宽:" + (pixly.imageWidth - left + right) + "; 高: " + (pixly.imageHeight - top + bottom)
        );
        spriteBatch.end();
    }
}
