/*
 * Lifts the current selection off the canvas and lets it be dragged to a new place before it is
 * committed. In Transform mode, started copies the back buffer into backup, copies the selected
 * pixels into moving, clears them from the back buffer and loads them into the tool framebuffer. A
 * press inside the transformed bounds begins a move; drag and release change the translation
 * matrix and redraw the tool image through the combined matrix onto the canvas. The ok button
 * commits the move, transforms the selection mask, records a snapshot and then lifts the selection
 * again; ended writes backup back to the canvas.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.ImageBlob;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.ui.SimpleButton;

import java.nio.ByteBuffer;

public class Marquee extends Tool {

    /**
     * mode holds the tool state and actingMode the gesture under way; press is the only method
     * here that sets Moving.
     */
    public enum Mode {
        Idle,
        Transform,
        Moving,
    }

    private Mode mode = Mode.Transform;
    Mode actingMode = Mode.Idle;
    /**
     * Canvas as it was before the selection was cut out; used as the snapshot on commit and
     * written back by ended.
     */
    Pixmap backup;
    Rectangle backupRect = new Rectangle();
    Pixly pixly;
    boolean removeBackground = true;
    /**
     * Stripe texture that drawMarquee scrolls along the rectangle's edges.
     */
    Texture checked;
    /**
     * Reset on each press and set only by okTransform; reported through changesMade.
     */
    boolean changes = false;
    int pixelsSet = 0;

    /**
     * Selected pixels lifted by started and lifted again after each commit; the old pixmap is
     * disposed before it is replaced.
     */
    Pixmap moving;
    Vector3 startPoint = new Vector3();
    Vector3 endPoint = new Vector3();
    Vector3 deltap = new Vector3();
    Vector2 t = new Vector2();
    float animTime = 0;
    Color addingColor = new Color(0.4f,0.3f,0.2f,1f);
    Rectangle tmpRect = new Rectangle(), rect = new Rectangle();
    /**
     * sx, sy hold the press point, lx, ly the translation when the drag began, and ox, oy the same
     * translation kept for abort.
     */
    int sx, sy, lx, ly, ox, oy;
    Rectangle boundaries = new Rectangle();
    /**
     * updateTransform rebuilds transformL from transformT, transformR and transformS; the reset
     * paths set all four to identity together.
     */
    Matrix4 transformT = new Matrix4();
    Matrix4 transformS = new Matrix4();
    Matrix4 transformR = new Matrix4();
    Matrix4 transformL = new Matrix4();
    Matrix4 projTrans = new Matrix4();
    /**
     * Gates the ok and cancel buttons, the back key, allowUndo and undo.
     */
    private boolean transformChanges;
    SimpleButton ok, cancel;

    public Marquee(Pixly p) {
        pixly = p;
        checked = pixly.assetManager.get("data/marqueeChecked.png", Texture.class);
        // Button rectangles use bottom-up screen coordinates, which is why touchDown flips y
        // before testing them.
        ok = new SimpleButton(new Rectangle(Util.dp16 +Util.dp48, Gdx.graphics.getHeight()-Util.dp8-Util.dp48, Util.dp48phi2, Util.dp48), "好");
        cancel = new SimpleButton(new Rectangle(Util.dp16 +Util.dp48, Gdx.graphics.getHeight()-Util.dp16-Util.dp96, Util.dp48phi2, Util.dp48), "取消");
        icon = pixly.atlases.get("Toolbar").get("marquee");
    }

    /**
     * ended always sets mode back to Transform, so the assignment after it is what picks the new
     * mode before started runs.
     */
    public void setMode(Mode mode) {
        ended();
        this.mode = mode;
        started();
    }

    /**
     * Projects the rectangle's corners from canvas space to screen space, then draws four thin
     * strips of the checked texture along the edges. Each strip's texture range is its length
     * divided by dp16, offset by animTime: a 64-pixel edge with dp16 of 16 spans 4 units, and the
     * offset grows each frame so the pattern moves. Opposite edges use opposite offsets and
     * different halves of the texture in the cross direction.
     */
    public void drawMarquee(Rectangle rect, Color color, SpriteBatch batch, ShapeRenderer renderer) {
        animTime += Gdx.graphics.getDeltaTime();

        renderer.setProjectionMatrix(pixly.uicam.combined);
        batch.setProjectionMatrix(pixly.uicam.combined);

        startPoint.set(rect.x, rect.y, 0);
        endPoint.set(rect.x + rect.width, rect.y + rect.height, 0);
        pixly.camera.project(startPoint);
        pixly.camera.project(endPoint);

        float thickness = Util.duoLine * 1.5f;

        batch.begin();
        batch.setColor(color);
        batch.draw(checked, startPoint.x, startPoint.y - thickness * 0.5f, endPoint.x - startPoint.x, thickness, animTime, 0, (endPoint.x - startPoint.x) / Util.dp16 + animTime, 0.5f);
        batch.draw(checked, startPoint.x, endPoint.y - thickness * 0.5f, endPoint.x - startPoint.x, thickness, -animTime, 0.5f, (endPoint.x - startPoint.x) / Util.dp16 - animTime, 1f);
        batch.draw(checked, startPoint.x - thickness * 0.5f, startPoint.y, thickness, endPoint.y - startPoint.y, 0, animTime, 0.5f, (endPoint.y - startPoint.y) / Util.dp16 + animTime);
        batch.draw(checked, endPoint.x - thickness * 0.5f, startPoint.y, thickness, endPoint.y - startPoint.y, 0.5f, -animTime, 1f, (endPoint.y - startPoint.y) / Util.dp16 - animTime);
        batch.end();
    }

    @Override
    public void drawUI(SpriteBatch batch, ShapeRenderer renderer) {
        switch (mode) {
            case Idle:

                break;
            case Transform:

                if (!pixly.selection.isEmpty()) {
                    // Handles are placed on the visual boundaries mapped through transformL, so
                    // they follow the selection while it is dragged.
                    tmpRect.set(pixly.selection.getVisualBoundaries());

                    batch.setProjectionMatrix(pixly.camera.combined);
                    batch.setTransformMatrix(transformL);
                    batch.begin();
                    batch.end();

                    batch.setProjectionMatrix(pixly.uicam.combined);
                    batch.setTransformMatrix(batch.getTransformMatrix().idt());
                    renderer.setProjectionMatrix(pixly.uicam.combined);
                    renderer.begin(ShapeRenderer.ShapeType.Filled);
                    float dp = Util.dp8;
                    startPoint.set(tmpRect.x, tmpRect.y, 0).mul(transformL);
                    pixly.camera.project(startPoint);
                    // Eight handles sit on the corners and edge midpoints, each dp8 square and
                    // centered on its projected point.
                    renderer.rect(startPoint.x - dp * 0.5f, startPoint.y - dp * 0.5f, dp, dp);

                    startPoint.set(tmpRect.x + tmpRect.width, tmpRect.y, 0).mul(transformL);
                    pixly.camera.project(startPoint);
                    renderer.rect(startPoint.x - dp * 0.5f, startPoint.y - dp * 0.5f, dp, dp);

                    startPoint.set(tmpRect.x, tmpRect.y + tmpRect.height, 0).mul(transformL);
                    pixly.camera.project(startPoint);
                    renderer.rect(startPoint.x - dp * 0.5f, startPoint.y - dp * 0.5f, dp, dp);

                    startPoint.set(tmpRect.x + tmpRect.width, tmpRect.y + tmpRect.height, 0).mul(transformL);
                    pixly.camera.project(startPoint);
                    renderer.rect(startPoint.x - dp * 0.5f, startPoint.y - dp * 0.5f, dp, dp);

                    startPoint.set(tmpRect.x + tmpRect.width * 0.5f, tmpRect.y + tmpRect.height, 0).mul(transformL);
                    pixly.camera.project(startPoint);
                    renderer.rect(startPoint.x - dp * 0.5f, startPoint.y - dp * 0.5f, dp, dp);
                    startPoint.set(tmpRect.x + tmpRect.width, tmpRect.y + tmpRect.height * 0.5f, 0).mul(transformL);
                    pixly.camera.project(startPoint);
                    renderer.rect(startPoint.x - dp * 0.5f, startPoint.y - dp * 0.5f, dp, dp);
                    startPoint.set(tmpRect.x + tmpRect.width * 0.5f, tmpRect.y, 0).mul(transformL);
                    pixly.camera.project(startPoint);
                    renderer.rect(startPoint.x - dp * 0.5f, startPoint.y - dp * 0.5f, dp, dp);
                    startPoint.set(tmpRect.x, tmpRect.y + tmpRect.height * 0.5f, 0).mul(transformL);
                    pixly.camera.project(startPoint);
                    renderer.rect(startPoint.x - dp * 0.5f, startPoint.y - dp * 0.5f, dp, dp);

                    startPoint.set(tmpRect.x, tmpRect.y, 0).mul(transformL);
                    pixly.camera.project(startPoint);
                    // Four more handles are offset by dp48 on both axes from the corners, outward
                    // horizontally from the rectangle.
                    renderer.rect(startPoint.x - dp * 0.5f - Util.dp48, startPoint.y - dp * 0.5f + Util.dp48, dp, dp);

                    startPoint.set(tmpRect.x + tmpRect.width, tmpRect.y, 0).mul(transformL);
                    pixly.camera.project(startPoint);
                    renderer.rect(startPoint.x - dp * 0.5f + Util.dp48, startPoint.y - dp * 0.5f + Util.dp48, dp, dp);

                    startPoint.set(tmpRect.x, tmpRect.y + tmpRect.height, 0).mul(transformL);
                    pixly.camera.project(startPoint);
                    renderer.rect(startPoint.x - dp * 0.5f - Util.dp48, startPoint.y - dp * 0.5f - Util.dp48, dp, dp);

                    startPoint.set(tmpRect.x + tmpRect.width, tmpRect.y + tmpRect.height, 0).mul(transformL);
                    pixly.camera.project(startPoint);
                    renderer.rect(startPoint.x - dp * 0.5f + Util.dp48, startPoint.y - dp * 0.5f - Util.dp48, dp, dp);
                    renderer.end();
                    // The commit and cancel buttons appear only while transformChanges is set.
                    if(transformChanges) {
                        batch.begin();
                        ok.draw(batch);
                        cancel.draw(batch);
                        batch.end();
                    }

                } else {
                    // An empty selection ends the transform, which writes any backup back to the
                    // canvas.
                    ended();
                }


        }

    }

    @Override
    public void press(float x, float y, int pointer) {
        // Cleared per press; only a commit through the ok button sets it again.
        changes = false;
        switch (mode) {
            case Idle:
                break;
            case Transform:
                // With nothing selected no gesture starts.
                if(pixly.selection.isEmpty()) {
                    actingMode = Mode.Idle;
                    break;
                }
                tmpRect.set(pixly.selection.getVisualBoundaries());

                startPoint.set(tmpRect.x, tmpRect.y, 0).mul(transformL);
                endPoint.set(tmpRect.x + tmpRect.width, tmpRect.y + tmpRect.height, 0).mul(transformL);
                // The press must fall between the bounds' corners after transformL; a press
                // outside leaves actingMode as it was.
                if(x >= startPoint.x && x <= endPoint.x && y >= startPoint.y && y <= endPoint.y) {
                    transformT.getTranslation(startPoint);
                    lx = ox = (int)startPoint.x;
                    ly = oy = (int)startPoint.y;
                    sx = (int)x;
                    sy = (int)y;
                    actingMode = Mode.Moving;
                }
                break;
        }
    }



    @Override
    public void drag(float x, float y) {
        switch (actingMode) {
            case Moving:
                // New translation is the drag-start translation plus the pointer offset: from
                // (0,0) with a press at (10,10), dragging to (15,12) gives (5,2).
                startPoint.set(lx + x - sx, ly + y - sy, 0);
                transformT.setTranslation(startPoint);
                updateTransform();
                tmpRect.set(pixly.selection.getVisualBoundaries());
                // Passes the back buffer to pixly.read, then draws the tool framebuffer's texture
                // through the back camera combined with transformL, so the canvas shows the lifted
                // pixels at their moved place.
                pixly.read(pixly.getBackBuffer());
                Pixly.prepareBrush();
                Pixly.plotFullscreen(Color.WHITE, projTrans.set(pixly.backCamera.combined).mul(transformL), pixly.texture, pixly.toolBuffer.getColorBufferTexture());
                // Blending is switched off after the plot, as in every redraw of this class.
                Gdx.gl20.glDisable(GL20.GL_BLEND);
                break;
        }
    }

    /**
     * Multiplies translation, rotation and scale in that order, so points are scaled first and
     * translated last, then scans the matrix entries to set transformChanges, stopping at the
     * first entry that sets it.
     */
    private void updateTransform() {
        transformL.set(transformT).mul(transformR).mul(transformS);
        float[] mtx = transformL.val;
        transformChanges = false;
        for (int y = 0; y < 4 && !transformChanges; y++) {
            for (int x = 0; x < 4 && !transformChanges; x++)
                if(mtx[x + y*4] != 1f && mtx[x*4+y] != 0)
                    transformChanges = true;
        }
    }

    @Override
    public void release(float x, float y) {
        switch (actingMode) {
            case Moving:
                startPoint.set(lx + x - sx, ly + y - sy, 0);
                transformT.setTranslation(startPoint);
                updateTransform();
                tmpRect.set(pixly.selection.getVisualBoundaries());
                pixly.read(pixly.getBackBuffer());
                Pixly.prepareBrush();
                Pixly.plotFullscreen(Color.WHITE, projTrans.set(pixly.backCamera.combined).mul(transformL), pixly.texture, pixly.toolBuffer.getColorBufferTexture());
                Gdx.gl20.glDisable(GL20.GL_BLEND);
                break;
        }

        // Any gesture ends on release, moving or not.
        actingMode = Mode.Idle;
    }

    /**
     * Resets all four matrices and redraws the lifted image at its original place; the pixels stay
     * cut from the back buffer and backup is kept, so ended or a later commit can still use it.
     */
    public void cancelMove() {
        transformL.idt();
        transformR.idt();
        transformS.idt();
        transformT.idt();
        transformChanges = false;
        updateTransform();
        tmpRect.set(pixly.selection.getVisualBoundaries());
        pixly.read(pixly.getBackBuffer());
        Pixly.prepareBrush();
        Pixly.plotFullscreen(Color.WHITE, projTrans.set(pixly.backCamera.combined).mul(transformL), pixly.texture, pixly.toolBuffer.getColorBufferTexture());
        Gdx.gl20.glDisable(GL20.GL_BLEND);
    }

    @Override
    public boolean isDoingComplexStuff() {
        // True in Transform mode even when nothing is selected.
        return mode == Mode.Transform;
    }

    @Override
    public void abort() {
        switch (actingMode) {
            case Moving:
                // Returns the translation to its value at press time, so only the current drag is
                // undone and earlier uncommitted moves stay.
                transformT.setTranslation(ox, oy, 0);
                updateTransform();
                tmpRect.set(pixly.selection.getVisualBoundaries());
                pixly.read(pixly.getBackBuffer());
                Pixly.prepareBrush();
                Pixly.plotFullscreen(Color.WHITE, projTrans.set(pixly.backCamera.combined).mul(transformL), pixly.texture, pixly.toolBuffer.getColorBufferTexture());
                Gdx.gl20.glDisable(GL20.GL_BLEND);
                actingMode = Mode.Idle;
                break;
            default:
                actingMode = Mode.Idle;
        }
    }

    @Override
    public boolean changesMade() {
        return changes;
    }

    @Override
    public void ended() {
        // Matrices are reset before the canvas is restored, and mode is forced to Transform on
        // exit whatever it was.
        transformL.idt();
        transformR.idt();
        transformS.idt();
        transformT.idt();
        switch (mode) {

            case Idle:

                break;
            case Transform:
                if(backup != null) {
                    // Writing the pre-cut canvas back means leaving the tool without a commit
                    // drops the move; disposing backup makes a second ended do nothing.
                    pixly.read(backup);
                    pixly.write(pixly.getBackBuffer());
                    backup.dispose();
                    backup = null;
                }
                break;
        }
        mode = Mode.Transform;
    }

    @Override
    public void started() {
        transformL.idt();
        transformR.idt();
        transformS.idt();
        transformT.idt();
        switch (mode) {
            case Transform:
                transformChanges = false;
                if(moving != null)
                    moving.dispose();
                // If the selection yields no pixels, nothing is cut and backup keeps its earlier
                // state.
                moving = pixly.selection.getPixels(pixly.getBackBuffer());

                if(moving == null)
                    break;
                //BAD CODE BEGIN
                if (backup != null && (backup.getWidth() != pixly.imageWidth || backup.getHeight() != pixly.imageHeight)) {
                    backup.dispose();
                    backup = null;
                }
                if (backup == null)
                    backup = new Pixmap(pixly.imageWidth, pixly.imageHeight, Pixmap.Format.RGBA8888);

                // backup has been reallocated when the image size changed; it now gets the canvas
                // before the cut.
                Pixmap dest = pixly.getBackBuffer();
                backup.drawPixmap(dest, 0, 0); // preserve the current contents of canvas
                ImageBlob selection = pixly.selection;
                Rectangle boundaries = selection.getBoundaries();

                // cut the selected image from the backbuffer by filling with color
                final int inside = pixly.isTransparentLayer() ? 0 : pixly.secondaryColorRGBA;
                Pixmap mask = selection.getMask();
                // Only pixels inside the selection's bounds with a nonzero mask value are
                // replaced: with 0 on transparent layers, otherwise with the secondary color.
                for (int y = (int) boundaries.y; y < boundaries.y + boundaries.height; y++) {
                    for (int x = (int) boundaries.x; x < boundaries.x + boundaries.width; x++) {
                        if (mask.getPixel(x, y) != 0)
                            dest.drawPixel(x, y, inside);
                    }
                }
                //BAD CODE END

                //transfer image to RTT texture
                pixly.toolBuffer.begin();
                // The tool framebuffer is cleared to transparent so only the lifted pixels remain;
                // moving is then drawn at the bounds origin to keep them at their canvas position.
                Gdx.gl20.glClearColor(0f,0f,0f,0f);
                Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
                pixly.toolBuffer.end();
                pixly.toolBuffer.getColorBufferTexture().draw(moving, (int)boundaries.x, (int)boundaries.y);
                break;
        }
    }

    @Override
    public String getName() {
        // Returns the enum constant's name.
        return mode.toString();
    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        // Flips touch y to bottom-up to match the button rectangles.
        y = Gdx.graphics.getHeight() - y;
        switch (mode) {
            case Idle:

                break;
            case Transform:
                // Without a pending transform the touch is not consumed here.
                if(!transformChanges) return false;
                // Cancel is tested before ok.
                if(cancel.inside(x, y)) {
                    cancelMove();
                    return true;
                }
                if(ok.inside(x, y)) {
                    okTransform();
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Commits the move in three stages. The selection mask is redrawn through transformL into the
     * selection framebuffer and read back into the mask pixmap; the lifted image is drawn onto the
     * canvas and saved with backup as a snapshot; then the matrices reset and the moved selection
     * is lifted again so editing can go on.
     */
    private void okTransform() {
        pixly.batch.setProjectionMatrix(pixly.backCamera.combined);
        tmpRect.set(pixly.selection.getVisualBoundaries());
        Pixmap mask = pixly.selection.getMask();
        // The mask is copied into the onion texture first, since the selection framebuffer it is
        // drawn into is cleared before the plot.
        pixly.onionBuffer.getColorBufferTexture().draw(mask, 0, 0);
        pixly.selection.buffer.begin();
        Gdx.gl20.glClearColor(0f, 0f, 0f, 0f);
        Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
        Gdx.gl20.glDisable(GL20.GL_BLEND);
        Pixly.plotFullscreen(Color.WHITE, projTrans.set(pixly.backCamera.combined).mul(transformL), null, pixly.onionBuffer.getColorBufferTexture());
        Gdx.gl.glPixelStorei(GL20.GL_PACK_ALIGNMENT, 1);
        ByteBuffer glpixels = mask.getPixels();
        // Reads the whole image back into the mask pixmap; selection.update then runs on the new
        // mask.
        Gdx.gl.glReadPixels(0, 0, pixly.imageWidth, pixly.imageHeight, mask.getGLFormat(), mask.getGLType(), glpixels);
        pixly.selection.buffer.end();
        pixly.selection.update();
        pixly.read(pixly.getBackBuffer());
        Pixly.prepareBrush();
        Pixly.plotFullscreen(Color.WHITE, projTrans.set(pixly.backCamera.combined).mul(transformL), pixly.texture, pixly.toolBuffer.getColorBufferTexture());
        Gdx.gl20.glDisable(GL20.GL_BLEND);
        changes = true;
        // The snapshot pairs backup, the canvas before this lift, with the current frame entry;
        // frames are stored frame-major, so with layerCount 3, frame 2 and layer 1 the index is
        // 2*3+1 = 7.
        pixly.mementoManager.registerSnapshot("选择切换", getIcon(), backup, pixly.frames.get(pixly.currentFrame * pixly.layerCount + pixly.currentLayer));
        pixly.write(pixly.getBackBuffer());
        // The frame sheet is refreshed only when there is more than one frame.
        if(pixly.frames.size > 1) {
            pixly.uploadFrameToFrameSheet();
        }

        //BAD CODE BEGIN
        transformL.idt();
        transformR.idt();
        transformS.idt();
        transformT.idt();
        transformChanges = false;
        if(moving != null)
            moving.dispose();
        moving = pixly.selection.getPixels(pixly.getBackBuffer());

        // When the moved selection has no pixels, backup is dropped first so the ended inside
        // setMode does not write the old canvas over the commit.
        if(moving == null) {
            backup.dispose();
            backup = null;
            setMode(Mode.Transform);
            return;
        }

        Pixmap dest = pixly.getBackBuffer();
        // backup now holds the committed canvas from before the new cut, for the next snapshot or
        // restore.
        backup.drawPixmap(dest, 0, 0); // preserve the current contents of canvas
        ImageBlob selection = pixly.selection;
        Rectangle boundaries = selection.getBoundaries();

        // cut the selected image from the backbuffer by filling with color
        final int inside = pixly.isTransparentLayer() ? 0 : pixly.secondaryColorRGBA;
        for (int y = (int) boundaries.y; y < boundaries.y + boundaries.height; y++) {
            for (int x = (int) boundaries.x; x < boundaries.x + boundaries.width; x++) {
                // mask is the pixmap read back above, so the cut follows the moved region.
                if (mask.getPixel(x, y) != 0)
                    dest.drawPixel(x, y, inside);
            }
        }
        //BAD CODE END

        //transfer image to RTT texture
        pixly.toolBuffer.begin();
        Gdx.gl20.glClearColor(0f,0f,0f,0f);
        Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
        pixly.toolBuffer.end();
        // Same reload as in started: the lifted pixels go into the cleared tool framebuffer at the
        // new bounds origin.
        pixly.toolBuffer.getColorBufferTexture().draw(moving, (int)boundaries.x, (int)boundaries.y);
    }

    @Override
    public boolean keyDown(int keycode) {
        // The back key cancels a pending transform and consumes the key.
        if(keycode == Input.Keys.BACK && mode == Mode.Transform && transformChanges) {
            cancelMove();
            return true;
        } 
        return false;
    }

    @Override
    public boolean allowUndo() {
        return mode == Mode.Transform && transformChanges;
    }

    @Override
    public boolean undo() {
        // Undo is handled here by cancelling the pending move; false means this tool had nothing
        // to undo.
        if(mode == Mode.Transform && transformChanges) {
            cancelMove();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean haveOptionsWorkspace() {
        return true;
    }
}
