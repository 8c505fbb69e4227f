/*
 * Builds a colour ramp from one base colour. The base comes from a colour chooser and is shown as
 * a row of strips. Each step adds hue, saturation and brightness offsets to the previous colour.
 * Each offset is interpolated from a start value (the first slider column) to an end value (the
 * second column) along a curve picked per channel with the ramp buttons. Any change to the
 * chooser, the count spinner, a slider or a curve calls update(), which rebuilds the generated
 * list and the slider scale bounds used by draw() and the slider labels. The save button lists
 * palettes so the ramp can become a new palette or be appended to an existing one.
 */
package com.zalnodor.pixly.workspaces;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.zalnodor.pixly.ColorDialog;
import com.zalnodor.pixly.ColorUtil;
import com.zalnodor.pixly.Palette;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.ui.ColorChooser;
import com.zalnodor.pixly.ui.QuickList;
import com.zalnodor.pixly.ui.SimpleButton;
import com.zalnodor.pixly.ui.Spinner;
import com.zalnodor.pixly.ui.VisualSlider;
import com.zalnodor.pixly.ui.Widget;

/**
 * Receives all input and drawing while it is the current workspace. start() must run before
 * drawing so that the base colour, the ramp and the layout are set.
 */
public class RampGenerator extends Workspace{

    ColorChooser color;
    SimpleButton bRamp, sRamp, hRamp,end, save;
    Spinner<Integer> amount;
    /**
     * Holds the ramp colours, excluding the base colour. update() clears it and fills it with
     * newly allocated Color objects, so earlier entries handed to palettes are not mutated later.
     */
    Array<Color> generated = new Array<Color>(true, 16);
    int brightnessIndex, saturationIndex, hueIndex;
    /**
     * Parallel to names: a channel's index selects both its curve and its button label, and
     * touchDown cycles the indices modulo this length (5).
     */
    Interpolation[] interpolators = {Interpolation.linear, Interpolation.exp5In, Interpolation.exp5Out, Interpolation.pow2In, Interpolation.pow2Out};
    String[] names = {"线性", "Exp-In", "Exp-Out", "Pow-In", "Pow-Out"};
    /**
     * Per-step scale bounds recomputed by update(); max* is positive headroom and min* is
     * negative. The brightness and saturation slider labels read them, so labels reflect the last
     * update().
     */
    float maxB, maxS, minB, minS;
    ShaderProgram shader;
    /**
     * The *1 sliders give the offset at the ramp's first step and the *2 sliders give it at the
     * last. Each pair sits on the row of the matching ramp button.
     */
    VisualSlider hueShift1,  brightnessShift1,  saturationShift1,  hueShift2,  brightnessShift2, saturationShift2;

