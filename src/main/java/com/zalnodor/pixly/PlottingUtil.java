package com.zalnodor.pixly;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntIntMap;

import java.nio.IntBuffer;

/**
 * Static plotting helpers for the drawing tools. None of them draw; they return pixel coordinates
 * in the shared points list, which can hold the same point more than once.
 */
public class PlottingUtil {

    /** Shared list of plotted points as x, y pairs, reused by every plotting call. */
    public static final IntArray points = new IntArray(true, 512);

    /** Parameter values where a cubic Bezier curve gets sub-divided. */
    private static double[] plotCubicT = new double[5];

    /** Plot an ellipse inside the rectangle spanned by the two points, optionally filled. **/
    public static IntArray EllipsePlotting(int x0, int y0, int x1, int y1, boolean fill){
        // Plots from the middle rows outward while x0 and x1 walk inward from the sides, adding
        // four points per step, one in each quadrant. Each row is first reached at its widest
        // span.
        points.clear();
        int a = Math.abs(x1-x0);
        int b = Math.abs(y1-y0);
        int b1 = b&1;           // parity of b
        long dx = 4L*(1-a)*b*b, dy = 4L*(b1+1)*a*a; // error increment
        long err = dx+dy+(long)b1*a*a, e2; // error of 1.step
        // Normalizes so x0 is the left column and x1 = x0 + a is the right one.
        if (x0 > x1) { x0 = x1; x1 += a;} // if called with swapped points
        if (y0 > y1) y0 = y1;
        // Start at the middle rows. For example, y0 = 0 and y1 = 5 give b = 5 and rows y0 = 3 and
        // y1 = 2; for an even b both rows are the same.
        y0 += (b+1)/2; y1 = y0-b1;
        // From here a and b1 hold the second-order increments 8a² and 8b²; b1 is no longer the
        // parity.
        a *= 8*a;
        b1 = 8*b*b;
        boolean firstLine = true;
        do {
            if(!fill) {
                points.add(x1);
                points.add(y0);
                points.add(x0);
                points.add(y0);
                points.add(x0);
                points.add(y1);
                points.add(x1);
                points.add(y1);
            }
            else if(firstLine){
                //fill both lines after a y step
                for(int x = x0; x <= x1; x++){
                    points.add(x);
                    points.add(y0);
                }
                for(int x = x0; x <= x1; x++){
                    points.add(x);
                    points.add(y1);
                }
            }
            else{

                //Same lines as before, only their end points
                points.add(x1);
                points.add(y0);
                points.add(x0);
                points.add(y0);
                points.add(x0);
                points.add(y1);
                points.add(x1);
                points.add(y1);
            }

            firstLine = false;

            e2 = 2*err;
            if (e2 <= dy) {
                y0++;
                y1--;
                err += dy += a;
                // The new rows after a y step have not been drawn yet, so filled mode spans them
                // fully on the next pass. Later passes on the same rows only add end points,
                // because their span is narrower.
                firstLine = true;
            }  // y step
            if (e2 >= dx || 2*err > dy){
                x0++;
                x1--;
                err += dx += b1;
            } // x step
        } while (x0 <= x1);
        // The main loop ends once x0 passes x1, so x0 - 1 and x1 + 1 are the last columns. The
        // rows still missing out to the full height b get their end points here.
        while (y0-y1 < b) {  // too early stop of flat ellipses a=1
            points.add(x0-1);
            points.add(y0);
            points.add(x1+1);
            points.add(y0);
            points.add(x0-1);
            points.add(y1);
            points.add(x1+1);
            points.add(y1);
            y0++;
            y1--;
        }

        return points;
    }

    /**
     *  Plot a circle with the Midpoint Circle Algorithm
     */

    public static IntArray midpointCircle(int startX, int startY, int radius){
        points.clear();

        // x runs from -radius up to 0 and y from 0 upward, with one point per quadrant each step.
        // A radius of 0 gives the center four times.
        int x = -radius, y = 0, err = 2-2*radius;
        /* bottom left to top right */
        do {
            points.add(startX - x);
            points.add(startY + y);

            points.add(startX - y);
            points.add(startY - x);

            points.add(startX + x);
            points.add(startY - y);

            points.add(startX + y);
            points.add(startY + x);

            // radius is reused to keep the error from before either step, so both tests below use
            // the same value.
            radius = err;
            if (radius <= y){
                err += ++y*2+1;           /* e_xy+e_y < 0 */
            }
            if (radius > x || err > y){
                err += ++x*2+1;
            }
            /* e_xy+e_x > 0 or no 2nd y-step */
        } while (x < 0);

        return points;
    }


    /**
     * Plot a circle with the Midpoint Circle Algorithm, one point per octant each step
     *
     */
    public static IntArray midpointCircle2(int x_centre, int y_centre, int r){
        points.clear();

        // Walks one octant from (0, r) while y >= x and mirrors each point into all eight octants.
        // Points on the axes and diagonals come out more than once, and a negative r adds nothing.
        int x = 0, y = r, d = 1-r;
        while(y >= x){
            points.add(y + x_centre);
            points.add(x + y_centre);

            points.add(x + x_centre);
            points.add(y + y_centre);

            points.add(-y + x_centre);
            points.add(x + y_centre);

            points.add(-x + x_centre);
            points.add(y + y_centre);

            points.add(-y + x_centre);
            points.add(-x + y_centre);

            points.add(-x + x_centre);
            points.add(-y + y_centre);

            points.add(y + x_centre);
            points.add(-x + y_centre);

            points.add(x + x_centre);
            points.add(-y + y_centre);

            x++;

            if(d < 0){
                d += 2 * x + 1;
            }
            else {
                y--;
                d += 2*(x-y+1);
            }
        }

        return points;
    }

    /** Plot a Rectangle from start to end **/
    public static IntArray RectanglePlotting(int x0, int y0, int x1, int y1){
        // The corners are swapped into order, so either point can be any corner. The top and
        // bottom rows include the corners, and the side loop covers only the rows strictly between
        // them. A one-row or one-column rectangle repeats points.
        points.clear();

        if(x0 > x1){
            int temp = x1;
            x1 = x0;
            x0 = temp;
        }

        if(y0 > y1){
            int temp = y1;
            y1 = y0;
            y0 = temp;
        }

        for(int x = x0; x <= x1; x++){
            points.add(x);
            points.add(y0);

            points.add(x);
            points.add(y1);
        }

        while(y0 + 1 < y1){
            y0++;

            points.add(x0);
            points.add(y0);

            points.add(x1);
            points.add(y0);
        }

        return points;
    }

