/*
 * Lets the user build a closed polygon of pixel-centred vertices on the canvas and previews its
 * outline and filled interior in the tool buffer. Press, drag and release form one gesture: press
 * picks the nearest vertex within two pixels or appends a new one, drag moves the picked vertex,
 * and release turns a motionless tap into removing a vertex or, on the first vertex, committing
 * the shape. The action field records what the current gesture did so that abort can reverse it.
 * Each edit calls update, which draws the edges as Bresenham lines and fills the interior with a
 * scanline crossing count; the canvas is then reread from the back buffer and the tool output
 * plotted on it.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.PlottingUtil;
import com.zalnodor.pixly.Util;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * 多边形工具
 * */
public class Polygon extends Tool {
    /**
     * Integer pixel of the last press, or of the last drag that reached a new pixel; drag compares
     * against it to detect movement.
     */
    int sx, sy;
    /**
     * Polygon corners, each stored at a pixel centre (x + 0.5, y + 0.5); consecutive entries form
     * edges, and the last one connects back to the first.
     */
    Array<Vector2> vertices = new Array<>(true, 16);
    /**
     * Held by reference, so set() on it moves the vertex inside the list.
     */
    Vector2 selected = null;
    /**
     * Index of selected in vertices, used by abort and release to remove it; -1 between gestures.
     */
    int selID = -1;
    /**
     * Set only when a tap on the first vertex commits a shape of two or more vertices.
     */
    boolean changes = false;
    /**
     * Gesture state: 0 idle, 1 pressed an existing vertex, 2 dragged an existing vertex, 3 placed
     * the first vertex, 4 appended a vertex, 5 first vertex then dragged out a second, 6 appended
     * vertex then dragged.
     */
    int action = 0;
    /**
     * Position of the selected vertex at press time, restored when a move (action 2) is aborted.
     */
    Vector2 backup = new Vector2();

    /**
     * CPU copy of the tool buffer for the fill; press reallocates it whenever the image size
     * changes.
     */
    Pixmap buffer = null;
    Pixly pixly;
    public Polygon(Pixly pixly)
    {
        this.pixly = pixly;
        this.icon = this.pixly.atlases.get("Toolbar").get("polygon");
    }

    @Override
    public boolean keyDown(int keycode) {
        // The canvas is reread from the back buffer first so the preview disappears, then the
        // vertices are dropped.
        if (keycode == Input.Keys.BACK && vertices.size >= 1) {
            pixly.read(pixly.getBackBuffer());
            ended();
            return true;
        }
        return false;
    }

    @Override
    public void drawUI(SpriteBatch batch, ShapeRenderer shapeRenderer) {
        // Drawn in canvas coordinates, so the world camera is used here and the UI camera restored
        // at the end.
        shapeRenderer.setProjectionMatrix(pixly.camera.combined);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        if (vertices.size >= 1) {
            Gdx.gl20.glLineWidth(Util.uniLine*3);
            shapeRenderer.setColor(Util.glowGreen);
            // The first vertex gets a green one-pixel square, since tapping it finishes the shape.
            Vector2 first = vertices.get(0);
            shapeRenderer.line(first.x - 0.5f, first.y - 0.5f, first.x + 0.5f, first.y - 0.5f);
            shapeRenderer.line(first.x + 0.5f, first.y - 0.5f, first.x + 0.5f, first.y + 0.5f);
            shapeRenderer.line(first.x + 0.5f, first.y + 0.5f, first.x - 0.5f, first.y + 0.5f);
            shapeRenderer.line(first.x - 0.5f, first.y + 0.5f, first.x - 0.5f, first.y - 0.5f);
            shapeRenderer.setColor(Util.selectedColor);
            if (vertices.size >= 2) {
                shapeRenderer.line(first, vertices.get(1));
            }
            // Each later vertex gets a red square plus the edge to the next one; i % size makes
            // the last pass draw the closing edge, so three vertices give edges 1→2 and 2→0 here
            // and 0→1 above.
            for (int i = 1; i < vertices.size;) {
                Vector2 prev = vertices.get(i);
                i++;
                Vector2 next = vertices.get(i % vertices.size);
                shapeRenderer.setColor(Util.glowRed);
                shapeRenderer.line(prev.x - 0.5f, prev.y - 0.5f, prev.x + 0.5f, prev.y - 0.5f);
                shapeRenderer.line(prev.x + 0.5f, prev.y - 0.5f, prev.x + 0.5f, prev.y + 0.5f);
                shapeRenderer.line(prev.x + 0.5f, prev.y + 0.5f, prev.x - 0.5f, prev.y + 0.5f);
                shapeRenderer.line(prev.x - 0.5f, prev.y + 0.5f, prev.x - 0.5f, prev.y - 0.5f);
                shapeRenderer.setColor(Util.selectedColor);
                shapeRenderer.line(prev, next);
            }
            Gdx.gl20.glLineWidth(Util.uniLine);
        }
        shapeRenderer.end();
        shapeRenderer.setProjectionMatrix(pixly.uicam.combined);
    }

