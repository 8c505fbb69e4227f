/*
 * Keeps the editor's undo and redo history as a list of Step objects, where position counts the
 * steps now applied and every step from position on can be redone. The register methods build one
 * Step subclass per kind of edit, filling it with what it needs to reverse itself, and pass it to
 * registerStep. registerStep discards the redo tail, trims the oldest steps once the estimated
 * byte total passes the configured capacity, and inserts the new step. undoStep and redoStep
 * finish any pointer still driving a tool, bracket the step's action with the tool's ended and
 * started calls, and move position by one. Snapshot steps exchange a stored pixmap with the live
 * buffer, so one object serves both directions, and the shared tmp pixmap is their scratch space;
 * the class is also a widget drawing the undo and redo buttons.
 */
package com.zalnodor.pixly;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Input.Orientation;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ArrayMap;
import com.zalnodor.pixly.Pixly.PointerStatus;
import com.zalnodor.pixly.Pixly.PointerStatus.ActionStatus;
import com.zalnodor.pixly.ui.Widget;

public class MementoManager extends Widget {

	/**
	 * Scratch pixmap shared by every snapshot step for the three-way exchange between live buffer
	 * and stored pixmap; steps recreate it when its size does not fit the buffer at hand, and
	 * dispose releases it.
	 */
	Pixmap tmp;
	private static final int ONE_MEGABYTE = 1024*1024;
	/**
	 * Running sum of getEstimatedSize over the steps held in the list; registerStep, truncate,
	 * trim, join and undoStep(false) each adjust it as steps enter or leave, and registerStep
	 * compares it against the capacity limit.
	 */
	long sizeTaken = 0;
	/**
	 * Number of steps currently applied, which is also the insertion index for the next step;
	 * steps[0..position) can be undone and steps[position..size) redone.
	 */
	int position;

	Array<Step> steps;

	Pixly pixly;


	
	/**
	 * Takes the button images from the "UI" atlas and sizes both buttons to 48 dp; their screen
	 * position is set later by recalcSize.
	 */
	public MementoManager (Pixly pixly, AssetManager manager) {
		this.pixly = pixly;
		ArrayMap<String, TextureRegion> mainMenuAtlas = pixly.atlases.get("UI");
		undoButton = new Sprite( mainMenuAtlas.get("undov2") );
		redoButton = new Sprite( mainMenuAtlas.get("redov2"));
		undoButton.setSize(Util.dp48, Util.dp48);
		redoButton.setSize(Util.dp48, Util.dp48);

		// Starts with room for 32 steps; the libGDX Array grows past that as needed, so this is
		// only an initial capacity.
		steps = new Array<MementoManager.Step>(32);
		position = 0;
	}

	public Array<Step> getSteps () {
		return steps;
	}
	
	
	/**
	 * Releases every step's resources, empties the history and drops the scratch pixmap, leaving
	 * the manager ready to record from position 0 again.
	 */
	public void dispose () {
		for (Step step : steps)
			step.dispose();
		
		steps.clear();
		position = 0;
		if (tmp != null)
			tmp.dispose();
		tmp = null;
	}
	

	/**
	 * Records the current layer of the current frame before an edit: a full-image pixmap is filled
	 * by pixly.write and kept as the state that undo will put back. The same pixmap is returned to
	 * the caller.
	 */
	public Pixmap registerSnapshot(String name, TextureRegion icon) {
		try {
			SnapshotStep s = new SnapshotStep();
			s.name = name;
			s.icon = icon;
			// Frames are stored flat, frame-major, layerCount entries per frame; with 3 layers,
			// frame 2 layer 1 is entry 2*3+1 = 7.
			s.frame = pixly.frames.get(pixly.currentFrame*pixly.layerCount+pixly.currentLayer);
			s.pixmap = new Pixmap(pixly.imageWidth, pixly.imageHeight, Format.RGBA8888);
			
			pixly.write(s.pixmap);
			
			registerStep(s);

			return s.pixmap;
		}
		catch(Exception e) {
			Gdx.app.error("registerSnapshot", "Fatally failed to register a snapshot. Reason:" + e.toString()+ "-"
											+ e.getMessage()+"\n Action: "+name);
			Util.error("Sorry, an error happened when trying to register '"+name+"'.\n"
					+ "Pixly will try to recover and keep on. It's recomended to save your work and contact the developer. "
					+ "This is what happened: "+e.getMessage());
			
			// On failure the caller still receives a usable pixmap, a 1x1 RGBA one, so its own
			// code can go on without a null check.
			return new Pixmap(1, 1, Format.RGBA8888);
		}
	}
	
	public void registerFrameTime(Frame frame, int oldTime , int newTime) {
		FrameTimeStep s = new FrameTimeStep();
		s.name = "设置帧持续时间";
		s.frame = frame;
		s.oldTime = oldTime;
		s.newTime =  newTime;
		registerStep(s);
	}
	
	/**
	 * oldTimes holds one duration per entry of pixly.frames, in the same order, so undo can give
	 * each entry back its own value while redo sets all to newTime.
	 */
	public void registerAnimationTime(int oldTimes[] , int newTime) {
		AnimationTimeStep s = new AnimationTimeStep();
		s.name = "设置动画持续时间";
		s.oldTimes = oldTimes;
		s.newTime =  newTime;
		registerStep(s);
	}
	
	/**
	 * frames must hold the layerCount Frame objects that made up the removed frame, in layer
	 * order, so undo can put them back as one block at index*layerCount.
	 */
	public void registerFrameRemove (int index, Frame[] frames) {
		FrameRemoveStep s = new FrameRemoveStep();
		s.name = "删除帧";
		s.icon = pixly.atlases.get("MainMenu").get("clear");
		s.index = index;
		s.frames = frames;
		registerStep(s);
	}
	
	/**
	 * frames holds the removed layer's Frame for each animation frame, one per frame in frame
	 * order; index is the layer slot inside every frame's block.
	 */
	public void registerLayerRemove (Frame[] frames, int index) {
		LayerRemoveStep s = new LayerRemoveStep();
		s.name = "删除图层";
		s.icon = pixly.atlases.get("MainMenu").get("clear");
		s.index = index;
		s.frames = frames;
		registerStep(s);
	}

	/**
	 * layers holds one Frame per layer of the new animation frame; redo inserts them as one block
	 * at index*layerCount.
	 */
	public void registerFrameInsert(int index, Frame[] layers) {
		FrameInsertStep s  = new FrameInsertStep();
		s.name = "新建帧";
		s.icon = pixly.atlases.get("MainMenu").get("new");
		s.index = index;
		s.layers = layers;
		registerStep(s);
	}
	/**
	 * layers holds the new layer's Frame for each animation frame, in frame order, to be placed at
	 * slot index inside every block.
	 */
	public void registerLayerInsert(int index, Frame[] layers) {
		LayerInsertStep s  = new LayerInsertStep();
		s.name = "新建图层";
		s.icon = pixly.atlases.get("MainMenu").get("new");
		s.index = index;
		s.layers = layers;
		registerStep(s);
	}

	/**
	 * from and to are animation frame indices, not flat indices; the step moves whole blocks of
	 * layerCount entries.
	 */
	public void registerFrameMove(int from, int to) {
		FrameMoveStep s = new FrameMoveStep();
		s.name = "移动帧";
		s.icon = pixly.atlases.get("MainMenu").get("resize");
		s.from = from;
		s.to = to;
		registerStep(s);
	}

	/**
	 * Moves one layer inside the single animation frame given by frame; other frames keep their
	 * layer order.
	 */
	public void registerLayerMove(int frame, int from, int to) {
		LayerMoveStep s = new LayerMoveStep();
		s.name = "Layer move";
		s.icon = pixly.atlases.get("MainMenu").get("resize");
		s.from = from;
		s.to = to;
		s.frame = frame;
		registerStep(s);
	}

