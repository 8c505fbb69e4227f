/*
 * Reduces the current layer to a chosen number of its most frequent colors and previews the result
 * live. start computes per-pixel LAB and alpha and builds a palette sorted by frequency. Each
 * slider or mode change calls update, which hands the shared work Runnable to a background thread;
 * work maps every pixel, or every selected pixel, to its nearest palette color in satBack, and
 * draw shows satBack once the job is done. OK reruns work on the loading thread and writes the
 * result, and cancel shows the back buffer again. start must run before update or work, because
 * both read table, precalcLAB and satBack.
 */
package com.zalnodor.pixly.workspaces;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.zalnodor.pixly.ColorUtil;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.ui.SimpleButton;
import com.zalnodor.pixly.ui.VisualSlider;
import com.zalnodor.pixly.ui.Widget;

import java.util.Comparator;
import java.util.concurrent.Future;

public class Posterize extends Workspace
{
    /**
     * Scratch color reused for each pixel in start; it is static, so all instances share it.
     */
    static final Color tmp = new Color();
    /**
     * Static scratch vectors written by both start and the TableEntry constructor during
     * conversion; their values are only meaningful right after a conversion.
     */
    private static final Vector3 LAB = new Vector3(), XYZ = new Vector3();
    /** 这主色，从最频繁到最不频繁。 */
    Array<TableEntry> table;
    
    /**
     * Four floats per pixel in row-major order: L, a, b, then alpha in 0..1; for a 10-pixel-wide
     * image, pixel (3,2) occupies indices (2*10+3)*4 = 92 to 95.
     */
    float[] precalcLAB;
    
    /**
     * Pending preview job; draw clears it once the job completes without being cancelled.
     */
    Future<?> future;
    
    VisualSlider slider;
    SimpleButton modeButton;
    SimpleButton okButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
    SimpleButton cancelButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
    /**
     * Image-sized output pixmap that work fills and that draw and saveAndQuit pass to pixly.read.
     */
    Pixmap satBack;
    
    /**
     * Settings of the last result work computed; -1 guarantees the first update submits a job.
     */
    int lastColorCount = -1;
    boolean lastPerceptually = false;
    /**
     * True matches in LAB space, false by squared RGB distance; toggled by the mode button.
     */
    boolean perceptually = true;
    
    /**
     * Runs on either worker thread; run is synchronized on this one Runnable, so the final run
     * from saveAndQuit waits for any preview still in progress.
     */
    Runnable work = new Runnable()
    {
        @Override
        public synchronized void run()
        {
            // Maps slider progress 0..1 onto 1..table.size colors, e.g. 9 palette entries at 0.5
            // give round(4 + 1) = 5.
            int colc = Math.round(slider.progress * (table.size - 1) + 1);
            // Near the slider's end every color is kept, so the back buffer is copied unchanged;
            // the last-settings fields are not updated on this path.
            if(slider.progress >= 0.995f)
            {
                satBack.drawPixmap(pixly.getBackBuffer(), 0, 0);
                return;
            }
            lastColorCount = colc;
            lastPerceptually = perceptually;
            
            int xs, ys, xe, ye;
            boolean selZone;
            // Without a selection the whole image is processed; otherwise only the selection's
            // bounding box is scanned.
            if(pixly.selection.isEmpty())
            {
                xs = 0;
                ys = 0;
                xe = satBack.getWidth();
                ye = satBack.getHeight();
                selZone = false;
            }
            else
            {
                Rectangle b = pixly.selection.getBoundaries();
                xs = (int) b.x;
                ys = (int) b.y;
                xe = xs + (int) b.width;
                ye = ys + (int) b.height;
                // Copying the back buffer first keeps the original pixels outside the selection,
                // since the loop below skips them.
                satBack.drawPixmap(pixly.getBackBuffer(), 0, 0);
                selZone = true;
            }
            
            for(int y = ys; y < ye; y++)
            {
                for(int x = xs; x < xe; x++)
                {
                    // The bounding box can include pixels outside an irregular selection, so each
                    // pixel is checked.
                    if(selZone && !pixly.selection.isPixelSet(x, y)) continue;
                    
                    final boolean perc = perceptually;
                    int r = 0, g = 0, b = 0;
                    float l = 0, a = 0, labB = 0;
                    if(perc)
                    {
                        // LAB values come from the start cache rather than being recomputed per
                        // run.
                        l = precalcLAB[(y * pixly.imageWidth + x) * 4 + 0];
                        a = precalcLAB[(y * pixly.imageWidth + x) * 4 + 1];
                        labB = precalcLAB[(y * pixly.imageWidth + x) * 4 + 2];
                    }
                    else
                    {
                        int rgba = pixly.getBackBuffer().getPixel(x, y);
                        // Pixels are RGBA8888, so red is the top byte and alpha the lowest.
                        r = (rgba & 0xff000000) >>> 24;
                        g = (rgba & 0x00ff0000) >>> 16;
                        b = (rgba & 0x0000ff00) >>> 8;
                    }
                    float smallest = Float.MAX_VALUE;
                    int index = -1;
                    // Only the first colc entries are tried, which after the sort in start are the
                    // most frequent colors; the first strict minimum wins ties.
                    for(int c = 0; c < colc; c++)
                    {
                        float d;
                        TableEntry entry = table.get(c);
                        if(perceptually)
                            d = ColorUtil.LABDifferenceSquared(l, a, labB, entry.l, entry.a, entry.b);
                        else
                            d = ColorUtil.RGBDifferenceSquaredInteger(r, g, b, entry.cR, entry.cG, entry.cB);
                        
                        if(d < smallest)
                        {
                            smallest = d;
                            index = c;
                        }
                    }
                    
                    // Keeps the palette entry's RGB but restores the pixel's own alpha, e.g. alpha
                    // 0.5 gives (int) 127.5 = 127 in the low byte.
                    satBack.drawPixel(x, y, (table.get(index).color & 0xffffff00) |
                            (int)(255.0f * precalcLAB[(y * pixly.imageWidth + x) * 4 + 3]));
                }
            }
        }
    };
    
