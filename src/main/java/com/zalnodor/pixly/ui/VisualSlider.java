/*
 * Draws a horizontal slider for a value `progress` between 0 and 1, and changes that value from
 * touches, drags and mouse scrolls. The bar is a textured quad mesh drawn with the given shader,
 * and it is rebuilt only when the bar moves. The marker, outline and label are drawn on top
 * through the ShapeRenderer and SpriteBatch. Input handlers turn a screen x into `progress` via
 * updateSlider and report each change to the optional VSCallback, which can also set shader
 * uniforms and format the label.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ShortArray;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Util;

public class VisualSlider extends Widget implements InputProcessor {
	public float progress;
	Mesh mesh;
	/**
	 * Geometry the current mesh was built from; height is not tracked because the quad is always
	 * dp24 tall.
	 */
	float oldX, oldY, oldWidth;
	String valuePrefix = "";
	String valueSuffix = "%";
	/**
	 * The label shows progress*visualMultiplier, rounded when asInt is set, so progress 0.456
	 * gives "46%" with the default prefix and suffix.
	 */
	float visualMultiplier = 100f;
	boolean asInt = true;
	public VSCallback callback = null;
	
	public ShaderProgram shader;
	Matrix4 intermediary = new Matrix4();
	
	//scroll detection
	public boolean allowScrolls = false;
	int interactingPointer = -1;
	int didDrag = 0; //0 - nothing yet, -1 vertical, 1 horizontal
	int dragStartX = 0;
	int dragStartY = 0;
	
	public VisualSlider(ShaderProgram shader, float x, float y, float width) {
		super();
		this.shader = shader;
		rect.x = x;
		rect.y = y;
		rect.width = width;
		recreateMesh();
	}
	
	public void dispose() {
		if(mesh != null) mesh.dispose();
		mesh = null;
	}
	
	String getValue() {
		return asInt ? String.valueOf(Math.round(progress*visualMultiplier)) : String.valueOf(progress*visualMultiplier);
	}
	
	public void recalcSize() {
		super.recalcSize();
		// Rebuilds only when the summed change in x, y and width exceeds 0.1, so layouts that
		// leave the bar in place keep the existing mesh.
		if(mesh == null || Math.abs(rect.x-oldX)+Math.abs(rect.y-oldY)+Math.abs(rect.width-oldWidth) > 0.1f)
			recreateMesh();
	}
	
	protected void createMesh() {
		oldX = rect.x;
		oldY = rect.y;
		oldWidth = rect.width;
		// Each vertex is 4 floats, position x,y then texture u,v, matching the order of the addAll
		// calls below.
		mesh = new Mesh(true,4,6, new VertexAttribute(VertexAttributes.Usage.Position,2,"a_position"), new VertexAttribute(VertexAttributes.Usage.TextureCoordinates,2,"a_texCoord0"));
		FloatArray vData = new FloatArray();
		ShortArray iData = new ShortArray();
		vData.addAll(rect.x, rect.y, 		0,1);
		vData.addAll(rect.x+rect.width, rect.y, 		1,1);
		vData.addAll(rect.x+rect.width, rect.y+Util.dp24, 			1,0);
		vData.addAll(rect.x, rect.y+Util.dp24, 						0,0);
		iData.addAll(new short[]{0,1,2});
		iData.addAll(new short[]{2,3,0});
		mesh.setVertices(vData.items, 0, vData.size);
		mesh.setIndices(iData.items, 0, iData.size);
	}
	
	public void recreateMesh() {
		// Disposes the old mesh before building.
		dispose();
		createMesh();
	}
	
	public DrawingType getDrawingType() {
		return DrawingType.Standalone;
	}
	
	public void draw(SpriteBatch batch, ShapeRenderer r) {
		draw(batch,r,0,0);
	}
	
	/**
	 * Begins and ends the shader, renderer and batch itself, so it must be called with none of
	 * them active, which the Standalone drawing type tells the parent; px and py offset everything
	 * drawn.
	 */
	public void draw(SpriteBatch batch, ShapeRenderer r, float px, float py) {
		shader.begin();
		Matrix4 m = r.getProjectionMatrix();
		intermediary.set(m);
		intermediary.mul(r.getTransformMatrix());
		intermediary.translate(px, py, 0);
		shader.setUniformMatrix("u_projectionViewMatrix", intermediary);
		if(callback != null) callback.setShaderParams(shader);
		mesh.render(shader, GL20.GL_TRIANGLES);
		shader.end();
		// A wide black line followed by a narrower, slightly shorter white one at the same x gives
		// the marker an outline; it reaches from dp24 to dp48 above rect.y.
		Gdx.gl20.glLineWidth(Util.duoLine*2.5f);
		r.begin(ShapeRenderer.ShapeType.Line);
		r.setColor(Color.BLACK);
		r.line(rect.x+progress*rect.width+px, rect.y+Util.dp24+py, rect.x+progress*rect.width+px, rect.y+Util.dp48+py);
		r.flush();
		Gdx.gl20.glLineWidth(Util.duoLine);
		r.setColor(Color.WHITE);
		r.line(rect.x+progress*rect.width+px, rect.y+Util.dp24+py, rect.x+progress*rect.width+px, rect.y+Util.dp48-Util.duoLine*0.625f+py);
		r.flush();
		Gdx.gl20.glLineWidth(Util.duoLine);
		r.setColor(Color.BLACK);
		r.rect(rect.x+px, rect.y+py, rect.width, Util.dp24);
		r.end();
		batch.setProjectionMatrix(r.getProjectionMatrix());
		batch.begin();
		String value = (callback == null || !callback.formatsValue()) ? valuePrefix+getValue()+valueSuffix : callback.getFormattedValue(progress);
		FontUtil.tmpGlyphs.setText(FontUtil.small24pt,value);
		// The label sits right of the marker on the left half and left of it on the right half,
		// keeping it on the wider side of the bar.
		if(progress <= 0.5f)
			FontUtil.small24pt.draw(batch,FontUtil.tmpGlyphs, rect.x+progress*rect.width+Util.dp8+px, rect.y+Util.dp24*1.5f+FontUtil.small24pt.getCapHeight()*0.5f+py);
		else
			FontUtil.small24pt.draw(batch,FontUtil.tmpGlyphs, rect.x+progress*rect.width-FontUtil.tmpGlyphs.width-Util.dp8+px, rect.y+Util.dp24*1.5f+FontUtil.small24pt.getCapHeight()*0.5f+py);
		batch.end();
	}
	
	void updateSlider(float x) {
		// With rect.x 100 and width 200, x 250 gives 0.75 and x 50 clamps to 0; the callback fires
		// even when the value is unchanged.
		progress = Math.max(0,Math.min(1, (x-rect.x)/rect.width));
		if(callback != null) callback.valueChanged(progress);
	}
	
	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		// Screen y counts down from the top while rect.y counts up, so y is flipped before the hit
		// test.
		float y = Gdx.graphics.getHeight() - screenY;
		if(screenX >= rect.x && screenX <= rect.x+rect.width &&
				y >= rect.y-Util.dp8 && y <= rect.y+Util.dp48) {
			interactingPointer = pointer;
			//slider slide won't be activated by a touch event if we allow scrolls
			if(allowScrolls) {
				didDrag = 0;
				dragStartX = screenX;
				dragStartY = screenY;
				// Returning false lets the touch also reach other processors, such as a scrolling
				// container, until the drag direction is known.
				return false;
			} else {
				updateSlider(screenX);
				return true;
			}
		} else {
			return false;
		}
	}
	
	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		if(interactingPointer == pointer) {
			if(allowScrolls) {
				//a release counts as a click unless the touch turned into a vertical drag
				if(didDrag != -1) updateSlider(screenX);
				interactingPointer = -1;
				// Claims the release only after a horizontal drag; taps and vertical drags are
				// passed on.
				return didDrag == 1;
			} else {
				interactingPointer = -1;
				updateSlider(screenX);
				return true;
			}
		} else
			return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		if(interactingPointer == pointer) {
			if(allowScrolls) {
				if(didDrag == 1) updateSlider(screenX);
				// Horizontal is tested first, so crossing the threshold on both axes in one event
				// counts as horizontal; the slider starts following only on the next drag event,
				// because updateSlider already ran above.
				if(didDrag == 0 && Math.abs(dragStartX-screenX) >= Util.scrollThreshold)
					didDrag = 1;
				else if(didDrag == 0 && Math.abs(dragStartY-screenY) >= Util.scrollThreshold)
					didDrag = -1;
				return didDrag != -1;
			} else {
				updateSlider(screenX);
				return true;
			}
		} else
			return false;
	}
	
	@Override
	public boolean scrolled(float amountX, float amount) {
		int px = Gdx.input.getX();
		int py = Gdx.graphics.getHeight()-Gdx.input.getY();
		if(px >= rect.x && px <= rect.x+rect.width &&
				py >= rect.y && py <= rect.y+Util.dp20) {
			// Each scroll unit moves 5%: progress 0.5 with amount 1 becomes 0.55.
			progress = Math.max(0, Math.min(1, progress+amount*0.05f));
			if(callback != null) callback.valueChanged(progress);
			return true;
		} else
			return false;
	}
	
	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	/**
	 * setShaderParams runs on each draw after the view matrix is set and before the mesh renders;
	 * formatsValue decides whether getFormattedValue replaces the prefix, value and suffix.
	 */
	public interface VSCallback {
		public void setShaderParams(ShaderProgram sp);
		public void valueChanged(float newValue);
		public boolean formatsValue();
		public String getFormattedValue(float value);
	}
}
