/*
 * Shows a full-screen modal workspace for the brush settings. Two sliders set the brush size (1 to
 * 64) and the softness, and a toggle button sets pixly.macroPixel. A tap in the pattern area opens
 * a QuickList of the loaded patterns, and a square preview shows the brush in the primary color
 * over the secondary color. start() copies pixly's state into the widgets, hides the mini view and
 * calls recalcSize(), which lays out the rectangles and builds the quad mesh that draw() renders.
 * A touch that no control takes calls end() and clears pixly.currentWorkspace.
 */
package com.zalnodor.pixly.workspaces;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ObjectMap.Entry;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.ui.QuickList;
import com.zalnodor.pixly.ui.QuickList.QuickListCallback;
import com.zalnodor.pixly.ui.SimpleButton;
import com.zalnodor.pixly.ui.VisualSlider;
import com.zalnodor.pixly.ui.VisualSlider.VSCallback;
import com.zalnodor.pixly.ui.Widget;

public class BrushDialog extends Workspace {
	Mesh patternMesh;
	/**
	 * Holds whether the mini view was showing when start() hid it, so end() can restore it.
	 */
	boolean preView;
	QuickList patternList; // For selecting a pattern
	Vector2 patternFits = new Vector2(); // Used to pass in the zoom and aspect ratio of areas
	/**
	 * Both sliders share this program; a compile failure is only logged and construction goes on.
	 */
	ShaderProgram shader = new ShaderProgram(
			Gdx.files.internal("data/hsb.vert"), 
			Gdx.files.internal("data/brightness.frag"));
	ShaderProgram patternShader;
	Rectangle preview, patternRect;
	SimpleButton macro;
	VisualSlider size, soft;

	public BrushDialog(Pixly pixly_) {
		super(pixly_);

		if (!shader.isCompiled())
			Gdx.app.error("BrushDialog", "Failed to compile shader: " + shader.getLog());

		patternShader = new ShaderProgram(
				Gdx.files.internal("data/pattern.vert"), 
				Gdx.files.internal("data/pattern.frag"));
		
		if (!patternShader.isCompiled())
			Gdx.app.error("BrushDialog", "Failed to compile pattern shader: " + patternShader.getLog());
		
		macro = add(new SimpleButton(new Rectangle(), "宏观"), Widget.MIDDLE_PRIORITY);
		// Sits on the same row as the two 48dp squares drawn in draw(), just to the right of the
		// second one at dp8 * 2 + dp48.
		macro.offset = new Rectangle(Util.dp48 * 2 + Util.dp8 * 3, Util.dp48 * 2 + Util.dp8 * 3, Util.dp48phi2, Util.dp48);
		macro.percentage = new Rectangle(0, 0, 0, 0);
		
		soft = add(new VisualSlider(shader, 0, 0, 0), Widget.MIDDLE_PRIORITY);
		soft.offset = new Rectangle(Util.dp8, Util.dp8, -Util.dp16, Util.dp24);
		soft.percentage = new Rectangle(0, 0, 1, 0);
		
		size = add(new VisualSlider(shader, 0, 0, 0), Widget.MIDDLE_PRIORITY);
		size.offset = new Rectangle(Util.dp8, Util.dp16 + Util.dp48, -Util.dp16, Util.dp24);
		size.percentage = new Rectangle(0, 0, 1, 0);
		
		soft.callback = new VSCallback() {
			// A value of 0.01 or less shows the hard-edge label and 0.99 or more the soft-edge
			// label. Anything between shows a rounded percentage, so 0.456 shows "46%".
			float lowerLimit = 0.01f;
			float upperLimit = 0.99f;
			
			@Override
			public void setShaderParams(ShaderProgram shader) {
			}

			@Override
			public void valueChanged(float value) {
				pixly.brushSoftness = value;
				// The size is unchanged here; it is passed again only so setBrushSize runs after
				// the softness field changes.
				pixly.setBrushSize(pixly.currentBrushSize);
			}
			
			@Override public String getFormattedValue(float value) {
				if (value <= lowerLimit) {
					return "硬边缘";
				} else if (value >= upperLimit) {
					return "软边缘";
				}
				
				return Math.round(value * 100) + "%";
			}

			@Override public boolean formatsValue() { return true; }
		};

		// Maps sizes 1..64 onto 0..1, so size 32 gives 31/63 ≈ 0.492. valueChanged inverts this
		// with round(value * 63 + 1), which gives 32 back.
		size.progress = ((float) (pixly.currentBrushSize - 1) / 63.0f);

		size.callback = new VSCallback() {
			@Override
			public void valueChanged(float value) {
				pixly.setBrushSize(Math.round(value * 63 + 1));
			}

			@Override
			public void setShaderParams(ShaderProgram shader) {
			}

			@Override
			public String getFormattedValue(float value) {
				return Math.round(value * 63 + 1) + "px";
			}

			@Override
			public boolean formatsValue() {
				return true;
			}
		};

		preview = new Rectangle();
		patternRect = new Rectangle();

		// Pattern list
		String[] patterns = new String[pixly.patterns.size];

		int i = 0;
		// The names come in the map's iteration order. triggerChoose turns an index back into a
		// texture through patternList.items, not through this array.
		for (Entry<String, TextureRegion> entry : pixly.patterns.entries()) {
			patterns[i] = entry.key;
			i++;
		}

		patternList = new QuickList(pixly, patterns, new QuickListCallback() {
			@Override
			public void triggerChoose(int index) {
				// Ignores indexes outside the pattern map, such as a dismissed list.
				if (index < 0 || index >= pixly.patterns.size) return;
				pixly.currentPattern = pixly.patterns.get(patternList.items[index]);
			}
		}, 0, 0, -1);
	}

