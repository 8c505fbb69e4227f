/*
 * Shows a floating preview of the artboard that can be dragged, panned, zoomed, minimised or made
 * full screen, and can play the animation frame by frame. The constructor builds child buttons
 * whose callbacks change the shared fields state, playing, zoomScale and the offsets. draw() reads
 * those fields every frame and also sets the visibility of the play, pause, arrow and down buttons
 * that touch handling uses next. touchDown, touchDragged and touchUp share the movingPointer and
 * panningPointer slots: a press claims a slot, drags apply movement to it, and release frees it
 * and saves the position. State and position are stored in Util.preferences so they persist.
 */
package com.zalnodor.pixly.ui;

import static com.zalnodor.pixly.Util.dp4;
import static com.zalnodor.pixly.Util.dp8;
import static com.zalnodor.pixly.Util.dp12;
import static com.zalnodor.pixly.Util.dp16;
import static com.zalnodor.pixly.Util.dp20;
import static com.zalnodor.pixly.Util.dp24;
import static com.zalnodor.pixly.Util.dp48;
import static com.zalnodor.pixly.Util.dp96;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.utils.ArrayMap;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Frame;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;

public class MiniView extends Panel {
/**
 * Display states are ordered, so the code compares with >= and <: NORMAL or above shows the
 * artboard, and values below NORMAL show only the title bar, plus the frame strip in MINIMIZED.
 */
public static int
	FULLSCREEN = 1,
	NORMAL = 0,
	MINIMIZED = -1,
	MICRO = -2;
/**
 * Raw visibility flag; isShowing() also requires the colour dialog condition.
 */
private boolean showing = true;

/**
 * While true, draw() requests another render each frame and steps through frames by their
 * durations instead of showing the editor's selected frame.
 */
boolean playing = false;
/**
 * Playback frame index, separate from pixly.currentFrame; it is reduced modulo the frame count
 * before use, so it stays valid if frames are deleted.
 */
int currentFrame = 0;
/**
 * Seconds spent on the current playback frame; reset to 0 whenever playback starts or stops.
 */
public float accm = 0;

/**
 * Scratch rectangle for the unclipped content area; scissors receives its screen-space version.
 */
Rectangle tmp = new Rectangle();
Rectangle scissors = new Rectangle();

public int state = NORMAL;
public boolean showFrame = true;
public float offsetX = 0;
public float offsetY = 0;
/**
 * Pointer id dragging the title bar, or -1 when no drag is active; movingPointerPos holds its last
 * position in y-up coordinates.
 */
int movingPointer = -1;
Vector2 movingPointerPos = new Vector2();

/**
 * Pointer id panning the artboard inside the panel, or -1 when none.
 */
int panningPointer = -1;
Vector2 panningPointerPos = new Vector2();

public float zoomScale = 1;
/**
 * Cached zoom text, rebuilt only in updateZoom and the constructor.
 */
String zoomIndicator = "";

ImageButton plus, minus, play, pause, up, down, m_left, m_right;
TextureRegion playTexture, pauseTexture, fullTexture, bigPlus, bigMinus, bigUnfull;
Pixly pixly;

public MiniView(Pixly pixly) {
	super(true);
	tb.title = "预览";
	this.pixly = pixly;
	// The side is 2.5 or 5 times dp48 depending on device type; the title bar height is added so
	// the content area stays square.
	float s = Util.deviceType == 0 ? 2.5f : 5;
	calcSize(s * dp48, s * dp48 + Util.dialogTitleBarHeight);
	// Starts right-aligned with a dp8 margin from the screen edge.
	rect.x = Gdx.graphics.getWidth() - rect.width - Util.dp8;

	ArrayMap<String, TextureRegion> atlas = pixly.atlases.get("预览");
	ArrayMap<String, TextureRegion> uiAtlas = pixly.atlases.get("UI");

	plus = usable.add(new ImageButton(
		atlas.get("plus"),
		new Rectangle(0, 0, 0, 0),
		new Rectangle(dp4 + dp24 + dp8, dp4, dp24, dp24)
	), Widget.MIDDLE_PRIORITY);
	plus.callback = new ImageButton.Callback() {
		@Override public void trigger(){
			updateZoom(1);
		}
	};

	minus = usable.add(new ImageButton(
		atlas.get("minus"),
		new Rectangle(0, 0, 0, 0),
		new Rectangle(dp4, dp4,  dp24, dp24)
	), Widget.MIDDLE_PRIORITY);
	minus.callback = new ImageButton.Callback() {
		@Override public void trigger(){
			updateZoom(-1);
		}
	};

	// Play and pause share the same anchor and offset, so they occupy one spot; draw() keeps only
	// one of them visible.
	play = usable.add(new ImageButton(
		(playTexture = atlas.get("play")),
		new Rectangle(1, 0, 0, 0),
		new Rectangle(-dp4-dp24, dp4,  dp24, dp24)
	), Widget.MIDDLE_PRIORITY);

	pause = usable.add(new ImageButton(
		(pauseTexture = atlas.get("pause")),
		new Rectangle(1, 0, 0, 0),
		new Rectangle(-dp4-dp24, dp4,  dp24, dp24)
	), Widget.MIDDLE_PRIORITY);

	play.callback = pause.callback = new ImageButton.Callback() {
		@Override public void trigger(){
			playing = !playing;
			// Continuous rendering keeps frames coming while the animation plays; draw() also
			// requests a render each frame as a second safeguard.
			Gdx.graphics.setContinuousRendering(playing);
			currentFrame = 0;
			accm = 0;
		}
	};

	up = tb.add(new ImageButton(
		(fullTexture = atlas.get("fullscreen")),
		new Rectangle(1, 0.5f, 0, 0),
		new Rectangle(-dp4-dp24, -dp12,  dp24, dp24)
	), Widget.MIDDLE_PRIORITY);
	up.callback = new ImageButton.Callback() {
		@Override public void trigger(){
			// Without a frame strip, MINIMIZED looks the same as MICRO, so stepping up from MICRO
			// skips straight to NORMAL (-2 + 2 = 0).
			boolean hasFrames = showFrame && MiniView.this.pixly.frames.size > MiniView.this.pixly.layerCount && state >= MINIMIZED;
			if (!hasFrames && state <= MICRO) {
				state += 2;
			} else {
				state++;
			}
			if (state >= NORMAL) {
				minus.visible = plus.visible = true;
			}
			if (state == FULLSCREEN) setPriority(Widget.TOP_PRIORITY);
			// FULLSCREEN is saved as NORMAL, so a restart never opens in full screen.
			Util.preferences.putInteger("prefMiniViewState", Math.min(state, NORMAL));
			Util.preferences.flush();
			recalcSize();
		}
	};

	// The down button reuses the fullscreen icon flipped vertically, so it points the other way.
	TextureRegion tex = new TextureRegion(fullTexture);
	tex.flip(false, true);
	down = tb.add(new ImageButton(
		tex,
		new Rectangle(1, 0.5f, 0, 0),
		new Rectangle(-dp12-dp48, -dp12,  dp24, dp24)
	), Widget.MIDDLE_PRIORITY);
	down.callback = new ImageButton.Callback() {
		@Override public void trigger(){
			// Each press lowers state by one step with no skipping; leaving NORMAL hides the zoom
			// buttons because there is no artboard to zoom.
			state--;
			if (state < NORMAL) {
				plus.visible = minus.visible = false;
			}
			Util.preferences.putInteger("prefMiniViewState", state);
			Util.preferences.flush();
			recalcSize();
		}
	};



	m_left = usable.add(new ImageButton(
		atlas.get("m_left"),
		new Rectangle(0, 0, 0, 0),
		new Rectangle(dp4, -dp24-dp4,  dp24, dp24)
	), Widget.MIDDLE_PRIORITY);
	m_left.callback = new ImageButton.Callback() {
		@Override public void trigger(){
			MiniView.this.pixly.selectPreviousFrame(true);
		}
	};

	m_right = usable.add(new ImageButton(
		atlas.get("m_right"),
		new Rectangle(1, 0, 0, 0),
		new Rectangle(-dp24-dp4, -dp24-dp4,  dp24, dp24)
	), Widget.MIDDLE_PRIORITY);
	m_right.callback = new ImageButton.Callback() {
		@Override public void trigger(){
			MiniView.this.pixly.selectNextFrame(true);
		}
	};

	bigPlus = uiAtlas.get("bigplus");
	bigMinus = uiAtlas.get("bigminus");
	bigPlus = uiAtlas.get("bigplus");
	bigUnfull = uiAtlas.get("bigunfullscreen");

	modal = false;
	zoomIndicator = (int) (zoomScale * 100) + "%";
}

/**
 * Keeps at least dp48 of width on screen on either side and the whole title bar reachable, then
 * places the frame-arrow buttons and recomputes scissors, which depend on the clamped rect.
 */
@Override public void recalcSize() {
	rect.x = Math.max(Math.min(rect.x, parent.rect.width - dp48), -rect.width + dp48);
	rect.y = Math.max(Math.min(rect.y, parent.rect.height - rect.height), -rect.height + Util.dialogTitleBarHeight);

	// In NORMAL the arrows sit in the strip below the panel (offset y = -dp28). In smaller states
	// they sit in the strip just under the title bar.
	float m_leftY = state >= NORMAL ? 0 : (rect.height  - Util.dialogTitleBarHeight - dp4);
	m_left.offset.y = m_right.offset.y = m_leftY - dp24 - dp4;
	super.recalcSize();
	calcScissors();
}

/**
 * Converts the content area (inset dp4 on each side, title bar excluded) to the screen-space clip
 * rectangle; call it again whenever rect changes.
 */
public void calcScissors() {
	tmp.set(rect.x + dp4, rect.y + dp4, rect.width - dp8, rect.height - Util.dialogTitleBarHeight - dp8);
	ScissorStack.calculateScissors(pixly.uicam, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), pixly.batch.getTransformMatrix(), tmp, scissors);
}

