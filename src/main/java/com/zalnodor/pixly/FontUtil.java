/*
 * Loads three pixel fonts from .fnt files and their textures, scales them for the device and sets
 * them to black. It also draws text with a solid outline by repeating each string in a stroke
 * colour at small offsets, then drawing it once in the text colour. Call createFonts once, after
 * the font textures have finished loading into the AssetManager and before any draw helper,
 * because the wrapped helpers use the tmpGlyphs layout it creates.
 */
package com.zalnodor.pixly;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Align;

public class FontUtil {

    public static BitmapFont dialogFont;
    public static BitmapFont small24pt;
    public static BitmapFont munroNarrow48pt;
    /**
     * Half of capHeight plus ascent minus descent for each font, cached in createFonts after
     * scaling, so they match the scaled metrics.
     */
    public static float munroNarrow48HalfCap;
    public static float dialogFontHalfCap;
    public static float small24HalfCap;
    /**
     * Scratch layout shared by both wrapped helpers; null until createFonts runs.
     */
    public static GlyphLayout tmpGlyphs;

    public static void createFonts(AssetManager assetManager) {
        FileHandle filehandle = Gdx.files.internal("data/munro/basic/pixlyfont.fnt");
        Texture texture = assetManager.get("data/munro/basic/pixlyfont.png", Texture.class);
        dialogFont = new BitmapFont(filehandle, new TextureRegion(texture), false);
        // When Util.deviceType is 2 the scale is four times the density, otherwise twice it;
        // density 1.5 gives 6 or 3.
        if (Util.deviceType == 2)
            dialogFont.getData().setScale(Util.density * 4);
        else
            dialogFont.getData().setScale(Util.density * 2);

        dialogFont.getScaleX();
        dialogFont.setColor(Color.BLACK);

        filehandle = Gdx.files.internal("data/munro/basic/pixlysmall.fnt");
        texture = assetManager.get("data/munro/basic/pixlysmall.png", Texture.class);
        small24pt = new BitmapFont(filehandle, new TextureRegion(texture), false);
        // Outside device type 2 the scale is rounded to a whole number: density 1.5 gives 2.25,
        // rounded to 2.
        if (Util.deviceType == 2)
            small24pt.getData().setScale(Util.density * 2);
        else
            small24pt.getData().setScale(Math.round(Util.density * 1.5f));


        small24pt.setColor(Color.BLACK);

        filehandle = Gdx.files.internal("data/munro/basic/pixlynarrow.fnt");
        texture = assetManager.get("data/munro/basic/pixlynarrow.png", Texture.class);
        munroNarrow48pt = new BitmapFont(filehandle, new TextureRegion(texture), false);

        munroNarrow48pt.setColor(Color.BLACK);

        // BitmapFont reports descent as negative, so subtracting it adds its size: cap 10, ascent
        // 3 and descent -4 give 17 and a half cap of 8.5.
        float adjHeight = munroNarrow48pt.getCapHeight() + munroNarrow48pt.getAscent() - munroNarrow48pt.getDescent();
        munroNarrow48HalfCap = adjHeight * 0.5f;

        adjHeight = dialogFont.getCapHeight() + dialogFont.getAscent() - dialogFont.getDescent();
        dialogFontHalfCap = adjHeight * 0.5f;

        adjHeight = small24pt.getCapHeight() + small24pt.getAscent() - small24pt.getDescent();
        small24HalfCap = adjHeight * 0.5f;

        tmpGlyphs = new GlyphLayout();


    }

    /**
     * Same formula as the cached fields, for other fonts or after a scale change.
     */
    public static float calculateHalfCap(BitmapFont font) {
        return (font.getCapHeight() + font.getAscent() - font.getDescent()) * 0.5f;
    }

    public static void disposeFonts() {
        dialogFont.dispose();
        small24pt.dispose();
        munroNarrow48pt.dispose();
    }

