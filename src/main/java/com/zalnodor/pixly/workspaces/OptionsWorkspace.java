/*
 * Builds a full-screen options page: a header with an icon and a title, a scrolling list of
 * labelled rows, and a centred OK button in a bottom strip. Each register method adds one row
 * whose control is bound by reflection to a public field of a given object, or to caller
 * callbacks, and places it from the running row counter `lines`. Every row appends to the parallel
 * arrays `addedWidgets`, `lineNames` and `editCallbacks`, so index i in each refers to row i.
 * Field-bound rows and sliders also add a start callback, which `start()` runs to pull current
 * field values back into the controls before the page is shown. While a color chooser is editing,
 * `softHider` takes every input event and the page itself is not drawn.
 */
package com.zalnodor.pixly.workspaces;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.utils.Array;
import com.zalnodor.pixly.ClassUtils;
import com.zalnodor.pixly.ColorDialog;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.NamedValue;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.ui.Button;
import com.zalnodor.pixly.ui.ColorChooser;
import com.zalnodor.pixly.ui.ScrollBar;
import com.zalnodor.pixly.ui.Spinner;
import com.zalnodor.pixly.ui.VisualSlider;
import com.zalnodor.pixly.ui.Widget;

import java.lang.reflect.Field;

public class OptionsWorkspace extends Workspace {
    /**
     * Layout values computed in recalcSize and reused by draw and by every register method.
     */
    float headerSize, titleScale, titleY;
    TextureRegion icon;
    String title;
    Rectangle visibleArea, scissor;
    /**
     * Run in registration order by start() to pull current values back into the row controls.
     */
    Array<StartCallback> startCallbacks;
    Array<Widget> addedWidgets;
    Array<String> lineNames;
    Runnable okCallback;
    Button okBtn;
    ScrollBar scrollbar;
    /**
     * Whether the mini view was showing when start() hid it; end() restores it.
     */
    boolean miniState;
    /**
     * Indexed by row position; a null slot means the row has no extra edit callback.
     */
    Array<Runnable> editCallbacks = new Array<>();
    /**
     * Set only while a color chooser is editing; when non-null it receives every input event and
     * draw() does nothing.
     */
    Widget softHider = null;

    /**
     * Number of rows registered so far; row i's vertical position is derived from it at
     * registration time, at a pitch of dp48 + dp8 per row.
     */
    int lines = 0;

    public OptionsWorkspace(Pixly context, TextureRegion icon, String title){
        super(context);
        this.icon = icon;
        this.title = title;
        startCallbacks = new Array<>();
        addedWidgets = new Array<>();
        lineNames = new Array<>();
        // OK button anchored at half the screen width, shifted left by half its own width, so it
        // stays centred dp8 above the bottom edge.
        okBtn = add(new Button(new Rectangle(), "好"), Widget.MIDDLE_PRIORITY);
        okBtn.percentage = new Rectangle(.5F,0,0,0);
        okBtn.offset = new Rectangle(-Util.dp48phi * .5F, Util.dp8, Util.dp48phi, Util.dp48);
        okBtn.callback = new Button.Callback() {
            @Override
            public void trigger() {
                end();
                // end() runs before the OK callback, so the mini view state is already restored
                // when the callback sees it.
                if(okCallback != null) okCallback.run();
            }
        };
        visibleArea = new Rectangle();
        scrollbar = add(new ScrollBar(visibleArea), Widget.MIDDLE_PRIORITY);
        scissor = new Rectangle();

        // Computes the layout once with zero rows; start() recomputes it, so rows registered later
        // are counted in the scroll height.
        recalcSize();
    }

    public void setOkCallback(Runnable runnable){
        this.okCallback = runnable;
    }

    public void setEditCallbackFor(int line, Runnable runnable){
        int size = line - (editCallbacks.size-1);
        if(size > 0) editCallbacks.addAll(new Runnable[size]);
        editCallbacks.set(line, runnable);
    }