	@Override
	public void recalcSize() {
		rect.set(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

		// Leaves the bottom band (three 8dp gaps and two 48dp rows) and an 8dp top margin. With
		// dp8 = 8, dp48 = 48 and a height of 600, this gives 600 - 128 = 472, a square set 8dp
		// from the right edge.
		float previewSize = Gdx.graphics.getHeight() - (Util.dp8 * 3 + Util.dp48 * 2 + Util.dp8);
		preview.set(Gdx.graphics.getWidth() -  Util.dp8 - previewSize, Util.dp8 * 3 + Util.dp48 * 2, previewSize, previewSize);

		// Starts one more button row higher and stops 8dp short of the preview, since x = dp8 and
		// the width is preview.x - 2 * dp8.
		patternRect.set(Util.dp8, Util.dp8 * 4 + Util.dp48 * 3, preview.x - Util.dp8 * 2, Gdx.graphics.getHeight() - (Util.dp8 * 4 + Util.dp48 * 3 + Util.dp8));

		// Build the quad mesh covering the pattern area
		if (patternMesh != null) {
			// recalcSize runs on every start(), so the previous mesh's GPU buffers are released
			// before a new one is made.
			patternMesh.dispose();
			patternMesh = null;
		}

		FloatArray verts = new FloatArray();
		// Two triangles over the corners in the order bottom-left, bottom-right, top-right,
		// top-left.
		short inds[] = {0, 1, 2, 0, 2, 3};

		// Each vertex is x, y, u, v. v is 1 at the bottom and 0 at the top, so the texture appears
		// upright.
		verts.add(patternRect.x); verts.add(patternRect.y); verts.add(0); verts.add(1);
		verts.add(patternRect.x + patternRect.width); verts.add(patternRect.y); verts.add(1); verts.add(1);
		verts.add(patternRect.x + patternRect.width); verts.add(patternRect.y + patternRect.height); verts.add(1); verts.add(0);
		verts.add(patternRect.x); verts.add(patternRect.y + patternRect.height); verts.add(0); verts.add(0);

		// Four floats per vertex: a 2D position and one texture coordinate pair, matching the
		// verts layout above.
		patternMesh = new Mesh(false, 4, 6, 
				new VertexAttribute(Usage.Position, 2, "a_position"),
				VertexAttribute.TexCoords(0));
		patternMesh.setVertices(verts.items, 0, verts.size);
		patternMesh.setIndices(inds, 0, 6);

		super.recalcSize();
	}

	@Override
	public void dispose() {
		if (shader != null) shader.dispose();
		if (patternMesh != null) patternMesh.dispose();
		if (patternShader != null) patternShader.dispose();
	}

	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		// Input y counts down from the top, while patternRect and the macro button use bottom-up
		// coordinates.
		float flippedY = Gdx.graphics.getHeight() - y;

		if (patternRect.contains(x, flippedY)) {
			patternList.rect.width = -1;
			patternList.quickShow(x, flippedY);
			
			return true;
		} 
		
		if (macro.inside(x, flippedY)) {
			// Toggles from the button's current state, then mirrors the new value back into the
			// button.
			pixly.macroPixel = !macro.selected;
			macro.selected = pixly.macroPixel;
			
			return true;
		}
		
		// Sliders take the unflipped coordinates
		if (size.touchDown(x, y, pointer, button)) return true;
		if (soft.touchDown(x, y, pointer, button)) return true;

		// A tap on no control closes the dialog. Returning true keeps the tap from reaching
		// whatever lies underneath.
		end();
		pixly.currentWorkspace = null;
		
		return true;
	}

	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {

		if (size.touchUp(x, y, pointer, button)) return true;
		if (soft.touchUp(x, y, pointer, button)) return true;

		// Always reports the event as handled, even when neither slider took it.
		return true;
	}

	@Override
	public boolean touchDragged(int x, int y, int pointer) {

		if (size.touchDragged(x, y, pointer)) return true;
		if (soft.touchDragged(x, y, pointer)) return true;

		return true;
	}

	@Override
	public boolean scrolled(float amountX, float amount) {
		if (size.scrolled(amountX, amount)) return true;
		if (soft.scrolled(amountX, amount)) return true;
		
		return true;
	}

