/*
 * Keeps floating color swatches that sit either on the artboard, in world units that move with the
 * canvas camera, or fixed to the screen, in y-up pixels, and draws them and handles their touches.
 * touchDown hit-tests the swatches and starts a hold. touchDragged turns a hold into a drag once
 * movement passes a threshold. touchUp either makes the swatch color primary or drops the dragged
 * swatch. draw renders the swatches and also detects a long hold, opening a list whose callback
 * edits, deletes, copies, resizes or re-anchors the swatch held in the shared optSel field.
 */
package com.zalnodor.pixly;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.TimeUtils;
import com.zalnodor.pixly.ui.PalettePicker;
import com.zalnodor.pixly.ui.QuickList;

import java.util.concurrent.TimeUnit;

public class LiveColorManager implements InputProcessor {
    /**
     * position is in world units when onArtboard is true and in y-up screen pixels otherwise; size
     * scales the 48dp square, so size 2 draws 96dp.
     */
    public static class LiveColor {
        public Vector2 position;
        public float size;
        public boolean onArtboard;
        public Color color;

        public LiveColor () {
            position = new Vector2();
            size = 1f;
            onArtboard = true;
        }

        /**
         * The copy is shifted right by one swatch width plus an 8dp gap in screen pixels, which is
         * dp48 + dp8 for size 1. An artboard swatch is projected, shifted, then unprojected; the y
         * flip is needed because project yields y-up coordinates while unproject expects y-down
         * touch coordinates.
         */
        public LiveColor(LiveColor c) {
            position = new Vector2();
            if (c.onArtboard) {
                Vector3 proj = new Vector3(c.position, 0f);
                Pixly.get().camera.project(proj);
                proj.add(Util.dp48 * c.size + Util.dp8, 0f, 0f);
                proj.y = Gdx.graphics.getHeight() - proj.y - 1f;
                Pixly.get().camera.unproject(proj);
                position.set(proj.x, proj.y);
            } else {
                position.set(c.position).add(Util.dp48 * c.size + Util.dp8, 0f);
            }
            size = c.size;
            onArtboard = c.onArtboard;
            color = new Color(c.color);
        }
    }

    /**
     * Pointer that began the current hold or drag; touchUp ignores every other pointer.
     */
    public int pointerID;

    QuickList options;
    /**
     * Swatch the list options and color callbacks act on, set whenever the list opens by right
     * click or long hold.
     */
    LiveColor optSel = null;

    public Array<LiveColor> colors;

    PalettePicker pPick;

    Pixly pixly;

    /**
     * Size from the last grow or shrink, applied by setGuessedSize so that new swatches match it.
     */
    public float lastGuessedSize = 1f;

    public void setGuessedSize(LiveColor lc) {
        lc.size = lastGuessedSize;
    }

    public LiveColorManager(final Pixly pixly) {
        this.pixly = pixly;
        colors = new Array<LiveColor>();
        pPick = new PalettePicker(pixly);
        // Both the palette picker and the color dialog write into optSel.color, live during
        // editing and again when editing ends.
        final ColorDialog.CDCallback cd = new ColorDialog.CDCallback() {
            @Override
            public void startedEditing() {}

            @Override
            public void colorChanged(Color color) {
                optSel.color.set(color);
            }

            @Override
            public void endedEditing(Color color) {
                optSel.color.set(color);
            }
        };
        pPick.callback = cd;
        options = new QuickList(pixly, new String[]{"编辑", "删除", "选择", "复制创建", "增大","缩小", "固定到画板"}, new QuickList.QuickListCallback() {
            @Override
            public void triggerChoose(int which) {
                switch (which) {
                    case 0:
                        pixly.colorDialog.startEditingCustom(optSel.color, cd);
                        break;
                    case 1:
                        colors.removeValue(optSel, true);
                        break;
                    case 2:
                        pPick.quickShow();
                        break;
                    case 3:
                        colors.add(new LiveColor(optSel));
                        break;
                    case 4:
                        // Doubling capped at 8 and halving floored at 0.25 give the steps 0.25,
                        // 0.5, 1, 2, 4, 8.
                        lastGuessedSize = optSel.size = Math.min(optSel.size * 2f, 8f);
                        break;
                    case 5:
                        lastGuessedSize = optSel.size = Math.max(optSel.size * 0.5f, 0.25f);
                        break;
                    case 6:
                        // Switches anchoring without moving the swatch on screen: a world position
                        // is projected to y-up pixels, while a screen position has its y flipped
                        // to the y-down form unproject expects before it goes back to world units.
                        if (optSel.onArtboard) {
                            proj.set(optSel.position, 0f);
                            lastCanvas.project(proj);
                            optSel.position.set(proj.x, proj.y);
                            optSel.onArtboard = false;
                        } else {
                            proj.set(optSel.position.x, Gdx.graphics.getHeight() - optSel.position.y - 1f, 0f);
                            lastCanvas.unproject(proj);
                            optSel.position.set(proj.x, proj.y);
                            optSel.onArtboard = true;
                        }
                        break;
                }
            }
        }, -1f, -1f, -1f);
    }

