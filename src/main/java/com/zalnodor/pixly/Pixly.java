package com.zalnodor.pixly;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.async.AsyncExecutor;
import com.badlogic.gdx.utils.async.AsyncTask;
import com.zalnodor.pixly.tools.Tool;
import com.zalnodor.pixly.ui.*;
import com.zalnodor.pixly.workspaces.BrushDialog;
import com.zalnodor.pixly.workspaces.FreeTransform;
import com.zalnodor.pixly.workspaces.ShiftContrast;
import com.zalnodor.pixly.workspaces.Tutorial;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The editor: owns the document (frames and layers), the canvas frame buffers, the widgets and the
 * tools, and routes every input event to them.
 */
public class Pixly implements ApplicationListener, InputProcessor {
	static Pixly instance;

	/** Every layer cell of every frame, frame-major: index = frame * layerCount + layer. */
	public FrameArray<Frame> frames = new FrameArray<Frame>();
	public int layerCount = 1, currentFrame, currentLayer, imageWidth, imageHeight, textureWidth, textureHeight, onionskinning, currentBrushSize = 1;
	public boolean useTransparency, changes, loadedFromBackup, tileImage, canUseOnionSkinning = true, referenceEnabled, macroPixel;
	public Handles handles;
	public ImageBlob selection;
	public MementoManager mementoManager;
	public History history;
	public Array<Grid> grids = new Array<Grid>();
	public java.util.List<Mirror> mirrors = new java.util.ArrayList<Mirror>();
	public TextureRegion referenceImage, currentPattern;
	public String referenceName;
	public float referenceOpacity = 0.5f, currentZoom = 8, brushSoftness;
	public Vector2 referencePos = new Vector2(), referenceSR = new Vector2(1, 0);
	/** The canvas of the current cell, the stroke of the current tool, and the onion skin. */
	public FrameBuffer texture, toolBuffer, onionBuffer;
	/** camera: image pixels, y up. backCamera: the same space, drawn into texture-sized buffers. */
	public OrthographicCamera camera, backCamera, uicam;
	public SpriteBatch batch;
	public Texture checked, brushTexture;
	public Tool[] tools;
	public ToolDescript currentTool = ToolDescript.Brush;
	public Toolbar toolbar;
	public ToolOptionProxy toolOption;
	public ArrayMap<String, TextureRegion> patterns;
	public BrushDialog brushWorkspace;
	public FreeTransform freeTransform;
	public Color primaryColor = new Color(0, 0, 0, 1), secondaryColor = new Color(1, 1, 1, 1);
	public int primaryColorRGBA = Color.rgba8888(primaryColor), secondaryColorRGBA = Color.rgba8888(secondaryColor);
	public Array<Palette> palettes = new Array<Palette>();
	public ColorDialog colorDialog;
	public LiveColorManager lcm;
	public PaletteManager paletteManager;
	public PaletteViewer paletteViewer;
	public Workspace currentWorkspace;
	/** Open dialogs; index 0 is in front. */
	public Array<Panel> panels = new Array<Panel>();
	public Widget uiRoot;
	public ArrayMap<String, ArrayMap<String, TextureRegion>> atlases = new ArrayMap<String, ArrayMap<String, TextureRegion>>();
	public AnimationEditor animationEditor;
	public LayerEditor layerEditor;
	public MiniView miniView;
	public MainMenu mainMenu;
	public ZoomPanButtons zpb;
	public Rulers rulers;
	public CoordinatesViewer coordinates;
	public BasicToast basicToast;
	public Array<PointerStatus> pointers = new Array<PointerStatus>();
	public Twitter twitter;
	public AsyncExecutor asyncExecutor = new AsyncExecutor(2);
	public Settings settings;
	public AssetManager assetManager;
	public LoadingThread loadingThread, workspaceWorkingThread;
	public ActionResolver ar;
	public ShiftContrast shiftContrast;

	public static Mesh fullImageMesh;
	public static TextureRegion complexTemplate;
	public static int complexTemplateRegX, complexTemplateRegY;
	/** How many palettes at the head of palettes are built in. */
	public static int SYSTEM_PALLETES = 2;
	public static long silhouettesID = 1002L;
	public static long dailiesID = 1001L;

	static final String[][] ATLASES = { { "Toolbar", "data/toolbar" }, { "MainMenu", "data/mainmenu" }, { "UI", "data/ui" }, { "预览", "data/preview" },
			{ "skin", "data/skin" }, { "patterns", "data/patterns" } };

	ShapeRenderer shapes;
	static SpriteBatch plotBatch;
	static final Matrix4 identity = new Matrix4();
	final Matrix4 uiTransform = new Matrix4();
	final Vector3 unproj = new Vector3();
	final Color tmpColor = new Color();
	final Vector2 tmpV = new Vector2();
	final Array<Texture> sheetTextures = new Array<Texture>();
	boolean drawingCanvas = true, drawingCheckerboard = true, drawingSelection = true, drawingGrid = true, drawingFrame = true;
	float stateTime;
	/** The brush mask of the current size, as alpha 0..1 per texel (size x size, row-major). */
	float[] brushMask = new float[1];
	int brushPixels = 1;
	/** Pinch and brush-resize baselines. */
	float pinchStartDistance, pinchStartZoom, resizeStartSize;
	final Vector2 pinchStartCenter = new Vector2();
	TextureRegion canvasRegion;

	public Pixly(ActionResolver ar) {
		this.ar = ar;
		instance = this;
	}

	public static Pixly get() {
		return instance;
	}

	public enum ToolDescript {
		移动, Brush, PatternStamp, 切换, Spray, Eraser, 颜色选择, PlaceText, Marquee, MagicWand, MarqueeBrush, MarqueeSelect, MarqueeUnselect,
		彩虹笔刷, PaintBucket, 梯度, IsometricLine, IsometricVPlane, IsometricHPlane, IsometricTile, IsometricCube, 线, 圆, 椭圆, 矩形, 多边形工具, 弧线, 曲线
	}

	/** One finger or mouse button on the screen, and what it is doing. */
	public static class PointerStatus {
		public enum ActionStatus {
			Idle, Tool, Translating, Pinch, BrushResize, DialogPicking, HSBEditing, ActingOnChildren, AnimationEditorIdle, AnimationEditorHold,
			AnimationEditorVDrag, MainMenuTabIdle, MainMenuTabDrag, MainMenuItemIdle, MainMenuItemHDrag, MainMenuItemVDrag, 取消
		}

		/** One scroll sample: its delta and when it was taken, in ms. */
		public static class MomentumStatus {
			public float delta;
			public long time;

			public MomentumStatus(float delta, long time) {
				this.delta = delta;
				this.time = time;
			}
		}

		public int ID, button;
		public Vector2 lastPos = new Vector2(), lastScreenPos = new Vector2();
		public long startTime;
		public ActionStatus status = ActionStatus.Idle;
		public Object userData;
		public float userFloat;
		public Array<MomentumStatus> momentumStatus = new Array<MomentumStatus>();

		public PointerStatus(int id) {
			ID = id;
		}

		/** Keeps only the samples of the last Util.scrollMomentumTrack ms. */
		public void normalizeMomentum() {
			long now = System.currentTimeMillis();
			while (momentumStatus.size > 0 && momentumStatus.first().time < now - Util.scrollMomentumTrack)
				momentumStatus.removeIndex(0);
		}
	}

	// ---------------------------------------------------------------- lifecycle

