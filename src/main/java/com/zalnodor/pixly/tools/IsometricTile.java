/*
 * Builds an isometric tile over two press-drag-release gestures tracked by status. The first
 * gesture sets an edge from p1 to p2; the second press stores p3, and its drag moves p4, whose
 * offset from p3 sets the other dimension. Each drag restores the canvas and replots the whole
 * outline via PlottingUtil.tileIsometric. Only the release ending the second gesture commits with
 * an undo snapshot; abort and undo can step back earlier.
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

public class IsometricTile extends Tool {

    private Pixly pixly;

    //使用的颜色
    private Color usingColor;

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
    private Color multiplier = new Color();

    public boolean square = false;
    public boolean filled = false;

    OptionsWorkspace tO = null;

    //当前的状态
    //0 空闲, 1 第一次按下后, 2 第二次按下后
    int status = 0;

    /**
     * p1 and p2 end the first edge, p3 is the second press and p4 its dragged cursor; unset points
     * copy the previous one so their offsets start at zero.
     */
    Vector2 p1 = new Vector2();
    Vector2 p2 = new Vector2();
    Vector2 p3 = new Vector2();
    Vector2 p4 = new Vector2();

    //本次操作改变的像素数
    private int pixelsChanged;

    public IsometricTile(Pixly pixly) {
        this.pixly = pixly;
        icon = pixly.atlases.get("Toolbar").get("isometricTile");

        tO = new OptionsWorkspace(pixly, icon, getName());
        tO.registerEnum(this, "开始", "start");
        tO.registerBoolean(this, "正矩形限制", "square");
        tO.registerBoolean(this, "填充", "filled");
    }

    public boolean isSquare() {
        return square
                || com.badlogic.gdx.Gdx.input.isKeyPressed(com.badlogic.gdx.Input.Keys.SHIFT_LEFT)
                || com.badlogic.gdx.Gdx.input.isKeyPressed(com.badlogic.gdx.Input.Keys.SHIFT_RIGHT);
    }

    public boolean isFilled() {
        return filled
                || com.badlogic.gdx.Gdx.input.isKeyPressed(com.badlogic.gdx.Input.Keys.CONTROL_LEFT)
                || com.badlogic.gdx.Gdx.input.isKeyPressed(com.badlogic.gdx.Input.Keys.CONTROL_RIGHT);
    }

    @Override
    public void press(float x, float y, int button) {
        // Colour and change count are refreshed on every press except when status is already 2.
        if (status < 2) {
            if (button == 1) {
                usingColor = pixly.primaryColor;
            } else if (button == 2) {
                usingColor = pixly.secondaryColor;
            }
            pixelsChanged = 0;
        }


        // A press in status 0 or 2 starts a new tile here; a press in status 1 begins the second
        // gesture.
        if (status != 1) {
            p1.set(x, y);
            p2.set(p1);
            p3.set(p2);
            p4.set(p3);
            status = 1;

            pixly.read(pixly.getBackBuffer());

            pixly.toolBuffer.begin();
            Gdx.gl20.glClearColor(usingColor.r, usingColor.g, usingColor.b, 0);
            Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);

            Pixly.prepareBrush();
            pixelsChanged += pixly.drawBrush((int) x, (int) y, usingColor);
            pixly.toolBuffer.end();

            pixly.plotToolToTex(multiplier.set(1, 1, 1, pixly.getOpacity()));
        } else {
            p3.set(x, y);
            p4.set(p3);

            status = 2;
        }



    }

    @Override
    public void drag(float x, float y) {
        // Status chooses what the cursor moves: all points in status 0, p2 in status 1, p4 in
        // status 2.
        if (status == 0) {
            p1.set(x, y);
            p2.set(p1);
            p3.set(p2);
            p4.set(p3);
        } else if (status == 1) {
            p2.set(x, y);
        } else if (status == 2) {
            p4.set(x, y);
        }

        pixly.read(pixly.getBackBuffer());

        pixly.toolBuffer.begin();
        Gdx.gl20.glClearColor(usingColor.r, usingColor.g, usingColor.b, 0);
        Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);

        Pixly.prepareBrush();

        pixelsChanged = 0;

        float dx = p4.x - p3.x;
        float dy = p4.y - p3.y;

        // side and corner are signs taken from the first edge, and both flip if they differ. An
        // edge with positive x and y changes gives side 1 and corner -1, which become -1 and 1.
        float side = 1;
        if ((int)p2.y - p1.y < 0) {
            side = -1.0f;
        }
        float corner = -(int) Math.signum(p2.x - p1.x);
        if (Math.abs(side - corner) >= 0.005) {
            side *= -1.0f;
            corner *= -1.0f;
        }

        // sqrt(5)/5 is 1/sqrt(5), so (2, 1)/sqrt(5) is a unit vector and xiso is the drag's signed
        // length along it: side -1, corner 1, dx=10, dy=0 gives about -8.94, rounded to -9.
        float root5D5 = (float) (Math.sqrt(5) / 5.0f);
        float side45 = side *  (2 * root5D5);
        float corner45 = corner * root5D5;

        float xiso = dx * side45 + dy * corner45;
        int xLong = (int)p2.x - (int)p1.x;
        int xShort = (int)p2.y - (int)p1.y;

        // The second dimension becomes an odd value from the edge length: even lengths drop by 3,
        // odd by 2. A 20 by 10 edge has length 22, giving 19; the drag adds only the sign and
        // (int)xiso % 2.
        if (isSquare()) {
            int yiso = (int)Math.sqrt(xLong * xLong + xShort * xShort);
            int even = yiso % 2;
            yiso = yiso - (1 - even + 2);
            int sign = xiso < 0 ? -1 : 1;
            xiso =  (yiso) * sign + ((int)xiso % 2);
        }
        IntArray points = PlottingUtil.tileIsometric((int)p1.x, (int)p1.y, xLong, xShort, Math.round(xiso));
        if (isFilled()) PlottingUtil.fillRows(points);

        pixly.continuousBrushStart();
        for (int i = 0, x1 = points.size; i < x1; i += 2) {
            int px = points.get(i);
            int py = points.get(i + 1);
            pixelsChanged += pixly.continuousBrushDraw(px, py, usingColor);
        }
        pixly.continuousBrushEnd();

        pixly.toolBuffer.end();
        pixly.plotToolToTex(multiplier.set(1, 1, 1, pixly.getOpacity()));
    }

    @Override
    public void abort() {
        // In status 2 only the second drag is undone, by putting p4 back on p3 and redrawing.
        if (status == 0 || status == 1) {
            pixly.read(pixly.getBackBuffer());
            status = 0;
        } else {
            p4.set(p3);
            drag(p4.x, p4.y);
        }
    }

    @Override
    public void release(float x, float y) {
        // After the first gesture status stays 1 and the edge remains as preview.
        drag(x, y);
        if (status == 2) {
            if (changesMade()) {
                pixly.changes = true;
                // Layer textures are stored layerCount per frame: frame 2, layer 1 with 3 layers
                // is index 7.
                pixly.mementoManager.registerSnapshot(getName(), getIcon(),
                        pixly.getBackBuffer(),
                        pixly.frames.get(pixly.currentFrame * pixly.layerCount + pixly.currentLayer));
                pixly.write(pixly.getBackBuffer());
                if (pixly.frames.size > 1)
                    pixly.uploadFrameToFrameSheet();
            } else {
                pixly.read(pixly.getBackBuffer());
            }
            status = 0;
        }

    }

    @Override
    public boolean changesMade() {
        return pixelsChanged > 0;
    }

    @Override
    public boolean allowUndo() {
        return status > 0;
    }

    @Override
    public boolean undo() {
        // Cancels an unfinished tile by restoring the back buffer and returns true; with none
        // pending it returns false.
        if (status > 0) {
            pixly.read(pixly.getBackBuffer());
            status = 0;
            return true;
        }
        return false;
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
    public String getName() {
        return "等距底面工具";
    }

    @Override
    public boolean isDoingComplexStuff() {
        return true;
    }
}