    @Override
    public boolean allowUndo() {
        // Undo abandons the whole unfinished shape, not a single vertex.
        return vertices.size >= 1;
    }

    @Override
    public boolean undo() {
        if (allowUndo()) {
            pixly.read(pixly.getBackBuffer());
            ended();
            return true;
        }
        return false;
    }

    @Override
    public void ended() {
        vertices.clear();
        selected = null;
    }

    @Override
    public void press(float x, float y, int pointer) {
        sx = (int) x;
        sy = (int) y;
        // The fill reads the whole image into buffer, so its size must match the current image.
        if (buffer != null && (buffer.getWidth() != pixly.imageWidth || buffer.getHeight() != pixly.imageHeight)) {
            buffer.dispose();
            buffer = null;
        }
        if (buffer == null) {
            buffer = new Pixmap(pixly.imageWidth, pixly.imageHeight, pixly.getBackBuffer().getFormat());
        }
        changes = false;
        selected = null;
        // Squared-distance hit test: only vertices closer than 2 pixels qualify, and the nearest
        // wins. A press at (10.2, 10.9) against (10.5, 10.5) gives 0.09 + 0.16 = 0.25 and selects
        // it.
        float minDist = 4.0f;
        int minIndex = -1;
        for (int i = 0; i < vertices.size; i++) {
            Vector2 vert = vertices.get(i);
            float dst2 = vert.dst2(x, y);
            if (dst2 < minDist) {
                minDist = dst2;
                selected = vert;
                minIndex = i;
            }
        }

        // A press that hits no vertex appends one; action 3 marks the first, so a following drag
        // adds a second vertex instead of moving this one.
        if (selected == null) {
            if (vertices.size < 1) {
                selected = new Vector2(sx + 0.5f, sy + 0.5f);
                vertices.add(selected);
                selID = vertices.size - 1;
                action = 3;
            } else if (vertices.size < 3) {
                selected = new Vector2(sx + 0.5f, sy + 0.5f);
                vertices.add(selected);
                selID = vertices.size - 1;
                action = 4;
            } else {
                selected = new Vector2(sx + 0.5f, sy + 0.5f);
                vertices.add(selected);
                selID = vertices.size - 1;
                action = 4;
            }
            // Shows the new vertex at once: re-render the tool buffer, reread the canvas, plot the
            // tool output in the primary colour.
            update();
            pixly.read(pixly.getBackBuffer());
            pixly.plotToolToTex(pixly.primaryColor);
        } else {
            // Nothing changes yet: a drag turns this into a move, otherwise release removes or
            // commits.
            selID = minIndex;
            action = 1;
        }
        backup.set(selected);
    }

    @Override
    public void abort() {
        // Reverses only the current gesture: a move is put back, a new vertex removed, and if the
        // gesture created the first vertex (3 or 5) the list is cleared, including any second
        // vertex the drag added.
        switch (action) {
            case 1: break;
            case 2: selected.set(backup); break;
            case 3: vertices.clear(); break;
            case 4: vertices.removeIndex(selID); break;
            case 5: vertices.clear(); break;
            case 6: vertices.removeIndex(selID); break;
        }
        action = 0;
        update();
        pixly.read(pixly.getBackBuffer());
        pixly.plotToolToTex(pixly.primaryColor);
    }