@Override public void draw(SpriteBatch batch, ShapeRenderer shapeRenderer) {
	// A render is requested every frame while playing, so playback continues even without
	// continuous rendering.
	if (playing) Gdx.graphics.requestRendering();


	// This shortcut button is drawn even when the panel itself is hidden. touchDown hit-tests the
	// same coordinates, so keep the two in sync.
	if (pixly.animationEditor.isShowing() && !pixly.animationEditor.isMinimized() && !pixly.mainMenu.visible && state != FULLSCREEN) {
		batch.begin();
		if (pixly.frames.size > pixly.layerCount){
			batch.draw(playing ? fullTexture : playTexture, Gdx.graphics.getWidth() - dp24 - dp8*3 - dp48, dp8, dp24, dp24);
		}
		batch.end();
	}

	if (!isShowing()) return;

	// Full screen clears the whole screen and draws the artboard centred. For example, a
	// 64-pixel-wide image at zoom 4 on a 1080-wide screen starts at x = (1080 - 256) / 2 = 412.
	if (state == FULLSCREEN) {
		Gdx.gl20.glClearColor(pixly.settings.backgroundColor.r, pixly.settings.backgroundColor.g, pixly.settings.backgroundColor.b, 1);
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
		batch.begin();

		if (pixly.frames.size > pixly.layerCount && playing) {
			currentFrame = currentFrame % pixly.getFrameCount();
			Frame frame = pixly.frames.get(currentFrame * pixly.layerCount);
			// The step is capped at one frame duration, and only one frame advances per draw, so a
			// long stall never skips frames. Example: with 100 ms frames and 0.016 s steps, the
			// seventh step reaches 0.112, which advances the frame and leaves 0.012. A duration of
			// 0 advances the frame on every draw.
			accm += Math.min((float) frame.duration / 1000, Gdx.graphics.getDeltaTime());
			if (accm * 1000 >= frame.duration) {
				accm -= (float) frame.duration / 1000;
				currentFrame = (currentFrame + 1) % pixly.getFrameCount();
			}

			pixly.drawArtboard(
				currentFrame,
				(Gdx.graphics.getWidth() - pixly.imageWidth * zoomScale) * 0.5f,
				(Gdx.graphics.getHeight() - pixly.imageHeight * zoomScale) * 0.5f,
				pixly.imageWidth * zoomScale,
				pixly.imageHeight * zoomScale,
				false, true, false
			);
		} else {
			pixly.drawArtboard(
				pixly.currentFrame,
				(Gdx.graphics.getWidth() - pixly.imageWidth * zoomScale) * 0.5f,
				(Gdx.graphics.getHeight() - pixly.imageHeight * zoomScale) * 0.5f,
				pixly.imageWidth * zoomScale,
				pixly.imageHeight * zoomScale,
				false, true, false
			);
		}
		// The overlay positions here must match the hit zones in touchDown's full-screen branch:
		// zoom text at top left, minus and plus at bottom left, exit at top right, play or pause
		// at bottom right.
		FontUtil.drawSmallStrokedText(batch, FontUtil.dialogFont, dp8, Gdx.graphics.getHeight() - dp8, Util.duoLine, Color.BLACK, Color.WHITE, zoomIndicator);

		batch.draw(bigMinus, dp8, dp4, dp48, dp48);
		batch.draw(bigPlus, dp8+dp48+dp8, dp4, dp48, dp48);
		batch.draw(bigUnfull, Gdx.graphics.getWidth() - dp8 - dp48, Gdx.graphics.getHeight() - dp48 - dp8, dp48, dp48);
		if (pixly.frames.size > pixly.layerCount){
			batch.draw(playing ? pauseTexture : playTexture, Gdx.graphics.getWidth() - dp8 - dp48, dp8, dp48, dp48);
		}
		batch.end();

		return;
	}

	boolean showingFrame = showFrame && pixly.frames.size > pixly.layerCount && state >= MINIMIZED;
	// In NORMAL the frame strip hangs below the panel's bottom edge. In smaller states it sits
	// just under the title bar.
	float frameRectY = state == NORMAL ? rect.y : (rect.y + rect.height - Util.dialogTitleBarHeight - dp4);

	// Below NORMAL only the title bar is drawn. It is built by hand from 4-texel pieces of the
	// panel texture at texRegX/texRegY offsets: top corners, top edge, then the bar body.
	if (state >= NORMAL) {
		super.draw(batch, shapeRenderer);
	} else {
		batch.begin();
		batch.draw(tex.getTexture(), rect.x,  rect.y + rect.height - dp8, dp8, dp8, texRegX, texRegY, 4, 4, false, false);
		batch.draw(tex.getTexture(), rect.x + rect.width - dp8,  rect.y + rect.height - dp8, dp8, dp8, texRegX + 12, texRegY, 4, 4, false, false);
		batch.draw(tex.getTexture(), rect.x + dp8,  rect.y + rect.height - dp8, rect.width - dp16, dp8, texRegX + 4, texRegY, 4, 4, false, false);
		batch.draw(tex.getTexture(), rect.x,  rect.y + rect.height - Util.dialogTitleBarHeight + dp4, dp8, Util.dialogTitleBarHeight - dp8 - dp4, texRegX, texRegY + 4, 4, 1, false, false);
		batch.draw(tex.getTexture(), rect.x + rect.width - dp8,  rect.y + rect.height - Util.dialogTitleBarHeight + dp4, dp8, Util.dialogTitleBarHeight - dp8 - dp4, texRegX + 12, texRegY + 4, 4, 1, false, false);
		batch.draw(tex.getTexture(), rect.x + dp8,  rect.y + rect.height - Util.dialogTitleBarHeight + dp4, rect.width - dp16, Util.dialogTitleBarHeight - dp8 - dp4, texRegX + 4, texRegY + 4, 8, 4, false, false);

		// The title is centred vertically in the title bar using half the font's cap height.
		FontUtil.dialogFont.draw(batch, tb.title, rect.x + dp8, rect.y + rect.height - Util.dialogTitleBarHeight * 0.5f + FontUtil.dialogFont.getCapHeight() * 0.5f);
		batch.end();
	}

	if (showingFrame) {
		// The strip is dp4 + dp24 + dp4 tall. Its bottom corners and edges come from the lower
		// rows of the same texture region.
		float startY = frameRectY - (dp4 + dp24 + dp4);
		batch.begin();

		batch.draw(tex.getTexture(), rect.x,  startY, dp8, dp8, texRegX, texRegY + 12, 4, 4, false, false);
		batch.draw(tex.getTexture(), rect.x + rect.width - dp8,  startY, dp8, dp8, texRegX + 12, texRegY + 12, 4, 4, false, false);
		batch.draw(tex.getTexture(), rect.x + dp8,  startY, rect.width - dp16, dp8, texRegX + 4, texRegY + 12, 8, 4, false, false);
		batch.draw(tex.getTexture(), rect.x,  frameRectY + dp8 - dp4 - dp24 - dp4, dp8, dp4 + dp24 + dp4, texRegX, texRegY + 10, 4, 1, false, false);
		batch.draw(tex.getTexture(), rect.x + rect.width - dp8,  frameRectY + dp8 - dp4 - dp24 - dp4, dp8, dp4 + dp24 + dp4, texRegX + 12, texRegY + 10, 4, 1, false, false);
		batch.draw(tex.getTexture(), rect.x + dp8,  frameRectY + dp8 - dp4 - dp24 - dp4, rect.width - dp16, dp4 + dp24 + dp4, texRegX + 4, texRegY + 10, 4, 4, false, false);
		batch.end();
	}

	// Only NORMAL reaches this branch, because FULLSCREEN returned earlier. The artboard and its
	// outline are clipped to the content area, and offsetX and offsetY shift the image from the
	// centre of that area.
	if (state >= NORMAL) {
		ScissorStack.pushScissors(scissors);

		batch.begin();
		if (pixly.frames.size > pixly.layerCount && playing) {
			currentFrame = currentFrame % pixly.getFrameCount();
			Frame frame = pixly.frames.get(currentFrame * pixly.layerCount);
			accm += Math.min((float) frame.duration / 1000, Gdx.graphics.getDeltaTime());
			if (accm * 1000 >= frame.duration) {
				accm -= (float) frame.duration / 1000;
				currentFrame = (currentFrame + 1) % pixly.getFrameCount();
			}
			pixly.drawArtboard(
				currentFrame,
				rect.x + offsetX + (rect.width - pixly.imageWidth * zoomScale) * 0.5f,
				rect.y + offsetY + (rect.height - Util.dialogTitleBarHeight - pixly.imageHeight * zoomScale) * 0.5f,
				pixly.imageWidth * zoomScale,
				pixly.imageHeight * zoomScale,
				false, true, false
			);
		} else {
			pixly.drawArtboard(
				pixly.currentFrame,
				rect.x + offsetX + (rect.width - pixly.imageWidth * zoomScale) * 0.5f,
				rect.y + offsetY + (rect.height - Util.dialogTitleBarHeight - pixly.imageHeight * zoomScale) * 0.5f,
				pixly.imageWidth * zoomScale,
				pixly.imageHeight * zoomScale,
				false, true, false
			);
		}

	batch.end();
	shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
	shapeRenderer.setColor(0.777f,0.777f, 0.777f, 1);
	// Grey outline around the image bounds, drawn with the same position formula as the artboard.
	shapeRenderer.rect(rect.x + offsetX + (rect.width - pixly.imageWidth * zoomScale) * 0.5f,
	rect.y + offsetY + (rect.height - Util.dialogTitleBarHeight - pixly.imageHeight * zoomScale) * 0.5f,
	pixly.imageWidth * zoomScale,
	pixly.imageHeight * zoomScale);
	shapeRenderer.end();
	ScissorStack.popScissors();

	batch.begin();
	FontUtil.small24pt.setColor(Color.BLACK);
	// Zoom text sits at the top-left of the content area, just below the title bar.
	FontUtil.small24pt.draw(batch, zoomIndicator, rect.x + dp4, rect.y + rect.height - Util.dialogTitleBarHeight - dp8);
	} else {
		batch.begin();
	}
	// Visibility is decided here and used by the next touch events, so these buttons only respond
	// after a draw has run.
	if (pixly.frames.size > pixly.layerCount && state >= NORMAL) {
		pause.visible = playing;
		play.visible = !pause.visible;
	} else {
		pause.visible = play.visible = false;
	}

	if (showingFrame) {
		// Shows the editor's selected frame, 1-based, over the total frame count, which is
		// frames.size divided by layerCount because each frame has layerCount entries.
		String frame = "帧" + (pixly.currentFrame + 1) + "/" + pixly.frames.size / pixly.layerCount;
		FontUtil.tmpGlyphs.setText(FontUtil.small24pt, frame);
		FontUtil.small24pt.draw(batch, FontUtil.tmpGlyphs, rect.x + (rect.width - FontUtil.tmpGlyphs.width) * 0.5f,  frameRectY - dp20 + FontUtil.tmpGlyphs.height);
		m_right.visible = m_left.visible = true;
	} else {
		m_right.visible = m_left.visible = false;
	}
	batch.end();

	if (showingFrame && state >= NORMAL) {
		shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
		shapeRenderer.setColor(0.77647f, 0.756862f, 0.819607f, 1);
		shapeRenderer.line(rect.x + 1,  frameRectY - Util.uniLine * 0.5f, rect.x + rect.width - 1,  frameRectY - Util.uniLine * 0.5f);
		shapeRenderer.end();
	}
	// The down button is hidden in MICRO, and in MINIMIZED when there is no frame strip, matching
	// the states the up button can step from.
	down.visible = state >= NORMAL || showingFrame;

	drawChildren(batch, shapeRenderer, Widget.DrawingType.Standalone);
}