    /**
     * Bresenham Algorithm
     * Modified for isometric tiles where the slope of a line is either 1, -1, or 1/2
     *
     * */
    public static IntArray bresenhamIsometric(int x0, int y0, int x1, int y1, int offset){
        points.clear();

        //delta values
        int dx = (x1 - x0);
        int dy = (y1 - y0);

        //Is a single point
        if(dx == 0 && dy == 0){
            points.add(x0);
            points.add(y0);

            return points;
        }

        //directions
        int i_x = (int) Math.signum(dx);
        int i_y = (int) Math.signum(dy);

        int i2_x = 0;
        int i2_y = 0;

        //Absolute Deltas
        dx = Math.abs(dx);
        dy = Math.abs(dy);
        //Deltas when multiplying by 100
        //Useful for approximations up to two decimal places
        //without doing floating point math
        int dx100 = dx * 100;
        // Ratios are compared in hundredths. dx * 100 between 75 * dy and 125 * dy means dx is
        // within 25% of dy, so the line stays a 1:1 diagonal. Otherwise the minor axis is either
        // dropped (under 25%) or becomes the secondary step taken every second point.
        int dy100 = dy * 100;

        //calculate the max number of tiles of either slope type
        //each line can add to create the one line

        //Near Major Diagonal if within 25% of dx and dy
        if(dx100 >= 75 * dy && dx100 <= 125 * dy){ }
        //Near Vertical
        else if(dx <= dy){
            //if within 25% of vertical
            if(dx100 < 25 * dy) i_x = 0;
            else{
                // Near vertical: the primary step is in y only, and x moves every second point.
                i2_x = i_x;
                i_x = 0;
            }


        }
        //Near Horizontal
        else{
            //if within 25% of horizontal
            if(dy100 < 25 * dx) i_y = 0;
            else {
                i2_y = i_y;
                i_y = 0;
            }
        }

        // A diagonal step is sqrt(2) long, so the point count is the distance divided by the step
        // length. For example, dx = 3 and dy = 4 count as diagonal and give (int)(5 / 1.414) = 3
        // points.
        double steplength = Math.sqrt(i_x * i_x + i_y * i_y);

        int length = (int) (Math.sqrt(dx * dx + dy * dy) / steplength);

        for(int i = 0; i < length; i++){
            points.add(x0);
            points.add(y0);
            x0 += i_x;
            y0 += i_y;

            if(offset >= 2){
                x0 += i2_x;
                y0 += i2_y;
                offset = 0;
            }

            offset++;
        }
        return points;
    }

    /**Bresenham Algorithm
     * Modified for isometric tiles
     *
     * Plots length points starting at (x0, y0). Every point takes the primary step,
     * every second point adds the secondary step as well.
     *
     * */
    public static IntArray plotSemiBresenhamIsometric(int length, int x0, int y0, int i_x, int i_y, int i_x_max, int i_y_max, int offset){
        // Appends to points without clearing. i_x_max and i_y_max pick the primary axis. With
        // i_x_max = 1 and i_y_max = 0, every point steps i_x in x and every second point also
        // steps i_y in y, which gives the 2:1 slope. offset sets the phase: starting at 1, the
        // extra step follows the second point; starting at 0, it follows the third.
        int i2_x = (1 - i_x_max)*i_x;
        int i2_y = (1 - i_y_max)*i_y;

        //Max step length = 2
        //Min step length = 1

        i_x *= i_x_max;
        i_y *= i_y_max;

        // A length of 0 or less adds nothing. The length 1 branch gives the same single point the
        // loop would.
        if(length == 0) {
            return points;
        }
        else if(length == 1){
            points.add(x0);
            points.add(y0);
            return points;
        }
        int count = 0;
        while(count < length) {
            points.add(x0);
            points.add(y0);
            x0 += i_x;
            y0 += i_y;
            if (offset >= 2) {
                x0 += i2_x;
                y0 += i2_y;
                offset = 0;
            }
            count++;
            offset++;
        }
        return points;
    }

    /** Adds to a convex outline every point between its leftmost and rightmost point of each row, which fills it. */
    public static IntArray fillRows(IntArray outline){
        IntIntMap min = new IntIntMap(), max = new IntIntMap();
        for(int i = 0; i < outline.size; i += 2){
            int x = outline.get(i), y = outline.get(i + 1);
            min.put(y, Math.min(x, min.get(y, x)));
            max.put(y, Math.max(x, max.get(y, x)));
        }
        for(IntIntMap.Entry row : min)
            for(int x = row.value + 1; x < max.get(row.key, 0); x++){
                outline.add(x);
                outline.add(row.key);
            }
        return outline;
    }

