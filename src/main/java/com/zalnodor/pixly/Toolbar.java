/*
 * Draws a scrollable strip of tool menu items, plus an optional second strip for the sub-items of
 * one item, and turns touches, wheel scrolling and key presses into tool switches. The constructor
 * builds the menuItems tree with factory helpers whose actions mostly call switchTool. recalcSize
 * runs updateScrollLength, which sets `off`, the two scroll bar areas and the scissor rectangles
 * that draw and touchUp both rely on, and then places the close, open and quick-toggle buttons.
 * touchUp turns a tap position into an item index by dividing by the item pitch (dp8+dp48),
 * updates the bufferSelected/lastSelected/fatherOfSelected trio and runs the item's action. Shared
 * state includes shown, subItems, subParent and perpetualCount.
 */
package com.zalnodor.pixly;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.utils.ArrayMap;
import com.zalnodor.pixly.tools.ColorPick;
import com.zalnodor.pixly.tools.PlaceText;
import com.zalnodor.pixly.tools.Tool;
import com.zalnodor.pixly.ui.ScrollBar;
import com.zalnodor.pixly.ui.Widget;

public class Toolbar extends Widget {
    /**
     * Style codes. alwaysShown keeps the bar visible. autoHide hides it after any touchDown on the
     * shown bar that no scroll bar consumes. toggleable adds a close button and, while hidden, an
     * open button. draw and touchDown compare against the literal 2 for toggleable.
     */
    public static final int style_alwaysShown = 0;
    public static final int style_autoHide = 1;
    public static final int style_toggleable = 2;
    private int style = style_alwaysShown;
    /**
     * Hit area for the shortcut that re-triggers lastSelected while the bar is hidden; recalcSize
     * sets its position only when lastSelected is non-null.
     */
    Rectangle quickToggleButton = new Rectangle(0,0,Util.dp48,Util.dp48);
    public boolean shown;
    ArrayMap<String,TextureRegion> atlas;
    TextureRegion subDown;
    Sprite closeButton,openButton,subItemsIcon,mainStartArrow,subStartArrow;

    /**
     * Marker drawn beside a main item when that item is fatherOfSelected, in landscape only.
     */
    private final TextureRegion fatherDown;


    Pixly pixly;
    public MenuItem[] menuItems;
    public MenuItem[] subItems = null;
    /**
     * bufferSelected is the currently marked item and lastSelected the one before it, which the
     * quick-toggle button re-triggers. fatherOfSelected is the main item whose sub-list owns the
     * current selection.
     */
    public MenuItem lastSelected = null;
    public MenuItem bufferSelected = null;
    public MenuItem fatherOfSelected = null;
    /**
     * Index into menuItems of the item whose sub-list was last opened, or -1 before any.
     * getFatherOf and recalcSize read it.
     */
    int subParent = -1;
    /**
     * Distance from the screen edge to the first main item. updateScrollLength recomputes it from
     * zero on every call.
     */
    private float off;
    ScrollBar scrollBar,subScrollBar;
    /**
     * Counts opens and quick toggles since a sub-list was last opened, because touchUp resets it
     * then. triggerItem only checks whether it is above zero.
     */
    int perpetualCount = 0;