/**
 * Clamps the pan so at least s = dp12 of the image stays inside the content area. For example,
 * with a 240-wide panel and a 64-wide image at zoom 2, offsetX stays within ±(120 + 64 - 12) =
 * ±172. Values are then rounded to whole pixels.
 */
public void updateOffsets() {
	calcScissors();
	float s = dp4 + dp8;
	offsetX = Math.max(-rect.width * 0.5f - pixly.imageWidth * 0.5f * zoomScale + s, Math.min( rect.width * 0.5f + pixly.imageWidth * 0.5f * zoomScale - s, offsetX));
	offsetY = Math.max(-(rect.height - Util.dialogTitleBarHeight) * 0.5f - pixly.imageHeight * 0.5f * zoomScale + s, Math.min( (rect.height - Util.dialogTitleBarHeight) * 0.5f + pixly.imageHeight * 0.5f * zoomScale - s, offsetY));
	offsetX = Math.round(offsetX);
	offsetY = Math.round(offsetY);
}

public boolean isShowingFrames() {
	return isShowing() && showFrame && pixly.frames.size > pixly.layerCount && state >= MINIMIZED;
}


@Override public boolean touchDown(int screenX, int screenY, int pointer, int button) {
	if (
		!isShowing()
	) {
		return false;
	}

	// A tap on the shortcut button enters full-screen playback from frame 0. It does not return
	// here; the full-screen branch below then consumes the tap.
	if (pixly.animationEditor.isShowing() && !pixly.animationEditor.isMinimized() && !pixly.mainMenu.visible && state != FULLSCREEN && pixly.frames.size > pixly.layerCount) {
		float x = Gdx.graphics.getWidth() - dp24 - dp8*3 - dp48;
		float y = Gdx.graphics.getHeight() - screenY;
		if (screenX >= x && screenX <= x + dp24 && y >= dp8 && y <= dp8 + dp24) {
			state = FULLSCREEN;
			setPriority(Widget.TOP_PRIORITY);
			playing = true;
			Gdx.graphics.requestRendering();
			currentFrame = 0;
			accm = 0;
		}
	}

	float realY = Gdx.graphics.getHeight() - screenY;

	if (state == FULLSCREEN) {
		// The top-right dp48 + dp8 corner leaves full screen. The bottom strip, up to dp48 + dp16
		// high, splits into zoom-out on the left and zoom-in up to dp96 + dp24.
		if (realY >= (Gdx.graphics.getHeight() - dp8 - dp48) && screenX >= Gdx.graphics.getWidth() - dp48 - dp8) {
			state = NORMAL;
			minus.visible = plus.visible = true;
			setPriority(Widget.MIDDLE_PRIORITY + 10);
			recalcSize();
			Util.preferences.putInteger("prefMiniViewState", Math.max(state, NORMAL));
			Util.preferences.flush();
			return true;
		} else if (realY <= dp48 + dp16) {
			if (screenX < dp8 + dp48 + dp4) {
				updateZoom(-1);
			} else if (screenX < dp96 + dp24) {
				updateZoom(+1);
			}
		}
		return true;
	}

	// Child buttons get the press first, so the areas below only act on touches no child consumed.
	if (multiplexTouchDown(screenX, screenY, pointer, button)) return true;
	boolean showingFrame = showFrame && pixly.frames.size > pixly.layerCount && state >= MINIMIZED;
	float frameRectY = state == NORMAL ? rect.y : (rect.y + rect.height - Util.dialogTitleBarHeight - dp4);
	float frameStartY = frameRectY - (dp4 + dp24 + dp4);
	// When the frame strip shows, the hit area extends dp24 below the panel.
	float frameModalStartY = showingFrame ? rect.y - dp24 : rect.y;

	if (
		screenX >= rect.x && 
		screenX <= rect.x + rect.width && 
		realY >= frameModalStartY &&
		realY <= rect.y + rect.height
	) {
		if (
			realY >= rect.y + rect.height - Util.dialogTitleBarHeight &&
			realY <= rect.y + rect.height
		) {
			movingPointer = pointer;
			movingPointerPos.set(screenX, realY);
			return true;
		} else if (
			state == NORMAL &&
			realY <= rect.y + dp4 + dp24 &&
			realY >= rect.y &&
			screenX >= rect.x + rect.width - dp4 - dp24
		) {
			playing = !playing;
			currentFrame = 0;
			accm = 0;
			Gdx.graphics.requestRendering();
			return true;
		} else if (
			showingFrame &&
			realY <= frameRectY &&
			realY >= frameStartY
		) {
			// Taps on the frame strip outside its arrow buttons are consumed without any action.
			return true;
		} else if (state > MINIMIZED) {
			panningPointer = pointer;
			panningPointerPos.set(screenX, realY);
			return true;
		}
	}


	return false;
}