    /** Fill an isometric tile at the coordinate specified with the given dimensions
     *
     *
     *
     * **/
    public static IntArray tileIsometric(int x, int y, int w, int h, int height){
        // Clears points and draws the tile's edges from (x, y). A negative height mirrors the
        // tile, starting from the far end and walking back. Each edge after the main body starts
        // from the last pair in points, so the order of the calls matters.
        points.clear();

        int t_y = height < 0 ? -1 : 1;
        height = Math.abs(height);

        //delta values
        int dx = w;
        int dy = h;

        //Is a single point
        if(dx == 0 && dy == 0){
            points.add(x);
            points.add(y);

            return points;
        }

        //Set signs accordingly
        int i_x = (int) Math.signum(dx);
        int i_y = dy <0 ? -1: 1;

        //Length of the main body
        int stepMax = (int) Math.sqrt(dx * dx + dy * dy);

        // stepMax is the truncated length of (w, h); it is at least 1 here because the (0, 0) case
        // has already returned. For example, w = 4 and h = 2 give stepMax = 4. A negative height
        // then moves the start by 3 * i_x in x and by 3 * i_y / 2 = 1 in y when i_y = 1.
        if(t_y < 0){
            //Shift starting coordinates
            x += Math.max(0, stepMax - (1 - stepMax % 2)) * i_x;
            y += Math.max(0, stepMax - 1) * i_y / 2;

            //Set to go the other direction
            i_x *= -1;
            i_y *= -1;
        }

        int offset = 1;

        //Main body of tile
        plotSemiBresenhamIsometric(stepMax, x, y, i_x, i_y, 1, 0, offset);

        //If there is a height left
        if(height != 0){
            //Plot a left wall, starting next to the last point of the main body
            int nextX = points.get(points.size - 2) - (2 - stepMax % 2) * i_x;
            // The wall starts one row further in y. Its x shift above is 2 for an even stepMax and
            // 1 for an odd one.
            int nextY = points.get(points.size - 1) + i_y;

            //Plot the wall
            plotSemiBresenhamIsometric(height, nextX, nextY, -i_x, i_y, 1, 0, offset);

            //Plot another bottom wall
            nextX = points.get(points.size - 2);
            nextY = points.get(points.size - 1);

            // This pixel is added directly and the side starts two back, so the side's first point
            // does not repeat it. When stepMax is 2 or less the side adds nothing, and the last
            // wall starts from this pixel.
            points.add(nextX - i_x);
            points.add(nextY);

            //Plot a side back to the center
            plotSemiBresenhamIsometric(stepMax - 2, nextX - 2*i_x, nextY - i_y, -i_x, -i_y, 1, 0, offset);

            //Plot another wall up to the other side
            nextX = points.get(points.size - 2);
            nextY = points.get(points.size - 1);

            //Plot the wall
            plotSemiBresenhamIsometric(height - 1, nextX + (2 - stepMax % 2) * i_x, nextY - i_y, i_x, -i_y, 1, 0, offset);
        }

        return points;
    }

    /** Plot an isometric cube at the coordinate specified with the given dimensions
     *
     *
     *
     * **/
    public static IntArray cubeIsometric(int x, int y, int w, int h, int height, int depth){
        // Same outline as tileIsometric, plus vertical edges depth pixels long below three corners
        // and the two lower edges. With a nonzero height, a negative depth instead moves the whole
        // shape up by depth.
        points.clear();

        int s_z = height < 0 ? -1 : 1;
        height = Math.abs(height);

        //delta values
        int dx = w;
        int dy = h;

        //Is a single point
        if(dx == 0 && dy == 0){
            points.add(x);
            points.add(y);

            return points;
        }

        if(height != 0){
            if(depth < 0) {
                depth = -depth;
                y -= depth;
            }
        }

        //Set signs accordingly
        int i_x = (int) Math.signum(dx);
        int i_y = dy <0 ? -1: 1;

        //Length of the main body
        int stepMax = (int) Math.sqrt(dx * dx + dy * dy);

        if(s_z < 0){
            //Shift starting coordinates
            x += Math.max(0, stepMax - (1 - stepMax % 2)) * i_x;
            y += Math.max(0, stepMax - 1) * i_y / 2;

            //Set to go the other direction
            i_x *= -1;
            i_y *= -1;
        }

        int offset = 1;


        //Main body of tile
        plotSemiBresenhamIsometric(stepMax, x, y, i_x, i_y, 1, 0, offset);

        Gdx.app.log("height", String.valueOf(depth));
        //If there is a height left
        if(height != 0){
            //Last point of the main body
            int cornerX = points.get(points.size - 2);
            int cornerY = points.get(points.size - 1);

            int stepMax2 = stepMax % 2;
            int stepModifier = 2 - stepMax2;

            //Plot the left wall
            plotSemiBresenhamIsometric(height, cornerX - stepModifier * i_x, cornerY + i_y, -i_x, i_y, 1, 0, offset);

            //Plot another bottom wall
            int nextX = points.get(points.size - 2);
            int nextY = points.get(points.size - 1);

            //Start at the bottom
            int bottomX, bottomY;
            // bottomX, bottomY is the corner that gets the far vertical edge: the start when i_y <
            // 0, otherwise the end of the left wall.
            if(i_y < 0){
                bottomX = x; bottomY = y;
            }
            else {
                bottomX = nextX; bottomY = nextY;
            }


            points.add(nextX - i_x);
            points.add(nextY);

            //Plot a side back to the center
            plotSemiBresenhamIsometric(stepMax - 2, nextX - 2*i_x, nextY - i_y, -i_x, -i_y, 1, 0, offset);

            //Plot another wall up to the other side
            int farX = points.get(points.size - 2);
            int farY = points.get(points.size - 1);

            //Plot the wall
            plotSemiBresenhamIsometric(height - 1, farX + stepModifier * i_x, farY - i_y, i_x, -i_y, 1, 0, offset);

            // Each vertical covers rows y + 1 to y + depth below its corner, leaving the corner
            // pixel to the outline.
            if(depth > 0){
                //Add far side
                for(int i = bottomY + 1; i <= bottomY + depth; i++){
                    points.add(bottomX);
                    points.add(i);
                }

                //Add left side
                for(int i = cornerY + 1; i <= cornerY + depth; i++){
                    points.add(cornerX);
                    points.add(i);
                }

                //Add right side
                for(int i = farY + 1; i <= farY + depth; i++){
                    points.add(farX);
                    points.add(i);
                }

                //Plot the lower edges
                if(i_y < 0) {
                    //Plot the edge
                    plotSemiBresenhamIsometric(stepMax, x, y + depth, i_x, i_y, 1, 0, offset);

                    //Plot the other lower edge
                    plotSemiBresenhamIsometric(height + (1 - stepMax2), farX + i_x * stepMax2, farY - i_y * stepMax2 + depth, i_x, -i_y, 1, 0, offset);
                }
                else{
                    //Plot the front edge of the lower corner
                    plotSemiBresenhamIsometric(stepMax - 1, bottomX, bottomY + depth, -i_x, -i_y, 1, 0, offset);

                    //Plot the other lower edge
                    plotSemiBresenhamIsometric(height + (1 - stepMax2), cornerX - i_x * stepMax2, cornerY + i_y * stepMax2 + depth, -i_x, i_y, 1, 0, offset);
                }
            }

        }

        return points;
    }

