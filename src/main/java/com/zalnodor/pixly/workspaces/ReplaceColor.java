/*
 * Previews and applies a colour replacement: every pixel exactly equal to the first chosen colour
 * is painted over with the second. start() allocates a scratch pixmap the size of the image. Each
 * update() copies the back buffer into it, recolours matching pixels inside the selection (or the
 * whole image), and shows the result with pixly.read. The ok button restores the original, records
 * an undo snapshot, reapplies the change and writes it to the back buffer. Cancel only restores
 * the original.
 */
package com.zalnodor.pixly.workspaces;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.zalnodor.pixly.ColorDialog;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.ui.ColorChooser;
import com.zalnodor.pixly.ui.SimpleButton;
import com.zalnodor.pixly.ui.Widget;

/**
 * The "replace color" workspace.
 */
public class ReplaceColor extends Workspace {

    SimpleButton okButton, cancelButton;
    ColorChooser color1, color2;
    /**
     * Scratch copy of the image used for previewing. It exists only between start() and end().
     */
    Pixmap tintBack;

    public ReplaceColor(Pixly pixly) {
        super(pixly);

        okButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
        cancelButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);

        color1 = add( new ColorChooser(Util.dp8, Util.dp8, new ColorDialog.CDCallback() {
            @Override
            public void colorChanged(Color color) {
                update();
            }

            @Override
            public void startedEditing() {
                // Nothing to see here.
            }

            @Override
            public void endedEditing(Color color) {
                // Nothing to see here.
            }
        }, pixly), Widget.MIDDLE_PRIORITY);
        // Starting colours for source and replacement. Each change triggers a new preview.
        color1.color.set(0.38f, 0.80f, 0.85f, 1);

