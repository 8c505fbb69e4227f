package com.zalnodor.pixly;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.async.AsyncExecutor;
import com.zalnodor.pixly.tools.Tool;
import com.zalnodor.pixly.ui.*;
import com.zalnodor.pixly.workspaces.BrushDialog;
import com.zalnodor.pixly.workspaces.FreeTransform;

import java.util.concurrent.TimeUnit;

import twitter4j.Twitter;

public class Pixly implements ApplicationListener {
	static Pixly instance;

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
	public float referenceOpacity = 0.5f, currentZoom = 1, brushSoftness;
	public Vector2 referencePos = new Vector2(), referenceSR = new Vector2(1, 0);
	public FrameBuffer texture, toolBuffer, onionBuffer;
	public OrthographicCamera camera, backCamera, uicam;
	public SpriteBatch batch;
	public Texture checked, brushTexture;
	public Tool[] tools;
	public ToolDescript currentTool = ToolDescript.Brush;
	public Toolbar toolbar;
	public ToolOptionProxy toolOption;
	public ArrayMap<String, TextureRegion> patterns = new ArrayMap<String, TextureRegion>();
	public BrushDialog brushWorkspace;
	public FreeTransform freeTransform;
	public Color primaryColor = new Color(0, 0, 0, 1), secondaryColor = new Color(1, 1, 1, 1);
	public int primaryColorRGBA, secondaryColorRGBA;
	public Array<Palette> palettes = new Array<Palette>();
	public ColorDialog colorDialog;
	public LiveColorManager lcm;
	public PaletteManager paletteManager;
	public PaletteViewer paletteViewer;
	public Workspace currentWorkspace;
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
	public static Mesh fullImageMesh;
	public static TextureRegion complexTemplate;
	public static int complexTemplateRegX, complexTemplateRegY;
	public static int SYSTEM_PALLETES = 1;
	public static long silhouettesID = 0L;
	public static long dailiesID = 0L;

	public Pixly(ActionResolver ar) {
		this.ar = ar;
		instance = this;
	}

