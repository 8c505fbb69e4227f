/*
 * Keeps a palette's colors on screen as a scrollable four-column swatch grid, with a palette
 * spinner and a button that opens pixly.paletteManager. A tap sets the primary or secondary color.
 * A pointer held still on a swatch for 500 ms is turned into a live color in pixly.lcm and handed
 * over with the pointer's ID. The hold is detected in draw rather than in an input handler, which
 * is why touchDown asks for a render just after the hold time. Every draw and input path is
 * skipped while showing() is false, and the grid geometry matches the one in PalettePicker.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.utils.TimeUtils;
import com.zalnodor.pixly.LiveColorManager;
import com.zalnodor.pixly.Palette;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;

import java.util.concurrent.TimeUnit;

public class PaletteViewer extends Panel {
    public enum ShowMode {
        ExpandOnly, Always, 不限制
    }

    public SimpleButton manager;
    public Spinner<Palette> palettes;
    Pixly pixly;
    Rectangle scissor = new Rectangle();
    /**
     * Chooses when the viewer appears; showing() reads it.
     */
    public ShowMode showMode = ShowMode.ExpandOnly;
    ScrollBar scrollBar;
    private final Rectangle area;

    public PaletteViewer(Pixly pxly) {
        super(false);
        pixly = pxly;
        modal = false;

        float width = Util.dp8 * 3 + Util.dp48 * 2;
        percentage = new Rectangle(0, 0, 0, 1);
        offset = new Rectangle(0, 0, width, 0);

        // The button fills the bottom band of the panel, which is why the swatch area starts dp48
        // plus two dp8 margins up.
        manager = add(new SimpleButton(new Rectangle(Util.dp8, Util.dp8, width - Util.dp16, Util.dp48), "..."),
                MIDDLE_PRIORITY);
        palettes = add(new Spinner<Palette>(pixly, pixly.palettes, pixly.palettes.get(0), Util.dp8, Gdx.graphics.getHeight() - Util.dp40 - Util.dp8, width - Util.dp16),
                MIDDLE_PRIORITY);
        palettes.callback = new Spinner.Callback<Palette>() {
            @Override
            public void onChange(Palette previous, Palette current) {
                updateScroll();
            }
        };

        area = new Rectangle();
        scrollBar = add(new ScrollBar(area), MIDDLE_PRIORITY);
    }

    public void updateScroll() {
        float offsetHeight = (Util.dp8 + Util.dp20) * ((float) Math.ceil(palettes.choosen.colors.size / 4.0f));
        scrollBar.setSizes(scrollBar.area.height, offsetHeight);
    }

    @Override
    public void recalcSize() {
        super.recalcSize();
        // Only the spinner's y is moved here; its x and width stay as given in the constructor.
        palettes.rect.y = rect.height - Util.dp40 - Util.dp8;

        area.x = 0;
        area.y = Util.dp8 - Util.duoLine + Util.dp48 + Util.dp8;
        area.height = palettes.rect.y - Util.dp16 + Util.duoLine + Util.uniLine - (Util.dp48 + Util.dp8);
        area.width = rect.width;

        // area must be filled in before this, since the scissor rectangle is computed from it;
        // updateScroll also reads its height.
        ScissorStack.calculateScissors(pixly.uicam, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(),
                pixly.batch.getTransformMatrix(), area, scissor);

        updateScroll();
    }

    public boolean showing() {
        // 不限制 hides the viewer, Always shows it, and ExpandOnly shows it only while
        // pixly.colorDialog.colorEditing is -1.
        return (showMode != ShowMode.不限制) &&
                (showMode == ShowMode.Always || pixly.colorDialog.colorEditing == -1);
    }

    @Override
    public void draw(SpriteBatch batch, ShapeRenderer renderer) {
        if (!showing()) return;

        scrollBar.update();
        // a pointer held still on a color turns it into a live color under that pointer
        for (int pi = 0; pi < scrollBar.pointers.size; pi++) {
            Pixly.PointerStatus ps = scrollBar.pointers.get(pi);
            // Only pointers that are Idle, held for at least 500 ms and not above the spinner's
            // bottom edge count as a hold.
            if (ps.status != Pixly.PointerStatus.ActionStatus.Idle) continue;
            if (ps.startTime + 500 > TimeUtils.millis()) continue;
            if (ps.lastScreenPos.y > palettes.rect.y) continue;

            // Same cell math as touchUp, but lastScreenPos is compared directly with window-space
            // rectangles here, so no y flip is applied.
            int y = (int) ((ps.lastScreenPos.y - (rect.y + rect.height - palettes.rect.height - Util.dp4 - Util.dp8 + scrollBar.scrolled)) / -(Util.dp8 + Util.dp20));
            int index = (int) (y * 4.0f + Math.min(3, Math.max(0, (int) ((ps.lastScreenPos.x - Util.dp4) / (Util.dp8 + Util.dp20)))));
            if (index < palettes.choosen.colors.size) {
                // Removing the pointer from the scroll bar stops it scrolling the list while the
                // drag goes on in pixly.lcm.
                scrollBar.pointers.removeIndex(pi);
                Color c = palettes.choosen.colors.get(!palettes.choosen.inverse ? index : palettes.choosen.colors.size - 1 - index);
                LiveColorManager.LiveColor lc = new LiveColorManager.LiveColor();
                lc.color = new Color(c);

                // The live color is placed right of the panel by rect.width + dp8; y is turned
                // back to screen space before camera.unproject gives world coordinates.
                Vector3 vec = new Vector3(ps.lastScreenPos.x + rect.width + Util.dp8, Gdx.graphics.getHeight() - ps.lastScreenPos.y, 0.0f);
                pixly.lcm.setGuessedSize(lc);
                pixly.camera.unproject(vec);
                lc.position.set(vec.x, vec.y);

                // Registering it as selected with the pointer's ID lets the live color manager
                // carry on the drag under the same pointer.
                pixly.lcm.colors.add(lc);
                pixly.lcm.state = 1;
                pixly.lcm.startPosition.set(rect.width + Util.dp8, 0);
                pixly.lcm.selected = lc;
                pixly.lcm.pointerID = ps.ID;

                pixly.basicToast.show("添加颜料瓶: #" + c.toString().substring(0, 6), 2.5f);
                Gdx.graphics.requestRendering(); // the bottles drew before it: it shows in the next frame
                // Only one hold is handled per frame, and leaving the loop also avoids skipping an
                // entry after removeIndex shifted the list.
                break;
            }
        }

        super.draw(batch, renderer);
        batch.begin();
        // The manager button is drawn before the scissor is pushed, so the swatch clip does not
        // cut it.
        manager.draw(batch);
        batch.end();
        scrollBar.draw(renderer, batch);
        ScissorStack.pushScissors(scissor);
        batch.begin();
        // Swatch positions use the grid pitch dp8 + dp20 and the scroll offset; the cell math in
        // draw's hold check and in touchUp inverts these formulas.
        for (int i = 0; i < palettes.choosen.colors.size; i++) {
            float xOffset = i % 4;
            float yOffset = i / 4; // floor
            int index = !palettes.choosen.inverse ? i : palettes.choosen.colors.size - 1 - i;
            float offsetX = Util.dp8 + (Util.dp8 + Util.dp20) * xOffset;
            float offsetY = Gdx.graphics.getHeight() - palettes.rect.height - Util.dp8 - (Util.dp8 + Util.dp20) * (yOffset + 1) + scrollBar.scrolled;

            offsetX = Math.round(offsetX);
            offsetY = Math.round(offsetY);

            batch.setColor(palettes.choosen.colors.get(index));
            Pixly.drawComplex24Inside(batch, offsetX, offsetY, Util.dp20, Util.dp20);
            batch.setColor(Color.WHITE);
            Pixly.drawComplex24Border(batch, offsetX, offsetY, Util.dp20, Util.dp20);
            Pixly.drawComplex24Shade(batch, offsetX, offsetY, Util.dp20);
        }
        batch.end();
        ScissorStack.popScissors();
        palettes.draw(renderer, batch);
    }

    @Override
    public boolean scrolled(float amountX, float amount) {
        if (!showing()) return false;
        return scrollBar.scrolled(amountX, amount);
    }

    /**
     * Keys are never consumed here, so Panel's BACK and ESCAPE handling does not apply to the
     * viewer.
     */
    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (!showing()) return false;
        if (palettes.touchDown(screenX, screenY, pointer, button)) return true;

        float windowY = Gdx.graphics.getHeight() - screenY;
        // The manager panel goes to the front of pixly.panels and opens on the palette chosen
        // here.
        if (manager.inside(screenX, windowY)) {
            pixly.panels.insert(0, pixly.paletteManager);
            pixly.paletteManager.palettes.choosen = palettes.choosen;
            pixly.paletteManager.done = false;
            return true;
        }
        pixly.askRenderingAfter(510, TimeUnit.MILLISECONDS); // a frame past the hold for draw to see it
        return scrollBar.touchDown(screenX, screenY, pointer, button);
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (!showing()) return false;
        if (palettes.touchDragged(screenX, screenY, pointer)) return true;
        return scrollBar.touchDragged(screenX, screenY, pointer);
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (!showing()) return false;
        if (palettes.touchUp(screenX, screenY, pointer, button)) return true;
        if (scrollBar.touchUp(screenX, screenY, pointer, button)) return true;

        if (!isTouchingMe(screenX, screenY)) return false;

        float windowY = Gdx.graphics.getHeight() - screenY;
        // Touches on the spinner's band are consumed without picking a color.
        if (windowY > palettes.rect.y) return true;

        int index = ((int) ((windowY - (rect.y + rect.height - palettes.rect.height - Util.dp4 - Util.dp8 + scrollBar.scrolled)) / -(Util.dp8 + Util.dp20)) * 4 +
                Math.min(3, Math.max(0, (int) ((screenX - Util.dp4) / (Util.dp8 + Util.dp20)))));

        if (index < palettes.choosen.colors.size) { // input PRIMARY SECONDARY
            // On desktop the mouse button picks the slot, so button 0 (left) sets primary and any
            // other button secondary; elsewhere pixly.colorDialog.selectedColor picks it.
            int chose = Gdx.app.getType() != Application.ApplicationType.Desktop ? pixly.colorDialog.selectedColor : button;
            Color color = palettes.choosen.colors.get(!palettes.choosen.inverse ? index : palettes.choosen.colors.size - 1 - index);
            if (chose == 0) pixly.setPrimaryColor(color.r, color.g, color.b, color.a);
            else pixly.setSecondaryColor(color.r, color.g, color.b, color.a);
            pixly.basicToast.show("#" + color.toString().substring(0, 6), 2.5f);
        }
        return true;
    }
}
