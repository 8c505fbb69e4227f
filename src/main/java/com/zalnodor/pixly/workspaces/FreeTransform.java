/*
 * Lets the user move, scale and rotate a lifted selection or a pasted clipboard image on the
 * canvas before committing it. Each start variant backs up the canvas and selection mask, uploads
 * the pixels to the tool buffer texture's origin and, for a selection, paints over them in the
 * back buffer. The touch handlers then rebuild the shared transform matrix from backupTransform on
 * every drag event. updatePlot draws the tool buffer through transform onto the canvas and
 * updateChanges redraws the selection mask the same way, while subUpdate refreshes the inverse
 * matrix and edge lengths the handlers read. end() records undo snapshots from the backups and
 * commits; abort() restores them.
 */
package com.zalnodor.pixly.workspaces;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.ImageBlob;
import com.zalnodor.pixly.ImageClipboard;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.ui.SimpleButton;
import com.zalnodor.pixly.ui.Widget;

/**
 * Three coordinate spaces meet here: local rectangle space (0..vb.width, 0..vb.height), canvas
 * space reached through transform, and screen space reached through pixly.camera.project with y
 * growing upwards; touch events arrive with y downwards and are flipped before being compared with
 * projected points.
 */
public class FreeTransform extends Workspace {
	/**
	 * Name passed with icon to the memento manager in end(); each start variant sets its own.
	 */
	public String operationName = "自由变换";
	/**
	 * Picks Nearest or Linear filtering on the tool buffer texture, which decides how updatePlot
	 * samples the transformed pixels.
	 */
	public boolean nearestNeighbor = true;
	/**
	 * Whole back buffer as it was before start() painted over the lifted pixels; abort() copies it
	 * back and end() passes it to the undo snapshot, then both dispose it.
	 */
	Pixmap backup;
	/**
	 * Selection mask before the transform; abort() and end() draw it back into the blob so the
	 * selection can be restored or recorded as it was.
	 */
	Pixmap backupMask;
	ImageBlob blob;
	/**
	 * When set, moves snap to whole pixels, scaled edge lengths round to whole pixels, and
	 * near-axis rotations get their origin shifted onto integer coordinates.
	 */
	public boolean snapPixels = true;
	/**
	 * When set, draw() shows the tool buffer directly through transform and drags skip the
	 * costlier updatePlot canvas redraw.
	 */
	public boolean quickPreview = false;
	/**
	 * Scratch matrix reused for composing transforms and, in updatePlot and updateChanges, for the
	 * camera-times-transform product, so its value never survives between calls.
	 */
	Matrix4 preApply = new Matrix4();
	Color multiplier = new Color();
	/**
	 * dp0, dp1 and tv let draw() measure the on-screen angle of the transformed bottom edge.
	 */
	Vector3 dp0 = new Vector3();
	Vector3 dp1 = new Vector3();
	Vector2 tv = new Vector2();
	Vector3 projected = new Vector3();
	/**
	 * Canvas-space point of the last touchDown; Moving drags translate by the pointer's offset
	 * from it.
	 */
	Vector3 startTouch = new Vector3();
	/**
	 * Corner index i maps to local corner ((i % 2) * width, (i < 2 ? 0 : 1) * height); touchDown
	 * turns it into the opposite corner as the scaling anchor.
	 */
	int scalingCorner = -1;
	int rotatingCorner = -1;

	Mode mode = Mode.Idle;

	Vector2 base1 = new Vector2();
	Vector2 base2 = new Vector2();
	/**
	 * Screen-space average of the four projected corners, taken at touchDown and used as the pivot
	 * when measuring the rotation angle.
	 */
	Vector2 rectCenter = new Vector2();
	/**
	 * Holds the vector from rectCenter to the touch for rotation, but is overwritten with the
	 * local anchor corner when a scaling gesture starts.
	 */
	Vector2 touchedCorner = new Vector2();
	/**
	 * Shared scratch: the local offset from anchor to touch during scaling, the current pointer
	 * vector during rotation, and the edge direction in rotate().
	 */
	Vector2 tmpVec3 = new Vector2();

	/**
	 * Escape or Back discards the transform; Enter commits it, the same as the cancel and OK
	 * buttons.
	 */
	@Override public boolean keyDown (int keycode) {
		if(keycode == Keys.ESCAPE || keycode == Keys.BACK) {
			abort();
			return true;
		}
		if(keycode == Keys.ENTER) {
			end();
			return true;
		}
		return false;
	}