    /**
     * Screen-space clip rectangles derived from the two scroll bar areas in updateScrollLength and
     * pushed around the item loops in draw.
     */
    Rectangle itemsScissors,subItemsScissors;
    public Toolbar(final Pixly pixly, AssetManager assets, Camera uicam, Matrix4 defaultTransform) {

        // Device type 0 starts hidden, every other type starts shown.
        if(Util.deviceType == 0)
        {
            style = style_toggleable;
            shown = false;
        }
        else {
            style = style_alwaysShown;
            shown = true;
        }

        // The style is then set to toggleable for every device, so only the initial shown value
        // depends on device type.
        style = style_toggleable;

        atlas = pixly.atlases.get("Toolbar");
        final TextureRegion region = atlas.get("toolbar");
        subDown = atlas.get("subitems");
        // All three buttons share the "toolbar" region. recalcSize swaps subItemsIcon to the icon
        // of the opened parent item.
        closeButton = new Sprite(region);
        openButton = new Sprite(region);
        subItemsIcon = new Sprite(region);
        mainStartArrow = new Sprite(subDown);
        subStartArrow = new Sprite(subDown);
        closeButton.setSize(Util.dp48, Util.dp48);
        openButton.setSize(Util.dp48, Util.dp48);
        subItemsIcon.setSize(Util.dp48,Util.dp48);
        // The start arrows are dp48 by dp6 strips. recalcSize rotates them to suit the
        // orientation.
        mainStartArrow.setSize(Util.dp48,Util.dp6);
        subStartArrow.setSize(Util.dp48,Util.dp6);

        fatherDown = atlas.get("fatheritem");

        // The field has to be set before menuItems is built, because createDefaultItem and the
        // other factories read this.pixly rather than the constructor parameter.
        this.pixly = pixly;
        // The array order is the on-screen order, and touchUp indexes this array directly with the
        // tapped slot. Brush is not in its own list, so getSubItemsWithMainTool prepends it,
        // giving Brush, 彩虹笔刷, Spray, PatternStamp, 切换. IsometricCube is already listed, so its
        // list stays at five entries.
        menuItems = new MenuItem[]{
                makeMove(),
                createSubMenuWithMasterTool(Pixly.ToolDescript.Brush
                        ,createDefaultItem(Pixly.ToolDescript.彩虹笔刷)
                        ,createDefaultItem(Pixly.ToolDescript.Spray)
                        ,createDefaultItem(Pixly.ToolDescript.PatternStamp)
                        ,createDefaultItem(Pixly.ToolDescript.切换)
                        )
                ,createDefaultItem(Pixly.ToolDescript.Eraser)
                ,createSubMenuWithMasterTool(Pixly.ToolDescript.PaintBucket
                        ,createDefaultItem(Pixly.ToolDescript.梯度)
                )
                ,new MenuItem(new MenuItem.Action() {
                    @Override
                    public void trigger(Pixly pixly) {
                        // touchUp moves bufferSelected into lastSelected before it runs this
                        // action. lastSelected is therefore the item selected before the picker,
                        // and it is stored only when coming from another tool, so re-tapping the
                        // picker keeps the earlier item.
                        ColorPick pick = ((ColorPick)pixly.tools[Pixly.ToolDescript.颜色选择.ordinal()]);
                        pick.myItem = myItem;
                        if(pixly.currentTool!= Pixly.ToolDescript.颜色选择)
                            pick.previousItem = lastSelected;
                        switchTool(Pixly.ToolDescript.颜色选择);
                    }
                },"取色器",atlas.get("color_picker"))
                ,createSubMenuWithMasterTool("Marquee",atlas.get("marquee")
                        , Pixly.ToolDescript.MarqueeSelect
                        ,createDefaultItem(Pixly.ToolDescript.MarqueeUnselect)
                        ,createDefaultItem(Pixly.ToolDescript.MagicWand)
                        ,createDefaultItem(Pixly.ToolDescript.MarqueeBrush)
                        ,createDefaultItem(Pixly.ToolDescript.Marquee)
                )
                ,createSubMenuWithMasterTool("文本",atlas.get("text")
                        ,Pixly.ToolDescript.PlaceText
                        ,new MenuItem(new MenuItem.Action() {
                    @Override
                    public void trigger(final Pixly pixly) {
                        // The dialog is prefilled with the current text. Confirming stores the new
                        // text, and both confirming and cancelling switch to PlaceText; on cancel
                        // the old text stays.
                        Gdx.input.getTextInput(new Input.TextInputListener() {
                            @Override
                            public void input(String currentText) {
                                ((PlaceText)pixly.tools[Pixly.ToolDescript.PlaceText.ordinal()]).currentText = currentText;
                                switchTool(Pixly.ToolDescript.PlaceText);
                            }

                            @Override
                            public void canceled() {
                                switchTool(Pixly.ToolDescript.PlaceText);
                            }
                        }, "输入需要绘制的文本:", ((PlaceText) pixly.tools[Pixly.ToolDescript.PlaceText.ordinal()]).currentText, "");
                    }
                },"更改文本",atlas.get("writetext"))
                )
                ,createSubMenuWithMasterTool(Pixly.ToolDescript.IsometricCube
                        ,createDefaultItem(Pixly.ToolDescript.IsometricLine)
                        ,createDefaultItem(Pixly.ToolDescript.IsometricVPlane)
                        ,createDefaultItem(Pixly.ToolDescript.IsometricHPlane)
                        ,createDefaultItem(Pixly.ToolDescript.IsometricTile)
                        ,createDefaultItem(Pixly.ToolDescript.IsometricCube))
                ,createSubMenuWithMasterTool(Pixly.ToolDescript.线
                         , createDefaultItem(Pixly.ToolDescript.弧线)
                        ,createDefaultItem(Pixly.ToolDescript.曲线))
                ,createSubMenuWithMasterTool("多边形",atlas.get("polygon")
                        ,Pixly.ToolDescript.矩形
                        ,createDefaultItem(Pixly.ToolDescript.圆)
                        ,createDefaultItem(Pixly.ToolDescript.椭圆)
                        ,createDefaultItem(Pixly.ToolDescript.矩形)
                        ,createDefaultItem(Pixly.ToolDescript.多边形工具)
                )
        };
        // The scroll bars start with empty areas, and recalcSize fills them in. They have to exist
        // before the recalcSize call below, because updateScrollLength writes into them.
        scrollBar = new ScrollBar( new Rectangle() );
        subScrollBar = new ScrollBar( new Rectangle() );
        itemsScissors = new Rectangle();
        subItemsScissors = new Rectangle();
        recalcSize();
    }
    /**
     * Both `off` and the scroll areas depend on the style, so the layout is recomputed at once.
     */
    public void setStyle(int style_)
    {
        style = style_;
        recalcSize();
    }