    /**
     * One distinct opaque color with its channels and LAB coordinates cached so that distance
     * tests avoid per-pixel conversion.
     */
    private static class TableEntry
    {
        public int cR, cG, cB;
        public float l, a, b;
        public int color;
        public float frequency;
        
        /**
         * Unpacks the RGBA8888 channels and converts them to LAB through the shared static XYZ and
         * LAB vectors.
         */
        public TableEntry(int color, float frequency)
        {
            this.cR = (color & 0xff000000) >>> 24;
            this.cG = (color & 0x00ff0000) >>> 16;
            this.cB = (color & 0x0000ff00) >>> 8;
            ColorUtil.RGBtoXYZ(XYZ, cR / 255.0f, cG / 255.0f, cB / 255.0f);
            ColorUtil.XYZtoLAB(LAB, XYZ);
            
            l = LAB.x;
            a = LAB.y;
            b = LAB.z;
            
            this.color = color;
            this.frequency = frequency;
        }
        
        /**
         * Stores only the packed color and frequency; channels and LAB stay zero.
         */
        public TableEntry(int color, float frequency, boolean colorIsAbs)
        {
            this.color = color;
            this.frequency = frequency;
        }
    }
    
    public Posterize(Pixly pixly)
    {
        super(pixly);
        // A failed shader compile is only logged; construction continues with the uncompiled
        // program.
        ShaderProgram shriter = new ShaderProgram(
                Gdx.files.internal("data/hsb.vert"),
                Gdx.files.internal("data/brightness.frag"));
        
        if (!shriter.isCompiled()) Gdx.app.error("色调着色器无法加载", shriter.getLog());
        
        modeButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
        // Spans the screen width minus an 8 dp margin on each side, at the bottom-left.
        slider = add(new VisualSlider(shriter, Util.dp8, Util.dp8, Gdx.graphics.getWidth() - Util.dp16), Widget.MIDDLE_PRIORITY);
        slider.callback = new VisualSlider.VSCallback()
        {
	        Vector3 values = new Vector3(0.38f, 0.8f, 0.85f);
	        
	        @Override
	        public void valueChanged(float val)
	        {
	        	update();
	        }
	        
	        @Override
	        public void setShaderParams(ShaderProgram shader)
	        {
	        	shader.setUniformf("u_origin", values);
	        }
	        
	        @Override
	        public boolean formatsValue()
	        {
	        	return true;
	        }
	        
	        @Override
	        public String getFormattedValue(float val)
	        {
	        	// Uses the same mapping as work, so the label matches the count actually applied.
	        	return Math.round(val * (table.size - 1) + 1) + " colors";
	        }
	        
        };
        // Starts halfway, which update turns into about half of the distinct colors.
        slider.progress = 0.5f;
    }
    