	/**
	 * snapshots holds one pixmap per animation frame for the layer below currentLayer, and
	 * removedLayers the Frames taken out, so undo can swap the pixmaps back and reinsert the
	 * layers.
	 */
	public void registerLayerMerge(int currentLayer, Frame[] removedLayers, Pixmap[] snapshots) {
		LayerMergeStep s = new LayerMergeStep();
		s.name = "Layer merge";
		s.currentLayer = currentLayer;
		s.removedLayers = removedLayers;
		s.snapshots = snapshots;
		registerStep(s);
	}
	
	/**
	 * snapshots must hold one pixmap per entry of pixly.frames in the same order, because the step
	 * swaps them by index.
	 */
	public void registerWrap (Pixmap[] snapshots) {
		CanvasWrapStep s = new CanvasWrapStep();
		s.name = "Canvas Wrap";
		s.pixmaps = snapshots;
		registerStep(s);
	}

	/**
	 * Stores one pixmap per entry of pixly.frames for the other size, both canvas sizes, and the
	 * left/top offset used to shift the camera when the size changes.
	 */
	public void registerResize(Pixmap[] snapshots, int left, int top, int oW, int oH, int nW, int nH) {
		CanvasResizeStep s = new CanvasResizeStep();
		s.icon = pixly.atlases.get("MainMenu").get("resize");
		s.name = "画布调整大小";
		s.pixmaps = snapshots;
		s.left = left;
		s.top = top;
		s.oldHeight = oH;
		s.oldWidth = oW;
		s.newWidth = nW;
		s.newHeight = nH;
		registerStep(s);		
	}

	/**
	 * Copies the back buffer of every entry in pixly.frames, all layers of all frames, so a change
	 * touching the whole document can be undone; index i in pixmaps matches entry i of
	 * pixly.frames.
	 */
	public void registerGlobalSnapshot(String name, TextureRegion icon) {
		GlobalSnapshotStep s = new GlobalSnapshotStep();
		s.name = name;
		s.icon = icon;
		s.pixmaps = new Pixmap[pixly.frames.size];

		for (int i = 0; i < pixly.frames.size; i++) {
			Frame frame = pixly.frames.get(i);
			s.pixmaps[i] = new Pixmap(frame.backBuffer.getWidth(), frame.backBuffer.getHeight(),
					frame.backBuffer.getFormat());
			s.pixmaps[i].drawPixmap(frame.backBuffer, 0, 0);
		}
		registerStep(s);
	}

	/**
	 * Needs no pixel data, since undo and redo only switch the transparency flag.
	 */
	public void registerEnableTransparency() {
		EnableTransparencyStep s = new EnableTransparencyStep();
		s.icon = pixly.atlases.get("MainMenu").get("toggleTransparency");
		s.name = "启用透明画板";
		registerStep(s);
	}

	/**
	 * list gives indices into pixly.frames; each listed frame's back buffer is copied so undo can
	 * restore the pixels changed when transparency was removed.
	 */
	public void registerDisableTransparency(int[] list) {
		DisableTransparencyStep s = new DisableTransparencyStep();
		s.name = "禁用透明度";
		s.icon = pixly.atlases.get("MainMenu").get("toggleTransparency");
		s.frames = new Frame[list.length];
		s.pixmaps = new Pixmap[list.length];

		for( int i = 0; i < s.frames.length; i++) {
			s.frames[i] = pixly.frames.get(list[i]);
			s.pixmaps[i] = new Pixmap(s.frames[i].backBuffer.getWidth(),s.frames[i].backBuffer.getHeight(),
									  s.frames[i].backBuffer.getFormat() );
			s.pixmaps[i].drawPixmap(s.frames[i].backBuffer, 0, 0);
		}
		registerStep(s);
	}

	/**
	 * Variant with no saved pixels: the step holds empty arrays, so undo and redo only switch the
	 * transparency flag.
	 */
	public void registerDisableTransparency() {
		DisableTransparencyStep s = new DisableTransparencyStep();
		s.icon = pixly.atlases.get("MainMenu").get("toggleTransparency");
		s.name = "禁用透明度";
		s.frames = new Frame[0];
		s.pixmaps = new Pixmap[0];
		registerStep(s);
	}

	/**
	 * Unlike the other registerSnapshot, the caller supplies the earlier pixels; they are copied
	 * into a new pixmap, so the caller keeps ownership of snapshot.
	 */
	public void registerSnapshot(String name, TextureRegion icon, Pixmap snapshot, Frame frame) {
		SnapshotStep s = new SnapshotStep();
		s.name = name;
		s.icon = icon;
		s.frame = frame;
		s.pixmap = new Pixmap(snapshot.getWidth(), snapshot.getHeight(), snapshot.getFormat());
		s.pixmap.drawPixmap(snapshot, 0, 0);
		registerStep(s);
	}
	
	/**
	 * The step copies the selection's mask at construction, so later changes to the mask do not
	 * alter what undo puts back.
	 */
	public void registerSelectionSnapshot(String name, TextureRegion icon, ImageBlob mask) {
		SelectionSnapshotStep s = new SelectionSnapshotStep(name, mask);
		s.icon = icon;
		registerStep(s);
	}

	/**
	 * Gives the newest applied step a new name by wrapping it alone in a MultiStep with its
	 * current icon; at least one step must be applied, since it reads steps[position-1].
	 */
	public void renameLast(String name) {
		join(name, 1, steps.get(position-1).icon);
	}

	/**
	 * Folds the newest amount applied steps into one MultiStep named name. Example: position 5,
	 * amount 3 gives a lower bound of 2, and steps 4, 3, 2 are gathered newest first into a
	 * 3-element array; an amount larger than position takes every applied step.
	 */
	public void join(String name, int amount, TextureRegion icon) {
		truncate();
		int sm = position;;
		int granularSize = 0;
		amount = Math.max(0,  sm-amount);
		Step[] listS = new Step[position-amount];
		int j = 0;
		// Walking down from the newest fills listS newest first, which MultiStep relies on: its
		// undo runs forward and its redo backward.
		for (int i = sm-1; i >= amount; i--) {
			listS[j] = steps.get(i);
			granularSize += listS[j].getEstimatedSize();
			j++;
		}
		
		position = amount;
		MultiStep s = new MultiStep(name, listS);
		s.icon = icon;
		// The gathered steps are cut from the list without being disposed, because the MultiStep
		// now owns them and will dispose them itself.
		steps.truncate(position);
		// Their sizes are subtracted here because registerStep adds the MultiStep's size, which
		// already includes them; without this they would be counted twice.
		sizeTaken-=granularSize;
		registerStep(s);	
	}
	
	/**
	 * Drops every redoable step, the ones at position and above, disposing each and lowering
	 * sizeTaken, so that a new step cannot be followed by a stale redo branch.
	 */
	public void truncate () {
		if (steps.size <= position)
			return;
		
		// The backing array slot is cleared as well, so no reference to a disposed step stays in
		// the array beyond size.
		for (int i = position; i < steps.size; i++) {
			Step step = steps.get(i);
			sizeTaken-= step.getEstimatedSize();
			step.dispose();
			((Object[]) steps.items)[i] = null;
		}
		// size is set directly after the slots were cleared by hand, which leaves the array's
		// length consistent with position.
		steps.size = position;

	}