    /**
     * userData holds the tool enum, so sub-lists can be searched for a tool and draw can match a
     * sub-item against its father's tool.
     */
    MenuItem createDefaultItem(final Pixly.ToolDescript tool)
    {
        final Tool toolObject = pixly.tools[tool.ordinal()];
        MenuItem item = new MenuItem(new MenuItem.Action() {
            @Override
            public void trigger(Pixly pixly) {
                switchTool(tool);
            }
        }, toolObject.getName(), toolObject.getIcon() );
        item.userData = tool;
        return item;
    }
    /**
     * Plain sub-menu holder with no action of its own.
     */
    MenuItem createSubMenu(String name, TextureRegion icon, MenuItem... subItems)
    {
        return new MenuItem(subItems,name,icon);
    }

    /**
     * Returns the list unchanged if some item's userData equals mainTool. Otherwise it returns a
     * new array with a default item for mainTool at index 0, so four sub-items become five. Items
     * with null userData, such as 更改文本, never match.
     */
    MenuItem[] getSubItemsWithMainTool(Pixly.ToolDescript mainTool, MenuItem ... subItems)
    {
        boolean contains = false;
        for(MenuItem subItem : subItems )
            if( mainTool.equals(subItem.userData) ) {
                contains = true;
                break;
            }
        if(!contains)
        {
            MenuItem[] temp = new MenuItem[subItems.length+1];
            temp[0] = createDefaultItem(mainTool);
            System.arraycopy(subItems, 0, temp, 1, subItems.length);
            subItems = temp;
        }
        return subItems;
    }
    /**
     * The title and icon are given explicitly. The main item switches to mainTool, and its
     * sub-list is sure to contain mainTool.
     */
    MenuItem createSubMenuWithMasterTool(String title,TextureRegion icon, final Pixly.ToolDescript mainTool, MenuItem... subItems)
    {
        subItems = getSubItemsWithMainTool(mainTool, subItems);
        MenuItem item = new MenuItem(new MenuItem.Action() {
            @Override
            public void trigger(Pixly pixly) {
                switchTool(mainTool);
            }
        }, title,icon, subItems);
        item.userData = mainTool;
        return item;
    }
    /**
     * Same as the titled variant, but the name and icon come from mainTool's tool object.
     */
    MenuItem createSubMenuWithMasterTool(final Pixly.ToolDescript mainTool, MenuItem... subItems)
    {
        subItems = getSubItemsWithMainTool(mainTool, subItems);
        Tool toolObject = pixly.tools[mainTool.ordinal()];
        MenuItem item = new MenuItem(new MenuItem.Action() {
            @Override
            public void trigger(Pixly pixly) {
                switchTool(mainTool);
            }
        }, toolObject.getName(),toolObject.getIcon(), subItems );
        item.userData = mainTool;
        return item;
    }

    /**
     * With an empty selection this behaves as the 移动 tool. With a selection it starts the
     * free-transform workspace instead and leaves currentTool unchanged.
     */
    MenuItem makeMove()
    {
        Tool tool = pixly.tools[Pixly.ToolDescript.移动.ordinal()];
        return new MenuItem(new MenuItem.Action() {
            @Override
            public void trigger(Pixly pixly) {
                if(pixly.selection.isEmpty())
                    switchTool(Pixly.ToolDescript.移动);
                else {
                    pixly.currentWorkspace = pixly.freeTransform;
                    pixly.freeTransform.start();    // 开始
                    pixly.freeTransform.operationName = "移动";
                }
            }
        },tool.getName(),tool.getIcon())
        {
            // While a selection exists the item reports unselectable, so touchUp and triggerItem
            // do not mark it as bufferSelected.
            @Override
            public boolean isSelectable() {
                return Toolbar.this.pixly.selection.isEmpty();
            }
        };
    }