    public RampGenerator(Pixly pixly) {
        super(pixly);

        // Any colour change rebuilds the ramp immediately; the begin and end editing events are
        // ignored.
        color = add(new ColorChooser(Util.dp8, Gdx.graphics.getHeight()-Util.dp8-Util.dp48, new ColorDialog.CDCallback() {
            @Override
            public void colorChanged(Color c) {
                update();
            }
            @Override
            public void endedEditing(Color c) {

            }
            @Override
            public void startedEditing() {

            }
        }, pixly), Widget.MIDDLE_PRIORITY);

        bRamp = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
        sRamp = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
        hRamp = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
        end = add(new SimpleButton("好"), Widget.MIDDLE_PRIORITY);
        save = add(new SimpleButton("保存"), Widget.MIDDLE_PRIORITY);

        Array<Integer> choices = new Array<Integer>(true, 8);
        // Offers ramp lengths 3 to 16, so update() never divides by zero in (count-1).
        for(int i = 3; i <= 16; i += 1) choices.add(i);
        amount = add(new Spinner<Integer>(pixly, choices, 7, 0, 0, 0), Widget.MIDDLE_PRIORITY);
        amount.callback = new Spinner.Callback<Integer>() {
            @Override
            public void onChange(Integer c, Integer v) {
                update();
            }
        };

        // One shader is shared by all six sliders and is released in dispose().
        shader = new ShaderProgram(Gdx.files.internal("data/hsb.vert"), Gdx.files.internal("data/brightness.frag"));
        if(!shader.isCompiled()) {
            Gdx.app.error("ColorMixer", "Failed to compile shader");
        }

        // Splits the space left of the button column into two equal slider columns with a dp4 gap
        // between them; recalcSize() repeats this once the buttons have their final rects.
        float width = (hRamp.getRect().x-Util.dp16)/2-Util.dp4;
        hueShift1 = add(new VisualSlider(shader, Util.dp8, hRamp.getRect().y, width), Widget.MIDDLE_PRIORITY);
        // A progress of 0.5 maps to 0 in the v*2-1 mapping, so the start offsets begin neutral.
        hueShift1.progress = .5f;
        brightnessShift1 = add(new VisualSlider(shader, Util.dp8, bRamp.getRect().y, width), Widget.MIDDLE_PRIORITY);
        brightnessShift1.progress = .5f;
        saturationShift1 = add(new VisualSlider(shader, Util.dp8, sRamp.getRect().y, width), Widget.MIDDLE_PRIORITY);
        saturationShift1.progress = .5f;

        hueShift2 = add(new VisualSlider(shader, Util.dp8+width+Util.dp4, hRamp.getRect().y, width), Widget.MIDDLE_PRIORITY);
        // 0.65 maps to 0.3 of the range; for hue that is 0.3*30 = 9 degrees at the ramp's end.
        hueShift2.progress = .65f;
        brightnessShift2 = add(new VisualSlider(shader, Util.dp8+width+Util.dp4, bRamp.getRect().y, width), Widget.MIDDLE_PRIORITY);
        brightnessShift2.progress = .65f;
        saturationShift2 = add(new VisualSlider(shader, Util.dp8+width+Util.dp4, sRamp.getRect().y, width), Widget.MIDDLE_PRIORITY);
        saturationShift2.progress = .65f;

        hueShift2.callback = hueShift1.callback = new VisualSlider.VSCallback() {
            @Override public void valueChanged(float newValue) {
                update();
            }
            @Override
            public String getFormattedValue(float v) {
                // Maps progress 0..1 to -30..+30 degrees, e.g. 0.65 gives round(0.3*30) = 9°.
                return Math.round((v*2-1)*30)+"°";
            }
            @Override
            public boolean formatsValue() {
                return true;
            }
            @Override
            public void setShaderParams(ShaderProgram s) {

            }
        };
        brightnessShift2.callback = brightnessShift1.callback = new VisualSlider.VSCallback() {
            @Override public void valueChanged(float newValue) {
                update();
            }
            @Override
            public String getFormattedValue(float v) {
                // Below the midpoint it scales by minB (negative), above it by maxB, so the label
                // shows the actual per-step percentage update() will use.
                return v*2-1<0 ? Math.round(Math.abs(v*2-1)*minB*100)+"%" : Math.round(maxB*(v*2-1)*100)+"%";
            }
            @Override
            public boolean formatsValue() {
                return true;
            }
            @Override
            public void setShaderParams(ShaderProgram s) {

            }
        };
        saturationShift2.callback = saturationShift1.callback = new VisualSlider.VSCallback() {
            @Override public void valueChanged(float newValue) {
                update();
            }
            @Override
            public String getFormattedValue(float v) {
                return v*2-1<0 ? Math.round(Math.abs(v*2-1)*minS*100)+"%" : Math.round(maxS*(v*2-1)*100)+"%";
            }
            @Override
            public boolean formatsValue() {
                return true;
            }
            @Override
            public void setShaderParams(ShaderProgram s) {

            }
        };
    }

    public void dispose() {
        shader.dispose();
    }

    /**
     * Reports custom input handling while the colour dialog's colorEditing is -3 or the chooser is
     * picking.
     */
    public boolean isCustomHandlingInput() {
        return pixly.colorDialog.colorEditing==-3 || color.picking >= 0;
    }

