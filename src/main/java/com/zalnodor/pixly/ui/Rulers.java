/*
 * Draws rulers along the right and top screen edges for a world camera. It fills the two ruler
 * strips, then projects the world point at the bottom-left corner of the screen and its +1
 * neighbour to find how many pixels one world unit spans. That spacing is doubled until it exceeds
 * Util.rulerMinimumOffset, so ticks never crowd together. Ticks are then drawn from an aligned
 * start value, with longer ticks on every eighth step and a tinted tick at world zero.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.Util;

public class Rulers {
    /**
     * Scratch vectors reused each frame: tmpProj holds projected positions, add holds the screen
     * step per tick and mult holds the world units per tick on each axis.
     */
    Vector3 tmpProj = new Vector3();
    Vector3 add = new Vector3();
    Vector2 mult = new Vector2();

    public boolean visible = true;

    public void draw(SpriteBatch batch, ShapeRenderer renderer,
    		OrthographicCamera cam, OrthographicCamera ucam) {
        if (!visible)
            return;

        renderer.begin(ShapeType.Filled);

        //ruler background
        renderer.setColor(0.26f, 0.26f, 0.33f, 0.95f);
        // The right strip covers the full height, while the top strip stops short of it, so the
        // corner is filled only once.
        renderer.rect(Gdx.graphics.getWidth() - Util.rulerSize, 0,
                Util.rulerSize, Gdx.graphics.getHeight());
        renderer.rect(0, Gdx.graphics.getHeight() - Util.rulerSize,
                Gdx.graphics.getWidth() - Util.rulerSize, Util.rulerSize);

        renderer.end();

        // ruler ticks, from the lower left corner of the screen (the world is y up)
        cam.unproject(tmpProj.set(0, Gdx.graphics.getHeight(), 0));
        // Rounding up picks the first whole world coordinate at or past the corner.
        int x = (int)Math.ceil(tmpProj.x);
        int y = (int)Math.ceil(tmpProj.y);

        cam.project(tmpProj.set(x, y, 0));
        cam.project(add.set(x + 1, y + 1, 0));
        // add now holds the screen pixels spanned by one world unit on each axis.
        add.sub(tmpProj);

        mult.set(1, 1);
        // For example, at 3 pixels per unit with a minimum of 10, the step doubles to 6 and then
        // 12, so mult becomes 4 units per tick.
        while (Math.abs(add.y) - Util.rulerMinimumOffset <= 0.001) {
            add.y *= 2;
            mult.y *= 2;
        }
        while (Math.abs(add.x) - Util.rulerMinimumOffset <= 0.001) {
            add.x *= 2;
            mult.x *= 2;
        }

        float multX = mult.x;
        float multY = mult.y;
        // With two or more units per tick, the start is snapped through Util.nextMultipleOf, so
        // ticks line up with multiples of the step in world space.
        int startX = mult.x >= 2 ? Util.nextMultipleOf(x, (int)mult.x) : x;
        int startY = mult.y >= 2 ? Util.nextMultipleOf(y, (int)mult.y) : y;

        // this is the initial offset
        cam.project(tmpProj.set(startX, startY, 0));

        renderer.begin(ShapeType.Line);
        renderer.setColor(0.75f, 0.75f, 0.75f, 0.75f);
        
        // Starting at i = -2 covers ticks just past the start point, and the loop stops once ticks
        // leave the top of the screen.
        for (int i = -2; tmpProj.y + (add.y * i) < Gdx.graphics.getHeight(); ++i) {
        	// every 8th step gets a longer tick
            float sz = (startY + multY*i) % (8 * mult.y) == 0 ? Util.rulerSize * 0.75f
                    : Util.rulerSize * 0.25f;
            
            // The world-zero tick is tinted, and the grey is set again on each pass because the
            // renderer keeps the last colour.
            if(startY + multY*i == 0){
            	renderer.setColor(1, 0.8f, 0.8f, 1f);
            }else {
            	renderer.setColor(0.75f, 0.75f, 0.75f, 0.75f);
            }
            
            renderer.line(Gdx.graphics.getWidth(), tmpProj.y + (add.y * i),
                    Gdx.graphics.getWidth() - sz, tmpProj.y + (add.y * i));
        }

        // The same scheme for the top ruler, stepping right along x.
        for (int i = -2; tmpProj.x + (add.x * i) < Gdx.graphics.getWidth(); ++i) {
            float sz = (startX + multX*i) % (8 * mult.x) == 0 ? Util.rulerSize * 0.75f
                    : Util.rulerSize * 0.25f;
            
            if(startX + multX*i == 0){
            	renderer.setColor(1, 0.8f, 0.8f, 1f);
            }else{
            	renderer.setColor(0.75f, 0.75f, 0.75f, 0.75f);
            }
            
            renderer.line(tmpProj.x + (add.x * i), Gdx.graphics.getHeight(),
                    tmpProj.x + (add.x * i), Gdx.graphics.getHeight() - sz);
        }

        renderer.end();
    }
}
