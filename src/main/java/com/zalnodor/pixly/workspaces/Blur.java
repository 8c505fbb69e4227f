/*
 * An interactive blur workspace. A slider picks a radius from 1 to maxRadius, and a mode button
 * switches between Gaussian and box blur. Each change passes the work runnable to update, which
 * asks any unfinished run to cancel and resubmits work on the workspace working thread. work reads
 * the back buffer and writes its result into satBack, using satBack2 for the Gaussian horizontal
 * pass, and stays inside the selection mask when one exists. draw shows a loading animation while
 * the thread is busy and loads a finished result as the preview. OK reruns work on the loading
 * thread and writes the result into the back buffer, while cancel restores the back buffer; start
 * allocates the scratch pixmaps that end disposes.
 */
package com.zalnodor.pixly.workspaces;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.ui.SimpleButton;
import com.zalnodor.pixly.ui.VisualSlider;
import com.zalnodor.pixly.ui.Widget;

import java.util.concurrent.Future;

public class Blur extends Workspace {
    /**
     * The most recent preview task; null when none has been submitted or its result has already
     * been shown.
     */
    Future<?> future;

    /**
     * Image-sized scratch pixmaps created in start and disposed in end; satBack2 holds the
     * horizontal Gaussian pass and satBack holds the final result.
     */
    Pixmap satBack, satBack2;
    /**
     * false selects Gaussian blur, true selects box blur.
     */
    boolean box = false;

    /**
     * Recomputed in start as ceil((width + height) / 8); for example, a 64x64 image gives 16.
     */
    float maxRadius = 10f;

    Color transparent = new Color(0, 0, 0, 0);

    /**
     * Reused for every sample inside work, so only one run of work may be active at a time.
     */
    Color tmp = new Color(), result = new Color();
    Vector3 hsb = new Vector3();