    /**
     * The list's items are filled by updatePaletteListItems() just before each showing; item 0
     * creates a palette and item k maps to palette k-1+SYSTEM_PALLETES.
     */
    QuickList paletteList = new QuickList(pixly, new String[]{  }, new QuickList.QuickListCallback() {
        @Override
        public void triggerChoose(int k) {
            // -1 means nothing was chosen.
            if(k==-1) return;
            if(k==0) {
                Gdx.input.getTextInput(new Input.TextInputListener() {
                    @Override
                    public void input(String text) {
                        // The new palette is the base colour followed by the ramp; the base is
                        // copied because the chooser keeps mutating its own Color.
                        Color[] clrs = new Color[generated.size+1];
                        clrs[0] = new Color(color.color);
                        for(int i = 1; i < clrs.length; i++)
                            clrs[i] = generated.get(i-1);
                        pixly.createOwnPalette(text, true, clrs);
                    }
                    @Override public void canceled() { }
                }, Util.getString("ColorDialog.CreatePaletteButton"), Util.getString("ColorDialog.Name"), "");
            } else {
                // Undoes the +1 shift of the create entry and skips the system palettes, mirroring
                // updatePaletteListItems().
                k = k-1;
                Palette p = pixly.palettes.get(k+Pixly.SYSTEM_PALLETES);
                for(int i = 0; i < generated.size; i++) {
                    // Stops at the first colour that does not fit, so a partly filled palette
                    // keeps the colours added before it.
                    if(!p.spaceAvailable()) { pixly.basicToast.show("Some colors couldn't be added because the palette is already full.", 2.5f); return; }
                    p.addColor(generated.get(i));
                }
                pixly.basicToast.show("色彩成功添加到 '"+p.name+"' .", 2.5f);
            }
        }
    }, 0,0,-1);

    public void updatePaletteListItems() {
        // One slot per user palette plus the create entry; e.g. a user palette at index
        // SYSTEM_PALLETES lands in slot 1.
        String[] items = new String[pixly.palettes.size-Pixly.SYSTEM_PALLETES+1];
        for(int i = Pixly.SYSTEM_PALLETES; i < pixly.palettes.size; i++)
            items[i-Pixly.SYSTEM_PALLETES+1] = pixly.palettes.get(i).name;
        items[0] = Util.getString("ColorDialog.Create");
        paletteList.items = items;
        paletteList.invert = true;
    }

    public void recalcSize() {
        color.rect.y = Gdx.graphics.getHeight()-Util.dp8-Util.dp48;
        // Stacks the three ramp buttons in the right column from the bottom: brightness,
        // saturation, then hue, each one dp48+dp8 above the last.
        bRamp.setRect(Gdx.graphics.getWidth()-Util.dp48phi2-Util.dp8, Util.dp8, Util.dp48phi2, Util.dp48);
        sRamp.setRect(Gdx.graphics.getWidth()-Util.dp48phi2-Util.dp8, Util.dp8+(Util.dp48+Util.dp8)*1, Util.dp48phi2, Util.dp48);
        hRamp.setRect(Gdx.graphics.getWidth()-Util.dp48phi2-Util.dp8, Util.dp8+(Util.dp48+Util.dp8)*2, Util.dp48phi2, Util.dp48);
        end.setRect(Gdx.graphics.getWidth()-Util.dp48phi2-Util.dp8, Gdx.graphics.getHeight()-Util.dp8-Util.dp48, Util.dp48phi2, Util.dp48);
        save.setRect(Gdx.graphics.getWidth()-Util.dp48phi2*2-Util.dp8*2, Gdx.graphics.getHeight()-Util.dp8-Util.dp48, Util.dp48phi2, Util.dp48);
        // The spinner sits at the top, dp16+dp48phi2 from the left.
        amount.setBounds(Util.dp16+Util.dp48phi2, Gdx.graphics.getHeight()-Util.dp8-Util.dp48, Util.dp48phi2);
        amount.recalcSize();
        // The same column width as in the constructor, now based on hRamp's updated x.
        float width = (hRamp.getRect().x-Util.dp16)/2-Util.dp4;
        hueShift1.rect.x = Util.dp8;
        hueShift1.rect.y = hRamp.getRect().y;
        hueShift1.rect.width = width;
        // Each slider rebuilds its mesh after its rect changes.
        hueShift1.recreateMesh();
        brightnessShift1.rect.x = Util.dp8;
        brightnessShift1.rect.y = bRamp.getRect().y;
        brightnessShift1.rect.width = width;
        brightnessShift1.recreateMesh();
        saturationShift1.rect.x = Util.dp8;
        saturationShift1.rect.y = sRamp.getRect().y;
        saturationShift1.rect.width = width;
        saturationShift1.recreateMesh();

        hueShift2.rect.x = Util.dp8+width+Util.dp4;
        hueShift2.rect.y = hRamp.getRect().y;
        hueShift2.rect.width = width;
        hueShift2.recreateMesh();
        brightnessShift2.rect.x = Util.dp8+width+Util.dp4;
        brightnessShift2.rect.y = bRamp.getRect().y;
        brightnessShift2.rect.width = width;
        brightnessShift2.recreateMesh();
        saturationShift2.rect.x = Util.dp8+width+Util.dp4;
        saturationShift2.rect.y = sRamp.getRect().y;
        saturationShift2.rect.width = width;
        saturationShift2.recreateMesh();
        super.recalcSize();
    }

