/*
 * Shows the colors of a chosen palette as a scrollable four-column grid of swatches beside a
 * palette spinner, and reports taps on them through a ColorDialog.CDCallback. quickShow adds the
 * panel to pixly.panels and calls startedEditing. Each tap on a swatch calls colorChanged, and a
 * second tap on the same swatch within 250 ms, or any touch outside the panel, calls endedEditing
 * and sets done. recalcSize lays out the spinner, the clipped swatch area and its scissor
 * rectangle, which draw then uses. draw and touchUp share the same grid geometry, so a change to
 * the pitch or margins in one needs the same change in the other.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.utils.TimeUtils;
import com.zalnodor.pixly.ColorDialog;
import com.zalnodor.pixly.Palette;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;

public class PalettePicker extends Panel {
    final Rectangle scissor = new Rectangle(), area = new Rectangle();
    public final Spinner<Palette> palettes;
    final Pixly pixly;
    final ScrollBar scrollBar;
    public ColorDialog.CDCallback callback;
    /**
     * Copy of the last picked swatch color, reported by endedEditing when a touch outside the
     * panel dismisses the picker; it stays libGDX's default all-zero Color until something is
     * picked.
     */
    private Color lastSelectedColor = new Color();

    public PalettePicker(final Pixly pixly) {
        super(false);
        this.pixly = pixly;
        modal = false;

        // Two 48-dp columns with three 8-dp gaps: dp8*3 + dp48*2, 120 dp in all.
        float width = Util.dp8 * 3 + Util.dp48 * 2;
        percentage = new Rectangle(0, 0, 0, 1);
        offset = new Rectangle(0, 0, width, 0);

        palettes = add(new Spinner<Palette>(pixly, pixly.palettes, pixly.palettes.get(0), Util.dp8, Gdx.graphics.getHeight() - Util.dp40 - Util.dp8, width - Util.dp16),
                MIDDLE_PRIORITY);
        // Switching palette changes the color count, so the scroll range is recomputed.
        palettes.callback = new Spinner.Callback<Palette>() {
            @Override
            public void onChange(Palette previous, Palette current) {
                updateScroll();
            }
        };
        scrollBar = add(new ScrollBar(area), MIDDLE_PRIORITY);

        recalcSize();
    }

    public void updateScroll() {
        // Content height is one 28-dp row pitch (dp8 + dp20) per four colors, rounded up: 10
        // colors give ceil(2.5) = 3 rows, 84 dp.
        float offsetHeight = (Util.dp8 + Util.dp20) * ((float) Math.ceil(palettes.choosen.colors.size / 4.0f));
        scrollBar.setSizes(scrollBar.area.height, offsetHeight);
    }

    @Override
    public void recalcSize() {
        // super.recalcSize must run first, since every position below is derived from the new
        // rect.
        super.recalcSize();

        palettes.setBounds(Util.dp8, rect.height - Util.dp40 - Util.dp8, rect.width - Util.dp16);

        area.x = 0;
        // The clipped area starts above a bottom band of dp48 plus two dp8 margins and reaches up
        // to just under the spinner.
        area.y = Util.dp8 - Util.duoLine + Util.dp48 + Util.dp8;
        area.height = palettes.rect.y - Util.dp16 + Util.duoLine + Util.uniLine - (Util.dp48 + Util.dp8);
        area.width = rect.width;

        // Needs area.height set above, because updateScroll reads it through scrollBar.area.
        updateScroll();

        // Turns area into the screen-space scissor rectangle that draw pushes, so it has to be
        // redone whenever area or the screen size changes.
        ScissorStack.calculateScissors(pixly.uicam, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(),
                pixly.batch.getTransformMatrix(), area, scissor);
    }

    @Override
    public void draw(SpriteBatch batch, ShapeRenderer renderer) {
        // Updating first makes scrolled current for this frame's swatch positions.
        scrollBar.update();
        super.draw(batch, renderer);

        batch.begin();
        batch.end();
        ScissorStack.pushScissors(scissor);
        batch.begin();
        // k is the grid position and i the color index, reversed when the palette is inverse, so
        // an inverse palette of 5 puts color 4 in the first cell.
        for (int k = 0; k < palettes.choosen.colors.size; k++) {
            int i = !palettes.choosen.inverse ? k : palettes.choosen.colors.size - 1 - k;
            float xOffset = k % 4;
            float yOffset = k / 4;
            float offsetX = Util.dp8 + (Util.dp8 + Util.dp20) * xOffset;
            // Rows grow downward from below the spinner and scrolled moves them up; for k = 5
            // (column 1, row 1), x = dp8 + 28 dp and y is two pitches below the spinner's band.
            float offsetY = Gdx.graphics.getHeight() - palettes.rect.height - Util.dp8 - (Util.dp8 + Util.dp20) * (yOffset + 1) + scrollBar.scrolled;

            // Rounding snaps the swatches to whole pixels.
            offsetX = Math.round(offsetX);
            offsetY = Math.round(offsetY);

            batch.setColor(palettes.choosen.colors.get(i));
            Pixly.drawComplex24Inside(batch, offsetX, offsetY, Util.dp20, Util.dp20);

            batch.setColor(Color.WHITE);
            Pixly.drawComplex24Border(batch, offsetX, offsetY, Util.dp20, Util.dp20);
            Pixly.drawComplex24Shade(batch, offsetX, offsetY, Util.dp20);
        }
        batch.end();
        ScissorStack.popScissors();
        // The spinner and scroll bar are drawn after the scissor is popped, so the clip does not
        // cut them.
        palettes.draw(renderer, batch);
        scrollBar.draw(renderer, batch);
    }

    @Override
    public boolean scrolled(float amountX, float amount) {
        return scrollBar.scrolled(amountX, amount);
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Children take the touch first; a touch inside the panel is consumed even when no child
        // uses it.
        if (palettes.touchDown(screenX, screenY, pointer, button)) return true;
        if (scrollBar.touchDown(screenX, screenY, pointer, button)) return true;
        if (isTouchingMe(screenX, screenY)) return true;

        // A touch outside the panel closes the picker with the last picked color and returns
        // false, so the touch still reaches other handlers.
        if (callback != null) callback.endedEditing(lastSelectedColor);
        done = true;
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (palettes.touchDragged(screenX, screenY, pointer)) return true;
        return scrollBar.touchDragged(screenX, screenY, pointer);
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (palettes.touchUp(screenX, screenY, pointer, button)) return true;
        if (scrollBar.touchUp(screenX, screenY, pointer, button)) return true;
        // Outside the panel the touch counts as handled only if the picker is already done.
        if (!isTouchingMe(screenX, screenY)) return done;

        // Screen y grows downward, so it is flipped to compare with rect and area.
        float windowY = Gdx.graphics.getHeight() - screenY;
        if (windowY > palettes.rect.y) return true;
        // Touches below the clipped swatch area pick nothing.
        if (windowY < area.y) return true;

        // row from the touched height, column from x clamped to the four columns
        int y = (int) ((windowY - (rect.y + rect.height - palettes.rect.height - Util.dp4 - Util.dp8 + scrollBar.scrolled)) / -(Util.dp8 + Util.dp20));
        // Example in dp: a touch 40 below the grid's top reference gives row (int)(-40 / -28) = 1,
        // and screenX = 64 gives column (int)(60 / 28) = 2, so index 6.
        int index = (int) (y * 4.0f + Math.min(3, Math.max(0, (int) ((screenX - Util.dp4) / (Util.dp8 + Util.dp20)))));
        if (index < palettes.choosen.colors.size) {
            // The tapped cell maps back to a color index the same way draw does, reversing it for
            // inverse palettes.
            Color c = palettes.choosen.colors.get(!palettes.choosen.inverse ? index : palettes.choosen.colors.size - 1 - index);
            lastSelectedColor.set(c);

            if (callback != null) callback.colorChanged(c);

            // A second tap on the same cell with the same pointer within 250 ms confirms and
            // closes; otherwise this tap is remembered as the first of a pair.
            if (lastIndex == index && lastPointer == pointer && TimeUtils.millis() < lastTime + 250) {
                if (callback != null) callback.endedEditing(c);
                done = true;
            } else {
                lastTime = TimeUtils.millis();
                lastIndex = index;
                lastPointer = pointer;
            }

            // libGDX Color.toString gives eight hex digits RRGGBBAA, so the first six leave out
            // alpha.
            pixly.basicToast.show("#" + c.toString().substring(0, 6), 2.5f);
        }
        return true;
    }

    /**
     * Index, pointer and time of the previous tap; they start at zero, and the zero time keeps the
     * first tap from counting as a double tap.
     */
    int lastIndex, lastPointer;
    long lastTime;

    /**
     * callback must be set before this is called, since startedEditing is called on it without a
     * null check.
     */
    public void quickShow() {
        done = false;
        pixly.panels.add(this);
        callback.startedEditing();
    }
}
