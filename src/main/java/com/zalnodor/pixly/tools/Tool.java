/*
 * Base for every tool: a libGDX InputProcessor whose input callbacks all return false, plus press,
 * drag, release and abort hooks that subclasses override for pointer strokes. registerTools builds
 * one instance per ToolDescript constant and stores it at that constant's ordinal, so the enum can
 * index the returned array. started applies the tool's remembered brush size to Pixly, and ended
 * saves the current size back, so each tool keeps its own size across switches. Subclasses must
 * supply getName and changesMade. Everything else has an empty or false default.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.zalnodor.pixly.ColorUtil;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Workspace;

/**
 * 一个工具，实现了InputProcessor
 */
public abstract class Tool implements InputProcessor {
    /**
     * The brush size this tool remembers between activations. Subclasses set their starting value
     * in their constructors.
     */
    int myBrushSize = 1;

    /**
     * 工具栏图标
     */
    protected TextureRegion icon = null;

    /**
     * 临时的颜色
     */
    protected Color temporary = new Color();

    /**
     * 创建所有工具，按ToolDescript的顺序排列
     */
    public static Tool[] registerTools(Pixly pixly) {
        // The array is sized by the enum, so any constant not assigned below stays null.
        Tool toolbar[] = new Tool[Pixly.ToolDescript.values().length];

        // Each entry is placed at its constant's ordinal, so the order of these lines does not
        // matter.
        toolbar[Pixly.ToolDescript.移动.ordinal()] = new Move(pixly);

        toolbar[Pixly.ToolDescript.Brush.ordinal()] = new Brush(pixly);
        toolbar[Pixly.ToolDescript.PatternStamp.ordinal()] = new PatternStamp(pixly);
        toolbar[Pixly.ToolDescript.切换.ordinal()] = new Toggle(pixly);
        toolbar[Pixly.ToolDescript.Spray.ordinal()] = new Spray(pixly);
        toolbar[Pixly.ToolDescript.Eraser.ordinal()] = new Eraser(pixly);
        toolbar[Pixly.ToolDescript.颜色选择.ordinal()] = new ColorPick(pixly);

        toolbar[Pixly.ToolDescript.PlaceText.ordinal()] = new PlaceText(pixly);
        toolbar[Pixly.ToolDescript.Marquee.ordinal()] = new Marquee(pixly);
        toolbar[Pixly.ToolDescript.MagicWand.ordinal()] = new MagicWand(pixly);
        toolbar[Pixly.ToolDescript.MarqueeBrush.ordinal()] = new MarqueeBrush(pixly);
        toolbar[Pixly.ToolDescript.MarqueeSelect.ordinal()] = new MarqueeSelect(pixly);
        toolbar[Pixly.ToolDescript.MarqueeUnselect.ordinal()] = new MarqueeUnselect(pixly);
        toolbar[Pixly.ToolDescript.彩虹笔刷.ordinal()] = new RainbowBrush(pixly);

        // filters

        toolbar[Pixly.ToolDescript.PaintBucket.ordinal()] = new PaintBucket(pixly);
        toolbar[Pixly.ToolDescript.梯度.ordinal()] = new Gradient(pixly);

        toolbar[Pixly.ToolDescript.IsometricLine.ordinal()] = new IsometricLine(pixly);
        // The same class serves two entries: the vertical plane gets 1 and the horizontal plane
        // gets 0.
        toolbar[Pixly.ToolDescript.IsometricVPlane.ordinal()] = new IsometricPlane(pixly, 1);
        toolbar[Pixly.ToolDescript.IsometricHPlane.ordinal()] = new IsometricPlane(pixly, 0);
        toolbar[Pixly.ToolDescript.IsometricTile.ordinal()] = new IsometricTile(pixly);
        toolbar[Pixly.ToolDescript.IsometricCube.ordinal()] = new IsometricCube(pixly);

        toolbar[Pixly.ToolDescript.线.ordinal()] = new Line(pixly);
        toolbar[Pixly.ToolDescript.圆.ordinal()] = new Circle(pixly);
        toolbar[Pixly.ToolDescript.椭圆.ordinal()] = new EllipseTool(pixly);
        toolbar[Pixly.ToolDescript.矩形.ordinal()] = new RectangleTool(pixly);
        toolbar[Pixly.ToolDescript.多边形工具.ordinal()] = new Polygon(pixly);
        toolbar[Pixly.ToolDescript.弧线.ordinal()] = new ArcTool(pixly);
        toolbar[Pixly.ToolDescript.曲线.ordinal()] = new CurveTool(pixly);
        return toolbar;
    }


