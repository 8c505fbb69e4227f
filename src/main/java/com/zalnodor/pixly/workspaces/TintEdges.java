/*
 * Tints the outline of a connected same-coloured region that the user touches, using the colour
 * from a colour chooser. A touch, drag or release with the pointer that started the gesture calls
 * populateEdges, which flood-fills from the touched pixel in the tintBack scratch pixmap. It then
 * keeps only the filled pixels that lie inside the selection bounds and border an unfilled or
 * off-image neighbour. update redraws those positions over a fresh copy of the back buffer and
 * passes the result to pixly.read. OK and cancel end the workspace the same way ShiftSaturation
 * does, with OK registering a snapshot first.
 */
package com.zalnodor.pixly.workspaces;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.zalnodor.pixly.ColorDialog;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.ui.ColorChooser;
import com.zalnodor.pixly.ui.SimpleButton;
import com.zalnodor.pixly.ui.Widget;

public class TintEdges extends Workspace {
	/**
	 * Image coordinates of the outline pixels found by the most recent fill; update only redraws
	 * them. Changing the colour alone does not recompute them.
	 */
	Array<Vector2> edges = new Array<Vector2>(false, 512);
	/**
	 * Pointer that began the current fill gesture, or -1 when there is none; drag and release
	 * events from other pointers are ignored.
	 */
	int populatingPointer = -1;
	/**
	 * Work stack for the fill, kept as a field so it can be reused between calls.
	 */
	Array<Vector2> stack = new Array<Vector2>();
	Pixmap tintBack;
	
	SimpleButton okButton, cancelButton;
	
	ColorChooser color;
	
	public TintEdges(final Pixly pixly) {
		super(pixly);

		//create the ok and cancel buttons
		okButton = add(new SimpleButton(new Rectangle(
				Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi2,
				Gdx.graphics.getHeight() - Util.dp8 - Util.dp48, 
				Util.dp48phi2, Util.dp48)), Widget.MIDDLE_PRIORITY);
		cancelButton = add(new SimpleButton(new Rectangle(
				Gdx.graphics.getWidth() - Util.dp8 * 2 - Util.dp48phi2 * 2,
				Gdx.graphics.getHeight() - Util.dp8 - Util.dp48, 
				Util.dp48phi2, Util.dp48)), Widget.MIDDLE_PRIORITY);
		
		color = add(new ColorChooser(Util.dp8, Util.dp8, new ColorDialog.CDCallback() {
			@Override
			public void startedEditing() {
			}
			
			@Override
			public void endedEditing(Color color) {
			}
			
			@Override
			public void colorChanged(Color color) {
				// Re-tints the existing outline in the new colour without running the fill again.
				update();
			}
		}, pixly), Widget.MIDDLE_PRIORITY);
		color.color.set(38f/100f, 80f/100f, 85f/100f, 1f);
	}
	
	@Override
	public void recalcSize() {
		okButton.setRect(
				Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi2,
				Gdx.graphics.getHeight() - Util.dp8 - Util.dp48, 
				Util.dp48phi2,
				Util.dp48);
		cancelButton.setRect(
				Gdx.graphics.getWidth() - Util.dp8 * 2 - Util.dp48phi2 * 2,
				Gdx.graphics.getHeight() - Util.dp8 - Util.dp48, 
				Util.dp48phi2,
				Util.dp48);
		
		color.rect.x = Util.dp8;
		color.rect.y = Util.dp8;

		super.recalcSize();
	}
	
	@Override
	public boolean keyDown(int keycode) {
		// The colour chooser gets first claim on keys, so an open editor can consume them before
		// Back or Escape cancels.
		if (color.keyDown(keycode))
			return true;
		if (keycode == Keys.BACK || keycode == Keys.ESCAPE) {
			cancel();
			return true;
		} else
			return false;
	}
	
	@Override
	public boolean isCustomHandlingInput() {
		// Uses the same colorEditing == -3 test as draw, which then shows only the colour dialog.
		return pixly.colorDialog.colorEditing == -3;
	}
	
	@Override
	public boolean touchDown(final int screenX, final int screenY, int pointer, int button) {
		if (color.touchDown(screenX, screenY, pointer, button))
			return true;
		float my = Gdx.graphics.getHeight() - screenY;
		if (cancelButton.inside(screenX, my)) {
			cancel();
			return true;
		} else if (okButton.inside(screenX, my)) {
			pixly.read(pixly.getBackBuffer());
			pixly.mementoManager.registerSnapshot("边框描边", pixly.atlases.get("MainMenu").get("tintedges"));
			update();
			pixly.write(pixly.getBackBuffer());
			pixly.currentWorkspace = null;
			end();
			return true;
		}
		
		// A touch that misses every widget starts a fill gesture at that point but still reports
		// the event as unhandled.
		populatingPointer = pointer;
		populateEdges(screenX, screenY);
		update();
		
		return false;
	}
	
	public void cancel() {
		pixly.read(pixly.getBackBuffer());
		pixly.currentWorkspace = null;
		end();
	}
	
	@Override
	public boolean touchUp(int screenX, final int screenY, int pointer, int button) {
		if (color.touchUp(screenX, screenY, pointer, button))
			return true;
		if (pointer == populatingPointer) {
			populateEdges(screenX, screenY);
			update();
			// Ends the gesture after the final fill at the release point.
			populatingPointer = -1;
		}
		return false;
	}
	