    /** Squares use a dominant axis and an incremental one
     *
     * @param mainaxis 1 runs the first edge along x, 0 along y
     * @param x0
     * @param y0
     * @param x1
     * @param y1
     * @param offset
     */
    public static IntArray squareIsometric(int mainaxis, int x0, int y0, int x1, int y1, int offset){
        // Plots four edges in order: a 2:1 edge along the main axis, a straight run to y1 (x1 when
        // mainaxis is 0), the reverse edge, and a straight run back to y0 (or x0). If the first
        // edge already reaches or passes y1 (or x1), only that edge is plotted.
        points.clear();

        //delta values
        int dx = (x1 - x0);
        int dy = (y1 - y0);

        //Is a single point
        if(dx == 0 && dy == 0){
            points.add(x0);
            points.add(y0);

            return points;
        }

        //directions
        int sx = dx < 0 ? -1: 1;
        int sy = dy < 0 ? -1: 1;

        //Absolute Deltas
        dx = Math.abs(dx);
        dy = Math.abs(dy);

        // steps counts both ends; for example, x0 = 2 and x1 = 6 give 5 points along x.
        int steps = mainaxis == 1 ? dx  + 1 : dy + 1;

        int m_sx = 1 - mainaxis;
        plotSemiBresenhamIsometric(steps, x0, y0, sx, sy, mainaxis, m_sx, offset);

        //Retrieve the next point
        int nextX = points.get(points.size - 2);
        int nextY = points.get(points.size - 1);

        if(mainaxis == 1){
            if(sy < 0)
                if(nextY <= y1)
                    return points;
            if(sy > 0)
                if(nextY >= y1)
                    return points;

            int temp_sy = (int) Math.signum(y1 - nextY);
            // The point at y1 is not added here; the next edge starts there and adds it.
            while(nextY != y1){
                points.add(nextX);
                points.add(nextY);

                nextY += temp_sy;
            }
        }
        else{
            //Break out if within range
            if(sx < 0)
                if(nextX <= x1)
                    return points;
            if(sx > 0)
                if(nextX >= x1)
                    return points;

            int temp_sx = (int) Math.signum(x1 - nextX);
            while(nextX != x1){
                points.add(nextX);
                points.add(nextY);

                nextX += temp_sx;
            }
        }


        plotSemiBresenhamIsometric(steps, nextX, nextY, -sx, -sy, mainaxis, m_sx, offset);

        //Retrieve the next point
        nextX = points.get(points.size - 2);
        nextY = points.get(points.size - 1);

        //Close the square back at the start
        if(mainaxis == 1){
            int temp_sy = (int) Math.signum(y0 - nextY);
            while(nextY != y0){
                points.add(nextX);
                points.add(nextY);

                nextY += temp_sy;
            }
        }
        else{
            int temp_sx = (int) Math.signum(x0 - nextX);
            while(nextX != x0){
                points.add(nextX);
                points.add(nextY);

                nextX += temp_sx;
            }
        }


        return points;
    }



    /** Fill Out a standard line.
     *
     * Bresenham Algorithm
     * **/
    public static IntArray bresenham(int x0, int y0, int x1, int y1){
        // Clears points and plots both end points inclusive. err starts at half the longer delta:
        // positive when x dominates, negative when y does.
        points.clear();
        int dx =  Math.abs(x1-x0);
        int dy =  Math.abs(y1-y0);

        //Line is only a point
        if(dx == 0 && dy == 0){
            points.add(x0);
            points.add(y0);

            return points;
        }

        int sx = x0<x1 ? 1 : -1;
        int sy = y0<y1 ? 1 : -1;
        int err = (dx>dy ? dx : -dy)/2, e2;

        for(;;){  /* loop */
            points.add(x0);
            points.add(y0);

            if (x0==x1 && y0==y1) break;
            e2 = err;
            if (e2 > -dx) { err -= dy; x0 += sx; }
            if (e2 < dy) { err += dx; y0 += sy; }
        }

        return points;
    }

    /**Bresenham Algorithm **/
    private static IntArray plotLine(int x0, int y0, int x1, int y1)
    {
        // Same walk as bresenham, but it appends to points without clearing, so the Bezier
        // segments can finish with it.
        int dx =  Math.abs(x1-x0);
        int dy =  Math.abs(y1-y0);

        //Line is only a point
        if(dx == 0 && dy == 0){
            points.add(x0);
            points.add(y0);

            return points;
        }

        int sx = x0<x1 ? 1 : -1;
        int sy = y0<y1 ? 1 : -1;
        int err = (dx>dy ? dx : -dy)/2, e2;

        for(;;){  /* loop */
            points.add(x0);
            points.add(y0);

            if (x0==x1 && y0==y1) break;
            e2 = err;
            if (e2 > -dx) { err -= dy; x0 += sx; }
            if (e2 < dy) { err += dx; y0 += sy; }
        }

        return points;
    }


    /**
     * plot a limited quadratic Bezier segment
     */
    static void plotQuadBezierSeg(int x0, int y0, int x1, int y1, int x2, int y2)
    {                            /* plot a limited quadratic Bezier segment */
        // Appends to points without clearing. It only plots a segment whose gradient keeps its
        // sign, so x and y each move monotonically from P0 to P2, as checked below; any other
        // input adds nothing.
        int sx = x2-x1, sy = y2-y1;
        long xx = x0-x1, yy = y0-y1, xy;         /* relative values for checks */
        double dx, dy, err, cur = xx*sy-yy*sx;                    /* curvature */
        /* plot curve with axes in each quadrant separately */

        if (xx*sx <= 0 && yy*sy <= 0) {   /* sign of gradient must not change */

            // Swapping the ends makes the walk start at the end farther from P1. In that case the
            // pixels run from (x2, y2) back to (x0, y0).
            if (sx*(long)sx+sy*(long)sy > xx*xx+yy*yy) { /* begin with longer part */
                x2 = x0; x0 = sx+x1; y2 = y0; y0 = sy+y1; cur = -cur;  /* swap P0 P2 */
            }

            //Non-horizontal line
            if (cur != 0) {                                    /* no straight line */
                xx += sx; xx *= sx = x0 < x2 ? 1 : -1;           /* x step direction */
                yy += sy; yy *= sy = y0 < y2 ? 1 : -1;           /* y step direction */
                xy = 2*xx*yy; xx *= xx; yy *= yy;          /* differences 2nd degree */
                if (cur*sx*sy < 0) {                           /* negated curvature? */
                    xx = -xx; yy = -yy; xy = -xy; cur = -cur;
                }
                dx = 4.0*sy*cur*(x1-x0)+xx-xy;             /* differences 1st degree */
                dy = 4.0*sx*cur*(y0-y1)+yy-xy;
                xx += xx; yy += yy; err = dx+dy+xy;               /* error 1st step */
                do {
                    points.add(x0);
                    points.add(y0);                        /* plot curve */
                    // Returning here skips the plotLine below. That line only runs when the
                    // curvature is zero or the loop stops early.
                    if (x0 == x2 && y0 == y2) return;  /* last pixel -> curve finished */
                    boolean ystep = 2*err < dx;       /* save value for test of y step */
                    if (2*err > dy) { x0 += sx; dx -= xy; err += dy += yy; } /* x step */
                    if (  ystep   ) { y0 += sy; dy -= xy; err += dx += xx; } /* y step */
                } while (dy < 0 && dx > 0);   /* gradient negates -> algorithm fails */
            }
            plotLine(x0, y0, x2, y2);                  /* plot remaining part to end */
        }
    }

