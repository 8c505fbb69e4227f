/*
 * Lets the user load a reference image, turn it on or off, set its opacity with a slider, and
 * move, scale and rotate it over the canvas. All results are written into fields on the shared
 * Pixly object: image, name, enabled flag, opacity, position and a scale/rotation pair. A
 * `transforming` flag splits the workspace into two modes. Normally the buttons and the slider
 * take input. In transform mode, touches are tracked as up to two pointers and turned into
 * translate, or into scale plus rotation plus translate. start() must run before end(), because
 * end() restores the mini view state that start() saved.
 */
package com.zalnodor.pixly.workspaces;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.ui.FileOpenDialog;
import com.zalnodor.pixly.ui.SimpleButton;
import com.zalnodor.pixly.ui.VisualSlider;
import com.zalnodor.pixly.ui.Widget;

public class ReferenceConfig extends Workspace {

    /**
     * ok and load share one rectangle in recalcSize. ok is drawn and tested only in transform
     * mode, and load only outside it.
     */
    SimpleButton ok, ok2, load, enable, transform;
    VisualSlider vs1;
    /** shader for vs1 **/
    ShaderProgram shader;

    boolean transforming = false;
    /**
     * Tracked pointers for the transform gesture. lastPos holds world coordinates and
     * lastScreenPos holds raw screen coordinates. st0 is always the first finger; st1 is filled
     * only while st0 is set.
     */
    Pixly.PointerStatus st0 = null, st1 = null;
    /** -1 = nothing set, 0 = st0 set, 1 = st0, st1 set**/
    int status = -1;

    Vector3 unproject = new Vector3();

    private boolean miniShowing;

    /**
     * Snapshot taken when the second finger lands. Two-finger drags are applied relative to this
     * snapshot rather than step by step, so rounding does not build up.
     */
    Vector2 startSR = new Vector2();
    Vector2 startPos = new Vector2();
    Vector2 startCenter = new Vector2();
    Vector2 tmp = new Vector2();
    float startAngle;
    float startDistance;

    public ReferenceConfig(Pixly p) {
        super(p);

        this.ok = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
        this.ok2 = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
        this.load = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
        this.enable = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
        this.transform = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);

        // The slider draws its track with this shader, tinted white by the callback below.
        shader = new ShaderProgram(
                Gdx.files.internal("data/hsb.vert"),
                Gdx.files.internal("data/opacity.frag")
                );

        if (!shader.isCompiled()) {
            Gdx.app.error("明度着色器无法加载", shader.getLog());
        }

