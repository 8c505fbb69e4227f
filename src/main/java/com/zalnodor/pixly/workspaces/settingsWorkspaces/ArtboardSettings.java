/*
 * Builds the artboard settings screen the first time it is shown. It registers toggles, a color,
 * selectors and a visual slider that edit pixly.settings fields named by string keys. Zoom-limit
 * and pixel-aspect edits share one Runnable that calls pixly.updateZoom. The slider turns a 0..1
 * position into a power-of-two grid scale and labels it with the nearest preset name. OK writes
 * the background color, pixel aspect and mini-move flag to preferences and flushes them.
 */
package com.zalnodor.pixly.workspaces.settingsWorkspaces;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.zalnodor.pixly.NamedValue;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.ui.VisualSlider;
import com.zalnodor.pixly.workspaces.OptionsWorkspace;

public class ArtboardSettings extends BaseSettingsWorkspaceProxy {

    /**
     * Each entry is a width:height pixel shape for the pixelAR selector. The PAL and NTSC entries
     * keep y at 1 and put the fraction in x, so 12:11 becomes (about 1.0909, 1).
     */
    private final NamedValue[] allowedRatios = new NamedValue[] {
            new NamedValue<Vector2>("1:1", new Vector2(1, 1)),
            new NamedValue<Vector2>("1:2", new Vector2(1, 2)),
            new NamedValue<Vector2>("2:1", new Vector2(2, 1)),
            new NamedValue<Vector2>("2:2", new Vector2(2, 2)),
            new NamedValue<Vector2>("Square PAL 12:11", new Vector2(12f/11f, 1)),
            new NamedValue<Vector2>("Tall PAL 16:11", new Vector2(16f/11f, 1)),
            new NamedValue<Vector2>("Square NTSC 10:11", new Vector2(10f/11f, 1)),
            new NamedValue<Vector2>("Tall NTSC 40:33", new Vector2(40f/33f, 1)),
    };
    private final NamedValue[] thicknesses = new NamedValue[] {
            new NamedValue<Float>("超薄", 0.25f),
            new NamedValue<Float>("薄", 0.5f),
            new NamedValue<Float>("正常", 1f),
            new NamedValue<Float>("厚", 2f),
            new NamedValue<Float>("较厚", 4f),
            new NamedValue<Float>("超厚", 8f),
    };
    /**
     * The selector can set 0.1, which is below the slider's floor of 2^-2.25 (about 0.21).
     * log2(0.1) + 2.25 is about -1.07, so the slider's percentage is clamped to 0 and shows its
     * minimum.
     */
    private final NamedValue[] sizes = new NamedValue[] {
            new NamedValue<Float>("超小号", 0.1f),
            new NamedValue<Float>("较小号", 0.25f),
            new NamedValue<Float>("小号", 0.5f),
            new NamedValue<Float>("正常", 1f),
            new NamedValue<Float>("大", 2f),
            new NamedValue<Float>("更大", 4f),
            new NamedValue<Float>("超大", 8f),
    };


    public ArtboardSettings(Pixly pixly) {
        super(pixly);
    }


    /**
     * This field is initialized in the constructor, before show can call constructOptionWorkspace,
     * so it is never null when it is registered below. It reads the inherited pixly field.
     */
    private final Runnable updateZoom = new Runnable() {
        @Override public void run() {
            pixly.updateZoom();
        }
    };

    @Override
    protected void constructOptionWorkspace(final Pixly pixly) {
        ow = new OptionsWorkspace(pixly, null, "画板设置");

        ow.registerBoolean(pixly.settings, "绘制的同时移动预览窗口", "miniMovesOnDraw");

        // registerBoolean returns a handle that setEditCallbackFor uses to attach a callback to
        // this entry.
        int tmpZoom = ow.registerBoolean(pixly.settings, "禁用缩放限制(实验性)", "disableZoomLimits");
        ow.setEditCallbackFor(tmpZoom, updateZoom);

        ow.registerColor(pixly.settings, "画板背景颜色", "backgroundColor");

        ow.registerBoolean(pixly.settings, "绘制边界", "drawFrame");
        // Both this selector and the slider below write transparentGridScale. The slider reads the
        // current value back through the PercentageCallback.
        ow.registerSelector(pixly.settings, "透明网格尺寸", "transparentGridScale", sizes);
        ow.registerVisualSlider(new VisualSlider.VSCallback() {
            // base-2 exponent range the slider maps onto
            private final float offsetMin = -2.25f;
            private final float offsetMax = 3.5f;
            private final String[] sizeNames = new String[] { "较小号", "小号", "正常", "大", "更大", "超大"};
            private final float[] sizeLevels = new float[] { 0.25f, 0.5f, 1f, 2f, 4f, 8f };

            @Override
            public void valueChanged(float value) {
                pixly.settings.transparentGridScale = calcValue(value);
            }

            private float calcValue(float value) {
                // Position 0 gives 2^-2.25 (about 0.21), 0.5 gives 2^0.625 (about 1.54), and 1
                // gives 2^3.5 (about 11.31).
                return (float) Math.pow(2.0, MathUtils.lerp(offsetMin, offsetMax, value));
            }

            @Override
            public boolean formatsValue() {
                return true;
            }

            @Override
            public String getFormattedValue(float value) {
                value = calcValue(value);
                int best = 0;
                float min = Float.MAX_VALUE;

                for (int i = 0; i < sizeLevels.length; i++) {
                    float diff = Math.abs(sizeLevels[i] - value);

                    // Because of <=, ties go to the later, larger level. For example, 0.75 is 0.25
                    // away from both 0.5 and 1, so it gets the 1 entry's name.
                    if (diff <= min) {
                        best = i;
                        min = diff;
                    }
                }

                return sizeNames[best];
            }

            @Override
            public void setShaderParams(ShaderProgram shader) {
            }
        }, pixly.colorDialog.shader, new OptionsWorkspace.PercentageCallback() {
            @Override
            public float get() {
                // The inverse of calcValue: log2 of the scale mapped from [-2.25, 3.5] onto [0, 1],
                // clamped. So 1 gives about 0.39, and 8 about 0.91.
                return (float) Math.max(Math.min((Math.log(pixly.settings.transparentGridScale) / Math.log(2) + 2.25) / 5.75, 1f), 0f);
            }
        });

        ow.registerSelector(pixly.settings, "边界厚度", "frameBorderWidth", thicknesses);
        int tmpAr = ow.registerSelector(pixly.settings, "像素纵横比", "pixelAR", allowedRatios);
        ow.setEditCallbackFor(tmpAr, updateZoom);

        // Only these four values are written here. The pixel aspect is split into its x and y
        // floats, and flush commits the writes.
        ow.setOkCallback(new Runnable() {
            @Override public void run() {
                Preferences prefs = Util.preferences;

                // The color is stored as its toString text under the unprefixed key.
                prefs.putString("backgroundColor", pixly.settings.backgroundColor.toString());
                prefs.putFloat("prefPixelARx", pixly.settings.pixelAR.x);
                prefs.putFloat("prefPixelARy", pixly.settings.pixelAR.y);
                prefs.putBoolean("prefMiniMovesOnDraw", pixly.settings.miniMovesOnDraw);

                prefs.flush();
            }
        });
    }
}