    @Override
    public boolean mouseMoved(int x, int y) {
        return false;
    }

    @Override
    public boolean keyDown(int k) {
        // BACK leaves the workspace just like the end button.
        if(k == Input.Keys.BACK) { end(); return true; }
        return false;
    }
    @Override
    public boolean keyUp(int k) {
        return false;
    }
    @Override
    public boolean keyTyped(char c) {
        return false;
    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        // While the chooser is picking, it alone gets the touch, even when it declines it.
        if(color.picking>=0) {
            if(color.touchDown(x, y, pointer, button)) return true;
            else return false;
        }
        // Buttons are hit-tested in bottom-up coordinates; widgets get the raw screen y
        float flippedY = Gdx.graphics.getHeight()-y;
        if(color.touchDown(x, y, pointer, button)) return true;
        else if(hRamp.inside(x,flippedY)) {
            // Cycles this channel's curve 0..4 and regenerates the ramp so the new curve and label
            // show at once.
            hueIndex = (hueIndex+1)%interpolators.length;
            update();
            return true;
        } else if(sRamp.inside(x,flippedY)) {
            saturationIndex = (saturationIndex+1)%interpolators.length;
            update();
            return true;
        } else if(bRamp.inside(x,flippedY)) {
            brightnessIndex = (brightnessIndex+1)%interpolators.length;
            update();
            return true;
        } else if(amount.touchDown(x, y, pointer, button)) {
            return true;
        } else if(end.inside(x, flippedY)) {
            end();
            return true;
        } else if(save.inside(x, flippedY)) {
            // Refreshes items before showing, so palettes added or renamed since the last showing
            // appear.
            updatePaletteListItems();
            paletteList.quickShow(x, flippedY);
            return true;
        } else if(hueShift1.touchDown(x, y, pointer, button)) {
            return true;
        } else if(brightnessShift1.touchDown(x, y, pointer, button)) {
            return true;
        } else if(saturationShift1.touchDown(x, y, pointer, button)) {
            return true;
        } else if(hueShift2.touchDown(x, y, pointer, button)) {
            return true;
        } else if(brightnessShift2.touchDown(x, y, pointer, button)) {
            return true;
        } else if(saturationShift2.touchDown(x, y, pointer, button)) {
            return true;
        }
        return false;
    }
    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        // Release, drag and scroll follow the same order as touchDown, minus the plain buttons,
        // which act only on touch down.
        if(color.picking>=0) {
            if(color.touchUp(screenX, screenY, pointer, button)) return true;
            else return false;
        }
        else if(color.touchUp(screenX, screenY, pointer, button)) return true;
        else if(amount.touchUp(screenX, screenY, pointer, button)) return true;
        else if(hueShift1.touchUp(screenX, screenY, pointer, button)) return true;
        else if(brightnessShift1.touchUp(screenX, screenY, pointer, button)) return true;
        else if(saturationShift1.touchUp(screenX, screenY, pointer, button)) return true;
        else if(hueShift2.touchUp(screenX, screenY, pointer, button)) return true;
        else if(brightnessShift2.touchUp(screenX, screenY, pointer, button)) return true;
        else if(saturationShift2.touchUp(screenX, screenY, pointer, button)) return true;
        return false;
    }
    @Override
    public boolean touchDragged(int x, int y, int pointer) {
        if(color.picking>=0) {
            if(color.touchDragged(x, y, pointer)) return true;
            else return false;
        } else if(color.touchDragged(x, y, pointer)) return true;
        else if(amount.touchDragged(x, y, pointer)) return true;
        else if(hueShift1.touchDragged(x, y, pointer)) return true;
        else if(brightnessShift1.touchDragged(x, y, pointer)) return true;
        else if(saturationShift1.touchDragged(x, y, pointer)) return true;
        else if(hueShift2.touchDragged(x, y, pointer)) return true;
        else if(brightnessShift2.touchDragged(x, y, pointer)) return true;
        else if(saturationShift2.touchDragged(x, y, pointer)) return true;
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amount) {
        if(color.picking>=0) {
            if(color.scrolled(amountX, amount)) return true;
            else return false;
        } else if(color.scrolled(amountX, amount)) return true;
        else if(this.amount.scrolled(amountX, amount)) return true;
        else if(hueShift1.scrolled(amountX, amount)) return true;
        else if(brightnessShift1.scrolled(amountX, amount)) return true;
        else if(saturationShift1.scrolled(amountX, amount)) return true;
        else if(hueShift2.scrolled(amountX, amount)) return true;
        else if(brightnessShift2.scrolled(amountX, amount)) return true;
        else if(saturationShift2.scrolled(amountX, amount)) return true;
        return false;
    }

    /**
     * Converts the base colour to HSB, derives the slider scale bounds, refreshes the curve
     * labels, then walks the ramp, adding each step's interpolated offsets to the previous colour.
     */
    private void update() {
        Vector3 hsb = new Vector3();
        ColorUtil.RGBtoHSB(hsb, color.color);
        float offsetSaturation = 0;
        float offsetBrightness = 0;
        // Sums each curve over the ramp's sample points; e.g. linear with 3 colours samples 0, 0.5
        // and 1 for a sum of 1.5.
        for(int i= 0; i < amount.choosen; i++) {
            offsetSaturation += interpolators[saturationIndex].apply((float)(i)/(amount.choosen-1));
            offsetBrightness += interpolators[brightnessIndex].apply((float)(i)/(amount.choosen-1));
        }
        // Headroom times 1.5, spread over the curve sum. For saturation 0.4, linear and 3 colours:
        // maxS = 0.6*1.5/1.5 = 0.6 and minS = -0.4*1.5/1.5 = -0.4.
        maxS = (1f-hsb.y)*1.5f/offsetSaturation;
        maxB = (1f-hsb.z)*1.5f/offsetBrightness;
        minS = -(hsb.y)*1.5f/offsetSaturation;
        minB = -(hsb.z)*1.5f/offsetBrightness;
        generated.clear();
        hRamp.setText(names[hueIndex]);
        sRamp.setText(names[saturationIndex]);
        bRamp.setText(names[brightnessIndex]);

        generated.clear();
        // Generate ramp
        float hue1 = (hueShift1.progress*2-1)*30;
        float offsetSaturation1 = saturationShift1.progress*2-1 < 0.f ? (Math.abs(saturationShift1.progress*2-1))*minS*100f : maxS*(saturationShift1.progress*2-1)*100f;
        float offsetBrightness1 = brightnessShift1.progress*2-1 < 0.f ? (Math.abs(brightnessShift1.progress*2-1))*minB*100f : maxB*(brightnessShift1.progress*2-1)*100f;
        float hue2 = (hueShift2.progress*2-1)*30;
        float offsetSaturation2 = saturationShift2.progress*2-1 < 0.f ? (Math.abs(saturationShift2.progress*2-1))*minS*100f : maxS*(saturationShift2.progress*2-1)*100f;
        float offsetBrightness2 = brightnessShift2.progress*2-1 < 0.f ? (Math.abs(brightnessShift2.progress*2-1))*minB*100f : maxB*(brightnessShift2.progress*2-1)*100f;

        for(int i = 0; i < amount.choosen; i++) {
            // Runs from 0 at the first colour to 1 at the last, selecting between the start and
            // end offsets through the channel's curve.
            float prog = (float)(i)/(amount.choosen-1);
            Color c = new Color();
            // Hue is not clamped here; only saturation and brightness are limited to 0..100.
            float nh = hsb.x*360+interpolators[hueIndex].apply(hue1, hue2, prog);
            float ns = hsb.y*100+interpolators[saturationIndex].apply(offsetSaturation1, offsetSaturation2, prog);
            float nb = hsb.z*100+interpolators[brightnessIndex].apply(offsetBrightness1, offsetBrightness2, prog);
            // Clamping keeps the accumulated value in range even though 1.5 times the headroom can
            // overshoot.
            ns = Math.max(0, Math.min(100, ns));
            nb = Math.max(0, Math.min(100, nb));
            ColorUtil.HSBtoRGB(c, nh, ns, nb);
            // Feeds this colour back as the base for the next step, so offsets accumulate along
            // the ramp rather than being applied to the original colour.
            hsb.set(nh/360, ns/100, nb/100);
            generated.add(c);
        }
    }

    @Override
    public void start() {
        // Seeds the chooser with the primary colour and builds the ramp before layout.
        color.color.set(pixly.primaryColor);
        update();
        // Remembers whether the mini view was showing so end() can restore it after hiding it
        // here.
        miniState = pixly.miniView.getShowing();
        pixly.miniView.setShowing(false);
        recalcSize();
    }
    boolean miniState;
    @Override
    public void end() {
        // Restores the saved mini view state and clears the current workspace.
        pixly.miniView.setShowing(miniState);
        pixly.currentWorkspace = null;
    }

    @Override
    public void draw(SpriteBatch batch, ShapeRenderer shapeRenderer) {
        // When colorEditing is -3, only the colour dialog is drawn.
        if(pixly.colorDialog.colorEditing==-3) {
            pixly.colorDialog.draw(batch, shapeRenderer);
            return;
        }
        color.draw(batch, shapeRenderer);
        // While picking, only the chooser is drawn, matching the input routing.
        if(color.picking>=0) return;
        hueShift1.draw(batch, shapeRenderer);
        brightnessShift1.draw(batch, shapeRenderer);
        saturationShift1.draw(batch, shapeRenderer);

        hueShift2.draw(batch, shapeRenderer);
        brightnessShift2.draw(batch, shapeRenderer);
        saturationShift2.draw(batch, shapeRenderer);

        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        // Splits the screen width minus the dp8 margins evenly among the ramp colours.
        float width = (Gdx.graphics.getWidth()-Util.dp16)/(float)generated.size;
        // The strips fill the vertical band from dp8 above the hue row up to dp8 below the
        // chooser.
        float y2 = hRamp.getRect().y+hRamp.getRect().height+Util.dp8, h = (color.rect.y-Util.dp8)-y2;
        for(int i = 0; i < generated.size; i++) {
            shapeRenderer.setColor(generated.get(i));
            shapeRenderer.rect(Util.dp8+i*width, y2, width, h);
        }
        shapeRenderer.end();

        // The shape pass ends before the sprite batch starts, so the two renderers are never
        // active together.
        batch.begin();
        end.draw(batch);
        save.draw(batch);
        hRamp.draw(batch);
        sRamp.draw(batch);
        bRamp.draw(batch);
        batch.end();
        amount.draw(shapeRenderer, batch);
    }

}
