/*
 * Image button that opens the main menu, placed by a relative rectangle at (1, 1) and a negative
 * offset of one 48dp icon plus an 8dp margin on each axis. recalcSize moves it left of the layer
 * editor while that panel is open. It neither draws nor handles keys while a workspace is open.
 */
package com.zalnodor.pixly;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.zalnodor.pixly.ui.ImageButton;

public class MainMenuIcon extends ImageButton {

    private final Pixly pixly;

    public MainMenuIcon(final Pixly pixly, TextureRegion icon) {
        super(icon,
                new Rectangle(1f,1f,0f,0f),
                new Rectangle(-Util.dp8 - Util.dp48,-Util.dp8 - Util.dp48,Util.dp48, Util.dp48));
        showFocusing = false;
        this.pixly = pixly;
        callback = new Callback() {
            @Override
            public void trigger() {
                // Tracked pointers are cleared before the menu is shown.
                pixly.pointers.clear();
                pixly.mainMenu.visible = true;
            }
        };
    }

    @Override
    public void recalcSize() {
        // A missing, hidden or minimized layer editor keeps the default offset; otherwise the
        // button sits just left of the editor's width.
        if (pixly.layerEditor == null || !pixly.layerEditor.isShowing() || pixly.layerEditor.isMinimized())
            this.offset.x = -Util.dp8 - Util.dp48;
        else
            this.offset.x = -pixly.layerEditor.rect.width - Util.dp48 - Util.dp8;
        super.recalcSize();
    }

    @Override
    public boolean keyDown(int keyCode) {
        if (pixly.currentWorkspace != null) return false;
        // The menu key opens the menu only while no color is being edited.
        if (keyCode == Input.Keys.MENU && pixly.colorDialog.colorEditing < 0) {
            callback.trigger();
            return true;
        }
        return super.keyDown(keyCode);
    }

    @Override
    public void draw(SpriteBatch batchSimple, ShapeRenderer shapes) {
        if (pixly.currentWorkspace != null) return;

        super.draw(batchSimple, shapes);
    }
}