    @Override
    public void drag(float x, float y) {
        // Dragging off a fresh first vertex adds a second vertex at the new pixel and selects it,
        // so the rest of the drag stretches the first edge.
        if (action == 3) {
            if (sx != (int) x || sy != (int) y) {
                sx = (int) x;
                sy = (int) y;
                selected = new Vector2(sx + 0.5f, sy + 0.5f);
                vertices.add(selected);
                action = 5;
                update();
                pixly.read(pixly.getBackBuffer());
                pixly.plotToolToTex(pixly.primaryColor);
            }
        } else {
            // Moves snap to pixel centres and start only once the cursor leaves the pressed pixel;
            // after that (2, 5 or 6) each drag event moves the vertex.
            if (selected != null && (action == 2 || action == 5 || action == 6 || sx != (int) x || sy != (int) y)) {
                // Promotes the press code to its dragged counterpart, so abort still knows whether
                // to remove a new vertex or restore an old one.
                switch (action) {
                    case 3: action = 5; break;
                    case 4: action = 6; break;
                    case 5: action = 5; break;
                    case 6: action = 6; break;
                    default: action = 2; break;
                }
                selected.set((int) x + 0.5f, (int) y + 0.5f);
                update();
                pixly.read(pixly.getBackBuffer());
                pixly.plotToolToTex(pixly.primaryColor);
            }
        }
    }

    @Override
    public void release(float x, float y) {
        // Only a motionless tap on an existing vertex acts on release; placed or dragged vertices
        // stay.
        if (action == 1) {
            // Tapping the first vertex finishes: two or more vertices are plotted for good and
            // changes is set, while a lone vertex is just discarded.
            if (selID == 0) {
                if (vertices.size > 1) {
                    update();
                    pixly.read(pixly.getBackBuffer());
                    pixly.plotToolToTex(pixly.primaryColor);
                    vertices.clear();
                    changes = true;
                } else {
                    pixly.read(pixly.getBackBuffer());
                    vertices.clear();
                    changes = false;
                }
            } else {
                // Tapping any other vertex deletes it and redraws what remains.
                vertices.removeIndex(selID);
                update();
                pixly.read(pixly.getBackBuffer());
                pixly.plotToolToTex(pixly.primaryColor);
            }
        }
        selected = null;
        action = 0;
        selID = -1;
    }