    /**
     * plot any quadratic Bezier curve from (x0, y0) over the control point (x1, y1) to (x2, y2)
     *
     * @return the shared point list
     */
    public static IntArray plotQuadBezier(int x0, int y0, int x1, int y1, int x2, int y2) {
        // Splits the curve where x or y reverses direction, so each piece passed to
        // plotQuadBezierSeg is monotone in both axes, as that method requires. The pieces are
        // appended in order, ending with the remaining part.
        points.clear();

        // plot any quadratic Bezier curve
        int x = x0 - x1, y = y0 - y1;
        double t = x0 - 2 * x1 + x2, r;

        // Here x0 - x1 and x2 - x1 have the same sign, so t = (x0 - x1) + (x2 - x1) is nonzero and
        // the divisions by t are defined. The same holds for the y split below.
        if ((long)x * (x2 - x1) > 0) {                      /* horizontal cut at P4? */
            if ((long)y * (y2 - y1) > 0)                     /* vertical cut at P6 too? */
                if (Math.abs((y0 - 2 * y1 + y2) / t * x) > Math.abs(y)) { /* which first? */
                    x0 = x2; x2 = x + x1; y0 = y2; y2 = y + y1;            /* swap points */
                }                            /* now horizontal cut at P4 comes first */
            t = (x0 - x1) / t;
            r = (1 - t) * ((1 - t) * y0 + 2.0 * t * y1) + t * t * y2;     /* By(t=P4) */
            t = (x0 * x2 - x1 * x1) * t / (x0 - x1);                   /* gradient dP4/dx=0 */
            // Math.floor(v + 0.5) rounds half up: 2.5 becomes 3 and -2.5 becomes -2.
            x = (int)Math.floor(t + 0.5); y = (int)Math.floor(r + 0.5);
            r = (y1 - y0) * (t - x0) / (x1 - x0) + y0;                    /* intersect P3 | P0 P1 */
            plotQuadBezierSeg(x0, y0, x, (int)Math.floor(r + 0.5), x, y);
            r = (y1 - y2) * (t - x2) / (x1 - x2) + y2;                   /* intersect P4 | P1 P2 */
            x0 = x1 = x; y0 = y; y1 = (int)Math.floor(r + 0.5);              /* P0 = P4, P1 = P8 */
        }
        if ((long)(y0 - y1) * (y2 - y1) > 0) {                        /* vertical cut at P6? */
            t = y0 - 2 * y1 + y2; t = (y0 - y1) / t;
            r = (1 - t) * ((1 - t) * x0 + 2.0 * t * x1) + t * t * x2;     /* Bx(t=P6) */
            t = (y0 * y2 - y1 * y1) * t / (y0 - y1);                   /* gradient dP6/dy=0 */
            x = (int)Math.floor(r + 0.5); y = (int)Math.floor(t + 0.5);
            r = (x1 - x0) * (t - y0) / (y1 - y0) + x0;                    /* intersect P6 | P0 P1 */
            plotQuadBezierSeg(x0, y0, (int)Math.floor(r + 0.5), y, x, y);
            r = (x1 - x2) * (t - y2) / (y1 - y2) + x2;                    /* intersect P7 | P1 P2 */
            x0 = x; x1 = (int)Math.floor(r + 0.5); y0 = y1 = y;              /* P0 = P6, P1 = P7 */
        }

        plotQuadBezierSeg(x0, y0, x1, y1, x2, y2);                    /* remaining part */

        return points;
    }