	@Override public boolean keyUp (int keycode) {
		return false;
	}

	@Override public boolean keyTyped (char character) {
		return false;
	}

	final SimpleButton okButton;
	final SimpleButton cancelButton;
	final SimpleButton snapButton;
	final SimpleButton interpolationButton;
	public TextureRegion icon;

	public FreeTransform (Pixly pixly) {
		super(pixly);
		okButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
		cancelButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
		snapButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
		interpolationButton = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
		icon = pixly.atlases.get("MainMenu").get("resize");
	}

	@Override
	public void recalcSize () {
		// OK sits in the top-right corner with cancel to its left; snap and interpolation buttons
		// sit in the bottom-left, all 48dp tall with 8dp gaps.
		okButton.setRect(Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi2, Gdx.graphics.getHeight() - Util.dp8 - Util.dp48, Util.dp48phi2, Util.dp48);
		cancelButton.setRect(Gdx.graphics.getWidth() - Util.dp8 * 2f - Util.dp48phi2 * 2, Gdx.graphics.getHeight() - Util.dp8 - Util.dp48, Util.dp48phi2, Util.dp48);
		snapButton.setRect(Util.dp8, Util.dp8, Util.dp48phi3, Util.dp48);
		interpolationButton.setRect(Util.dp8 * 2f + Util.dp48phi3, Util.dp8, Util.dp48phi3, Util.dp48);
		super.recalcSize();
	}

	private void setInterpolationButtonText(){
		interpolationButton.setText(nearestNeighbor ? "临近" : "双线性");
	}

