/*
 * Full-screen main menu that draws a horizontally scrollable strip of category tabs along the top
 * and the icon-and-label rows of the selected category below it, and turns touches and keys into
 * menu actions. The constructor fills two parallel arrays, collNames for tab labels and items for
 * each tab's rows, and both are indexed with selectedTab, so they must stay the same length and
 * order. recalcSize derives the clip rectangles and scroll limits, draw renders from the scroll
 * fields, and the input callbacks change those same fields through per-pointer states kept in
 * pixly.pointers. touchDown puts a pointer into an idle state, touchDragged promotes it to a drag
 * once a threshold is passed, and touchUp acts on whatever state it finds. Every row's action
 * hides the menu itself, since touchUp does not.
 */
package com.zalnodor.pixly;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.utils.ArrayMap;
import com.zalnodor.pixly.ui.GridEditor;
import com.zalnodor.pixly.ui.MultiAnswerDialog;
import com.zalnodor.pixly.ui.Widget;
import com.zalnodor.pixly.workspaces.Blur;
import com.zalnodor.pixly.workspaces.ColorMixer;
import com.zalnodor.pixly.workspaces.Grayscale;
import com.zalnodor.pixly.workspaces.MirrorsConfig;
import com.zalnodor.pixly.workspaces.Posterize;
import com.zalnodor.pixly.workspaces.RampGenerator;
import com.zalnodor.pixly.workspaces.ReferenceConfig;
import com.zalnodor.pixly.workspaces.ReplaceColor;
import com.zalnodor.pixly.workspaces.ResizeCanvas;
import com.zalnodor.pixly.workspaces.ResizeImage;
import com.zalnodor.pixly.workspaces.ShiftBrightness;
import com.zalnodor.pixly.workspaces.ShiftHue;
import com.zalnodor.pixly.workspaces.ShiftSaturation;
import com.zalnodor.pixly.workspaces.TintEdges;
import com.zalnodor.pixly.workspaces.settingsWorkspaces.ArtboardSettings;
import com.zalnodor.pixly.workspaces.settingsWorkspaces.PerformanceSettings;
import com.zalnodor.pixly.workspaces.settingsWorkspaces.UISettings;

public class MainMenu extends Widget implements InputProcessor {

	/**
	 * Index into both collNames and items; touchUp clamps it to 0..collNames.length-1 whenever it
	 * changes through a swipe.
	 */
	int	selectedTab	= 0;
	BitmapFont	munro32, munro48;
	String [] collNames;
	/**
	 * One row array per tab, in the same order as collNames.
	 */
	MenuItem [][] items;
	Pixly pixly;
	
	/**
	 * True while a horizontal swipe is being dragged; draw lets itemHScroll ease back toward zero
	 * only while this is false, and touchUp clears it when the swipe ends.
	 */
	boolean hScrolling = false;
	
	// bounds of the tab header
	private float collHeight;
	/**
	 * Vertical offset of the rows in pixels, clamped to 0..itemScrollLength[selectedTab]; it is
	 * added to each row's y, so larger values move rows up under the header.
	 */
	private float itemVScroll;
	/**
	 * Horizontal swipe offset in pixels; a positive value pushes the rows right and makes draw
	 * show the left neighbouring tab one screen width to their left.
	 */
	private float itemHScroll;
	private float tabScroll; // horizontal scroll of tab header
	private float tabScrollLength;// max tab scroll based on content (computed on recalc)
	/**
	 * Width of the whole tab strip as summed in createFonts, including the dp8 gap after the last
	 * tab.
	 */
	private float tabSize;
	/**
	 * Y handed to the font for tab labels; set in recalcSize after the font scale is applied, so
	 * it depends on narrowFontScale.
	 */
	private float textY;
	/**
	 * Menu icon widget registered with pixly.uiRoot; draw marks it visible exactly when the menu
	 * is hidden.
	 */
	public MainMenuIcon icon;
	/**
	 * Per-tab upper limit for itemVScroll, one entry per items row, filled in recalcSize.
	 */
	private float []itemScrollLength;
	/**
	 * Screen-space clip for the tab strip, computed through pixly.uicam in recalcSize.
	 */
	Rectangle tabsScissor;
	
	/**
	 * Screen-space clip for the item rows, which leaves out the tab header band.
	 */
	Rectangle itemsScissor;
	
	/**
	 * Whole-number scale set on munro48 in recalcSize and set again in draw before tabs are
	 * measured and drawn.
	 */
	private float narrowFontScale = 1;

	/**
	 * Builds every tab and row once; actions that own a workspace create it in a field
	 * initializer, so one instance per row is made here, reused on every trigger and released only
	 * by dispose. The MainMenu atlas must already hold the icons looked up below.
	 */
	public MainMenu(final Pixly pixly, AssetManager getter) {

		this.pixly = pixly;
		
		visible = false;
		percentage = new Rectangle(0, 0, 1, 1);
		offset = new Rectangle(0, 0, 0, 0);


		ArrayMap<String, TextureRegion> map = pixly.atlases.get("MainMenu");

		// Keeps the widget returned by add, so draw can switch its visibility and draw its texture
		// in the corner.
		icon = pixly.uiRoot.add(new MainMenuIcon(pixly, map.get("menu")), 620);

        // Tab labels; position i names the row group at items[i].
        collNames = new String[]{"文件", "设置偏好", "社会", "视图", "编辑", "选择工具", "颜色", "帮助"};
		items = new MenuItem [][] {

                //文件
				{
						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								// The menu is hidden before the operation runs; touchUp triggers
								// the action and does nothing else afterward.
								visible = false;
		
								pixly.newSprite();
							}
						}, "新建", map.get("new")),

						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								visible = false;
		