/**
 * Scales by 2 to the power expo, clamped to 0.125–32, then reclamps the pan for the new size. For
 * example, 1 becomes 2 and shows "200%"; at 0.125 the text is "12%" because of int truncation.
 */
void updateZoom(int expo) {
	zoomScale = Math.max(0.125f, Math.min(32, zoomScale * (float) Math.pow(2, expo)));
	zoomIndicator = (int) (zoomScale * 100) + "%";
	updateOffsets();
}

/**
 * Positive amount zooms out. Fractional amounts truncate to 0, which leaves the zoom unchanged and
 * only reclamps offsets. In small states, scrolling over the title bar is swallowed.
 */
@Override public boolean scrolled(float amountX, float amount) {
	if (state == FULLSCREEN) {
		updateZoom((int) -amount);
		return true;
	}
	// scrolled() gets no position, so the pointer is read from Gdx.input and flipped to y-up
	// coordinates.
	float realY = Gdx.graphics.getHeight() - Gdx.input.getY();
	if (Gdx.input.getX() >= rect.x && Gdx.input.getX() <= rect.x + rect.width) {
		if (state < NORMAL) {
			if (realY >= rect.y + rect.height - Util.dialogTitleBarHeight && realY <= rect.y + rect.height) {
				return true;
			}
		} else if (realY >= rect.y && realY <= rect.y + rect.height) {
			updateZoom((int) -amount);
			return true;
		}
	}
	return false;
}

