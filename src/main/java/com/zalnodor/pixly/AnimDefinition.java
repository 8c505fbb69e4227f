/*
 * Plain data holder for a sprite-sheet animation: sheet and frame sizes, plus a rectangle,
 * visibility flag and duration for each frame.
 */
package com.zalnodor.pixly;

import com.badlogic.gdx.utils.Array;

public class AnimDefinition {
    public String name;
    public int layerCount = 1;
    public int frameCount;
    public int frameWidth;
    public int frameHeight;
    public int sheetWidth;
    public int sheetHeight;
    public Array<FrameStructure> frames;

    public static class FrameStructure {
        public int x, y, w, h;
        public boolean visible;
        public int duration;
    }
}
