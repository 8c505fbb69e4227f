/*
 * Previews an isometric plane between the press point and the cursor, redrawing it from scratch on
 * every drag. press picks the colour, stores the start in last and plots one brush dot. drag
 * restores the canvas from the back buffer, gets the outline from PlottingUtil.squareIsometric,
 * optionally fills its rows, and plots it with the continuous brush. release just repeats drag, so
 * changesMade reflects only the last redraw.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.IntArray;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.PlottingUtil;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.workspaces.OptionsWorkspace;

/**
 * Draws an isometric plane outline (filled with isFilled) from the press point to the cursor. Axis 0 selects the
 * horizontal variant and any other value selects the vertical one.
 */
public class IsometricPlane extends Tool {

    private Pixly pixly;

    //动作发生之前的游标位置
    private Vector2 last = new Vector2();

    //本次操作改变的像素数
    private int pixelsChanged;

    //使用的颜色
    private Color usingColor;

    private int axis;

    public enum Start {
        偶数模式("偶数模式"),
        奇数模式("奇数模式"),
        扩展模式("扩展模式");

        String desc;

        Start(String desc) {
            this.desc = desc;
        }

        @Override
        public String toString() {
            return desc;
        }
    }

    public Start start = Start.偶数模式;
    /**
     * Reused for every plotToolToTex call; only its alpha changes, taken from the current opacity.
     */
    private Color multiplier = new Color();

    public boolean square = false;
    public boolean filled = false;

    /**
     * Built in the constructor, so haveOptionsWorkspace always returns true; each register call
     * names one public field, start, square or filled, by its exact name.
     */
    OptionsWorkspace tO = null;

    public IsometricPlane(Pixly pixly, int axis) {
        this.pixly = pixly;
        this.axis = axis;

        if (axis == 0) {
            icon = pixly.atlases.get("Toolbar").get("isometricHorizontalPlane");
        } else {
            icon = pixly.atlases.get("Toolbar").get("isometricVerticalPlane");
        }


        tO = new OptionsWorkspace(pixly, icon, getName());
        tO.registerEnum(this, "开始", "start");
        tO.registerBoolean(this, "正矩形限制", "square");
        tO.registerBoolean(this, "填充", "filled");
    }

    /**
     * The constraint holds while the option is set or either Shift key is held, so a key can force
     * it on but never off.
     */
    public boolean isSquare() {
        return square
                || com.badlogic.gdx.Gdx.input.isKeyPressed(com.badlogic.gdx.Input.Keys.SHIFT_LEFT)
                || com.badlogic.gdx.Gdx.input.isKeyPressed(com.badlogic.gdx.Input.Keys.SHIFT_RIGHT);
    }

    /**
     * Same rule as isSquare, with the Control keys forcing filling on.
     */
    public boolean isFilled() {
        return filled
                || com.badlogic.gdx.Gdx.input.isKeyPressed(com.badlogic.gdx.Input.Keys.CONTROL_LEFT)
                || com.badlogic.gdx.Gdx.input.isKeyPressed(com.badlogic.gdx.Input.Keys.CONTROL_RIGHT);
    }

    @Override
    public void press(float x, float y, int button) {
        // Button 1 takes the primary colour and button 2 the secondary; any other button keeps the
        // colour of the previous stroke.
        if (button == 1) {
            usingColor = pixly.primaryColor;
        } else if (button == 2) {
            usingColor = pixly.secondaryColor;
        }

        pixly.toolBuffer.begin();
        // Clears the tool buffer to fully transparent pixels carrying the drawing colour's RGB.
        Gdx.gl20.glClearColor(usingColor.r, usingColor.g, usingColor.b, 0);
        Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);

        Pixly.prepareBrush();
        pixelsChanged += pixly.drawBrush((int) x, (int) y, usingColor);
        pixly.toolBuffer.end();

        pixly.plotToolToTex(multiplier.set(1, 1, 1,  pixly.getOpacity()));

        last.set(x, y);
    }

    @Override
    public void drag(float x, float y) {
        // Restoring first erases the previous preview, so outlines never pile up.
        pixly.read(pixly.getBackBuffer());

        pixly.toolBuffer.begin();
        Gdx.gl20.glClearColor(usingColor.r, usingColor.g, usingColor.b, 0);
        Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);

        Pixly.prepareBrush();

        pixelsChanged = 0;

        int ix = (int) x;
        int iy = (int) y;
        int two_third = 0;
        int three_fourth = 0;

        int X = (int) last.x;
        int Y = (int) last.y;

        float dx = ix - X;
        float dy = iy - Y;

        // Forces a 2:3 proportion driven by the larger delta: dx=10, dy=3 becomes dy=15, and dx=4,
        // dy=12 becomes dx=8. A zero minor delta takes sign -1, so dx=10, dy=0 gives dy=-15.
        if (isSquare()) {
            if (Math.abs(dx) > Math.abs(dy)) {
                three_fourth = (dy > 0) ? 1 : -1;
                dy = three_fourth * Math.abs(dx) * 1.5f;
            } else {
                two_third = (dx > 0) ? 1 : -1;
                dx = two_third * Math.abs(dy) / 1.5f;
            }
        }

        // Maps the Start option to the integer passed to squareIsometric, with 1 as fallback.
        int start;
        switch (this.start) {
            case 奇数模式:
                start = 2;
                break;
            case 偶数模式:
                start = 1;
                break;
            case 扩展模式:
                start = 0;
                break;
            default:
                start = 1;
                break;
        }
        // The result is a flat list of x,y pairs, read two entries at a time below.
        IntArray points = PlottingUtil.squareIsometric(axis, X, Y,  (int) (last.x + dx), (int) (last.y + dy),  start);
        if (isFilled()) PlottingUtil.fillRows(points);

        pixly.continuousBrushStart();
        for (int i = 0, x1 = points.size; i < x1; i += 2) {
            int x2 = points.get(i);
            int y2 = points.get(i + 1);
            pixelsChanged += pixly.continuousBrushDraw(x2, y2, usingColor);
        }
        pixly.continuousBrushEnd();

        pixly.toolBuffer.end();
        pixly.plotToolToTex(multiplier.set(1, 1, 1, pixly.getOpacity()));
    }

    @Override
    public void release(float x, float y) {
        drag(x, y);
    }

    @Override
    public boolean changesMade() {
        return pixelsChanged > 0;
    }

    @Override
    public String getName() {
        if (axis == 0) {
            return "水平等距平面工具";
        }
        return "垂直等距平面工具";
    }

    @Override
    public boolean haveOptionsWorkspace() {
        return tO != null;
    }

    @Override
    public Workspace getOptionsWorkspace() {
        return tO;
    }

    @Override
    public void abort() {
    }
}
