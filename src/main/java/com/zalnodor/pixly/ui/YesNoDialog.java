/*
 * Shows a titled panel with a wrapped message and two buttons, and reports the user's choice
 * through a one-method callback. The constructor builds the text layout and buttons and then runs
 * recalcSize to size everything. draw renders the message and buttons after the base panel.
 * touchDown or the back action passes true or false to the callback and sets done. Touches outside
 * the panel are swallowed only when the dialog is modal.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Align;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Util;

public class YesNoDialog extends Panel {
    String message;
    YesNoCallback callback;

    GlyphLayout glyphs;
    SimpleButton yes, no;

    @Override
    public void recalcSize() {
        // The text wraps to the dialog width minus dp32, leaving dp16 on each side, so
        // glyphs.height grows with the number of wrapped lines.
        float w = Util.fastDialogWidth();
        glyphs.setText(FontUtil.dialogFont, message, FontUtil.dialogFont.getColor(), w - Util.dp32, Align.left,
                true);

        // Height is the text, plus the title bar, plus one button row of dp48, plus three dp8
        // gaps.
        calcSize(w, glyphs.height + Util.dialogTitleBarHeight + Util.dp48 + 3 * Util.dp8);

        // The two buttons split at the screen's horizontal centre with a dp8 gap on each side of
        // it; yes fills the left half inside the dp16 inset and no fills the right half.
        yes.setRect(rect.x + Util.dp16, rect.y + Util.dp8, Gdx.graphics.getWidth() * 0.5f - Util.dp8 - (rect.x + Util.dp16), Util.dp48);
        no.setRect(Gdx.graphics.getWidth() * 0.5f + Util.dp8, rect.y + Util.dp8, rect.x + rect.width - Util.dp16 - (Gdx.graphics.getWidth()
                * 0.5f + Util.dp8), Util.dp48);

        super.recalcSize();
    }

    public YesNoDialog(String title, String message, boolean modal, YesNoCallback callback) {
        super(true);

        this.tb.title = title;
        this.message = message;
        this.callback = callback;
        this.modal = modal;

        glyphs = new GlyphLayout();

        yes = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
        no = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);

        // Must come after glyphs, yes and no are created, because recalcSize reads all three.
        recalcSize();

        yes.setText("是");
        no.setText("否");
    }

    @Override
    public void draw(SpriteBatch batch, ShapeRenderer renderer) {
        super.draw(batch, renderer);

        batch.begin();
        FontUtil.dialogFont.draw(batch, glyphs, rect.x + Util.dp16, rect.y + rect.height - Util.dp8 - Util.dialogTitleBarHeight);
        yes.draw(batch);
        no.draw(batch);
        batch.end();
    }

    @Override
    void backPressed() {
        // Going back counts as choosing no.
        callback.trigger(false);
        done = true;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Screen y runs downward while button rects use an upward y; isTouchingMe still receives
        // the raw screen coordinates.
        int y = Gdx.graphics.getHeight() - screenY;

        if (isTouchingMe(screenX, screenY)) {
            if (yes.inside(screenX, y)) {
                callback.trigger(true);
                done = true;
            } else if (no.inside(screenX, y)) {
                callback.trigger(false);
                done = true;
            }

            // Any touch inside the panel is consumed, even one that misses both buttons.
            return true;
        } else {
            return modal;
        }
    }

    public interface YesNoCallback {
        void trigger(boolean ok);
    }
}
