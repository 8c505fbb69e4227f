/*
 * Shows a panel with a title, a wrapped message and a grid of option buttons, and reports the
 * tapped button to a MultiAnswerCallback by its index. The constructor builds one button per
 * option and lays them out through recalcSize, which sizes the panel from the message height and
 * the number of button rows. makeMessageDialog builds a one-button modal dialog whose callback
 * only sets done, and showMessageDialog inserts it at index 0 of pixly.panels.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Align;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;

/**
 * The dialog used to display widgets including a title, a message and buttons of the given values.
 * We support the response of the clicking of buttons.
 */
public class MultiAnswerDialog extends Panel {

    private final GlyphLayout glyphs;
    private String[] values;
    MultiAnswerCallback callback;

    public static MultiAnswerDialog makeMessageDialog(String title,String message){
        return new MultiAnswerDialog(title, message, true, new MultiAnswerCallback() {
            @Override
            public void trigger(int place, MultiAnswerDialog dialog) {
                dialog.done = true;
            }

            @Override
            public void cancel(MultiAnswerDialog dialog) {
                dialog.done = true;
            }
        },"好");
    }
    public static void showMessageDialog(Pixly pixly,String title,String message){
        pixly.panels.insert(0,makeMessageDialog(title, message));
    }
    @Override
    void backPressed() {
        // The callback's cancel runs first, and done is then set whatever it did.
        callback.cancel(this);
        done = true;
    }

    @Override
    public void recalcSize() {
        // Buttons go two per row, or three in landscape; i is the resulting row count.
        int w = 2;
        if (Util.getCurrentDeviceOrientation() == Input.Orientation.Landscape) {
            w = 3;
        }
        int i = MathUtils.ceil(((float) values.length) / ((float) w));
        float width = Util.fastDialogWidth();
        glyphs.setText(FontUtil.dialogFont, message, FontUtil.dialogFont.getColor(), width - Util.dp24, Align.left, true);
        calcSize(width, glyphs.height + Util.dialogTitleBarHeight + (Util.dp48 + Util.dp8) * i + Util.dp8 * 4f);
        float h = width - Util.dp32 + Util.dp8;
        // Each row splits the width h evenly among its own buttons, so a short last row gets wider
        // buttons. With five options in landscape, i is 2, row 0 holds options 0 to 2 at h / 3
        // each, and row 1 holds options 3 and 4 at h / 2.
        for (int runi = 0; runi < values.length; runi++) {
            int x = runi % w;
            int y = runi / w;
            int lp = y * w;
            int upp = Math.min(lp + w - 1, values.length - 1);
            float ww = h / ((float) (upp - lp + 1));
            // Row 0 is placed highest, i - 1 rows above the bottom margin, and each later row sits
            // dp48 + dp8 lower.
            buttons[runi].setRect(
                    rect.x + Util.dp12 + x * ww + Util.dp4,
                    rect.y + Util.dp8 + ((i - 1) - y) * (Util.dp48 + Util.dp8),
                    ww - Util.dp4,
                    Util.dp48
            );
        }
        super.recalcSize();

    }

    public MultiAnswerDialog(String title, String message, boolean mod, MultiAnswerCallback callback, String... options) {
        super(true);
        this.values = options;
        tb.title = title;
        this.message = message;
        this.callback = callback;
        modal = mod;
        glyphs = new GlyphLayout();
        buttons = new SimpleButton[options.length];
        for (int runi = 0; runi < options.length; runi++) {
            buttons[runi] = add(new SimpleButton(options[runi]), Widget.MIDDLE_PRIORITY);
        }
        // recalcSize reads values, glyphs and buttons, so it runs only after all three are filled.
        recalcSize();
    }

    String message;
    SimpleButton[] buttons;

    @Override
    public void draw(SpriteBatch batch, ShapeRenderer renderer) {
        super.draw(batch, renderer);
        batch.begin();
        FontUtil.dialogFont.draw(batch, glyphs, rect.x + Util.dp16, rect.y + rect.height - Util.dp8 - Util.dialogTitleBarHeight);
        for (SimpleButton button : buttons) {
            button.draw(batch);
        }
        batch.end();
    }

    @Override
    public boolean touchDown(int screenX, int inScreenY, int pointer, int button) {
        float screenY = Gdx.graphics.getHeight() - inScreenY;

        // isTouchingMe takes the raw y, while the buttons are tested with the flipped y.
        if (isTouchingMe(screenX, inScreenY)) {
            for (int runi = 0; runi < buttons.length; runi++) {
                if (buttons[runi].inside(screenX, screenY)) {
                    // Only the first button containing the point fires; a tap elsewhere in the
                    // dialog is still consumed.
                    callback.trigger(runi, this);
                    return true;
                }
            }
            return true;
        }
        // Touches outside the dialog are consumed only when it is modal.
        return modal;
    }

    public interface MultiAnswerCallback {
        void trigger(int place, MultiAnswerDialog dialog);

        void cancel(MultiAnswerDialog dialog);
    }
}
