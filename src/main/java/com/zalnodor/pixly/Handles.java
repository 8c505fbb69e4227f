/*
 * Abstract target that an animation is saved to, with streams for its definition and its image.
 * Local is the only handle type. isStillOpen and canBeSerialized default to true, and both size
 * setters do nothing.
 */
package com.zalnodor.pixly;

import com.badlogic.gdx.Preferences;

import java.io.OutputStream;

public abstract class Handles {

    public enum HandleType { Local }

    public abstract String getTitle();
    public boolean isStillOpen() { return true; }
    public abstract void commitFiles( ActionResolver actionResolver );
    public abstract HandleType getType();
    public abstract boolean alreadyHasAnimation();

    /**
     * The default skips refresh and runs then at once.
     */
    public void refreshThen(Pixly pixly, Runnable refresh, Runnable then) {
        then.run();
    }

    public abstract void serialize( ActionResolver actionResolver, Preferences preferences );
    public boolean canBeSerialized() { return true; }

    public abstract OutputStream getDefinitionOutputStream() throws Exception;
    public abstract OutputStream getImageOutputStream() throws Exception;

    public void setDefinitionSize( long size ) {

    }

    public void setImageSize( long size ) {

    }

}