    Runnable work = new Runnable() {
        @Override
        public void run() {
            int sx = 0, sy = 0, ex, ey;
            boolean selection = false;
            // The slider's 0..1 maps linearly onto 1..maxRadius; for example, progress 0.5 with
            // maxRadius 16 gives 8.5.
            float p = slider.progress * (maxRadius - 1) + 1;

            // With no selection the whole image is processed. With a selection only its bounding
            // box is processed, and both scratch buffers are first filled from the back buffer so
            // pixels outside the mask keep their original values.
            if (pixly.selection.isEmpty()) {
                ex = satBack.getWidth();
                ey = satBack.getHeight();
            } else {
                Rectangle b = pixly.selection.getBoundaries();
                sx = (int) b.x;
                sy = (int) b.y;
                ex = sx + (int) b.width;
                ey = sy + (int) b.height;
                selection = true;
                satBack.drawPixmap(pixly.getBackBuffer(), 0, 0);
                satBack2.drawPixmap(pixly.getBackBuffer(), 0, 0);
            }

            // This colour stands in for samples beyond the image edge when tiling is off:
            // transparent on a transparent layer, otherwise the secondary colour.
            Color sub;
            if (pixly.isTransparentLayer())
                sub = transparent;
            else
                sub = pixly.secondaryColor;

            if (!box) {
                // Sigma is a third of the radius, so the kernel reaches about three sigma; for
                // example, p = 6 gives sigma 2 and kernelSize 7.
                float h = p / 3;
                float sum = 0;

                // The kernel is one-sided: index 0 is the centre and indices 1 and up are applied
                // on both sides, so each pass uses 2 * kernelSize - 1 taps.
                int kernelSize = (int) Math.ceil(p) + 1;
                float[] kernel = new float[kernelSize];
                String kernelLog = "";

                for (int i = 0; i < kernelSize; i++) {
                    kernel[i] = gaussian(h, i);
                    kernelLog += "[" + i + "] = " + kernel[i] + "; ";
                    sum += kernel[i];
                }

                Gdx.app.log("kernel", kernelLog);
                Gdx.app.log("p", String.valueOf(p));
                Gdx.app.log("rho", String.valueOf(h));
                Gdx.app.log("sum", String.valueOf(sum));

                // This triggers at small radii. For example, p = 1 gives sigma 0.333, so kernel[0]
                // alone is about 1.197.
                if (sum > 1) {
                    Gdx.app.log("returning", "too big kernel");
                    // The result is then the unblurred image, not an empty one.
                    satBack.drawPixmap(pixly.getBackBuffer(), 0, 0);
                    return;
                }

                // horizontal blur

                for (int y = sy; y < ey; y++) {
                    for (int x = sx; x < ex; x++) {
                        if (selection && !pixly.selection.isPixelSet(x, y))
                            continue;

                        // The horizontal pass reads the back buffer and writes satBack2, so it
                        // never reads its own output.
                        tmp.set(pixly.getBackBuffer().getPixel(x, y));
                        tmp.mul(kernel[0]);
                        result.set(0, 0, 0, 0);
                        result.add(tmp);

                        for (int i = 1; i < kernelSize; i++) {
                            int ox = x + i;
                            // Samples to the right of the image either wrap around with modulo
                            // when tiling or take sub.
                            if (ox < pixly.imageWidth)
                                tmp.set(pixly.getBackBuffer().getPixel(ox, y));
                            else {
                                if(pixly.tileImage)
                                    tmp.set(pixly.getBackBuffer().getPixel(ox % pixly.imageWidth, y));
                                else
                                    tmp.set(sub);
                            }
                            tmp.mul(kernel[i]);

                            result.add(tmp);
                        }

                        for (int i = 1; i < kernelSize; i++) {
                            int ox = x - i;
                            if (ox >= 0)
                                tmp.set(pixly.getBackBuffer().getPixel(ox, y));
                            else {
                                if(pixly.tileImage)
                                    tmp.set(pixly.getBackBuffer().getPixel(ox + pixly.imageWidth, y));
                                else
                                    tmp.set(sub);
                            }
                            tmp.mul(kernel[i]);

                            result.add(tmp);
                        }

                        // The horizontal result goes into satBack2 and is the input to the
                        // vertical pass.
                        satBack2.drawPixel(x, y, Color.rgba8888(result));
                    }
                }

                // vertical blur

                for (int y = sy; y < ey; y++) {
                    for (int x = sx; x < ex; x++) {
                        if (selection && !pixly.selection.isPixelSet(x, y))
                            continue;

                        // The vertical pass reads satBack2 and writes satBack, which completes the
                        // separable blur.
                        tmp.set(satBack2.getPixel(x, y));
                        tmp.mul(kernel[0]);
                        result.set(0, 0, 0, 0);
                        result.add(tmp);

                        for (int i = 1; i < kernelSize; i++) {
                            int oy = y + i;
                            if (oy < pixly.imageHeight)
                                tmp.set(satBack2.getPixel(x, oy));
                            else {
                                if(pixly.tileImage)
                                    tmp.set(satBack2.getPixel(x, oy % pixly.imageHeight));
                                else
                                    tmp.set(sub);
                            }
                            tmp.mul(kernel[i]);

                            result.add(tmp);
                        }

                        for (int i = 1; i < kernelSize; i++) {
                            int oy = y - i;
                            if (oy >= 0)
                                tmp.set(satBack2.getPixel(x, oy));
                            else {
                                if(pixly.tileImage)
                                    tmp.set(satBack2.getPixel(x, oy + pixly.imageHeight));
                                else
                                    tmp.set(sub);
                            }
                            tmp.mul(kernel[i]);

                            result.add(tmp);
                        }

                        satBack.drawPixel(x, y, Color.rgba8888(result));
                    }
                }
            } else {
                // The radius is rounded; for example, p = 2.4 gives r = 2, a 5x5 window, and av =
                // 1/25.
                int r = Math.round(p);
                float av = 1f / (float) Math.pow(r * 2 + 1, 2);

                if (r <= 0)
                    return;

                for (int y = sy; y < ey; y++) {
                    for (int x = sx; x < ex; x++) {
                        if (selection && !pixly.selection.isPixelSet(x, y))
                            continue;

                        result.set(0, 0, 0, 0);

                        // Each of the (2r+1)² samples gets the same weight av.
                        for (int yy = -r; yy <= r; yy++) {
                            for (int xx = -r; xx <= r; xx++) {
                                int ox = x + xx;
                                // In-range samples are read directly and skip the edge handling
                                // below.
                                if (ox >= 0 && ox < pixly.imageWidth) {
                                    int oy = y + yy;
                                    if (oy >= 0 && oy < pixly.imageHeight) {
                                        tmp.set(pixly.getBackBuffer().getPixel(ox, oy));
                                        tmp.mul(av);
                                        result.add(tmp);
                                        continue;
                                    }
                                }

                                // Out-of-range box samples wrap when tiling and use sub
                                // otherwise.
                                if (pixly.tileImage)
                                    tmp.set(pixly.getBackBuffer().getPixel((ox + pixly.imageWidth) % pixly.imageWidth, (y + yy + pixly.imageHeight) % pixly.imageHeight));
                                else
                                    tmp.set(sub);
                                tmp.mul(av);
                                result.add(tmp);
                            }
                        }

                        satBack.drawPixel(x, y, Color.rgba8888(result));
                    }
                }
            }
        }
    };