	@Override
	public boolean touchDragged(int screenX, final int screenY, int pointer) {
		if (color.touchDragged(screenX, screenY, pointer))
			return true;
		if (pointer == populatingPointer) {
			populateEdges(screenX, screenY);
			update();
		}
		return false;
	}
	
	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}
	
	@Override
	public boolean scrolled(float amountX, float amount) {
		if (color.scrolled(amountX, amount))
			return true;
		return false;
	}
	
	@Override
	public void draw(SpriteBatch batch, ShapeRenderer shapeRenderer) {
		if (pixly.colorDialog.colorEditing == -3) {
			pixly.colorDialog.draw(batch, shapeRenderer);
			return;
		}
		
		//draw the other buttons
		batch.begin();
		okButton.draw(batch);
		cancelButton.draw(batch);
		batch.end();
		
		color.draw(batch, shapeRenderer);
	}
	
	@Override
	public void start() {
		edges.clear();
		
		//set the ok and cancel button texts
		okButton.setText("好");
		cancelButton.setText("取消");
		
		recalcSize();

		tintBack = new Pixmap(pixly.imageWidth, pixly.imageHeight, pixly.getBackBuffer().getFormat());
	}

	@Override
	public void end() {
		tintBack.dispose();
		edges.clear();
	}
	
	/**
	 * Fills from the image pixel under the screen point and rebuilds edges; touches outside the
	 * image do nothing.
	 */
	public void populateEdges(int screenX, int screenY) {
		Vector3 point = new Vector3(screenX, screenY, 0);
		pixly.camera.unproject(point);
		
		int startx = 0, starty = 0, endx, endy;
		if (pixly.selection.isEmpty()) {
			endx = pixly.imageWidth;
			endy = pixly.imageHeight;
		} else {
			Rectangle rec = pixly.selection.getBoundaries();
			startx = (int)rec.x;
			starty = (int)rec.y;
			endx = (int)rec.width + startx;
			endy = (int)rec.height + starty;
		}
		
		//figure out the point to use
		int x = (int)point.x;
		// Pixmap rows count from the top, while the unprojected y counts from the bottom.
		int y = (int)(pixly.imageHeight - point.y);

		if (x >= pixly.imageWidth || y >= pixly.imageHeight || x < 0 || y < 0)
			return;

		//flood fill to get the edges
		int target = pixly.getBackBuffer().getPixel(x, y);
		// The opaque tint colour serves as the fill's visited marker in tintBack.
		int green = Color.rgba8888(color.color.r, color.color.g, color.color.b, 1);
		
		// If the touched pixel already has the marker colour, filled and unfilled pixels would
		// look the same, so the previous edges are kept.
		if (target == green)
			return;
		
		//reset the scratch map to the back buffer
		tintBack.setBlending(Pixmap.Blending.None);
		tintBack.drawPixmap(pixly.getBackBuffer(), 0, 0);
		// The copy is exact because blending is off; switching SourceOver back on lets the opaque
		// marker overwrite pixels.
		tintBack.setBlending(Pixmap.Blending.SourceOver);
		
		edges.clear();
		
		stack.clear();
		stack.add(new Vector2(x, y));
		
		while (stack.size > 0) {
			Vector2 position = stack.pop();
			// A pixel is marked only when it is popped, so the same neighbour can be pushed more
			// than once before then.
			tintBack.drawPixel((int)position.x, (int)position.y, green);
			edges.add(position);
			
			// Four-way fill: only left, up, right and down neighbours with exactly the target RGBA
			// value are added, and diagonals never join the region.
			if (position.x > 0) {
				int left = tintBack.getPixel((int)position.x - 1, (int)position.y);
				if (left == target && left != green)
					stack.add(new Vector2(position.x - 1, position.y));
			}
			if (position.y > 0) {
				int up = tintBack.getPixel((int)position.x, (int)position.y - 1);
				if (up == target && up != green)
					stack.add(new Vector2(position.x, position.y - 1));
			}
			if (position.x < pixly.imageWidth - 1) {
				int right = tintBack.getPixel((int)position.x + 1, (int)position.y);
				if (right == target && right != green)
					stack.add(new Vector2(position.x + 1, position.y));
			}
			if (position.y < pixly.imageHeight - 1) {
				int down = tintBack.getPixel((int)position.x, (int)position.y + 1);
				if (down == target && down != green)
					stack.add(new Vector2(position.x, position.y + 1));
			}
		}
		
		//remove non edge pixels
		for (int i = edges.size-1; i >= 0; i--) {
			Vector2 position = edges.get(i);
			if (position.x < startx ||
					position.x >= endx ||
					position.y < starty ||
					position.y >= endy) {
				edges.removeIndex(i);
			} else if (position.x > 0 &&
					tintBack.getPixel((int)position.x - 1, (int)position.y) == green &&
					position.y > 0 &&
					tintBack.getPixel((int)position.x, (int)position.y - 1) == green &&
					position.x < pixly.imageWidth-1 &&
					tintBack.getPixel((int)position.x + 1, (int)position.y) == green &&
					position.y < pixly.imageHeight-1 &&
					tintBack.getPixel((int)position.x, (int)position.y + 1) == green)
				edges.removeIndex(i);
		}
	}
	
	public void update() {
		Pixmap back = tintBack;
		back.setBlending(Pixmap.Blending.None);
		// Starts from a fresh copy of the back buffer each time, so a previous outline or colour
		// does not remain.
		back.drawPixmap(pixly.getBackBuffer(), 0, 0);
		back.setBlending(Pixmap.Blending.SourceOver);
		back.setColor(color.color);
		boolean useSelection = false;
		if (!pixly.selection.isEmpty()) {
			useSelection = true;
		}
		for (int i = 0; i < edges.size; i++) {
			Vector2 position = edges.get(i);
			// The fill uses the selection's rectangle, while this check also applies the per-pixel
			// selection mask.
			if (!useSelection || pixly.selection.isPixelSet((int)position.x, (int)position.y))
				back.drawPixel((int)position.x, (int)position.y);
		}
		pixly.read(back);
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}
}