    /**
     * plot a limited cubic Bezier segment
     */
    private static void plotCubicBezierSeg(int x0, int y0, float x1, float y1, float x2,
                                          float y2, int x3, int y3)
    {                                /* plot limited cubic Bezier segment */
        // Appends to points. It returns without plotting if the segment fails the restraints
        // checked below. The control points are floats because the caller scales them; the end
        // points are pixels.
        int f, fx, fy, leg = 1;
        int sx = x0 < x3 ? 1 : -1, sy = y0 < y3 ? 1 : -1; /* step direction */
        float xc = -Math.abs(x0+x1-x2-x3), xa = xc-4*sx*(x1-x2), xb = sx*(x0-x1-x2+x3);
        float yc = -Math.abs(y0+y1-y2-y3), ya = yc-4*sy*(y1-y2), yb = sy*(y0-y1-y2+y3);
        double ab, ac, bc, cb, xx, xy, yy, dx, dy, ex, EP = 0.01;

        /* check for curve restrains */
        /* slope P0-P1 == P2-P3 and (P0-P3 == P1-P2 or no slope change) */
        if (!((x1-x0)*(x2-x3) < EP && ((x3-x0)*(x1-x2) < EP || xb*xb < xa*xc+EP))) return;
        if (!((y1-y0)*(y2-y3) < EP && ((y3-y0)*(y1-y2) < EP || yb*yb < ya*yc+EP))) return;

        // Both third-degree terms vanish, so the curve is quadratic with a control point derived
        // from P1. For example, x0 = 0 and x1 = 3 give floor((9 - 0 + 1) / 2) = 5.
        if (xa == 0 && ya == 0) {                              /* quadratic Bezier */
            plotQuadBezierSeg(x0, y0, (int)Math.floor((3*x1-x0+1)/2),
                    (int)Math.floor((3*y1-y0+1)/2), x3, y3);    /* new midpoint */
            return;
        }
        // From here x1 and x2 hold the squared leg lengths plus 1. They are never zero, so 1024 /
        // x1 below stays finite.
        x1 = (x1-x0)*(x1-x0)+(y1-y0)*(y1-y0)+1;                    /* line lengths */
        x2 = (x2-x3)*(x2-x3)+(y2-y3)*(y2-y3)+1;
        // The first pass walks in from P0; the ends are then swapped and the second pass walks in
        // from P3. The second leg's pixels are therefore appended in reverse curve order, and
        // plotLine joins the gap left between the two legs.
        do {                                                /* loop over both ends */
            ab = xa*yb-xb*ya; ac = xa*yc-xc*ya; bc = xb*yc-xc*yb;
            ex = ab*(ab+ac-3*bc)+ac*ac;       /* P0 part of self-intersection loop? */
            // f sub-steps make up one pixel, and a shorter leg gets a larger f. For example, a
            // squared length of 1 gives x1 = 2 and f = (int) sqrt(513) = 22.
            f = ex > 0 ? 1 : (int)Math.sqrt(1+1024/x1);           /* resolution */
            ab *= f; ac *= f; bc *= f; ex *= f*f;            /* increase resolution */
            xy = 9*(ab+ac+bc)/8; cb = 8*(xa-ya);  /* differences of 1st degree */
            dx = 27*(8*ab*(yb*yb-ya*yc)+ex*(ya+2*yb+yc))/64-ya*ya*(xy-ya);
            dy = 27*(8*ab*(xb*xb-xa*xc)-ex*(xa+2*xb+xc))/64-xa*xa*(xy+xa);
                                                  /* differences of 2nd degree */
            xx = 3*(3*ab*(3*yb*yb-ya*ya-2*ya*yc)-ya*(3*ac*(ya+yb)+ya*cb))/4;
            yy = 3*(3*ab*(3*xb*xb-xa*xa-2*xa*xc)-xa*(3*ac*(xa+xb)+xa*cb))/4;
            xy = xa*ya*(6*ab+6*ac-3*bc+cb); ac = ya*ya; cb = xa*xa;
            xy = 3*(xy+9*f*(cb*yb*yc-xb*xc*ac)-18*xb*yb*ab)/8;

            if (ex < 0) {         /* negate values if inside self-intersection loop */
                dx = -dx; dy = -dy; xx = -xx; yy = -yy; xy = -xy; ac = -ac; cb = -cb;
            }                                     /* differences of 3rd degree */
            ab = 6*ya*ac; ac = -6*xa*ac; bc = 6*ya*cb; cb = -6*xa*cb;
            dx += xy; ex = dx+dy; dy += xy;                    /* error of 1st step */

            boolean aheadValid = false;     /* compare against EP instead of xy */
            fx = fy = f;
            curve:
            while (x0 != x3 && y0 != y3) {
                points.add(x0);
                points.add(y0);                                      /* plot curve */
                do {                                  /* move sub-steps of one pixel */
                    if (aheadValid ? dx > EP || dy < EP : dx > xy || dy < xy)
                        break curve;                              /* confusing values */
                    y1 = (float)(2*ex-dy);           /* save value for test of y step */
                    if (2*ex >= dx) {                                   /* x sub-step */
                        fx--; ex += dx += xx; dy += xy += ac; yy += bc; xx += ab;
                    }
                    if (y1 <= 0) {                                      /* y sub-step */
                        fy--; ex += dy += yy; dx += xy += bc; xx += ac; yy += cb;
                    }
                } while (fx > 0 && fy > 0);                       /* pixel complete? */
                if (2*fx <= f) { x0 += sx; fx += f; }                      /* x step */
                if (2*fy <= f) { y0 += sy; fy += f; }                      /* y step */
                if (!aheadValid && dx < 0 && dy > 0) aheadValid = true;  /* pixel ahead valid */
            }
            int swap = x0; x0 = x3; x3 = swap; sx = -sx; xb = -xb;             /* swap legs */
            swap = y0; y0 = y3; y3 = swap; sy = -sy; yb = -yb; x1 = x2;
        } while (leg-- > 0);                                          /* try other end */
        plotLine(x0, y0, x3, y3);       /* remaining part in case of cusp or crunode */
    }



    /**
     * plot any cubic Bezier Curve from (x0, y0) over the control points (x1, y1) and (x2, y2) to (x3, y3)
     *
     * @return the shared point list
     */
    public static IntArray plotCubicBezier(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3)
    {                /* plot any cubic Bezier curve */
        // Splits the curve at parameter values where the x or y gradient changes sign, then plots
        // each piece with plotCubicBezierSeg. The parameter runs from -1 at P0 to 1 at P3. Each
        // axis yields at most two such values, so n is at most 4 and t[n] = 1.0 still fits in the
        // five-slot array.
        int n = 0, i = 0;
        long xc = x0+x1-x2-x3, xa = xc-4*(x1-x2);
        long xb = x0-x1-x2+x3, xd = xb+4*(x1+x2);
        long yc = y0+y1-y2-y3, ya = yc-4*(y1-y2);
        long yb = y0-y1-y2+y3, yd = yb+4*(y1+y2);
        float fx0 = x0, fx1, fx2, fx3, fy0 = y0, fy1, fy2, fy3;
        double t1 = xb*xb-xa*xc, t2;
        // t is the shared static array and is overwritten on every call.
        double[] t = plotCubicT;
        points.clear();

        /* sub-divide curve at gradient sign changes */
        if (xa == 0) {                          /* horizontal */
            if (Math.abs(xc) < 2*Math.abs(xb)) t[n++] = xc/(2.0*xb); /* one change */
        } else if (t1 > 0.0) {                     /* two changes */
            t2 = Math.sqrt(t1);
            t1 = (xb-t2)/xa;  if (Math.abs(t1) < 1.0) t[n++] = t1;
            t1 = (xb+t2)/xa;  if (Math.abs(t1) < 1.0) t[n++] = t1;
        }
        t1 = yb*yb-ya*yc;
        if (ya == 0) {                          /* vertical */
            if (Math.abs(yc) < 2*Math.abs(yb)) t[n++] = yc/(2.0*yb); /* one change */
        } else if (t1 > 0.0) {                     /* two changes */
            t2 = Math.sqrt(t1);
            t1 = (yb-t2)/ya;  if (Math.abs(t1) < 1.0) t[n++] = t1;
            t1 = (yb+t2)/ya;  if (Math.abs(t1) < 1.0) t[n++] = t1;
        }
        /* bubble sort of 4 points */
        for (i = 1; i < n; i++)
            if (t[i-1] > t[i]) { t1 = t[i-1]; t[i-1] = t[i]; t[i] = t1; i = 0; }

        t1 = -1.0; t[n] = 1.0;                     /* begin / end point */
        for (i = 0; i <= n; i++) {                    /* plot each segment separately */
            t2 = t[i];                               /* sub-divide at t[i-1], t[i] */
            fx1 = (float)((t1*(t1*xb-2*xc)-t2*(t1*(t1*xa-2*xb)+xc)+xd)/8-fx0);
            fy1 = (float)((t1*(t1*yb-2*yc)-t2*(t1*(t1*ya-2*yb)+yc)+yd)/8-fy0);
            fx2 = (float)((t2*(t2*xb-2*xc)-t1*(t2*(t2*xa-2*xb)+xc)+xd)/8-fx0);
            fy2 = (float)((t2*(t2*yb-2*yc)-t1*(t2*(t2*ya-2*yb)+yc)+yd)/8-fy0);
            fx3 = (float)((t2*(t2*(3*xb-t2*xa)-3*xc)+xd)/8);
            fx0 -= fx3;
            fy3 = (float)((t2*(t2*(3*yb-t2*ya)-3*yc)+yd)/8);
            fy0 -= fy3;
            x3 = (int)Math.floor(fx3+0.5); y3 = (int)Math.floor(fy3+0.5); /* scale bounds */
            // Each segment's ends are rounded to pixels. The control offsets are scaled by (x0 -
            // x3) / fx0 so the scaled segment ends exactly on those rounded pixels.
            if (fx0 != 0.0) { fx1 *= fx0 = (x0-x3)/fx0; fx2 *= fx0; }
            if (fy0 != 0.0) { fy1 *= fy0 = (y0-y3)/fy0; fy2 *= fy0; }
            // A segment whose rounded ends coincide adds no points.
            if (x0 != x3 || y0 != y3)        /* segment t1 - t2 */
                plotCubicBezierSeg(x0,y0, x0+fx1,y0+fy1, x0+fx2,y0+fy2, x3,y3);
            x0 = x3; y0 = y3; fx0 = fx3; fy0 = fy3; t1 = t2;
        }

        return points;
    }