	/**
	 * Paste entry point: the clipboard image is placed at its offset with its own size, and the
	 * back buffer is left untouched because no pixels are lifted.
	 */
	public void start (ImageClipboard clipboard) {
		okButton.setText("好");
		cancelButton.setText("取消");
		snapButton.setText("像素形变");
		snapButton.selected = snapPixels;
		setInterpolationButtonText();
		blob = pixly.selection;
		final Pixmap mask = blob.getMask();
		vb.set(clipboard.offset.x, clipboard.offset.y, clipboard.image.getWidth(), clipboard.image.getHeight());
		transform.idt();
		transform.translate(vb.x, vb.y, 0);
		// Runs before anything else so inverseTransform and finalSize match the initial placement
		// used by the first touchDown.
		subUpdate();
		// Backups are taken before the upload and before blob.clear(), so abort() can restore both
		// the pixels and the previous selection.
		backup = new Pixmap(pixly.imageWidth, pixly.imageHeight, Pixmap.Format.RGBA8888);
		backupMask = new Pixmap(mask.getWidth(), mask.getHeight(), mask.getFormat());
		final Pixmap backBuffer = pixly.getBackBuffer();
		backup.drawPixmap(backBuffer, 0, 0);
		backupMask.drawPixmap(mask, 0, 0);
		pixly.toolBuffer.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		pixly.toolBuffer.getColorBufferTexture().setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
		// upload the clipboard image into the tool buffer texture
		Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
		Gdx.gl.glBindTexture(pixly.toolBuffer.getColorBufferTexture().glTarget, pixly.toolBuffer.getColorBufferTexture().getTextureObjectHandle());
		// The image lands at texel (0,0), the same region updatePlot samples, so the tool buffer
		// must be at least as large as the image.
		Gdx.gl.glTexSubImage2D(pixly.toolBuffer.getColorBufferTexture().glTarget, 0, 0, 0,
				clipboard.image.getWidth(), clipboard.image.getHeight(), clipboard.image.getGLFormat(), clipboard.image.getGLType(), clipboard.image.getPixels());
		// The selection stays empty until updateChanges below draws the mask of the placed image.
		blob.clear();
		pixly.toolBuffer.getColorBufferTexture().setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
		if(quickPreview) {
			pixly.read(pixly.getBackBuffer());
		}
		updatePlot();
		updateChanges();
		mode = Mode.Idle;
		operationName = "粘贴";
		icon = pixly.atlases.get("MainMenu").get("pasteSelected");
		// rotate() and the first drag rebuild transform from this copy, so it must hold the
		// starting placement.
		backupTransform.set(transform);
		recalcSize();
	}

/**
 * Selection entry point: lifts the selected pixels out of the current layer so they can be
 * transformed.
 */
@Override public void start() {
		okButton.setText("好");
		cancelButton.setText("取消");
		snapButton.setText("像素形变");
		snapButton.selected = snapPixels;
	  	setInterpolationButtonText();
		blob = pixly.selection;
		// An empty selection is filled over the whole image with blending off, so the opaque
		// filledColor replaces the mask and everything becomes selected.
		if(blob.isEmpty()){
			blob.buffer.begin();
			Gdx.gl20.glDisable(GL20.GL_BLEND);
			pixly.fillArea(0,0,pixly.imageWidth,pixly.imageHeight, filledColor);
			blob.buffer.end();
			blob.update();
		}
		vb.set(blob.getVisualBoundaries());
		preApply.idt();
		transform.idt();
		transform.translate(vb.x, vb.y, 0);
		subUpdate();
		final Pixmap mask = blob.getMask();
		backup = new Pixmap(pixly.imageWidth, pixly.imageHeight, Pixmap.Format.RGBA8888);
		backupMask = new Pixmap(mask.getWidth(), mask.getHeight(), mask.getFormat());
		final Pixmap backBuffer = pixly.getBackBuffer();
		final Rectangle boundaries = blob.getBoundaries();
		// On an opaque layer the secondary colour is passed in, matching the colour used below
		// when painting over the lifted area.
		final Pixmap selectedPremultipliedPixmap = Util.getSelectedPremultipliedPixmap(blob, backBuffer, pixly.secondaryColor, !pixly.isTransparentLayer());
		// The backup is copied before the loop below paints over the selection, so it keeps the
		// original pixels.
		backup.drawPixmap(backBuffer, 0, 0);
		backupMask.drawPixmap(mask, 0, 0);
		pixly.toolBuffer.getColorBufferTexture().setFilter(nearestNeighbor ? Texture.TextureFilter.Nearest : Texture.TextureFilter.Linear, nearestNeighbor ? Texture.TextureFilter.Nearest : Texture.TextureFilter.Linear);
		pixly.toolBuffer.getColorBufferTexture().setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
		pixly.toolBuffer.getColorBufferTexture().bind(0);
		Gdx.gl.glTexSubImage2D(pixly.toolBuffer.getColorBufferTexture().glTarget, 0, 0, 0,
				selectedPremultipliedPixmap.getWidth(), selectedPremultipliedPixmap.getHeight(), selectedPremultipliedPixmap.getGLFormat(), selectedPremultipliedPixmap.getGLType(), selectedPremultipliedPixmap.getPixels());
		// The pixmap is only needed for the upload; the texture keeps the pixels afterwards.
		selectedPremultipliedPixmap.dispose();
		int color = !pixly.isTransparentLayer() ? pixly.secondaryColorRGBA : 0;
		// Every pixel with a non-zero mask value inside the selection boundaries is painted with
		// the background colour on opaque layers or 0 on transparent ones, so the base image no
		// longer holds the lifted content.
		for(int y=(int) boundaries.y; y<boundaries.y + boundaries.height; y++){
			for(int x=(int) boundaries.x; x<boundaries.x + boundaries.width; x++){
				if(mask.getPixel(x, y) != 0){
					backBuffer.drawPixel(x, y, color);
				}
			}
		}
		if(quickPreview) {
			pixly.read(pixly.getBackBuffer());
		}
		updatePlot();
		updateChanges();
		mode = Mode.Idle;
		operationName = "自由变换";
		icon = pixly.atlases.get("MainMenu").get("resize");
		backupTransform.set(transform);
		recalcSize();
	}

	/**
	 * Restores the canvas and selection from the backups and leaves the workspace without
	 * recording an undo entry.
	 */
	public void abort () {
		pixly.getBackBuffer().drawPixmap(backup, 0, 0);
		pixly.read(pixly.getBackBuffer());
		blob.clear();
		// Drawing backupMask after clear() brings back the selection exactly as it was before
		// start().
		blob.buffer.getColorBufferTexture().draw(backupMask, 0, 0);
		blob.setDirty();
		blob.update();
		if (backup != null) {
			backup.dispose();
		}
		if (backupMask != null) {
			backupMask.dispose();
		}
		backup = null;
		backupMask = null;
		pixly.currentWorkspace = null;
		// Nearest is restored because the interpolation button may have left the shared tool
		// buffer texture on Linear.
		pixly.toolBuffer.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
	}

