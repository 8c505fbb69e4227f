/*
 * Selects a color region by flood fill into the tool's own ImageBlob and merges that region into
 * the shared selection on release. A press copies the canvas back buffer into backup, then
 * fillBlob runs for the press and again on each drag and on release. Each fill reads the blob's
 * framebuffer into its mask pixmap, floods from the pointer into that mask, uploads the mask back
 * and redraws backup over the back buffer. The blob is cleared at the start of every fill, so only
 * the latest region is kept. drawUI animates the region's outline only while a press is active.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.zalnodor.pixly.ImageBlob;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.PlottingUtil;
import com.zalnodor.pixly.Util;

import java.nio.ByteBuffer;

public class MagicWand extends Tool {
    /**
     * Canvas copy taken on press; it is kept between presses and reallocated only when the image
     * size changes.
     */
    Pixmap backup;
    Pixly pixly;
    /**
     * Last point that was filled; NaN means no fill has happened since the press.
     */
    float lx, ly;
    /**
     * Public flag forwarded unchanged to floodFillMask on every fill.
     */
    public boolean contiguous = true;
    Rectangle boundaries = new Rectangle();
    boolean pressing = false;
    float animTime = 0;
    ImageBlob blob;

    public MagicWand(Pixly p) {
        pixly = p;
        blob = new ImageBlob();
        blob.updateSize(pixly.imageWidth, pixly.imageHeight);
        blob.clear();
        icon = pixly.atlases.get("Toolbar").get("magicwand");
    }

    @Override
    public void press(float x, float y, int pointer) {
        // first, fetch current snapshot of backbuffer and preserve it
        animTime = 0;
        pressing = true;
        if (backup != null && (backup.getWidth() != pixly.imageWidth || backup.getHeight() != pixly.imageHeight)) {
            backup.dispose();
            backup = null;
        }
        if (backup == null)
            backup = new Pixmap(pixly.imageWidth, pixly.imageHeight, Pixmap.Format.RGBA8888);

        backup.drawPixmap(pixly.getBackBuffer(), 0, 0); //preserve a copy of the current state of the canvas
        blob.updateSize(pixly.imageWidth, pixly.imageHeight);
        lx = Float.NaN; // a new press always fills, as the canvas may have changed
        fillBlob(x, y);
    }

    void fillBlob(float x, float y) {
        // Returns early when the truncated last point equals the truncated new coordinates, so a drag
        // that stays put does not refill.
        if(!Float.isNaN(lx) && (int) lx == (int) x && (int) ly == (int) y) return;
        lx = x;
        ly = y;
        blob.clear();
        // A point outside the image leaves the blob cleared, so releasing there merges an empty
        // region.
        if(!(x >= 0 && x < pixly.imageWidth && y >= 0 && y < pixly.imageHeight)) return;

        Pixmap maskrender = blob.getMask();
        blob.buffer.begin();
        // Pack alignment 1 makes glReadPixels write rows with no padding, which matches the
        // pixmap's tightly packed buffer.
        Gdx.gl.glPixelStorei(GL20.GL_PACK_ALIGNMENT, 1);
        ByteBuffer glpixels = maskrender.getPixels();
        Gdx.gl.glReadPixels(0, 0, maskrender.getWidth(), maskrender.getHeight(), maskrender.getGLFormat(), maskrender.getGLType(), glpixels);
        blob.buffer.end();

        // do flood-fill
        Pixmap dest = pixly.getBackBuffer();
        // The seed row is flipped: with imageHeight 64 and y 10.3 it becomes (int)53.7 = 53, while
        // x is only truncated.
        PlottingUtil.floodFillMask(dest, maskrender, (int)x, (int)(pixly.imageHeight -y), Color.rgba8888(0,0,0,1f), contiguous);
        blob.buffer.getColorBufferTexture().draw(maskrender, 0, 0);
        blob.setDirty();

        //finally, return to previous state of the backbuffer
        pixly.getBackBuffer().drawPixmap(backup, 0, 0);
    }

    @Override
    public void drag(float x, float y) {
        fillBlob(x, y);
    }

    @Override
    public void release(float x, float y) {
        fillBlob(x, y);
        // The selection is recorded before merge, so the snapshot holds its state from before this
        // wand stroke.
        pixly.mementoManager.registerSelectionSnapshot(getName(), getIcon(), pixly.selection);
        pixly.selection.merge(blob);
        pressing = false;
    }

    @Override
    public void abort() {
        pressing = false;
    }

    @Override
    public void dispose() {
        blob.dispose();
    }

    @Override
    public boolean changesMade() {
        return false;
    }

    @Override
    public void brushResizeShowOff(int screenX, int screenY, float pressure) {

    }

    @Override
    public String getName() {
        return "魔棒";
    }

    @Override
    public boolean isDoingComplexStuff() {
        return true;
    }

    @Override
    public void drawUI(SpriteBatch batch, ShapeRenderer renderer) {
        // Nothing is drawn between presses or for an empty region; requesting rendering on each
        // drawn frame keeps the marquee animating.
        if (!pressing || blob.isEmpty()) return;
        Gdx.graphics.requestRendering();
        animTime += Gdx.graphics.getDeltaTime();
        Util.drawMarquee(animTime, pixly.uicam, pixly.camera, blob, Util.marqueeAddColor, batch, renderer);
    }
}
