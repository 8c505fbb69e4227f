/*
 * A color swatch widget. Tapping it opens a three-item QuickList: pick a color from the image,
 * choose from a palette, or edit a custom color in the color dialog. It keeps its own color in
 * sync and forwards each change to the caller's callback. Image picking is driven by picking: -1
 * when idle, 0 when armed by the first list item, and 1 while one pointer drags over the canvas.
 * During a drag, draw shows a before/after preview and the hex code near the finger. While
 * colorDialog.colorEditing is -3, key, touch and scroll events reach the dialog first.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.ColorDialog;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.tools.ColorPick;

public class ColorChooser extends Widget implements InputProcessor {

    String pickingName;
    /**
     * Must be set before a list item is chosen, because the wrapper below and the list handler
     * call it directly.
     */
    public ColorDialog.CDCallback callback = null;
    /**
     * previous keeps the color from before an image pick, so a second touch can restore it.
     */
    public Color color = new Color(), previous = new Color();
    Vector2 textPos;
    float pickX, pickY;
    public float lx, ly;
    Pixly pixly;
    public int picking = -1;
    int pickingPointer = -1;
    Vector3 tmp = new Vector3();
    QuickList list;
    PalettePicker palettePick;

    public ColorChooser(float x, float y, ColorDialog.CDCallback callback, Pixly pixly) {
        this.pixly = pixly;
        rect = new Rectangle(x, y, Util.dp48phi, Util.dp48);
        palettePick = new PalettePicker(pixly);
        this.callback = callback;
        // Wraps the outer callback so palette and custom-dialog edits also update this swatch's
        // color before being forwarded.
        final ColorDialog.CDCallback finalCB = new ColorDialog.CDCallback() {

            @Override
            public void endedEditing(Color c) {
                ColorChooser.this.color.set(c);
                ColorChooser.this.callback.endedEditing(c);
            }

            @Override
            public void startedEditing() {
                ColorChooser.this.callback.startedEditing();
            }

            @Override
            public void colorChanged(Color c) {
                ColorChooser.this.color.set(c);
                ColorChooser.this.callback.colorChanged(c);
            }

        };
        palettePick.callback = finalCB;
        // The order of the items fixes the indices handled by the switch.
        list = new QuickList(pixly, new String[]{"从图像中选择", "选择调色板", "选择新的颜色"}, new QuickList.QuickListCallback() {
            @Override
            public void triggerChoose(int index) {
                switch (index) {
                    case 0:
                        // This only arms picking; the next touchDown starts sampling.
                        picking = 0;
                        ColorChooser.this.callback.startedEditing();
                        break;
                    case 1:
                        palettePick.quickShow();
                        ColorChooser.this.callback.startedEditing();
                        break;
                    case 2:
                        ColorChooser.this.pixly.colorDialog.startEditingCustom(ColorChooser.this.color, finalCB);
                        ColorChooser.this.callback.startedEditing();
                        break;
                }

            }

        }, 0, 0, -1);
    }

    @Override
    public void draw(SpriteBatch batch, ShapeRenderer shapes) {
        draw(batch, shapes, 0, 0);
    }

    public void draw(SpriteBatch batch, ShapeRenderer shapes, float x, float y) {
        batch.begin();
        x = rect.x + x;
        y = rect.y + y;
        float w = rect.width;
        float h = rect.height;
        batch.setColor(color);
        Pixly.drawComplex48Inside(batch, x, y, w, h);
        batch.setColor(Color.WHITE);
        Pixly.drawComplex48Border(batch, x, y, w, h);
        Pixly.drawComplex48Shade(batch, x, y, w);
        batch.end();

        // The preview appears only while a pick drag is active.
        if (picking >= 1) {
            ColorPick tool = ((ColorPick) pixly.tools[Pixly.ToolDescript.颜色选择.ordinal()]);

            // deviceType 2 gets a 64dp preview and other devices get 48dp.
            float ww = Util.deviceType == 2 ? Util.dp64 : Util.dp48;
            float hh = ww;

            // place the preview above the finger, or below it when there is no room
            if (pickY + Util.dp48 + Util.dp8 + ww <= Gdx.graphics.getHeight()) {
                y = pickY + Util.dp48 + Util.dp8;
            } else {
                y = pickY - Util.dp48 - Util.dp8 - hh;
            }

            x = pickX;
            batch.begin();
            batch.setColor(previous);
            // The lower half shows the color before the pick and the upper half shows the color
            // currently under the finger.
            batch.draw(tool.previousRegion, x - hh * 0.5f, y, ww, hh * 0.5f);
            batch.setColor(color);
            TextureRegion picked = tool.pickingRegion;
            batch.draw(picked, x - hh * 0.5f, y + hh * 0.5f, ww, hh * 0.5f);
            BitmapFont.BitmapFontData info = FontUtil.munroNarrow48pt.getData();
            // The scale is rounded to a whole number and follows the device type like the preview
            // size.
            info.setScale(Math.round(Util.deviceType == 2 ? Util.density * 8 : Util.density * 6));
            // The hex label sits 8dp to the right of the preview; its y is derived from the font's
            // cap height, ascent and descent.
            FontUtil.drawStrokedText(batch, FontUtil.munroNarrow48pt, x + hh * 0.5f + Util.dp8, y + hh * 0.5f + (FontUtil.munroNarrow48pt.getCapHeight() - (FontUtil.munroNarrow48pt.getAscent() - FontUtil.munroNarrow48pt.getDescent())) * 0.5f + (FontUtil.munroNarrow48pt.getAscent() - FontUtil.munroNarrow48pt.getDescent()), Util.duoLine, Color.BLACK, Color.WHITE, pickingName);
            batch.end();
        }
    }

    @Override
    public DrawingType getDrawingType() {
        return DrawingType.Standalone;
    }

    @Override
    public boolean inside(float x, float y) {
        return rect.contains(x, y);
    }

    public void triggerChooser() {
        list.quickShow(lx, ly);
    }

    @Override
    public boolean keyDown(int k) {
        // Keys go to the color dialog first while colorEditing is -3; the swatch itself never
        // consumes them.
        if (pixly.colorDialog.colorEditing == -3 && pixly.colorDialog.keyDown(k)) return true;
        return false;
    }

    @Override
    public boolean touchDown(int x, int y, int id, int button) {
        if (pixly.colorDialog.colorEditing == -3 && pixly.colorDialog.touchDown(x, y, id, button)) return true;

        // When picking is armed, a touch starts sampling: it saves the color for cancelling, locks
        // onto this pointer and samples at once.
        if (picking == 0) {
            previous.set(color);
            pickingPointer = id;
            picking = 1;
            pick(x, y);
            return true;
        } else if (picking == 1) {
            picking = 0;
            pickingPointer = -1;
            color.set(previous);
            if (callback != null) callback.colorChanged(color);
        }

        return inside(x, Gdx.graphics.getHeight() - y);
    }

    private void pick(float x, float y) {
        pickX = x;
        // pickY is stored bottom-up for drawing the preview, while the camera unprojects the raw
        // top-down coordinates.
        pickY = Gdx.graphics.getHeight() - y;
        tmp.set(x, y, 0);
        pixly.camera.unproject(tmp);
        // Points outside the image leave the color unchanged, but the callback still fires and the
        // label is refreshed.
        if (tmp.x >= 0 && tmp.x < pixly.imageWidth && tmp.y >= 0 && tmp.y < pixly.imageHeight) {
            // The row is flipped against the image height; for example, with a height of 64, image
            // y 0 reads row 63.
            color.set(pixly.getBackBuffer().getPixel((int) (tmp.x), pixly.imageHeight - 1 - (int) tmp.y));
            // Sampled colors are forced to be opaque.
            color.a = 1f;
        }
        if (callback != null) callback.colorChanged(color);
        // toHexString drops leading zeros: opaque pure green, 0x00ff00ff, prints as ff00ff, and
        // the loop pads it to 00ff00ff.
        String hex = Integer.toHexString(Color.rgba8888(color));
        while (hex.length() < 8) hex = "0" + hex;
        pickingName = "#" + hex;
    }

    @Override
    public boolean touchUp(int x, int y, int id, int button) {
        if (pixly.colorDialog.colorEditing == -3 && pixly.colorDialog.touchUp(x, y, id, button)) return true;

        float flippedY = Gdx.graphics.getHeight() - y;
        // A release on the swatch cancels any pick state and opens the menu at the release point.
        if (inside(x, flippedY)) {
            picking = -1;
            lx = x;
            ly = flippedY;
            triggerChooser();
            return true;
        } else if (picking >= 1 && pickingPointer == id) {
            picking = -1;
            pickingPointer = -1;
            pick(x, y);
            if (callback != null) callback.endedEditing(color);
            return true;
        } else return false;
    }

    @Override
    public boolean touchDragged(int x, int y, int pointer) {
        if (pixly.colorDialog.colorEditing == -3 && pixly.colorDialog.touchDragged(x, y, pointer)) return true;

        // Dragging with any other pointer is ignored.
        if (picking >= 1 && pickingPointer == pointer) {
            pick(x, y);
            return true;
        }

        return false;
    }

    @Override
    public boolean mouseMoved(int x, int y) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float a) {
        if (pixly.colorDialog.colorEditing == -3 && pixly.colorDialog.scrolled(amountX, a)) return true;
        return false;
    }

}