    @Override
    public void recalcSize() {
        // updateScrollLength comes first, so the scroll areas and `off` are current before
        // anything else reads them.
        super.recalcSize();
        updateScrollLength();
        // The guard skips the icon update before any sub-list has been opened, while subParent is
        // still -1.
        if(subParent>=0 && subParent < menuItems.length)
            subItemsIcon.setRegion(menuItems[subParent].texture);

        // In landscape the bar is a column on the left and the buttons stack from the top-left
        // corner.
        if(Util.getCurrentDeviceOrientation()== Input.Orientation.Landscape)
        {
            closeButton.setPosition(Util.dp8,Gdx.graphics.getHeight()-(Util.dp8+Util.dp48));
            subItemsIcon.setPosition(Util.dp8*2f+Util.dp48,Gdx.graphics.getHeight()-(Util.dp8+Util.dp48));
            mainStartArrow.setOrigin(0,0);
            mainStartArrow.setRotation(0);
            mainStartArrow.setPosition(Util.dp8,Gdx.graphics.getHeight()-(Util.dp8+Util.dp48)-Util.dp6);
            subStartArrow.setOrigin(0,0);
            subStartArrow.setRotation(0);
            subStartArrow.setPosition(Util.dp8*2f+Util.dp48,Gdx.graphics.getHeight()-(Util.dp8+Util.dp48)-Util.dp6);
            // middle is the centre of the height below the top band of dp48+dp16, shifted back up
            // by that band. With height 1000, dp48 = 48 and dp16 = 16, middle = round(936*0.5 +
            // 64) = 532.
            float middle = Math.round( ( Gdx.graphics.getHeight() - Util.dp48- Util.dp16 ) * .5f + Util.dp48+Util.dp16 );
            // Alone, the open button is centred on middle. With a last item, the open button sits
            // dp4 above middle and the quick button ends dp4 below it.
            if(lastSelected==null)openButton.setPosition(Util.dp8,middle-Util.dp24);
            else {
                quickToggleButton.x = Util.dp8;
                quickToggleButton.y = middle - Util.dp48 - Util.dp4;
                openButton.setPosition(Util.dp8,middle+Util.dp4);
            }
        }
        else
        {
            // In portrait the bar is a row along the bottom and the buttons stack up from the
            // bottom-left corner.
            closeButton.setPosition(Util.dp8,Util.dp8);
            subItemsIcon.setPosition(Util.dp8,Util.dp8*2f+Util.dp48);
            mainStartArrow.setOrigin(0,0);
            mainStartArrow.setRotation(90);
            mainStartArrow.setPosition(Util.dp8+Util.dp48+Util.dp6,Util.dp8);
            subStartArrow.setOrigin(0,0);
            subStartArrow.setRotation(180);
            subStartArrow.setPosition(Util.dp8+Util.dp48,Util.dp8*2f+Util.dp48*2f+Util.dp6);
            // The horizontal centre is taken of the width minus two button slots, and the two
            // buttons straddle it with a dp4 gap on each side.
            float middle = ( Gdx.graphics.getWidth() - (Util.dp48+Util.dp8)*2f )*.5f;
            if(lastSelected==null)openButton.setPosition(middle-Util.dp24,Util.dp8);
            else {
                openButton.setPosition(middle-Util.dp48-Util.dp4, Util.dp8 );
                quickToggleButton.x = middle+Util.dp4;
                quickToggleButton.y = Util.dp8;
            }
        }
    }
    @Override
    public void    draw(SpriteBatch batch,ShapeRenderer shapeRenderer){
        // Return before batch.begin() so begin and end always stay paired. A colorEditing value of
        // -1 or higher hides the toolbar. A workspace hides it too, unless it takes the input
        // itself: then only it draws the toolbar and passes it touches (the tutorial).
        if(pixly.colorDialog.colorEditing>=-1)return;
        if(pixly.currentWorkspace != null && !pixly.currentWorkspace.isCustomHandlingInput())return;
        // Both bars are updated once per drawn frame, before their scrolled values are used for
        // positions.
        scrollBar.update();
        subScrollBar.update();
        batch.setColor(Color.WHITE);
        batch.begin();
        if(shown) {
            boolean drawCloseButton = style == 2;
            float start = scrollBar.scrolled;
            boolean vertical = Util.getCurrentDeviceOrientation() == Input.Orientation.Landscape;

            if(drawCloseButton)
            {
                closeButton.draw(batch);
                // The start arrow only shows while the list is scrolled by at most dp32.
                if( scrollBar.scrolled <= Util.dp32 )
                    mainStartArrow.draw(batch);
                // The flush sends the unclipped close button and arrow to the GPU before the
                // scissor is pushed, so they are not clipped with the items.
                batch.flush();
            }

            ScissorStack.pushScissors(itemsScissors);

            int i = 0;
            for(MenuItem B : menuItems)
            {
                // Each item is offset by one pitch. In landscape, item 0's bottom edge is at
                // height - off + scrolled. With the toggleable off of two pitches, item 0's top
                // sits dp8 below the close button.
                float cur = start + -(i)*(Util.dp8+Util.dp48);

                if(vertical)
                {
                    batch.draw(B.texture,Util.dp8,Gdx.graphics.getHeight()-off+cur,Util.dp48,Util.dp48);
                    if(B==fatherOfSelected)
                    {
                        // The father marker takes priority over the selection marker. Both are
                        // thin strips rotated 90 degrees at the left edge.
                        batch.draw(fatherDown,Util.dp6,Gdx.graphics.getHeight()-off+cur,0,0,Util.dp48,Util.dp6,1,1,90);
                    } else
                    if(B==bufferSelected)
                    {
                        batch.draw(subDown,Util.dp6,Gdx.graphics.getHeight()-off+cur,0,0,Util.dp48,Util.dp6,1,1,90);
                    }

                }
                else
                    batch.draw(B.texture,Util.dp8-cur+off,Util.dp8,Util.dp48,Util.dp48);
                i++;
            }
            // The items are flushed while the scissor is still active; drawn after the pop, they
            // would escape the clip.
            batch.flush();

            ScissorStack.popScissors();

            if(subItems!=null)
            {
                start = subScrollBar.scrolled;
                if(drawCloseButton)
                {
                    subItemsIcon.draw(batch);
                    if( subScrollBar.scrolled <= Util.dp32 )
                        subStartArrow.draw(batch);
                    batch.flush();
                }

                ScissorStack.pushScissors(subItemsScissors);
                i=0;
                for(MenuItem B : subItems)
                {
                    if(vertical)
                    {
                        // Sub-items go in a second column at x = dp16+dp48 and use the same
                        // top-down layout as the main column.
                        batch.draw(B.texture, Util.dp16+Util.dp48, Gdx.graphics.getHeight()-off +start + -(i)*(Util.dp8+Util.dp48), Util.dp48, Util.dp48);

                        if(B==bufferSelected)
                        {
                            batch.draw(subDown,Util.dp8+Util.dp48+Util.dp8,Gdx.graphics.getHeight()-(Util.dp8+Util.dp48)*i+start-off,0,0,Util.dp48,Util.dp6,1,1,90);
                        }
                        else if(fatherOfSelected!=null && fatherOfSelected.userData!=null && fatherOfSelected.userData.equals(B.userData))
                        {
                            batch.draw(subDown,Util.dp8+Util.dp48+Util.dp8,Gdx.graphics.getHeight()-(Util.dp8+Util.dp48)*i+start-off,0,0,Util.dp48,Util.dp6,1,1,90);
                        }

                    }
                    else {
                        // In portrait, sub-items form a column growing upward from two pitches
                        // plus dp8, above the close button and the sub-item icon.
                        float y = (Util.dp48 + Util.dp8) * 2f + Util.dp8 + (i) * (Util.dp8 + Util.dp48) - start;
                        batch.draw(B.texture, Util.dp8, y, Util.dp48, Util.dp48);
                        if(B==bufferSelected)
                            batch.draw(subDown,Util.dp8,y,0,0,Util.dp48,Util.dp6,1,1,90);
                        else if(fatherOfSelected!=null && fatherOfSelected.userData!=null && fatherOfSelected.userData.equals(B.userData))
                            batch.draw(subDown,Util.dp8,y,0,0,Util.dp48,Util.dp6,1,1,90);
                    }
                    i++;
                }
                batch.flush();
                ScissorStack.popScissors();
            }

        }
        else
        {
            // While hidden, only the open button shows, plus the lastSelected icon in the
            // quick-toggle slot when there is one.
            openButton.draw(batch);
            if(lastSelected!=null)batch.draw(lastSelected.texture, quickToggleButton.x,quickToggleButton.y,Util.dp48,Util.dp48);
        }

        batch.end();
    }
    public void switchTool(Pixly.ToolDescript t)
    {
        // Re-selecting the current tool does nothing. Otherwise the old tool's ended runs before
        // the new tool's started, and its name is shown in a toast.
        if(t!= pixly.currentTool) {
            pixly.tools[pixly.currentTool.ordinal()].ended();
            pixly.currentTool = t;
            pixly.basicToast.show(pixly.tools[pixly.currentTool.ordinal()].getName(),1f);
            pixly.tools[pixly.currentTool.ordinal()].started();
        }
    }