@Override public boolean touchDragged(int screenX, int screenY, int pointer) {
	if (
		!isShowing()
	) {
		return false;
	}

	// Moves the panel and reclamps it through recalcSize, or pans and reclamps through
	// updateOffsets. It returns false even after handling the drag.
	if (multiplexTouchDragged(screenX, screenY, pointer)) return true;

	float realY = Gdx.graphics.getHeight() - screenY;
	if (pointer == movingPointer) {
		float diffX = screenX - movingPointerPos.x;
		float diffY = realY - movingPointerPos.y;

		movingPointerPos.set(screenX, realY);
		rect.x += diffX;
		rect.y += diffY;
		// Moving the panel by hand clears the layer editor's affectedMiniView flag.
		pixly.layerEditor.affectedMiniView = false;
		recalcSize();
	}

	if (pointer == panningPointer) {
		float diffX = screenX - panningPointerPos.x;
		float diffY = realY - panningPointerPos.y;

		panningPointerPos.set(screenX, realY);
		offsetX += diffX;
		offsetY += diffY;
		updateOffsets();
	}

	return false;
}

@Override public boolean touchUp(int screenX, int screenY, int pointer, int button) {
	if (
		!isShowing()
	) {
		return false;
	}

	if (multiplexTouchUp(screenX, screenY, pointer, button)) return true;

	// Ending a title-bar drag saves the clamped position so it persists.
	if (pointer == movingPointer) {
		movingPointer = -1;
		Util.preferences.putFloat("prefMiniViewPosX", rect.x);
		Util.preferences.putFloat("prefMiniViewPosY", rect.y);
		Util.preferences.flush();
		return true;
	}
	if (pointer == panningPointer) {
		panningPointer = -1;
		return true;
	}
	// In full screen every touch release is consumed.
	if (state == FULLSCREEN) {
		return true;
	}
	return false;
}

@Override public boolean keyDown(int keycode) {
	return false;
}

@Override public boolean keyUp(int keycode) {
	return false;
}

public boolean getShowing() {
	return showing;
}

/**
 * Counts as showing only when the raw flag is set and the colour dialog's colorEditing equals -2.
 */
public boolean isShowing() {
	return showing && pixly.colorDialog.colorEditing == -2;
}

/**
 * Recentres the panel vertically and right-aligns it using the sizes of pixly.miniView, then
 * reclamps the position and the pan.
 */
public void setShowing(boolean val) {
	showing = val;
	rect.y = (Gdx.graphics.getHeight() - pixly.miniView.rect.height) * 0.5f;
	rect.x = Gdx.graphics.getWidth() - pixly.miniView.rect.width - Util.dp8;
	recalcSize();
	updateOffsets();
}


}