	/**
	 * Commits: records undo data from the backups, then renders the final placement into the
	 * layer.
	 */
	@Override public void end () {
		pixly.currentWorkspace = null;
		// The original mask is put back first so the selection snapshot records the pre-transform
		// selection; updateChanges below then redraws the transformed mask.
		blob.buffer.getColorBufferTexture().draw(backupMask, 0, 0);
		blob.setDirty();
		blob.update();
		// Frames are stored frame-major, e.g. frame 2 with 3 layers and layer 1 gives index 7.
		pixly.mementoManager.registerSnapshot(operationName,icon, backup, pixly.frames.get(pixly.currentFrame * pixly.layerCount + pixly.currentLayer));
		pixly.mementoManager.registerSelectionSnapshot(operationName,icon, blob);
		// The count of 2 matches the pixel snapshot and selection snapshot registered just above.
		pixly.mementoManager.join(operationName, 2, icon);
		// Redrawing and updating the mask here makes the committed state match the final transform
		// even when quickPreview skipped redraws during drags.
		updatePlot();
		updateChanges();
		pixly.write(pixly.getBackBuffer());
		pixly.uploadFrameToFrameSheet();
		backup.dispose();
		backup = null;
		backupMask.dispose();
		backupMask = null;
		pixly.toolBuffer.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
	}

	/**
	 * Holds the five x,y points of one rotation arc.
	 */
	float verts[] = new float[10];

	@Override public void draw (SpriteBatch sb, ShapeRenderer sr) {
		// angle is the direction of the transformed bottom edge, used to keep the rotation arcs
		// aligned with the rotated rectangle.
		dp0.set(0, 0, 0).mul(transform);
		dp1.set(vb.width, 0, 0).mul(transform);
		dp1.sub(dp0);
		tv.set(dp1.x, dp1.y);
		float angle = tv.angle();
		sr.setProjectionMatrix(pixly.camera.combined);
		sr.setTransformMatrix(transform);

		// Draws the vb-sized block at the tool buffer's origin through transform; the batch
		// transform is reset afterwards so the UI pass is not affected.
		if (quickPreview) {
			sb.setProjectionMatrix(pixly.camera.combined);
			sb.setTransformMatrix(transform);
			sb.begin();
			sb.draw(pixly.toolBuffer.getColorBufferTexture(), 0, 0, vb.width, vb.height, 0, 0, (int) vb.width, (int) vb.height, false,  false);
			sb.end();
			sb.setTransformMatrix(sb.getTransformMatrix().idt());
		}

		// Buttons are drawn with the UI camera, in screen space.
		sb.setProjectionMatrix(pixly.uicam.combined);
		sb.begin();
		okButton.draw(sb);
		cancelButton.draw(sb);
		snapButton.draw(sb);
		interpolationButton.draw(sb);
		sb.end();
		Gdx.gl20.glEnable(GL20.GL_BLEND);
		Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

		// Outline of the transformed rectangle in canvas space, drawn through transform.
		sr.begin(ShapeRenderer.ShapeType.Line);
		{
			sr.setColor(0.2f, 0.9f, 0.2f, 1f);
			Gdx.gl20.glLineWidth(Util.uniLine * 2);
			sr.identity();
			sr.setProjectionMatrix(pixly.camera.combined);
			sr.setTransformMatrix(transform);
			sr.rect(0, 0, vb.width, vb.height);
		}
		sr.end();
		Gdx.gl20.glLineWidth(Util.uniLine * 2);

		sr.begin(ShapeRenderer.ShapeType.Filled);
		{
			sr.setColor(1f, 1f, 1f, 1f);
			sr.identity();
			sr.setProjectionMatrix(pixly.uicam.combined);

			// Handles are drawn in screen space by projecting each transformed corner, so they
			// keep a 32dp size at any zoom.
			for (int x = 0; x < 2; x++) {
				for (int y = 0; y < 2; y++) {
					projected.set(x * vb.width, y * vb.height, 0);
					projected.mul(transform);
					pixly.camera.project(projected);
					sr.rect(projected.x - Util.dp16, projected.y - Util.dp16, Util.dp32, Util.dp32);
				}
			}
		}
		sr.end();

		sr.begin(ShapeRenderer.ShapeType.Line);
		{
			sr.identity();
			sr.setProjectionMatrix(pixly.uicam.combined);
			sr.setColor(0.2f, 0.9f, 0.2f, 1f);
			for (int x = 0; x < 2; x++) {
				for (int y = 0; y < 2; y++) {
					projected.set(x * vb.width, y * vb.height, 0);
					projected.mul(transform);
					pixly.camera.project(projected);
					sr.rect(projected.x - Util.dp16, projected.y - Util.dp16, Util.dp32, Util.dp32);
				}
			}
		}
		sr.end();

		Gdx.gl20.glLineWidth(Util.uniLine * 5);
		sr.begin(ShapeRenderer.ShapeType.Line);
		{
			// One 72-degree arc per corner, starting at the angle below and advancing 18 degrees
			// per point over five points.
			for (int x = 0; x < 2; x++) {
				for (int y = 0; y < 2; y++) {
					projected.set(x * vb.width, y * vb.height, 0);
					projected.mul(transform);
					pixly.camera.project(projected);
					// For example, with angle 0 the arcs start at 90 degrees for corner (0,0), 0
					// for (1,0), -90 for (1,1) and -180 for (0,1).
					float a = 90 - (y == 1 ? (3 - x) : x) * 90 - angle;
					float sx = Util.dp48 * MathUtils.cos(a * MathUtils.degreesToRadians);
					float sy = Util.dp48 * MathUtils.sin(a * MathUtils.degreesToRadians);
					for (int i = 0; i < 5; i++) {
						verts[i * 2] = projected.x + sx;
						verts[i * 2 + 1] = projected.y + sy;
						// rotate the arc point by 18 degrees
						float nx = 0.95105654f * sx - 0.309017f * sy;
						float ny = sy * 0.95105654f + sx * 0.309017f;
						sx = nx;
						sy = ny;
					}

					sr.polyline(verts);
				}
			}
		}
		sr.end();

		Gdx.gl20.glLineWidth(Util.uniLine * 2);
		Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		Gdx.gl20.glDisable(GL20.GL_BLEND);
	}