	/**
	 * Adds step as the newest applied step. Any redo tail is discarded first, then the oldest
	 * steps are trimmed if the total would reach the limit, and only then is the step inserted and
	 * counted.
	 */
	public void registerStep(Step step) {
		if (position < steps.size) {
			truncate();
		}

		long newSize = step.getEstimatedSize();
		// historyCapacity is in megabytes, so a capacity of 64 gives 64*1048576 = 67,108,864
		// bytes; a capacity of -1 turns the limit off.
		int maxSize = ONE_MEGABYTE * pixly.settings.historyCapacity;
		if (pixly.settings.historyCapacity != -1 && sizeTaken + newSize >= maxSize) {
			Gdx.app.log("MementoManager", "历史记录太长了,删除一些记录中的步骤.");
			// Trims the oldest steps in growing batches of 1, 2, 4 and so on up to 512, stopping
			// as soon as the new step fits; after the ten rounds the step is inserted even if the
			// total is still over the limit.
			for (int i = 0; i < 10; i++) {
				if (sizeTaken + newSize < maxSize)
					break;
				trim((int) Math.pow(2, i));
			}
		}

		// The post-increment puts the step at the old position and then counts it as applied.
		steps.insert(position++, step);

		sizeTaken += newSize;
		pixly.history.calculateScrollLength();
		Gdx.app.log("MementoManager", "Step registered. Current size taken: " + sizeTaken);

	}

	public int getPosition() {
		return position;
	}

	/**
	 * Undoes or redoes one step at a time until position equals targetPosition, counting the net
	 * move in director, then shows one toast for the whole move. targetPosition must lie between 0
	 * and steps.size.
	 */
	public void rollToPosition(int targetPosition) {
		if (position == targetPosition)
			return;

		int director = 0;
		while (position < targetPosition) {
			redoStep();
			director++;
		}

		while (position > targetPosition) {
			undoStep();
			director--;
		}

		// Positive director means steps were redone, negative means undone; an "s" suffix is added
		// to the message when more than one step moved.
		boolean isPlural = false;
		if (Math.abs(director) > 1)
			isPlural = true;
		if (director > 0) {
			String t = "恢复撤销 " + director + " 步" + ((isPlural) ? "s" : "");
			pixly.basicToast.show(t, 1.25f);
		}
		if (director < 0) {
			String t = "撤销 " + Math.abs(director) + " 步" + ((isPlural) ? "s" : "");
			pixly.basicToast.show(t, 1.25f);
		}
	}

	/**
	 * Undo is offered when a step is applied or when the current tool reports it has something of
	 * its own to undo, which undoStep hands to the tool first.
	 */
	public boolean canUndo() {
		return position > 0 || pixly.tools[pixly.currentTool.ordinal()].allowUndo();
	}

	public boolean canRedo() {
		return position < steps.size;
	}

	/**
	 * Reapplies the step at position. A pointer still using a tool is released at its last
	 * position and set idle first, so a half-finished stroke is closed before the canvas changes
	 * underneath it.
	 */
	public void redoStep() {
		if (!canRedo())
			return;

		PointerStatus status = null;
		for (int i = 0; i < pixly.pointers.size; i++) {
			PointerStatus iS = pixly.pointers.get(i);
			if (iS.status != ActionStatus.Tool)
				continue;
			status = iS;
			break;
		}
		if (status != null) {
			pixly.releaseTool(status.lastPos.x, status.lastPos.y);
			status.status = ActionStatus.Idle;
		}

		// The tool is told it ended before the step runs and started again after, so it can reset
		// whatever state depends on the current frame or pixels.
		pixly.tools[pixly.currentTool.ordinal()].ended();
		// position is advanced before redoAction runs, so if the action throws, the step still
		// counts as redone and the error is only reported.
		Step s = steps.get(position++);
		try {
			s.redoAction();
			pixly.basicToast.show("恢复撤销 '" + s.name + "'", 1.25f);
		} catch (Exception e) {
			Util.error("Sorry, an error happened when trying to redo '" + s.name + "'.\n"
					+ "Pixly will try to recover and keep on. "
					+ "It's recomended to save your work and contact the developer. " + "This is what happened: "
					+ e.getMessage());
			Gdx.app.error("Redo gone wrong with '" + s.name + "'", e.toString() + "-" + e.getMessage());
		}

		pixly.tools[pixly.currentTool.ordinal()].started();
		pixly.history.calculateScrollLength();

	}

	/**
	 * Reverses the newest applied step and keeps it for redo.
	 */
	public void undoStep() {

		// The current tool gets the first chance: when its undo returns true, the history is left
		// untouched.
		if (pixly.tools[pixly.currentTool.ordinal()].undo())
			return;

		if (position <= 0) {
			return;
		}

		PointerStatus status = null;
		for (int i = 0; i < pixly.pointers.size; i++) {
			PointerStatus iS = pixly.pointers.get(i);
			if (iS.status != ActionStatus.Tool)
				continue;
			status = iS;
			break;
		}

		if (status != null) {
			pixly.releaseTool(status.lastPos.x, status.lastPos.y);
			status.status = ActionStatus.Idle;
		}

		pixly.tools[pixly.currentTool.ordinal()].ended();
		// Pre-decrement selects the newest applied step, index position-1, and makes it the first
		// redoable one.
		Step s = steps.get(--position);

		try {
			// true asks the step to save the current state before restoring, so the same step can
			// redo afterwards.
			s.undoAction(true);
			pixly.basicToast.show("撤销 '" + s.name + "'", 1.25f);
		} catch (Exception e) {
			Util.error("Sorry, an error happened when trying to undo '" + s.name + "'.\n"
					+ "Pixly will try to recover and keep on. "
					+ "It's recomended to save your work and contact the developer. " + "\n"
					+ "This is what happened: ");
			Gdx.app.error("Undo gone wrong with '" + s.name + "'", e.toString() + "-" + e.getMessage());
		}
		pixly.tools[pixly.currentTool.ordinal()].started();
		pixly.history.calculateScrollLength();

	}

	/**
	 * With backup false, the newest step is reverted without saving the current state and is then
	 * removed from the history and disposed, so it cannot be redone; the tool is not consulted and
	 * no toast is shown.
	 */
	public void undoStep(boolean backup) {

		if (backup) {
			undoStep();
			return;
		}

		if (position <= 0)
			return;

		// If undoAction throws, position has already moved down but the step stays in the list,
		// now on the redo side.
		Step s = steps.get(--position);
		try {
			s.undoAction(false);
			sizeTaken -= s.getEstimatedSize();
			s.dispose();
			steps.removeIndex(position);
		} catch (Exception e) {
			Gdx.app.error("Undo gone wrong with '" + s.name + "'", e.toString() + "-" + e.getMessage());
		}
		pixly.history.calculateScrollLength();
	}