    /**
     * Bounding box of the vertices, set by update to limit the fill loops.
     */
    Vector2 min = new Vector2();
    Vector2 max = new Vector2();
    /**
     * Clears the tool buffer, draws every edge in white with the continuous brush, and for three
     * or more vertices reads the pixels back, fills on the CPU and uploads the result.
     */
    private void update() {
        pixly.toolBuffer.begin();
        // Alpha 0 keeps undrawn pixels transparent.
        Gdx.gl20.glClearColor(pixly.primaryColor.r, pixly.primaryColor.g, pixly.primaryColor.b, 0);
        Gdx.gl20.glClear(Gdx.gl20.GL_COLOR_BUFFER_BIT);
        if (vertices.size <= 0) {
            pixly.toolBuffer.end();
            return;
        }
        min.set(max.set(vertices.get(0)));
        Pixly.prepareBrush();
        pixly.continuousBrushStart();
        for (int i = 0; i < vertices.size;) {
            Vector2 prev = vertices.get(i);
            i++;
            Vector2 next = vertices.get(i % vertices.size);
            IntArray line = PlottingUtil.bresenham((int) prev.x, (int) prev.y, (int) next.x, (int) next.y);
            int j = 0;
            while (j < line.size) {
                pixly.continuousBrushDraw(line.get(j), line.get(j+1), Color.WHITE);
                j += 2;
            }
            min.x = Math.min(min.x, prev.x);
            min.y = Math.min(min.y, prev.y);
            max.x = Math.max(max.x, prev.x);
            max.y = Math.max(max.y, prev.y);
        }
        pixly.continuousBrushEnd();
        // Fewer than three vertices enclose no area, so only the outline stays.
        if (vertices.size < 3) {
            pixly.toolBuffer.end();
            return;
        }
        ByteBuffer buff = buffer.getPixels();
        // Reading the drawn outline into buffer lets the fill add pixels on top of it; the int
        // view handles one pixel per 32-bit value.
        Gdx.gl.glReadPixels(0, 0, pixly.imageWidth, pixly.imageHeight, buffer.getGLFormat(), buffer.getGLType(), buff);
        IntBuffer b_ = buff.asIntBuffer();
        // Scanline fill: the edge-crossing count carries over from column to column along a row
        for (int y = (int) Math.floor(min.y); y < Math.ceil(max.y); y++) {
            int wn_old = 0;
            for (int x = (int) Math.floor(min.x); x < Math.ceil(max.x); x++) {
                int wn = wn_old;
                // Rows are addressed from the opposite end, image row y at imageHeight - 1 - y, to
                // match the order glReadPixels writes them.
                int index = (pixly.imageHeight - 1 - y) * pixly.imageWidth + x;
                for (int i = 0; i < vertices.size;) {
                    Vector2 start = vertices.get(i);
                    i++;
                    Vector2 end = vertices.get(i % vertices.size);
                    // An edge ending in this cell while rising, or starting here while falling,
                    // adds a crossing for that vertex.
                    if ((int) Math.floor(end.x) == x && (int) Math.floor(end.y) == y && end.y > start.y) {
                        wn++;
                    }
                    if ((int) Math.floor(start.x) == x && (int) Math.floor(start.y) == y && end.y < start.y) {
                        wn++;
                    }
                    // The edge becomes a*X + b*Y = c and the row centre Y = y + 0.5, solved by
                    // Cramer's rule; det = -a, so horizontal edges are skipped. Edge (2.5,
                    // 1.5)→(6.5, 5.5) on row 3: a = 4, b = -4, c = 4, det = -4, dx = 4.5, dy =
                    // 3.5, a crossing in cell x = 4.
                    float a = end.y - start.y;
                    float b = start.x - end.x;
                    float c = start.x * a + start.y * b;
                    float a2 = 0;
                    float b2 = -1;
                    float c2 = -y - 0.5f;
                    float det = a*b2 - b*a2;
                    if (det != 0) {
                        float dx = (b2*c - b*c2)/det;
                        float dy = (a*c2 - a2*c)/det;
                        // The crossing must lie in this cell and within the pixel span of the
                        // edge's endpoints, so the line's extension beyond the edge adds nothing.
                        if (dx >= x && dx <= x + 1 && dy >= y && dy <= y + 1) {
                            if (dx >= Math.min(Math.floor(start.x), Math.floor(end.x)) && dx <= Math.max(Math.floor(start.x+1), Math.floor(end.x+1))) {
                                if (dy >= Math.min(Math.floor(start.y), Math.floor(end.y)) && dy <= Math.max(Math.floor(start.y+1), Math.floor(end.y+1))) {
                                    float cut = dx - x;
                                    // A crossing within 0.001 of a cell side counts only when
                                    // exactly on the left side (cut == 0); one exactly on the
                                    // right side is counted by the next column instead.
                                    if (Math.abs(cut) < 0.001 || Math.abs(dx - (x + 1)) < 0.001) {
                                        if (wn % 2 == 0) {
                                            if (cut == 0) {
                                                wn++;
                                            }
                                        } else {
                                            if (cut == 0) {
                                                wn++;
                                            }
                                        }
                                    } else {
                                        wn++;
                                    }
                                }
                            }
                        }
                    }
                }
                // A cell is filled when the count is odd in it or just before it, so the cell
                // where the row leaves the shape is filled too; out-of-image cells are skipped
                // because their index lies outside buffer.
                if (x >= 0 && y >= 0 && x < pixly.imageWidth && y < pixly.imageHeight) {
                    if ((wn % 2) == 1 || (wn_old % 2) == 1) {
                        b_.put(index, 0xffffffff);
                    }
                }
                // The count carries to the next column, so each crossing flips the inside state
                // for the rest of the row.
                wn_old = wn;
            }
        }
        pixly.toolBuffer.end();
        // Uploads the pixmap, outline plus fill, over the tool buffer's texture.
        pixly.toolBuffer.getColorBufferTexture().draw(buffer, 0, 0);
    }

    @Override
    public boolean changesMade() {
        return changes;
    }

    @Override
    public String getName() {
        return "多边形工具";
    }
}