	/**
	 * Transformed lengths of the bottom and left edges in canvas pixels, refreshed by subUpdate
	 * and read when scaling.
	 */
	Vector2 finalSize = new Vector2();
	Vector3 originPoint = new Vector3();
	Vector3 axisPoint = new Vector3();

	/**
	 * Transform at the start of the current gesture; drag events rebuild from it so the result
	 * depends only on the current pointer position.
	 */
	Matrix4 backupTransform = new Matrix4();
	Matrix4 inverseTransform = new Matrix4();
	Matrix4 backupInverseTransform = new Matrix4();

	/**
	 * Rotates by angle degrees around the rectangle's transformed centre. Each call starts from
	 * backupTransform, so two calls of 90 give 90 rather than 180.
	 */
	public void rotate (float angle) {
		preApply.idt();
		transform.set(backupTransform);
		originPoint.set(vb.width, vb.height, 0).scl(0.5f);
		originPoint.mul(transform);
		// The translate-rotate-translate sequence pre-multiplies transform, so the rotation
		// happens in canvas space around the centre.
		preApply.translate(originPoint.x, originPoint.y, 0);
		preApply.rotate(0, 0, 1, angle);
		preApply.translate(-originPoint.x, -originPoint.y, 0);
		preApply.mul(transform);
		transform.set(preApply);
		originPoint.set(0, 0, 0).mul(transform);
		axisPoint.set(vb.width, 0, 0).mul(transform);
		axisPoint.sub(originPoint);
		tmpVec3.set(axisPoint.x, axisPoint.y);
		// tmpVec3.angle() gives 0 to 360, so snapping applies only 0 to 4 degrees past a multiple
		// of 90.
		if (Math.abs(tmpVec3.angle()) % 90 <= 4 && snapPixels) {
			float dx = originPoint.x - Math.round(originPoint.x);
			float dy = originPoint.y - Math.round(originPoint.y);
			if(Math.abs(dx) > 0.001f && Math.abs(dy)>0.001f){
				preApply.setToTranslation(-dx, -dy, 0);
				preApply.mul(transform);
				transform.set(preApply);
			}
		}
		updatePlot();
		updateChanges();
	}

