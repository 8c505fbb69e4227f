/*
 * A one-line text field whose editing goes through the platform text-input dialog, not key events.
 * A touch inside rect calls gainFocus, which opens the dialog filled with the current text. The
 * dialog's listener replaces typedText, keeping only digits when numbersOnly is set, and reports
 * the new and old text to callback. draw paints a shadowed background, an outline, then the text
 * clipped to rect. textY and uiCam are cached by recalcSize, so it must run again whenever rect
 * moves.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;

public class TextEdit extends Widget implements InputProcessor
{

    interface Callback
    {
        /**
         * Gets the new text first and the old text second.
         */
        void changed(String textNew, String textOld);
    }

    boolean numbersOnly = false;
    String typedText;
    /**
     * Text baseline cached from rect.
     */
    public float textY;
    Callback callback = null;
    private OrthographicCamera uiCam;
    Rectangle scissors = new Rectangle();

    public TextEdit(Rectangle rect)
    {
        this.rect = rect;
        this.typedText = "";
        // Runs in the constructor, so Pixly.get() must already return the app when a TextEdit is
        // built.
        recalcSize();
    }

    @Override
    public void recalcSize()
    {
        // Half the rect height plus half the cap height centres capital letters vertically.
        textY = rect.y + rect.height * 0.5f + FontUtil.dialogFont.getCapHeight() * 0.5f;
        uiCam = Pixly.get().uicam;
    }

    @Override
    public void draw(SpriteBatch batch, ShapeRenderer shapeDrawer)
    {
        shapeDrawer.begin(ShapeRenderer.ShapeType.Filled);
        drawBackground(shapeDrawer);
        shapeDrawer.end();
        shapeDrawer.begin(ShapeRenderer.ShapeType.Line);
        drawOutline(shapeDrawer);
        shapeDrawer.end();
        batch.begin();
        drawText(batch);
        batch.end();
    }

    @Override
    public DrawingType getDrawingType()
    {
        return DrawingType.Standalone;
    }

    public void drawOutline(ShapeRenderer r)
    {
        r.setColor(Util.lineColor);
        r.rect(rect.x, rect.y, rect.width, rect.height);
    }

    public void drawBackground(ShapeRenderer r)
    {
        // The flush draws shapes already queued before blending is switched on, so they stay
        // unblended.
        r.flush();
        Gdx.gl20.glEnable(GL20.GL_BLEND);
        Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        r.setColor(Util.shadowColor);
        // The shadow sits dp4 to the right of and below the field.
        r.rect(rect.x + Util.dp4, rect.y - Util.dp4, rect.width, rect.height);
        // The flush draws the shadow while blending is still on; the field itself is then drawn
        // opaque.
        r.flush();
        Gdx.gl20.glDisable(GL20.GL_BLEND);
        r.setColor(Util.textFieldColor);
        r.rect(rect.x, rect.y, rect.width, rect.height);
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button)
    {
        float y = Gdx.graphics.getHeight() - screenY;
        if (rect.contains(screenX, y))
        {
            gainFocus();
            return true;
        }
        return false;
    }

    public void drawText(SpriteBatch batch)
    {
        // The flush keeps earlier queued sprites from being clipped to this field.
        batch.flush();
        ScissorStack.calculateScissors(uiCam, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(),
                batch.getTransformMatrix(),
                rect, scissors);
        if (ScissorStack.pushScissors(scissors))
        {
            // The text starts dp16 inside the left edge; any part past the right edge is clipped.
            FontUtil.dialogFont.draw(batch, typedText, rect.x + Util.dp16, textY);
            batch.flush();
            ScissorStack.popScissors();
        }

    }

    public void gainFocus()
    {
        Input.TextInputListener textInputListener = new Input.TextInputListener()
        {
            @Override
            public void input(String typedText)
            {
                // Saved before the overwrite so the callback can get the old text.
                String previousText = TextEdit.this.typedText;
                if (numbersOnly)
                {
                    // The text is rebuilt from digits only, so "a1b2" becomes "12".
                    TextEdit.this.typedText = "";
                    for (int i = 0; i < typedText.length(); i++)
                    {
                        char ch = typedText.charAt(i);
                        if (Character.isDigit(ch))
                        {
                            TextEdit.this.typedText += ch;
                        }
                    }
                    if (TextEdit.this.typedText == "")
                    {
                        // Input with no digits, such as "abc", stores "0".
                        TextEdit.this.typedText = "0";
                    }
                }
                else
                {
                    TextEdit.this.typedText = typedText;
                }
                // Fires on every confirmed entry, even when the text did not change.
                if (TextEdit.this.callback != null)
                {
                    TextEdit.this.callback.changed(TextEdit.this.typedText, previousText);
                }
            }

            @Override
            public void canceled()
            {

            }
        };
        Gdx.input.getTextInput(textInputListener, "", typedText, "");
    }
}
