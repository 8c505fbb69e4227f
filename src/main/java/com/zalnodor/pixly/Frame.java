/*
 * Holds one animation frame: its texture region, an optional back-buffer pixmap, a duration and a
 * visibility flag.
 */
package com.zalnodor.pixly;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class Frame {
    public TextureRegion texture;
    public Pixmap backBuffer;
    public int duration;

    public boolean visible = true;

    /**
     * texture must be non-null; only its texture reference is cleared.
     */
    public void dispose() {
        if (backBuffer != null)
            backBuffer.dispose();

        backBuffer = null;

        texture.setTexture(null);
    }

    public int getEstimatedSizeInBytes() {
        int res = 0;
        res += Util.getPixmapSizeInBytes(this.backBuffer);
        res += 5; //visible, duration
        res += 24;
        return res;
    }

}