    /**
     * Artboard camera from the latest draw, kept for the re-anchor option because that option runs
     * outside draw.
     */
    Camera lastCanvas;
    /**
     * Scratch vector used by draw, the touch handlers and the list callback; none of them relies
     * on its value across calls.
     */
    Vector3 proj = new Vector3();
    public void draw (SpriteBatch batchSimple, ShapeRenderer shapes, Camera artBoard, Camera viewport) {
        lastCanvas = artBoard;
        // A long press is detected here rather than in an input callback, because no event fires
        // while a finger rests still. After 750 ms the list opens at the pointer and the hold is
        // cleared, so touchUp does not also pick the color.
        if (state == STATE_EVENT && selected != null && startTime + 750L < TimeUtils.millis()) {
            optSel = selected;
            // The last entry's label names the anchoring opposite to the swatch's current one.
            options.items[6] = optSel.onArtboard ? "固定到视野" : "固定到画板";
            options.quickShow(Gdx.input.getX(pointerID), Gdx.graphics.getHeight() - Gdx.input.getY(pointerID));
            pointerID = 0;
            state = -1;
            selected = null;
            startTime = 0L;
        }
        float halfWidth = Gdx.graphics.getWidth() * 0.5f;
        float halfHeight = Gdx.graphics.getHeight() * 0.5f;

        batchSimple.setColor(1f,1f,1f,1f);
        batchSimple.setProjectionMatrix(viewport.combined);
        batchSimple.begin();
        for (LiveColor c : colors) {
            float x, y;
            if (state == STATE_DRAGGING && c == selected) {
                x = Gdx.input.getX(pointerID) + startPosition.x;
                y = Gdx.graphics.getHeight() - Gdx.input.getY(pointerID) + startPosition.y;
            } else if (c.onArtboard) {
                proj.set(c.position.x, c.position.y, 0f);
                artBoard.project(proj);
                x = proj.x;
                y = proj.y;
            } else {
                x = c.position.x;
                y = c.position.y;
            }

            // The shadow offset grows linearly with distance from the screen center, reaching dp8
            // at the edges. A swatch a quarter width from the left edge gets dx = 0.5 * dp8, which
            // pushes its shadow further left.
            float dx = (halfWidth - x) / halfWidth * Util.dp8;
            float dy = (halfHeight - y) / halfHeight * Util.dp8;
            // The shadow pass goes first, so the colored fill, border and shade cover it.
            batchSimple.setColor(0.25f,0.25f,0.25f,0.25f);
            float half = Util.dp24 * c.size;
            float size = Util.dp48 * c.size;
            Pixly.drawComplex48Inside(batchSimple, x - half - dx, y - half - dy, size, size);
            Pixly.drawComplex48Border(batchSimple, x - half - dx, y - half - dy, size, size);

            batchSimple.setColor(c.color);
            Pixly.drawComplex48Inside(batchSimple, x - half, y - half, size, size);
            batchSimple.setColor(1f,1f,1f,1f);

            Pixly.drawComplex48Border(batchSimple, x - half, y - half, size, size);

            Pixly.drawComplex48Shade(batchSimple, x - half, y - half, size);
        }
        batchSimple.end();
    }

