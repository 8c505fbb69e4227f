/*
 * Draws a straight line from the press point to the cursor, rebuilding the preview on each drag
 * from a restored canvas. drag adjusts the end offset by the active Mode, rasterises it with
 * PlottingUtil.bresenham, and stores angle, reduced ratio and pixel length, which drawUI prints
 * while plotting is true. press sets plotting; release and abort clear it, release after one final
 * drag.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.IntArray;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.PlottingUtil;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.workspaces.OptionsWorkspace;

public class Line extends Tool {

    /**
     * Read-outs written by drag for drawUI: angle in degrees, len as plotted pixel count, and
     * tanX:tanY as the reduced x to y ratio.
     */
    float angle;
    float len;
    float tanX;
    float tanY;

    Pixly pixly;

    Color usingColor;

    enum Mode {
        Free("不限制"), IntegerTan("整数限制"), Snap15("15px");

        String desc;

        Mode(String desc) {
            this.desc = desc;
        }

        @Override
        public String toString() {
            return desc;
        }
    }

    public Mode mode = Mode.Free;

    Color multiplier = new Color(1, 1, 1, 1);


    OptionsWorkspace tO = null;

    public Line(Pixly pixly) {
        this.pixly = pixly;
        icon = pixly.atlases.get("Toolbar").get("line");

        // On device type 2 no options workspace is built, so tO stays null and
        // haveOptionsWorkspace returns false.
        if (Util.deviceType != 2) {
            tO = new OptionsWorkspace(pixly, icon, getName());
            tO.registerEnum(this, "角度数限制", "mode");
        }
    }

    /**
     * Held keys override the chosen mode; Shift is tested first, so it wins when Control is also
     * held.
     */
    private Mode getMode() {
        if (com.badlogic.gdx.Gdx.input.isKeyPressed(com.badlogic.gdx.Input.Keys.SHIFT_LEFT)
                || com.badlogic.gdx.Gdx.input.isKeyPressed(com.badlogic.gdx.Input.Keys.SHIFT_RIGHT)) {
            return Mode.Snap15;
        }
        if (com.badlogic.gdx.Gdx.input.isKeyPressed(com.badlogic.gdx.Input.Keys.CONTROL_LEFT)
                || com.badlogic.gdx.Gdx.input.isKeyPressed(com.badlogic.gdx.Input.Keys.CONTROL_RIGHT)) {
            return Mode.IntegerTan;
        }
        return mode;
    }

    @Override
    public void drawUI(SpriteBatch batch,
                       ShapeRenderer shapeRenderer) {
        // begin and end stay paired on every call, even when nothing is drawn.
        batch.begin();

        if (plotting) {
            FontUtil.small24pt.setColor(Color.BLACK);

            //确保不会盖住动画编辑器
            float topOcc;
            float step;
            // With the animation editor open and expanded, text starts below its rectangle with an
            // 8dp gap; otherwise below a 48dp margin with a 16dp gap.
            if (!(pixly.animationEditor.isShowing() && !pixly.animationEditor.isMinimized())) {
                topOcc = Util.dp48;
                step = Util.dp8 * 2;
            } else {
                topOcc = pixly.animationEditor.rect.y + pixly.animationEditor.rect.height;
                step = Util.dp8;
            }

            float offset = topOcc + step + FontUtil.small24pt.getCapHeight();

            float textX;

            // Text moves right past the toolbar when it is shown, or when the three lines would
            // reach within 24dp of half the screen height.
            if (pixly.toolbar.shown
                    || FontUtil.small24pt.getLineHeight() * 2 + offset >= com.badlogic.gdx.Gdx.graphics.getHeight() / 2 - Util.dp24) {
                textX = Util.dp48 + Util.dp8 * 2;
            } else {
                textX = Util.dp8;
            }

            FontUtil.small24pt.draw(batch, angle + "°", textX, offset);
            FontUtil.small24pt.draw(batch, (int)tanX + ":" + (int)tanY, textX, offset + FontUtil.small24pt.getLineHeight());
            FontUtil.small24pt.draw(batch, (int)len + "px", textX, offset + FontUtil.small24pt.getLineHeight() * 2);
        }
        batch.end();
    }

    //动作发生之前的游标位置
    Vector2 last = new Vector2();

    //本次操作改变的像素数
    int pixelsChanged = 0;

    //是否正在绘画
    boolean plotting = false;

    @Override
    public void press(float x, float y, int button) {
        // Button 1 takes the primary colour and button 2 the secondary; other buttons keep the
        // previous colour.
        if (button == 1) {
            usingColor = pixly.primaryColor;
        } else if (button == 2) {
            usingColor = pixly.secondaryColor;
        }

        pixly.toolBuffer.begin();
        Gdx.gl20.glClearColor(usingColor.r, usingColor.g, usingColor.b, 0);
        Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);

        Pixly.prepareBrush();
        pixelsChanged += pixly.drawBrush((int) x, (int) y, usingColor);
        pixly.toolBuffer.end();

        pixly.plotToolToTex(multiplier.set(1, 1, 1,  pixly.getOpacity()));

        // last stays the fixed start; each drag measures its end offset from it.
        last.set(x, y);

        plotting = true;
    }

    @Override
    public void drag(float x, float y) {
        pixly.read(pixly.getBackBuffer());

        pixly.toolBuffer.begin();
        Gdx.gl20.glClearColor(usingColor.r, usingColor.g, usingColor.b, 0);
        Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);

        Pixly.prepareBrush();

        pixelsChanged = 0;

        int ix = (int) x;
        int iy = (int) y;


        //起点与终点在同一像素时只画一个点
        if (((int) last.x == ix) && ((int) last.y == iy)) {
            pixelsChanged += pixly.drawBrush(ix, iy, usingColor);
            pixly.toolBuffer.end();
            pixly.plotToolToTex(multiplier.set(1, 1, 1,  pixly.getOpacity()));
            // The read-outs keep the values from the previous drag in this case.
            return;
        }

        float dx = ix - (int) last.x;
        float dy = (int) y - (int) last.y;

        float ratio;

        switch (getMode()) {
            case IntegerTan:
                // The larger delta is rounded to a whole multiple of the smaller, then rescaled to
                // the original length: dx=10, dy=4 gives ratio 2.5, rounded to 3, so dx=12;
                // rescaled to √116≈10.77 this yields dx=10, dy=3.
                len = (float) Math.sqrt(dx * dx + dy * dy);

                // The divisor is never zero: dy=0 implies dx is nonzero because the same-pixel
                // case returned earlier, and vertical lines take the dx/dy branch.
                if (dy == 0 || Math.abs(dx) < Math.abs(dy) && dx != 0) {
                    ratio = dy / dx;
                } else {
                    ratio = dx / dy;
                }

                ratio = Math.round(ratio);

                if (dy == 0 || Math.abs(dx) < Math.abs(dy) && dx != 0) {
                    dy = ratio * dx;
                } else {
                    dx = ratio * dy;
                }

                angle = (float) Math.atan2(dy, dx);
                dx = Math.round(Math.cos(angle) * len);
                dy = Math.round(Math.sin(angle) * len);
                angle = angle * MathUtils.radiansToDegrees;
                break;
            case Snap15:
                // 0.2617994 is π/12, so the angle snaps to the nearest 15 degrees with length
                // kept: dx=10, dy=5 is 1.77 steps, rounded to 2 (30 degrees), giving dx=10, dy=6.
                angle = (float) Math.atan2(dy, dx);
                angle /= 0.2617994f;
                angle = Math.round(angle);
                angle *= 0.2617994f;
                len = (float) Math.sqrt(dx * dx + dy * dy);
                dx = Math.round(Math.cos(angle) * len);
                dy = Math.round(Math.sin(angle) * len);
                break;
            default:
                break;

        }
        // The angle is read out in degrees with two decimals. For example,
        // 0.5236 rad shows 30.0.
        angle = (float) Math.atan2(dy, dx) * MathUtils.radiansToDegrees;
        angle = Math.round(angle * 100) / 100f;


        // Reduced by the greatest common divisor, so 10 and 6 show 5:3; a zero part leaves it
        // unreduced, e.g. 10:0.
        tanX = Math.abs(dx);
        tanY = Math.abs(dy);

        if (tanX != 0 && tanY != 0) {
            int div = Util.gcd((int)tanX, (int)tanY);
            tanX /= div;
            tanY /= div;
        }

        IntArray points = PlottingUtil.bresenham((int) last.x, (int) last.y,  (int) (last.x + dx), (int) (last.y + dy));
        // len now counts plotted points, which the px read-out shows.
        len = points.size / 2;

        pixly.continuousBrushStart();
        for (int i = 0, z = points.size; i < z; i += 2) {
            int xc = points.get(i);
            int yc = points.get(i + 1);
            pixelsChanged += pixly.continuousBrushDraw(xc, yc, usingColor);
        }
        pixly.continuousBrushEnd();

        pixly.toolBuffer.end();
        pixly.plotToolToTex(multiplier.set(1, 1, 1, pixly.getOpacity()));
    }

    @Override
    public void abort() {
        plotting = false;
    }

    @Override
    public void release(float x, float y) {
        drag(x, y);

        plotting = false;
    }

    @Override
    public boolean changesMade() {
        return pixelsChanged > 0;
    }

    @Override
    public String getName() {
        return Util.getString("Line.Name");
    }

    @Override
    public boolean haveOptionsWorkspace() {
        return tO != null;
    }

    @Override
    public Workspace getOptionsWorkspace() {
        return tO;
    }
}