    SimpleButton okButton, cancelButton, modeButton;
    VisualSlider slider;

    public Blur(final Pixly pixly) {
        super(pixly);

        // If the shader fails to compile, only an error is logged, and the slider still receives
        // the shader.
        ShaderProgram brightness = new ShaderProgram(Gdx.files.internal("data/hsb.vert"), Gdx.files
                .internal("data/brightness.frag"));
        if (!brightness.isCompiled())
            Gdx.app.error("明度着色器无法加载", brightness.getLog());

        okButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
        cancelButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
        modeButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);

        slider = add(new VisualSlider(brightness, 0, 0, 0), Widget.MIDDLE_PRIORITY);
        slider.callback = new VisualSlider.VSCallback() {
            Vector3 values = new Vector3(0, 0, 0);

            @Override
            public void valueChanged(float progress) {
                // Each slider change recomputes the preview.
                update();
            }

            @Override
            public void setShaderParams(ShaderProgram shader) {
                shader.setUniformf("u_origin", values);
            }

            @Override
            public String getFormattedValue(float progress) {
                // This reads slider.progress rather than the argument and rounds to one decimal;
                // for example, 8.46 is shown as "8.5px".
                float value = Math.round((slider.progress * (maxRadius - 1) + 1f) * 10f) / 10f;
                return String.valueOf(value) + "px";
            }

            @Override
            public boolean formatsValue() {
                return true;
            }
        };
    }

    @Override
    public void dispose() {
        // The scratch pixmaps are not freed here; end disposes them.
        slider.dispose();
    }

    @Override
    public void resume() {
        // The worker thread is recreated before update submits work to it.
        pixly.workspaceWorkingThread.create();

        update();
    }

    @Override
    public void recalcSize() {
        // OK sits at the top right and cancel sits dp8 to its left; mode sits at the bottom left
        // just above the slider, which spans the screen width minus dp8 on each side.
        okButton.setRect(Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi2, Gdx.graphics.getHeight() - Util.dp8 - Util.dp48,
                Util.dp48phi2, Util.dp48);
        cancelButton.setRect(Gdx.graphics.getWidth() - Util.dp8 * 2 - Util.dp48phi2 * 2, Gdx.graphics.getHeight() - Util.dp8 - Util
                .dp48, Util.dp48phi2, Util.dp48);
        modeButton.setRect(Util.dp8, Util.dp16 + Util.dp48, Util.dp48phi2, Util.dp48);

        slider.rect.x = Util.dp8;
        slider.rect.y = Util.dp8;
        slider.rect.width = Gdx.graphics.getWidth() - Util.dp16;

        // The slider's mesh is rebuilt after its rect changes.
        slider.recreateMesh();

        super.recalcSize();
    }

    @Override
    public boolean keyDown(int keycode) {
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
            cancel();
            return true;
        } else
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
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // The slider gets the touch first; the buttons below use the flipped y.
        if (slider.touchDown(screenX, screenY, pointer, button))
            return true;

        int y = Gdx.graphics.getHeight() - screenY;

        if (modeButton.inside(screenX, y)) {
            // Toggles the mode, updates the label and recomputes the preview.
            box ^= true;
            modeButton.setText(box ? "盒子" : "高斯模糊");
            update();
        } else if (cancelButton.inside(screenX, y)) {
            cancel();
            return true;
        } else if (okButton.inside(screenX, y)) {
            // The image is reset from the back buffer before the snapshot is registered, and
            // saveAndQuit then computes and stores the final result.
            pixly.read(pixly.getBackBuffer());
            pixly.mementoManager.registerSnapshot("模糊", pixly.atlases.get("MainMenu").get("blur"));
            saveAndQuit();
            return true;
        }

        return false;
    }

    public void cancel() {
        // Restores the unblurred image, closes the workspace and frees the buffers through end.
        pixly.read(pixly.getBackBuffer());
        pixly.currentWorkspace = null;
        end();
    }

    protected void update() {
        // An unfinished preview is asked to cancel, but future is replaced with the new task in
        // every case.
        if (future != null && !future.isDone() && !future.isCancelled())
            future.cancel(true);

        future = pixly.workspaceWorkingThread.submitTask(work);
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (slider.touchUp(screenX, screenY, pointer, button))
            return true;

        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (slider.touchDragged(screenX, screenY, pointer))
            return true;

        return false;
    }

    private float gaussian(float sigma, float y) {
        // The normal density function; for example, sigma 2 at y = 0 gives about 0.1995.
        return (float) ((1.0 / Math.sqrt(2 * Math.PI * sigma * sigma)) * Math.pow(Math
                .E, -(y * y / (2.0f * sigma * sigma))));
    }

    @Override
    public boolean scrolled(float amountX, float amount) {
        if (slider.scrolled(amountX, amount))
            return true;

        return false;
    }

    @Override
    public void draw(SpriteBatch batch, ShapeRenderer renderer) {
        // Reports whether the worker thread is still busy.
        boolean isWorking = pixly.workspaceWorkingThread.check();

        batch.begin();
        okButton.draw(batch);
        cancelButton.draw(batch);
        modeButton.draw(batch);

        if (isWorking) {
            // Requests another frame so the animation keeps playing while the work runs.
            Gdx.graphics.requestRendering();

            FontUtil.dialogFont.draw(batch, "少女工作中", Util.dp8 + 192 + Util.dp8, Gdx.graphics.getHeight() - FontUtil
                    .dialogFont.getLineHeight());

            // The frame advances every 0.1 s through 9 frames; for example, cumulativeTime 1.25
            // gives floor(12.5) % 9 = 3.
            int f = MathUtils.floor(pixly.workspaceWorkingThread.cumulativeTime / 0.1f) % 9;
            pixly.drawLoadingJump(f, Util.dp8, Gdx.graphics.getHeight() - 192 - Util.dp8, 192);
        } else {
            // A finished, uncancelled preview is loaded once, and future is cleared so it is not
            // loaded again.
            if (future != null && future.isDone() && !future.isCancelled()) {
                pixly.read(satBack);
                future = null;
                Gdx.graphics.requestRendering();
            }
        }

        batch.end();

        // Drawn after batch.end because the slider receives both the batch and the shape renderer
        // itself.
        slider.draw(batch, renderer);
    }

    @Override
    public void start() {
        pixly.workspaceWorkingThread.create();

        // The slider resets only when the maximum changes, so reopening on an image of the same
        // size keeps the last radius.
        float maxdim = (float) Math.ceil((pixly.imageHeight + pixly.imageWidth) * 0.125f);
        if (maxdim != maxRadius) {
            maxRadius = maxdim;
            slider.progress = 0;
        }

        satBack = new Pixmap(pixly.imageWidth, pixly.imageHeight, pixly.getBackBuffer().getFormat());
        // With no blending, drawPixel replaces the destination pixel, alpha included, instead of
        // mixing with it.
        satBack.setBlending(Pixmap.Blending.None);
        satBack2 = new Pixmap(pixly.imageWidth, pixly.imageHeight, pixly.getBackBuffer().getFormat());
        satBack2.setBlending(Pixmap.Blending.None);

        okButton.setText("好");
        cancelButton.setText("取消");
        modeButton.setText(box ? "盒子" : "高斯模糊");

        recalcSize();

        // The first preview is computed as soon as the buffers and layout are ready.
        update();
    }

    private void saveAndQuit() {
        // The loading thread waits for any pending preview and then runs the work itself, so
        // saving does not use the preview's result.
        final Future<?> pending = future;
        future = null;
        pixly.loadingThread.submitTask(new Runnable() {
            @Override
            public void run() {
                if (pending != null)
                    try {
                        pending.get();
                    } catch (Exception e) {
                        // The preview's outcome is not needed.
                    }
                work.run();

                // Loading the result, writing it and disposing the buffers happen back on the
                // application thread. Because future was cleared, end does not wait on it there.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Loads the final result and then writes it into the back buffer.
                        pixly.read(satBack);
                        pixly.write(pixly.getBackBuffer());
                        end();
                        pixly.currentWorkspace = null;
                    }
                });
            }
        });
    }

    @Override
    public void end() {
        // The scratch buffers are only disposed once the worker no longer uses them.
        if (future != null)
            try {
                future.get();
            } catch (Exception e) {
                // The preview's outcome is not needed.
            }
        satBack.dispose();
        satBack2.dispose();

        // The worker thread stops only after the buffers it wrote to are disposed.
        pixly.workspaceWorkingThread.terminate();
    }
}