	public int getFrameCount() { return 0; }
	public Pixmap getBackBuffer() { return null; }
	public void read(Pixmap p) {  }
	public void write(Pixmap p) {  }
	public void switchFrame(Frame f) {  }
	public void insertFrame(int index, boolean copyCurrent) {  }
	public void removeFrame(int frame) {  }
	public void moveFrame(int from, int to) {  }
	public void selectFrame(int frame, boolean b) {  }
	public void selectNextFrame(boolean b) {  }
	public void selectPreviousFrame(boolean b) {  }
	public void setFramesTime(int ms) {  }
	public void setFrameDuration(Frame f, int ms) {  }
	public void addLayer(int index) {  }
	public void duplicateLayer(int index, int source) {  }
	public void removeLayer(int layer, boolean b) {  }
	public void injectLayers(int index, Frame[] layers, boolean b) {  }
	public void moveLayer(int frame, int from, int to) {  }
	public void mergeLayers() {  }
	public void selectLayer(int layer, boolean b) {  }
	public void updateFrameSheetRegions() {  }
	public void uploadFramesToFrameSheet() {  }
	public void uploadFrameToFrameSheet() {  }
	public void uploadFrameToFrameSheet(Frame f) {  }
	public void newArtboard(int w, int h) {  }
	public void newSprite() {  }
	public void loadImage(Pixmap p) {  }
	public boolean getTransparency() { return false; }
	public void setTransparency(boolean b) {  }
	public void toggleTransparency() {  }
	public boolean isTransparentLayer() { return false; }
	public void clear() {  }
	public void cutSelected() {  }
	public void copySelected() {  }
	public void pasteSelected() {  }
	public void selectionToPattern() {  }
	public void horizontalMirror() {  }
	public void verticalMirror() {  }
	public void rotate180() {  }
	public void rotate90cw() {  }
	public void rotate90ccw() {  }
	public void serializeGrids() {  }
	public void drawGrids() {  }
	public void createMeshes() {  }
	public void recreateTextures() {  }
	public void updateZoom() {  }
	public void updatePosition() {  }
	public void drawArtboard(int frame, float x, float y, float w, float h, boolean a, boolean b, boolean c) {  }
	public void setDrawingCanvas(boolean b) {  }
	public void setDrawingCheckerboard(boolean b) {  }
	public void setDrawingSelection(boolean b) {  }
	public void setDrawingGrid(boolean b) {  }
	public void setDrawingFrame(boolean b) {  }
	public void askRenderingAfter(int delay, TimeUnit unit) {  }
	public void drawLoadingJump(int frame, float x, float y, float size) {  }
	public void fillArea(int x, int y, int w, int h, Color c) {  }
	public void fillArea(Matrix4 proj, float x, float y, float w, float h, float u, float v, float u2, float v2, Texture t) {  }
	public void pressTool(float x, float y, int button) {  }
	public void dragTool(float x, float y) {  }
	public boolean releaseTool(float x, float y) { return false; }
	public void setBrushSize(int s) {  }
	public float getOpacity() { return 1; }
	public int drawBrush(int x, int y, Color c) { return 0; }
	public void drawBrushCalculated(int x, int y, Color c) {  }
	public void continuousBrushStart() {  }
	public void continuousBrushStartFilled() {  }
	public int continuousBrushDraw(int x, int y, Color c) { return 0; }
	public boolean continuousBrushDrawSingle(int x, int y, Color c) { return false; }
	public void continuousBrushEnd() {  }
	public void plotToolToTex(Color mult) {  }
	public void plotToolToTex(Color mult, Vector2 offset) {  }
	public void plotToolToTex(Color mult, float dx, float dy) {  }
	public void plotStampedToolToTex(Color mult, Vector2 ratio, boolean invert) {  }
	public void setPrimaryColor(float r, float g, float b, float a) {  }
	public void setSecondaryColor(float r, float g, float b, float a) {  }
	public void addRecentColor(Color c) {  }
	public boolean isSystemPalette(Palette p) { return false; }
	public void createOwnPalette(String name, boolean b, Color... colors) {  }
	public FileHandle reserveOwnPalette(String name) { return null; }
	public void deletePalette(Palette p) {  }
	public PointerStatus findPointer(int id) { return null; }
	public PointerStatus findOrCreatePointer(int id) { return null; }
	public void removePointer(PointerStatus p) {  }
	public void openFile() {  }
	public void openSheet() {  }
	public void importFrames() {  }
	public void save() {  }
	public void saveAs() {  }
	public void exportGIF() {  }
	public void exportFrame() {  }
	public void exportFrames() {  }
	public void exportSpriteSheet() {  }
	public void share() {  }
	public void shareGIF() {  }
	public void openDailies() {  }
	public void openSilhouettes() {  }
	public void exit() {  }
	public void updateImmersiveMode() {  }
	public void updateRotationLock() {  }
	public void writePermissionUpdated(boolean granted) {  }
	public void trimMemoryCritical() {  }
	public void trimMemoryModerate() {  }
	public static Pixly get() { return instance; }
	public static void prepareBrush() {  }
	public static void prepareEraser() {  }
	public static void plotFullscreen(Color tint, Matrix4 proj, FrameBuffer target, Texture src) {  }
	public static void drawComplex24Inside(SpriteBatch b, float x, float y, float w, float h) {  }
	public static void drawComplex24Border(SpriteBatch b, float x, float y, float w, float h) {  }
	public static void drawComplex24Shade(SpriteBatch b, float x, float y, float w) {  }
	public static void drawComplex48Inside(SpriteBatch b, float x, float y, float w, float h) {  }
	public static void drawComplex48Border(SpriteBatch b, float x, float y, float w, float h) {  }
	public static void drawComplex48Shade(SpriteBatch b, float x, float y, float w) {  }
	public void create() {  }
	public void resize(int w, int h) {  }
	public void render() {  }
	public void pause() {  }
	public void resume() {  }
	public void dispose() {  }

	public enum ToolDescript {
		移动, Brush, PatternStamp, 切换, Spray, Eraser, 颜色选择, PlaceText, Marquee, MagicWand, MarqueeBrush, MarqueeSelect, MarqueeUnselect,
		彩虹笔刷, PaintBucket, 梯度, IsometricLine, IsometricVPlane, IsometricHPlane, IsometricTile, IsometricCube, 线, 圆, 椭圆, 矩形, 多边形工具, 弧线, 曲线
	}

	public static class PointerStatus {
		public enum ActionStatus {
			Idle, Tool, Translating, Pinch, BrushResize, DialogPicking, HSBEditing, ActingOnChildren, AnimationEditorIdle, AnimationEditorHold,
			AnimationEditorVDrag, MainMenuTabIdle, MainMenuTabDrag, MainMenuItemIdle, MainMenuItemHDrag, MainMenuItemVDrag, 取消
		}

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

		public void normalizeMomentum() {
		}
	}
}
