/*
 * Draws an isometric cube outline in three press-and-drag stages tracked by status. The first
 * stage sets the base edge from p1 to p2, the second drags a depth z along the isometric diagonal
 * from p3 to p4, and the third drags a height from p3.y to p4.y. Every drag rebuilds the whole
 * cube: it reads the back buffer, clears the tool buffer, gets the outline from PlottingUtil (rows
 * filled when filling is on), stamps the brush at each point and plots the result at the current
 * opacity. Only a release in the third stage commits, while abort and undo cancel the cube or
 * reset the current stage.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.IntArray;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.PlottingUtil;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.workspaces.OptionsWorkspace;

public class IsometricCube extends Tool {
    public Start start = Start.偶数模式;
    public boolean square = false, filled = false;
    /**
     * Square mode is on when the option is set or while either Shift key is held, so it can change
     * between drags.
     */
    public boolean isSquare(){
        return square || Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
    }

    /**
     * Filling is on when the option is set or while either Control key is held.
     */
    public boolean isFilled(){
        return filled || Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT);
    }

    private Pixly pixly;
    private int pixelsChanged;
    private Color multiplier = new Color(), usingColor;
    OptionsWorkspace optionsWorkspace = null;
    /**
     * 0 means no cube, 1 the base edge, 2 the depth and 3 the height; press advances it and a
     * stage 3 release resets it.
     */
    int status = 0;

    Vector2 p1 = new Vector2(), p2 = new Vector2(), p3 = new Vector2(), p4 = new Vector2();

    /**
     * z is the depth from stage 2 and height the vertical size from stage 3; each new cube resets
     * both to 0.
     */
    float z = 0;
    int height = 0;

    public IsometricCube(Pixly pixly) {
        this.pixly = pixly;

        icon = pixly.atlases.get("Toolbar").get("isometricCube");

        optionsWorkspace = new OptionsWorkspace(pixly, icon, getName());
        optionsWorkspace.registerEnum(this, "开始", "start");
        optionsWorkspace.registerBoolean(this, "正矩形限制", "square");
        optionsWorkspace.registerBoolean(this, "填充", "filled");
    }

    @Override
    public void press(float x, float y, int button) {
        // The first two presses pick the color (button 1 primary, 2 secondary, any other keeps the
        // last one) and reset the count; the third press keeps the color already in use.
        if(status < 2){
            switch (button) {
                case 1:
                    usingColor = pixly.primaryColor;
                    break;

                case 2:
                    usingColor = pixly.secondaryColor;
                    break;
            }

            pixelsChanged = 0;
        }

        switch (status){
            case 0:
            default:// start a new cube at the pressed point
                z = 0;
                height = 0;
                p1.set(x, y);
                p2.set(x, y);
                p3.set(x, y);
                p4.set(x, y);

                status = 1;

                // Stamps a single dot so a press without a drag still shows where the cube starts.
                pixly.read(pixly.getBackBuffer());
                pixly.toolBuffer.begin();
                Gdx.gl20.glClearColor(usingColor.r, usingColor.g, usingColor.b, 0f);
                Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);

                Pixly.prepareBrush();

                pixelsChanged += pixly.drawBrush((int) x, (int) y, usingColor);
                pixly.toolBuffer.end();

                pixly.plotToolToTex(multiplier.set(1, 1, 1, pixly.getOpacity()));
                break;

            // The depth drag is measured from this second press point.
            case 1:
                p3.set(x, y);
                p4.set(x, y);
                status = 2;
                break;
            // The height is measured from this third press point's y; z keeps its stage 2 value.
            case 2:
                p3.set(x, y);
                p4.set(x, y);
                status = 3;
                break;
        }
    }

    @Override
    public void drag(float x, float y) {
        // With no cube open all four points follow the pointer; stage 1 moves p2, and later stages
        // move only p4.
        if(status == 0){
            p1.set(x, y);
            p2.set(x, y);
            p3.set(x, y);
            p4.set(x, y);
        }
        else if (status == 1){
            p2.set(x, y);
        }
        else if (status >= 2){
            p4.set(x, y);
        }

        pixly.read(pixly.getBackBuffer());

        pixly.toolBuffer.begin();
        Gdx.gl20.glClearColor(usingColor.r, usingColor.g, usingColor.b, 0f);
        Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);

        Pixly.prepareBrush();

        pixelsChanged = 0;

        // Base edge offsets in whole pixels, with each endpoint truncated first.
        int dx =  ((int) p2.x - (int) p1.x);
        int dy =  ((int) p2.y - (int) p1.y);
        float k, sign;

        if(status == 2){
            float dp3x = (p4.x - p3.x);
            float dp3y = (p4.y - p3.y);

            // sign and signX pick the diagonal that matches the base edge's direction, and both
            // flip when they disagree. Since k is 1/sqrt(5), z projects the p3-to-p4 drag onto a
            // unit vector along (2, 1) with those signs. For an edge of (-10, 5) nothing flips,
            // and a drag of (4, 2) gives z = 4*0.894 + 2*0.447 ≈ 4.47, the drag's own length.
            sign =  ((int) p2.y - p1.y < 0 ? -1 : 1);
            float signX = -(int) Math.signum((p2.x - p1.x));
            if(Math.abs(sign - signX) >= 0.005){
                sign *= -1;
                signX *= -1;
            }

            k = (float) (Math.sqrt(5) / 5);
            z = dp3x * sign * (2 * k) + dp3y * (signX * k);
        }
        else if(status == 3){
            // Only vertical movement sets the height, rounded to whole pixels.
            height = Math.round(p4.y - p3.y);
        }

        // cubeZ is a copy, so the square rule never overwrites z itself.
        float cubeZ = z;
        if (isSquare()) {
            // Truncated edge length: dx 6 and dy 8 give 10. A z of exactly 0 counts as positive
            // below.
            int len = (int) Math.sqrt(dx * dx + dy * dy);
            // rest is 3 for an even length and 2 for an odd one. With len 10 and z 5.2, the drawn
            // depth becomes 7 + 1 = 8. (int)z % 2 keeps z's sign, so it adds -1, 0 or 1.
            int rest = 1 - len % 2 + 2;

            cubeZ = (len - rest) * (z < 0 ? -1 : 1) + ((int)z) % 2;
        }

        // The outline comes back as flat x, y pairs, so the loop steps by two.
        IntArray lines = PlottingUtil.cubeIsometric((int)p1.x, (int)p1.y, dx, dy, Math.round(cubeZ), height);
        if (isFilled()) PlottingUtil.fillRows(lines);

        pixly.continuousBrushStart();
        for (int i = 0, l = lines.size; i < l; i += 2) {
            int pointX = lines.get(i);
            int pointY = lines.get(i + 1);

            // pixelsChanged sums the stamps of this redraw only, because it was zeroed above.
            pixelsChanged += pixly.continuousBrushDraw(pointX, pointY, usingColor);
        }
        pixly.continuousBrushEnd();

        pixly.toolBuffer.end();

        pixly.plotToolToTex(multiplier.set(1, 1, 1, pixly.getOpacity()));
    }

    @Override
    public void abort() {
        // In stages 0 and 1 the cube is dropped and the canvas reread. Later stages move p4 back
        // to p3 and redraw, which zeroes only the current stage's drag and keeps the stage.
        if(status == 0 || status == 1){
            pixly.read(pixly.getBackBuffer());
            status = 0;
        }
        else{
            p4.set(p3);
            drag(p4.x, p4.y);
        }
    }

    @Override
    public void release(float x, float y) {
        // Redraws at the release point first; releases before stage 3 leave the cube open for the
        // next press.
        drag(x, y);

        if(status == 3){
            if (changesMade()) {
                pixly.changes = true;
                // The snapshot is registered before write. frames is indexed frame-major, so frame
                // 2 with 3 layers per frame and layer 1 is index 7.
                pixly.mementoManager.registerSnapshot(getName(), getIcon(), pixly.getBackBuffer(), pixly.frames.get(pixly.currentFrame * pixly.layerCount + pixly.currentLayer));
                pixly.write(pixly.getBackBuffer());
                if (pixly.frames.size > 1)
                    pixly.uploadFrameToFrameSheet();
            } else {
                // A cube that changed no pixels is discarded by rereading the back buffer.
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
        if (status > 0) {
            pixly.read(pixly.getBackBuffer());
            status = 0;
            return true;
        }
        return false;
    }

    @Override
    public boolean haveOptionsWorkspace() {
        return optionsWorkspace != null;
    }

    @Override
    public Workspace getOptionsWorkspace() {
        return optionsWorkspace;
    }

    @Override
    public String getName() {
        return "等距立方体工具";
    }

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

    @Override
    public boolean isDoingComplexStuff() {
        return true;
    }
}
