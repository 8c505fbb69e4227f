/*
 * Moves the current layer by a whole-pixel offset. press records the start point, turns off normal
 * canvas drawing and, when a selection exists, copies the back buffer and mask into reusable
 * pixmaps. drag updates deltaPos, which drawCanvas uses to preview the layer between the layers
 * below and above it. release recomputes the offset, copies the layer through pixly.toolBuffer,
 * redraws it shifted into pixly.texture and turns canvas drawing back on. With wrapAround, the
 * offset is taken modulo the image size, and pixels pushed past one edge reappear at the opposite
 * edge.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.zalnodor.pixly.Frame;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.workspaces.OptionsWorkspace;

public class Move extends Tool {
	public boolean wrapAround = true;
	
	//position where the drag started
	Vector2 startPos;
	
	boolean moving = false;
	boolean withSelection = false;

	Pixmap backup;
	Pixmap backupMask;
	
	Vector2 deltaPos;
	OptionsWorkspace optionsWorkspace;
	
	boolean global = false;
	Rectangle scissor = new Rectangle();
	Rectangle imageRect = new Rectangle();
	Pixly pixly;
	
	public boolean changesMade(){
		// deltaPos only holds whole numbers, so a tolerance just under 1 means any nonzero pixel
		// offset counts as a change.
		if(!deltaPos.epsilonEquals(0f, 0f, 0.999f))
			return true;
		else
			return false;
	}
	
	public Move(Pixly pixly){
		startPos = new Vector2();
		deltaPos = new Vector2();
		
		this.pixly = pixly;
		icon = this.pixly.atlases.get("Toolbar").get("move");
		
		optionsWorkspace = new OptionsWorkspace(this.pixly, icon, getName());
		optionsWorkspace.registerBoolean(this, "出界部分拼接", "wrapAround");
	}

	@Override 
	public Workspace getOptionsWorkspace() {
		return optionsWorkspace;
	}

	public void press(float x, float y, int type){
		moving = true;
		
		startPos.set(x, y);
		deltaPos.set(0f, 0f);
		
		imageRect.set(0, 0, pixly.imageWidth, pixly.imageHeight);
		
		pixly.setDrawingCanvas(false);
		
		withSelection = !pixly.selection.isEmpty();
		if(withSelection){
			Pixmap backBuffer = pixly.getBackBuffer();
			Pixmap mask = pixly.selection.getMask();
			
			// The backups are reallocated only when the size changes; otherwise the old pixmaps
			// are reused and overwritten.
			if(backup == null || backup.getWidth() != backBuffer.getWidth() || backup.getHeight() != backBuffer.getHeight()){
				if(backup != null)backup.dispose();
				backup = new Pixmap(backBuffer.getWidth(), backBuffer.getHeight(), backBuffer.getFormat());
			}
			
			if(backupMask == null || backupMask.getWidth() != mask.getWidth() || backupMask.getHeight() != mask.getHeight()){
				if(backupMask != null)backupMask.dispose();
				backupMask = new Pixmap(mask.getWidth(), mask.getHeight(), mask.getFormat());
			}
			
			backup.drawPixmap(backBuffer, 0, 0);
			backupMask.drawPixmap(mask, 0, 0);
		}
	}
	
	public void drag(float x, float y){
		//drag image parallel to mouse movement
		deltaPos.x = (int)(x - startPos.x);
		deltaPos.y = (int)(y - startPos.y);
		
		if(wrapAround){
			// Java's % keeps the sign of the dividend, so negative offsets are shifted up: with
			// width 32, a drag of -5 stays -5 after % and becomes 27, and a drag of 70 becomes 6.
			deltaPos.x = (int)deltaPos.x%pixly.imageWidth;
			deltaPos.y = (int)deltaPos.y%pixly.imageHeight;
			
			if(deltaPos.x < 0)
				deltaPos.x = pixly.imageWidth + deltaPos.x;
			if(deltaPos.y < 0)
				deltaPos.y = pixly.imageHeight + deltaPos.y;
		}			
	}
	
	public void release(float x, float y){
		pixly.read(pixly.getBackBuffer());
		
		deltaPos.x = (int)(x - startPos.x);
		deltaPos.y = (int)(y - startPos.y);
		
		// release uses its own cursor position, not the last drag. Under one pixel on both axes,
		// nothing is redrawn and only canvas drawing is restored.
		if(deltaPos.epsilonEquals(0f, 0f, 0.999f)){
			pixly.setDrawingCanvas(true);
			moving = false;
			return;
		}
		
		//wrap the offset into the image bounds
		if(wrapAround){
			deltaPos.x = (int)deltaPos.x%pixly.imageWidth;
			deltaPos.y = (int)deltaPos.y%pixly.imageHeight;
			
			if(deltaPos.x < 0)
				deltaPos.x = pixly.imageWidth + deltaPos.x;
			if(deltaPos.y < 0)
				deltaPos.y = pixly.imageHeight + deltaPos.y;
		}
		
		// Copies the unshifted layer into the cleared tool buffer first, because the layer texture
		// is cleared next and then redrawn from that copy.
		pixly.toolBuffer.begin();
		Gdx.gl20.glClearColor(0, 0, 0, 0);
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
		Pixly.plotFullscreen(Color.WHITE, null, null, pixly.texture.getColorBufferTexture());
		pixly.toolBuffer.end();
		
		pixly.texture.begin();
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
		pixly.batch.setProjectionMatrix(pixly.backCamera.combined);
		
		if(wrapAround){
			//draw 4 partial images so the mouse drag looks fully correct
			pixly.plotToolToTex(Color.WHITE, deltaPos);
			pixly.plotToolToTex(Color.WHITE, deltaPos.x, deltaPos.y - pixly.imageHeight);
			pixly.plotToolToTex(Color.WHITE, deltaPos.x - pixly.imageWidth, deltaPos.y - pixly.imageHeight);
			pixly.plotToolToTex(Color.WHITE, deltaPos.x - pixly.imageWidth, deltaPos.y);
		}				
		else{
			// Without wrapping, the uncovered strip would stay transparent, so a layer that is not
			// transparent is first filled with the secondary colour.
			if(!pixly.isTransparentLayer())
				pixly.fillArea(0, 0, pixly.imageWidth, pixly.imageHeight, pixly.secondaryColor);
			
			pixly.plotToolToTex(Color.WHITE, deltaPos);
		}			
		
		pixly.texture.end();
			
		
		pixly.setDrawingCanvas(true);
		
		moving = false;
	}

	public void abort() {
		pixly.setDrawingCanvas(true);
		moving = false;
	}
	
	public void drawCanvas(SpriteBatch sb, ShapeRenderer shapeRenderer){
		if(moving){
			// The frame index is currentFrame * layerCount + layer. When the bottom layer of this
			// frame is hidden and transparency is off, the image area is painted in the secondary
			// colour as a backdrop.
			if(!pixly.frames.get(pixly.currentFrame * pixly.layerCount).visible && !pixly.getTransparency()){ 
				shapeRenderer.setProjectionMatrix(sb.getProjectionMatrix()); 
				shapeRenderer.begin(ShapeType.Filled);
				shapeRenderer.setColor(pixly.secondaryColor);
				shapeRenderer.rect(0, 0, pixly.imageWidth, pixly.imageHeight);
				shapeRenderer.end();
			}
			
			sb.begin();
			for(int j=0; j<pixly.currentLayer; ++j){
				Frame frame = pixly.frames.get(pixly.currentFrame * pixly.layerCount + j);
				if(frame.visible){
					TextureRegion t = frame.texture;
					// The region is flipped vertically just for this draw and then flipped back,
					// which leaves the shared Frame texture as it was.
					t.flip(false, true);
					sb.draw(t, 0, 0, pixly.imageWidth, pixly.imageHeight);
					t.flip(false, true);
				}
			}
			sb.end();
			
			
			//scissor out texture to area
			ScissorStack.calculateScissors(pixly.camera, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), pixly.batch.getTransformMatrix(), imageRect, scissor);
			// Clips the shifted preview to the image rectangle on screen, so offset copies that
			// fall outside the canvas are not shown.
			ScissorStack.pushScissors(scissor);
			
			if(wrapAround){
				sb.begin();
				sb.setColor(1, 1, 1, 1);
				// Uses the same four-copy arrangement as release, drawn from the still-unmoved
				// layer texture, so the preview matches the committed result.
				sb.draw(pixly.texture.getColorBufferTexture(), deltaPos.x - pixly.imageWidth, deltaPos.y, pixly.imageWidth, pixly.imageHeight, 0, 0, pixly.imageWidth, pixly.imageHeight, false, false);
				sb.draw(pixly.texture.getColorBufferTexture(), deltaPos.x, deltaPos.y - pixly.imageHeight, pixly.imageWidth, pixly.imageHeight, 0, 0, pixly.imageWidth, pixly.imageHeight, false, false);
				sb.draw(pixly.texture.getColorBufferTexture(), deltaPos.x - pixly.imageWidth, deltaPos.y - pixly.imageHeight, pixly.imageWidth, pixly.imageHeight, 0, 0, pixly.imageWidth, pixly.imageHeight, false, false);
				sb.draw(pixly.texture.getColorBufferTexture(), deltaPos.x, deltaPos.y, pixly.imageWidth, pixly.imageHeight, 0, 0, pixly.imageWidth, pixly.imageHeight, false, false);
				sb.end();

			}
			else{
				if(!pixly.isTransparentLayer()){
					shapeRenderer.setProjectionMatrix(pixly.camera.combined);
					shapeRenderer.setColor(pixly.secondaryColor);
					shapeRenderer.begin(ShapeType.Filled);
					shapeRenderer.rect(0, 0, pixly.imageWidth, pixly.imageHeight);
					shapeRenderer.end();
				}
				
				sb.begin();
				sb.setColor(1, 1, 1, 1);
				sb.draw(pixly.texture.getColorBufferTexture(), deltaPos.x, deltaPos.y, pixly.imageWidth, pixly.imageHeight, 0, 0, pixly.imageWidth, pixly.imageHeight, false, false);
				sb.end();
			}
			
			ScissorStack.popScissors();
			
			
			sb.begin();
			
			// Layers above the current one are drawn last, so the moving layer keeps its place in
			// the stack.
			for(int i=pixly.currentLayer+1; i<pixly.layerCount; ++i){
				Frame frame = pixly.frames.get(pixly.currentFrame * pixly.layerCount + i);
				if(frame.visible){
					TextureRegion t = frame.texture;
					t.flip(false, true);
					sb.draw(t, 0, 0, pixly.imageWidth, pixly.imageHeight);
					t.flip(false, true);
				}
			}

			sb.end();
		}
	}

	public void brushResizeShowOff(int x, int y, float brushSize){}
	
	public void drawUI(SpriteBatch sb, ShapeRenderer shapeRenderer){}

	public boolean haveOptionsWorkspace(){ return true; }
	
	public String getName(){ return "移动"; }
	
}