    @Override
    public void recalcSize()
    {
        // Button rectangles use a bottom-up y axis: OK sits at the top right and Cancel to its
        // left.
        okButton.setRect(Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi2, Gdx.graphics.getHeight() - Util.dp8 - Util.dp48, Util.dp48phi2, Util.dp48);
        cancelButton.setRect(Gdx.graphics.getWidth() - Util.dp8 * 2 - Util.dp48phi2 * 2, Gdx.graphics.getHeight() - Util.dp8 - Util.dp48, Util.dp48phi2, Util.dp48);
        modeButton.setRect(Util.dp8, Util.dp16 + Util.dp48, Util.dp48phi3, Util.dp48);
        
        slider.rect.x = Util.dp8;
        slider.rect.y = Util.dp8;
        slider.rect.width = Gdx.graphics.getWidth() - Util.dp16;
        // The slider's mesh depends on its rectangle, so it is rebuilt after the resize.
        slider.recreateMesh();
        
        super.recalcSize();
    }
    
    @Override
    public boolean keyDown(int keycode)
    {
        switch (keycode)
        {
            case Keys.ESCAPE:
            case Keys.BACK:
                cancel();
                return true;
        }
        return false;
    }
    
    @Override
    public boolean keyUp(int keycode)
    {
        return false;
    }
    
    @Override
    public boolean keyTyped(char character)
    {
        return false;
    }
    
    @Override
    public boolean touchDown(int x, int y, int p, int b)
    {
        if (slider.touchDown(x, y, p, b)) return true;
        
        // Touch y is top-down, while button rectangles are bottom-up, so y is flipped before hit
        // tests.
        final float ty = Gdx.graphics.getHeight() - y;
        
        // Toggling only resubmits work through update; the checks below still run for the same
        // touch.
        if(modeButton.inside(x, ty))
        {
        	perceptually = !perceptually;
        	modeButton.setText(perceptually ? "自动感知" : "数量上");
        	update();
        }
        
        if(cancelButton.inside(x, ty))
        {
            cancel();
            return true;
        }
        
        if (okButton.inside(x, ty))
        {
            // The back buffer is read before the snapshot is registered; work never draws into the
            // back buffer, so it still holds the unreduced pixels here.
            pixly.read(pixly.getBackBuffer());
            pixly.mementoManager.registerSnapshot("颜色消减", pixly.atlases.get("MainMenu").get("posterize"));
            saveAndQuit();
            return true;
        }
        
        return false;
    }
    
    private void saveAndQuit()
    {
        // The preview is dropped because the final pass recomputes the result itself.
        if(future != null && !future.isDone() && !future.isCancelled())
        {
            future.cancel(true);
        }
        
        // The final pass runs on the loading thread; the GPU-side steps are then posted to the
        // render thread.
        pixly.loadingThread.submitTask(new Runnable()
        {
           public void run()
           {
               work.run();
               
                // pixly.read and write are called from the render thread, and end runs only after
                // satBack has been consumed.
                Gdx.app.postRunnable(new Runnable()
                {
                    public void run()
                    {
                        pixly.read(satBack);
                        pixly.write(pixly.getBackBuffer());
                        end();
                        pixly.currentWorkspace = null;
                    }
                });
                        
           } 
        });
    }
    
    public void cancel()
    {
        // Shows the back buffer, which work leaves unchanged, so the layer keeps its original
        // pixels.
        pixly.read(pixly.getBackBuffer());
        pixly.currentWorkspace = null;
        end();
    }
    
    protected void update()
    {
        // Same progress-to-count mapping as work and the slider label.
        final int colc = Math.round(slider.progress * (table.size - 1) + 1);
        
        // Skips resubmission when neither the count nor the mode changed since the last computed
        // result.
        if(colc == lastColorCount && perceptually == lastPerceptually) return;
        
        if(future != null && !future.isDone() && !future.isCancelled())
        {
            future.cancel(true);
        }
        
        // Only the newest job's future is kept; draw ignores cancelled ones.
        future = pixly.workspaceWorkingThread.submitTask(
           work
        );
    }
    
    @Override
    public boolean touchUp(int x, int y, int p, int b)
    {
        if (slider.touchUp(x, y, p, b)) return true;
        
        return false;
    }
    
    @Override
    public boolean touchDragged(int x, int y, int pointer)
    {
        if (slider.touchDragged(x, y, pointer)) return true;
        
        return false;
    }
    
    @Override
    public boolean mouseMoved(int x, int y)
    {
        return false;
    }
    
    @Override
    public boolean scrolled(float amountX, float amount)
    {
        if (slider.scrolled(amountX, amount)) return true;
        
        return false;
    }