        color2 = add( new ColorChooser(Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi, Util.dp8, new ColorDialog.CDCallback() {
            @Override
            public void colorChanged(Color color) {
                update();
            }

            @Override
            public void startedEditing() {

            }

            @Override
            public void endedEditing(Color color) {

            }
        }, pixly), Widget.MIDDLE_PRIORITY);
        color2.color.set(0.80f, 0.85f, 0.38f, 1);
    }

    public void recalcSize() {
        okButton.setRect(Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi2, Gdx.graphics.getHeight() - Util.dp8 - Util.dp48, Util.dp48phi2, Util.dp48);
        cancelButton.setRect(Gdx.graphics.getWidth() - Util.dp8*2 - Util.dp48phi2 * 2, Gdx.graphics.getHeight() - Util.dp8 - Util.dp48, Util.dp48phi2, Util.dp48);

        // Re-anchors the replacement colour chooser to the right edge after a resize; the other
        // controls get full new rectangles.
        color2.rect.x =  Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi;

        super.recalcSize();
    }

    public boolean keyTyped(char c) {
        return false;
    }

    public boolean keyDown(int keycode) {
        // The colour choosers get keys first. Back or Escape cancels only when neither of them
        // used the key.
        if (color1.keyDown(keycode)) {
            return true;
        }

        if (color2.keyDown(keycode)) {
            return true;
        }

        if (keycode == Keys.BACK || keycode == Keys.ESCAPE) { // BACK / ESCAPE = cancel
            cancel();
            return true;
        }

        return false;
    }

    public boolean keyUp(int keycode) {
        return false;
    }

    public boolean isCustomHandlingInput() {
        // True while the colour dialog's editing state equals -3, the same condition draw() uses
        // to show the dialog in place of the workspace.
        return pixly.colorDialog.colorEditing == -3;
    }

    public boolean touchDown(int x, int y, int pointer, int button) {
        // The choosers receive the raw y-down coordinate; the flip below is only for the buttons.
        if (color1.touchDown(x, y, pointer, button)) {
            return true;
        }
        if (color2.touchDown(x, y, pointer, button)) {
            return true;
        }

        y = Gdx.graphics.getHeight() - y;

        if  (cancelButton.inside(x, y)) {
            cancel();

            return true;
        }

        if (okButton.inside(x, y)) {
            // apply stuff
            pixly.read(pixly.getBackBuffer());
            pixly.mementoManager.registerSnapshot("颜色替换", pixly.atlases.get("MainMenu").get("replacecolor"));
            // apply it again
            update();
            pixly.write(pixly.getBackBuffer());
            pixly.currentWorkspace = null;

            end();

            return true;
        }

        // Any other touch rebuilds the preview but still reports the event as unhandled.
        update();

        return false;
    }

    public void cancel() {
        pixly.read(pixly.getBackBuffer()); // discard the preview

        pixly.currentWorkspace = null;
        end();
    }

    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (color1.touchUp(screenX, screenY, pointer, button)) {
            return true;
        }
        if (color2.touchUp(screenX, screenY, pointer, button)) {
            return true;
        }
        return false;
    }

    public boolean touchDragged(int x, int y, int pointer) {
        if (color1.touchDragged(x ,y, pointer)) {
            return true;
        }
        if (color2.touchDragged(x, y, pointer)) {
            return true;
        }
        return false;
    }

    public boolean mouseMoved(int x, int y) {
        return false;
    }

    public boolean scrolled(float amountX, float amount) {
        if (color1.scrolled(amountX, amount)) {
            return true;
        }
        if (color2.scrolled(amountX, amount)) {
            return true;
        }
        return false;
    }

    public void start() {
        okButton.setText("好");
        cancelButton.setText("取消");

        // Uses the back buffer's format so the copy in update() and the pixel comparisons work in
        // the same format.
        tintBack = new Pixmap(pixly.imageWidth, pixly.imageHeight, pixly.getBackBuffer().getFormat());

        recalcSize();
    }

    public void end() {
        tintBack.dispose();
    }

    public void update() {
        // Blending is off for the copy so alpha is taken as-is. It is on for drawing, so a
        // translucent replacement colour is blended over the old pixel.
        tintBack.setBlending(Pixmap.Blending.None);
        tintBack.drawPixmap(pixly.getBackBuffer(), 0, 0);
        tintBack.setBlending(Pixmap.Blending.SourceOver);
        tintBack.setColor(color2.color);

        // getPixel returns RGBA8888, so the source colour is packed the same way. Only exact
        // matches are replaced.
        int color = Color.rgba8888(color1.color);

        // local mode
        int lw = 0;
        int lh = 0;
        int xo = 0;
        int yo = 0;
        boolean local = false;

        // find out the working zone - if selection is empty - everything, else selection's boundaries.
        if (pixly.selection.isEmpty()) {
            lw = tintBack.getWidth();
            lh = tintBack.getHeight();
        } else {
            Rectangle bounds = pixly.selection.getBoundaries();

            xo = (int)bounds.x;
            yo = (int)bounds.y;
            lw = xo + (int)bounds.width;
            lh = yo + (int)bounds.height;
            local = true;
        }

        for(int y = yo; y < lh; y++) {
            for(int x = xo; x < lw; x++) {
                // Inside the selection's bounding box, only pixels the selection actually covers
                // are changed.
                if (!local || pixly.selection.isPixelSet(x, y)) {
                    if ( tintBack.getPixel(x, y) == color ) {
                        tintBack.drawPixel(x, y);
                    }
                }
            }
        }

        // Shows the preview; the back buffer itself is not changed here.
        pixly.read(tintBack);
    }

    public void draw(SpriteBatch batch, ShapeRenderer renderer) {
        if (pixly.colorDialog.colorEditing == -3) {
            pixly.colorDialog.draw(batch , renderer);
        } else {
            batch.begin();
            okButton.draw(batch);
            cancelButton.draw(batch);
            batch.end();
            color1.draw(batch , renderer);
            color2.draw(batch , renderer);
        }
    }
}