								pixly.openFile();
							}
						}, "打开", map.get("open")),


						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								visible = false;
		
								pixly.openSheet();
							}
						}, "打开一张动态图表", map.get("open")),

						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								visible = false;

								pixly.importFrames();
							}
						}, "导入帧", map.get("open")),

						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								visible = false;
		
								pixly.save();
							}
						}, "保存", map.get("save")),

						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								visible = false;

								pixly.saveAs();
							}
						}, "另存为…", map.get("save")),

						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								visible = false;

								pixly.exportGIF();
							}
						}, "导出GIF动画", map.get("save as")),

						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								visible = false;

								pixly.exportFrame();
							}
						}, "导出帧", map.get("save as")),

						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								visible = false;

								pixly.exportFrames();
							}
						}, "导出所有帧", map.get("save as")),

						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								visible = false;

								pixly.exportSpriteSheet();
							}
						}, "导出为Sprite表", map.get("save as")),

						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								visible = false;

								pixly.share();
							}
						}, "分享", map.get("share")),

						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								visible = false;

								pixly.shareGIF();
							}
						}, "分享GIF动画", map.get("share")),

						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								visible = false;
		
								pixly.exit();
							}
						}, "退出", map.get("exit")),
				},

                //设置偏好(喜好)
                {
                        new MenuItem(new MenuItem.Action() {
                            // Settings rows hold one settings object each, created with the menu;
                            // trigger calls show() on that same object every time.
                            ArtboardSettings as = new ArtboardSettings(pixly);
                            @Override
                            public void trigger(Pixly pixly) {
                                as.show();
                                visible = false;
                            }
                        }, "画板设置", map.get("mix")),

                        new MenuItem(new MenuItem.Action() {
                            PerformanceSettings as = new PerformanceSettings(pixly);
                            @Override
                            public void trigger(Pixly pixly) {
                                as.show();
                                visible = false;
                            }
                        }, "性能设置", map.get("menu")),

                        new MenuItem(new MenuItem.Action() {
                            UISettings as = new UISettings(pixly);
                            @Override
                            public void trigger(Pixly pixly) {
                                as.show();
                                visible = false;
                            }
                        }, "UI设置", map.get("mix")),
                },

                //社会(社交)
				{
						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								visible = false;
		
								pixly.openDailies();
							}
						}, "查看最新主题", map.get("pixelDailies")),
		
						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								visible = false;

								pixly.openSilhouettes();
							}
						}, "查看最新silhouettes", map.get("dailysilhouette")),

						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {

								// In the social rows that call pixly.ar, the menu is hidden after
								// the call returns instead of before it.
								pixly.ar.spread();

								visible = false;

							}
						}, "上传到推特", map.get("twitter")),
						
						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {

								pixly.ar.follow();

								visible = false;

							}
						}, "检查更新", map.get("follow")),
				},

				//视图
				{
						new MenuItem(new MenuItem.Action() {
							ReferenceConfig rc = new ReferenceConfig(pixly);

							@Override
							public void trigger(Pixly pixly) {
								// Workspace rows make their own instance the current workspace and
								// then call start on it, the same order every workspace row below
								// follows.
								pixly.currentWorkspace = rc;
		
								rc.start();
		
								visible = false;
							}
		
							// Releases the workspace owned by this row; reached from
							// MainMenu.dispose through action.dispose.
							@Override
							public void dispose() {
								rc.dispose();
							}
						}, "设置参考图像(临板)", map.get("reference")),
		
						new MenuItem(new MenuItem.Action() {
							MirrorsConfig mc = new MirrorsConfig(pixly);

							@Override
							public void trigger(Pixly pixly) {
								pixly.currentWorkspace = mc;
		
								mc.start();
		
								visible = false;

							}
		
							@Override
							public void dispose() {
								mc.dispose();
							}
						}, "设置镜像", map.get("mirror")),
		
						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								// A new GridEditor is built on each trigger and placed first in
								// pixly.panels.
								pixly.panels.insert(0, new GridEditor(pixly));
		
								visible = false;

							}
						}, "设置画板网格", map.get("grid")),

						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								pixly.tileImage = !pixly.tileImage;
		
								visible = false;

							}
						}, "开关透明瓷砖背景", map.get("tileimage")),
		
						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								// Flips the mini view, stores the new state under its preference
								// key and flushes so the value is written at once; the toggles
								// below follow the same pattern with their own keys.
								pixly.miniView.setShowing(!pixly.miniView.getShowing());
								Util.preferences.putBoolean("prefEnableMiniView", pixly.miniView.getShowing());
								Util.preferences.flush();
		
								visible = false;

							}
						}, "开关预览视窗", map.get("toggleminiview")),

						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								// Toggles the zpb widget, which this row's move icon from the
								// Toolbar atlas stands for in the menu.
								pixly.zpb.visible = !pixly.zpb.visible;
								Util.preferences.putBoolean("prefEnableArtboardControls", pixly.zpb.visible);
								Util.preferences.flush();
		
								visible = false;

							}
						}, "切换移动模式", pixly.atlases.get("Toolbar").get("move")),

						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								pixly.rulers.visible = !pixly.rulers.visible;
								Util.preferences.putBoolean("prefEnableRulers", pixly.rulers.visible);
								Util.preferences.flush();
		
								visible = false;

							}
						}, "开关刻度尺", map.get("rulers")),

						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								pixly.coordinates.visible = !pixly.coordinates.visible;
								Util.preferences.putBoolean("prefEnableCoordinates", pixly.coordinates.visible);
								Util.preferences.flush();
		
								visible = false;

							}
						}, (Util.deviceType == 2 ? "切换鼠标坐标" : "开关触摸坐标显示"), map.get("coordinates")),
				},

				//编辑
				{
						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								pixly.clear();
		
								visible = false;

							}
						}, "清空", map.get("clear")),

						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								pixly.cutSelected();
		
								visible = false;

							}
						}, "剪切", map.get("cutSelected")),
		
						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								pixly.copySelected();
		
								visible = false;

							}
						}, "复制", map.get("copySelected")),

						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								pixly.pasteSelected();
		
								visible = false;

							}
						}, "粘贴", map.get("pasteSelected")),

						new MenuItem(new MenuItem.Action() {
							ResizeCanvas rc = new ResizeCanvas(pixly);

							@Override
							public void trigger(Pixly pixly) {
								pixly.currentWorkspace = rc;
		
								rc.start();
		
								visible = false;
							}
		
							@Override
							public void dispose() {
								rc.dispose();
							}
						}, "调整画布大小", map.get("resize")),
		
						new MenuItem(new MenuItem.Action() {
							ResizeImage ri = new ResizeImage(pixly);

							@Override
							public void trigger(Pixly pixly) {
								pixly.currentWorkspace = ri;
		
								ri.start();
		
								visible = false;
							}

							@Override
							public void dispose() {
								ri.dispose();
							}
						}, "调整图像大小", map.get("resize")),
		
						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								// Uses the freeTransform instance held by pixly, not one owned by
								// this row, so this action declares no dispose of its own.
								pixly.currentWorkspace = pixly.freeTransform;
								pixly.freeTransform.start();
								visible = false;
							}
						}, "自由变换", map.get("resize")),
		
						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								pixly.horizontalMirror();
		
								visible = false;

							}
						}, "水平镜像", map.get("hmirror")),
		
						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								pixly.verticalMirror();
		
								visible = false;

							}
						}, "垂直镜像", map.get("vmirror")),
		
						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								pixly.rotate180();
		
								visible = false;

							}
						}, "旋转 180°", map.get("rot180")),
		
						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								pixly.rotate90cw();
		
								visible = false;

							}
						}, "旋转 90° 逆时针", map.get("rot90cw")),
		
						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								pixly.rotate90ccw();
		
								visible = false;

							}
						}, "旋转 90° 顺时针", map.get("rot90ccw")),
						
				},

				//选择工具
				{
						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								pixly.selection.invert();
		
								visible = false;

							}
						}, "反选/反转", map.get("selectionInvert")),
						
						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								pixly.selectionToPattern();

								visible = false;
							}
						}, "将选择保存为一种选择模式", map.get("selectionpattern")),
				},

				//颜色
				{

                        new MenuItem(new MenuItem.Action() {
		
                            @Override
                            public void trigger(Pixly pixly) {
                                pixly.toggleTransparency();
		
                                visible = false;
		
                            }
                        }, "切换到透明画板", map.get("toggleTransparency")),

						new MenuItem(new MenuItem.Action() {
							ReplaceColor rc = new ReplaceColor(pixly);

							@Override
							public void trigger(Pixly pixly) {
								pixly.currentWorkspace = rc;
		
								rc.start();
		
								visible = false;
							}
		
							@Override
							public void dispose() {
								rc.dispose();
							}
						}, "颜色替换", map.get("replacecolor")),
		
						new MenuItem(new MenuItem.Action() {
							RampGenerator rg = new RampGenerator(pixly);

							@Override
							public void trigger(Pixly pixly) {
								pixly.currentWorkspace = rg;
		
								rg.start();
		
								visible = false;
							}
		
							@Override
							public void dispose() {
								rg.dispose();
							}
						}, "生成颜色渐变坡度表", map.get("colorramp")),
		
						new MenuItem(new MenuItem.Action() {
							ColorMixer cm = new ColorMixer(pixly);

							@Override
							public void trigger(Pixly pixly) {
								pixly.currentWorkspace = cm;
		
								cm.start();
		
								visible = false;
							}
		
							@Override
							public void dispose() {
								cm.dispose();
							}
						}, "调色", map.get("mix")),
		
						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								// The snapshot is registered before any pixel of the back buffer
								// is rewritten.
								pixly.mementoManager.registerSnapshot("反选/反转", pixly.atlases.get("MainMenu").get("invert"));
		
								Pixmap backbuffer = pixly.getBackBuffer();
		
								// Visits every pixel of the back buffer row by row and rewrites it
								// in place.
								for (int y=0; y<backbuffer.getHeight(); y++) {
									for (int x=0; x<backbuffer.getWidth(); x++) {
										// (~color & ~0xFF) keeps the inverted red, green and blue
										// bytes and clears the alpha byte, then (color & 0xFF)
										// puts the original alpha back: 0x11223344 becomes
										// 0xEEDDCC44, so transparency is left as it was.
										int color = backbuffer.getPixel(x, y);
		
										// 0xRRGGBBAA
										// 0x11223344
										// ~color
										// 0xEEDDCCBB
										// & 0x000000FF
										// 0x000000BB
		
										backbuffer.drawPixel(x, y, (~color & ~0xFF) | (color & 0xFF));
									}
								}
		
								// Hands the edited pixmap back to pixly and then sets
								// pixly.changes.
								pixly.read(backbuffer);
		
								pixly.changes = true;

								visible = false;
							}
						}, "反选/反转", map.get("invert")),

						new MenuItem(new MenuItem.Action() {
							Posterize p = new Posterize(pixly);
		
							@Override
							public void trigger(Pixly pixly) {
								pixly.currentWorkspace = p;
		
								p.start();
		
								visible = false;
		
							}
		
							@Override
							public void dispose() {
								p.dispose();
							}
						}, "颜色消减", map.get("posterize")),
		
						new MenuItem(new MenuItem.Action() {
		
							ShiftHue wh = new ShiftHue(pixly);
							@Override
							public void trigger(Pixly pixly) {
								pixly.currentWorkspace = wh;
		
								wh.start();
		
								visible = false;
		
							}
		
							@Override
							public void dispose() {
								wh.dispose();
							}
						}, "色相调整", map.get("hueshift")),
		
						new MenuItem(new MenuItem.Action() {
							ShiftSaturation ws = new ShiftSaturation(pixly);
							@Override
							public void trigger(Pixly pixly) {
								pixly.currentWorkspace = ws;
		
								ws.start();
		
								visible = false;
		
							}
		
							@Override
							public void dispose() {
								ws.dispose();
							}
						}, "饱和度调整", map.get("desaturate")),
						
						new MenuItem(new MenuItem.Action() {
							ShiftBrightness wb = new ShiftBrightness(pixly);
							@Override
							public void trigger(Pixly pixly) {
								pixly.currentWorkspace = wb;
		
								wb.start();
		
								visible = false;
		
							}
		
							@Override
							public void dispose() {
								wb.dispose();
							}
						}, "明度调整", map.get("brightness")),

						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								// Like free transform, contrast uses a shared instance from pixly,
								// so this row has no dispose.
								pixly.currentWorkspace = pixly.shiftContrast;
								pixly.shiftContrast.start();
								visible = false;
							}
						}, "对比度调整", map.get("brightness")),
		
						new MenuItem(new MenuItem.Action() {
							Blur b = new Blur(pixly);
							@Override
							public void trigger(Pixly pixly) {
								pixly.currentWorkspace = b;
		
								b.start();
		
								visible = false;
							}

							@Override
							public void dispose() {
								b.dispose();
							}
						}, "模糊", map.get("blur")),
		
						new MenuItem(new MenuItem.Action() {
							Grayscale gs = new Grayscale(pixly);
		
							@Override
							public void trigger(Pixly pixly) {
								pixly.currentWorkspace = gs;
		
								gs.start();
		
								visible = false;
		
							}
		
							@Override
							public void dispose() {
								gs.dispose();
							}
						}, "灰度调整", map.get("grayscale")),
		
						new MenuItem(new MenuItem.Action() {
							TintEdges te = new TintEdges(pixly);
		
							@Override
							public void trigger(Pixly pixly) {
								pixly.currentWorkspace = te;
		
								te.start();
		
								visible = false;
		
							}
		
							@Override
							public void dispose() {
								te.dispose();
							}
						}, "边框描边", map.get("tintedges")),

				},
				
                //帮助
				{
						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								MultiAnswerDialog.showMessageDialog(pixly, "Thank you!", "The app is 100% free now.\n"
										+"No ads, no in app payments. Fully free.\n\n"
										+"If you enjoy the app, leave a good review and "
										+"spread the word, I'll appreciate it!");

								visible = false;
							}
						}, "赞助软件作者", map.get("donate")),

						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								pixly.ar.openURL("http://guide.example/guide/?utm_source=in-app&utm_medium=main_menu&utm_campaign=guide");

								visible = false;
							}
						}, "查阅 Wiki", map.get("wiki")),
		
						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								pixly.ar.openURL("https://roadmap.example/b/board");

								visible = false;
							}
						}, "地图", map.get("roadmap")),
		
						new MenuItem(new MenuItem.Action() {
							@Override
							public void trigger(Pixly pixly) {
								pixly.ar.mail();

								visible = false;
							}
						}, "反馈\n译者:张三 汉化版本:Beta-1.0\n时间:2020年7月23日", map.get("email")),
				},
		};
		// One scroll limit per tab, sized from items, which is another reason collNames and items
		// must keep the same length.
		itemScrollLength = new float[items.length];

		tabsScissor = new Rectangle();
		itemsScissor = new Rectangle();
		
		// Fills tabSize, which recalcSize needs to work out tabScrollLength.
		createFonts();
	}

	@Override
	public void recalcSize() {
		super.recalcSize();

		// Tab clip starts dp8 from the left and stops dp8 * 3 + dp48 short of the right edge,
		// leaving the corner where the menu icon is drawn free of tab graphics.
		ScissorStack.calculateScissors(pixly.uicam, 0, 0, rect.width, rect.height, pixly.batch.getTransformMatrix(),
				new Rectangle(Util.dp8, 0, rect.width - Util.dp8 * 3 - Util.dp48, rect.height), tabsScissor);

		// Item clip runs from the bottom up to just below the header band of dp48 + dp8 * 2, so
		// rows scrolled upward disappear beneath the header instead of drawing over it.
		ScissorStack.calculateScissors(pixly.uicam, 0, 0, rect.width, rect.height, pixly.batch.getTransformMatrix(),
				new Rectangle(0, 0, rect.width, rect.height - Util.dp48 - Util.dp8 * 2), itemsScissor);
		
		// collHeight and textY are only set once the narrow font exists; until then they keep
		// their previous values.
		if (munro48 != null) {
			// Rounds to a whole scale: a density of 1.5 gives 9 when Util.deviceType is 2 and 6
			// otherwise, and a density of 1.3 gives round(7.8) = 8 or round(5.2) = 5.
			narrowFontScale = Math.round(Util.deviceType == 2 ? Util.density * 6 : Util.density * 4);
			munro48.getData().setScale(narrowFontScale);
			collHeight = Util.dp48;
			// Starts from the vertical centre of the header row, rect.height - dp8 - collHeight /
			// 2, and shifts it by terms built from the scaled font's cap height, ascent and
			// descent, so the labels sit centred in the row.
			textY = rect.height - Util.dp8 - collHeight * 0.5f + (munro48.getCapHeight() - (munro48.getAscent() - munro48.getDescent()))*0.5f + (munro48.getAscent() - munro48.getDescent());
		}
		
		// Width left for tabs, the same width tabsScissor clips to.
		float totalCollSize = rect.getWidth() - Util.dp8 * 3 - Util.dp48;
		// How far the strip overflows: with dp8 = 8 and dp48 = 48, a 600-px-wide widget leaves 600
		// - 24 - 48 = 528 px, so a 900-px strip can scroll by 372; when the strip fits, the limit
		// is 0.
		tabScrollLength = Math.max(0, tabSize - totalCollSize);
		// Re-clamped so a scroll kept from a wider layout cannot exceed the new limit.
		tabScroll = Math.max(0, Math.min(tabScrollLength, tabScroll));
		

		// Space for the rows uses the full screen height minus the header, not rect.height.
		float itemAndScrollSize = Gdx.graphics.getHeight() - collHeight;

		for (int i=0; i<items.length; i++) {
			// actual collection size: 8dp up top, 8dp gap between each item + their size
			float collSize = Util.dp8 * 2 + (items[i].length * (Util.dp8 + Util.dp48));
			// With dp8 = 8 and dp48 = 48, 13 rows need 16 + 13 × 56 = 744 px; an 800-px screen
			// with a 48-px header leaves 752, giving a limit of 0, while a 600-px screen leaves
			// 552, giving a limit of 192.
			itemScrollLength[i] = Math.max(0, collSize - itemAndScrollSize);
		}
		
		// Only the selected tab's scroll is clamped here; switching tabs in touchUp sets
		// itemVScroll back to 0.
		itemVScroll = Math.max(0, Math.min(itemScrollLength[selectedTab], itemVScroll));
		
	}
	
	/**
	 * Calls dispose on every row's action, so rows that own a workspace release it; the menu's
	 * actions should not be triggered after this.
	 */
	public void dispose () {
		for (int j=0; j<items.length; j++) {
			for (int i=0; i<items[j].length; i++) {
				items[j][i].action.dispose();
			}
		}
	}

	@Override
	public void draw(SpriteBatch batch, ShapeRenderer shapeRenderer) {
		// Runs before any early return, so the icon stays in step with the menu even while the
		// color dialog stops the menu from drawing.
		icon.visible = !visible;

		// While a color is being edited, neither the swipe easing nor any drawing happens.
		if(pixly.colorDialog.colorEditing>=0)return;
		
		// Eases a released swipe back toward 0: at 60 fps the factor is about 1 - 0.0167 × 10 =
		// 0.83 per frame, and requestRendering asks for another frame until the offset drops below
		// 0.1.
		if (!hScrolling && Math.abs(itemHScroll) >= 0.1f) {
			itemHScroll *= 1 - Gdx.graphics.getDeltaTime()*10;
			Gdx.graphics.requestRendering();
		}
		
		if (!visible) return;

		// Makes texture unit 0 active before the batch binds any texture.
		Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);

		munro48.getData().setScale(narrowFontScale);

		// Which neighbour is visible: a positive offset (rows pushed right) gives -1, the left
		// tab; 0 means no neighbour is drawn.
		int tabsDirection = (int)-Math.signum(itemHScroll);
		
		int finalTabIdx = 0;
		// The tab a release would land on, used only for the green highlight: with a 1000-px
		// screen, itemHScroll = 520 reaches the 500-px half and highlights the previous tab,
		// clamped at the ends.
		if (itemHScroll >= Gdx.graphics.getWidth() * 0.5f) {
			finalTabIdx = -1;//we want collection to the left
		} else if (itemHScroll <= -Gdx.graphics.getWidth() * 0.5f) {
			finalTabIdx = +1;// to the right
		}
		finalTabIdx = Math.max(0, Math.min(collNames.length-1, this.selectedTab + finalTabIdx));

		// Blending is needed for the translucent tab fills and the background color's alpha; it is
		// switched off again before the batch draws.
		Gdx.gl20.glEnable(GL20.GL_BLEND);
		Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		
		// overall background
		shapeRenderer.setColor(Util.menusBackgroundColor);
		// The background covers the whole screen and is drawn before any clip is pushed.
		shapeRenderer.rect(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

		shapeRenderer.end();

		// Tab fills and labels below are clipped to the strip so scrolled tabs do not spill into
		// the icon corner.
		ScissorStack.pushScissors(tabsScissor);
		
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		{
			// Tab layout: start at dp8 minus the strip scroll, each tab as wide as its text plus
			// dp16 on each side, with a dp8 gap; createFonts and touchUp repeat this, so all of
			// them must change together.
			float cx = Util.dp8 - tabScroll;/* tab padding - tabScroll */
			for (int i=0; i<collNames.length; i++) {

				// Green marks the tab a release would select, red the others, both at alpha 0.8.
				if (finalTabIdx == i) shapeRenderer.setColor(0.219f, 0.611f, 0.184f, 0.8f); // green for selected
				else shapeRenderer.setColor(0.611f, 0.219f, 0.184f, 0.8f); // red not selected

				FontUtil.tmpGlyphs.setText(munro48, collNames[i]);
				// Each box sits dp8 below the top edge and is collHeight tall.
				float thisCollWidth = FontUtil.tmpGlyphs.width + Util.dp16 * 2;
				
				// fits the string plus 16dp padding around it
				shapeRenderer.rect(cx, Gdx.graphics.getHeight() - Util.dp8 - collHeight, thisCollWidth, collHeight);

				cx += thisCollWidth + Util.dp8 ;
			}
		}

		shapeRenderer.end();
		
		Gdx.gl20.glDisable(GL20.GL_BLEND);

		batch.begin();
		{
			batch.setColor(1, 1, 1, 1);
			
			munro48.getData().setScale(narrowFontScale);

			float cx =  Util.dp8 - tabScroll;/* tab padding - tabScroll */
			for (int i=0; i<collNames.length; i++) {
				FontUtil.tmpGlyphs.setText(munro48, collNames[i]);
				float thisCollWidth = FontUtil.tmpGlyphs.width + Util.dp16 * 2;

				// Text x is the tab's centre minus half the text width, which for this width comes
				// out to cx + dp16.
				float colX = cx + thisCollWidth*0.5f - FontUtil.tmpGlyphs.width * 0.5f;// center the text horizontally

				FontUtil.drawSmallStrokedText(batch, munro48, colX, textY, Util.duoLine,
						Color.BLACK, Color.WHITE, collNames[i]);

				cx += thisCollWidth + Util.dp8 ;
			}

			// Flushes the queued labels while tabsScissor is still pushed; otherwise they would be
			// drawn later under itemsScissor, which leaves out the header band.
			batch.flush();
		}

		ScissorStack.popScissors();
		
		ScissorStack.pushScissors(itemsScissor);

		{ // render current
			// The same batch stays open and the rows are drawn under itemsScissor.
			munro32.setColor(Color.BLACK);
			for(int i=0;i<items[selectedTab].length;i++) {
				MenuItem item = items[selectedTab][i];

				// Row i's icon bottom is H - dp8 - collHeight - (i + 1)(dp8 + dp48) + itemVScroll:
				// for i = 0, H = 800 and 8/48/48, that is 800 - 8 - 48 - 56 = 688, so the icon
				// spans 688..736.
				batch.draw(
					item.texture, 
					/*endX*/   Util.dp8 + itemHScroll , /*startY*/ Gdx.graphics.getHeight() - Util.dp8 - collHeight - (i + 1) * (Util.dp8 + Util.dp48) + itemVScroll, 
					/*endW*/   Util.dp48, /*endH*/  Util.dp48
				);
				
				// The label starts after the icon width plus dp16, and its y is the row's centre
				// raised by half the cap height.
				munro32.draw(batch,
						items[selectedTab][i].name,
						Util.dp8 + collHeight + Util.dp16 + itemHScroll,
						Gdx.graphics.getHeight() - Util.dp8 - collHeight - (i + 0.5f) * (Util.dp8 + Util.dp48) + munro32.getCapHeight() * 0.5f + itemVScroll
				);
			}

			// The neighbour's rows are shifted a full screen width toward the side they come from,
			// so at itemHScroll = ±width they sit where the current rows began; they ignore
			// itemVScroll and show from the top, matching the reset touchUp applies on a switch.
			if (tabsDirection != 0 && selectedTab+tabsDirection >= 0 && selectedTab+tabsDirection < items.length) {
				// drawing the tab we're swiping to
				
				int newTab= selectedTab+tabsDirection;
				
				for(int j=0; j<items[newTab].length; j++) {
					MenuItem item = items[newTab][j];
					batch.draw(
						item.texture, 
						/*endX*/    Util.dp8 + itemHScroll + Gdx.graphics.getWidth() * tabsDirection, /*endY*/ Gdx.graphics.getHeight() - Util.dp8 - collHeight - (j + 1) * (Util.dp8 + Util.dp48), 
						/*endW*/    Util.dp48, /*endH*/  Util.dp48
					);

					munro32.draw(batch,
							items[newTab][j].name,
							Util.dp8 + Util.dp48 + Util.dp16 + itemHScroll  + Gdx.graphics.getWidth() * tabsDirection,
							Gdx.graphics.getHeight() - Util.dp8 - collHeight - (j + 0.5f) * (Util.dp8 + Util.dp48) + munro32.getCapHeight() * 0.5f
					);
				}
			}
		}

		// Ending the batch flushes the rows while itemsScissor is still in force.
		batch.end();

		ScissorStack.popScissors();

		// Draw the icon in the top right corner, or left of the layer editor when it is shown.
		float exitX = !visible && pixly.layerEditor.isShowing() && !pixly.layerEditor.isMinimized()?
			pixly.layerEditor.rect.x - Util.dp48 - Util.dp8 : Gdx.graphics.getWidth() - Util.dp8 - Util.dp48;
		// The icon is drawn after both clips are popped, so neither clip cuts it.
		batch.setColor(1, 1, 1, 1);
		batch.begin();
		// Placed dp8 from the top and dp48 square, in line with the area touchDown treats as the
		// close button.
		batch.draw(icon.tex, exitX, Gdx.graphics.getHeight() - Util.dp48 - Util.dp8, Util.dp48, Util.dp48);
		batch.end();
	}

	@Override
	public boolean keyDown(int keycode) {
		// Returning false while hidden leaves the key to the other input processors.
		if (!visible) return false;
		
		// Back, delete and escape close the menu.
		if (    keycode==Keys.BACK || keycode==Keys.DEL || keycode==Keys.ESCAPE) {

			visible = false;
		} 
		
		// Every key is reported as handled while the menu is shown, so none reaches processors
		// behind it.
		return true;
	}

	@Override
	public boolean keyUp(int keycode) {
		// The key-up and typed-key callbacks likewise swallow input only while the menu is shown.
		return visible;
	}

	@Override
	public boolean keyTyped(char character) {
		return visible;
	}

	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		if (!visible) return false;

		// While the color dialog edits a color, the touch is left to other processors.
		if (pixly.colorDialog.colorEditing >= 0) {  // color dialog is opened
			return false;
		}

		// See if it touched the X
		float exitX = Gdx.graphics.getWidth() - Util.dp8 - Util.dp48;
		// Touch y counts down from the top, so the close area is x from width - dp8 - dp48 to
		// width and y from 0 to dp56.
		if (x >= exitX && x <= exitX + Util.dp48 + Util.dp8 && y <= Util.dp48 + Util.dp8) {
			// exit this dialog instead of moving to menu
			pixly.pointers.clear();
			// Closing also clears pixly.pointers, so this touch leaves no pointer state for
			// touchDragged or touchUp to act on.
			visible = false;
			return true;
		}

		Pixly.PointerStatus status = pixly.findOrCreatePointer(pointer);
		// Touches inside the header band, collHeight + dp8 * 2 from the top (64 px with 48/8),
		// start as tab touches; all lower ones as row touches.
		if (y <= collHeight + Util.dp8 * 2) {
			status.status = Pixly.PointerStatus.ActionStatus.MainMenuTabIdle;
		} else {
			status.status = Pixly.PointerStatus.ActionStatus.MainMenuItemIdle;
		}
		// Origin for the drag thresholds in touchDragged.
		status.lastScreenPos.set(x, y);

		return true;	
	}

	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		if (!visible) return false;

		Pixly.PointerStatus status = null;
		// Linear search by pointer ID; a pointer with no state is ignored but the touch is still
		// reported as handled.
		for (int i=0; i<pixly.pointers.size; i++) {
			Pixly.PointerStatus p   = pixly.pointers.get(i);
			if (p.ID == pointer) {
				status = p;
				break;
			}
		}

		if (status != null) {
			switch (status.status) {
			case MainMenuTabIdle:
				{
					// Hit test uses the same layout as draw, so the first tab whose right edge
					// lies beyond x wins; a tap in the dp8 gap before a tab selects that tab, and
					// a tap past the last tab selects none.
					float cx = Util.dp8 - tabScroll;/* tab padding - tabScroll */
					for (int i=0; i<collNames.length; i++) {
						FontUtil.tmpGlyphs.setText(munro48, collNames[i]);
						float thisCollWidth = FontUtil.tmpGlyphs.width + Util.dp16 * 2;

						if (x < cx + thisCollWidth) {
							selectedTab = i;
							Gdx.app.debug("mainmenu", "selected tab `" + collNames[i] + "`");
							// Both scroll offsets start from zero on the newly chosen tab.
							itemVScroll = 0;
							itemHScroll = 0;
							break;
						}

						cx += thisCollWidth + Util.dp8 ;
					}
				}
	
				break;
	
			case MainMenuItemIdle:
				{
					// flip y to bottom-up coordinates
					float menuCoordY = Gdx.graphics.getHeight() - y;
					
					// Only the left three quarters of the screen trigger rows.
					if (x <= Gdx.graphics.getWidth() * 0.75f) {
						for (int i=0; i<items[selectedTab].length; i++) {
	
							// Same row bottom as in draw: with H = 800, 8/48/48 and no scroll, row
							// 0 spans 688..736 and row 1 spans 632..680.
							float translatedY = Gdx.graphics.getHeight() - Util.dp8 - collHeight - ((i + 1) * (Util.dp8 + Util.dp48) - itemVScroll);
	
							// The dp8 gaps between rows trigger nothing.
							if (menuCoordY >= translatedY && menuCoordY <= translatedY + Util.dp48) {
	
								Gdx.app.log("triggered", items[selectedTab][i].name);
	
								Gdx.app.debug("mainmenu", "triggering item `" + items[selectedTab][i].name + "`");
								// The action hides the menu itself; the loop stops at the first
								// hit.
								items[selectedTab][i].action.trigger(pixly);
								break;
							}
						}
					}
				}
				break;
	
			case MainMenuItemHDrag:
				hScrolling = false;
				
				int tabsDirection = 0;
				// A release past half the screen width picks a neighbour: positive offsets go
				// left, negative go right.
				if (itemHScroll >= Gdx.graphics.getWidth() * 0.5f) {
					tabsDirection = -1;//we want collection to the left
				} else if (itemHScroll <= -Gdx.graphics.getWidth() * 0.5f) {
					tabsDirection = +1;// to the right
				}
				int oldTab = selectedTab;
				// Clamped at both ends, so swiping past the first or last tab stays on it.
				selectedTab = Math.max(0, Math.min(collNames.length-1, selectedTab + tabsDirection));

				// Tab changed: reset vertical scroll and shift hScroll onto the new tab
				if (selectedTab != oldTab) {
					itemVScroll = 0;
					// Keeps the rows where they appeared on screen: with a 1000-px screen, -600
					// switches right and becomes 400, which draw then eases to 0.
					itemHScroll += tabsDirection * Gdx.graphics.getWidth();
				}
				
				// also adjust tab scroll
				float centerX = Util.dp8;
				for (int i=0; i<collNames.length; i++) {
					FontUtil.tmpGlyphs.setText(munro48, collNames[i]);
					float thisCollWidth = FontUtil.tmpGlyphs.width + Util.dp16 * 2;

					if (selectedTab == i) {
						centerX += thisCollWidth * 0.5f;
						break;
					}
					centerX += thisCollWidth + Util.dp8 ;
				}
				// Scrolls so that centre lands mid-screen: a centre of 700 on a 1000-px screen
				// asks for 200, then clamped to 0..tabScrollLength.
				tabScroll = Math.max(0, Math.min(tabScrollLength, centerX - Gdx.graphics.getWidth()*0.5f));
				
				break;
			default:
				break;
			}
		}

		return true;
	}

	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		if (!visible) return false;

		Pixly.PointerStatus status = null;
		for (int i=0; i<pixly.pointers.size; i++) {
			Pixly.PointerStatus p   = pixly.pointers.get(i);
			if (p.ID == pointer) {
				status = p;
				break;
			}
		}

		if (status != null) {
			switch (status.status) {
			case MainMenuTabIdle:
				{
					float dx0 = x - status.lastScreenPos.x;
					// A tab touch becomes a strip drag only after moving at least scrollThreshold
					// horizontally; that first move is applied too.
					if (Math.abs(dx0) >= Util.scrollThreshold) {
						tabScroll = Math.max(0, Math.min(tabScrollLength, tabScroll - dx0));

						status.status = Pixly.PointerStatus.ActionStatus.MainMenuTabDrag;
						status.lastScreenPos.set(x, y);
					}
				}
				break;

			case MainMenuItemIdle:

				{
					float dx = x - status.lastScreenPos.x;
					float dy = y - status.lastScreenPos.y;

					// Vertical movement is checked first, so a diagonal drag scrolls the rows.
					if (Math.abs(dy) >= Util.scrollThreshold) {
						// Touch y grows downward, so dragging down (dy > 0) lowers itemVScroll and
						// the rows follow the finger.
						itemVScroll = Math.max(0, Math.min(itemScrollLength[selectedTab], itemVScroll - dy));

						status.status = Pixly.PointerStatus.ActionStatus.MainMenuItemVDrag;
						status.lastScreenPos.set(x, y);
					} else if (Math.abs(dx) >= Util.scrollThreshold * 1.5f) {
						hScrolling = true;
						
						// Finger moving right (dx > 0) aims at the left neighbour, matching draw's
						// sign rule.
						int tabsDirection = -(int)Math.signum(dx);
						
						if (tabsDirection != 0 && selectedTab+tabsDirection >= 0 && selectedTab+tabsDirection < items.length) {
							// With a neighbour on that side, the rows follow the finger one to
							// one.
							itemHScroll = dx;
						} else {
							// no neighbouring tab: damped scrolling
							dx = (dx / Gdx.graphics.getWidth());
							// No neighbour: the drag as a fraction of the screen width goes
							// through Util.holdInterpolate with 0.2 and is scaled back with its
							// sign restored, giving the damped pull at the first and last tab.
							float sign = Math.signum(dx);
							dx = (Util.holdInterpolate(Math.abs(dx), 0.2f) * Gdx.graphics.getWidth()) * sign;
							itemHScroll = dx;
						}

						status.status = Pixly.PointerStatus.ActionStatus.MainMenuItemHDrag;
						// lastScreenPos is fixed at the point where the drag turned horizontal.
						status.lastScreenPos.set(x, y);
					}
				}
				break;

			case MainMenuItemHDrag:

				// Measured from that fixed point and not updated afterward, so itemHScroll is set
				// to the total displacement rather than accumulated.
				float dx = x - status.lastScreenPos.x;
				
				int tabsDirection = -(int)Math.signum(dx);
				
				if (tabsDirection != 0 && selectedTab+tabsDirection >= 0 && selectedTab+tabsDirection < items.length) {
					itemHScroll = dx;
				} else {
					// no neighbouring tab: damped scrolling
					dx = (dx / Gdx.graphics.getWidth());
					float sign = Math.signum(dx);
					dx = (Util.holdInterpolate(Math.abs(dx), 0.2f) * Gdx.graphics.getWidth()) * sign;
					itemHScroll = dx;

				}

				break;
			case MainMenuTabDrag:

				{
					float dx2 = x - status.lastScreenPos.x;
					// Tab drags apply each incremental move and advance lastScreenPos so the next
					// move is measured from here.
					tabScroll = Math.max(0, Math.min(tabScrollLength, tabScroll - dx2));
					status.lastScreenPos.set(x, y);
				}
				break;
			case MainMenuItemVDrag:
			{
				float dy2 = y - status.lastScreenPos.y;
				// Row drags scroll incrementally in the same way, clamped to the tab's limit.
				itemVScroll = Math.max(0, Math.min(itemScrollLength[selectedTab], itemVScroll - dy2));
				status.lastScreenPos.set(x, y);
			}
			default:
				break;
			}
		}

		return true;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return visible;
	}

	@Override
	public boolean scrolled(float amountX, float amount) {
		return visible;
	}

	/**
	 * Takes the shared dialog and narrow fonts from FontUtil and measures the tab strip with the
	 * narrow font at whatever scale it has at this point.
	 */
	public void createFonts() {
		munro32 = FontUtil.dialogFont;
		munro48 = FontUtil.munroNarrow48pt;

		// Reset before summing so calling this again does not add the widths twice.
		tabSize = 0;
		// measure the tab header the same way draw() lays it out
		for (int i=0; i<collNames.length; i++) {
			FontUtil.tmpGlyphs.setText(munro48, collNames[i]);
			float thisCollWidth = FontUtil.tmpGlyphs.width + Util.dp16 * 2;

			// Adds each tab's text width plus dp16 on both sides and a dp8 gap, the same steps
			// draw uses, so the total includes the gap after the last tab.
			tabSize += thisCollWidth + Util.dp8 ;
		}
	}

}
