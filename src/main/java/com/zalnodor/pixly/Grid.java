/*
 * Draws a pixel grid over an image as GL lines or points from a static mesh. create builds the
 * mesh for a given image size, update rebuilds it, and dispose frees it. draw needs a mesh first
 * and skips drawing when cells would be too small on screen. The nested Serializer stores the
 * settings only, so a grid read from JSON has no mesh until create or update is called.
 */
package com.zalnodor.pixly;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ShortArray;

public class Grid {


    /**
     * Writes seven settings; read builds the Grid from cellWidth and cellHeight, then overwrites
     * every field from JSON.
     */
    public static class Serializer implements Json.Serializer<Grid> {
        @Override
        public void write(Json json, Grid object, Class knownType) {
            json.writeObjectStart(knownType, Grid.class);

            json.writeField(object, "enabled");
            json.writeField(object, "dots");
            json.writeField(object, "color");
            json.writeField(object, "cellHeight");
            json.writeField(object, "cellWidth");
            json.writeField(object, "xOffset");
            json.writeField(object, "yOffset");

            json.writeObjectEnd();
        }

        @Override
        public Grid read(Json json, JsonValue jsonData, Class type) {

            Grid object = null;
            try {
                object = new Grid( jsonData.getInt("cellWidth"), jsonData.getInt("cellHeight") );
                json.readField(object, "enabled", jsonData);
                json.readField(object, "dots", jsonData);
                json.readField(object, "color", jsonData);
                json.readField(object, "cellWidth", jsonData);
                json.readField(object, "cellHeight", jsonData);
                json.readField(object, "xOffset", jsonData);
                json.readField(object, "yOffset", jsonData);
            } catch ( Exception ex ) {
                ex.printStackTrace();
                Gdx.app.error( "Failed to load Grid from json", ex.getMessage() );
                // Any read failure is logged, and the caller receives a 100x100 grid with default
                // settings.
                object = new Grid(100,100);
            }
            return object;
        }

    }

    public int cellWidth = 0;
    public int cellHeight = 0;
    public int xOffset = 0;
    public int yOffset = 0;
    public boolean enabled = true;
    public boolean dots = false;

    /**
     * Built by create; null before that and after dispose.
     */
    Mesh mesh;

    public Color color = new Color(0.5f, 0.5f, 0.5f, 1f);

    public Grid( int cellWidth, int cellHeight ) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    @Override
    public String toString() {
        return "Grid: " + this.cellWidth + "x" + this.cellHeight + " #" + color.toString();
    }

    public void draw( float scale, Vector2 scalingAdjustsment, Camera camera ) {

        if (!isVisible( scale, scalingAdjustsment ))
            return;

        float min;
        float max;
        if ( dots ) {
            min = Util.gridMinThicknessDots;
            max = Util.gridMaxThicknessDots;
        } else {
            min = Util.gridMinThicknessLines;
            max = Util.gridMaxThicknessLines;
        }
        // Interpolates linearly from min at scale 0.5 to max at scale 128 and does not clamp: with
        // min 1 and max 3, scale 64.25 gives t 0.5 and thickness 2.
        float t = (scale - 0.5f) / 127.5f;
        float thickness = min + (max - min) * t;
        thickness = Math.round( thickness );

        Gdx.gl20.glLineWidth( thickness );

        Util.gridShader.begin();
        Util.gridShader.setUniformMatrix("u_projectionViewMatrix", camera.combined);
        Util.gridShader.setUniformf("u_value", this.color);
        Util.gridShader.setUniformf("u_thickness", thickness );
        if ( Util.deviceType == 2 )
            Pixly.get().ar.setPointSize(thickness);

        if ( this.dots)
            mesh.render(Util.gridShader, GL20.GL_POINTS);
        else
            mesh.render(Util.gridShader, GL20.GL_LINES);
        Util.gridShader.end();

    }

    /**
     * Converts one cell's on-screen width and height to centimetres with the pixels-per-centimetre
     * values, and shows the grid only if it is enabled and both exceed the threshold for its mode:
     * cellWidth 1, scale 20, adjustment 1 and 40 px/cm give 0.5 cm.
     */
    public boolean isVisible( float scale, Vector2 scalingAdjustsment ) {
        boolean show = false;

        if ( this.dots ) {
            float currentGridDotSize = (scalingAdjustsment.x * this.cellWidth * scale) / Gdx.graphics.getPpcX();
            if ( this.enabled && currentGridDotSize > Util.pixelDotsGridThreshold )
                if ( (scalingAdjustsment.y * this.cellHeight * scale) / Gdx.graphics.getPpcY() > Util.pixelDotsGridThreshold )
                    show = true;
        } else {
            if ( this.enabled &&  (scalingAdjustsment.x * this.cellWidth * scale) / Gdx.graphics.getPpcX() > Util.pixelGridThreshold )
                if ( (scalingAdjustsment.y * this.cellHeight * scale) / Gdx.graphics.getPpcY() > Util.pixelGridThreshold )
                    show = true;
        }

        return show;
    }

    /**
     * cellWidth and cellHeight must be positive, otherwise the loops never advance.
     */
    public void create( int width, int height ) {
        FloatArray verts = new FloatArray();
        short k = 0;
        ShortArray indicies = new ShortArray();

        if (this.dots) {
            mesh = new Mesh(true, width*height, width*height, new VertexAttribute(Usage.Position, 2, "a_position"));
            // One point per cell corner, at multiples of the cell size starting from 0.
            for ( int r = 0; r < height; r += this.cellHeight ) {
                for ( int c = 0; c < width; c += this.cellWidth ) {
                    verts.add( c );
                    verts.add( r );
                    k++;
                    indicies.add((short)(k-1));
                }
            }
        } else {
            mesh = new Mesh(true, width*2 + height*2, width*2 + height*2, new VertexAttribute(Usage.Position, 2, "a_position"));
            int c = 0;
            float val = c;
            // Vertical lines start at cellWidth - xOffset and each spans the full height as one
            // index pair: width 10, cellWidth 4 and xOffset 1 give lines at 3 and 7.
            for ( c = 0 + (this.cellWidth - this.xOffset); c < width; c += this.cellWidth ) {
                val = c;
                verts.add( val );
                verts.add( 0f );
                k++;
                verts.add( val );
                verts.add( height );
                k++;
                indicies.add((short)(k-2));
                indicies.add((short)(k-1));
            }
            int r = (0 + (this.cellHeight - this.yOffset));
            for (; r < height; r += this.cellHeight ) {
                val = r;
                verts.add( 0f );
                verts.add( val );
                k++;
                verts.add( width );
                verts.add( val );
                k++;
                indicies.add((short)(k-2));
                indicies.add((short)(k-1));
            }
        }


        mesh.setVertices( verts.items, 0, verts.size );
        mesh.setIndices(indicies.items, 0, indicies.size);
    }

    public void update( int width, int height ) {
        // Frees the old mesh before building a new one for the new size.
        this.dispose();

        this.create( width, height );
    }

    public void dispose() {
        if ( mesh != null )
            mesh.dispose();
        // Cleared so that repeated dispose calls do nothing.
        mesh = null;
    }

}
