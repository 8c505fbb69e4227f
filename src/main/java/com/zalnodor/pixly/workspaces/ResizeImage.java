/*
 * Lets the user resize the canvas by dragging its four edges, then rescales every frame to the
 * chosen size. start resets the edge offsets and hides the usual canvas overlays. touchDown either
 * commits or cancels through the buttons, grabs the nearest edge, or marks the pointer as
 * translating. touchDragged moves the grabbed edge, and draw previews the new rectangle with the
 * areas outside it shaded. Committing rebuilds each frame's back buffer, registers the old pixmaps
 * with the memento manager and shifts the camera by the left/top offsets; both committing and
 * cancelling finish by calling end.
 */
package com.zalnodor.pixly.workspaces;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.ui.SimpleButton;
import com.zalnodor.pixly.ui.Widget;

public class ResizeImage extends Workspace {
	Pixmap.Filter selectedFilter = Pixmap.Filter.NearestNeighbour;
	/**
	 * Edge offsets in image pixels, relative to the current image: the new edges lie at x=left,
	 * x=imageWidth+right, y=top and y=imageHeight+bottom, so new width = imageWidth+right-left and
	 * new height = imageHeight+bottom-top.
	 */
	int left, right, bottom, top;
	/**
	 * Edge being dragged: 0 left, 1 bottom, 2 right, 3 top, -1 none.
	 */
	int holding = -1;
	/**
	 * Id of the pointer that grabbed an edge; only drags from this pointer move it.
	 */
	int pointer = -1;
	/**
	 * Signed screen distance from the touch to the grabbed edge line at grab time, removed on drag
	 * so the edge does not jump under the finger.
	 */
	float offset = 0;
	Vector3 start = new Vector3();
	Vector3 end = new Vector3();
	Vector3 unproject = new Vector3();
	Vector3 projected = new Vector3();
	SimpleButton okButton, cancelButton, filterButton;
	
	public ResizeImage(Pixly editor) {
		super(editor);
		okButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
		cancelButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
	}

	@Override
	public void recalcSize() {
		// OK sits in the top-right corner with a dp8 margin and cancel one button width plus
		// margin to its left, in y-up screen space as tested by touchDown.
		okButton.setRect(Gdx.graphics.getWidth()-Util.dp8-Util.dp48phi2, Gdx.graphics.getHeight()-Util.dp8-Util.dp48, Util.dp48phi2, Util.dp48);
		cancelButton.setRect(Gdx.graphics.getWidth()-Util.dp8*2-Util.dp48phi2*2, Gdx.graphics.getHeight()-Util.dp8-Util.dp48, Util.dp48phi2, Util.dp48);
		
		super.recalcSize();
	}

	@Override
	public boolean keyDown(int keycode) {
		if (keycode == Keys.BACK || keycode == Keys.ESCAPE) {
			cancel();
			return true;
		}
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		// Only the pointer that grabbed an edge releases it.
		if (pointer == this.pointer) {
			holding = -1;
			offset = -1;
		}
		return false;
	}
	
	/**
	 * Leaves without applying anything: the edge offsets are dropped and end turns the canvas
	 * overlays back on.
	 */
	void cancel() {
		pixly.currentWorkspace = null;
		
		end();
	}

	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		float vx = x;
		// Flipped to y-up so the point matches the button rects and the output of camera.project.
		float vy = Gdx.graphics.getHeight()-y;
		