    @Override
    public void recalcSize() {
        rect.set(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        scrollbar.rect.set(rect);
        // Device type 2 gets a header of dp96 times phi; any other type gets dp96 + dp16.
        headerSize = Util.deviceType == 2 ? Util.dp96 * Util.phi : Util.dp96 + Util.dp16;
        // Rounded so the title font is always scaled by a whole number.
        titleScale = Math.round(Util.deviceType == 2 ? Util.density * 8 : Util.density * 6);
        FontUtil.munroNarrow48pt.getData().setScale(titleScale);
        // The baseline is raised by half the cap height so the title sits centred in the header
        // band.
        titleY = Gdx.graphics.getHeight() - headerSize * .5F + FontUtil.calculateHalfCap(FontUtil.munroNarrow48pt);
        // The list area runs from just above the OK strip (dp48 + dp16 + 1) up to the header,
        // leaving dp4 on the right.
        visibleArea.set(0, Util.dp48+Util.dp16+1, Gdx.graphics.getWidth()-Util.dp4, Gdx.graphics.getHeight() - headerSize - Util.dp48 - Util.dp16);
        // Content height is one row pitch per registered row plus top padding; with no rows it is
        // only dp8 + duoLine.
        scrollbar.setSizes(visibleArea.height, lines * (Util.dp8+Util.dp48) + Util.dp8 + Util.duoLine);
        // Converts the list area into a scissor rectangle through the UI camera, which draw() uses
        // to clip the rows.
        ScissorStack.calculateScissors(pixly.uicam, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), pixly.batch.getTransformMatrix(), visibleArea, scissor);
        super.recalcSize();
    }

    @Override
    public boolean keyDown(int keycode) {
        if(softHider != null){
            softHider.keyDown(keycode);
            return true;
        }
        else switch(keycode){
            // BACK, ESCAPE and DEL close the page without running the OK callback.
            case Input.Keys.BACK:
            case Input.Keys.ESCAPE:
            case Input.Keys.DEL:
                end();
                return true;
            default:
                scrollbar.keyDown(keycode);
                return true;
        }
    }

    @Override
    public boolean keyUp(int keycode) {
        if(softHider != null){
            softHider.keyUp(keycode);
            return true;
        }
        else{
            scrollbar.keyUp(keycode);
            return true;
        }
    }

    @Override
    public boolean keyTyped(char character) {
        if(softHider != null) {
            softHider.keyTyped(character);
            return true;
        }else{
            scrollbar.keyTyped(character);
            return true;
        }
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if(softHider != null){
            softHider.touchDown(screenX, screenY, pointer, button);
            return true;
        }
        else{
            // The OK button gets the touch first; only if it does not take it does the scroll bar,
            // which holds all row controls, receive it.
            if(okBtn.touchDown(screenX, screenY, pointer, button)) return true;
            scrollbar.touchDown(screenX, screenY, pointer, button);
            return true;
        }
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if(softHider != null){
            softHider.touchUp(screenX, screenY, pointer, button);
            return true;
        }
        else{
            if(okBtn.touchUp(screenX, screenY, pointer, button)) return true;
            scrollbar.touchUp(screenX, screenY, pointer, button);
            return true;
        }
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if(softHider != null){
            softHider.touchDragged(screenX, screenY, pointer);
            return true;
        }
        else{
            if(okBtn.touchDragged(screenX, screenY, pointer)) return true;
            scrollbar.touchDragged(screenX, screenY, pointer);
            return true;
        }
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        if(softHider != null){
            softHider.mouseMoved(screenX, screenY);
            return true;
        }
        else {
            scrollbar.mouseMoved(screenX, screenY);
            return true;
        }
    }

    @Override
    public boolean scrolled(float amountX, float amount) {
        if(softHider != null){
            softHider.scrolled(amountX, amount);
            return true;
        }
        else {
            scrollbar.scrolled(amountX, amount);
            return true;
        }
    }

    @Override
    public void start() {
        miniState = pixly.miniView.getShowing();
        pixly.miniView.setShowing(false);
        for(int i = 0; i < startCallbacks.size; i++) startCallbacks.get(i).trigger();
        recalcSize();
    }

