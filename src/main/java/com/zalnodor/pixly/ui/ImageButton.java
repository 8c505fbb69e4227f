/*
 * Draws a texture region, optionally over a 9-patch button background, and turns a press followed
 * by a release inside its rect into a callback. touchDown, touchDragged and touchUp move focus
 * between none, hover and press: a press that leaves the widget drops to hover, and one that
 * returns goes back to press. Only a release while pressed and inside toggles selected and calls
 * trigger. recalcSize must run before draw, because it computes where the image is drawn.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.zalnodor.pixly.Util;

/**
 * A widget with two texture which allow user to push or release like a button.
 * It also contain some properties to indicate whether its state or it will be
 * display as a button.
 *
 * You only need to be responsive to this event: {@link ImageButton.Callback#trigger()}
 */
public class ImageButton extends Widget {
    public ImageButton(TextureRegion tex, Rectangle rect, Rectangle touchArea) {
        super(rect, touchArea);
        this.tex = tex;
    }

    public TextureRegion tex;


    public TextureRegion selectedTex;

    /**
     * Whether a highlight is drawn over the widget while it is hovered or pressed
     * and not drawn as a button.
     */
    public boolean showFocusing = true;
    public boolean drawButton = false, toggleable = false, selected = false;
    /**
     * A negative size stretches the image over the rect on that axis; a non-negative size is drawn
     * as given, centred in the rect.
     */
    public int imageHeight = -1, imageWidth = -1;


    /**
     * Values of focus; draw and the touch handlers treat any value above ft_none as focused.
     */
    static final int ft_none = 0, ft_hover = 1, ft_press = 2;
    int focus = 0;

    public void recalcSize() {
        super.recalcSize();
        // With rect.x 100, width 64 and imageWidth 48, the image is drawn 48 wide at x 100 + 8 =
        // 108; positions are truncated to int.
        if (imageWidth < 0) {
            texDrawX = (int) rect.x;
            texDrawWidth = (int) rect.width;
        } else {
            texDrawWidth = imageWidth;
            texDrawX = (int) (rect.x + (rect.width - imageWidth) / 2f);
        }
        if (imageHeight < 0) {
            texDrawY = (int) rect.y;
            texDrawHeight = (int) rect.height;
        } else {
            texDrawHeight = imageHeight;
            texDrawY = (int) (rect.y + (rect.height - imageHeight) / 2f);
        }
    }

    private int texDrawHeight, texDrawWidth, texDrawX, texDrawY;

    @Override
    public void draw(SpriteBatch batch, ShapeRenderer renderer) {
        if (!visible) {
            return;
        }
        TextureRegion texture = tex;
        if (drawButton) {
            // Pressed and hover backgrounds take precedence, so the selected background shows only
            // while idle.
            if (focus == ft_press) Button.draw9Patch(batch, rect.x, rect.y, rect.width, rect.height, 2);
            else if (focus == ft_hover) Button.draw9Patch(batch, rect.x, rect.y, rect.width, rect.height, 1);
            else {
                if (!selected) {
                    Button.draw9Patch(batch, rect.x, rect.y, rect.width, rect.height, 0);
                } else {
                    Button.draw9PatchSel(batch, rect.x, rect.y, rect.width, rect.height);
                }
            }
        }
        if (selected) {
            // A selected button falls back to tex when no selectedTex is set.
            texture = selectedTex != null ? selectedTex : tex;
        }
        batch.draw(texture, texDrawX, texDrawY, texDrawWidth, texDrawHeight);
        if (focus > 0 && showFocusing && (!drawButton)) {
            // The sprite batch is ended so the shape renderer can draw, blending is enabled for
            // the 0.4 or 0.6 alpha overlay, and the batch is restarted so the caller's begin and
            // end stay paired.
            batch.end();
            Gdx.gl20.glEnable(GL20.GL_BLEND);
            renderer.begin(ShapeRenderer.ShapeType.Filled);
            if (focus == ft_hover) {
                renderer.setColor(Util.selectedColor.r, Util.selectedColor.g, Util.selectedColor.b, 0.4f);
            }
            if (focus == ft_press) {
                renderer.setColor(Util.selectedColor.r, Util.selectedColor.g, Util.selectedColor.b, 0.6f);
            }
            renderer.rect(rect.x, rect.y, rect.width, rect.height);
            renderer.setColor(Color.WHITE);
            renderer.end();
            Gdx.gl20.glDisable(GL20.GL_BLEND);
            batch.begin();
        }
    }

    @Override
    public DrawingType getDrawingType() {
        return DrawingType.Sprites;
    }

    @Override
    public boolean touchDown(int screenX, int sy, int pointer, int button) {
        if (!visible) return false;
        boolean r = inside(screenX, Gdx.graphics.getHeight() - sy);
        if (r) {
            focus = ft_press;
            return true;
        }
        return false;
    }

    /**
     * x and y receive the release point, with y bottom-up, just before trigger runs.
     */
    public static abstract class Callback {
        protected float x, y;

        public abstract void trigger();
    }

    public Callback callback;

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        // Any focused touch ends here and is consumed, even when released outside, where it only
        // clears focus.
        if (focus > ft_none) {
            screenY = Gdx.graphics.getHeight() - screenY;
            if (focus == ft_press && inside(screenX, screenY)) {
                // Toggling happens even when the widget is hidden or has no callback.
                if (toggleable) selected = !selected;
                if (callback != null && visible) {
                    callback.x = screenX;
                    callback.y = screenY;
                    callback.trigger();
                }
            }
            focus = ft_none;
            return true;
        }
        focus = ft_none;
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (focus > ft_none) {
            // Only a touch that started on the widget is tracked; moving it off sets hover, so a
            // release there triggers nothing.
            boolean r = inside(screenX, Gdx.graphics.getHeight() - screenY);
            if (r) focus = ft_press;
            else focus = ft_hover;
        } else {
            return false;
        }
        return true;
    }
}