	Sprite undoButton;
	Sprite redoButton;
	/**
	 * Top edge of the undo button on screen, updated by recalcSize.
	 */
	private float top = 0;

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	/**
	 * Keys are ignored while a workspace is open. Ctrl+Z undoes and Ctrl+Shift+Z redoes; only the
	 * left Control and left Shift keys are checked.
	 */
	@Override
	public boolean keyDown(int keycode) {
		if (pixly.currentWorkspace != null)
			return false;

		switch (keycode) {
		// control-z
		case Keys.Z:
			if (Gdx.input.isKeyPressed(Keys.CONTROL_LEFT)) {
				if (Gdx.input.isKeyPressed(Keys.SHIFT_LEFT)) {
					redoStep();
					return true;
				}

				undoStep();
				return true;
			}
			break;

		}
		return false;

	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	/**
	 * Taps land on the buttons only while no workspace is open; the tap is consumed only when it
	 * hits one of them.
	 */
	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		if (pixly.currentWorkspace != null)
			return false;

		// Touch input counts y from the top of the screen, while sprite positions count from the
		// bottom, so y is flipped before testing the buttons.
		y = Gdx.graphics.getHeight() - y;
		if (Util.spriteContains(undoButton, x, y)) {
			undoStep();
			return true;
		} else if (Util.spriteContains(redoButton, x, y)) {
			redoStep();
			return true;
		}

		return false;
	}

	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		return false;
	}

	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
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
	public DrawingType getDrawingType() {
		return DrawingType.Sprites;
	}

	@Override
	public void draw(SpriteBatch batch, ShapeRenderer sr) {
		// The buttons are drawn only with no workspace open and the color dialog's colorEditing at
		// -2; an unavailable action is drawn at half brightness.
		if (pixly.currentWorkspace == null &&  pixly.colorDialog.colorEditing == -2) {
			if (canUndo()) {
				undoButton.setColor(1.0f, 1.0f, 1.0f, 1.0f);
			} else {
				undoButton.setColor(0.5f, 0.5f, 0.5f, 1.0f);
			}
			undoButton.draw(batch);

			if (canRedo()) {
				redoButton.setColor(1.0f, 1.0f, 1.0f, 1.0f);
			} else {
				redoButton.setColor(0.5f, 0.5f, 0.5f, 1.0f);
			}
			redoButton.draw(batch);
		}
	}

	public float getTop() {
		return top;
	}

	/**
	 * In any orientation but landscape the buttons sit at the bottom right, redo outermost, and
	 * are lifted to dp16+dp48 when the toolbar is shown; in landscape they sit at the bottom left.
	 */
	@Override
	public void recalcSize() {
		if (Util.getCurrentDeviceOrientation() != Orientation.Landscape) {

			if (!pixly.toolbar.shown) {
				undoButton.setPosition(Gdx.graphics.getWidth() - (Util.dp8 + Util.dp48) * 2,  Util.dp8);
				redoButton.setPosition(Gdx.graphics.getWidth() - Util.dp8 - Util.dp48,  Util.dp8);
			} else {
				undoButton.setPosition(Gdx.graphics.getWidth() - (Util.dp8 + Util.dp48) * 2, Util.dp16 + Util.dp48);
				redoButton.setPosition(Gdx.graphics.getWidth() - Util.dp8 - Util.dp48, Util.dp16 + Util.dp48);
			}

		} else {

			undoButton.setPosition(Util.dp8, Util.dp8);
			redoButton.setPosition(Util.dp8 * 2 + Util.dp48, Util.dp8);
		}

		// top is computed before pixly.zpb.recalcSize() runs, so the value returned by getTop
		// matches the new layout by then.
		top = undoButton.getHeight()+undoButton.getY();
		pixly.zpb.recalcSize();
		super.recalcSize();
	}

	/**
	 * Removes up to amount of the oldest steps, disposing each, shifting the rest to the front and
	 * lowering position by the same count.
	 */
	public void trim(int amount) {
		long oldTaken = sizeTaken;
		int sm = steps.size;
		position = Math.max(position, 0);

		// Only applied steps can be trimmed, since amount is capped by position as well as size.
		// Example: size 8, position 5, amount 16 gives amount 5, newSize 3 and position 0.
		amount = Math.min(Math.min(amount, sm), position);
		int newSize = sm - amount;
		if (amount <= 0)
			return;

		for (int i = 0; i < amount; i++) {
			Step s = steps.get(i);
			sizeTaken -= s.getEstimatedSize();
			s.dispose();
		}

		// Moves the surviving steps down by amount so their order is kept; the truncate that
		// follows cuts the duplicated tail.
		for (int i = amount, j = 0; i < sm; i++, j++) {
			steps.set(j, steps.get(i));
		}
		steps.truncate(newSize);

		position -= amount;
		pixly.history.calculateScrollLength();
		Gdx.app.log("MementoManager", "Freed: " + (oldTaken - sizeTaken));
	}

	/**
	 * Holds one layer's pixels on the side of the change that is not on screen; each undo or redo
	 * exchanges them with the frame's back buffer, so the pixmap flips between the before and
	 * after states.
	 */
	public class SnapshotStep extends Step {

		public void dispose() {
			frame = null;
			if (pixmap != null)
				pixmap.dispose();
			pixmap = null;
		};

		public Frame frame;

		public Pixmap pixmap;

		/**
		 * Only the frame this snapshot belongs to can be read from it.
		 */
		@Override
		public boolean canGetPixel(Frame frame) {
			return frame == this.frame;
		}

		/**
		 * Returns the stored pixel, not the live one, so it gives the state on the other side of
		 * this step.
		 */
		@Override
		public int getPixel(Frame frame, int x, int y) {
			return pixmap.getPixel(x, y);
		}

		/**
		 * The frame's own estimated size is added to the pixmap's, so the Frame held by the step
		 * is counted too.
		 */
		@Override
		public long getEstimatedSize() {
			return Util.getPixmapSizeInBytes(pixmap) + frame.getEstimatedSizeInBytes();
		}

		/**
		 * Three-way exchange through tmp: current pixels go to tmp, the stored pixels go live, and
		 * tmp's copy becomes the stored state for the next undo.
		 */
		@Override
		public void redoAction() {
			// tmp is recreated only when its width or height differ from this frame's buffer, so
			// repeated steps on a canvas of one size reuse it.
			if (tmp == null || tmp.getWidth() != frame.backBuffer.getWidth()
					|| tmp.getHeight() != frame.backBuffer.getHeight()) {
				if (tmp != null)
					tmp.dispose();
				tmp = new Pixmap(frame.backBuffer.getWidth(), frame.backBuffer.getHeight(), frame.backBuffer.getFormat());
			}

			tmp.drawPixmap(frame.backBuffer, 0, 0);
			frame.backBuffer.drawPixmap(pixmap, 0, 0);
			pixly.uploadFrameToFrameSheet(frame);
			// After the upload, the editor switches to the changed frame so the user sees the
			// change.
			pixly.switchFrame(frame);
			// This last copy has to come after the restore; doing it earlier would overwrite the
			// pixels about to be restored.
			pixmap.drawPixmap(tmp, 0, 0);
		}

		/**
		 * With keepPixmap false the stored pixels are written back without saving the current
		 * ones, which is enough when the step is about to be discarded, as in undoStep(false).
		 */
		@Override
		public void undoAction(boolean keepPixmap) {
			if (keepPixmap) {
				if (tmp == null || tmp.getWidth() != frame.backBuffer.getWidth()
						|| tmp.getHeight() != frame.backBuffer.getHeight()) {
					if (tmp != null)
						tmp.dispose();
					tmp = new Pixmap(frame.backBuffer.getWidth(), frame.backBuffer.getHeight(),
							frame.backBuffer.getFormat());
				}
				tmp.drawPixmap(frame.backBuffer, 0, 0);
			}

			frame.backBuffer.drawPixmap(pixmap, 0, 0);
			pixly.uploadFrameToFrameSheet(frame);
			pixly.switchFrame(frame);
			if (keepPixmap)
				pixmap.drawPixmap(tmp, 0, 0);
		}

	}

	/**
	 * Saves a copy of the selection mask and exchanges it with the selection's framebuffer
	 * contents on undo and redo.
	 */
	public class SelectionSnapshotStep extends Step {

		public ImageBlob selection;
		public Pixmap pixmap;

		/**
		 * The mask is copied, so the step keeps its own pixels regardless of later changes to the
		 * selection.
		 */
		public SelectionSnapshotStep(String name, ImageBlob selection) {
			this.selection = selection;
			this.name = name;
			Pixmap mask = selection.getMask();
			pixmap = new Pixmap(mask.getWidth(), mask.getHeight(), mask.getFormat());
			pixmap.drawPixmap(mask, 0, 0);
		}

		@Override
		public void dispose() {
			if (pixmap != null)
				pixmap.dispose();

			pixmap = null;
		}

		@Override
		public void redoAction() {
			undoAction(true);
		}

		/**
		 * Redo calls this too, since exchanging the two states is the same operation in both
		 * directions.
		 */
		@Override
		public void undoAction(boolean keepPixmap) {
			if (keepPixmap) {
				if (tmp != null
						&& (tmp.getWidth() != selection.lastSetWidth || tmp.getHeight() != selection.lastSetHeight)) {
					tmp.dispose();
					tmp = null;
				}
				if (tmp == null) {
					tmp = new Pixmap(selection.lastSetWidth, selection.lastSetHeight, Pixmap.Format.RGBA8888);
				}

				selection.buffer.begin();
				// Pack alignment 1 makes glReadPixels write rows with no padding, matching the
				// tightly packed RGBA8888 layout of tmp's pixel buffer.
				Gdx.gl.glPixelStorei(GL20.GL_PACK_ALIGNMENT, 1);
				Gdx.gl.glReadPixels(0, 0, tmp.getWidth(), tmp.getHeight(), tmp.getGLFormat(), tmp.getGLType(),
						tmp.getPixels());
				selection.buffer.end();

			}

			// The stored mask is uploaded into the framebuffer's color texture, and setDirty marks
			// the selection as changed.
			selection.buffer.getColorBufferTexture().draw(pixmap, 0, 0);
			selection.setDirty();

			if (keepPixmap)
				pixmap.drawPixmap(tmp, 0, 0);
		}

		@Override
		public long getEstimatedSize() {
			return Util.getPixmapSizeInBytes(pixmap) + selection.getEstimatedSizeInBytes();
		}

	}

	/**
	 * Snapshot of every entry in pixly.frames, all layers of all frames, exchanged one by one
	 * through tmp.
	 */
	public class GlobalSnapshotStep extends Step {
		/**
		 * One pixmap per entry of pixly.frames at registration time; the frame list must keep that
		 * order and count for the index match to hold.
		 */
		public Pixmap[] pixmaps;

		public GlobalSnapshotStep() {

		}

		@Override
		public void dispose() {
			for (int i = 0; i < pixmaps.length; i++) {
				pixmaps[i].dispose();
			}

			pixmaps = null;
		}

		@Override
		public void redoAction() {
			for (int i = 0; i < pixly.frames.size; i++) {
				Frame frame = pixly.frames.get(i);
				if (tmp == null || tmp.getWidth() != frame.backBuffer.getWidth()
						|| tmp.getHeight() != frame.backBuffer.getHeight()) {
					if (tmp != null)
						tmp.dispose();
					tmp = new Pixmap(frame.backBuffer.getWidth(), frame.backBuffer.getHeight(), frame.backBuffer.getFormat());
				}

				tmp.drawPixmap(frame.backBuffer, 0, 0);
				frame.backBuffer.drawPixmap(pixmaps[i], 0, 0);
				pixly.uploadFrameToFrameSheet(frame);
				pixmaps[i].drawPixmap(tmp, 0, 0);
			}
			// After all buffers are exchanged, the current back buffer is reloaded into the
			// working canvas.
			pixly.read(pixly.getBackBuffer());
		}

		@Override
		public void undoAction(boolean keepSnapshot) {
			for (int i = 0; i < pixly.frames.size; i++) {
				Frame frame = pixly.frames.get(i);

				if (keepSnapshot) {
					if (tmp == null || tmp.getWidth() != frame.backBuffer.getWidth()
							|| tmp.getHeight() != frame.backBuffer.getHeight()) {
						if (tmp != null)
							tmp.dispose();
						tmp = new Pixmap(frame.backBuffer.getWidth(), frame.backBuffer.getHeight(),
								frame.backBuffer.getFormat());
					}
					tmp.drawPixmap(frame.backBuffer, 0, 0);
				}

				frame.backBuffer.drawPixmap(pixmaps[i], 0, 0);
				pixly.uploadFrameToFrameSheet(frame);
				if (keepSnapshot)
					pixmaps[i].drawPixmap(tmp, 0, 0);
			}
			pixly.read(pixly.getBackBuffer());
		}

		@Override
		public long getEstimatedSize() {
			int s = 0;
			for (Pixmap p : pixmaps) {
				s += Util.getPixmapSizeInBytes(p);
			}
			return s;
		}
	}

	/**
	 * Keeps a single frame's duration before and after the change.
	 */
	public class FrameTimeStep extends Step {

		Frame frame;
		int oldTime, newTime;

		@Override
		public void redoAction() {
			frame.duration = newTime;
		}

		@Override
		public void undoAction(boolean backup) {
			frame.duration = oldTime;
		}

		/**
		 * Eight bytes cover the two stored ints, on top of the frame's own size.
		 */
		@Override
		public long getEstimatedSize() {
			return (frame.getEstimatedSizeInBytes() + 8);
		}

		@Override
		public void dispose() {

		}

	}
	
	/**
	 * Resets every entry of pixly.frames to newTime on redo and to its own old value on undo.
	 */
	public class AnimationTimeStep extends Step {

		int []oldTimes;
		int newTime;

		@Override
		public void dispose() {
			oldTimes = null;			
		}

		@Override
		public void redoAction() {
			for(int i = 0; i < pixly.frames.size; i++) {
				pixly.frames.get(i).duration = newTime;
			}
		}

		@Override
		public void undoAction(boolean backup) {
			for(int i = 0; i < pixly.frames.size; i++) {
				pixly.frames.get(i).duration = oldTimes[i];
			}
		}

		@Override
		public long getEstimatedSize() {
			// Four bytes per saved duration plus four for newTime.
			return (oldTimes.length*4 + 4);
		}
		
	}

	/**
	 * Removes or reinserts one animation frame, a block of layerCount Frame entries starting at
	 * index*layerCount.
	 */
	public class FrameRemoveStep extends Step {

		Frame[] frames;
		int index;

		@Override
		public void redoAction() {
			pixly.frames.removeRange(index * pixly.layerCount, pixly.layerCount);
			// The current frame is clamped into the shorter list. Example: removing frame 3 of 4
			// leaves 3 frames, so currentFrame becomes min(2, 3) = 2.
			pixly.currentFrame = Math.max(0, Math.min(pixly.getFrameCount() - 1, index));

			pixly.updateFrameSheetRegions();
			pixly.uploadFramesToFrameSheet();
			pixly.read(pixly.getBackBuffer());
			pixly.animationEditor.updateFrameCountText();
			pixly.animationEditor.calculateScrollLength();
			pixly.layerEditor.updateLayerCountText();
			pixly.layerEditor.calculateScrollLength();
		}

		@Override
		public void undoAction(boolean backup) {
			// The same Frame objects go back at their old flat offset, so no pixel copy is needed.
			pixly.frames.insert(index*pixly.layerCount, frames);
			pixly.updateFrameSheetRegions();
			pixly.uploadFramesToFrameSheet();
			pixly.animationEditor.updateFrameCountText();
			pixly.animationEditor.calculateScrollLength();
			pixly.layerEditor.updateLayerCountText();
			pixly.layerEditor.calculateScrollLength();
			pixly.switchFrame(frames[0]);
		}

		@Override
		public long getEstimatedSize() {
			int s = 4;
			for (Frame frame : frames) {
				s += frame.getEstimatedSizeInBytes();
			}
			return s;
		}

		@Override
		public void dispose() {

		}

	}

	/**
	 * Inserts or removes the block of layerCount Frames for a new animation frame at
	 * index*layerCount.
	 */
	public class FrameInsertStep extends Step {

		Frame[] layers;
		int index;

		/**
		 * Only Frames no longer in pixly.frames, compared by identity, are disposed; ones still
		 * part of the document stay alive.
		 */
		@Override
		public void dispose() {
			for (int i = 0; i < layers.length; i++) {
				if (!pixly.frames.contains(layers[i], true))
					layers[i].dispose();
			}
		}

		@Override
		public void redoAction() {
			pixly.frames.insert(index*pixly.layerCount, layers);
			pixly.updateFrameSheetRegions();
			pixly.uploadFramesToFrameSheet();
			pixly.animationEditor.updateFrameCountText();
			pixly.animationEditor.calculateScrollLength();
			pixly.layerEditor.updateLayerCountText();
			pixly.layerEditor.calculateScrollLength();
			pixly.switchFrame(layers[0]);
		}

		@Override
		public void undoAction(boolean backup) {
			pixly.frames.removeRange(index*pixly.layerCount, pixly.layerCount);
			pixly.currentFrame = Math.max(0, Math.min(pixly.getFrameCount() - 1, index));

			pixly.updateFrameSheetRegions();
			pixly.uploadFramesToFrameSheet();
			pixly.read(pixly.getBackBuffer());
			pixly.animationEditor.updateFrameCountText();
			pixly.animationEditor.calculateScrollLength();
			pixly.layerEditor.updateLayerCountText();
			pixly.layerEditor.calculateScrollLength();
		}

		@Override
		public long getEstimatedSize() {
			int s = 4;
			for (Frame frame : layers) {
				s += frame.getEstimatedSizeInBytes();
			}
			return s;
		}

	}

	/**
	 * Removes or reinserts one layer slot, index, in every animation frame by rebuilding the flat
	 * list block by block.
	 */
	public class LayerRemoveStep extends Step {

		Frame[] frames;
		int index;

		@Override
		public void redoAction() {
			// The current entries are copied out before clear(), because the list is refilled from
			// that copy.
			Frame[] tmp = new Frame[pixly.frames.size]; 
			System.arraycopy(pixly.frames.items, 0, tmp, 0, tmp.length);
			pixly.frames.clear();
			// Each block of layerCount entries is copied without its index entry. Example:
			// layerCount 3, index 1 turns [a0,a1,a2] into [a0,a2]; the guards skip the empty copy
			// when index is the first or last slot.
			for(int i = 0; i < tmp.length; i+=pixly.layerCount) {
				
				if( index!=0) pixly.frames.addAll(tmp, i, index);
				if( index!=pixly.layerCount-1) pixly.frames.addAll(tmp, i+index+1, pixly.layerCount-index-1);
			}
			pixly.layerCount--;
			pixly.currentLayer = Math.max(0, Math.min(pixly.layerCount - 1, pixly.currentLayer));

			pixly.updateFrameSheetRegions();
			pixly.uploadFramesToFrameSheet();
			pixly.read(pixly.getBackBuffer());
			pixly.animationEditor.updateFrameCountText();
			pixly.animationEditor.calculateScrollLength();
			pixly.layerEditor.updateLayerCountText();
			pixly.layerEditor.calculateScrollLength();
		}

		/**
		 * Rebuilds each block with the saved layer put back at slot index; frames[i/layerCount]
		 * picks the Frame for the block's animation frame.
		 */
		@Override
		public void undoAction(boolean backup) {
			Frame[] tmp = new Frame[pixly.frames.size]; 			
			System.arraycopy(pixly.frames.items, 0, tmp, 0, tmp.length);
			pixly.frames.clear();
			// Reserves room for the final size, frame count times one more layer than now.
			pixly.frames.ensureCapacity((tmp.length/pixly.layerCount)*(pixly.layerCount+1));
			for(int i = 0; i < tmp.length; i+=pixly.layerCount) {
				
				if( index!=0) pixly.frames.addAll(tmp, i, index);
				pixly.frames.add(frames[i/pixly.layerCount]);
				pixly.frames.addAll(tmp, i+index, pixly.layerCount-index);
			}
			
			// layerCount is raised only after the loop, because the loop strides through the
			// blocks by the old count.
			pixly.layerCount++;
			pixly.updateFrameSheetRegions();
			pixly.uploadFramesToFrameSheet();
			pixly.read(pixly.getBackBuffer());
			pixly.animationEditor.updateFrameCountText();
			pixly.animationEditor.calculateScrollLength();
			pixly.layerEditor.updateLayerCountText();
			pixly.layerEditor.calculateScrollLength();
		}

		@Override
		public long getEstimatedSize() {
			int s = 4;
			for (Frame frame : frames) {
				s += frame.getEstimatedSizeInBytes();
			}
			return s;
		}

		@Override
		public void dispose() {

		}

	}

	/**
	 * Adds a new layer slot to every animation frame, or removes it, using the same block rebuild
	 * as layer removal.
	 */
	public class LayerInsertStep extends Step {

		Frame[] layers;
		int index;

		@Override
		public void redoAction() {
			Frame[] tmp = new Frame[pixly.frames.size]; 			
			System.arraycopy(pixly.frames.items, 0, tmp, 0, tmp.length);
			pixly.frames.clear();
			pixly.frames.ensureCapacity((tmp.length/pixly.layerCount)*(pixly.layerCount+1));
			for(int i = 0; i < tmp.length; i+=pixly.layerCount) {
				
				if( index!=0) pixly.frames.addAll(tmp, i, index);
				pixly.frames.add(layers[i/pixly.layerCount]);
				pixly.frames.addAll(tmp, i+index, pixly.layerCount-index);

			}
			pixly.layerCount++;

			pixly.updateFrameSheetRegions();
			pixly.uploadFramesToFrameSheet();
			pixly.read(pixly.getBackBuffer());
			pixly.animationEditor.updateFrameCountText();
			pixly.animationEditor.calculateScrollLength();
			pixly.layerEditor.updateLayerCountText();
			pixly.layerEditor.calculateScrollLength();
		}

		@Override
		public void undoAction(boolean backup) {
			// Each added Frame is found by identity and removed at its first match, which removes
			// the slot from every block without index arithmetic.
			for (int i = 0; i < layers.length; i++) {
				Frame la = layers[i];
				for (int j = 0; j < pixly.frames.size; j++) {
					if (la == pixly.frames.get(j)) {
						pixly.frames.removeIndex(j);
						break;
					}
				}
			}
			pixly.layerCount--;
			pixly.currentLayer = Math.max(0, Math.min(pixly.layerCount - 1, pixly.currentLayer));
			pixly.updateFrameSheetRegions();
			pixly.uploadFramesToFrameSheet();
			pixly.read(pixly.getBackBuffer());
			pixly.animationEditor.updateFrameCountText();
			pixly.animationEditor.calculateScrollLength();
			pixly.layerEditor.updateLayerCountText();
			pixly.layerEditor.calculateScrollLength();
		}

		@Override
		public long getEstimatedSize() {
			int s = 4;
			for (Frame frame : layers) {
				s += frame.getEstimatedSizeInBytes();
			}
			return s;
		}

		@Override
		public void dispose() {

		}

	}

	/**
	 * Switches transparency on for redo and off for undo; no pixels are stored.
	 */
	public class EnableTransparencyStep extends Step {

		public EnableTransparencyStep() {

		}

		@Override
		public void redoAction() {
			pixly.setTransparency(true);
		}

		@Override
		public void undoAction(boolean temp) {
			pixly.setTransparency(false);
		}

		@Override
		public long getEstimatedSize() {
			return 0;
		}

		@Override
		public void dispose() {
			// Do nothing
		}
	}

	/**
	 * Switches transparency off and strips transparent pixels on redo; undo switches it back on
	 * and restores the saved pixels of each listed frame.
	 */
	public class DisableTransparencyStep extends Step {

		Frame[] frames;
		Pixmap[] pixmaps;

		public DisableTransparencyStep() {
		}

		@Override
		public void dispose() {
			if (pixmaps == null)
				return;

			for (int i = 0; i < pixmaps.length; i++) {
				if (pixmaps[i] == null)
					continue;

				pixmaps[i].dispose();
				pixmaps[i] = null;
			}

			pixmaps = null;
		}

		@Override
		public void redoAction() {

			pixly.setTransparency(false);
			// Steps through the saved frames in strides of layerCount, passing each back buffer
			// and the secondary color to Util.removeTransparency.
			for (int i = 0; i < frames.length; i+=pixly.layerCount) {
				Util.removeTransparency(frames[i].backBuffer, pixly.secondaryColorRGBA);
			}
			for(int i = 0; i < frames.length; i+=pixly.layerCount) {
				pixly.uploadFrameToFrameSheet(frames[i]);
			}
			pixly.read(pixly.getBackBuffer());
		}

		@Override
		public void undoAction(boolean temp) {
			pixly.setTransparency(true);

			// Every saved frame gets its copied pixels back; the list and pixmaps arrays match
			// index for index.
			for (int i = 0; i < frames.length; i++) {
				frames[i].backBuffer.drawPixmap(pixmaps[i], 0, 0);
			}
			for(int i = 0; i < frames.length; i++) {
				pixly.uploadFrameToFrameSheet(frames[i]);
			}
			pixly.read(pixly.getBackBuffer());

		}

		@Override
		public long getEstimatedSize() {
			int s = 0;
			for (Pixmap p : pixmaps) {
				s += Util.getPixmapSizeInBytes(p);
			}

			for (Frame f : frames) {
				s += f.getEstimatedSizeInBytes();
			}

			return s;
		}

	}

	/**
	 * Moves a whole animation frame, its block of layerCount entries, from one frame index to
	 * another.
	 */
	public class FrameMoveStep extends Step {
		int from, to;

		public FrameMoveStep() {

		}

		@Override
		public void redoAction() {
			// The first layer of the current frame is remembered so the current frame can follow
			// that block to wherever it ends up.
			Frame toMove = pixly.frames.get(pixly.currentFrame*pixly.layerCount); 
			Frame[] sw = new Frame[pixly.layerCount]; 			
			System.arraycopy(pixly.frames.items, from*pixly.layerCount, sw, 0, pixly.layerCount);
			pixly.frames.removeRange(from*pixly.layerCount, pixly.layerCount);
			pixly.frames.insert(to*pixly.layerCount, sw);
			
			// Example: layerCount 2 with blocks A, B, C and from 0, to 2: removing A gives B, C
			// and inserting at 4 gives B, C, A; if A was current, its first entry is now at 4, so
			// currentFrame becomes 2.
			pixly.currentFrame = pixly.frames.indexOf(toMove, true)/pixly.layerCount;
			pixly.read(pixly.getBackBuffer());
			pixly.updateFrameSheetRegions();
			pixly.uploadFramesToFrameSheet();
		}

		@Override
		public void undoAction(boolean temp) {
			Frame toMove = pixly.frames.get(pixly.currentFrame*pixly.layerCount); 
			Frame[] sw = new Frame[pixly.layerCount]; 			
			System.arraycopy(pixly.frames.items, to*pixly.layerCount, sw, 0, pixly.layerCount);
			pixly.frames.removeRange(to*pixly.layerCount, pixly.layerCount);
			pixly.frames.insert(from*pixly.layerCount, sw);
			
			pixly.currentFrame = pixly.frames.indexOf(toMove, true)/pixly.layerCount;
			pixly.read(pixly.getBackBuffer());
			pixly.updateFrameSheetRegions();
			pixly.uploadFramesToFrameSheet();
		}

		@Override
		public long getEstimatedSize() {
			return 8;
		}

		@Override
		public void dispose() {
			// Do nothing
		}

	}

	/**
	 * Moves one layer inside one animation frame; flat indices are frame*layerCount plus the layer
	 * slot.
	 */
	public class LayerMoveStep extends Step {
		int frame, from, to;

		public LayerMoveStep() {

		}

		@Override
		public void redoAction() {
			Frame toMove = pixly.frames.removeIndex(frame*pixly.layerCount + from);
			pixly.frames.insert(frame*pixly.layerCount + to, toMove);

			pixly.read(pixly.getBackBuffer());
			pixly.updateFrameSheetRegions();
			pixly.uploadFramesToFrameSheet();
		}

		@Override
		public void undoAction(boolean temp) {
			Frame toMove = pixly.frames.removeIndex(frame*pixly.layerCount + to);
			pixly.frames.insert(frame*pixly.layerCount + from, toMove);

			pixly.read(pixly.getBackBuffer());
			pixly.updateFrameSheetRegions();
			pixly.uploadFramesToFrameSheet();
		}

		@Override
		public long getEstimatedSize() {
			// Twelve bytes for the three stored ints.
			return 12;
		}

		@Override
		public void dispose() {
			// Do nothing
		}

	}

	/**
	 * On redo puts the merged pixels into the layer below currentLayer and removes currentLayer;
	 * undo swaps the old pixels back and reinjects the removed layers.
	 */
	public class LayerMergeStep extends Step {
		public int currentLayer;
		public Frame[] removedLayers;
		public Pixmap[] snapshots;

		public LayerMergeStep() {

		}

		@Override
		public void dispose() {
			for (int i = 0, c = snapshots.length; i < c; i++) {
				snapshots[i].dispose();
				snapshots[i] = null;
			}

			snapshots = null;
		}

		@Override
		public void redoAction() {
			int frames = pixly.getFrameCount();

			for (int i = 0; i < frames; i++) {
				// The exchange happens before removeLayer so the flat index uses the layer count
				// that still includes currentLayer; currentLayer must be at least 1.
				Frame frame = pixly.frames.get(pixly.layerCount * i + (currentLayer - 1));
				Pixmap t = snapshots[i];
				snapshots[i] = frame.backBuffer;
				frame.backBuffer = t;
			}

			// Pixmaps are exchanged by reference, so the step always holds whichever version is
			// not live and its dispose releases that one.
			pixly.removeLayer(currentLayer, false);
		}

		@Override
		public void undoAction(boolean temp) {
			// The count is read before injectLayers restores the removed layer, matching the
			// layout in which the layer below sits at slot currentLayer-1.
			int layers = pixly.layerCount;
			int frames = pixly.getFrameCount();

			for (int i = 0; i < frames; i++) {
				Frame frame = pixly.frames.get(layers * i + (currentLayer - 1));
				Pixmap t = snapshots[i];
				snapshots[i] = frame.backBuffer;
				frame.backBuffer = t;
			}

			pixly.injectLayers(currentLayer, removedLayers, false);
		}

		@Override
		public long getEstimatedSize() {
			int acum = 0;

			for (Frame layer : removedLayers)
				acum += layer.getEstimatedSizeInBytes();

			for (Pixmap pixmap : snapshots)
				acum += Util.getPixmapSizeInBytes(pixmap);

			return acum + 4;
		}

	}

	/**
	 * Exchanges every entry's back buffer with a stored pixmap by reference; doing so a second
	 * time restores the first state, which is why redo simply calls undo.
	 */
	public class CanvasWrapStep extends Step {
		public Pixmap[] pixmaps;

		public CanvasWrapStep() {

		}

		@Override
		public void dispose() {
			for (int i = 0, c = pixmaps.length; i < c; i++) {
				pixmaps[i].dispose();
			}

			pixmaps = null;
		}

		@Override
		public void redoAction() {
			undoAction(true);
		}

		/**
		 * No copy through tmp is needed, since the step and the frame trade pixmap objects.
		 */
		@Override
		public void undoAction(boolean temp) {

			for (int i = 0; i < pixly.frames.size; i++) {
				Frame frame = pixly.frames.get(i);
				Pixmap t = pixmaps[i];
				pixmaps[i] = frame.backBuffer;
				frame.backBuffer = t;
			}
			pixly.updateFrameSheetRegions();
			pixly.uploadFramesToFrameSheet();
			pixly.read(pixly.getBackBuffer());
		}

		@Override
		public long getEstimatedSize() {
			int acum = 0;
			for (Pixmap pixmap : pixmaps)
				acum += Util.getPixmapSizeInBytes(pixmap);
			return acum;
		}
	}

	/**
	 * Changes the canvas size and exchanges every back buffer with a pixmap of the other size;
	 * undo and redo differ only in which size is set and in the camera shift.
	 */
	public class CanvasResizeStep extends Step {

		public Pixmap[] pixmaps;
		int oldWidth, oldHeight, newWidth, newHeight;
		float top, left;

		public CanvasResizeStep() {

		}
	

		@Override
		public void dispose() {
			for (int i = 0, c = pixmaps.length; i < c; i++) {
				pixmaps[i].dispose();
			}

			pixmaps = null;
		}

		@Override
		public long getEstimatedSize() {
			int s = 6*4;		
			
			for (Pixmap pixmap : pixmaps)
				s += Util.getPixmapSizeInBytes(pixmap);

			return s;
		}

		@Override
		public void redoAction() {			
			// oldTW and oldTH capture the texture size before it is overwritten, so pow2Changed
			// compares against it.
			pixly.imageWidth = newWidth;
			pixly.imageHeight = newHeight;
			int oldTW = pixly.textureWidth;
			int oldTH = pixly.textureHeight;

			int pow2Width = Util.nextPOT(pixly.imageWidth);
			int pow2Height = Util.nextPOT(pixly.imageHeight);

			pixly.textureWidth = pow2Width;
			pixly.textureHeight = pow2Height;
			boolean newSize = oldHeight != newHeight || oldWidth != newWidth;
			boolean pow2Changed = oldTH != pow2Height || oldTW != pow2Width;
			// Meshes and the back camera are rebuilt when the image size or its power-of-two
			// texture size changes; the textures only when the power-of-two size changes.
			if (newSize || pow2Changed) {
				pixly.createMeshes();
				pixly.backCamera.setToOrtho(true, pow2Width, pow2Height);
				// The camera is centred on the texture and moved down by the unused height.
				// Example: image height 100 in a 128 texture gives y = 64 - 28 = 36.
				pixly.backCamera.position.set(pow2Width * 0.5f, pow2Height * 0.5f - (pow2Height - pixly.imageHeight),
						0.0f);
				pixly.backCamera.update();
			}
			if (pow2Changed) {
				pixly.recreateTextures();

			}

			for (int i = 0; i < pixly.frames.size; i++) {
				Frame frame = pixly.frames.get(i);
				Pixmap t = frame.backBuffer;
				frame.backBuffer = pixmaps[i];
				pixmaps[i] = t;
			}
			
		

			pixly.updateFrameSheetRegions();
			pixly.uploadFramesToFrameSheet();
			pixly.animationEditor.updateFrameCountText();
			pixly.animationEditor.calculateScrollLength();
			pixly.layerEditor.updateLayerCountText();
			pixly.layerEditor.calculateScrollLength();
			pixly.read(pixly.getBackBuffer());
			// Redo shifts the view by minus the offset and undo by plus it, so the two cancel and
			// the picture stays in place.
			pixly.camera.translate(-left, -top);
			pixly.updatePosition();
								pixly.selection.updateSize(pixly.imageWidth, pixly.imageHeight);
		}

		@Override
		public void undoAction(boolean temp) {
			// Same sequence as redo with the old size, so the two directions mirror each other.
			pixly.imageWidth = oldWidth;
			pixly.imageHeight = oldHeight;
			int oldTW = pixly.textureWidth;
			int oldTH = pixly.textureHeight;

			int pow2Width = Util.nextPOT(pixly.imageWidth);
			int pow2Height = Util.nextPOT(pixly.imageHeight);

			pixly.textureWidth = pow2Width;
			pixly.textureHeight = pow2Height;

			boolean newSize = oldHeight != newHeight || oldWidth != newWidth;
			boolean pow2Changed = oldTH != pow2Height || oldTW != pow2Width;
			if (newSize || pow2Changed) {
				pixly.createMeshes();
				pixly.backCamera.setToOrtho(true, pow2Width, pow2Height);
				pixly.backCamera.position.set(pow2Width * 0.5f, pow2Height * 0.5f - (pow2Height - pixly.imageHeight),
						0.0f);
				pixly.backCamera.update();
			}
			if (pow2Changed) {
				pixly.recreateTextures();

			}

			for (int i = 0; i < pixly.frames.size; i++) {
				Frame frame = pixly.frames.get(i);
				Pixmap t = frame.backBuffer;
				frame.backBuffer = pixmaps[i];
				pixmaps[i] = t;
			}

			
			pixly.updateFrameSheetRegions();
			pixly.uploadFramesToFrameSheet();
			pixly.animationEditor.updateFrameCountText();
			pixly.animationEditor.calculateScrollLength();
			pixly.layerEditor.updateLayerCountText();
			pixly.layerEditor.calculateScrollLength();
			pixly.read(pixly.getBackBuffer());
			pixly.camera.translate(left, top);
			pixly.updatePosition();	
	    	pixly.selection.updateSize(pixly.imageWidth, pixly.imageHeight);

		}
	}

	/**
	 * Base of every history entry: undo and redo reverse each other, and dispose releases what the
	 * step owns. getEstimatedSize feeds the capacity limit in registerStep.
	 */
	public abstract class Step {
		public TextureRegion icon;
		public String name;

		/**
		 * By default the pixel comes from the frame's live buffer; only steps that keep pixels for
		 * a frame report true from canGetPixel and answer from their stored copy.
		 */
		public int getPixel(Frame frame, int x, int y) {
			return frame.backBuffer.getPixel(x, y);
		}

		public boolean canGetPixel(Frame frame) {
			return false;
		}

		public abstract long getEstimatedSize();

		public abstract void dispose();

		public abstract void redoAction();

		public abstract void undoAction(boolean backup);
	}

	/**
	 * Groups several steps into one history entry; the children come from join, newest first.
	 */
	public class MultiStep extends Step {
		Step[] steps;

		public MultiStep(String name, Step[] steps) {
			this.steps = steps;
			this.name = name;
		}

        public boolean canGetPixel (Frame frame) {
			for (int i = 0; i < steps.length; i++)
				if (steps[i].canGetPixel(frame))
					return true;

			return false;
		}

		/**
		 * The first child that can answer for the frame wins, which, given the newest-first order,
		 * is the newest child covering it; with none it returns 0.
		 */
		public int getPixel(Frame frame, int x, int y) {
			for (int i = 0; i < steps.length; i++)
				if (steps[i].canGetPixel(frame))
					return steps[i].getPixel(frame, x, y);

			return 0;
		}

		/**
		 * The children's sizes plus the name length.
		 */
		public long getEstimatedSize() {
			int acum = 0;
			for (Step step : steps)
				acum += step.getEstimatedSize();
			return acum + name.length();
		}

		public void dispose() {
			for (int i = 0; i < steps.length; i++)
				steps[i].dispose();
		}

		/**
		 * Redo runs from the last child to the first, oldest step first, the order in which the
		 * edits were made.
		 */
		public void redoAction() {
			for (int i = steps.length - 1; i >= 0; i--)
				steps[i].redoAction();
		}

		/**
		 * Undo runs from the first child, newest step first, so each edit is reversed before the
		 * ones it followed.
		 */
		public void undoAction(boolean backup) {
			for (int i = 0; i < steps.length; i++)
				steps[i].undoAction(backup);
		}
	}

}