    public void dispose() {

    }

    /**
     * Touch states are idle, holding (EVENT) before any movement or timeout, and dragging.
     */
    static final int STATE_IDLE = -1;
    static final int STATE_EVENT = 0;
    static final int STATE_DRAGGING = 1;

    public int state = STATE_IDLE;

    /**
     * startTime marks when the hold began. startPosition holds the touch point in y-up pixels
     * during a hold and, once dragging, the offset from the pointer to the swatch center.
     */
    public long startTime = 0;
    public Vector2 startPosition = new Vector2();
    public LiveColor selected = null;

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // The y flip puts touches in the y-up space of projected and screen-anchored centers. The
        // first swatch in list order whose square, extending dp24 * size each way from its center,
        // contains the point is picked.
        screenY = Gdx.graphics.getHeight() - screenY;
        LiveColor pick = null;
        float half;
        for (LiveColor c : colors) {
            half = Util.dp24 * c.size;
            if (c.onArtboard) {
                proj.set(c.position.x, c.position.y, 0f);
                pixly.camera.project(proj);
                if (screenX >= proj.x - half && screenX <= proj.x + half && screenY >= proj.y - half && screenY <= proj.y + half) {
                    pick = c;
                    break;
                }
            } else {
                if (screenX >= c.position.x - half && screenX <= c.position.x + half && screenY >= c.position.y - half && screenY <= c.position.y + half) {
                    pick = c;
                    break;
                }
            }
        }

        if (pick != null) {
            // A right click opens the list at once; any other button starts a hold that touchUp,
            // touchDragged or draw then resolves.
            if (button == Input.Buttons.RIGHT) {
                optSel = pick;
                options.items[6] = optSel.onArtboard ? "固定到视野" : "固定到画板";
                options.quickShow(screenX, screenY);
            } else {
                startTime = TimeUtils.millis();
                state = STATE_EVENT;
                pixly.askRenderingAfter(760, TimeUnit.MILLISECONDS); // a frame past the hold for draw to see it
                selected = pick;
                pointerID = pointer;
                startPosition.set(screenX, screenY);
            }
            // Returns true only on a hit, so touches on empty space pass on to the next processor.
            return true;
        }
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (pointer != pointerID) return false;

        // Releasing during a hold counts as a tap and makes the swatch color primary with full
        // alpha.
        if (state == STATE_EVENT) {
            state = STATE_IDLE;
            pointerID = -1;
            pixly.setPrimaryColor(selected.color.r, selected.color.g, selected.color.b, 1f);
            return true;
        } else if (state == STATE_DRAGGING) {
            state = STATE_IDLE;
            pointerID = -1;
            // startPosition.y is a y-up offset, so it is subtracted from the raw y-down screenY;
            // the -1 and unproject then match the copy constructor's conversion.
            if (selected.onArtboard) {
                proj.set(screenX + startPosition.x, screenY - startPosition.y - 1f, 0f);
                pixly.camera.unproject(proj);
                selected.position.set(proj.x, proj.y);
            } else {
                screenY = Gdx.graphics.getHeight() - screenY;
                selected.position.set(screenX + startPosition.x, screenY + startPosition.y);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        screenY = Gdx.graphics.getHeight() - screenY;
        if (state == STATE_EVENT && pointer == pointerID) {
            float dx = screenX - startPosition.x;
            float dy = screenY - startPosition.y;

            // Past the threshold, startPosition becomes the swatch center minus the pointer, so
            // pointer plus offset gives the swatch center for draw and touchUp.
            if (dx*dx + dy*dy >= Util.scrollThresholdSquared) {
                state = STATE_DRAGGING;
                if (selected.onArtboard) {
                    proj.set(selected.position, 0f);
                    pixly.camera.project(proj);
                    startPosition.set(proj.x, proj.y).sub(screenX, screenY);
                } else {
                    startPosition.set(selected.position).sub(screenX, screenY);
                }
            }
        }
        // Always returns false, leaving drag events to other processors.
        return false;
    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amount) {
        return false;
    }
}