		if (cancelButton.inside(vx, vy)) {
			cancel();
			return true;
		} else if (okButton.inside(vx, vy)) {
			// The previous back buffers are kept, not disposed, and handed to registerResize.
			Pixmap[] oldPixmaps = new Pixmap[pixly.frames.size];
			
			int oldWidth = pixly.imageWidth;
			int oldHeight = pixly.imageHeight;
			// Example: a 32x32 image with left=4 and right=-4 gives newWidth 32-4-4 = 24.
			int newWidth = pixly.imageWidth+right-left;
			int newHeight = pixly.imageHeight+bottom-top;
			pixly.imageWidth = newWidth;
			pixly.imageHeight = newHeight;
			
			int oldTextureWidth = pixly.textureWidth;
			int oldTextureHeight = pixly.textureHeight;
			int newTextureWidth = Util.nextPOT(pixly.imageWidth);
			int newTextureHeight = Util.nextPOT(pixly.imageHeight);
			pixly.textureWidth = newTextureWidth;
			pixly.textureHeight = newTextureHeight;
			
			boolean changedSize = (oldHeight != newHeight || oldWidth != newWidth);
			boolean changedTextureSize = (oldTextureHeight != newTextureHeight || oldTextureWidth != newTextureWidth);
			if (changedSize || changedTextureSize) {
				pixly.createMeshes();
				// update camera
				pixly.backCamera.setToOrtho(true, newTextureWidth, newTextureHeight);
				// The back camera is set up y-down over the whole texture and shifted by the
				// texture rows the image does not use.
				pixly.backCamera.position.set(pixly.textureWidth*0.5f, pixly.textureHeight*0.5f-(pixly.textureHeight-pixly.imageHeight), 0);
				pixly.backCamera.update();
			}
			if (changedTextureSize) {
				pixly.recreateTextures();
			}
				
			// Each frame is rescaled rather than cropped: the whole old image is stretched into
			// the new size with the selected filter, and Blending.None copies alpha instead of
			// compositing it.
			for (int i = 0; i < pixly.frames.size; i++) {
				oldPixmaps[i] = pixly.frames.get(i).backBuffer;
				Pixmap pixmap = new Pixmap(newWidth, newHeight, oldPixmaps[i].getFormat());
				pixmap.setBlending(Pixmap.Blending.None);
				pixmap.setFilter(selectedFilter);
				pixmap.drawPixmap(oldPixmaps[i], 0, 0, oldWidth, oldHeight, 0, 0, newWidth, newHeight);
				pixly.frames.get(i).backBuffer = pixmap;
			}
			pixly.updateFrameSheetRegions();
			pixly.uploadFramesToFrameSheet();
			pixly.animationEditor.updateFrameCountText();
			pixly.animationEditor.calculateScrollLength();
			pixly.layerEditor.updateLayerCountText();
			pixly.layerEditor.calculateScrollLength();
			pixly.mementoManager.registerResize(oldPixmaps, left, top, oldWidth, oldHeight, newWidth, newHeight);
			pixly.mementoManager.renameLast("图像调整大小");
			pixly.read(pixly.getBackBuffer());
			// update projection
			pixly.camera.translate(-left, -top);
			pixly.updatePosition();
			pixly.currentWorkspace = null;
			pixly.changes = true;
			pixly.selection.updateSize(pixly.imageWidth, pixly.imageHeight);
			end();
			
			return true;
		} else {
			// Edges are tested left, bottom, right, top; each hit narrows tolerance to its own
			// distance, so the closest edge within dp24 screen pixels wins and a later edge wins a
			// tie.
			float distance = Float.MAX_VALUE;
			int nearest = -1;
			float newOffset = 0;
			float tolerance = Util.dp24;
			
			// Only the x of a vertical edge matters, so the other coordinate is left at 0 before
			// projecting into screen space.
			projected.set(left, 0, 0);
			pixly.camera.project(projected);
			distance = Math.abs(vx-projected.x);
			if (distance <= tolerance) {
				tolerance = distance;
				nearest = 0;
				newOffset = vx-projected.x;
			}
			
			projected.set(0, pixly.imageHeight+bottom, 0);
			pixly.camera.project(projected);
			distance = Math.abs(vy-projected.y);
			if (distance <= tolerance) {
				tolerance = distance;
				nearest = 1;
				newOffset = vy-projected.y;
			}
			
			projected.set(pixly.imageWidth+right, 0, 0);
			pixly.camera.project(projected);
			distance = Math.abs(vx-projected.x);
			if (distance <= tolerance) {
				tolerance = distance;
				nearest = 2;
				newOffset = vx-projected.x;
			}
			
			projected.set(0, top, 0);
			pixly.camera.project(projected);
			distance = Math.abs(vy-projected.y);
			if (distance <= tolerance) {
				tolerance = distance;
				nearest = 3;
				newOffset = vy-projected.y;
			}

			// When no edge is near, no edge is grabbed and the pointer's status is set to
			// Translating instead.
			if (nearest != -1) {
				holding = nearest;
				this.pointer = pointer;
				offset = newOffset;
				Gdx.app.log("offset", String.valueOf(offset));
			} else {
				// pointer is in no-man's land
				pixly.findPointer(pointer).status = Pixly.PointerStatus.ActionStatus.Translating;
			}
			
			return true;
		}
	}

	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		if (pointer == this.pointer) {
			// The grab offset is subtracted on both axes so the finger keeps its distance from the
			// edge; y gets +offset because offset was measured y-up while y here is y-down. Only
			// the axis of the held edge is used below.
			projected.set(x-offset, y+offset, 0);
			pixly.camera.unproject(projected);
			int snappedX = Math.round(projected.x);
			int snappedY = Math.round(projected.y);
			int sizeX = 0;
			int sizeY = 0;
			
			// If a drag pushes an edge past the opposite one, size becomes zero or less; the edges
			// then swap roles with a size of 1 - size, and holding switches so the same finger
			// keeps dragging. Example (left): width 32, right 0, left dragged to 35 gives size -3,
			// then left 31, right 3, new width 4 and holding 2.
			switch (holding) {
			case 0: // left
				left = snappedX;
				sizeX = pixly.imageWidth+right-left;
				if (sizeX <= 0) {
					left += sizeX-1;
					right -= sizeX;
					holding = 2;
				}
				break;
			case 1: // bottom
				bottom = snappedY-pixly.imageHeight;
				sizeY = pixly.imageHeight+bottom-top;
				if (sizeY <= 0) {
					bottom -= sizeY-1;
					top += sizeY;
					holding = 3;
				}
				break;
			case 2: // right
				right = snappedX-pixly.imageWidth;
				sizeX = pixly.imageWidth+right-left;
				if (sizeX <= 0) {
					right -= sizeX-1;
					left += sizeX;
					holding = 0;
				}
				break;
			case 3:	// top
				top = snappedY;
				sizeY = pixly.imageHeight+bottom-top;
				if (sizeY <= 0) {
					top += sizeY-1;
					bottom -= sizeY;
					holding = 1;
				}
				break;
			}
			
		}
		return false;
	}

	@Override
	public boolean mouseMoved(int x, int y) {
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amount) {
		return false;
	}
	
	@Override
	public void start() {
		okButton.setText("好");
		cancelButton.setText("取消");
		// All offsets at zero means the preview starts at the current image size.
		offset = 0;
		right = 0;
		left = 0;
		bottom = 0;
		top = 0;
		pointer = -1;
		holding = -1;
		
		// The usual canvas overlays are hidden while editing; end turns them all back on.
		pixly.setDrawingCanvas(false);
		pixly.setDrawingCheckerboard(false);
		pixly.setDrawingSelection(false);
		pixly.setDrawingGrid(false);
		pixly.setDrawingFrame(false);
		
		recalcSize();
	}
	
	@Override
	public void end() {
		pixly.setDrawingCanvas(true);
		pixly.setDrawingCheckerboard(true);
		pixly.setDrawingSelection(true);
		pixly.setDrawingGrid(true);
		pixly.setDrawingFrame(true);
	}

	@Override
	public void draw(SpriteBatch batch, ShapeRenderer renderer) {
		batch.setProjectionMatrix(pixly.camera.combined);
		renderer.setProjectionMatrix(pixly.camera.combined);
		
		batch.begin();
		// Previews the current frame in the new rectangle, in image coordinates.
		pixly.drawArtboard(pixly.currentFrame, left, top, pixly.imageWidth+right-left, pixly.imageHeight+bottom-top, true, true, false);
		batch.end();
		
		Gdx.gl20.glEnable(GL20.GL_BLEND);
		Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		
		renderer.begin(ShapeRenderer.ShapeType.Filled);
		// Translucent bands shade the parts of the original image outside the new rectangle. The
		// top and bottom bands are limited to between the clamped left and right edges so corners
		// already covered by the side bands are not shaded twice. The right and bottom bands use
		// negative sizes, growing back from the image's right or bottom edge.
		renderer.setColor(0.5029F, 0.4463F, 0.4425F, 0.5f);
		if (top > 0) {
			renderer.rect(Math.max(0, left), 0, pixly.imageWidth-Math.max(0, left)+Math.min(0, right), Math.min(pixly.imageHeight, top)); // top
		}
		if (left > 0) {
			renderer.rect(0, 0, Math.min(pixly.imageWidth, left), pixly.imageHeight); // left
		}
		if (right < 0) {
			renderer.rect(pixly.imageWidth, 0, Math.max(right, -pixly.imageWidth), pixly.imageHeight); // right
		}
		if (bottom < 0) {
			renderer.rect(Math.max(0, left), pixly.imageHeight, pixly.imageWidth-Math.max(0, left)+Math.min(0, right), Math.max(-pixly.imageHeight, bottom)); // bottom
		}
		renderer.end();
		
		Gdx.gl20.glDisable(GL20.GL_BLEND);
		
		// Guide lines are drawn in UI space across the whole screen at each edge's projected
		// position, at twice the normal line width, which is restored afterwards.
		batch.setProjectionMatrix(pixly.uicam.combined);
		renderer.setProjectionMatrix(pixly.uicam.combined);
		
		Gdx.gl.glLineWidth(Util.duoLine*2);
		renderer.begin(ShapeRenderer.ShapeType.Line);
		renderer.setColor(0.4f, 0.8f, 0.5f, 1);
		
		projected.set(left, 0, 0);
		pixly.camera.project(projected);
		renderer.line(projected.x, 0, projected.x, Gdx.graphics.getHeight());
		
		projected.set(0, pixly.imageHeight+bottom, 0);
		pixly.camera.project(projected);
		renderer.line(0, projected.y, Gdx.graphics.getWidth(), projected.y);
		
		projected.set(pixly.imageWidth+right, 0, 0);
		pixly.camera.project(projected);
		renderer.line(projected.x, 0, projected.x, Gdx.graphics.getHeight());
		
		projected.set(0, top, 0);
		pixly.camera.project(projected);
		renderer.line(0, projected.y, Gdx.graphics.getWidth(), projected.y);
		
		renderer.end();
		
		Gdx.gl.glLineWidth(Util.duoLine);
		
		batch.begin();
		
		okButton.draw(batch);
		cancelButton.draw(batch);
		
		// The width and height shown match the newWidth and newHeight computed on commit.
		String sizeText = "宽"+":"+(pixly.imageWidth-left+right)+"; 高"+": "+(pixly.imageHeight-top+bottom);
		FontUtil.drawSmallStrokedText(batch, FontUtil.dialogFont, Util.dp8, Util.dp8+FontUtil.dialogFont.getCapHeight(), Util.duoLine, Color.BLACK, Color.WHITE, sizeText);
		batch.end();
	}
}