    /**
     * Look for all pixels around the starting point that match the fill color and expand
     * by setting that color to fillColor.
     * @param source ReadablePixmap to search
     * @param x starting x
     * @param y starting y
     * @param fillColor replacement color, this color must not be equal to the starting color.
     * @param scanline Use scanline technique or not
     */
    public static int floodFill(Pixmap source, int x, int y, int fillColor, boolean scanline){
        // A pixel with zero alpha (the low byte of the RGBA8888 value) is read as 0 everywhere
        // here, so all fully transparent colors match each other whatever their RGB bits. The fill
        // color is normalized the same way so the equality test below compares like with like.
        if((fillColor & 0xFF) == 0) fillColor = 0;

        //The base color to look for
        int sourceColor = source.getPixel(x, y);

        //If they are equal than break out.
        if((sourceColor & 0xFF) == 0) sourceColor = 0;
        // Filled pixels must stop matching sourceColor. If the two were equal, the scanline loop
        // would keep seeding the same pixels, so nothing is done and 0 is returned.
        if(sourceColor == fillColor) return 0;


        int filled = 0;
        // The int view shares the pixmap's pixel buffer, so put() changes the pixmap itself. A
        // pixel's index is y * width + x.
        IntBuffer pix = source.getPixels().asIntBuffer();
        // Without scanline, every matching pixel in the whole pixmap is replaced, whether or not
        // it connects to (x, y); the start point only picks the color.
        if(!scanline) {
            //Go through all the indices and look for the color
            while (pix.hasRemaining()) {
                int pixcolor = pix.get();
                if ((pixcolor & 0xFF) == 0) pixcolor = 0;
                if (pixcolor == sourceColor) {
                    //Set the color to the fill color
                    pix.put(pix.position() - 1, fillColor);
                    filled++;
                }
            }
        }
        else{
            points.clear();
            boolean addL, addR;

            // Pending scanline starts are kept as x, y pairs in the point list.
            int width = source.getWidth();

            int height = source.getHeight();

            int maxX = width - 1;
            int maxY = height - 1;
            points.add(x);
            points.add(y);
            source.setColor(fillColor);

            //Keep burrowing out from each spawned point
            while (points.size > 0) {
                int idx;
                // Seeds are pushed x then y, so they pop in reverse order.
                y = points.pop();
                x = points.pop();
                //find the first pixel on line with the same color
                idx = y * width;
                int pixcolor = pix.get(idx + x);

                //Check if pixel has alpha >0
                if ( (pixcolor & 0xFF) == 0)
                    pixcolor = 0;

                // Walk left to the first pixel of the matching run. x stops at -1 or on the first
                // pixel that does not match, and the x++ below moves back onto the run's start.
                while (true) {
                    if (!(x >= 0 && pixcolor == sourceColor)) break;
                    x--;
                    if (x < 0) break;

                    //Check if pixel has alpha >0
                    pixcolor = pix.get(x + idx);
                    if ( (pixcolor & 0xFF) == 0)
                        pixcolor = 0;
                }

                x++;
                idx += x; // Keep us up with x changes.

                addL = false;
                addR = false;

                pixcolor = pix.get(idx);

                //Check if pixel has alpha >0
                if ( (pixcolor & 0xFF) == 0)
                    pixcolor = 0;

                // Fill rightwards to the end of the run. Once x passes maxX, pixcolor keeps its
                // old value, but the x <= maxX test ends the loop first.
                while (x <= maxX && pixcolor == sourceColor) {
                    filled++;
                    //Set as filled
                    pix.put(idx, fillColor);


                    // Check the line above unless we are on the first line
                    if (y > 0) {
                        // addL adds one seed per contiguous matching stretch in the row above: it
                        // is set on the first match and cleared at a gap, so a stretch after a gap
                        // gets its own seed. addR does the same for the row below.
                        int oldIdx = idx;
                        idx -= width;
                        pixcolor = pix.get(idx);
                        //reset idx
                        idx = oldIdx;

                        //Check if pixel has alpha >0
                        if ( (pixcolor & 0xFF) == 0)
                            pixcolor = 0;

                        //If the first just found pixel is the target color then add to the line list
                        if (!addL && pixcolor == sourceColor) {
                            addL = true;
                            points.add(x);
                            points.add(y - 1);
                        } else if (addL && pixcolor != sourceColor) {
                            addL = false;
                        }
                    }

                    // Check the line below unless we are on the last line
                    if (y < maxY) {
                        int oldIdx = idx;
                        idx += width;
                        pixcolor = pix.get(idx);
                        //reset idx
                        idx = oldIdx;

                        //Check if pixel has alpha >0
                        if ( (pixcolor & 0xFF) == 0)
                            pixcolor = 0;

                        //If the first just found pixel is the target color then add to the line list
                        if (!addR && pixcolor == sourceColor) {
                            addR = true;
                            points.add(x);
                            points.add(y + 1);
                        } else if (addR && pixcolor != sourceColor) {
                            addR = false;
                        }
                    }

                    x++;
                    idx++;

                    if (x <= maxX) {
                        pixcolor = pix.get(idx);
                    }

                    //Check if pixel has alpha >0
                    if ( (pixcolor & 0xFF) == 0)
                        pixcolor = 0;

                }
            }
        }
        return filled;
    }