	/**
	 * Every event restarts from backupTransform with preApply cleared, then applies the whole
	 * gesture so far.
	 */
	@Override public boolean touchDragged (int screenX, int screenY, int pointerIndex) {
		preApply.idt();
		transform.set(backupTransform);
		switch (mode) {
		// The pointer's canvas offset from startTouch becomes a translation applied before
		// transform.
		case Moving:
			pixly.camera.unproject(projected.set(screenX, screenY, 0));
			projected.sub(startTouch);
			if (snapPixels) {
				projected.x = Math.round(projected.x);
				projected.y = Math.round(projected.y);
			}
			preApply.setToTranslation(projected.x, projected.y, 0);
			preApply.mul(transform);
			transform.set(preApply);
			break;
		case 旋转:
			tmpVec3.set(screenX, Gdx.graphics.getHeight() - screenY).sub(rectCenter);
			// The signed angle between the initial and current centre-to-pointer vectors is
			// rounded to quarter degrees: 12.37 becomes 49.48 quarters, rounds to 49, giving
			// 12.25, then negated.
			float finalAngle = -Math.round((float) Math.atan2(touchedCorner.crs(tmpVec3), touchedCorner.dot(tmpVec3)) * MathUtils.radiansToDegrees * 4) / 4f;
			originPoint.set(vb.width, vb.height, 0).scl(0.5f);
			originPoint.mul(transform);
			preApply.translate(originPoint.x, originPoint.y, 0);
			preApply.rotate(0, 0, 1, finalAngle);
			preApply.translate(-originPoint.x, -originPoint.y, 0);
			preApply.mul(transform);
			transform.set(preApply);
			originPoint.set( 0, 0, 0).mul(transform);
			axisPoint.set( vb.width, 0, 0).mul(transform);
			axisPoint.sub(originPoint);
			tmpVec3.set(axisPoint.x, axisPoint.y);
			float angle = Math.abs(tmpVec3.angle());
			// For an origin at (10.4, 7.6) the shift is (-0.4, 0.4), landing on (10, 8); it is
			// skipped when either fraction is at most 0.001.
			if (angle % 90 <= 4 && snapPixels) {
				float dx = originPoint.x - Math.round(originPoint.x);
				float dy = originPoint.y - Math.round(originPoint.y);
				if(Math.abs(dx) > 0.001f && Math.abs(dy)>0.001f){
					dx = -dx;
					dy = -dy;
					preApply.setToTranslation(dx, dy, 0);
					preApply.mul(transform);
					transform.set(preApply);
				}
			}
			// Rotation changes the edge directions, so the inverse and edge lengths are refreshed
			// right away.
			subUpdate();
			break;
		case ScalingCorner:
			// The pointer is taken into local space of the gesture's starting transform and
			// measured from the anchor corner.
			pixly.camera.unproject(projected.set(screenX, screenY, 0)).mul(backupInverseTransform);
			projected.sub(touchedCorner.x, touchedCorner.y, 0);

			// Current offset over the offset at touchDown gives a factor, which is turned into an
			// edge length in canvas pixels so it can be clamped and rounded.
			float fx = projected.x / tmpVec3.x;
			float fy = projected.y / tmpVec3.y;

			fx *= finalSize.x;
			fy *= finalSize.y;
			if (snapPixels) {
				// The sign is kept so crossing the anchor mirrors the image, and the length never
				// drops below one pixel: with finalSize.x 20 and a ratio of -0.02, -0.4 becomes
				// -1, giving factor -0.05.
				fx = Math.round(Math.signum(fx) * Math.max(1, Math.abs(fx)));
				fy = Math.round(Math.signum(fy) * Math.max(1, Math.abs(fy)));
			} else {
				fx = Math.signum(fx) * Math.max(1, Math.abs(fx));
				fy = Math.signum(fy) * Math.max(1, Math.abs(fy));
			}
			fx /= finalSize.x;
			fy /= finalSize.y;

			preApply.translate(touchedCorner.x, touchedCorner.y, 0);
			preApply.scale(fx, fy, 1);
			preApply.translate(-touchedCorner.x, -touchedCorner.y, 0);
			// Post-multiplying applies the scale in local space, so the anchor corner stays fixed
			// while the opposite corner follows the pointer.
			transform.mul(preApply);
			break;
		}
		// Only the canvas is redrawn during drags; the selection mask waits for touchUp.
		if (!quickPreview) {
			updatePlot();
		}
		return false;
	}