    @Override
    public boolean keyDown(int keycode) {
        // Any active workspace blocks the shortcuts, even one that handles input itself. Only B,
        // E, L, F and R are consumed; other keys return false.
        if(pixly.currentWorkspace!=null)return false;

        switch (keycode)
        {
            case Input.Keys.B:
                switchTool(Pixly.ToolDescript.Brush);
                break;
            case Input.Keys.E:
                switchTool(Pixly.ToolDescript.Eraser);
                break;
            case Input.Keys.L:
                switchTool(Pixly.ToolDescript.线);
                break;
            case Input.Keys.F:
                switchTool(Pixly.ToolDescript.PaintBucket);
                break;
            case Input.Keys.R:
                switchTool(Pixly.ToolDescript.彩虹笔刷);
                break;

            default:
                return false;
        }

        return true;
    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        if(pixly.currentWorkspace!=null && !pixly.currentWorkspace.isCustomHandlingInput())return false;
        // Touch y is measured from the top while sprite coordinates start at the bottom, so hit
        // tests against the sprites use flippedY.
        float flippedY = Gdx.graphics.getHeight() - y;
        if(shown)
        {
            if(style == 2)
                if(Util.spriteContains(closeButton,x,flippedY))
                {
                    Gdx.app.debug("toolbar","closed");
                    shown = false;
                    pixly.mementoManager.recalcSize();
                    return true;
                }
            // The scroll bars see the press first. Item taps return false here and are resolved in
            // touchUp.
            if(scrollBar.touchDown(x,y,pointer,button))
                return true;
            if(subItems!=null)
                if(subScrollBar.touchDown(x,y,pointer,button))
                    return true;

            // With autoHide, any press on the shown bar that no scroll bar took closes the bar and
            // the sub-list. It still returns false, so the press reaches other handlers.
            if(style == 1) {
                Gdx.app.debug("toolbar", "autoHide kicks-in");
                shown = false;
                pixly.mementoManager.recalcSize();
                subItems = null;
            }
        }
        else
        {
            if(Util.spriteContains(openButton,x,flippedY))
            {
                Gdx.app.debug("toolbar","opened");
                // Opening and quick toggles both raise perpetualCount, so triggerItem then treats
                // the next pick as a fresh choice.
                perpetualCount++;
                shown = true;
                pixly.mementoManager.recalcSize();
                return true;
            }
            if(lastSelected!=null && quickToggleButton.contains(x,flippedY))
            {
                perpetualCount++;
                // triggerItem(lastSelected) swaps the pair, with lastSelected taking the old
                // buffer, so repeated taps alternate between two items.
                triggerItem(lastSelected);
                return true;
            }
        }
        return false;
    }
    /**
     * Only the currently opened sub-list (subParent) is searched, by identity. Main items, and
     * items of other lists, give null.
     */
    public MenuItem getFatherOf(MenuItem menuItem)
    {
        if(subParent>=0 && subParent<menuItems.length) {
            if(menuItems[subParent].subItems==null)return null;
            for (int i = 0, subItemsLength = menuItems[subParent].subItems.length;
                 i < subItemsLength; i++) {
                MenuItem B = menuItems[subParent].subItems[i];

                if (B == menuItem)
                    return menuItems[subParent];
            }
        }
        return null;
    }