    /**
     * Fills a part of a pixmap using the equivalent of a Bucket Fill Tool to fill the Mask pixmap
     * in the same location. May overwrite mask info if not careful.
     * @param source ReadablePixmap to search
     * @param mask Pixmap that is associated with the source pixmap
     * @param x starting x
     * @param y starting y
     * @param maskValue
     * @param scanline Use scanline technique or not
     */
    public static int floodFillMask(Pixmap source, Pixmap mask, int x, int y, int maskValue,  boolean scanline){
        //The base color to look for
        int sourceColor = source.getPixel(x, y);

        if((sourceColor & 0xFF) == 0) sourceColor = 0;

        //Temporary color marking filled pixels in the source
        int replaceColor = ~sourceColor;

        //If they are equal than break out.
        if(sourceColor == replaceColor) {
            Gdx.app.error("floodFillMask", "Unable to fill mask, first and using are equal.");
            return 0;
        }

        // Filled source pixels get replaceColor so they stop matching and each is visited only
        // once; they keep that color when this returns. If ~sourceColor has zero alpha it reads
        // back as 0, but then sourceColor had nonzero alpha and is not 0, so the two still differ.
        int filled = 0;
        IntBuffer pix = source.getPixels().asIntBuffer();
        // The mask is written with indices computed from the source's width. It therefore needs
        // the same width and at least as many int-sized pixels as the source.
        IntBuffer maskpix = mask.getPixels().asIntBuffer();
        // Without scanline, every matching source pixel gets replaceColor, connected or not, and
        // the mask gets maskValue at the same index.
        if(!scanline) {
            //Go through all the indices and look for the color
            while (pix.hasRemaining()) {
                int pxc = pix.get();
                if ( (pxc & 0xFF) == 0)
                    pxc = 0;

                if (pxc == sourceColor) {
                    //Set the color to the fill color
                    pix.put(pix.position() - 1, replaceColor);
                    //Mark the mask
                    maskpix.put(pix.position() - 1, maskValue);
                    filled++;
                }
            }
        }
        else{
            points.clear();
            boolean addL, addR;

            // Pending scanline starts are kept as x, y pairs in the point list.
            int width = source.getWidth();

            int height = source.getHeight();

            int maxX = width - 1;
            int maxY = height - 1;
            points.add(x);
            points.add(y);
            source.setColor(replaceColor);

            //Keep burrowing out from each spawned point
            while (points.size > 0) {
                int idx;
                y = points.pop();
                x = points.pop();
                //find the first pixel on line with the same color
                idx = y * width;
                int color = pix.get(idx + x);
                //Check if pixel has alpha >0
                if ( (color & 0xFF) == 0)
                    color = 0;

                while (true) {
                    if (!(x >= 0 && color == sourceColor)) break;
                    x--;
                    if (x < 0) break;
                    color = pix.get(x + idx);
                    //Check if pixel has alpha >0
                    if ( (color & 0xFF) == 0)
                        color = 0;
                }

                x++;
                idx += x; // Keep us up with x changes.
                // startIdx is the run's first pixel. After the fill loop idx is one past its last
                // pixel, so startIdx up to idx is exactly the run filled.
                int startIdx = idx;

                addL = false;
                addR = false;

                color = pix.get(idx);

                //Check if pixel has alpha >0
                if ( (color & 0xFF) == 0)
                    color = 0;

                while (x <= maxX && color == sourceColor) {
                    //Set as filled
                    filled++;
                    pix.put(idx, replaceColor);

                    // Check the line above unless we are on the first line
                    if (y > 0) {
                        int oldIdx = idx;
                        idx -= width;
                        color = pix.get(idx);
                        //reset idx
                        idx = oldIdx;
                        //Check if pixel has alpha >0
                        if ( (color & 0xFF) == 0)
                            color = 0;

                        //If the first just found pixel is the target color then add to the line list
                        if (!addL && color == sourceColor) {
                            addL = true;
                            points.add(x);
                            points.add(y - 1);
                        }
                        else if (addL && color != sourceColor) {
                            addL = false;
                        }
                    }

                    // Check the line below unless we are on the last line
                    if (y < maxY) {
                        int oldIdx = idx;
                        idx += width;
                        color = pix.get(idx);
                        //reset idx
                        idx = oldIdx;
                        //Check if pixel has alpha >0
                        if ( (color & 0xFF) == 0)
                            color = 0;

                        //If the first just found pixel is the target color then add to the line list
                        if (!addR && color == sourceColor) {
                            addR = true;
                            points.add(x);
                            points.add(y + 1);
                        }
                        else if (addR && color != sourceColor) {
                            addR = false;
                        }
                    }

                    x++;
                    idx++;

                    if (x <= maxX){
                        color = pix.get(idx);
                    }
                    //Check if pixel has alpha >0
                    if ( (color & 0xFF) == 0)
                        color = 0;
                }

                //Fill the mask over the run just filled
                int idx2;
                // The mask is written per run, after the run is complete; a run with no matching
                // pixel leaves the mask unchanged.
                for(idx2 = startIdx; idx2 < idx; idx2++){
                    maskpix.put(idx2, maskValue);
                }


            }
        }
        return filled;
    }
}