	/**
	 * Maps local rectangle coordinates to canvas coordinates; the transformed rectangle is drawn,
	 * hit-tested and committed through it.
	 */
	Matrix4 transform = new Matrix4();

	/**
	 * Buttons are checked first; otherwise the touch picks a gesture for the following drags.
	 * Returns true in every case.
	 */
	@Override public boolean touchDown (int screenX, int screenY, int pointer, int button) {
		// Projected points have y upwards, so the touch's y is flipped to compare with them and
		// with button rectangles.
		final float flippedY = Gdx.graphics.getHeight() - screenY;
		if (cancelButton.inside(screenX, flippedY)) {
			abort();
			return true;
		}
		if (okButton.inside(screenX, flippedY)) {
			end();
			return true;
		}
		if(snapButton.inside(screenX, flippedY)){
			snapPixels = !snapPixels;
			snapButton.selected = snapPixels;
			return true;
		}
		if(interpolationButton.inside(screenX, flippedY)){
			nearestNeighbor = !nearestNeighbor;
			if(nearestNeighbor){
				pixly.toolBuffer.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
			} else{
				pixly.toolBuffer.getColorBufferTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			}
			if(!quickPreview) updatePlot();
			setInterpolationButtonText();
			return true;
		}
		// A further pointer during a gesture is consumed without changing it.
		if (mode != Mode.Idle) {
			return true;
		}
		pixly.camera.unproject(projected.set(screenX, screenY, 0));
		startTouch.set(projected);

		// Corners within 16dp start scaling and corners within 64dp start rotation; each radius
		// shrinks to the closest match found so far.
		float closestSqDst = Util.dp16 * Util.dp16;
		float closestRotStartSqDst = Util.dp64 * Util.dp64;
		int selectedRotCorner = -1;
		rectCenter.set(0, 0);
		int selectedScaleCorner = -1;
		for (int i = 0; i < 4; i++) {
			// Corners are visited in order (0,0), (w,0), (0,h), (w,h) in local space, matching
			// scalingCorner's encoding.
			projected.set((i % 2) * vb.width, (i < 2 ? 0 : (vb.height)), 0);
			projected.mul(transform);
			pixly.camera.project(projected);

			rectCenter.add(projected.x, projected.y);

			float dst = projected.dst2(screenX, flippedY, 0);
			if (dst <= closestSqDst) {
				selectedScaleCorner = i;
				closestSqDst = dst;
				touchedCorner.set(screenX, flippedY);
			} else if (dst <= closestRotStartSqDst) {
				selectedRotCorner = i;
				closestRotStartSqDst = dst;
				touchedCorner.set(screenX, flippedY);
			}
		}
		rectCenter.scl(0.25f);
		touchedCorner.sub(rectCenter);
		pixly.camera.unproject(projected.set(screenX, screenY, 0));
		// inverseTransform is current here because touchUp runs updateChanges, which refreshes it
		// through subUpdate.
		projected.mul(inverseTransform);

		// Scaling wins over moving, and moving over rotation, so a touch inside the rectangle near
		// a corner's outer ring moves the image.
		if (selectedScaleCorner != -1) {
			backupTransform.set(transform);
			backupInverseTransform.set(inverseTransform);
			Gdx.app.log("corner scale", String.valueOf(selectedScaleCorner));
			mode = Mode.ScalingCorner;
			scalingCorner = selectedScaleCorner;
			// The anchor is the diagonally opposite corner, e.g. corner 1 at (w,0) anchors at
			// (0,h).
			touchedCorner.x = (1 - scalingCorner % 2) * vb.width;
			touchedCorner.y = (1 - (scalingCorner / 2)) * vb.height;
			// The rounded local offset from anchor to touch is the reference that later drags
			// divide by.
			tmpVec3.x = Math.round(projected.x - touchedCorner.x);
			tmpVec3.y = Math.round(projected.y - touchedCorner.y);
			return true;
		}
		if (projected.x >= 0 && projected.x <= vb.width
				&& projected.y >= 0 && projected.y <= vb.height) {
			backupTransform.set(transform);
			backupInverseTransform.set(inverseTransform);
			mode = Mode.Moving;
			Gdx.app.log("center", "moving");
			return true;
		}
		if (selectedRotCorner != -1) {
			backupTransform.set(transform);
			backupInverseTransform.set(inverseTransform);
			mode = Mode.旋转;
			rotatingCorner = selectedRotCorner;
			Gdx.app.log("corner rotate", String.valueOf(selectedRotCorner));
			return true;
		}
		return true;
	}