    public void triggerItem(MenuItem menuItem)
    {
        // Triggering always closes the open sub-list.
        subItems = null;
        if(menuItem!=bufferSelected && menuItem.isSelectable()) {
            fatherOfSelected = getFatherOf(menuItem);
            // The first pick right after opening a father's list, while the father is still
            // bufferSelected and perpetualCount is 0, replaces the father without storing it as
            // lastSelected. For example, tapping the Brush main item and then Spray leaves
            // lastSelected as it was before Brush.
            if(fatherOfSelected!=bufferSelected || perpetualCount> 0) {
                lastSelected = bufferSelected;
                bufferSelected = menuItem;
            }
            else bufferSelected = menuItem;
        }
        if(menuItem.triggersActions())
        {
            Pixly.PointerStatus tool = null;
            // The first pointer that is drawing with a tool is released at its last position
            // before the action runs and pressed again afterwards. The stroke ends under the old
            // tool and continues under the new one.
            for (int i = 0; i < pixly.pointers.size; i++) {
                Pixly.PointerStatus point = pixly.pointers.get(i);
                if (point.status == Pixly.PointerStatus.ActionStatus.Tool) {
                    tool = point;
                    break;
                }
            }
            if (tool != null) pixly.releaseTool(tool.lastPos.x, tool.lastPos.y);
            menuItem.action.trigger(pixly);
            if (tool != null) pixly.pressTool(tool.lastPos.x, tool.lastPos.y, tool.button);
            pixly.zpb.cancelAll();
        }
        // The layout is recomputed because lastSelected may have changed from null, which moves
        // the open and quick-toggle buttons.
        recalcSize();
    }


    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {
        if(pixly.currentWorkspace!=null && !pixly.currentWorkspace.isCustomHandlingInput())return false;
        // Nothing is hit-tested while hidden, since those buttons are handled in touchDown.
        if(!shown)return false;
        if(scrollBar.touchUp(x,y,pointer,button))return true;
        if(subScrollBar.touchUp(x,y,pointer,button))return true;
        float flippedY = Gdx.graphics.getHeight()-y;

        boolean vertical = Util.getCurrentDeviceOrientation()== Input.Orientation.Landscape;
        // The sub-list is tested before the main list.
        if(subItems != null && subScrollBar.area.contains(x,flippedY))
        {
            float targetFloat;
            if(vertical)
            {
                float closeOff = 0;
                if(style==Toolbar.style_toggleable)closeOff = Util.dp48+Util.dp8;
                // Landscape slot index: the distance down from the top edge minus the close-button
                // slot, plus the scroll, divided by the pitch. With scrolled 0, a tap 10 below
                // height - closeOff floors 10/pitch to slot 0.
                targetFloat = (Gdx.graphics.getHeight() - closeOff + subScrollBar.scrolled - flippedY)/(Util.dp8+Util.dp48);
            }
            else targetFloat = (flippedY - ((Util.dp8+Util.dp48)*2f + Util.dp4) + subScrollBar.scrolled )/(Util.dp8+Util.dp48);
            targetFloat = (float)Math.floor(targetFloat);
            // Taps before the first slot or past the last one fall through as unhandled.
            if( targetFloat < 0 || targetFloat>=(float)subItems.length)
                return false;
            int target = (int)targetFloat;
            MenuItem menuItem = subItems[target];
            if(menuItem==null)return false;

            triggerItem(menuItem);

            return true;
        }
        if(scrollBar.area.contains(x,flippedY))
        {
            float targetFloat;
            if(vertical)
            {
                float closeOff = 0;
                if(style==Toolbar.style_toggleable)closeOff = Util.dp48+Util.dp8;
                // Items are laid out top-down, so the unflipped y is used here
                targetFloat = (y + scrollBar.scrolled - closeOff)/(Util.dp8+Util.dp48);
            }
            else targetFloat = (x + scrollBar.scrolled - off ) / (Util.dp8+Util.dp48);

            targetFloat = (float)Math.floor(targetFloat);
            if( targetFloat < 0 || targetFloat>=(float)menuItems.length)
                return false;
            int target = (int)targetFloat;
            MenuItem menuItem = menuItems[target];
            if(menuItem==null)return false;


            // A main tap closes any sub-list. It is reopened below if this item has one.
            subItems = null;



            // Unlike triggerItem, a main tap always shifts bufferSelected into lastSelected.
            if(menuItem!=bufferSelected && menuItem.isSelectable()) {
                lastSelected = bufferSelected;
                bufferSelected = menuItem;
            }
            if(menuItem.triggersActions())
            {
                // The item becomes fatherOfSelected when its own tool appears among its sub-items.
                // Items built by createSubMenuWithMasterTool always qualify.
                int index = -1;
                if(menuItem.subItems!=null)for (int i = 0, subItemsLength = menuItem.subItems.length;
                     i < subItemsLength; i++) {
                    MenuItem B = menuItem.subItems[i];

                    if (B.userData != null && B.userData.equals(menuItem.userData)) {
                        index = i;
                        break;
                    }
                }
                if(index!=-1) {
                    fatherOfSelected = menuItem;
                }
                else
                    fatherOfSelected = null;

                // Same release, action, re-press sequence as in triggerItem, so the live stroke
                // switches tools mid-gesture.
                Pixly.PointerStatus tool = null;
                for(int i = 0; i < pixly.pointers.size; i++)
                {
                    Pixly.PointerStatus point = pixly.pointers.get(i);
                    if(point.status == Pixly.PointerStatus.ActionStatus.Tool)
                    {
                        tool = point;
                        break;
                    }
                }
                if(tool!=null) pixly.releaseTool(tool.lastPos.x,tool.lastPos.y);
                menuItem.action.trigger(pixly);
                if(tool!=null) pixly.pressTool(tool.lastPos.x,tool.lastPos.y,tool.button);
                pixly.zpb.cancelAll();
            }
            // perpetualCount is reset and the parent index recorded, so getFatherOf and
            // triggerItem treat the next sub pick as the first one after opening.
            if(menuItem.subItems!=null)
            {
                perpetualCount = 0;
                this.subItems = menuItem.subItems;
                subParent = target;
            }

            // Opening or closing a sub-list changes the sub scroll length and the sub-item icon,
            // so the layout is rebuilt.
            recalcSize();


            return true;
        }

        return false;
    }

