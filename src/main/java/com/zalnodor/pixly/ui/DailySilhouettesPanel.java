/*
 * A dialog panel that lets the user browse silhouette images fetched by a SilhouetteLoader and
 * load one into the Pixly editor. Silhouettes sit in three places: a previous stack, the current
 * one, and a next stack. The next and previous buttons move items between the stacks through
 * pullNext and pullPrevious. draw() also drives loading: each frame it either moves finished
 * results into next or asks for another batch, and it shows the first item once one arrives.
 * clear(), called from onRemoving, disposes every held image and texture and resets the loader.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.SilhouetteLoader;
import com.zalnodor.pixly.Util;

public class DailySilhouettesPanel extends Panel {
    
    /**
     * One fetched entry: a Pixmap that is kept for loading into the editor, a Texture of it for
     * drawing, and a caption shown above the image.
     */
    public static class Silhouette {
        public Pixmap image;
        public Texture texture;
        public String  text;
        
        /**
         * Both image and texture must be non-null here, because each is disposed without a check.
         */
        public void dispose() {
            image.dispose();
            texture.dispose();
        }
    }
    
    /**
     * previous and next are used as stacks. Moving one way pushes current onto one array and pops
     * the top of the other, so going back and then forward returns the same item.
     */
    Array<Silhouette> previous = new Array<>();
    Silhouette        current  = null;
    Array<Silhouette> next     = new Array<>();
    
    Pixly            pixly;
    SilhouetteLoader loader;
    
    String loadingText;
    
    Button nextButton;
    Button previousButton;
    Button load;
    Button close;
    
    Vector2 loadingPos;

    @Override
    public void recalcSize() {
        // The vertical margin depends on Util.deviceType: dp32 on top and bottom when it is
        // non-zero, otherwise a total of dp24.
        float h = Util.deviceType != 0 ? Gdx.graphics.getHeight() - Util.dp32 * 2 : Gdx.graphics.getHeight() - Util.dp24;
        calcSize(Gdx.graphics.getWidth() - Util.dp48 * 2, h);
        
        // calcSize must run first because every rectangle below is placed from rect. The next and
        // previous buttons are dp32-wide strips on the right and left edges. They start above the
        // bottom row of dp48-high buttons and stop below the title bar.
        nextButton.setRect(nextButton.getRect().set(rect.x + rect.width - Util.dp8 - Util.dp32, rect.y + Util.dp16 + Util.dp48, Util.dp32,
                rect.height - Util.dialogTitleBarHeight - Util.dp8 * 3 - Util.dp48));
        previousButton.setRect(previousButton.getRect().set(rect.x + Util.dp8, rect.y + Util.dp16 + Util.dp48, Util.dp32,
                rect.height - Util.dialogTitleBarHeight - Util.dp8 * 3 - Util.dp48));
        // load takes the right half of the bottom row and close takes the left half, each inset by
        // dp8.
        load.setRect(load.getRect().set(rect.x + rect.width * 0.5f + Util.dp8, rect.y + Util.dp8, rect.width * 0.5f - Util.dp16, Util.dp48));
        close.setRect(close.getRect().set(rect.x + Util.dp8, rect.y + Util.dp8, rect.width * 0.5f - Util.dp16, Util.dp48));
        
        // The loading text is measured with the dialog font so that loadingPos centres it inside
        // rect.
        FontUtil.tmpGlyphs.setText(FontUtil.dialogFont, loadingText);
        loadingPos.set(rect.x + rect.width * 0.5f - FontUtil.tmpGlyphs.width * 0.5f, rect.y + rect.height * 0.5f - FontUtil.tmpGlyphs.height * 0.5f);
        
        super.recalcSize();
    }

    public DailySilhouettesPanel(Pixly pixly) {
        super(true);
        
        tb.title = "Daily Silhouettes";
        
        this.pixly = pixly;
        loader = new SilhouetteLoader(this.pixly);
        
        // The same text is used both to measure loadingPos in recalcSize and to draw it in draw().
        loadingText = "少女祈祷中.....";
        
        nextButton = add(new Button(new Rectangle(), ">"), Widget.MIDDLE_PRIORITY);
        previousButton = add(new Button(new Rectangle(), "<"), Widget.MIDDLE_PRIORITY);
        load = add(new Button(new Rectangle(), "Load this silhouette"), Widget.MIDDLE_PRIORITY);
        close = add(new Button(new Rectangle(), "关闭"), Widget.MIDDLE_PRIORITY);
        
        
        loadingPos = new Vector2();
        
        // Buttons get touches even when they are not drawn, so each navigation callback checks
        // that its stack is non-empty first.
        nextButton.callback = new Button.Callback() {
            @Override
            public void trigger() {
                if (next.size >= 1)
                    pullNext();
            }
        };
        
        previousButton.callback = new Button.Callback() {
            @Override
            public void trigger() {
                if (previous.size >= 1)
                    pullPrevious();
            }
        };
        
        close.callback = new Button.Callback() {
            @Override
            public void trigger() {
                done = true;
            }
        };
        
        load.callback = new Button.Callback() {
            @Override
            public void trigger() {
                // Loading is ignored until a silhouette is shown. On success the inherited done
                // flag is set.
                if (current != null) {
                    done = true;
                    
                    // Images up to 64×64 are passed as they are. Larger ones are shrunk to a tenth
                    // of each side with nearest-neighbour sampling, for example 640×480 becomes
                    // 64×48. The temporary pixmap is disposed right after loadImage, while
                    // current.image is kept for browsing.
                    if (current.image.getWidth() <= 64 && current.image.getHeight() <= 64) {
                        pixly.loadImage(current.image);
                    } else {
                        int width = current.image.getWidth() / 10;
                        int height = current.image.getHeight() / 10;
                        Pixmap pixmap = new Pixmap(width, height, current.image.getFormat());
                        pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
                        pixmap.drawPixmap(current.image, 0, 0, current.image.getWidth(), current.image.getHeight(), 0, 0, width, height);
                        pixly.loadImage(pixmap);
                        pixmap.dispose();
                    }
                }
            }
        };
        
        recalcSize();
    }
    
    @Override
    public void draw(SpriteBatch batch, ShapeRenderer sr) {
        super.draw(batch, sr);
        
        batch.begin();
        
        // The previous button is hidden when there is nothing to go back to. The next button is
        // drawn when items are queued, or when a silhouette is shown even if the queue is empty.
        if (previous.size >= 1)
            previousButton.draw(batch);
        close.draw(batch);
        
        // Loading is driven from draw(): finished results are moved into next first. Otherwise a
        // new batch is requested only while nothing is loading and nothing has failed.
        if (next.size == 0) {
            if (loader.hasLoaded())
                loader.getLoaded(next);
            else if (!loader.isLoading() && !loader.hasFailed())
                loader.loadMore();
            
            if (current != null)
                nextButton.draw(batch);
        } else {
            nextButton.draw(batch);
        }
        
        // When nothing is shown yet, the first queued item is pulled in. The loading text is still
        // drawn for this frame, because the pulled item is only drawn on the next render.
        if (current == null) {
            if (next.size >= 1) {
                pullNext();
                FontUtil.dialogFont.draw(batch, loadingText, loadingPos.x, loadingPos.y);
            } else if (loader.isLoading()) {
                FontUtil.dialogFont.draw(batch, loadingText, loadingPos.x, loadingPos.y);
            } else if (loader.hasFailed()) {
                // This message appears only when nothing is shown, nothing is queued and the
                // loader reports failure. The request branch above does not retry after a failure.
                FontUtil.dialogFont.draw(batch, "Can't load more.", loadingPos.x, loadingPos.y);
            }
        } else {
            FontUtil.dialogFont.draw(batch, current.text, rect.x + Util.dp32 + Util.dp8 * 2, rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp8);
            
            // The image is fitted inside the area between the side strips, keeping its aspect
            // ratio. For example, with a 400×200 area (aspect 2) and a 300×100 image (aspect 3),
            // the image is wider, so it is drawn 400×133.3 and centred vertically with an offset
            // of 33.3.
            float imageAspect = ((float)current.image.getWidth()) / current.image.getHeight();
            float maxWidth = (rect.width - Util.dp32 * 2 - Util.dp8 * 4);
            float maxHeight = (rect.height - Util.dp48 * 2 - Util.dp8 * 4 - Util.dialogTitleBarHeight);
            float maxAspect = maxWidth / maxHeight;
            
            float aspect = imageAspect - maxAspect;
            float imageWidth = 0;
            float imageHeight = 0;
            if (aspect > 0) {
                imageWidth = maxWidth;
                imageHeight = maxWidth / imageAspect;
            } else {
                imageWidth = maxHeight * imageAspect;
                imageHeight = maxHeight;
            }
            
            batch.draw(current.texture, rect.x + Util.dp32 + Util.dp8 * 2 + (maxWidth - imageWidth) * 0.5f, rect.y + Util.dp48 + Util.dp8 * 2
                    + (maxHeight - imageHeight) * 0.5f, imageWidth, imageHeight);
            
            load.draw(batch);

        }
        
        batch.end();
    }
    
    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        // The buttons are tried in a fixed order and the first that consumes the touch stops the
        // search. Anything left over goes to the Panel.
        if (nextButton.touchDown(x, y, pointer, button))
            return true;
        else if (previousButton.touchDown(x, y, pointer, button))
            return true;
        else if (close.touchDown(x, y, pointer, button))
            return true;
        else if (load.touchDown(x, y, pointer, button))
            return true;
        
        return super.touchDown(x, y, pointer, button);
    }
    
    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {
        if (nextButton.touchUp(x, y, pointer, button))
            return true;
        else if (previousButton.touchUp(x, y, pointer, button))
            return true;
        else if (close.touchUp(x, y, pointer, button))
            return true;
        else if (load.touchUp(x, y, pointer, button))
            return true;
        
        return super.touchUp(x, y, pointer, button);
    }
    
    @Override
    public boolean touchDragged(int x, int y, int pointer) {
        if (nextButton.touchDragged(x, y, pointer))
            return true;
        else if (previousButton.touchDragged(x, y, pointer))
            return true;
        else if (close.touchDragged(x, y, pointer))
            return true;
        else if (load.touchDragged(x, y, pointer))
            return true;
        
        return super.touchDragged(x, y, pointer);
    }
    
    /**
     * When current is null, nothing is pushed onto previous, so the first item pulled in draw()
     * leaves the back stack empty. A redraw is requested even when next was empty.
     */
    void pullNext() {
        if (next.size >= 1) {
            if (current != null)
                previous.add(current);
            current = next.pop();
        }
        
        Gdx.graphics.requestRendering();
    }
    
    /**
     * current goes onto the top of next, so a following pullNext pops it straight back.
     */
    void pullPrevious() {
        if (previous.size >= 1) {
            if (current != null)
                next.add(current);
            current = previous.pop();
        }
        
        Gdx.graphics.requestRendering();
    }
    
    /**
     * Every silhouette in all three places is disposed before the collections are emptied, and the
     * loader state is reset, so reopening starts from an empty queue.
     */
    public void clear() {
        for (int i = 0; i < previous.size; i++)
            previous.get(i).dispose();
        previous.clear();
        
        if (current != null)
            current.dispose();
        current = null;
        
        for (int i = 0; i < next.size; i++)
            next.get(i).dispose();
        next.clear();
        
        loader.clearState();
    }

    @Override
    public void onRemoving() {
        clear();
    }
    
}