    @Override
    public void draw(SpriteBatch batch, ShapeRenderer sr)
    {
    	// While the worker is busy, an animated loading indicator is drawn and frames keep being
    	// requested.
    	boolean th = pixly.workspaceWorkingThread.check();
    	
        batch.begin();
        
        okButton.draw(batch);
        cancelButton.draw(batch);
        modeButton.draw(batch);
        
        if (th)
        {
            FontUtil.dialogFont.draw(batch, "少女工作中", Util.dp8 + 192f + Util.dp8, Gdx.graphics.getHeight() - FontUtil.dialogFont.getLineHeight());
            // Cycles nine frames at one frame per 0.1 s, e.g. 1.25 s gives floor(12.5) % 9 = 3.
            pixly.drawLoadingJump(MathUtils.floor(pixly.workspaceWorkingThread.cumulativeTime / 0.1f) % 9, Util.dp8, Gdx.graphics.getHeight() - 192 - Util.dp8, 192f);
            Gdx.graphics.requestRendering();
        }
        else if (future != null && future.isDone() && !future.isCancelled())
        {
            // A finished, uncancelled preview is shown once, and the future is cleared so this
            // happens only once.
            pixly.read(satBack);
            future = null;
            Gdx.graphics.requestRendering();
        }
        
        batch.end();
        
        slider.draw(batch, sr);
    }

    @Override
    public void resume()
    {
    	// The worker thread is recreated; update submits a job only if the count or mode differs
    	// from the last result.
    	pixly.workspaceWorkingThread.create();
    	update();
    }
    
    @Override
    public void start()
    {
    	pixly.workspaceWorkingThread.create();
        // Matches the back buffer's size and format; blending is disabled so drawPixel replaces
        // pixels, alpha included.
        satBack = new Pixmap(pixly.imageWidth, pixly.imageHeight, pixly.getBackBuffer().getFormat());
        satBack.setBlending(Pixmap.Blending.None);
        okButton.setText("好");
        modeButton.setText(perceptually ? "自动感知" : "数量上");
        cancelButton.setText("取消");
        recalcSize();
        
        table = new Array<TableEntry>(32);
        // Holds four floats for every pixel; see the field for the layout.
        precalcLAB = new float[pixly.imageWidth * 4 * pixly.imageHeight];
        
        for(int y = 0; y < pixly.imageHeight; y++)
        {
            for(int x = 0; x < pixly.imageWidth; x++)
            {
                int rgb = pixly.getBackBuffer().getPixel(x, y);
                Color.rgba8888ToColor(tmp, rgb);
                
                ColorUtil.RGBtoXYZ(XYZ, tmp);
                ColorUtil.XYZtoLAB(LAB, XYZ);
                
                precalcLAB[(y * pixly.imageWidth + x) * 4 + 0] = LAB.x;
                precalcLAB[(y * pixly.imageWidth + x) * 4 + 1] = LAB.y;
                precalcLAB[(y * pixly.imageWidth + x) * 4 + 2] = LAB.z;
                precalcLAB[(y * pixly.imageWidth + x) * 4 + 3] = tmp.a;
                
                // Nearly transparent pixels still receive LAB values for mapping but do not add
                // palette colors.
                if(tmp.a <= 0.005) continue;
                
                // Forcing the alpha byte to 255 merges pixels that share RGB but differ in alpha
                // into one entry.
                int c = rgb | 0xff;
                boolean exists = false;
                int e = 0;
                // A linear search over the palette, so building it costs time proportional to
                // pixels times distinct colors.
                for(int s = table.size; e < s; e++)
                {
                    if(table.get(e).color == c)
                    {
                        exists = true;
                        table.get(e).frequency += tmp.a;
                        break;
                    }
                }
                if(!exists)
                {
                    table.add(new TableEntry(c, 1.0f));
                }
            }
        }
        
        // An empty palette leaves nothing to map to, so the workspace closes before any job is
        // submitted.
        if(table.size == 0)
        {
            pixly.basicToast.show("You cannot use posterize on an empty layer!", 4f);
            pixly.currentWorkspace = null;
            end();
            return;
        }
        
        table.sort(new Comparator<TableEntry>()
        {

            @Override
            public int compare(TableEntry o1, TableEntry o2)
            {
                // Casting the raw difference would turn a gap such as 0.3 into 0; signum keeps the
                // ordering descending by frequency, so the first colc entries are the commonest.
                return (int) Math.signum(o2.frequency - o1.frequency);
            }
            
        });
        update();
    }

    @Override
    public void end()
    {
        // The table and scratch buffer are only released once the worker no longer uses them.
        if (future != null)
            try {
                future.get();
            } catch (Exception e) {
                // The preview's outcome is not needed.
            }
        // Releases the per-session buffers; start rebuilds them, so the workspace can be reopened.
        table = null;
        precalcLAB = null;
        satBack.dispose();
        pixly.workspaceWorkingThread.terminate();
    }

    @Override
    public void dispose()
    {
    }
}