    @Override
    public boolean touchDragged(int x, int y, int pointer) {
        if(pixly.currentWorkspace!=null && !pixly.currentWorkspace.isCustomHandlingInput())return false;
        if(!shown)return false;
        if(scrollBar.touchDragged(x,y,pointer))
            return true;
        // The sub bar only gets drags when a sub-list is open.
        if(subItems != null && subScrollBar.touchDragged(x,y,pointer))
            return true;

        return false;

    }

    @Override
    public boolean scrolled(float amountX, float amount) {
        if(pixly.currentWorkspace!=null && !pixly.currentWorkspace.isCustomHandlingInput())return false;
        // Short-circuiting means the sub bar only scrolls when the main bar did not consume the
        // event.
        if(scrollBar.scrolled(amountX, amount) || (subItems!=null && subScrollBar.scrolled(amountX, amount)) )
            return true;
        return false;
    }


    /**
     * Sets each scroll bar's area, direction and visible-versus-full length for the current
     * orientation and style, then turns both areas into scissor rectangles.
     */
    public void updateScrollLength()
    {
        off = 0;
        float minDist;
        float start;
        float end;
        float fullLen;
        boolean vertical = Util.getCurrentDeviceOrientation()== Input.Orientation.Landscape;
        if(vertical)
        {
            // The bottom reserve is the animation editor's height while it is open and not
            // minimized, otherwise one item slot plus margins.
            if (pixly.animationEditor.isShowing() && !pixly.animationEditor.isMinimized()) {
                minDist = Util.dp4 + pixly.animationEditor.rect.height;
            } else {
                minDist = Util.dp8 + Util.dp48 + Util.dp4;
            }
            start = minDist;
            end = Gdx.graphics.getHeight() - start;

            // The close button takes one slot at the top, which shortens the visible length and
            // pushes the items down by the same amount.
            if(style == Toolbar.style_toggleable)
            {
                float closeOff = Util.dp48+Util.dp8;
                end-=closeOff;
                off += closeOff;
            }

            // One more slot is added to off, so the first item is drawn a slot lower than the
            // reserved top.
            off += Util.dp48+Util.dp8;

            scrollBar.orientation = ScrollBar.Orientation.垂直;
            scrollBar.deltaMultiplier = 1;
            scrollBar.area.set(0,minDist,Util.dp48+Util.dp8+Util.dp4,end);
            // The full length is one pitch per item, and setSizes receives the visible length
            // first.
            fullLen = menuItems.length * (Util.dp8+Util.dp48);

            scrollBar.setSizes(end,fullLen);

            subScrollBar.deltaMultiplier = 1;
            // The sub bar sits in the next column and shares the main bar's vertical extent.
            subScrollBar.area.set(scrollBar.area.width + scrollBar.area.x, minDist, Util.dp48+Util.dp8, end);

            fullLen = 0;
            if(subItems!=null)
                fullLen = subItems.length * (Util.dp8+Util.dp48);
            subScrollBar.setSizes(end,fullLen);
        }
        else
        {
            start = 0;

            if(style == Toolbar.style_toggleable)
            {
                float closeOff = Util.dp8+Util.dp48;
                start+=closeOff;
                off += closeOff;
            }
            end =  Gdx.graphics.getWidth() - start;
            scrollBar.orientation = ScrollBar.Orientation.水平;
            // Portrait bars use a delta multiplier of -1, while landscape bars use 1.
            scrollBar.deltaMultiplier = -1;
            scrollBar.area.set(start,0,end,Util.dp48+Util.dp8+Util.dp4);

            // Portrait adds a trailing dp8 margin after the last item.
            fullLen = menuItems.length * (Util.dp8+Util.dp48) + Util.dp8;

            scrollBar.setSizes(end,fullLen);

            // The portrait sub-list is a left column starting two slots up, above the close button
            // and the sub-item icon, and running to the top of the screen.
            start = (Util.dp8 + Util.dp48) * 2f;
            end = Util.dp16 + Util.dp48;

            subScrollBar.deltaMultiplier = -1;
            subScrollBar.area.set(0,start,end,Gdx.graphics.getHeight()-start);

            fullLen = 0;
            if(subItems!=null)
                fullLen = subItems.length * (Util.dp8+Util.dp48);

            subScrollBar.setSizes(Gdx.graphics.getHeight()-start,fullLen);
        }

        // The scissors have to be recomputed after the areas change. They are derived through the
        // UI camera and the batch transform so that draw can push them directly.
        ScissorStack.calculateScissors(pixly.uicam,0,0,Gdx.graphics.getWidth(),Gdx.graphics.getHeight(),pixly.batch.getTransformMatrix(),scrollBar.area,itemsScissors);
        ScissorStack.calculateScissors(pixly.uicam,0,0,Gdx.graphics.getWidth(),Gdx.graphics.getHeight(),pixly.batch.getTransformMatrix(),subScrollBar.area,subItemsScissors);



    }


}
