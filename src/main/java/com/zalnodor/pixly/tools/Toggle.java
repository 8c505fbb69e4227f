/*
 * Pixel-toggle pencil: a pixel whose color differs from the chosen one gets painted with it, and
 * one that already matches is given back its most recent different value from undo history. Press
 * picks the primary or secondary color and handles the pressed pixel. Drag handles each new pixel
 * along a Bresenham line from the last position. Pixels are written straight into the texture with
 * blending disabled, one 1x1 fill at a time.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.zalnodor.pixly.ColorUtil;
import com.zalnodor.pixly.Frame;
import com.zalnodor.pixly.MementoManager;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.PlottingUtil;

public class Toggle extends Tool {
    Color multiplier = new Color(1f, 1f, 1f, 1f);

    /**
     * The same object as pixly's primary or secondary color, not a copy. usingRGBA holds its
     * packed form for comparisons.
     */
    Color usingColor;
    int usingRGBA;

    boolean drawing = false;

    Color temporary = new Color();

    Vector2 last = new Vector2();
    int pixelsChanged = 0;
    Pixly pixly;

    public Toggle(Pixly pixly) {
        this.pixly = pixly;
        icon = this.pixly.atlases.get("Toolbar").get("toggle");
        myBrushSize = 1;
    }

    @Override
    public void press(float x, float y, int mbtn) {
        drawing = true;

        // Off desktop, the color dialog's selection picks the button, as in Spray.
        if (Gdx.app.getType() != Application.ApplicationType.Desktop) mbtn = pixly.colorDialog.selectedColor + 1;

        if (mbtn == 1) {
            usingColor = pixly.primaryColor;
            usingRGBA = pixly.primaryColorRGBA;
        } else if (mbtn == 2) {
            usingColor = pixly.secondaryColor;
            usingRGBA = pixly.secondaryColorRGBA;
        }

        pixelsChanged = 0;
        pixly.texture.begin();
        // Blending is disabled so the 1x1 fill replaces the pixel outright instead of mixing with
        // it.
        Gdx.gl.glDisable(GL20.GL_BLEND);
        putPixel((int) x, (int) y);
        pixly.texture.end();

        last.set(x, y);
    }

    public void putPixel(int xx, int yy) {
        // This local hides the field. The back buffer is read with y flipped, so with imageHeight
        // 16, yy 0 reads row 15.
        int usingRGBA = pixly.getBackBuffer().getPixel(xx,this.pixly.imageHeight-yy-1);
        // The mask clears the low 8 bits of both values, so colors that differ only there count as
        // equal.
        if ((usingRGBA & 0xffffff00) == (this.usingRGBA & 0xffffff00)) {
            // pixel already has the color: restore the latest different value from history
            int memPos = pixly.mementoManager.getPosition();
            Array<MementoManager.Step> steps = pixly.mementoManager.getSteps();
            // Frames are stored frame-major, with each frame holding layerCount entries, so this
            // picks the current layer of the current frame.
            Frame frame = pixly.frames.get(pixly.currentFrame * pixly.layerCount + pixly.currentLayer);
            // Walks history backwards from the current position. If no step holds a different
            // value, nothing is drawn and pixelsChanged stays the same.
            while (memPos > 0) {
                memPos--;
                MementoManager.Step s = steps.get(memPos);
                if (s.canGetPixel(frame)) {
                    int step = s.getPixel(frame, xx, this.pixly.imageHeight - yy - 1);
                    // This comparison uses all 32 bits, unlike the masked check above.
                    if (step != usingRGBA) {
                        this.temporary.set(step);
                        pixly.fillArea(xx, yy, 1, 1, temporary);
                        pixelsChanged += 1;
                        break;
                    }
                }
            }
        } else {
            pixly.fillArea(xx, yy, 1, 1, usingColor);
            pixelsChanged += 1;
        }
    }

    @Override
    public void drag(float x, float y) {

        IntArray points;

        // Does nothing until the pointer enters a new integer pixel. The loop skips the first
        // pair, which was already handled.
        if ((int) last.x != (int) x || (int) last.y != (int) y) {
            // line from the last position to the current one
            points = PlottingUtil.bresenham((int) last.x, (int) last.y, (int) x, (int) y);

            pixly.texture.begin();

            Gdx.gl.glDisable(GL20.GL_BLEND);
            pixly.continuousBrushStart();
            for (int i = 2; i < points.size; i += 2) {
                putPixel(points.get(i), points.get(i + 1));
            }
            pixly.continuousBrushEnd();

            pixly.texture.end();
        }
        last.set(x, y);

    }

    @Override
    public void release(float x, float y) {
        drawing = false;
    }

    @Override
    public void abort() {
        drawing = false;
    }

    @Override
    public boolean changesMade() {
        return pixelsChanged > 0;
    }

    @Override
    public void brushResizeShowOff(int x, int y, float hue) {
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl20.glBlendFuncSeparate(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, GL20.GL_ONE, GL20.GL_ONE);
        Gdx.gl20.glBlendEquationSeparate(GL20.GL_FUNC_ADD, GL20.GL_FUNC_ADD);
        Pixly.get().texture.begin();
        ColorUtil.HSBtoRGB(temporary, hue, 60, 80);
        temporary.a = 0.8f;
        Pixly.get().fillArea(x, y, 1, 1, temporary);
        Pixly.get().texture.end();
    }

    @Override
    public String getName() {
        return "切换";
    }
}
