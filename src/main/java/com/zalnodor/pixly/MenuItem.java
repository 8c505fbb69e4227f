/*
 * Menu entry with a name, an icon, an optional action and optional sub-items. Constructors that
 * take an action link it back through myItem, so the action can reach its item. Constructors
 * without an action build a non-selectable group whose triggersActions returns false. Overloads
 * taking a Texture wrap the whole texture in a new TextureRegion.
 */
package com.zalnodor.pixly;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class MenuItem  {
    /**
     * Subclasses implement trigger; dispose does nothing unless overridden.
     */
    public static abstract class Action {
        protected MenuItem myItem;

        public abstract void trigger(Pixly pixly);
        public void dispose() {}
    }
    
    public String name;
    public Action action;
    public TextureRegion texture;
    public Object userData;
    public MenuItem[] subItems;
    public boolean selectable = true;

    public MenuItem(Action act, String name, Texture texture) {
        action = act;
        // act must be non-null, since it is dereferenced to set the back-link.
        action.myItem = this;
        this.name = name;
        this.texture = new TextureRegion(texture);
    }

    public MenuItem(Action act, String name, TextureRegion texture) {
        action = act;
        action.myItem = this;
        this.name = name;
        this.texture = texture;
    }

    public MenuItem(Action act, String name, TextureRegion texture, MenuItem... subItems) {
        this.subItems = subItems;
        action = act;
        action.myItem = this;
        this.name = name;
        this.texture = texture;
    }

    public MenuItem(Action act, MenuItem[] subItems, String name, Texture texture) {
        this.subItems = subItems;
        action = act;
        action.myItem = this;
        this.name = name;
        this.texture = new TextureRegion(texture);
    }

    public MenuItem(MenuItem[] items, String name, Texture texture) {
        subItems = items;
        this.name = name;
        this.texture = new TextureRegion(texture);
        // A group only holds subItems, so it is marked unselectable.
        selectable = false;
    }

    public MenuItem(MenuItem[] items, String name, TextureRegion texture) {
        subItems = items;
        this.name = name;
        this.texture = texture;
        selectable = false;
    }

    public boolean triggersActions() {
        return action != null;
    }

    public boolean isSelectable() {
        return selectable;
    }
}
