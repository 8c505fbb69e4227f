/*
 * Draws a dialog title bar as a nine-slice built from Panel's texture, then the title text and the
 * sprite children on top. draw only queues batch draws and never calls begin or end itself, which
 * matches the Sprites drawing type it reports. The caller must have the batch begun and the parent
 * set before drawing.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Util;

public class Titlebar extends Widget {
    public String title = "";

    public Titlebar() {
        super(
                new Rectangle(0, 1, 1, 0),
                new Rectangle(0, -Util.dialogTitleBarHeight, 0, Util.dialogTitleBarHeight)
        );
    }

    /**
     * Corners are 4×4 texel tiles at texRegX and texRegX + 12 and at texRegY and texRegY + 6, each
     * scaled to a dp8 square. The lower row starts dp4 below rect.y. Edges stretch 4-texel strips,
     * and the side edges stretch one texel row to dialogTitleBarHeight less dp12. The lower edge
     * and middle widths come from parent.rect.width, while the upper edge uses rect.width, so
     * parent must be set.
     */
    @Override
    public void draw(SpriteBatch batch, ShapeRenderer shapeDrawer) {
        //upper left
        batch.draw(Panel.tex.getTexture(),
                rect.x, rect.y + rect.height - Util.dp8,
                Util.dp8, Util.dp8,
                Panel.texRegX, Panel.texRegY,
                4, 4,
                false, false
        );
        //lower left
        batch.draw(Panel.tex.getTexture(),
                rect.x, rect.y - Util.dp4,
                Util.dp8, Util.dp8,
                Panel.texRegX, Panel.texRegY + 6,
                4, 4,
                false, false
        );
        //upper right
        batch.draw(Panel.tex.getTexture(),
                rect.x + rect.width - Util.dp8, rect.y + rect.height - Util.dp8,
                Util.dp8, Util.dp8,
                Panel.texRegX + 12, Panel.texRegY,
                4, 4,
                false, false
        );
        //lower right
        batch.draw(Panel.tex.getTexture(),
                rect.x + rect.width - Util.dp8, rect.y - Util.dp4,
                Util.dp8, Util.dp8,
                Panel.texRegX + 12, Panel.texRegY + 6,
                4, 4,
                false, false
        );
        //lower edge
        batch.draw(Panel.tex.getTexture(),
                rect.x + Util.dp8, rect.y - Util.dp4,
                parent.rect.width - Util.dp16, Util.dp8,
                Panel.texRegX + 4, Panel.texRegY + 6,
                4, 4,
                false, false
        );
        //upper edge
        batch.draw(Panel.tex.getTexture(),
                rect.x + Util.dp8, rect.y + rect.height - Util.dp8,
                rect.width - Util.dp16, Util.dp8,
                Panel.texRegX + 4, Panel.texRegY,
                4, 4,
                false, false
        );
        //left edge
        batch.draw(Panel.tex.getTexture(),
                rect.x, rect.y + Util.dp4,
                Util.dp8, Util.dialogTitleBarHeight - Util.dp8 - Util.dp4,
                Panel.texRegX, Panel.texRegY + 4,
                4, 1,
                false, false
        );
        //right edge
        batch.draw(Panel.tex.getTexture(),
                rect.x + rect.width - Util.dp8, rect.y + Util.dp4,
                Util.dp8, Util.dialogTitleBarHeight - Util.dp8 - Util.dp4,
                Panel.texRegX + 12, Panel.texRegY + 4,
                4, 1,
                false, false
        );
        //midpart
        batch.draw(Panel.tex.getTexture(),
                rect.x + Util.dp8, rect.y + Util.dp4,
                parent.rect.width - Util.dp16, Util.dialogTitleBarHeight - Util.dp8 - Util.dp4,
                Panel.texRegX + 4, Panel.texRegY + 4,
                8, 4,
                false, false
        );

        // The title starts dp8 from the left with its capitals centred vertically, and it is not
        // clipped to the bar.
        FontUtil.dialogFont.draw(batch, title, rect.x + Util.dp8, rect.y + rect.height * 0.5f + FontUtil.dialogFont.getCapHeight() * 0.5f);
        // Children are drawn after the title, so they cover it where they overlap.
        drawChildren(batch, shapeDrawer, DrawingType.Sprites);
    }

    @Override
    public DrawingType getDrawingType() {
        // Sprites marks this widget as drawing inside a batch that someone else has begun.
        return DrawingType.Sprites;
    }
}