	@Override
	public void create() {
		instance = this;
		Util.preferences = Gdx.app.getPreferences("pixly");
		settings = new Settings();
		loadSettings();
		createTwitter();

		assetManager = new AssetManager();
		assetManager.load("data/marqueeChecked.png", Texture.class);
		assetManager.load("data/circle16.png", Texture.class);
		assetManager.load("data/checker.png", Texture.class);
		for (String font : new String[] { "pixlyfont", "pixlysmall", "pixlynarrow" })
			assetManager.load("data/munro/basic/" + font + ".png", Texture.class);
		for (String[] atlas : ATLASES)
			assetManager.load(atlas[1] + ".png", Texture.class);
		assetManager.finishLoading();

		Util.loadTextures(assetManager);
		Util.checked.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
		FontUtil.createFonts(assetManager);
		for (String[] atlas : ATLASES)
			atlases.put(atlas[0], Util.loadAtlas(assetManager, atlas[1]));
		Util.loadStrings(Locale.ENGLISH);
		Util.createShaders();
		loadSkin();
		patterns = atlases.get("patterns");
		currentPattern = patterns.getValueAt(0);
		loadPalettes();

		uicam = new OrthographicCamera();
		camera = new OrthographicCamera();
		backCamera = new OrthographicCamera();
		batch = new SpriteBatch();
		shapes = new ShapeRenderer();
		plotBatch = new SpriteBatch();
		plotBatch.setBlendFunction(-1, -1);
		uiRoot = new Widget(new Rectangle(0, 0, 1, 1), new Rectangle());
		resizeScreen(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

		selection = new ImageBlob();
		loadingThread = new LoadingThread();
		workspaceWorkingThread = new LoadingThread();
		newArtboard(64, 64);
		setBrushSize(1);

		basicToast = new BasicToast(this);
		colorDialog = new ColorDialog(this);
		colorDialog.startButtons();
		tools = Tool.registerTools(this);
		mementoManager = new MementoManager(this, assetManager);
		history = new History(this);
		animationEditor = new AnimationEditor(this);
		layerEditor = new LayerEditor(this);
		miniView = new MiniView(this);
		zpb = new ZoomPanButtons(this);
		rulers = new Rulers();
		coordinates = new CoordinatesViewer();
		lcm = new LiveColorManager(this);
		paletteViewer = new PaletteViewer(this);
		paletteManager = new PaletteManager(this);
		brushWorkspace = new BrushDialog(this);
		freeTransform = new FreeTransform(this);
		shiftContrast = new ShiftContrast(this);
		toolOption = new ToolOptionProxy(this);
		toolbar = new Toolbar(this, assetManager, uicam, uiTransform);
		mainMenu = new MainMenu(this, assetManager);

		uiRoot.add(mementoManager, Widget.BOTTOM_PRIORITY);
		uiRoot.add(zpb, Widget.BOTTOM_PRIORITY + 10);
		uiRoot.add(animationEditor, Widget.MIDDLE_PRIORITY);
		uiRoot.add(layerEditor, Widget.MIDDLE_PRIORITY);
		uiRoot.add(history, Widget.MIDDLE_PRIORITY);
		uiRoot.add(miniView, Widget.MIDDLE_PRIORITY + 10);
		uiRoot.add(paletteViewer, Widget.MIDDLE_PRIORITY + 60);
		uiRoot.add(toolOption, Widget.MIDDLE_PRIORITY + 30);
		uiRoot.add(toolbar, Widget.MIDDLE_PRIORITY + 40);
		uiRoot.add(colorDialog, Widget.MIDDLE_PRIORITY + 50);
		loadViewSettings();

		tools[currentTool.ordinal()].started();
		Gdx.input.setInputProcessor(this);
		Gdx.input.setCatchKey(Input.Keys.BACK, true);
		Gdx.input.setCatchKey(Input.Keys.MENU, true);
		Gdx.graphics.setContinuousRendering(settings.enableContinousRendering);
		restoreBackup();
		showFirstRunDialogs();
		ar.finishedLoading();
		Gdx.graphics.requestRendering();
	}

	/** The UI skin's pieces: panel frame, buttons and the framed boxes of colour swatches. */
	void loadSkin() {
		ArrayMap<String, TextureRegion> skin = atlases.get("skin");
		Panel.tex = skin.get("panel");
		Panel.texRegX = Panel.tex.getRegionX();
		Panel.texRegY = Panel.tex.getRegionY();
		SimpleButton.tex48 = skin.get("button48");
		SimpleButton.tex48RegX = SimpleButton.tex48.getRegionX();
		SimpleButton.tex48RegY = SimpleButton.tex48.getRegionY();
		SimpleButton.texSel48 = skin.get("selected24");
		SimpleButton.texSel48RegX = SimpleButton.texSel48.getRegionX();
		SimpleButton.texSel48RegY = SimpleButton.texSel48.getRegionY();
		complexTemplate = skin.get("complex");
		complexTemplateRegX = complexTemplate.getRegionX();
		complexTemplateRegY = complexTemplate.getRegionY();
		checked = assetManager.get("data/checker.png", Texture.class);
		checked.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
	}

	@Override
	public void resize(int width, int height) {
		resizeScreen(width, height);
		if (toolbar == null) return;
		uiRoot.recalcSize();
		mainMenu.recalcSize();
		for (Panel p : panels) p.recalcSize();
		if (currentWorkspace != null) currentWorkspace.recalcSize();
		updateZoom();
		updatePosition();
	}

	void resizeScreen(int width, int height) {
		Util.viewportRect.set(0, 0, width, height);
		uicam.setToOrtho(false, width, height);
		batch.setProjectionMatrix(uicam.combined);
		shapes.setProjectionMatrix(uicam.combined);
		if (uiRoot != null) uiRoot.recalcSize();
	}

	@Override
	public void render() {
		stateTime += Gdx.graphics.getDeltaTime();
		for (int i = panels.size - 1; i >= 0; i--) {
			if (panels.get(i).done) panels.removeIndex(i).onRemoving();
		}
		Color back = settings.backgroundColor;
		if (back.a == 0) Util.stringToColor(Util.defaultBackgroundColor, back);
		Gdx.gl.glClearColor(back.r, back.g, back.b, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		drawCanvas();

		batch.setProjectionMatrix(uicam.combined);
		batch.setTransformMatrix(uiTransform);
		shapes.setProjectionMatrix(uicam.combined);
		shapes.setTransformMatrix(uiTransform);
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		if (rulers.visible) rulers.draw(batch, shapes, camera, uicam);
		coordinates.draw(this, shapes, camera, uicam);
		lcm.draw(batch, shapes, camera, uicam);
		if (currentWorkspace != null) {
			currentWorkspace.draw(batch, shapes);
		}
		if (currentWorkspace == null || !currentWorkspace.isCustomHandlingInput()) {
			tools[currentTool.ordinal()].drawUI(batch, shapes);
			uiRoot.draw(batch, shapes);
		}
		mainMenu.draw(batch, shapes);
		for (int i = panels.size - 1; i >= 0; i--)
			panels.get(i).draw(batch, shapes);
		basicToast.draw(batch, shapes);
		if (loadingThread.check())
			drawLoadingJump(MathUtils.floor(loadingThread.cumulativeTime / 0.1f) % 9, Util.dp8, Gdx.graphics.getHeight() - 192 - Util.dp8, 192f);
	}

	@Override
	public void pause() {
		saveBackup();
		savePalettes();
	}

	@Override
	public void resume() {
		if (ar.wasMyContextTrashed()) {
			// The textures made from pixmaps are gone with the context (their handles are stale: not disposed).
			recreateTextures();
			for (Frame f : frames) f.texture = null;
			sheetTextures.clear();
			updateFrameSheetRegions();
			uploadFramesToFrameSheet();
			brushTexture = null;
			solidTexel = null;
			setBrushSize(currentBrushSize);
			referenceImage = null;
			read(getBackBuffer());
		}
		Gdx.graphics.requestRendering();
	}

	@Override
	public void dispose() {
		for (Tool t : tools) if (t != null) t.dispose();
		for (Frame f : frames) f.backBuffer.dispose();
		for (Texture t : sheetTextures) t.dispose();
		texture.dispose();
		toolBuffer.dispose();
		onionBuffer.dispose();
		selection.dispose();
		loadingThread.terminate();
		workspaceWorkingThread.terminate();
		asyncExecutor.dispose();
		Util.disposeShaders();
		FontUtil.disposeFonts();
		batch.dispose();
		shapes.dispose();
		plotBatch.dispose();
		brushTexture.dispose();
		assetManager.dispose();
	}

	public void askRenderingAfter(int delay, TimeUnit unit) {
		// Each request gets a frame of its own: a hold's frame must not give way to an earlier one.
		Timer.schedule(new Timer.Task() { @Override public void run() { Gdx.graphics.requestRendering(); } }, unit.toMillis(delay) / 1000f);
	}

	/** Frame 0..8 of the loading animation: a square that jumps. */
	public void drawLoadingJump(int frame, float x, float y, float size) {
		float h = size * 0.25f, jump = MathUtils.sin(frame / 8f * MathUtils.PI) * (size - h);
		shapes.begin(ShapeRenderer.ShapeType.Filled);
		shapes.setColor(Util.lineColor);
		shapes.rect(x + (size - h) * 0.5f, y + jump, h, h);
		shapes.end();
	}

	// ---------------------------------------------------------------- document: frames and layers

	public int getFrameCount() {
		return frames.size / layerCount;
	}

	Frame currentCell() {
		return frames.get(currentFrame * layerCount + currentLayer);
	}

	public Pixmap getBackBuffer() {
		return currentCell().backBuffer;
	}

	/** Uploads a pixmap of the image's size into the canvas (and the current cell's back buffer into its preview). */
	public void read(Pixmap pixmap) {
		Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 1);
		texture.getColorBufferTexture().draw(pixmap, 0, 0);
		if (pixmap == getBackBuffer()) uploadFrameToFrameSheet();
	}

	/** Reads the canvas back into a pixmap of the image's size (and the current cell's back buffer into its preview). Row 0 of the buffer is the image's top row. */
	public void write(Pixmap pixmap) {
		texture.begin();
		Gdx.gl.glPixelStorei(GL20.GL_PACK_ALIGNMENT, 1);
		pixmap.getPixels().position(0);
		Gdx.gl.glReadPixels(0, 0, imageWidth, imageHeight, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, pixmap.getPixels());
		texture.end();
		if (pixmap == getBackBuffer()) uploadFrameToFrameSheet();
	}

	Frame newCell(int duration, boolean clearToBackground) {
		Frame f = new Frame();
		f.duration = duration;
		f.backBuffer = new Pixmap(imageWidth, imageHeight, Pixmap.Format.RGBA8888);
		f.backBuffer.setBlending(Pixmap.Blending.None);
		if (clearToBackground) {
			f.backBuffer.setColor(secondaryColor);
			f.backBuffer.fill();
		}
		return f;
	}

	Frame copyCell(Frame source) {
		Frame f = newCell(source.duration, false);
		f.backBuffer.drawPixmap(source.backBuffer, 0, 0);
		f.visible = source.visible;
		return f;
	}

	/** A new document of w x h with one frame and one layer. */
	public void newArtboard(int w, int h) {
		if (mementoManager != null) {
			mementoManager.dispose();
			mementoManager.sizeTaken = 0;
		}
		for (Frame f : frames) f.backBuffer.dispose();
		frames.clear();
		imageWidth = w;
		imageHeight = h;
		layerCount = 1;
		currentFrame = 0;
		currentLayer = 0;
		boolean sizeChanged = Util.nextPOT(w) != textureWidth || Util.nextPOT(h) != textureHeight;
		textureWidth = Util.nextPOT(w);
		textureHeight = Util.nextPOT(h);
		if (sizeChanged || texture == null) recreateTextures();
		createMeshes();
		frames.add(newCell(Util.defaultFrameDuration, !useTransparency));
		updateFrameSheetRegions();
		uploadFramesToFrameSheet();
		read(getBackBuffer());
		selection.updateSize(w, h);
		selection.clear();
		if (mementoManager != null) {
			history.calculateScrollLength();
			animationEditor.updateFrameCountText();
			layerEditor.updateLayerCountText();
		}
		handles = null;
		changes = false;
		centerCamera();
	}

	/** Rebuilds the canvas frame buffers at the texture size. */
	public void recreateTextures() {
		if (texture != null) {
			texture.dispose();
			toolBuffer.dispose();
			onionBuffer.dispose();
		}
		texture = new FrameBuffer(Pixmap.Format.RGBA8888, textureWidth, textureHeight, false);
		toolBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, textureWidth, textureHeight, false);
		onionBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, textureWidth, textureHeight, false);
		for (FrameBuffer fb : new FrameBuffer[] { texture, toolBuffer, onionBuffer }) {
			fb.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
			fb.begin();
			Gdx.gl.glClearColor(0, 0, 0, 0);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			fb.end();
		}
		canvasRegion = new TextureRegion(texture.getColorBufferTexture(), 0, 0, imageWidth, imageHeight);
	}

	/** The quad over the whole texture in backCamera space; its texture coordinates are the buffer's own. */
	public void createMeshes() {
		backCamera.setToOrtho(true, textureWidth, textureHeight);
		backCamera.position.set(textureWidth * 0.5f, textureHeight * 0.5f - (textureHeight - imageHeight), 0);
		backCamera.update();
		if (fullImageMesh != null) fullImageMesh.dispose();
		fullImageMesh = new Mesh(true, 4, 6, VertexAttribute.Position(), VertexAttribute.TexCoords(0));
		float top = imageHeight, bottom = imageHeight - textureHeight;
		fullImageMesh.setVertices(new float[] {
				0, bottom, 0, 0, 1,
				textureWidth, bottom, 0, 1, 1,
				textureWidth, top, 0, 1, 0,
				0, top, 0, 0, 0 });
		fullImageMesh.setIndices(new short[] { 0, 1, 2, 2, 3, 0 });
		canvasRegion = new TextureRegion(texture.getColorBufferTexture(), 0, 0, imageWidth, imageHeight);
	}

	/** Gives every cell its own image-sized texture in the frame sheet, dropping those nothing uses. */
	public void updateFrameSheetRegions() {
		Array<Texture> used = new Array<Texture>();
		for (Frame f : frames) {
			if (f.texture == null) f.texture = new TextureRegion();
			Texture t = f.texture.getTexture();
			if (t == null || t.getTextureObjectHandle() == 0 || t.getWidth() != imageWidth || t.getHeight() != imageHeight || used.contains(t, true)) {
				t = new Texture(imageWidth, imageHeight, Pixmap.Format.RGBA8888);
				t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
				sheetTextures.add(t);
				f.texture.setRegion(t);
			}
			used.add(t);
		}
		for (int i = sheetTextures.size - 1; i >= 0; i--) {
			if (!used.contains(sheetTextures.get(i), true)) sheetTextures.removeIndex(i).dispose();
		}
	}

	public void uploadFramesToFrameSheet() {
		for (Frame f : frames) uploadFrameToFrameSheet(f);
	}

	public void uploadFrameToFrameSheet() {
		uploadFrameToFrameSheet(currentCell());
	}

	public void uploadFrameToFrameSheet(Frame frame) {
		Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 1);
		frame.texture.getTexture().draw(frame.backBuffer, 0, 0);
	}

	/** Makes the given cell the current one and shows it on the canvas. */
	public void switchFrame(Frame frame) {
		int i = frames.indexOf(frame, true);
		if (i < 0) return;
		currentFrame = i / layerCount;
		currentLayer = i % layerCount;
		read(frame.backBuffer);
		Gdx.graphics.requestRendering();
	}

	void selectCell(int frame, int layer) {
		currentFrame = MathUtils.clamp(frame, 0, getFrameCount() - 1);
		currentLayer = MathUtils.clamp(layer, 0, layerCount - 1);
		read(getBackBuffer());
		Gdx.graphics.requestRendering();
	}

	/** Inserts a frame at index, blank or as a copy of the current frame. */
	public void insertFrame(int index, boolean copyCurrent) {
		Frame[] layers = new Frame[layerCount];
		for (int l = 0; l < layerCount; l++)
			layers[l] = copyCurrent ? copyCell(frames.get(currentFrame * layerCount + l))
					: newCell(Util.defaultFrameDuration, l == 0 && !getTransparency());
		if (!copyCurrent) for (Frame f : layers) f.duration = frames.get(currentFrame * layerCount).duration;
		frames.insert(index * layerCount, layers);
		updateFrameSheetRegions();
		for (Frame f : layers) uploadFrameToFrameSheet(f);
		mementoManager.registerFrameInsert(index, layers);
		animationEditor.updateFrameCountText();
		changes = true;
	}

	public void removeFrame(int frame) {
		if (getFrameCount() <= 1) return;
		Frame[] layers = new Frame[layerCount];
		for (int l = 0; l < layerCount; l++) layers[l] = frames.get(frame * layerCount + l);
		frames.removeRange(frame * layerCount, layerCount);
		mementoManager.registerFrameRemove(frame, layers);
		if (currentFrame >= getFrameCount() || currentFrame > frame) currentFrame--;
		selectCell(currentFrame, currentLayer);
		animationEditor.updateFrameCountText();
		changes = true;
	}

	public void moveFrame(int from, int to) {
		if (from == to) return;
		Frame[] layers = new Frame[layerCount];
		for (int l = 0; l < layerCount; l++) layers[l] = frames.get(from * layerCount + l);
		frames.removeRange(from * layerCount, layerCount);
		frames.insert(to * layerCount, layers);
		mementoManager.registerFrameMove(from, to);
		selectCell(to, currentLayer);
		changes = true;
	}

	public void selectFrame(int frame, boolean show) {
		selectCell(frame, currentLayer);
	}

	public void selectNextFrame(boolean show) {
		selectCell((currentFrame + 1) % getFrameCount(), currentLayer);
	}

	public void selectPreviousFrame(boolean show) {
		selectCell((currentFrame + getFrameCount() - 1) % getFrameCount(), currentLayer);
	}

	public void setFramesTime(int ms) {
		int[] old = new int[frames.size];
		for (int i = 0; i < old.length; i++) {
			old[i] = frames.get(i).duration;
			frames.get(i).duration = ms;
		}
		mementoManager.registerAnimationTime(old, ms);
		changes = true;
	}

	/** Sets the duration of a frame: the callers pass its first cell, whose duration is the one played. */
	public void setFrameDuration(Frame frame, int ms) {
		int old = frame.duration;
		frame.duration = ms;
		mementoManager.registerFrameTime(frame, old, ms);
		changes = true;
	}

	/** Inserts the given cells, one per frame, as layer index of every frame. */
	public void injectLayers(int index, Frame[] layers, boolean register) {
		int frameCount = getFrameCount();
		layerCount++;
		for (int f = 0; f < frameCount; f++) {
			frames.insert(f * layerCount + index, layers[f]);
		}
		updateFrameSheetRegions();
		uploadFramesToFrameSheet();
		if (register) mementoManager.registerLayerInsert(index, layers);
		selectCell(currentFrame, index);
		layerEditor.updateLayerCountText();
		changes = true;
	}

	public void addLayer(int index) {
		Frame[] layers = new Frame[getFrameCount()];
		for (int f = 0; f < layers.length; f++) layers[f] = newCell(frames.get(f * layerCount).duration, false);
		injectLayers(index, layers, true);
	}

	public void duplicateLayer(int index, int source) {
		Frame[] layers = new Frame[getFrameCount()];
		for (int f = 0; f < layers.length; f++) layers[f] = copyCell(frames.get(f * layerCount + source));
		injectLayers(index, layers, true);
	}

	public void removeLayer(int layer, boolean register) {
		if (layerCount <= 1) return;
		int frameCount = getFrameCount();
		Frame[] removed = new Frame[frameCount];
		for (int f = frameCount - 1; f >= 0; f--) removed[f] = frames.removeIndex(f * layerCount + layer);
		layerCount--;
		uploadFramesToFrameSheet();
		if (register) mementoManager.registerLayerRemove(removed, layer);
		selectCell(currentFrame, currentLayer >= layer ? currentLayer - 1 : currentLayer);
		layerEditor.updateLayerCountText();
		changes = true;
	}

	/** Reorders the layers of one frame. */
	public void moveLayer(int frame, int from, int to) {
		if (from == to) return;
		frames.insert(frame * layerCount + to, frames.removeIndex(frame * layerCount + from));
		mementoManager.registerLayerMove(frame, from, to);
		selectCell(currentFrame, to);
		changes = true;
	}

	/** Merges the current layer onto the one below it, in every frame. */
	public void mergeLayers() {
		if (currentLayer == 0) return;
		int frameCount = getFrameCount(), layer = currentLayer;
		Frame[] removed = new Frame[frameCount];
		Pixmap[] snapshots = new Pixmap[frameCount];
		for (int f = 0; f < frameCount; f++) {
			Frame below = frames.get(f * layerCount + layer - 1), above = frames.get(f * layerCount + layer);
			snapshots[f] = new Pixmap(imageWidth, imageHeight, Pixmap.Format.RGBA8888);
			snapshots[f].setBlending(Pixmap.Blending.None);
			snapshots[f].drawPixmap(below.backBuffer, 0, 0);
			if (above.visible) {
				below.backBuffer.setBlending(Pixmap.Blending.SourceOver);
				below.backBuffer.drawPixmap(above.backBuffer, 0, 0);
				below.backBuffer.setBlending(Pixmap.Blending.None);
			}
			uploadFrameToFrameSheet(below);
		}
		for (int f = frameCount - 1; f >= 0; f--) removed[f] = frames.removeIndex(f * layerCount + layer);
		layerCount--;
		mementoManager.registerLayerMerge(layer, removed, snapshots);
		selectCell(currentFrame, layer - 1);
		layerEditor.updateLayerCountText();
		changes = true;
	}

	public void selectLayer(int layer, boolean show) {
		selectCell(currentFrame, layer);
	}

	// ---------------------------------------------------------------- transparency

	public boolean getTransparency() {
		return useTransparency;
	}

	public void setTransparency(boolean transparent) {
		useTransparency = transparent;
		Gdx.graphics.requestRendering();
	}

	/** Turns the bottom layer transparent, or flattens it onto the secondary colour. */
	public void toggleTransparency() {
		if (!useTransparency) {
			mementoManager.registerEnableTransparency();
			setTransparency(true);
		} else {
			int[] cells = new int[frames.size];
			for (int i = 0; i < cells.length; i++) cells[i] = i;
			mementoManager.registerDisableTransparency(cells);
			setTransparency(false);
			for (int f = 0; f < getFrameCount(); f++) {
				Frame bottom = frames.get(f * layerCount);
				Util.removeTransparency(bottom.backBuffer, secondaryColorRGBA);
				uploadFrameToFrameSheet(bottom);
			}
			read(getBackBuffer());
		}
		changes = true;
	}

	/** Only the bottom layer of an opaque document has no alpha. */
	public boolean isTransparentLayer() {
		return useTransparency || currentLayer > 0;
	}

	// ---------------------------------------------------------------- drawing the screen

	public void setDrawingCanvas(boolean b) { drawingCanvas = b; }
	public void setDrawingCheckerboard(boolean b) { drawingCheckerboard = b; }
	public void setDrawingSelection(boolean b) { drawingSelection = b; }
	public void setDrawingGrid(boolean b) { drawingGrid = b; }
	public void setDrawingFrame(boolean b) { drawingFrame = b; }

	void drawCanvas() {
		camera.update();
		batch.setProjectionMatrix(camera.combined);
		batch.setTransformMatrix(identity);
		batch.enableBlending();
		batch.begin();
		int tiles = tileImage ? 1 : 0;
		for (int tx = -tiles; tx <= tiles; tx++)
			for (int ty = -tiles; ty <= tiles; ty++) {
				float x = tx * imageWidth, y = ty * imageHeight;
				if (drawingCheckerboard) {
					float cell = Util.transparentGridSize * settings.transparentGridScale / (currentZoom * settings.pixelAR.x);
					batch.draw(checked, x, y, imageWidth, imageHeight, 0, 0, Math.max(1, Math.round(imageWidth / cell)),
							Math.max(1, Math.round(imageHeight / cell)), false, false);
				}
				// On an opaque canvas the ghosts go over the frame, whose bottom layer would hide them; multiplied
				// (colour a*texel, alpha a), so the frame keeps its strength where a ghost is white.
				if (!useTransparency) {
					drawFrameCells(currentFrame, x, y, imageWidth, imageHeight, drawingCanvas);
					batch.setBlendFunction(GL20.GL_DST_COLOR, GL20.GL_ONE_MINUS_SRC_ALPHA);
				}
				for (int k = onionskinning; k >= 1; k--) {
					if (getFrameCount() <= 1) break;
					float a = 0.4f / k;
					batch.setColor(useTransparency ? 1 : a, useTransparency ? 1 : a, useTransparency ? 1 : a, a);
					drawFrameCells((currentFrame - k + getFrameCount() * k) % getFrameCount(), x, y, imageWidth, imageHeight, false);
				}
				batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
				batch.setColor(Color.WHITE);
				if (useTransparency) drawFrameCells(currentFrame, x, y, imageWidth, imageHeight, drawingCanvas);
			}
		if (referenceEnabled && referenceImage != null) {
			// As ReferenceConfig keeps them: referencePos is the lower left corner of the scaled image, referenceSR is
			// (scale, degrees counter-clockwise); it turns about its centre. Its region is flipped upside down, and
			// this camera is y up: scale -1 turns it the right way up.
			batch.setColor(1, 1, 1, referenceOpacity);
			float w = referenceImage.getRegionWidth() * referenceSR.x, h = referenceImage.getRegionHeight() * referenceSR.x;
			batch.draw(referenceImage, referencePos.x, referencePos.y, w * 0.5f, h * 0.5f, w, h, 1, -1, referenceSR.y);
			batch.setColor(Color.WHITE);
		}
		batch.end();
		shapes.setProjectionMatrix(camera.combined);
		shapes.setTransformMatrix(identity);
		if (drawingFrame && settings.drawFrame) {
			float b = settings.frameBorderWidth / (currentZoom * settings.pixelAR.x);
			shapes.begin(ShapeRenderer.ShapeType.Filled);
			shapes.setColor(Util.lineColor);
			shapes.rect(-b, -b, imageWidth + 2 * b, b);
			shapes.rect(-b, imageHeight, imageWidth + 2 * b, b);
			shapes.rect(-b, 0, b, imageHeight);
			shapes.rect(imageWidth, 0, b, imageHeight);
			shapes.end();
		}
		if (drawingGrid) drawGrids();
		if (drawingSelection && !selection.isEmpty())
			Util.drawMarquee(stateTime, camera, uicam, selection, Util.marqueeFinalColor, batch, shapes);
		batch.setProjectionMatrix(camera.combined);
		shapes.setProjectionMatrix(camera.combined);
		tools[currentTool.ordinal()].drawCanvas(batch, shapes);
	}

	/** Draws the visible layers of a frame; the current layer comes from the canvas when live is set. */
	void drawFrameCells(int frame, float x, float y, float w, float h, boolean live) {
		for (int l = 0; l < layerCount; l++) {
			Frame cell = frames.get(frame * layerCount + l);
			if (live && frame == currentFrame && l == currentLayer) {
				if (cell.visible) batch.draw(canvasRegion, x, y, w, h);
			} else if (cell.visible && (frame != currentFrame || l != currentLayer || drawingCanvas)) {
				batch.draw(cell.texture, x, y, w, h);
			}
		}
	}

	/**
	 * Draws every visible layer of a frame into the given rectangle with the caller's batch, which is
	 * open. live: the current layer comes from the canvas. checkerboard: the transparency checker goes
	 * behind.
	 */
	public void drawArtboard(int frame, float x, float y, float w, float h, boolean live, boolean checkerboard, boolean unused) {
		if (checkerboard) {
			float c = batch.getPackedColor();
			batch.setColor(Color.WHITE);
			batch.draw(checked, x, y, w, h, 0, 0, Math.max(1, Math.round(w / Util.dp8)), Math.max(1, Math.round(h / Util.dp8)), false, false);
			batch.setPackedColor(c);
		}
		drawFrameCells(frame, x, y, w, h, live);
	}

	/** The image size the grids' meshes were last made for. */
	int gridsWidth, gridsHeight;

	public void drawGrids() {
		if (gridsWidth != imageWidth || gridsHeight != imageHeight) {
			// The image changed size (opened, restored, turned, resized): the lines cover the new one.
			for (Grid g : grids) g.update(imageWidth, imageHeight);
			gridsWidth = imageWidth;
			gridsHeight = imageHeight;
		}
		for (Grid g : grids)
			if (g.enabled) g.draw(currentZoom, settings.pixelAR, camera);
	}

	// ---------------------------------------------------------------- camera

	void centerCamera() {
		if (camera == null) return;
		float fit = Math.min(Gdx.graphics.getWidth() * 0.8f / (imageWidth * settings.pixelAR.x), Gdx.graphics.getHeight() * 0.8f / (imageHeight * settings.pixelAR.y));
		currentZoom = Math.max(Util.minZoom, Math.min(Util.maxZoom, (float) Math.floor(Math.max(fit, 0.5f))));
		camera.position.set(imageWidth * 0.5f, imageHeight * 0.5f, 0);
		updateZoom();
		updatePosition();
	}

	/** Applies currentZoom and the pixel aspect to the camera; zoom stays within the limits unless they are off. */
	public void updateZoom() {
		if (!settings.disableZoomLimits) currentZoom = MathUtils.clamp(currentZoom, Util.minZoom, Util.maxZoom);
		camera.viewportWidth = Gdx.graphics.getWidth() / currentZoom / settings.pixelAR.x;
		camera.viewportHeight = Gdx.graphics.getHeight() / currentZoom / settings.pixelAR.y;
		camera.update();
	}

	/** Keeps some of the image on screen. */
	public void updatePosition() {
		float padX = camera.viewportWidth * 0.5f, padY = camera.viewportHeight * 0.5f;
		camera.position.x = MathUtils.clamp(camera.position.x, -padX + 1, imageWidth + padX - 1);
		camera.position.y = MathUtils.clamp(camera.position.y, -padY + 1, imageHeight + padY - 1);
		camera.update();
	}

	// ---------------------------------------------------------------- brush and tool plumbing

	/** Blending for painting: colour over, alpha accumulated. */
	public static void prepareBrush() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl20.glBlendEquationSeparate(GL20.GL_FUNC_ADD, GL20.GL_FUNC_ADD);
		Gdx.gl20.glBlendFuncSeparate(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
	}

	/** Blending for erasing a transparent layer: the stroke's alpha takes the canvas' alpha away. */
	public static void prepareEraser() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl20.glBlendEquationSeparate(GL20.GL_FUNC_ADD, GL20.GL_FUNC_ADD);
		Gdx.gl20.glBlendFuncSeparate(GL20.GL_ZERO, GL20.GL_ONE, GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_ALPHA);
	}

	public float getOpacity() {
		return colorDialog.opacity;
	}

	/** Builds the round brush of the given size (1..64); softness fades its edge. */
	public void setBrushSize(int size) {
		currentBrushSize = MathUtils.clamp(size, 1, 64);
		Pixmap mask = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
		mask.setBlending(Pixmap.Blending.None);
		brushMask = new float[currentBrushSize * currentBrushSize];
		brushPixels = 0;
		float r = currentBrushSize * 0.5f;
		for (int y = 0; y < currentBrushSize; y++)
			for (int x = 0; x < currentBrushSize; x++) {
				float d = Vector2.len(x + 0.5f - r, y + 0.5f - r);
				float a = macroPixel || currentBrushSize <= 2 || d <= r - r * brushSoftness ? 1 : MathUtils.clamp((r - d) / (r * brushSoftness), 0, 1);
				if (d > r && !macroPixel && currentBrushSize > 2) a = 0;
				brushMask[y * currentBrushSize + x] = a;
				if (a > 0) brushPixels++;
				mask.setColor(1, 1, 1, a);
				mask.drawPixel(x, y);
			}
		if (brushTexture == null) brushTexture = new Texture(mask);
		else brushTexture.draw(mask, 0, 0);
		mask.dispose();
		if (solidTexel == null) {
			Pixmap white = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
			white.setColor(Color.WHITE);
			white.fill();
			solidTexel = new Texture(white);
			white.dispose();
		}
	}

	/** The point and its images in every symmetry mirror, as pixel coordinates (x, y pairs). */
	float[] mirrored(int x, int y) {
		float[] pts = new float[2 << Math.min(mirrors.size(), 4)];
		pts[0] = x + 0.5f;
		pts[1] = y + 0.5f;
		int n = 1;
		for (Mirror m : mirrors) {
			float cx = imageWidth * 0.5f + m.offset.x, cy = imageHeight * 0.5f + m.offset.y;
			for (int i = 0, count = n; i < count; i++) {
				float d = (pts[i * 2] - cx) * m.normal.x + (pts[i * 2 + 1] - cy) * m.normal.y;
				pts[n * 2] = pts[i * 2] - 2 * d * m.normal.x;
				pts[n * 2 + 1] = pts[i * 2 + 1] - 2 * d * m.normal.y;
				n++;
			}
		}
		return pts;
	}

	/** Stamps the brush at (x, y) and at its mirror images into the bound buffer; returns the pixels covered. */
	public int drawBrush(int x, int y, Color color) {
		return stamp(x, y, color, currentBrushSize, true);
	}

	Texture solidTexel;

	int stamp(int x, int y, Color color, int size, boolean withMirrors) {
		float[] pts = withMirrors ? mirrored(x, y) : new float[] { x + 0.5f, y + 0.5f };
		// A single pixel and a macro pixel are solid, whatever the brush's shape and softness.
		boolean solid = size == 1 || macroPixel;
		int changed = 0;
		keepBlending();
		plotBatch.setProjectionMatrix(backCamera.combined);
		plotBatch.setColor(color.r, color.g, color.b, 1);
		plotBatch.begin();
		for (int i = 0; i < pts.length; i += 2) {
			int px = MathUtils.floor(pts[i]), py = MathUtils.floor(pts[i + 1]);
			int left = px - (size - 1) / 2, bottom = py - (size - 1) / 2;
			if (macroPixel) {
				left = Math.floorDiv(px, size) * size;
				bottom = Math.floorDiv(py, size) * size;
			}
			if (left + size <= 0 || bottom + size <= 0 || left >= imageWidth || bottom >= imageHeight) continue;
			if (solid) plotBatch.draw(solidTexel, left, bottom, size, size);
			else plotBatch.draw(brushTexture, left, bottom, size, size, 0, 0, size, size, false, false);
			changed += solid ? size * size : brushPixels;
		}
		endPlot();
		return changed;
	}

	/** Draws the whole brush once, without mirrors (the brush-size preview). */
	public void drawBrushCalculated(int x, int y, Color color) {
		stamp(x, y, color, currentBrushSize, false);
	}

	/** Within one stroke, overlapping stamps keep the strongest alpha instead of adding up. */
	public void continuousBrushStart() {
		Gdx.gl20.glBlendEquationSeparate(GL20.GL_FUNC_ADD, com.badlogic.gdx.graphics.GL30.GL_MAX);
	}

	public void continuousBrushStartFilled() {
		continuousBrushStart();
	}

	public int continuousBrushDraw(int x, int y, Color color) {
		return drawBrush(x, y, color);
	}

	public boolean continuousBrushDrawSingle(int x, int y, Color color) {
		return stamp(x, y, color, 1, true) > 0;
	}

	public void continuousBrushEnd() {
		Gdx.gl20.glBlendEquationSeparate(GL20.GL_FUNC_ADD, GL20.GL_FUNC_ADD);
	}

	/** Fills a rectangle of image pixels in the bound buffer. */
	public void fillArea(int x, int y, int w, int h, Color color) {
		shapes.setProjectionMatrix(backCamera.combined);
		shapes.setTransformMatrix(identity);
		shapes.begin(ShapeRenderer.ShapeType.Filled);
		shapes.setColor(color);
		shapes.rect(x, y, w, h);
		shapes.end();
	}

	/** Draws a textured quad with the given texture coordinates through proj into the bound buffer. */
	public void fillArea(Matrix4 proj, float x, float y, float w, float h, float u, float v, float u2, float v2, Texture t) {
		keepBlending();
		plotBatch.setProjectionMatrix(proj);
		plotBatch.setColor(Color.WHITE);
		plotBatch.begin();
		plotBatch.draw(t, x, y, w, h, u, v, u2, v2);
		endPlot();
	}

	/** plotBatch follows the blending the caller set, on or off. */
	static void keepBlending() {
		if (Gdx.gl.glIsEnabled(GL20.GL_BLEND)) plotBatch.enableBlending();
		else plotBatch.disableBlending();
	}

	/** Ends plotBatch, leaving blending on if it was (SpriteBatch.end turns it off), so a tool's blend mode lasts its whole stroke. */
	static void endPlot() {
		plotBatch.end();
		if (plotBatch.isBlendingEnabled()) Gdx.gl.glEnable(GL20.GL_BLEND);
	}

	/** Draws a texture-sized buffer over the whole texture, shifted by (dx, dy) image pixels, into the bound buffer. */
	static void plotQuad(Color tint, Matrix4 proj, Texture src, float dx, float dy) {
		keepBlending();
		plotBatch.setProjectionMatrix(proj);
		plotBatch.setColor(tint == null ? Color.WHITE : tint);
		plotBatch.begin();
		plotBatch.draw(src, dx, instance.imageHeight - src.getHeight() + dy, src.getWidth(), src.getHeight(), 0, 1, 1, 0);
		endPlot();
	}

	public static void plotFullscreen(Color tint, Matrix4 proj, FrameBuffer target, Texture src) {
		if (target != null) target.begin();
		plotQuad(tint, proj == null ? instance.backCamera.combined : proj, src, 0, 0);
		if (target != null) target.end();
	}

	/** Composites the tool's stroke onto the canvas, tinted by mult (its alpha is the opacity). */
	public void plotToolToTex(Color mult) {
		plotToolToTex(mult, 0, 0);
	}

	public void plotToolToTex(Color mult, Vector2 offset) {
		plotToolToTex(mult, offset.x, offset.y);
	}

	public void plotToolToTex(Color mult, float dx, float dy) {
		plotFullscreenShifted(mult, toolBuffer.getColorBufferTexture(), dx, dy);
	}

	void plotFullscreenShifted(Color mult, Texture src, float dx, float dy) {
		texture.begin();
		plotQuad(mult, backCamera.combined, src, dx, dy);
		texture.end();
	}

	StampShader stampShader;

	/** Composites the stroke only where the current pattern is black (white when inverted); ratio is how often it repeats. */
	public void plotStampedToolToTex(Color mult, Vector2 ratio, boolean invert) {
		if (stampShader == null) stampShader = new StampShader();
		onionBuffer.begin();
		Gdx.gl.glDisable(GL20.GL_BLEND);
		plotQuad(Color.WHITE, backCamera.combined, toolBuffer.getColorBufferTexture(), 0, 0);
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl20.glBlendFuncSeparate(GL20.GL_ZERO, GL20.GL_ONE, GL20.GL_ZERO, GL20.GL_SRC_ALPHA);
		stampShader.draw(ratio, invert);
		onionBuffer.end();
		prepareBrush();
		plotFullscreenShifted(mult, onionBuffer.getColorBufferTexture(), 0, 0);
	}

	/** The pattern shader, drawn over the whole texture with alpha 1 on the stamped cells and 0 elsewhere. */
	class StampShader {
		final com.badlogic.gdx.graphics.glutils.ShaderProgram program = new com.badlogic.gdx.graphics.glutils.ShaderProgram(
				Gdx.files.internal("data/pattern.vert"), Gdx.files.internal("data/pattern.frag"));

		void draw(Vector2 ratio, boolean invert) {
			TextureRegion region = currentPattern;
			program.bind();
			program.setUniformMatrix("u_projTrans", backCamera.combined);
			program.setUniformf("u_patternCoords", region.getU(), region.getV2(), region.getU2(), region.getV());
			program.setUniformf("u_patternFits", ratio);
			program.setUniformf("u_primaryColor", 1, 1, 1, invert ? 0 : 1);
			program.setUniformf("u_secondaryColor", 1, 1, 1, invert ? 1 : 0);
			program.setUniformi("u_pattern", 0);
			region.getTexture().bind(0);
			fullImageMesh.render(program, GL20.GL_TRIANGLES);
		}
	}

	public void pressTool(float x, float y, int button) {
		Tool tool = tools[currentTool.ordinal()];
		if (tool.shouldWriteStepBeforeEdit()) mementoManager.registerSnapshot(tool.getName(), tool.getIcon());
		tool.press(x, y, button);
		Gdx.graphics.requestRendering();
	}

	public void dragTool(float x, float y) {
		tools[currentTool.ordinal()].drag(x, y);
		Gdx.graphics.requestRendering();
	}

	/**
	 * Ends the stroke. A tool that made changes and does not commit itself gets its undo step (the back
	 * buffer before the stroke), then the canvas is written to the back buffer.
	 */
	public boolean releaseTool(float x, float y) {
		Tool tool = tools[currentTool.ordinal()];
		tool.release(x, y);
		boolean changed = tool.changesMade();
		if (!tool.isDoingComplexStuff()) {
			if (changed) {
				if (!tool.shouldWriteStepBeforeEdit())
					mementoManager.registerSnapshot(tool.getName(), tool.getIcon(), getBackBuffer(), currentCell());
				write(getBackBuffer());
				changes = true;
			} else if (tool.shouldWriteStepBeforeEdit()) {
				mementoManager.undoStep(false);
			}
		}
		Gdx.graphics.requestRendering();
		return changed;
	}

	// ---------------------------------------------------------------- input

	public PointerStatus findPointer(int id) {
		for (PointerStatus p : pointers)
			if (p.ID == id) return p;
		return null;
	}

	public PointerStatus findOrCreatePointer(int id) {
		PointerStatus p = findPointer(id);
		if (p == null) {
			p = new PointerStatus(id);
			pointers.add(p);
		}
		return p;
	}

	public void removePointer(PointerStatus p) {
		pointers.removeValue(p, true);
	}

	boolean uiBlocked() {
		return currentWorkspace != null && currentWorkspace.isCustomHandlingInput();
	}

	void toWorld(PointerStatus p, int screenX, int screenY) {
		p.lastScreenPos.set(screenX, screenY);
		camera.unproject(unproj.set(screenX, screenY, 0));
		p.lastPos.set(unproj.x, unproj.y);
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		Gdx.graphics.requestRendering();
		for (Panel p : panels)
			if (p.touchDown(screenX, screenY, pointer, button)) return true;
		PointerStatus p = findOrCreatePointer(pointer);
		p.button = button;
		p.startTime = TimeUtils.millis();
		toWorld(p, screenX, screenY);
		Workspace open = currentWorkspace;
		// a workspace that closed itself on this touch (the tutorial at its end) has used it
		if (open != null && (open.touchDown(screenX, screenY, pointer, button) || uiBlocked() || currentWorkspace != open)) return true;
		if (mainMenu.touchDown(screenX, screenY, pointer, button)) return true;
		if (uiRoot.touchDown(screenX, screenY, pointer, button)) return true;
		if (lcm.touchDown(screenX, screenY, pointer, button)) return true;
		if (tools[currentTool.ordinal()].touchDown(screenX, screenY, pointer, button)) return true;

		PointerStatus other = null;
		for (PointerStatus o : pointers)
			if (o != p && (o.status == PointerStatus.ActionStatus.Tool || o.status == PointerStatus.ActionStatus.Translating || o.status == PointerStatus.ActionStatus.Idle))
				other = o;
		if (other != null) {
			// A second finger: the stroke of the first is dropped and both pinch.
			if (other.status == PointerStatus.ActionStatus.Tool) {
				tools[currentTool.ordinal()].abort();
				read(getBackBuffer());
			}
			other.status = p.status = PointerStatus.ActionStatus.Pinch;
			pinchStartDistance = Math.max(1, other.lastScreenPos.dst(p.lastScreenPos));
			pinchStartZoom = currentZoom;
			pinchStartCenter.set(other.lastScreenPos).add(p.lastScreenPos).scl(0.5f);
		} else if (button == Input.Buttons.MIDDLE || zpb.isPanning() || currentWorkspace != null) {
			// While a workspace shows its preview on the canvas, a touch it leaves pans: a stroke
			// would write that preview into the back buffer.
			p.status = PointerStatus.ActionStatus.Translating;
		} else if (zpb.isZooming()) {
			p.status = PointerStatus.ActionStatus.Pinch;
			pinchStartZoom = currentZoom;
			pinchStartCenter.set(screenX, screenY);
		} else if (Gdx.input.isKeyPressed(Input.Keys.ALT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.ALT_RIGHT)) {
			// Dragging sideways with Alt held resizes the brush.
			p.status = PointerStatus.ActionStatus.BrushResize;
			resizeStartSize = currentBrushSize;
		} else {
			p.status = PointerStatus.ActionStatus.Tool;
			// The press type (1 primary, 2 secondary) is kept for the toolbar, which presses a new tool again with it.
			p.button = Gdx.app.getType() == Application.ApplicationType.Desktop ? (button == Input.Buttons.RIGHT ? 2 : 1) : colorDialog.selectedColor + 1;
			pressTool(p.lastPos.x, p.lastPos.y, p.button);
			if (settings.miniMovesOnDraw) miniView.recalcSize();
		}
		return true;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		Gdx.graphics.requestRendering();
		for (Panel p : panels)
			if (p.touchDragged(screenX, screenY, pointer)) return true;
		if (currentWorkspace != null && (currentWorkspace.touchDragged(screenX, screenY, pointer) || uiBlocked())) return true;
		if (mainMenu.touchDragged(screenX, screenY, pointer)) return true;
		PointerStatus p = findPointer(pointer);
		if (p == null || p.status != PointerStatus.ActionStatus.Tool && p.status != PointerStatus.ActionStatus.Translating
				&& p.status != PointerStatus.ActionStatus.Pinch && p.status != PointerStatus.ActionStatus.BrushResize) {
			if (uiRoot.touchDragged(screenX, screenY, pointer)) return true;
			if (lcm.touchDragged(screenX, screenY, pointer)) return true;
			return tools[currentTool.ordinal()].touchDragged(screenX, screenY, pointer);
		}
		switch (p.status) {
			case Tool:
				toWorld(p, screenX, screenY);
				dragTool(p.lastPos.x, p.lastPos.y);
				break;
			case Translating:
				camera.unproject(unproj.set(screenX, screenY, 0));
				camera.translate(p.lastPos.x - unproj.x, p.lastPos.y - unproj.y);
				updatePosition();
				toWorld(p, screenX, screenY);
				break;
			case BrushResize: {
				float grow = (screenX - p.lastScreenPos.x) / Util.dp8;
				setBrushSize(Math.round(resizeStartSize + grow));
				read(getBackBuffer());
				tools[currentTool.ordinal()].brushResizeShowOff((int) p.lastPos.x, (int) p.lastPos.y, 200);
				break;
			}
			case Pinch: {
				PointerStatus other = null;
				for (PointerStatus o : pointers)
					if (o != p && o.status == PointerStatus.ActionStatus.Pinch) other = o;
				p.lastScreenPos.set(screenX, screenY);
				if (other == null) {
					// The zoom button: dragging up zooms in.
					currentZoom = pinchStartZoom * (float) Math.pow(2, (pinchStartCenter.y - screenY) / (Util.dp48 * 2));
					updateZoom();
					updatePosition();
					break;
				}
				tmpV.set(other.lastScreenPos).add(p.lastScreenPos).scl(0.5f);
				camera.unproject(unproj.set(tmpV.x, tmpV.y, 0));
				float wx = unproj.x, wy = unproj.y;
				currentZoom = pinchStartZoom * other.lastScreenPos.dst(p.lastScreenPos) / pinchStartDistance;
				updateZoom();
				camera.unproject(unproj.set(tmpV.x, tmpV.y, 0));
				// The point between the fingers stays under them, and it follows them.
				camera.translate(wx - unproj.x, wy - unproj.y);
				camera.translate(-(tmpV.x - pinchStartCenter.x) / (currentZoom * settings.pixelAR.x), (tmpV.y - pinchStartCenter.y) / (currentZoom * settings.pixelAR.y));
				pinchStartCenter.set(tmpV);
				updatePosition();
				break;
			}
			default:
		}
		return true;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		Gdx.graphics.requestRendering();
		for (Panel p : panels)
			if (p.touchUp(screenX, screenY, pointer, button)) return true;
		PointerStatus p = findPointer(pointer);
		if (currentWorkspace != null && (currentWorkspace.touchUp(screenX, screenY, pointer, button) || uiBlocked())) {
			removePointer(p);
			return true;
		}
		if (mainMenu.touchUp(screenX, screenY, pointer, button)) {
			// The menu reads its pointer at release and leaves it.
			removePointer(p);
			return true;
		}
		if (p == null || p.status == PointerStatus.ActionStatus.Idle || p.status == PointerStatus.ActionStatus.取消) {
			if (p != null) removePointer(p);
			// First the bottles: a bottle a widget made from this press (a hold on a palette cell) drags with it.
			if (lcm.touchUp(screenX, screenY, pointer, button)) return true;
			if (uiRoot.touchUp(screenX, screenY, pointer, button)) return true;
			return tools[currentTool.ordinal()].touchUp(screenX, screenY, pointer, button);
		}
		if (p.status == PointerStatus.ActionStatus.Tool) {
			toWorld(p, screenX, screenY);
			// The stroke ends here, so a tool switch the release makes (the eyedropper's) doesn't release it again.
			p.status = PointerStatus.ActionStatus.Idle;
			releaseTool(p.lastPos.x, p.lastPos.y);
		} else if (p.status == PointerStatus.ActionStatus.BrushResize) {
			read(getBackBuffer());
		} else if (p.status != PointerStatus.ActionStatus.Translating && p.status != PointerStatus.ActionStatus.Pinch) {
			// A widget's own pointer (colour picking, colour editing): the widget reads it at release.
			uiRoot.touchUp(screenX, screenY, pointer, button);
		}
		removePointer(p);
		for (PointerStatus o : pointers)
			if (o.status == PointerStatus.ActionStatus.Pinch) {
				o.status = PointerStatus.ActionStatus.Translating;
				toWorld(o, (int) o.lastScreenPos.x, (int) o.lastScreenPos.y);
			}
		return true;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		for (Panel p : panels)
			if (p.mouseMoved(screenX, screenY)) return true;
		if (currentWorkspace != null && (currentWorkspace.mouseMoved(screenX, screenY) || uiBlocked())) return true;
		if (mainMenu.mouseMoved(screenX, screenY) || uiRoot.mouseMoved(screenX, screenY)) return true;
		return tools[currentTool.ordinal()].mouseMoved(screenX, screenY);
	}

	/** The wheel zooms by powers of two around the pointer. */
	@Override
	public boolean scrolled(float amountX, float amountY) {
		Gdx.graphics.requestRendering();
		for (Panel p : panels)
			if (p.scrolled(amountX, amountY)) return true;
		if (currentWorkspace != null && (currentWorkspace.scrolled(amountX, amountY) || uiBlocked())) return true;
		if (mainMenu.scrolled(amountX, amountY) || uiRoot.scrolled(amountX, amountY) || lcm.scrolled(amountX, amountY)) return true;
		camera.unproject(unproj.set(Gdx.input.getX(), Gdx.input.getY(), 0));
		float wx = unproj.x, wy = unproj.y;
		currentZoom *= (float) Math.pow(2, -amountY);
		updateZoom();
		camera.unproject(unproj.set(Gdx.input.getX(), Gdx.input.getY(), 0));
		camera.translate(wx - unproj.x, wy - unproj.y);
		updatePosition();
		return true;
	}

	@Override
	public boolean keyDown(int keycode) {
		Gdx.graphics.requestRendering();
		for (Panel p : panels)
			if (p.keyDown(keycode)) return true;
		Workspace open = currentWorkspace;
		// a workspace that closed itself on this key (the tutorial on BACK) has used it
		if (open != null && (open.keyDown(keycode) || uiBlocked() || currentWorkspace != open)) return true;
		if (mainMenu.keyDown(keycode) || uiRoot.keyDown(keycode) || lcm.keyDown(keycode)) return true;
		if (tools[currentTool.ordinal()].keyDown(keycode)) return true;
		if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
			exit();
			return true;
		}
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		for (Panel p : panels)
			if (p.keyUp(keycode)) return true;
		if (currentWorkspace != null && (currentWorkspace.keyUp(keycode) || uiBlocked())) return true;
		if (mainMenu.keyUp(keycode) || uiRoot.keyUp(keycode) || lcm.keyUp(keycode)) return true;
		return tools[currentTool.ordinal()].keyUp(keycode);
	}

	@Override
	public boolean keyTyped(char character) {
		for (Panel p : panels)
			if (p.keyTyped(character)) return true;
		if (currentWorkspace != null && (currentWorkspace.keyTyped(character) || uiBlocked())) return true;
		if (mainMenu.keyTyped(character) || uiRoot.keyTyped(character) || lcm.keyTyped(character)) return true;
		return tools[currentTool.ordinal()].keyTyped(character);
	}

	// ---------------------------------------------------------------- edit menu

	/** Registers an undo step for the current cell, applies the change to its back buffer and shows it. */
	void editCell(String name, String icon, Runnable change) {
		mementoManager.registerSnapshot(name, atlases.get("MainMenu").get(icon), getBackBuffer(), currentCell());
		change.run();
		read(getBackBuffer());
		changes = true;
		Gdx.graphics.requestRendering();
	}

	/** Clears the selection, or the whole layer, to transparency or to the secondary colour. */
	public void clear() {
		editCell("清空", "clear", new Runnable() {
			@Override
			public void run() {
				Pixmap b = getBackBuffer();
				b.setBlending(Pixmap.Blending.None);
				b.setColor(isTransparentLayer() ? Color.CLEAR : secondaryColor);
				for (int y = 0; y < imageHeight; y++)
					for (int x = 0; x < imageWidth; x++)
						if (selection.isEmpty() || selection.isPixelSet(x, y)) b.drawPixel(x, y);
			}
		});
	}

	ImageClipboard clipboard;

	public void copySelected() {
		// FreeTransform places the paste in world space (y up), where the selection is at its visual boundaries.
		Rectangle r = selection.isEmpty() ? new Rectangle(0, 0, imageWidth, imageHeight) : selection.getVisualBoundaries();
		Pixmap image = selection.isEmpty() ? copyOf(getBackBuffer()) : Util.getSelectedPixmap(selection, getBackBuffer(), secondaryColor, !isTransparentLayer());
		clipboard = new ImageClipboard(image, r.x, r.y);
		basicToast.show("复制", Util.toastShortTime);
	}

	public void cutSelected() {
		copySelected();
		clear();
		basicToast.show("剪切", Util.toastShortTime);
	}

	public void pasteSelected() {
		if (clipboard == null) return;
		currentWorkspace = freeTransform;
		freeTransform.start(clipboard);
	}

	Pixmap copyOf(Pixmap p) {
		Pixmap c = new Pixmap(p.getWidth(), p.getHeight(), Pixmap.Format.RGBA8888);
		c.setBlending(Pixmap.Blending.None);
		c.drawPixmap(p, 0, 0);
		return c;
	}

	/** Adds the selection, turned black and white, as a dither pattern and makes it current. */
	public void selectionToPattern() {
		if (selection.isEmpty()) return;
		Pixmap pattern = selection.getPixels(getBackBuffer());
		PatternUtils.convertFormat(pattern);
		currentPattern = new TextureRegion(new Texture(pattern));
		pattern.dispose();
		patterns.put("选择 " + (patterns.size + 1), currentPattern);
	}

	/** Replaces every frame's cells by the given transform of them (flips and turns), as one undo step. */
	void transformAll(String name, String icon, boolean swapSides, java.util.function.Function<Pixmap, Pixmap> op) {
		Pixmap[] snapshots = new Pixmap[frames.size];
		for (int i = 0; i < frames.size; i++) {
			Frame f = frames.get(i);
			snapshots[i] = f.backBuffer;
			f.backBuffer = op.apply(f.backBuffer);
			f.backBuffer.setBlending(Pixmap.Blending.None);
		}
		int oW = imageWidth, oH = imageHeight;
		if (swapSides) {
			imageWidth = oH;
			imageHeight = oW;
			textureWidth = Util.nextPOT(imageWidth);
			textureHeight = Util.nextPOT(imageHeight);
			recreateTextures();
			createMeshes();
			selection.updateSize(imageWidth, imageHeight);
		}
		mementoManager.registerResize(snapshots, 0, 0, oW, oH, imageWidth, imageHeight);
		mementoManager.join(name, 1, atlases.get("MainMenu").get(icon));
		updateFrameSheetRegions();
		uploadFramesToFrameSheet();
		read(getBackBuffer());
		changes = true;
		if (swapSides) centerCamera();
		Gdx.graphics.requestRendering();
	}

	public void horizontalMirror() {
		transformAll("水平镜像", "hmirror", false, Util::mirrorH);
	}

	public void verticalMirror() {
		transformAll("垂直镜像", "vmirror", false, Util::mirrorV);
	}

	public void rotate180() {
		transformAll("旋转 180°", "rot180", false, Util::rotate180);
	}

	public void rotate90cw() {
		transformAll("旋转 90°", "rot90cw", true, Util::rotate90cw);
	}

	public void rotate90ccw() {
		transformAll("旋转 90°", "rot90ccw", true, Util::rotate90ccw);
	}

	// ---------------------------------------------------------------- colours

	public void setPrimaryColor(float r, float g, float b, float a) {
		primaryColor.set(r, g, b, a);
		primaryColorRGBA = Color.rgba8888(primaryColor);
		Gdx.graphics.requestRendering();
	}

	public void setSecondaryColor(float r, float g, float b, float a) {
		secondaryColor.set(r, g, b, a);
		secondaryColorRGBA = Color.rgba8888(secondaryColor);
		Gdx.graphics.requestRendering();
	}

	/** Moves the colour, opaque, to the end of the recent colours, which show newest first. */
	public void addRecentColor(Color color) {
		recentColors.update(new Color(color.r, color.g, color.b, 1));
	}

	// ---------------------------------------------------------------- settings, view, platform

	/** Reads back at start every preference the settings sheets write. */
	void loadSettings() {
		Util.stringToColor(Util.preferences.getString("backgroundColor", "00000000"), settings.backgroundColor);
		settings.pixelAR.set(Util.preferences.getFloat("prefPixelARx", settings.pixelAR.x), Util.preferences.getFloat("prefPixelARy", settings.pixelAR.y));
		settings.miniMovesOnDraw = Util.preferences.getBoolean("prefMiniMovesOnDraw", settings.miniMovesOnDraw);
		LockRotation lock = LockRotation.fromId(Util.preferences.getInteger("prefLockRotation", settings.lockRotation.getId()));
		if (lock != null) settings.lockRotation = lock;
		settings.immersiveMode = Util.preferences.getBoolean("prefImmersiveMode", settings.immersiveMode);
		updateRotationLock();
		updateImmersiveMode();
	}

	/** Shows or hides the view widgets as the preferences say, and brings back the mini view's state and place and the grids. */
	void loadViewSettings() {
		miniView.setShowing(Util.preferences.getBoolean("prefEnableMiniView", true));
		miniView.state = Util.preferences.getInteger("prefMiniViewState", MiniView.NORMAL);
		// Collapsed, its buttons stay hidden until it opens again, as after its down button.
		if (miniView.state < MiniView.NORMAL) for (Widget w : miniView.usable.children) w.visible = false;
		if (Util.preferences.contains("prefMiniViewPosX"))
			miniView.rect.setPosition(Util.preferences.getFloat("prefMiniViewPosX"), Util.preferences.getFloat("prefMiniViewPosY"));
		miniView.recalcSize();
		zpb.visible = Util.preferences.getBoolean("prefEnableArtboardControls", true);
		rulers.visible = Util.preferences.getBoolean("prefEnableRulers", false);
		coordinates.visible = Util.preferences.getBoolean("prefEnableCoordinates", false);
		String json = Util.preferences.getString("prefGrids", null);
		if (json != null) grids.addAll(Util.json.fromJson(Array.class, Grid.class, json)); // drawGrids makes their meshes
	}

	public void updateRotationLock() {
		ar.updateRotationLock(settings.lockRotation);
	}

	public void updateImmersiveMode() {
		ar.updateImmersiveMode(settings.immersiveMode);
	}

	public void serializeGrids() {
		Util.preferences.putString("prefGrids", Util.json.toJson(grids, Array.class, Grid.class));
		Util.preferences.flush();
	}

	/** The answer to the storage permission request (on Android's UI thread) reaches the open file dialogs. */
	public void writePermissionUpdated(final boolean granted) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				// a denial opens a message dialog in panels, so go over a copy
				for (Panel p : new Array<Panel>(panels))
					if (p instanceof WritePermissionListener) ((WritePermissionListener) p).writePermissionUpdated(granted);
			}
		});
	}

	/** The system is very low on memory while we run: the undo history goes. */
	public void trimMemoryCritical() {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				mementoManager.truncate();
				mementoManager.trim(mementoManager.getPosition());
			}
		});
	}

	/** In the background and low on memory: the older half of the undo history goes. */
	public void trimMemoryModerate() {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				mementoManager.trim(mementoManager.getPosition() / 2);
			}
		});
	}

	/** The welcome dialog over the tutorial on the first run; the changelog on the first run of a newer build. */
	void showFirstRunDialogs() {
		int lastBuild = Util.preferences.getInteger("prefLastBuild", 0);
		if (lastBuild == 0) {
			// the tutorial starts once the welcome dialog is closed, so the two texts don't overlap
			panels.insert(0, new WelcomeDialog(this) {
				@Override
				public void onRemoving() {
					Tutorial tutorial = new Tutorial(Pixly.this);
					currentWorkspace = tutorial;
					tutorial.start();
				}
			});
		} else if (lastBuild < Util.currentBuild) {
			panels.insert(0, new Changelog(this, "Pixly 已更新到版本 " + Util.currentBuild + "。\n\n点击任意处关闭。"));
		}
		Util.preferences.putInteger("prefLastBuild", Util.currentBuild);
		Util.preferences.flush();
	}

	// ---------------------------------------------------------------- files

	/** Where the open work is kept while the app is away: the sheet, and its definition for an animation. */
	static final String BACKUP_IMAGE = "backup.png", BACKUP_DEFINITION = "backup.anim";

	/**
	 * Keeps the open work for the next launch: unsaved changes go to local files, and the files it was
	 * opened from or saved to are remembered.
	 */
	void saveBackup() {
		com.badlogic.gdx.Preferences p = Util.preferences;
		boolean kept = false;
		if (changes) {
			try {
				writeDocument(Gdx.files.local(BACKUP_IMAGE).write(false), frames.size > 1 ? Gdx.files.local(BACKUP_DEFINITION).write(false) : null);
				kept = true;
			} catch (Exception e) {
				Gdx.app.error("saveBackup", e.toString());
			}
		}
		p.putBoolean("hasBackup", kept);
		p.putBoolean("backupHasAnimDef", frames.size > 1);
		p.putBoolean("backupHasHandles", handles != null && handles.canBeSerialized());
		p.remove("backupLastDefinitionHandle");
		if (handles != null && handles.canBeSerialized()) handles.serialize(ar, p);
		p.flush();
	}

	/** Brings back the work saveBackup kept: the unsaved pixels, or else the file it was last opened from or saved to. */
	void restoreBackup() {
		com.badlogic.gdx.Preferences p = Util.preferences;
		boolean kept = p.getBoolean("hasBackup", false);
		LocalHandles last = null;
		if (p.getBoolean("backupHasHandles", false))
			last = new LocalHandles(p.contains("backupLastDefinitionHandle") ? Gdx.files.absolute(p.getString("backupLastDefinitionHandle")) : null,
					Gdx.files.absolute(p.getString("backupLastFileHandle")));
		try {
			if (kept) loadDocument(Gdx.files.local(BACKUP_IMAGE), p.getBoolean("backupHasAnimDef", false) ? Gdx.files.local(BACKUP_DEFINITION) : null);
			else if (last != null) loadDocument(last.image, last.definition);
			else return;
		} catch (Exception e) {
			Gdx.app.error("restoreBackup", e.toString());
			return;
		}
		handles = last;
		changes = kept;
		loadedFromBackup = true;
	}

	/** Asks for a size, then starts a blank document of it. */
	public void newSprite() {
		Gdx.input.getTextInput(new Input.TextInputListener() {
			@Override
			public void input(String text) {
				String[] wh = text.toLowerCase().split("[x*, ]+");
				try {
					int w = Integer.parseInt(wh[0].trim()), h = Integer.parseInt(wh[wh.length - 1].trim());
					if (w < 1 || h < 1 || w > 2048 || h > 2048) throw new NumberFormatException();
					newArtboard(w, h);
				} catch (Exception e) {
					basicToast.show("无效的大小: " + text, Util.toastErrorTime);
				}
			}

			@Override
			public void canceled() {
			}
		}, "新建 (宽x高)", imageWidth + "x" + imageHeight, "");
	}

	/** Opens a pixmap as a new one-frame document. */
	public void loadImage(Pixmap pixmap) {
		boolean transparent = Util.hasTransparency(pixmap);
		setTransparency(transparent);
		newArtboard(pixmap.getWidth(), pixmap.getHeight());
		getBackBuffer().drawPixmap(pixmap, 0, 0);
		read(getBackBuffer());
	}

	public void openFile() {
		panels.insert(0, new FileOpenDialog(this, "打开", new FileOpenDialog.FODCallback() {
			@Override
			public void triggerCancel() {
			}

			@Override
			public void triggerLoad(FileHandle handle) {
				openFile(handle);
			}
		}, false, Util.supportedAnimExtensions, Util.supportedAnimMimeTypes));
	}

	/** Opens an image as one frame, or an animation definition with the png of the same name beside it. */
	public void openFile(FileHandle file) {
		boolean image = java.util.Arrays.asList(Util.supportedImagesExtensions).contains(file.extension().toLowerCase());
		FileHandle definition = image ? null : file, sheet = image ? file : file.sibling(file.nameWithoutExtension() + ".png");
		try {
			loadDocument(sheet, definition);
		} catch (Exception e) {
			cantRead(file, e);
			return;
		}
		handles = new LocalHandles(definition, sheet);
		loadedFromBackup = false;
	}

	void cantRead(FileHandle file, Exception e) {
		Gdx.app.error("files", e.toString());
		Util.error("无法打开 " + file.name());
	}

	/**
	 * Replaces the document by the sheet, cut into frames and layers as the definition says (or as one
	 * frame without one). Anything it can't read throws before the document changes.
	 */
	void loadDocument(FileHandle sheetFile, FileHandle definitionFile) throws Exception {
		AnimDefinition def = null;
		if (definitionFile != null) {
			def = Util.loadAnimationDefinition(definitionFile.name(), definitionFile.readString("UTF-8").toCharArray());
			if (def == null || def.frameCount < 1 || def.frameCount % def.layerCount != 0 || def.frameWidth < 1 || def.frameHeight < 1)
				throw new java.io.IOException("无效的动画定义 " + definitionFile.name());
		}
		Pixmap sheet = new Pixmap(sheetFile);
		if (def == null) {
			loadImage(sheet);
		} else {
			newArtboard(def.frameWidth, def.frameHeight);
			for (Frame f : frames) f.dispose();
			frames.clear();
			layerCount = def.layerCount;
			for (AnimDefinition.FrameStructure s : def.frames) {
				Frame f = newCell(s.duration, false);
				f.backBuffer.drawPixmap(sheet, 0, 0, s.x, s.y, s.w, s.h);
				f.visible = s.visible;
				frames.add(f);
			}
			boolean transparent = false;
			for (int i = 0; i < frames.size; i += layerCount) transparent |= Util.hasTransparency(frames.get(i).backBuffer);
			setTransparency(transparent);
			updateFrameSheetRegions();
			uploadFramesToFrameSheet();
			read(getBackBuffer());
			animationEditor.updateFrameCountText();
			animationEditor.calculateScrollLength();
			layerEditor.updateLayerCountText();
			layerEditor.calculateScrollLength();
		}
		sheet.dispose();
		changes = false;
	}

	public void openSheet() {
		panels.insert(0, new FileOpenDialog(this, "打开一张动态图表", new FileOpenDialog.FODCallback() {
			@Override
			public void triggerCancel() {
			}

			@Override
			public void triggerLoad(FileHandle handle) {
				openSheet(handle);
			}
		}, false, Util.supportedImagesExtensions, Util.supportedImagesMimeTypes));
	}

	/** Starts the ImportSheet workspace on the image, where the user cuts it into frames. */
	public void openSheet(FileHandle file) {
		Pixmap sheet;
		try {
			sheet = new Pixmap(file);
		} catch (Exception e) {
			cantRead(file, e);
			return;
		}
		currentWorkspace = new com.zalnodor.pixly.workspaces.ImportSheet(this, sheet);
		currentWorkspace.start();
		sheet.dispose();
	}

	public void importFrames() {
		panels.insert(0, new FileOpenDialog(this, "导入帧", new FileOpenDialog.FODCallback() {
			@Override
			public void triggerCancel() {
			}

			@Override
			public void triggerLoad(FileHandle handle) {
				importFrames(handle);
			}

			@Override
			public void triggerLoadVarious(FileHandle... handles) {
				importFrames(handles);
			}
		}, true, Util.supportedImagesExtensions, Util.supportedImagesMimeTypes));
	}

	/** Appends each image as a new frame (on the bottom layer), one undo step each; if one can't be read, none is added. */
	public void importFrames(FileHandle... files) {
		Pixmap[] images = new Pixmap[files.length];
		for (int i = 0; i < files.length; i++) {
			try {
				images[i] = new Pixmap(files[i]);
			} catch (Exception e) {
				for (int j = 0; j < i; j++) images[j].dispose();
				cantRead(files[i], e);
				return;
			}
		}
		for (Pixmap image : images) {
			insertFrame(getFrameCount(), false);
			Frame cell = frames.get(frames.size - layerCount);
			cell.backBuffer.setBlending(Pixmap.Blending.SourceOver);
			cell.backBuffer.drawPixmap(image, 0, 0);
			cell.backBuffer.setBlending(Pixmap.Blending.None);
			uploadFrameToFrameSheet(cell);
			image.dispose();
		}
		Gdx.graphics.requestRendering();
	}

	/** Saves to the files the work came from; without them, or when they can't hold an animation, asks where. */
	public void save() {
		if (handles == null || frames.size > 1 && !handles.alreadyHasAnimation()) saveAs();
		else saveTo(handles);
	}

	public void saveAs() {
		askFile("image/png", "png", new FileJob() {
			@Override
			public void write(FileHandle file) {
				saveAs(file);
			}
		});
	}

	/** Saves as the given png, with the definition of the same name (.anim) beside it when there is more than one frame or layer. */
	public void saveAs(FileHandle file) {
		LocalHandles h = frames.size > 1 ? new LocalHandles(file.sibling(file.nameWithoutExtension() + ".anim"), file) : new LocalHandles(file);
		if (saveTo(h)) handles = h;
	}

	boolean saveTo(Handles h) {
		try {
			writeDocument(h.getImageOutputStream(), frames.size > 1 || h.alreadyHasAnimation() ? h.getDefinitionOutputStream() : null);
		} catch (Exception e) {
			Gdx.app.error("save", e.toString());
			Util.error("无法保存 " + h.getTitle());
			return false;
		}
		h.commitFiles(ar);
		changes = false;
		basicToast.show("已保存 " + h.getTitle(), Util.toastShortTime);
		return true;
	}

	/**
	 * Writes every cell into one PNG sheet, frames left to right and layers top to bottom, and, when
	 * definition is given, their places, durations and visibility in the format Util.loadAnimationDefinition reads.
	 */
	void writeDocument(java.io.OutputStream image, java.io.OutputStream definition) throws java.io.IOException {
		int frameCount = getFrameCount();
		Pixmap sheet = new Pixmap(imageWidth * frameCount, imageHeight * layerCount, Pixmap.Format.RGBA8888);
		sheet.setBlending(Pixmap.Blending.None);
		for (int i = 0; i < frames.size; i++)
			sheet.drawPixmap(frames.get(i).backBuffer, i / layerCount * imageWidth, i % layerCount * imageHeight);
		try {
			writePNG(sheet, image);
			if (definition == null) return;
			com.badlogic.gdx.utils.XmlWriter xml = new com.badlogic.gdx.utils.XmlWriter(new java.io.OutputStreamWriter(definition, "UTF-8"));
			xml.element("Animation").attribute("version", "1.5");
			xml.element("Info").attribute("帧宽", imageWidth).attribute("帧高", imageHeight).attribute("sheetWidth", imageWidth * frameCount)
					.attribute("sheetHeight", imageHeight * layerCount).attribute("layerCount", layerCount).pop();
			xml.element("帧").attribute("length", frames.size);
			for (int i = 0; i < frames.size; i++) {
				Frame f = frames.get(i);
				xml.element("帧").attribute("duration", f.duration).attribute("visible", f.visible);
				xml.element("Region").attribute("x", i / layerCount * imageWidth).attribute("y", i % layerCount * imageHeight)
						.attribute("width", imageWidth).attribute("height", imageHeight).pop().pop();
			}
			xml.close();
		} finally {
			if (definition != null) definition.close();
		}
	}

	/** Writes the pixmap as a PNG, top row first, then disposes it and closes the stream. */
	static void writePNG(Pixmap pixmap, java.io.OutputStream out) throws java.io.IOException {
		com.badlogic.gdx.graphics.PixmapIO.PNG png = new com.badlogic.gdx.graphics.PixmapIO.PNG();
		png.setFlipY(false);
		try {
			png.write(out, pixmap);
		} finally {
			png.dispose();
			pixmap.dispose();
			out.close();
		}
	}

	/** The visible layers of a frame composited into one pixmap, each pixel drawn scale x scale. */
	Pixmap flatten(int frame, int scale) {
		Pixmap flat = new Pixmap(imageWidth * scale, imageHeight * scale, Pixmap.Format.RGBA8888);
		flat.setFilter(Pixmap.Filter.NearestNeighbour);
		for (int l = 0; l < layerCount; l++) {
			Frame cell = frames.get(frame * layerCount + l);
			if (cell.visible) flat.drawPixmap(cell.backBuffer, 0, 0, imageWidth, imageHeight, 0, 0, flat.getWidth(), flat.getHeight());
		}
		return flat;
	}

	/** How many times the image fits in size, at least once. */
	int scaleFor(int size) {
		return Math.max(1, size / Math.max(imageWidth, imageHeight));
	}

	/**
	 * Writes every frame's visible layers, scaled, as a looping GIF with each frame's duration. Pixels
	 * under half opacity become transparent, through a key colour that no other pixel has.
	 */
	void writeGIF(java.io.OutputStream out, int scale) throws java.io.IOException {
		Pixmap[] flat = new Pixmap[getFrameCount()];
		com.badlogic.gdx.utils.IntSet used = new com.badlogic.gdx.utils.IntSet();
		boolean transparent = false;
		for (int f = 0; f < flat.length; f++) {
			flat[f] = flatten(f, scale);
			for (int y = 0; y < flat[f].getHeight(); y++)
				for (int x = 0; x < flat[f].getWidth(); x++) {
					int c = flat[f].getPixel(x, y);
					if ((c & 0xff) < 128) transparent = true;
					else used.add(c | 0xff);
				}
		}
		int key = 0xff00ffff;
		while (used.contains(key)) key -= 0x100;
		PixlyGIFEncoder gif = new PixlyGIFEncoder();
		gif.setTransparentColor(new Color(key & 0xffffff00));
		gif.writeHeader(flat[0].getWidth(), flat[0].getHeight(), 8, transparent);
		for (int f = 0; f < flat.length; f++) {
			for (int y = 0; y < flat[f].getHeight(); y++)
				for (int x = 0; x < flat[f].getWidth(); x++)
					if ((flat[f].getPixel(x, y) & 0xff) < 128) flat[f].drawPixel(x, y, key);
			gif.writeFrame(flat[f], frames.get(f * layerCount).duration);
			flat[f].dispose();
		}
		gif.finish(out);
	}

	/** Writes a chosen file. */
	interface FileJob {
		void write(FileHandle file) throws Exception;
	}

	/** Asks where to save a file of the given type, then runs the job on it. */
	void askFile(String mimeType, String extension, final FileJob job) {
		panels.insert(0, new FileSaveDialog(this, false, new FileSaveDialog.FSDCallback() {
			@Override
			public void triggerSave(FileHandle file) {
				try {
					job.write(file);
				} catch (Exception e) {
					Gdx.app.error("export", e.toString());
					Util.error("无法保存 " + file.name());
				}
			}

			@Override
			public void triggerCancel() {
			}
		}, mimeType, extension));
	}

	public void exportGIF() {
		askFile("image/gif", "gif", new FileJob() {
			@Override
			public void write(FileHandle file) throws Exception {
				exportGIF(file);
			}
		});
	}

	public void exportGIF(FileHandle file) throws java.io.IOException {
		writeGIF(file.write(false), 1);
		exported(file);
	}

	public void exportFrame() {
		askFile("image/png", "png", new FileJob() {
			@Override
			public void write(FileHandle file) throws Exception {
				exportFrame(file);
			}
		});
	}

	/** The current frame's visible layers as one PNG. */
	public void exportFrame(FileHandle file) throws java.io.IOException {
		writePNG(flatten(currentFrame, 1), file.write(false));
		exported(file);
	}

	public void exportFrames() {
		askFile("image/png", "png", new FileJob() {
			@Override
			public void write(FileHandle file) throws Exception {
				exportFrames(file);
			}
		});
	}

	/** One PNG per frame beside the chosen name: name_1.png, name_2.png... */
	public void exportFrames(FileHandle file) throws java.io.IOException {
		for (int f = 0; f < getFrameCount(); f++) {
			FileHandle out = file.sibling(file.nameWithoutExtension() + "_" + (f + 1) + ".png");
			writePNG(flatten(f, 1), out.write(false));
			ar.scanMedia(out.path());
		}
		basicToast.show("已导出 " + getFrameCount() + " 帧", Util.toastShortTime);
	}

	public void exportSpriteSheet() {
		askFile("image/png", "png", new FileJob() {
			@Override
			public void write(FileHandle file) throws Exception {
				exportSpriteSheet(file);
			}
		});
	}

	/** Every frame's visible layers side by side, left to right, in one PNG. */
	public void exportSpriteSheet(FileHandle file) throws java.io.IOException {
		Pixmap sheet = new Pixmap(imageWidth * getFrameCount(), imageHeight, Pixmap.Format.RGBA8888);
		sheet.setBlending(Pixmap.Blending.None);
		for (int f = 0; f < getFrameCount(); f++) {
			Pixmap flat = flatten(f, 1);
			sheet.drawPixmap(flat, f * imageWidth, 0);
			flat.dispose();
		}
		writePNG(sheet, file.write(false));
		exported(file);
	}

	void exported(FileHandle file) {
		ar.scanMedia(file.path());
		basicToast.show("已导出 " + file.name(), Util.toastShortTime);
	}

	/** Shares the current frame as a PNG scaled up to about Util.shareScaleSize, written under external storage. */
	public void share() {
		FileHandle file = Gdx.files.external("Pixly/share.png");
		try {
			writePNG(flatten(currentFrame, scaleFor(Util.shareScaleSize)), file.write(false));
		} catch (Exception e) {
			Gdx.app.error("share", e.toString());
			Util.error("无法保存 " + file.name());
			return;
		}
		ar.share(file.path());
	}

	/** Shares the animation as a GIF scaled up to about Util.shareGIFScaleSize, written under external storage. */
	public void shareGIF() {
		FileHandle file = Gdx.files.external("Pixly/share.gif");
		try {
			writeGIF(file.write(false), scaleFor(Util.shareGIFScaleSize));
		} catch (Exception e) {
			Gdx.app.error("shareGIF", e.toString());
			Util.error("无法保存 " + file.name());
			return;
		}
		ar.shareGIF(file.path());
	}

	/** Leaves the editor; with unsaved changes, only once the user agrees to lose them. */
	public void exit() {
		if (!changes) {
			Gdx.app.exit();
			return;
		}
		panels.insert(0, new YesNoDialog("退出", "有未保存的更改，你确定要退出吗?", true, new YesNoDialog.YesNoCallback() {
			@Override
			public void trigger(boolean yes) {
				if (!yes) return;
				changes = false;
				Gdx.app.exit();
			}
		}));
	}

	// ---------------------------------------------------------------- palettes

	static final String PALETTES_FOLDER = "Pixly/palettes/";
	Palette recentColors;

	/** The system palettes (standard colours, recent colours), then the user's JASC files in external Pixly/palettes/. */
	void loadPalettes() {
		palettes.add(Palette.generateStandardColors());
		recentColors = new Palette("最近的颜色", null);
		recentColors.inverse = true;
		palettes.add(recentColors);
		FileHandle[] files = Gdx.files.external(PALETTES_FOLDER).list(".pal");
		java.util.Arrays.sort(files, Util.filesDefaultOrderer);
		for (FileHandle file : files) {
			Palette p = Palette.loadJASC(file.read(), file.nameWithoutExtension());
			if (p == null) continue;
			p.owns = true;
			p.handle = file;
			palettes.add(p);
		}
	}

	/** Writes every palette of the user's to its file. */
	void savePalettes() {
		for (Palette p : palettes)
			if (p.owns && p.handle != null) p.saveJASC();
	}

	public boolean isSystemPalette(Palette palette) {
		return palettes.indexOf(palette, true) < SYSTEM_PALLETES;
	}

	/** Adds a palette of the user's with copies of the colours and writes its file; notify shows a toast. */
	public void createOwnPalette(String name, boolean notify, Color... colors) {
		Palette p = new Palette(name, null);
		for (Color c : colors) p.addColor(c);
		p.owns = true;
		p.handle = reserveOwnPalette(name);
		p.name = p.handle.nameWithoutExtension();
		p.saveJASC();
		palettes.add(p);
		if (notify) basicToast.show("已创建调色板 '" + p.name + "'", 2.5f);
	}

	/** A file in Pixly/palettes/ named after name that doesn't exist yet: "name.pal", else "name 2.pal", ... */
	public FileHandle reserveOwnPalette(String name) {
		FileHandle folder = Gdx.files.external(PALETTES_FOLDER);
		folder.mkdirs();
		FileHandle file = folder.child(name + ".pal");
		for (int i = 2; file.exists(); i++)
			file = folder.child(name + " " + i + ".pal");
		return file;
	}

	/** Removes the palette, and its file when it is the user's; panels showing it switch to the first palette. */
	public void deletePalette(Palette palette) {
		palettes.removeValue(palette, true);
		if (palette.owns && palette.handle != null) palette.handle.delete();
		for (Spinner<Palette> s : new Spinner[] { paletteViewer.palettes, paletteManager.palettes })
			if (s.choosen == palette) {
				s.choosen = palettes.first();
				s.callback.onChange(palette, s.choosen);
			}
	}

	// ---------------------------------------------------------------- Pixel Dailies and Daily Silhouettes

	/**
	 * twitter talks to the REST base URL and with the OAuth keys of the settings pixly.twitter.restBaseURL, .consumerKey,
	 * .consumerSecret, .accessToken and .accessTokenSecret (a system property, else the preference); unset ones keep
	 * twitter4j's own defaults.
	 */
	void createTwitter() {
		ConfigurationBuilder cb = new ConfigurationBuilder();
		if (twitterSetting("restBaseURL") != null) cb.setRestBaseURL(twitterSetting("restBaseURL"));
		cb.setOAuthConsumerKey(twitterSetting("consumerKey")).setOAuthConsumerSecret(twitterSetting("consumerSecret"));
		cb.setOAuthAccessToken(twitterSetting("accessToken")).setOAuthAccessTokenSecret(twitterSetting("accessTokenSecret"));
		twitter = new TwitterFactory(cb.build()).getInstance();
	}

	static String twitterSetting(String name) {
		return System.getProperty("pixly.twitter." + name, Util.preferences.getString("pixly.twitter." + name, null));
	}

	/** The Pixel Dailies panel; the latest statuses of dailiesID are read on asyncExecutor, null when that fails. */
	public void openDailies() {
		PixelDailiesPanel panel = new PixelDailiesPanel(this);
		panel.result = asyncExecutor.submit(new AsyncTask<Status[]>() {
			@Override
			public Status[] call() {
				try {
					return twitter.getUserTimeline(dailiesID, new Paging(1, 3)).toArray(new Status[0]); // as many as fit inside the panel
				} catch (Exception e) {
					Gdx.app.error("Pixel Dailies", "Can't read the timeline", e);
					return null;
				} finally {
					Util.requestAsyncRendering();
				}
			}
		});
		panels.insert(0, panel);
	}

	/** The Daily Silhouettes panel; it loads the silhouettes itself. */
	public void openSilhouettes() {
		panels.insert(0, new DailySilhouettesPanel(this));
	}

	// ---------------------------------------------------------------- UI skin helpers

	/** Draws a cell of the complex template as a nine-slice: 4-texel corners, a 16-texel middle. */
	static void drawComplex(SpriteBatch b, int cell, float x, float y, float w, float h, float corner) {
		Texture t = complexTemplate.getTexture();
		int sx = complexTemplateRegX + cell * 24, sy = complexTemplateRegY;
		float m = w - 2 * corner, n = h - 2 * corner;
		b.draw(t, x, y + h - corner, corner, corner, sx, sy, 4, 4, false, false);
		b.draw(t, x + corner, y + h - corner, m, corner, sx + 4, sy, 16, 4, false, false);
		b.draw(t, x + w - corner, y + h - corner, corner, corner, sx + 20, sy, 4, 4, false, false);
		b.draw(t, x, y + corner, corner, n, sx, sy + 4, 4, 16, false, false);
		b.draw(t, x + corner, y + corner, m, n, sx + 4, sy + 4, 16, 16, false, false);
		b.draw(t, x + w - corner, y + corner, corner, n, sx + 20, sy + 4, 4, 16, false, false);
		b.draw(t, x, y, corner, corner, sx, sy + 20, 4, 4, false, false);
		b.draw(t, x + corner, y, m, corner, sx + 4, sy + 20, 16, 4, false, false);
		b.draw(t, x + w - corner, y, corner, corner, sx + 20, sy + 20, 4, 4, false, false);
	}

	public static void drawComplex24Inside(SpriteBatch b, float x, float y, float w, float h) {
		drawComplex(b, 1, x, y, w, h, Util.dp2);
	}

	public static void drawComplex24Border(SpriteBatch b, float x, float y, float w, float h) {
		drawComplex(b, 2, x, y, w, h, Util.dp2);
	}

	public static void drawComplex24Shade(SpriteBatch b, float x, float y, float w) {
		drawComplex(b, 0, x, y, w, w, Util.dp2);
	}

	public static void drawComplex48Inside(SpriteBatch b, float x, float y, float w, float h) {
		drawComplex(b, 1, x, y, w, h, Util.dp4);
	}

	public static void drawComplex48Border(SpriteBatch b, float x, float y, float w, float h) {
		drawComplex(b, 2, x, y, w, h, Util.dp4);
	}

	public static void drawComplex48Shade(SpriteBatch b, float x, float y, float w) {
		drawComplex(b, 0, x, y, w, w, Util.dp4);
	}
}