        this.vs1 = add(new VisualSlider(shader, Util.dp8, Util.dp8, Gdx.graphics.getWidth() - Util.dp16), Widget.MIDDLE_PRIORITY);
        vs1.callback = new VisualSlider.VSCallback() {
            // The formatted label treats values within 0.01 of either end as the fully transparent
            // or fully opaque label. For example, 0.456 is shown as "46%".
            float lowerLimit = 0.01f, upperLimit = 0.99f;
            Vector3 tmp = new Vector3();

            public void valueChanged(float progress) {
                pixly.referenceOpacity = progress;
            }

            public void setShaderParams(ShaderProgram shader) {
                shader.setUniformf("u_color", tmp.set(1, 1, 1));
            }

            public String getFormattedValue(float progress) {
                if (progress <= this.lowerLimit) {
                    return Util.getString("ColorDialog.Transparent");
                } else if (progress >= this.upperLimit) {
                    return Util.getString("ColorDialog.Opaque");
                } else {
                    return "" + Math.round(progress * 100) + "%";
                }
            }

            public boolean formatsValue() {
                return true;
            }
        };
        // Starts the slider at the opacity already stored, so reopening the workspace keeps the
        // last value.
        vs1.progress = pixly.referenceOpacity;
    }

    /**
     * Anchors every button to the right edge. enable and transform sit one and two button heights
     * plus margin below the top row, and ok2 sits near the bottom. The slider spans the width
     * minus the two side margins, and its mesh is rebuilt to match.
     */
    public void recalcSize() {
        ok.setRect(ok.getRect().set(Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi2, Gdx.graphics.getHeight() - Util.dp48 - Util.dp8, Util.dp48phi2, Util.dp48));
        ok2.setRect(ok2.getRect().set(Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi2, Util.dp48 + Util.dp16, Util.dp48phi2, Util.dp48));
        load.setRect(load.getRect().set(Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi2, Gdx.graphics.getHeight() - Util.dp48 - Util.dp8, Util.dp48phi2, Util.dp48));
        enable.setRect(enable.getRect().set(Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi2 , Gdx.graphics.getHeight() - 2 * (Util.dp48 + Util.dp8), Util.dp48phi2, Util.dp48));
        transform.setRect(transform.getRect().set(Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi2 , Gdx.graphics.getHeight() - 3 * (Util.dp48 + Util.dp8), Util.dp48phi2, Util.dp48));
        vs1.rect.width = Gdx.graphics.getWidth() - Util.dp16;
        vs1.recreateMesh();
        super.recalcSize();
    }

    public void dispose() {
        shader.dispose();
    }

    /**
     * Back leaves the workspace the same way ok2 does. end() restores the mini view before the
     * workspace is cleared.
     */
    public boolean keyDown(int keycode) {
        if (keycode == Keys.BACK) {
            end();
            pixly.currentWorkspace = null;
            return true;
        }
        return false;
    }

    public boolean keyTyped(char character) {
        return false;
    }

    public boolean keyUp(int keycode) {
        return false;
    }

    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Button rectangles use a bottom-left origin, so y is flipped for hit tests.
        // camera.unproject takes the raw screenY, since libGDX expects y-down screen coordinates
        // there.
        float y = Gdx.graphics.getHeight() - screenY;

        if (transforming) {
            // Confirming a transform drops both pointers. status is not reset here; touchDragged
            // also checks that the pointers are non-null.
            if (ok.inside(screenX, y)) {
                transforming = false;
                st0 = null;
                st1 = null;

                return true;
            }

            // A third finger is ignored, since both branches need a free slot.
            if (st0 == null) {
                st0 = new Pixly.PointerStatus(pointer);
                status = 0;
                unproject.set((float)screenX, (float)screenY, 0);
                pixly.camera.unproject(unproject);
                st0.lastPos.set(unproject.x, unproject.y);
                st0.lastScreenPos.set((float)screenX, (float)screenY);
            } else if (st1 == null) {
                st1 = new Pixly.PointerStatus(pointer);
                status = 1;
                unproject.set((float)screenX, (float)screenY, 0);
                pixly.camera.unproject(unproject);
                st1.lastPos.set(unproject.x, unproject.y);
                st1.lastScreenPos.set((float)screenX, (float)screenY);

                // The second finger fixes the gesture baseline: current scale/rotation and
                // position, the midpoint of the two fingers, their distance and the angle of the
                // line from st0 to st1, in degrees.
                startSR.set(pixly.referenceSR);
                startPos.set(pixly.referencePos);
                startCenter.set(st0.lastPos).add(st1.lastPos).scl(0.5f);
                startDistance = st1.lastPos.dst(st0.lastPos);
                startAngle = MathUtils.atan2(st1.lastPos.y - st0.lastPos.y, st1.lastPos.x - st0.lastPos.x) * MathUtils.radiansToDegrees;
            }

            return true;
        } else {
            if (vs1.touchDown(screenX, screenY, pointer, button)) {
                return true;
            }
        }

        // Transform can only be entered when an enabled image exists, which matches when draw()
        // shows the button. Touch handling does not return here and goes on to the checks below.
        if (pixly.referenceImage != null && pixly.referenceEnabled && transform.inside(screenX, y)) {
            transforming = true;
        }
        if (pixly.referenceImage != null && enable.inside(screenX, y)) {
            // Flips the enabled state and relabels the button, so it always offers the opposite
            // action.
            pixly.referenceEnabled = !pixly.referenceEnabled;
            enable.setText( pixly.referenceEnabled ? "禁用" : "启用" );
            return true;
        }

        if (ok2.inside(screenX, y)) {
            end();
            pixly.currentWorkspace = null;
            return true;
        }
        if (load.inside(screenX, y)) {
            // Opens an image file picker. A file that Pixmap cannot decode shows an error and
            // keeps the current reference unchanged.
            pixly.panels.add( new FileOpenDialog(pixly, "打开图像文件", new FileOpenDialog.FODCallback() {
                @Override
                public void triggerLoad(FileHandle file) {
                    Pixmap pixmap = null;
                    try {
                        pixmap = new Pixmap(file);
                    } catch (Exception e) {
                        Util.error("Unable to load image:\n" + e.getLocalizedMessage());
                        Gdx.app.error("Reference image Load Exception", e.toString() + " says: " + e.getMessage());
                    }

                    if (pixmap != null) {
                        loadNew(file.name(), pixmap);
                    }
                }

                @Override
                public void triggerCancel() {
                    // not required
                }
            }, false, Util.supportedImagesExtensions, Util.supportedImagesMimeTypes));

            return true;
        }

        return false;
    }

    /**
     * Replaces the reference with the decoded pixmap. The old texture is disposed first so GPU
     * memory is not leaked.
     */
    void loadNew(String name, Pixmap pixmap) {
        // dispose of the previous image
        if (pixly.referenceImage != null) {
            pixly.referenceImage.getTexture().dispose();
            pixly.referenceImage = null;
        }

        // create the region
        pixly.referenceImage = new TextureRegion(new Texture(pixmap), 0, pixmap.getHeight(), pixmap.getWidth(), -pixmap.getHeight());

        // find the scale
        float scale;
        // Fits the image inside the canvas and centres it on the other axis. For example, a
        // 200x100 image on a 64x64 canvas is wider, so scale is 64/200 = 0.32 and y is (64 - 32) *
        // 0.5 = 16.
        if ((float)pixmap.getWidth()/pixmap.getHeight() > (float)pixly.imageWidth/pixly.imageHeight) {
            // wider than the canvas: fit the width
            scale = (float)pixly.imageWidth/pixmap.getWidth();
            pixly.referencePos.set(0, (pixly.imageHeight - pixmap.getHeight()*scale) * 0.5f);
        } else {
            scale = (float)pixly.imageHeight/pixmap.getHeight();
            pixly.referencePos.set(pixly.imageWidth * 0.5f  - pixmap.getWidth()*0.5f*scale, 0);
        }
        // x holds the scale and y the rotation in degrees. A new image starts unrotated.
        pixly.referenceSR.set(scale, 0);

        Gdx.app.log("one", pixly.referencePos.toString());
        Gdx.app.log("two", pixly.referenceSR.toString());

        pixly.referenceName = name;
        // The pixel data now lives in the texture, so the CPU-side pixmap is freed.
        pixmap.dispose();
    }

    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (transforming) {
            // A lifted second finger drops back to translate-only mode.
            if (st1 != null) {
                if (pointer == st1.ID) {
                    st1 = null;

                    if (st0 != null) {
                        status = 0;
                    } else {
                        status = -1;
                    }
                }
            }
            if (st0 != null) {
                // When the first finger lifts, the second takes its place, so a remaining finger
                // keeps translating. A later second finger takes a fresh baseline in touchDown.
                if (pointer == st0.ID) {
                    // promote lower one
                    st0 = st1;
                    st1 = null;

                    if (st0 != null) {
                        status = 0;
                    } else {
                        status = -1;
                    }
                }
            }
        } else {
            if (vs1.touchUp(screenX, screenY, pointer, button)) {
                return true;
            }
        }

        return false;
    }

    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (transforming) {
            // Moves the image by how far the finger moved in world coordinates since the last
            // event, then stores the new world position for the next event.
            if (status == 0) { // only TRANSLATE
                if (st0 != null && pointer == st0.ID) {
                    st0.lastScreenPos.set((float)screenX, (float)screenY);
                    unproject.set(st0.lastScreenPos, 0);
                    pixly.camera.unproject(unproject);
                    pixly.referencePos.add(unproject.x - st0.lastPos.x, unproject.y - st0.lastPos.y);
                    unproject.set(st0.lastScreenPos, 0);
                    pixly.camera.unproject(unproject);
                    st0.lastPos.set(unproject.x, unproject.y);

                    return true;
                }
            } else if (status == 1) { // ROTATE, SCALE and TRANSLATE
                if (st0 != null && st1 != null && (pointer == st0.ID || pointer == st1.ID)) {
                    // Only the pointer that moved is updated; the other keeps its last world
                    // position.
                    if (st0.ID == pointer) {
                        st0.lastScreenPos.set((float)screenX, (float)screenY);
                        unproject.set(st0.lastScreenPos, 0);
                        pixly.camera.unproject(unproject);
                        st0.lastPos.set(unproject.x, unproject.y);
                    } else {
                        st1.lastScreenPos.set((float)screenX, (float)screenY);
                        unproject.set(st1.lastScreenPos, 0);
                        pixly.camera.unproject(unproject);
                        st1.lastPos.set(unproject.x, unproject.y);
                    }

                    // scale
                    float distance = st1.lastPos.dst(st0.lastPos);
                    // Scale is relative to the starting finger distance. For example, fingers
                    // moving from 100 apart to 150 apart multiply the start scale by 1.5.
                    float scale = distance/startDistance;

                    // rotate
                    float angle = MathUtils.atan2(st1.lastPos.y - st0.lastPos.y, st1.lastPos.x - st0.lastPos.x) * MathUtils.radiansToDegrees;
                    float diff = angle - startAngle;

                    // assignments
                    pixly.referenceSR.set(startSR);
                    pixly.referenceSR.x *= scale;
                    pixly.referenceSR.y += diff;

                    // snap the rotation to steps of 5 degrees
                    pixly.referenceSR.y = Math.round(pixly.referenceSR.y / 5) * 5;

                    // transform
                    tmp.set(st0.lastPos).add(st1.lastPos).scl(0.5f).sub(startCenter);
                    pixly.referencePos.set(startPos).add(tmp);
                }
            }
        } else {
            if (vs1.touchDragged(screenX, screenY, pointer))
                return true;
        }

        return false;
    }

    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    public boolean scrolled(float amountX, float amount) {
        if (transforming) {
            // Each scroll unit changes the scale by 0.01, so an amount of 3 adds 0.03. The scale
            // has no lower bound here.
            pixly.referenceSR.x += 0.01f * amount;
        } else {
            if (vs1.scrolled(amountX, amount))
                return true;
        }
        return false;
    }

    public void end() {
        pixly.miniView.setShowing(this.miniShowing);
    }

    public void start() {
        ok.setText("好");
        ok2.setText("好");
        load.setText("载入");
        enable.setText( pixly.referenceEnabled ? "禁用" : "启用" );
        transform.setText("Transform");
        transforming = false;

        // Saves whether the mini view was showing before hiding it, so end() can put it back.
        this.miniShowing = pixly.miniView.getShowing();
        pixly.miniView.setShowing(false);

        recalcSize();
    }

    /**
     * The drawn widgets follow the same rules as the touch checks. enable appears only with an
     * image, and transform only when that image is enabled.
     */
    public void draw(SpriteBatch batch, ShapeRenderer shape) {
        if (transforming) {
            batch.setProjectionMatrix(pixly.uicam.combined);
            batch.begin();
            batch.setColor(1,1,1,1);
            ok.draw(batch);

            FontUtil.drawSmallStrokedText(batch, FontUtil.dialogFont, Util.dp8, Gdx.graphics.getHeight() - Util.dp8, Util.duoLine, Color.BLACK, Color.WHITE, "使用一个手指移动\n两个手指缩放并旋转");
            batch.end();
        } else {
            batch.setProjectionMatrix(pixly.uicam.combined);
            batch.begin();
            FontUtil.drawSmallStrokedText(batch, FontUtil.dialogFont, Util.dp8, Gdx.graphics.getHeight() - Util.dp8, Util.duoLine, Color.BLACK, Color.WHITE, "当前加载参考:" + (pixly.referenceImage == null ? "无":pixly.referenceName));

            load.draw(batch);
            ok2.draw(batch);

            if (pixly.referenceImage != null) {
                enable.draw(batch);
                if (pixly.referenceEnabled)
                    transform.draw(batch);
            }
            batch.end();

            vs1.draw(batch, shape);
        }
    }

    public boolean isCustomHandlingInput() {
        // Reports true exactly while transform mode is on.
        return transforming;
    }
}