	/**
	 * Commits the gesture's result to the selection mask and inverse matrix, then waits for the
	 * next gesture.
	 */
	@Override public boolean touchUp (int screenX, int screenY, int pointer, int button) {
		updateChanges();
		mode = Mode.Idle;
		return false;
	}

	@Override public boolean mouseMoved (int screenX, int screenY) {
		return false;
	}

	@Override public boolean scrolled(float amountX, float amount) {
		return false;
	}

	ImageBlob stock = new ImageBlob();
	/**
	 * Opaque fill used to select the whole image when start() finds the selection empty.
	 */
	Color filledColor = new Color(0,0,0,1f);

	/**
	 * Composites the transformed tool buffer over the canvas, starting each time from the back
	 * buffer read back into it.
	 */
	void updatePlot () {
		Gdx.gl20.glEnable(GL20.GL_BLEND);
		pixly.read(pixly.getBackBuffer());
		Pixly.prepareBrush();
		// Colour uses ONE and ONE_MINUS_SRC_ALPHA because the tool buffer holds premultiplied
		// pixels; alpha is added.
		Gdx.gl20.glBlendFuncSeparate(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA, GL20.GL_ONE, GL20.GL_ONE);
		pixly.texture.begin();
		// Samples the vb-sized block at the texture origin with v reversed; for vb 20x10 in a
		// 256x256 buffer u runs 0 to 0.078 and v 0.039 to 0.
		pixly.fillArea(preApply.set(pixly.backCamera.combined).mul(transform), 0, 0, vb.width, vb.height, 0f, vb.height / (float) pixly.toolBuffer.getHeight(),
				vb.width / (float) pixly.toolBuffer.getWidth(), 0f, pixly.toolBuffer.getColorBufferTexture());
		pixly.texture.end();
		Gdx.gl20.glBlendFuncSeparate(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, GL20.GL_ONE, GL20.GL_ONE);
		Gdx.gl20.glDisable(GL20.GL_BLEND);
	}

	/**
	 * Rebuilds the selection from the transformed image: the same quad is drawn into the blob
	 * buffer.
	 */
	void updateChanges () {
		subUpdate();
		blob.clear();
		blob.buffer.begin();
		// ZERO and ONE leave the mask's colour unchanged while the source alpha is added, so the
		// selection covers exactly the drawn pixels and skips transparent ones.
		Gdx.gl20.glBlendFuncSeparate(GL20.GL_ZERO, GL20.GL_ONE, GL20.GL_ONE, GL20.GL_ONE);
		pixly.fillArea(preApply.set(pixly.backCamera.combined).mul(transform), 0, 0, vb.width, vb.height, 0f, vb.height / (float) pixly.toolBuffer.getHeight(),
				vb.width / (float) pixly.toolBuffer.getWidth(), 0f, pixly.toolBuffer.getColorBufferTexture());
		blob.buffer.end();
		blob.setDirty();
	}

	/**
	 * Must run after any change to transform that hit-testing or scaling will read.
	 */
	private void subUpdate(){
		// update inverse
		inverseTransform.set(transform).inv();

		originPoint.set(0, 0, 0).mul(transform);
		axisPoint.set(vb.width, 0, 0).mul(transform);

		// For vb 10x5 scaled by 2 and rotated 90 degrees, finalSize becomes (20, 10), since
		// rotation does not change edge lengths.
		finalSize.x = originPoint.dst(axisPoint);
		axisPoint.set(0, vb.height, 0).mul(transform);

		finalSize.y = originPoint.dst(axisPoint);
	}

	/**
	 * Size of the lifted image in local units and its position before the first transform.
	 */
	Rectangle vb = new Rectangle();

	/**
	 * Idle between gestures; touchDown chooses one of the others and touchUp returns to Idle.
	 */
	enum Mode {
		Idle, Moving, ScalingCorner, 旋转,
	}
}
