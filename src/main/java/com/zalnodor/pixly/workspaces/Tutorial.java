/*
 * Runs the app's step-by-step tutorial as a workspace. An int state from 0 to 26 picks the hint
 * text, the tint strength, which real panel is drawn and which input is passed through. A step
 * moves on in one of three ways: a tap lifted in touchUp, an action forwarded to the toolbar, tool
 * or colour dialog, or a goal checked in draw that starts a short countdown. After changing state,
 * callers run setupState for the one-time work of entering the new step. start resets everything
 * and end restores the mini view; Escape/Back, or any touch in the last step, closes the tutorial
 * by clearing currentWorkspace.
 */
package com.zalnodor.pixly.workspaces;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.Workspace;

public class Tutorial extends Workspace{

	/**
	 * Scratch vector reused by the touch handlers in steps 6 and 9 to turn screen pixels into
	 * canvas coordinates through camera.unproject, so no object is made per event.
	 */
	Vector3 unproject = new Vector3();
	/**
	 * Holds a different quantity per step: the zoom at entry in step 2, the count of finished
	 * strokes in steps 6 and 9, and elapsed seconds used as a sine phase in step 15. It is zeroed
	 * on the way into steps 6 and 15 and when step 6 completes.
	 */
	float startZoom;
	/**
	 * Seconds left before an automatic advance, with -1 meaning no countdown is running; draw
	 * starts it once a step's goal is met.
	 */
	float counter = -1;
	
	/**
	 * Tint strength eased each frame toward a per-step target; the overlay is drawn with half of
	 * it as alpha.
	 */
	public float a=1;
	
	public Tutorial(Pixly app){
		super(app);
	}
	
	@Override
	public void start() {
		pixly.mainMenu.visible = false;
		pixly.layerEditor.setMinimized(true);
		pixly.animationEditor.setMinimized(true);
		// Saved so end can put the mini view back the way it was before the tutorial hid it.
		miniViewPrevious = pixly.miniView.getShowing();
		pixly.miniView.setShowing(false);
		state = 0;
		setupState();
		// a starts at 0 so the tint fades in, and counter is -1 so no countdown from an earlier
		// run carries over.
		a = 0;
		counter = -1;
	}

	@Override
	public void end() {
		pixly.miniView.setShowing(miniViewPrevious);
	}

	/**
	 * Callers set state first and then call this; steps without a case need no entry work.
	 */
	private void setupState(){
		switch(state){
		case 2:
			// Baseline for step 2's goal of zooming in by a quarter; the camera is then moved to
			// the image centre.
			startZoom = pixly.currentZoom;
			pixly.updateZoom();
			pixly.camera.position.x = (pixly.imageWidth)/2f;
			pixly.camera.position.y = (pixly.imageHeight)/2f;
			pixly.updatePosition();
			break;
		case 4:
			pixly.toolbar.shown = false;
			break;
		case 5:
			pixly.toolbar.shown = true;
			break;
		case 8:
			pixly.setBrushSize(1);
			break;
		case 9:
			pixly.currentTool = Pixly.ToolDescript.Brush;
			break;
		case 11:
			pixly.animationEditor.setShowing(true);
			pixly.animationEditor.setMinimized(false);
			break;
		case 16:
			pixly.colorDialog.opacitySlider.progress=1;
			break;
		case 15:
			startZoom =0;
			break;
		}
	}
	
	/**
	 * touchState is 0 for no tracked press, 1 for a press made in this step and 2 once that press
	 * has been used; touchId is the pointer of that press, or -1 after a step change.
	 */
	int touchState;
	int touchId;
	
