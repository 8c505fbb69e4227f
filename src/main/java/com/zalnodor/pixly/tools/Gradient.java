/*
 * Draws a two-color linear gradient onto the pixel canvas. A press records the start point and, in
 * the banded modes, builds a 256-pixel palette strip that steps from the primary to the secondary
 * color. Each drag and the release move the end point and call draw, which renders a full-image
 * quad with one of two shaders into the tool buffer, then plots that buffer onto the texture at
 * the opacity captured on press. The gradient line goes to the shaders in texture-normalized
 * coordinates with y flipped, and the current dither pattern is bound alongside. While the button
 * is held, drawUI overlays the start-to-end guide.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.ui.Button;
import com.zalnodor.pixly.ui.VisualSlider;
import com.zalnodor.pixly.workspaces.OptionsWorkspace;

import java.nio.IntBuffer;

public class Gradient extends Tool {
    /**
     * Selects the shader: 无限 uses the unlimited one, and every other value uses the palette shader
     * with a strip of mode.amount bands. The options workspace is given this field's name as a
     * string.
     */
    public Mode mode = Mode._4;
    /**
     * Dither amount, sent to both shaders as u_dithering and set by the options slider, which
     * shows .6 as 60%.
     */
    public float ditherIntensity = .6f;

    /**
     * Set from press until release; drawUI draws the guide only while it is true.
     */
    boolean pressing = false;
    /**
     * Line endpoints in canvas pixel coordinates, plus the reciprocal texture size used to
     * normalize them; invSize is refreshed on every press.
     */
    Vector2 startPos = new Vector2(), endPos = new Vector2(), invSize = new Vector2();

    /**
     * tmpColor holds each palette entry while the strip is built; alphaMultiplier carries the
     * press-time opacity into plotToolToTex.
     */
    Color tmpColor = new Color(), alphaMultiplier = new Color();

    Pixly pixly;

    ShaderProgram gradientUnlimited, gradientLimited;
    /**
     * 256x1 strip sampled by the limited shader; posterizerBuffer is its pixmap copy, filled in
     * press and uploaded from there.
     */
    Texture posterizer;
    Pixmap posterizerBuffer;

    OptionsWorkspace optionsWorkspace;

    /**
     * A shader that fails to compile is only logged, so construction still completes and the
     * options workspace is built either way.
     */
    public Gradient(Pixly pixly) {
        this.pixly = pixly;

        icon = pixly.atlases.get("Toolbar").get("gradient");

        gradientUnlimited = new ShaderProgram(Gdx.files.internal("data/fullImage.vert"), Gdx.files.internal("data/gradientUnlimited.frag"));
        if (!gradientUnlimited.isCompiled())
            Gdx.app.error("gradientUnlimited", "Failed to compile shader:" + gradientUnlimited.getLog());

        gradientLimited = new ShaderProgram(Gdx.files.internal("data/fullImage.vert"), Gdx.files.internal("data/gradientLimited.frag"));
        if (!gradientLimited.isCompiled())
            Gdx.app.error("gradientLimited", "Failed to compile shader:" + gradientLimited.getLog());

        posterizer = new Texture(256, 1, Pixmap.Format.RGBA8888);
        posterizerBuffer = new Pixmap(256, 1, Pixmap.Format.RGBA8888);

        optionsWorkspace = new OptionsWorkspace(this.pixly, icon, getName());
        optionsWorkspace.registerEnum(this, "颜色限制", "mode");

        // The slider's shader comes from the color dialog's second color system, third parameter,
        // and setShaderParams fixes its u_off and u_origin uniforms for this slider.
        optionsWorkspace.registerVisualSlider(new VisualSlider.VSCallback() {
            @Override
            public void valueChanged(float v) {
                ditherIntensity = v;
            }

            @Override
            public void setShaderParams(ShaderProgram shader) {
                shader.setUniformf("u_off", 0.0f);
                shader.setUniformf("u_origin", 1.0f, 0.0f, 1.0f);
            }

            @Override
            public String getFormattedValue(float v) {
                // Rounds to a whole percent, e.g. 0.604 shows as 60%.
                return "抖动波纹量:" + Math.round(v * 100) + "%";
            }

            @Override
            public boolean formatsValue() {
                return true;
            }
        }, pixly.colorDialog.colorSystems[1].getParameters()[2].shader, new OptionsWorkspace.PercentageCallback() {
            @Override
            public float get() {
                return ditherIntensity;
            }
        });

        optionsWorkspace.registerButton("抖动波纹模式", "更改", new Button.Callback() {
            @Override
            public void trigger() {
                // The current workspace, if any, is ended before the brush workspace replaces it
                // and is started.
                if (Gradient.this.pixly.currentWorkspace != null) {
                    Gradient.this.pixly.currentWorkspace.end();
                }

                Gradient.this.pixly.currentWorkspace = Gradient.this.pixly.brushWorkspace;

                Gradient.this.pixly.currentWorkspace.start();
            }
        });
    }

    @Override
    public void dispose() {
        gradientUnlimited.dispose();
        gradientLimited.dispose();
        posterizer.dispose();
        posterizerBuffer.dispose();
    }

    @Override
    public void press(float x, float y, int button) {
        startPos.set(x, y);
        endPos.set(x, y);
        alphaMultiplier.set(1, 1, 1, pixly.getOpacity());
        invSize.set(1f / pixly.textureWidth, 1f / pixly.textureHeight);
        pressing = true;

        IntBuffer px;

        switch (mode) {
            case 无限:
                break;
            case _2:
            case _3:
            case _4:
            case _6:
            case _8:
            case _16:
                // build the posterized palette from primary to secondary color
                int amount = mode.amount;
                // Each relative put advances the int view by one pixel, so the loop fills pixels 0
                // to 254 and the put after it fills pixel 255.
                px = posterizerBuffer.getPixels().asIntBuffer();
                for (int i = 0; i < 255; i++) {
                    // Band index floor(i/255*amount) divided by amount-1 gives 0 for the first
                    // band and 1 for the last. With amount 4, i 0..63 gives 0, 64..127 gives 1/3,
                    // 128..191 gives 2/3 and 192..254 gives 1.
                    float lerp = (float) Math.floor(i / 255f * amount) / (amount - 1);
                    tmpColor.set(pixly.primaryColor).lerp(pixly.secondaryColor, lerp);
                    px.put(Color.rgba8888(tmpColor));
                }

                // The last pixel is set to the secondary color directly, matching the top band.
                px.put(Color.rgba8888(pixly.secondaryColor));

                // Uploads the filled strip so draw samples the palette built from the current
                // colors.
                posterizer.draw(posterizerBuffer, 0, 0);
                break;
        }
    }

    /**
     * Renders the whole gradient from startPos to endPos on every call; drag and release are its
     * only callers.
     */
    void draw() {
        // Uses the same threshold as changesMade, so a click without movement draws nothing.
        if(startPos.dst2(endPos) <= .000001d)
            return;

        pixly.toolBuffer.begin();
        switch (mode) {
            case 无限:
                gradientUnlimited.begin();
                gradientUnlimited.setUniformMatrix("u_projTrans", pixly.backCamera.combined);
                gradientUnlimited.setUniformf("u_offset", 0, 0);
                // Endpoints are scaled into 0..1, with y measured down from imageHeight. For
                // example, with a 64x64 image and texture, (16, 48) becomes (0.25, 0.25).
                gradientUnlimited.setUniformf("u_line", startPos.x * invSize.x, (pixly.imageHeight - startPos.y) * invSize.y,
                        endPos.x * invSize.x, (pixly.imageHeight - endPos.y) * invSize.y);

                gradientUnlimited.setUniformf("u_color1", pixly.primaryColor);
                gradientUnlimited.setUniformf("u_color2", pixly.secondaryColor);

                gradientUnlimited.setUniformf("u_dithering", ditherIntensity);
                gradientUnlimited.setUniformf("u_textureDither", 0.0f);
                gradientUnlimited.setUniformf("u_ditherUV", pixly.currentPattern.getU(), pixly.currentPattern.getV(), pixly.currentPattern.getU2(), pixly.currentPattern.getV2());
                // The pattern's atlas region and its size relative to the texture go to the
                // shader; a 4x4 region on a 64x64 texture gives a ratio of (0.0625, 0.0625).
                gradientUnlimited.setUniformf("u_ditherRatio", pixly.currentPattern.getRegionWidth() * invSize.x, pixly.currentPattern.getRegionHeight() * invSize.y);

                // In this mode the pattern sits on unit 0, matching the 0 given for
                // u_textureDither above.
                pixly.currentPattern.getTexture().bind(0);

                Pixly.fullImageMesh.render(gradientUnlimited, GL20.GL_TRIANGLES);

                gradientUnlimited.end();
                break;
            case _2:
            case _3:
            case _4:
            case _6:
            case _8:
            case _16:
                gradientLimited.begin();
                gradientLimited.setUniformMatrix("u_projTrans", pixly.backCamera.combined);
                gradientLimited.setUniformf("u_offset", 0, 0);
                gradientLimited.setUniformf("u_line", startPos.x * invSize.x, (pixly.imageHeight - startPos.y) * invSize.y,
                        endPos.x * invSize.x, (pixly.imageHeight - endPos.y) * invSize.y);

                gradientLimited.setUniformf("u_dithering", ditherIntensity);
                // The palette is sampled from unit 0 and the pattern from unit 1; the binds below
                // must use the same unit numbers.
                gradientLimited.setUniformi("u_texturePalette", 0);
                gradientLimited.setUniformi("u_textureDither", 1);
                gradientLimited.setUniformf("u_ditherUV", pixly.currentPattern.getU(), pixly.currentPattern.getV(), pixly.currentPattern.getU2(), pixly.currentPattern.getV2());
                gradientLimited.setUniformf("u_ditherRatio", pixly.currentPattern.getRegionWidth() * invSize.x, pixly.currentPattern.getRegionHeight() * invSize.y);

                posterizer.bind(0);
                pixly.currentPattern.getTexture().bind(1);
                // bind(1) leaves unit 1 active, so unit 0 is reactivated and later binds that use
                // the default unit don't replace the pattern.
                Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);

                Pixly.fullImageMesh.render(gradientLimited, GL20.GL_TRIANGLES);

                gradientLimited.end();
                break;
        }
        pixly.toolBuffer.end();

        pixly.read(pixly.getBackBuffer());

        Pixly.prepareBrush();
        // Opacity is applied only at this step, through the alpha of alphaMultiplier.
        pixly.plotToolToTex(alphaMultiplier);
    }

    @Override
    public void drag(float x, float y) {
        // Only the end point moves; the start stays at the press position.
        endPos.set(x, y);

        draw();
    }

    @Override
    public void release(float x, float y) {
        endPos.set(x, y);

        draw();

        // Cleared after the final draw so drawUI stops showing the guide.
        pressing = false;
    }

    @Override
    public void drawUI(SpriteBatch batch, ShapeRenderer shapeRenderer) {
        if(pressing){
            // The guide is drawn in canvas camera coordinates with half-pixel crosses at both
            // ends. Afterwards the UI camera's projection is restored for later UI drawing with
            // the same renderer.
            shapeRenderer.setProjectionMatrix(pixly.camera.combined);
            shapeRenderer.setColor(.9f, 1, .9f, .9f);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
            shapeRenderer.x(startPos.x, startPos.y, .5f);
            shapeRenderer.line(startPos, endPos);
            shapeRenderer.x(endPos.x, endPos.y, .5f);
            shapeRenderer.end();
            shapeRenderer.setProjectionMatrix(pixly.uicam.combined);
        }
    }

    @Override
    public void brushResizeShowOff(int brushWidth, int brushHeight, float circleSize) {

    }

    @Override
    public boolean changesMade() {
        // A click with no movement counts as no edit.
        return startPos.dst2(endPos) > .000001d;
    }

    @Override
    public boolean haveOptionsWorkspace() {
        return true;
    }

    @Override
    public Workspace getOptionsWorkspace() {
        return optionsWorkspace;
    }

    @Override
    public String getName() {
        return "梯度";
    }

    /**
     * toString returns the label shown in the options list, and amount is the band count. The
     * constant 无限 has amount -1 because press reads amount only in the banded cases.
     */
    public enum Mode {
        无限("无限"),
        _2("2", 2),
        _3("3", 3),
        _4("4", 4),
        _6("6", 6),
        _8("8", 8),
        _16("16", 16);

        String name;

        public int amount;

        Mode(String name) {
            this.name = name;

            amount = -1;
        }

        Mode(String name, int amount) {
            this.name = name;
            this.amount = amount;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