    @Override
    public boolean keyTyped(char character) {
        // Under the InputProcessor contract, returning false marks the event as not handled.
        return false;
    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    /**
     * 如果处理这个事件则返回true
     */
    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return false;
    }

    /**
     * 如果处理这个事件则返回true
     */
    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        return false;
    }

    /**
     * 如果处理这个事件则返回true
     */
    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {
        return false;
    }

    /**
     * 如果处理这个事件则返回true
     */
    @Override
    public boolean mouseMoved(int x, int y) {
        return false;
    }

    /**
     * 如果处理这个事件则返回true
     */
    @Override
    public boolean scrolled(float amountX, float amount) {
        return false;
    }

    /**
     * 默认开始和结束的设置
     */

    public void started() {
        // Pushes this tool's remembered size into the shared brush size when the tool becomes
        // active.
        Pixly.get().setBrushSize(myBrushSize);
    }

    public void ended() {
        // Reads back the shared size, so changes made while this tool was active carry over to its
        // next use.
        myBrushSize = Pixly.get().currentBrushSize;
    }


    /**
     * 工具在这里绘制界面
     */
    public void drawUI(SpriteBatch uiBatch, ShapeRenderer shapeRenderer) {
    }

    public void drawCanvas(SpriteBatch batch, ShapeRenderer shapeRenderer) {
    }

    /**
     * 工具正在进行复杂操作时返回true
     */
    public boolean isDoingComplexStuff() {
        return false;
    }

    /**
     * 是否有选项窗口
     */
    public boolean haveOptionsWorkspace() {
        return false;
    }

    /**
     * return null if no options
     */
    public Workspace getOptionsWorkspace() {
        return null;
    }

    public void dispose() {
    }

    public TextureRegion getIcon() {
        return icon;
    }

    public void brushResizeShowOff(int x, int y, float hue) {
        // Color is mixed by source alpha, while destination alpha adds source and destination, so
        // the preview never lowers alpha.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl20.glBlendFuncSeparate(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, GL20.GL_ONE, GL20.GL_ONE);
        Gdx.gl20.glBlendEquationSeparate(GL20.GL_FUNC_ADD, GL20.GL_FUNC_ADD);
        Pixly.get().texture.begin();
        ColorUtil.HSBtoRGB(temporary, hue, 60, 80);
        temporary.a = 0.8f;
        // Draws the preview with the brush's calculated shape at 0.8 alpha.
        Pixly.get().drawBrushCalculated(x, y, temporary);
        Pixly.get().texture.end();
    }

    public abstract String getName();

    /**
     * 鼠标事件
     */
    public void press(float x, float y, int mbtn) {
    }

    public void drag(float x, float y) {
    }

    public void release(float x, float y) {
    }

    public void abort() {
    }


    /**
     * 是否做了修改
     */
    public abstract boolean changesMade();


    /**
     * Defaults to false. Tools override it to return true.
     */
    public boolean shouldWriteStepBeforeEdit() {
        return false;
    }


    /** Allow a tool specific undo, if it doesnt have undo return false, if it has handle it and return true. */
    public boolean allowUndo() {
        return false;
    }
    /**
     * The default reports that no tool-specific undo took place.
     */
    public boolean undo() {
        return false;
    }
}