	@Override
	public boolean keyDown(int keycode) {
		// Closes the tutorial, yet returns false, so the key is reported as not handled.
		if(keycode==Keys.ESCAPE || keycode == Keys.BACK){
			end();
			pixly.currentWorkspace = null;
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
	public boolean touchDown(int x, int y, int pointer, int button) {
		// Each press is recorded so that touchUp only counts a lift from the same pointer that
		// pressed during this step.
		touchId = pointer;
		touchState = 1;
		// Cases that change state are detected against this value, so setupState runs once and the
		// touch is consumed.
		int previousState = state;
		switch(state){
		case 5:
			if(pixly.toolbar.touchDown(x, y, pointer, button)){
				return true;
			}
			break;
		case 9:
		case 6:
			// Screen to canvas coordinates, so the real tool paints where the finger is.
			unproject.set(x,y,0);
			pixly.camera.unproject(unproject);
			pixly.pressTool(unproject.x, unproject.y, 1);
			return true;
			
		case 12:
		case 21:
			if(pixly.colorDialog.touchDown(x, y, pointer, button)){
				return true;
			}
			break;
		case 26:
			{
				// The last step ends on any touch; state is unchanged, so the method then returns
				// false.
				end();
				pixly.currentWorkspace = null;
			}
			break;
		case 4:
			// A touch the toolbar accepts moves on to step 5, whose setup shows the toolbar.
			if(pixly.toolbar.touchDown(x, y, pointer, button)){
				setState(state+1);
			}
		}
		if(state!=previousState){
			setupState();
			return true;
		}
		return false;
	}

	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		// Touch y counts down from the top edge; this measures it from the bottom instead.
		float flippedInvertedY = Gdx.graphics.getHeight() - y;
		switch(state){
		case 7:
		case 0:
		case 3:
		case 10:
		case 11:
		case 13:
		case 14:
		case 15:
		case 17:
		case 18:
		case 19:
		case 20:
		case 22:
		case 23:
		case 24:
		case 25:
			// Only the lift of the press tracked in this step advances; setting touchState to 2
			// marks that tap as spent.
			if(touchId==pointer && touchState==1){
				setState(state+1);
				touchState = 2;
				setupState();
			}
			break;
		case 16:
			if(touchId==pointer && touchState==1){
				// only the second row from the bottom counts as the button
				boolean buttonPress = true;
				// With row height h = dp48 + dp8, the lift must have a flipped y in (h, 2h];
				// anything above 2h, or at h and below, is no button.
				if(flippedInvertedY>(Util.dp48 + Util.dp8)*2){
					buttonPress=false;
				}
				else{
					if(flippedInvertedY<=Util.dp48 + Util.dp8){
						buttonPress=false;
					}
				}
				if(buttonPress){ 
					// It must also lie in the right-most strip of width dp48phi + dp8; the touch
					// is then handed to colorDialog as a press before the step advances.
					if(x>=Gdx.graphics.getWidth() - (Util.dp48phi + Util.dp8)){
						pixly.colorDialog.touchDown(x, y, pointer, button);
						setState(state+1);
					}
				}
				touchState = 2;
			}
			break;
		case 5:
			if(pixly.toolbar.touchUp(x, y, pointer, button)){
				return true;
			}
			break;
		case 9:
		case 6:
			unproject.set(x,y,0);
			pixly.camera.unproject(unproject);
			// Each release that releaseTool reports as true counts one stroke in startZoom. After
			// the third stroke (counts 1, 2, 3) the count resets to 0 and the step advances.
			// Returning true in every case keeps these touches from going further.
			if(pixly.releaseTool(unproject.x, unproject.y)){
				startZoom++;
				if(startZoom>=3){
					startZoom =0;
					setState(state+1);
					setupState();
				}
			}
			return true;
			
		case 12:
		case 21:
			if(pixly.colorDialog.touchUp(x, y, pointer, button)){
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		Gdx.app.log(Util.getString("Tutorial.0"),Util.getString("Tutorial.1"));
		switch(state){
		case 5:
			if(pixly.toolbar.touchDragged(x, y, pointer)){
				return true;
			}
			break;
		case 9:
		case 6:
			unproject.set(x,y,0);
			pixly.camera.unproject(unproject);
			pixly.dragTool(unproject.x, unproject.y);
			return true;
			
		case 12:
		case 21:
			if(pixly.colorDialog.touchDragged(x, y, pointer)){
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean mouseMoved(int x, int y) {
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amount) {
		// Scrolling reaches only the panel shown in steps 5, 12 and 21.
		switch(state){
		case 5:
			if(pixly.toolbar.scrolled(amountX, amount)){
				return true;
			}
			break;
		case 12:
		case 21:
			if(pixly.colorDialog.scrolled(amountX, amount)){
				return true;
			}
			break;
		case 2:
			break;
		}
		return false;
	}
	
	@Override
	public boolean isCustomHandlingInput(){
		// True in the states that draw the toolbar (4, 5) or colorDialog (11 to 21) and pass them
		// touches: only the tutorial reaches them then, so a tap to go on neither closes the colour
		// panel nor ends the edit.
		return state==4 || state==5 || (state>=11 && state<=21);
	}
	
	boolean miniViewPrevious;
	
	int state = 0;
	
	/**
	 * Clears the tracked press so a finger put down in an earlier step can't complete this step's
	 * tap; callers still run setupState themselves.
	 */
	void setState(int s){
		touchId=-1;
		touchState=0;
		state = s;
	}
	
	@Override
	public void draw(SpriteBatch batch, ShapeRenderer shapeRenderer) {
		// Its fades and timers run on frames: while it is open, each draw asks for the next one.
		Gdx.graphics.requestRendering();
		// ease the overlay alpha toward a per-state target
		switch(state){
		// Steps not listed here keep whatever strength they had.
		case 0:
		case 7:
		case 10:
		case 11:
		case 22:
		case 3:{
				// Computes a = target + (a − target)(1 − 3·dt). With target 1, a = 0 and dt =
				// 1/60, a becomes 0.05: each frame at 60 fps closes 5% of the gap.
				a-=1f;
				a -= a * Gdx.graphics.getDeltaTime() * 3f;
				a+=1f;
			}
			break;
		case 1:
		case 2:
		case 6:
		case 8:
		case 9:{
				a-=.1f;
				a -= a * Gdx.graphics.getDeltaTime() * 3f;
				a+=.1f;
			}
			break;
		case 4:
		case 12:{
				a-=1.8f;
				a -= a * Gdx.graphics.getDeltaTime() * 3f;
				a+=1.8f;
			}
			break;
		}
		
		// Counts down in real seconds; at zero the step advances with its setup, and -1 stops a
		// second advance.
		if(counter>0){
			counter-=Gdx.graphics.getDeltaTime();
			if(counter<=0){
				setState(state+1);
				setupState();
				counter = -1f;
			}
		}
		Gdx.gl20.glEnable(GL20.GL_BLEND);
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		// Alpha is a·0.5, so targets 1, 0.1 and 1.8 settle at 0.5, 0.05 and 0.9.
		shapeRenderer.setColor(0.5f,0.6f,0.8f,a*.5f);
		shapeRenderer.rect(0,0,Gdx.graphics.getWidth(),Gdx.graphics.getHeight());
		shapeRenderer.end();
		Gdx.gl20.glDisable(GL20.GL_BLEND);
		
		switch(state){
		case 0:
			batch.begin();
			FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp16, Color.BLACK,Color.WHITE, Util.getString("Tutorial.2")+Util.getString("Tutorial.3"));
			batch.end();
			break;
		case 1:
			{
				batch.begin();
				String text = Util.getString("Tutorial.4");
				if(Util.deviceType==2){
					text+=Util.getString("Tutorial.5");
				}
				else{
					text+=Util.getString("Tutorial.6");
				}
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp16, Color.BLACK,Color.WHITE, text);
				batch.end();
				
				// Checked only when no countdown runs, so a running one isn't restarted each
				// frame.
				if(counter<=0){
					// Goal of step 1: the camera has moved more than 32 units from the image
					// centre on either axis; then a 1.5 s countdown starts.
					if(Math.abs(pixly.camera.position.x - pixly.imageWidth/2f)>32 || Math.abs(pixly.camera.position.y - pixly.imageHeight/2f)>32){
						counter = 1.5f;
					}
				}
			}
			break;
		case 2:
			{
				batch.begin();
				String text = Util.getString("Tutorial.7");
				text += Util.getString("Tutorial.8");
				if(Util.deviceType==2){
					text += Util.getString("Tutorial.9");
				}
				else{
					text += Util.getString("Tutorial.10");
				}
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp16, Color.BLACK,Color.WHITE, text);
				batch.end();
				if(counter<=0){
					// For example, a start zoom of 8 needs 10; reaching 128 also counts, so a
					// start already near that zoom can still finish.
					if(pixly.currentZoom>=startZoom*1.25f || pixly.currentZoom>=128){
						counter = 1.5f;
					}
				}
			}
			break;
		case 3:
			{
				batch.begin();
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp16, Color.BLACK,Color.WHITE, Util.getString("Tutorial.11")+Util.getString("Tutorial.12")+Util.getString("Tutorial.13"));
				batch.end();
			}
			break;
		case 4:
			{
				batch.begin();
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48+Util.dp32, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp16 - Util.dp32, Color.BLACK,Color.WHITE, Util.getString("Tutorial.14"));
				batch.end();
				pixly.toolbar.draw(batch, shapeRenderer);
			}
			break;
		case 5:
			{
				batch.begin();
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48+Util.dp32, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp16 - Util.dp32, Color.BLACK,Color.WHITE, Util.getString("Tutorial.15")+Util.getString("Tutorial.16"));
				batch.end();
				pixly.toolbar.draw(batch, shapeRenderer);
				// The step ends once currentTool is this tool value; startZoom is zeroed to serve
				// as step 6's stroke count.
				if(pixly.currentTool==Pixly.ToolDescript.彩虹笔刷){
					startZoom = 0;
					setState(state+1);
					setupState();
				}
			}
			break;
		case 6:
			{
				batch.begin();
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp16, Color.BLACK,Color.WHITE, Util.getString("Tutorial.17"));
				batch.end();
			}
			break;
		case 7:
			{
				batch.begin();
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp16, Color.BLACK,Color.WHITE, Util.getString("Tutorial.18")+Util.getString("Tutorial.19"));
				batch.end();
				if(Util.deviceType==2){
					// On device type 2, steps 8 and 9 are skipped and the tutorial jumps straight
					// to 10.
					state+=3;
					setupState();
				}
			}
			break;
		case 8:
		{
				batch.begin();
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp16, Color.BLACK,Color.WHITE, Util.getString("Tutorial.20"));
				if(Util.deviceType==2){
					state++;
				}
				if(counter<=0){
					// A brush size of at least 6 starts a 0.75 s countdown; the next step's setup
					// then selects the brush tool.
					if(pixly.currentBrushSize>=6){
						counter = .75f;
					}
				}
				batch.end();
			}
			break;
		case 9:
			{
				batch.begin();
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp16, Color.BLACK,Color.WHITE, Util.getString("Tutorial.21"));
				batch.end();
			}
			break;
		case 10:
			{
				batch.begin();
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp16, Color.BLACK,Color.WHITE, Util.getString("Tutorial.22")+Util.getString("Tutorial.23"));
				batch.end();
			}
			break;
		case 11:
			{
				batch.begin();
				String string = Util.getString("Tutorial.24");
				if(Util.deviceType==2){
					string += Util.getString("Tutorial.25");
				}
				else{
					string += Util.getString("Tutorial.26");
				}
				string += Util.getString("Tutorial.27");
				string += Util.getString("Tutorial.28");
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp16, Color.BLACK,Color.WHITE, string);
				batch.end();
				pixly.colorDialog.draw(batch, shapeRenderer);
			}
			break;
		case 12:
			{
				batch.begin();
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp16, Color.BLACK,Color.WHITE, Util.getString("Tutorial.29"));
				batch.end();
				pixly.colorDialog.draw(batch, shapeRenderer);
				
				// Step 12 is done when colorDialog reports colorEditing as -1.
				if(pixly.colorDialog.colorEditing==-1){
					state++;
					setupState();
				}
			}
			break;
		case 13:
			{
				batch.begin();
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48*2+Util.dp16*3, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-2f*Util.dp48-4f*Util.dp16, Color.BLACK,Color.WHITE, Util.getString("Tutorial.30")+Util.getString("Tutorial.31")+Util.getString("Tutorial.32"));
				batch.end();
				pixly.colorDialog.draw(batch, shapeRenderer);
				pixly.paletteViewer.draw(batch, shapeRenderer);
			}
			break;
		case 14:
			{
				batch.begin();
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48*2+Util.dp16*3, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-2f*Util.dp48-4f*Util.dp16, Color.BLACK,Color.WHITE, Util.getString("Tutorial.33")+Util.getString("Tutorial.34")+Util.getString("Tutorial.35"));
				batch.end();
				pixly.paletteViewer.draw(batch, shapeRenderer);
			}
			break;
		case 15:
			{
				batch.begin();
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp16, Color.BLACK,Color.WHITE, Util.getString("Tutorial.36")+Util.getString("Tutorial.37"));
				batch.end();
				// progress = 0.5 + 0.5·sin(t) sweeps the opacity slider between 0 and 1 about
				// every 6.28 s; at t = π/2 it is 1. Step 16's setup sets it back to 1.
				startZoom+=Gdx.graphics.getDeltaTime();
				float sinTest = (float)Math.sin(startZoom);
				pixly.colorDialog.opacitySlider.progress = .5f + sinTest*.5f;
				pixly.colorDialog.draw(batch, shapeRenderer);
			}
			break;
		case 16:
			{
				batch.begin();
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp16, Color.BLACK,Color.WHITE, Util.getString("Tutorial.38"));
				batch.end();
				pixly.colorDialog.draw(batch, shapeRenderer);
			}
			break;
		case 17:
			{
				// In steps 17 to 21 the dialog is drawn before the text, so the hint sits on top
				// of it.
				pixly.colorDialog.draw(batch, shapeRenderer);
				batch.begin();
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp16, Color.BLACK,Color.WHITE, Util.getString("Tutorial.39")+Util.getString("Tutorial.40")+Util.getString("Tutorial.41"));
				batch.end();
			}
			break;
		case 18:
			{
				pixly.colorDialog.draw(batch, shapeRenderer);
				batch.begin();
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp16, Color.BLACK,Color.WHITE, Util.getString("Tutorial.42")+Util.getString("Tutorial.43")+Util.getString("Tutorial.44"));
				batch.end();
			}
			break;
		case 19:
			{
				pixly.colorDialog.draw(batch, shapeRenderer);
				batch.begin();
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp16, Color.BLACK,Color.WHITE, Util.getString("Tutorial.45")+Util.getString("Tutorial.46"));
				batch.end();
			}
			break;
		case 20:
			{
				pixly.colorDialog.draw(batch, shapeRenderer);
				batch.begin();
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp16, Color.BLACK,Color.WHITE, Util.getString("Tutorial.47")+Util.getString("Tutorial.48"));
				batch.end();
			}
			break;
		case 21:
			{
				pixly.colorDialog.draw(batch, shapeRenderer);
				batch.begin();
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp16, Color.BLACK,Color.WHITE, Util.getString("Tutorial.49"));
				batch.end();
				// Any negative colorEditing ends step 21.
				if(pixly.colorDialog.colorEditing<0){
					state++;
				}
			}
			break;
		case 22:
			{
				batch.begin();
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp16-Util.dp32, Color.BLACK,Color.WHITE, Util.getString("Tutorial.50")+Util.getString("Tutorial.51"));
				batch.end();
			}
			break;
		case 23:
			{
				batch.begin();
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp16-Util.dp32, Color.BLACK,Color.WHITE, Util.getString("Tutorial.52")+Util.getString("Tutorial.53"));
				batch.end();
				// Steps 23 to 25 each draw the real panel the hint refers to: the animation
				// editor, tool options and the main menu.
				pixly.animationEditor.draw(batch, shapeRenderer);
			}
			break;
		case 24:
			{
				batch.begin();
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp32-Util.dp48, Color.BLACK,Color.WHITE, Util.getString("Tutorial.57")+Util.getString("Tutorial.58"));
				batch.end();
				pixly.toolOption.draw(batch, shapeRenderer);
			}
			break;
		case 25:
			{
				batch.begin();
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp32-Util.dp48, Color.BLACK,Color.WHITE, Util.getString("Tutorial.54")+Util.getString("Tutorial.55"));
				batch.end();
				pixly.mainMenu.draw(batch, shapeRenderer);
			}
			break;
		case 26:
			{
				batch.begin();
				FontUtil.drawStrokedWrappedText(batch, FontUtil.dialogFont, Util.dp48, Gdx.graphics.getHeight() - Util.dp48, Util.uniLine*1.5f, Gdx.graphics.getWidth()-Util.dp48-Util.dp16-Util.dp32, Color.BLACK,Color.WHITE, Util.getString("Tutorial.56"));
				batch.end();
			}
			break;
		}
		
		batch.begin();
		// The current step number is drawn at the bottom-left on every frame.
		FontUtil.small24pt.draw(batch, "state: " + String.valueOf(state), Util.dp8, Util.dp8 + FontUtil.small24HalfCap*2);
		batch.end();
	}

}
