/*
 * When visible, draws a magenta crosshair and a beveled outline around the world pixel under each
 * pointer whose status is Tool. draw filters the pointers and drawViewer projects that pixel's
 * corners from world to screen with worldCamera, then draws every line in a single Line batch. The
 * vector fields are scratch space reused on each call to avoid per-frame allocation.
 */
package com.zalnodor.pixly;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;

public class CoordinatesViewer
{

  public boolean visible = false;

  Vector3 transform = new Vector3();

  Vector3 startPixel = new Vector3();
  Vector3 endPixel = new Vector3();
  Vector3 diff = new Vector3();
  Vector3 middle = new Vector3();

  public void draw(Pixly pixly, ShapeRenderer shapeRenderer, OrthographicCamera worldCamera, OrthographicCamera guiCamera)
  {
    if (!this.visible) return;

    for (Pixly.PointerStatus p : pixly.pointers)
    {
      if (p.status == Pixly.PointerStatus.ActionStatus.Tool)
      {
        // Truncating the position to int selects the pixel cell; drawViewer adds 1 to find its
        // opposite corner.
        drawViewer(shapeRenderer, worldCamera, (int)p.lastPos.x, (int)p.lastPos.y);
      }
    }
  }

  public void drawViewer(ShapeRenderer shapeRenderer, OrthographicCamera worldCamera, int pixelX, int pixelY)
  {
    startPixel.set(pixelX, pixelY, 0.0f);
    endPixel.set(startPixel).add(1.0f, 1.0f, 0.0f);

    worldCamera.project(startPixel);
    worldCamera.project(endPixel);

    // diff is the on-screen size of one pixel and middle its screen center, both used to place the
    // lines below.
    diff.set(endPixel).sub(startPixel);
    middle.set(startPixel).add(endPixel).scl(0.5f);

    // Line width is doubled when Util.deviceType is 2, and reset to Util.uniLine after end() so
    // later drawing keeps the normal width.
    if (Util.deviceType == 2) Gdx.gl20.glLineWidth(Util.duoLine*2.0f);
                         else Gdx.gl20.glLineWidth(Util.duoLine);

    shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
    shapeRenderer.setColor(Color.MAGENTA);
    
    // horiz and vert center lines
    shapeRenderer.line(              0,   middle.y, startPixel.x, middle.y);
    // The center lines run from the screen edges to the pixel's sides, leaving the pixel itself
    // uncrossed.
    shapeRenderer.line(  endPixel.x  , middle.y, Gdx.graphics.getWidth(), middle.y);
    shapeRenderer.line(middle.x, 0, middle.x, startPixel.y);
    shapeRenderer.line(middle.x, endPixel.y, middle.x, Gdx.graphics.getHeight());

    // pixel outline
    shapeRenderer.line(startPixel.x + diff.x *0.25f, startPixel.y, startPixel.x + diff.x *0.75f, startPixel.y);
    shapeRenderer.line(startPixel.x + diff.x *0.25f,   endPixel.y, startPixel.x + diff.x *0.75f,   endPixel.y);

    shapeRenderer.line(startPixel.x, startPixel.y + diff.y *0.25f, startPixel.x, startPixel.y + diff.y *0.75f);
    shapeRenderer.line(  endPixel.x, startPixel.y + diff.y *0.25f,   endPixel.x, startPixel.y + diff.y *0.75f);
    
    // Each side keeps only its middle half (25% to 75%), and these four diagonals join those
    // halves across the corners, forming an octagon.
    shapeRenderer.line(startPixel.x, startPixel.y + diff.y *0.25f, startPixel.x + diff.x *0.25f, startPixel.y);
    shapeRenderer.line(  endPixel.x, startPixel.y + diff.y *0.25f, startPixel.x + diff.x *0.75f, startPixel.y);
    shapeRenderer.line(startPixel.x, startPixel.y + diff.y *0.75f, startPixel.x + diff.x *0.25f,   endPixel.y);
    shapeRenderer.line(  endPixel.x, startPixel.y + diff.y *0.75f, startPixel.x + diff.x *0.75f,   endPixel.y);

  shapeRenderer.end();
    Gdx.gl20.glLineWidth(Util.uniLine);
  }
}