    /**
     * Draws four copies in strokeColor, offset by stroke along both diagonals, then the text on
     * top: stroke 2 at (10,20) puts copies at (8,18), (12,22), (12,18) and (8,22).
     */
    public static void drawStrokedText(SpriteBatch sb, BitmapFont font, float x, float y, float stroke, Color strokeColor, Color textColor, String s) {
        // The current colour is copied into the shared Util.tmpColor so that it survives the
        // setColor calls and can be restored at the end.
        Color previous = Util.tmpColor;
        Color c = font.getColor();
        previous.set(c);

        font.setColor(strokeColor);
        font.draw(sb, s, x - stroke, y - stroke);
        font.draw(sb, s, x + stroke, y + stroke);
        font.draw(sb, s, x + stroke, y - stroke);
        font.draw(sb, s, x - stroke, y + stroke);

        font.setColor(textColor);
        font.draw(sb, s, x, y);

        c = previous;
        font.setColor(c);

    }

    public static void drawStrokedWrappedText(SpriteBatch sb, BitmapFont font, float x, float y, float stroke, float wrapWidth, Color strokeColor, Color textColor, String s) {
        Color previous = Util.tmpColor;
        Color c = font.getColor();
        previous.set(c);

        font.setColor(strokeColor);
        tmpGlyphs.setText(font, s, strokeColor, wrapWidth, Align.left, true);
        font.draw(sb, tmpGlyphs, x - stroke, y - stroke);
        font.draw(sb, tmpGlyphs, x + stroke, y + stroke);
        font.draw(sb, tmpGlyphs, x + stroke, y - stroke);
        font.draw(sb, tmpGlyphs, x - stroke, y + stroke);

        font.setColor(textColor);
        // The layout is rebuilt because the colour given to setText is stored in the layout, so
        // reusing it would draw the text in the stroke colour.
        tmpGlyphs.setText(font, s, textColor, wrapWidth, Align.left, true);
        font.draw(sb, tmpGlyphs, x, y);

        c = previous;
        font.setColor(c);
    }

    /**
     * Like drawStrokedWrappedText, but it adds straight left, right, down and up copies, eight in
     * all, so the outline also covers the horizontal and vertical neighbours.
     */
    public static void drawSmallStrokedWrappedText(SpriteBatch sb, BitmapFont font, float x, float y, float stroke, float wrapWidth, Color strokeColor, Color textColor, String s) {
        Color previous = Util.tmpColor;
        Color c = font.getColor();
        previous.set(c);

        font.setColor(strokeColor);
        tmpGlyphs.setText(font, s, strokeColor, wrapWidth, Align.left, true);
        font.draw(sb, tmpGlyphs, x - stroke, y - stroke);
        font.draw(sb, tmpGlyphs, x + stroke, y + stroke);
        font.draw(sb, tmpGlyphs, x + stroke, y - stroke);
        font.draw(sb, tmpGlyphs, x - stroke, y + stroke);

        font.draw(sb, tmpGlyphs, x - stroke, y);
        font.draw(sb, tmpGlyphs, x + stroke, y);

        font.draw(sb, tmpGlyphs, x, y - stroke);
        font.draw(sb, tmpGlyphs, x, y + stroke);

        font.setColor(textColor);
        tmpGlyphs.setText(font, s, textColor, wrapWidth, Align.left, true);
        font.draw(sb, tmpGlyphs, x, y);

        c = previous;
        font.setColor(c);
    }

    /**
     * Unwrapped form of the eight-copy outline, followed by the text-colour pass.
     */
    public static void drawSmallStrokedText(SpriteBatch sb, BitmapFont font, float x, float y, float stroke, Color strokeColor, Color textColor, String s) {
        Color previous = Util.tmpColor;
        Color c = font.getColor();
        previous.set(c);

        font.setColor(strokeColor);

        //top left
        font.draw(sb, s, x - stroke, y + stroke);
        //bottom left
        font.draw(sb, s, x - stroke, y - stroke);
        //left
        font.draw(sb, s, x - stroke, y);

        //top right
        font.draw(sb, s, x + stroke, y + stroke);
        //bottom right
        font.draw(sb, s, x + stroke, y - stroke);
        //right
        font.draw(sb, s, x + stroke, y);

        //bottom
        font.draw(sb, s, x, y - stroke);
        //top
        font.draw(sb, s, x, y + stroke);


        font.setColor(textColor);
        font.draw(sb, s, x, y);

        c = previous;
        font.setColor(c);
    }
}