	@Override
	public void start() {
		preView = pixly.miniView.getShowing();
		pixly.miniView.setShowing(false);
		
		macro.selected = pixly.macroPixel;

		// Re-reads the size each time the dialog opens, because it can change while the dialog is
		// closed.
		size.progress = ((float) (pixly.currentBrushSize - 1) / 63.0f);

		// Rebuilds the names on each opening so the list matches pixly.patterns as it is now.
		String[] patterns = new String[pixly.patterns.size];

		int i = 0;
		for (Entry<String, TextureRegion> entry : pixly.patterns.entries()) {
			patterns[i] = entry.key;
			i++;
		}

		patternList.items = patterns;
		patternList.setupChoosen();

		// Must run before draw(), which renders patternMesh.
		recalcSize();
	}

	@Override
	public void end() {
		pixly.miniView.setShowing(preView);
	}

	@Override
	public void draw(SpriteBatch batch, ShapeRenderer renderer) {
		// Blending is on only for the modal backdrop and is turned off again afterwards.
		Gdx.gl20.glEnable(GL20.GL_BLEND);
		renderer.begin(ShapeType.Filled);
		renderer.setColor(Util.modalWorkspaceColor);
		renderer.rect(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		renderer.end();
		Gdx.gl20.glDisable(GL20.GL_BLEND);

		size.draw(batch, renderer);
		soft.draw(batch, renderer);
		
		// Draw the active pattern
		TextureRegion region = pixly.currentPattern;
		patternShader.begin();
		patternShader.setUniformMatrix("u_projTrans", pixly.uicam.combined);
		// V2 is passed before V to match the flipped v coordinates of the mesh.
		patternShader.setUniformf("u_patternCoords", region.getU(), region.getV2(), region.getU2(), region.getV());

		// How many times the zoomed pattern fits into the area on each axis
		patternFits.set(patternRect.width / (region.getRegionWidth() * pixly.currentZoom * pixly.settings.pixelAR.x), patternRect.height / (region.getRegionHeight() * pixly.currentZoom * pixly.settings.pixelAR.y)); 
		patternShader.setUniformf("u_patternFits", patternFits);

		patternShader.setUniformf("u_primaryColor", pixly.primaryColor);
		patternShader.setUniformf("u_secondaryColor", pixly.secondaryColor);
		// Sampler unit 0 matches the bind(0) that follows.
		patternShader.setUniformi("u_pattern", 0);

		region.getTexture().bind(0);
		patternMesh.render(patternShader, GL20.GL_TRIANGLES);

		patternShader.end();

		// Rectangles for the button-like dropdowns and preview
		renderer.begin(ShapeType.Filled);
		renderer.rect(Util.dp8, Util.dp8 * 3 + Util.dp48 * 2, Util.dp48, Util.dp48);
		renderer.rect(Util.dp8 * 2 + Util.dp48, Util.dp8 * 3 + Util.dp48 * 2, Util.dp48, Util.dp48);

		renderer.setColor(pixly.secondaryColor);
		renderer.rect(preview.x, preview.y, preview.width, preview.height);
		renderer.end();

		// Outlines of the pattern area and preview
		renderer.begin(ShapeType.Line);
		renderer.setColor(Util.lineColor);
		renderer.rect(patternRect.x, patternRect.y, patternRect.width, patternRect.height);
		renderer.rect(preview.x, preview.y, preview.width, preview.height);
		renderer.end();

		batch.begin();
		macro.draw(batch);

		float idealSize = pixly.currentZoom * pixly.currentBrushSize;
		// Caps the brush so its longer axis, after the pixel aspect ratio, fits inside the preview
		// less dp8.
		float maxSize = (Math.min(preview.width, preview.height) - Util.dp8) / Math.max(pixly.settings.pixelAR.x, pixly.settings.pixelAR.y);
		// Zoom 8 with brush 64 wants 512. A 472 preview with dp8 = 8 and a ratio of (1,1) caps it
		// at 464.
		float finalSize = Math.min(idealSize, maxSize);

		float pw = finalSize * pixly.settings.pixelAR.x;
		float ph = finalSize * pixly.settings.pixelAR.y;

		// Draw the brush on top of the secondary color
		batch.setColor(pixly.primaryColor.r, pixly.primaryColor.g, pixly.primaryColor.b, pixly.getOpacity());
		// Centres the brush in the preview, taking a brush-size square of source pixels from the
		// texture's corner.
		batch.draw(pixly.brushTexture, preview.x + (preview.width - pw) * .5f, preview.y + (preview.height - ph) * .5f, pw, ph, 0, 0, pixly.currentBrushSize, pixly.currentBrushSize, false, false);
		// Resets the tint so later batch draws are not colored.
		batch.setColor(Color.WHITE);
		batch.end();
	}

	@Override
	public boolean mouseMoved(int x, int y) {
		// Totally prevent pass-through of events
		return true;
	}
}