    @Override
    public void end() {
        pixly.miniView.setShowing(miniState);
        // Clearing the current workspace is how the page closes; any later OK callback runs after
        // this.
        pixly.currentWorkspace = null;
    }

    @Override
    public void draw(SpriteBatch batch, ShapeRenderer renderer) {
        // Nothing of the page is drawn while a chooser is editing.
        if(softHider != null) return;
        renderer.setProjectionMatrix(pixly.uicam.combined);
        batch.setProjectionMatrix(pixly.uicam.combined);
        // The scroll bar is updated before anything else is drawn, so the labels below use the
        // current scroll offset.
        scrollbar.update();
        // Blending is needed because the two separator lines are drawn at half alpha.
        Gdx.gl20.glEnable(GL20.GL_BLEND);
        Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        renderer.begin(ShapeRenderer.ShapeType.Filled);
        renderer.setColor(Util.menusBackgroundColor);
        renderer.rect(0,0,Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        renderer.setColor(Util.menusBackgroundColor.r,Util.menusBackgroundColor.g,Util.menusBackgroundColor.b,.5F);
        // Separator just below the header, and the second one just above the OK strip.
        renderer.rect(0, Gdx.graphics.getHeight()-headerSize+1, Gdx.graphics.getWidth(), 2);
        renderer.rect(0, Util.dp48+Util.dp16-1, Gdx.graphics.getWidth(), 2);
        renderer.end();
        batch.begin();
        okBtn.draw(batch);
        FontUtil.munroNarrow48pt.getData().setScale(titleScale);
        FontUtil.munroNarrow48pt.draw(batch, title, Util.dp8 + Util.dp96 + Util.dp32, titleY);
        if(icon != null) batch.draw(icon, Util.dp8, Gdx.graphics.getHeight() - headerSize * .5F - Util.dp48, Util.dp96, Util.dp96);
        // Header sprites are flushed before the scissor is pushed so they are not clipped to the
        // list area.
        batch.flush();
        ScissorStack.pushScissors(scissor);
        Widget.DrawingType currentState = Widget.DrawingType.Sprites;
        // Each label is placed at the vertical centre of its row (dp24 is half of the dp48 row
        // height) and moves with the scroll offset, so label i lines up with the control
        // registered at position i.
        for(int i = 0; i < lineNames.size; i++) FontUtil.dialogFont.draw(batch, lineNames.get(i), Util.dp8, Gdx.graphics.getHeight() - (i*(Util.dp48+Util.dp8)) - headerSize - Util.dp16 - Util.dp24 + FontUtil.dialogFontHalfCap + scrollbar.scrolled);
        batch.end();
        // Row controls are drawn inside the scissor, so rows scrolled outside the list area are
        // clipped.
        scrollbar.draw(renderer, batch);
        ScissorStack.popScissors();
    }

    @Override
    public boolean isCustomHandlingInput() {
        // Reports custom input handling while a color chooser is editing.
        return softHider != null || super.isCustomHandlingInput();
    }

    public<T> int registerSelector(Object instance, String name, String fieldName, final NamedValue<T>[] items){
        return registerSelector(instance, name, fieldName, items, null);
    }

    public<T> int registerSelector(final Object instance, final String name, final String fieldName, final NamedValue<T>[] items, CustomFillCallback customFillCallback){
        // Copies the items into an Array, which both the type check below and the spinner use.
        final Array<NamedValue<T>> convertedItems = new Array<>(items);
        final Class<?> instanceClass = instance.getClass();
        try {
            final Field field = instanceClass.getField(fieldName);
            Class fieldType = field.getType();
            for(NamedValue<T> namedValue : convertedItems){
                // Every item's value type must fit the field type; one mismatch throws, which the
                // outer catch logs and turns into -1.
                if(!ClassUtils.isAssignable(fieldType, namedValue.getType())) throw new ClassCastException("I cannot assign " + namedValue.name + "(" + namedValue.getType() + ") into " + fieldType + "!!");
            }
            // The spinner starts at the field's current value, matched against the items by
            // findNamedValue.
            final Spinner<NamedValue<T>> spinner = scrollbar.add(new Spinner<NamedValue<T>>(pixly, convertedItems, findNamedValue((T) field.get(instance), convertedItems), Gdx.graphics.getWidth() - Util.dp48phi2 - Util.dp8, Gdx.graphics.getHeight() - Util.dp48 + Util.dp4 - lines * (Util.dp48+Util.dp8) - headerSize - Util.dp16, Util.dp48phi2), Widget.MIDDLE_PRIORITY);
            // Offset and percentage place the same rectangle relative to the top-right corner: x =
            // 1 * width - dp48phi2 - dp8. The extra dp4 and dp40 height centre the spinner in the
            // dp48 row.
            spinner.offset = new Rectangle(-Util.dp48phi2 - Util.dp8, -Util.dp48 + Util.dp4 - lines * (Util.dp48+Util.dp8) - headerSize - Util.dp16, Util.dp48phi2, Util.dp40);
            spinner.percentage = new Rectangle(1, 1, 0, 0);
            spinner.maxItemsShowing = 2.5F;
            // The row position is taken before the increment, so the first row registered gets 0.
            final int pos = lines++;
            spinner.callback = new Spinner.Callback<NamedValue<T>>() {
                @Override
                public void onChange(NamedValue<T> a, NamedValue<T> b) {
                    try {
                        // Writes the chosen item's wrapped value into the field, then runs the
                        // row's edit callback if one is set.
                        field.set(instance, b.value);
                        Runnable runnable = editCallbacks.get(pos);
                        if(runnable != null) runnable.run();
                    } catch (Exception e) {
                        Gdx.app.error("OptionsWorkspace", "Unable to change state of `" + name + "` for `" + instanceClass.getSimpleName() + "`. `" + e.toString() + "`");
                    }
                }
            };
            addedWidgets.add(spinner);
            lineNames.add(name);
            editCallbacks.add(null);
            startCallbacks.add(new StartCallback() {
                @Override
                public void trigger() {
                    try {
                        // Re-syncs the shown choice from the field each time the page starts, in
                        // case the field changed elsewhere.
                        spinner.choosen = findNamedValue((T) field.get(instance), spinner.items);
                    } catch (Exception e) {
                        Gdx.app.error("OptionsWorkspace", "Unable to change state of `" + name + "` for `" + instanceClass.getSimpleName() + "`. `" + e.toString() + "`");
                    }
                }
            });
            return pos;
        } catch (Exception e) {
            Gdx.app.error("OptionsWorkspace", "Failed to registr selector `" + name + "` on workspaces.OptionsWorkspace for `" + instanceClass.getSimpleName() + "` " + "`" + e.toString() + "`");
            return -1;
        }
    }

    /**
     * Looks up an item equal to a new wrapper around t, using equals rather than identity. If none
     * matches, the new wrapper itself is returned; for example, a field holding 3 with items 1 and
     * 2 yields a wrapper for 3 that is not among the items.
     */
    private static<T> NamedValue<T> findNamedValue(T t, Array<NamedValue<T>> items){
        int index;
        if((index = items.indexOf(new NamedValue<>(t), false)) < 0) return new NamedValue<>(t);
        else return items.get(index);
    }

    /**
     * Registers a toggleable boolean
     * <P>Used for options of boolean types. </P>
     * @param instance The instance of the object
     * @param name the name of the option. Usually represents option's functionality.
     * @param fieldName The name of the field within the instance. If the field isn't boolean, it <b>fails</b> and returns -1
     */

    public int registerBoolean(final Object instance, final String name, String fieldName){
        // Reads the field with getBoolean, so a missing or non-boolean field throws here and the
        // method logs and returns -1.
        final Class<?> instanceClass = instance.getClass();
        try {
            final Field field = instanceClass.getField(fieldName);
            boolean state = field.getBoolean(instance);
            final Button btn = scrollbar.add(new Button(
                    new Rectangle(Gdx.graphics.getWidth() - Util.dp48phi2 - Util.dp8,
                            Gdx.graphics.getHeight() - Util.dp48 - lines * (Util.dp48+Util.dp8) - headerSize - Util.dp16,
                            Util.dp48phi2, Util.dp48), state ? "是" : "否"), Widget.MIDDLE_PRIORITY);
            // Same top-right anchoring as the selector rows, but at full row height dp48.
            btn.offset = new Rectangle(-Util.dp48phi2 - Util.dp8, -Util.dp48 - lines * (Util.dp48+Util.dp8) - headerSize - Util.dp16, Util.dp48phi2, Util.dp48);
            btn.percentage = new Rectangle(1, 1, 0, 0);
            btn.toggleable = true;
            btn.selected = state;
            final int pos = lines++;
            btn.callback = new Button.Callback() {
                @Override
                public void trigger() {
                    try {
                        // Writes the button's selected state into the field and updates the button
                        // text to match before running the row's edit callback.
                        field.setBoolean(instance, btn.selected);
                        btn.setText(btn.selected ? "是" : "否");
                        Runnable runnable = editCallbacks.get(pos);
                        if(runnable != null) runnable.run();
                    } catch (Exception e) {
                        Gdx.app.error("OptionsWorkspace", "Unable to change state of `" + name + "` for `" + instanceClass.getSimpleName() + "`. `" + e.toString() + "`");
                    }
                }
            };
            addedWidgets.add(btn);
            lineNames.add(name);
            editCallbacks.add(null);
            startCallbacks.add(new StartCallback() {
                @Override
                public void trigger() {
                    try {
                        // Each start restores both the selected state and the text from the field.
                        btn.selected = field.getBoolean(instance);
                        btn.setText(btn.selected ? "是" : "否");
                    } catch (Exception e) {
                        Gdx.app.error("OptionsWorkspace", "Unable to change state of `" + name + "` for `" + instanceClass.getSimpleName() + "`. `" + e.toString() + "`");
                    }
                }
            });
            return pos;
        } catch (Exception e) {
            Gdx.app.error("OptionsWorkspace", "Failed to register boolean `" + name + "` on workspaces.OptionsWorkspace for `" + instanceClass.getSimpleName() + "` " + "`" + e.toString() + "`");
            return -1;
        }
    }

    public int registerColor(final Object instance, final String name, String fieldName){
        final Class<?> instanceClass = instance.getClass();
        try{
            final Field field = instanceClass.getField(fieldName);
            // The field must hold a Color; a failed cast is caught below and the method returns
            // -1. This value is kept as a fallback for the whole life of the row.
            final Color color = (Color) field.get(instance);
            final ColorChooser colorChooser = new ColorChooser(Gdx.graphics.getWidth() - Util.dp48phi2 - Util.dp8,
                    Gdx.graphics.getHeight() - Util.dp48 - lines * (Util.dp48+Util.dp8) - headerSize - Util.dp16,
                    null,
                    pixly);
            final int pos = lines++;
            // The chooser edits the Color object held by the field in place; the field itself is
            // never reassigned.
            colorChooser.callback = new ColorDialog.CDCallback() {
                Color currentInstance, lastInstanceFound = color;
                // Routes all input to this chooser and hides the page until endedEditing clears
                // it. The row's edit callback runs here, when editing starts, not on each change.
                public void startedEditing() {
                    softHider = colorChooser;
                    try {
                        currentInstance = (Color) field.get(instance);
                        if(currentInstance == null) throw new NullPointerException("value is null");
                        Runnable runnable = editCallbacks.get(pos);
                        if(runnable != null) runnable.run();
                    } catch (Exception e) {
                        Gdx.app.error("OptionsWorkspace", "Failed to get color instance `" + fieldName + "` on OptionsWorkspace for `" + instanceClass.getSimpleName() + "`. Using last instance found instead. `" + e.toString() + "`");
                        // If the field is null or cannot be read, edits go to the Color read at
                        // registration time.
                        currentInstance = lastInstanceFound;
                    }

                }

                @Override
                public void colorChanged(Color color) {
                    // Each intermediate color is copied into the field's Color object as it
                    // changes.
                    currentInstance.set(color);
                }

                @Override
                public void endedEditing(Color color) {
                    // Input and drawing go back to the page, and the final color is copied in.
                    softHider = null;
                    currentInstance.set(color);
                }
            };
            scrollbar.add(colorChooser, Widget.MIDDLE_PRIORITY);
            addedWidgets.add(colorChooser);
            lineNames.add(name);
            editCallbacks.add(null);
            startCallbacks.add(new StartCallback() {
                @Override
                public void trigger() {
                    // Copies the field's current color into the chooser's own color, falling back
                    // to the registration-time Color if the field is null or unreadable.
                    Color retrievedColor = color;
                    try{
                        Color fieldColor = (Color) field.get(instance);
                        if(fieldColor == null) throw new NullPointerException();
                        retrievedColor = fieldColor;
                    } catch (Exception e){
                        Gdx.app.error("OptionsWorkspace", "Unable to change state of `" + name + "` for `" + instanceClass.getSimpleName() + "`. `" + e.toString() + "`");
                    }
                    colorChooser.color.set(retrievedColor);
                }
            });
            return pos;
        }
        catch (Exception e){
            Gdx.app.error("OptionsWorkspace", "Failed to register color `" + name + "` on OptionsWorkspace for `" + instanceClass.getSimpleName() + "` " + "`" + e.toString() + "`");
            return -1;
        }
    }

    public int registerEnum(final Object instance, final String name, String fieldName){
        final Class<?> instanceClass = instance.getClass();
        try {
            final Field field = instanceClass.getField(fieldName);
            // The field's type is treated as an enum class; its constants come from the static
            // values() method, invoked with a null receiver.
            Class<Enum> enumClass = (Class<Enum>) field.getType();
            final Array<Enum> items = new Array<>((Enum[]) enumClass.getDeclaredMethod("values").invoke(null));
            // Raw Spinner over the enum constants, starting at the field's current constant.
            final Spinner spinner = scrollbar.add(new Spinner(pixly, items, (Enum) field.get(instance), Gdx.graphics.getWidth() - Util.dp48phi2 - Util.dp8, Gdx.graphics.getHeight() - Util.dp48 + Util.dp4 - lines * (Util.dp48+Util.dp8) - headerSize - Util.dp16, Util.dp48phi2), Widget.MIDDLE_PRIORITY);
            spinner.offset = new Rectangle(-Util.dp48phi2 - Util.dp8, -Util.dp48 + Util.dp4 - lines * (Util.dp48+Util.dp8) - headerSize - Util.dp16, Util.dp48phi2, Util.dp40);
            spinner.percentage = new Rectangle(1, 1, 0, 0);
            spinner.maxItemsShowing = 2.5F;
            final int pos = lines++;
            spinner.callback = new Spinner.Callback<Enum<?>>() {
                @Override
                public void onChange(Enum<?> a, Enum<?> b) {
                    try {
                        // Stores the chosen constant directly in the field, then runs the row's
                        // edit callback.
                        field.set(instance, b);
                        Runnable runnable = editCallbacks.get(pos);
                        if(runnable != null) runnable.run();
                    } catch (Exception e) {
                        Gdx.app.error("OptionsWorkspace", "Unable to change state of `" + name + "` for `" + instanceClass.getSimpleName() + "`. `" + e.toString() + "`");
                    }
                }
            };
            addedWidgets.add(spinner);
            lineNames.add(name);
            editCallbacks.add(null);
            startCallbacks.add(new StartCallback() {
                @Override
                public void trigger() {
                    try {
                        // Re-syncs the spinner to the field's current constant on every start.
                        spinner.choosen = (Enum) field.get(instance);
                    } catch (Exception e) {
                        Gdx.app.error("OptionsWorkspace", "Unable to change state of `" + name + "` for `" + instanceClass.getSimpleName() + "`. `" + e.toString() + "`");
                    }
                }
            });
            return pos;
        } catch (Exception e) {
            Gdx.app.error("OptionsWorkspace", "Failed to register enum `" + name + "` on workspaces.OptionsWorkspace for `" + instanceClass.getSimpleName() + "` " + "`" + e.toString() + "`");
            return -1;
        }
    }

    /**
     * A slider row bound to no field: values go to the caller's callback, and its start value
     * comes from initialValueCallback each time the page starts.
     */
    public int registerVisualSlider(final VisualSlider.VSCallback callback, ShaderProgram mainProgram, final PercentageCallback initialValueCallback){
        final VisualSlider vs = scrollbar.add(new VisualSlider(mainProgram, Util.dp8, Gdx.graphics.getHeight() - Util.dp48 - lines*(Util.dp48+Util.dp8) - headerSize - Util.dp16, Gdx.graphics.getWidth() - Util.dp16), Widget.MIDDLE_PRIORITY);
        // Percentage (0, 1, 1, 0) with offset x dp8 and width -dp16 gives the full screen width
        // minus dp8 on each side, at dp24 tall.
        vs.offset = new Rectangle(Util.dp8, -Util.dp48 - lines * (Util.dp48+Util.dp8) - headerSize - Util.dp16, -Util.dp16, Util.dp24);
        vs.percentage = new Rectangle(0, 1, 1, 0);
        final int pos = lines++;
        // Wraps the caller's callback so a value change also runs the row's edit callback; the
        // other methods are forwarded unchanged.
        vs.callback = new VisualSlider.VSCallback() {
            @Override
            public void valueChanged(float newValue) {
                callback.valueChanged(newValue);
                Runnable runnable = editCallbacks.get(pos);
                if(runnable != null) runnable.run();
            }

            @Override
            public void setShaderParams(ShaderProgram program) {
                callback.setShaderParams(program);
            }

            @Override
            public String getFormattedValue(float value) {
                return callback.getFormattedValue(value);
            }

            @Override
            public boolean formatsValue() {
                return callback.formatsValue();
            }
        };
        addedWidgets.add(vs);
        // An empty label keeps lineNames aligned with row positions, because draw() places label i
        // at row i.
        lineNames.add("");
        startCallbacks.add(new StartCallback() {
            @Override
            public void trigger() {
                vs.progress = initialValueCallback.get();
            }
        });
        editCallbacks.add(null);
        return pos;
    }

    /**
     * A plain action row with no field and no start callback, since it has no state to refresh.
     */
    public int registerButton(String name, String text, final Button.Callback callback){
        //name = the label shown for the line
        //text = what appears in the button
        final Button btn = scrollbar.add(new Button(new Rectangle(Gdx.graphics.getWidth() - Util.dp48phi2 - Util.dp8,
                Gdx.graphics.getHeight() - Util.dp48 - lines * (Util.dp48+Util.dp8) - headerSize - Util.dp16,
                Util.dp48phi2, Util.dp48), text), Widget.MIDDLE_PRIORITY);
        btn.offset = new Rectangle(-Util.dp48phi2 - Util.dp8, -Util.dp48 - lines * (Util.dp48+Util.dp8) - headerSize - Util.dp16, Util.dp48phi2, Util.dp48);
        btn.percentage = new Rectangle(1, 1, 0, 0);
        final int pos = lines++;
        btn.callback = new Button.Callback() {
            @Override
            public void trigger() {
                // The caller's action runs first, then the row's edit callback.
                callback.trigger();
                Runnable runnable = editCallbacks.get(pos);
                if(runnable != null) runnable.run();
            }
        };
        addedWidgets.add(btn);
        editCallbacks.add(null);
        lineNames.add(name);
        return pos;
    }

    /**
     * Supplies the slider's starting progress each time the page starts.
     */
    public interface PercentageCallback{
        public float get();
    }

    /**
     * Refresh hook run by start() for each registered row that holds state.
     */
    interface StartCallback{
        public void trigger();
    }
}
