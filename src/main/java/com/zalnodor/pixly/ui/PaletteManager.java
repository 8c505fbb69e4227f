/*
 * Provides a modal panel for browsing, importing, exporting and editing the app's palettes. A
 * spinner picks the current palette, and a colors table shows that palette's colors. A menu widget
 * holds the buttons, and recalcSize lays them out differently for landscape and portrait.
 * touchDown dispatches on mode. In mode 0 the buttons open file dialogs, quick lists or text
 * input. The swap or delete choice snapshots the colors and enters mode 1 or 2, where touchUp on
 * the table edits entries and OK or Cancel either drops the snapshot or restores it. setMode keeps
 * button visibility in step with mode.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.zalnodor.pixly.Palette;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.colorSystems.ColorComparators;

import java.io.FileOutputStream;

public class PaletteManager extends Panel {
	/**
	 * Snapshot of the chosen palette's color references, taken when entering mode 1 or 2 and set
	 * back to null by OK or Cancel.
	 */
	Color[] backup;
	float menuHeight;
	float menuWidth;
	
	/**
	 * first is the index picked first in a swap, or -1 when none is pending; mode is 0 for
	 * browsing, 1 for swapping and 2 for deleting colors.
	 */
	int first = -1, mode = 0;
	
	public Pixly pixly;
	public Spinner<Palette> palettes;
	Widget menu;
	SimpleButton loadPalette, editPalette, close, exportPalette,
					cancelEdit, okEdit;
	private final ColorsTable colorsTable;
	
	/**
	 * Indexed directly by the pick from the list built from ColorComparators.comparatorsNames, so
	 * both must list comparators in the same order.
	 */
	ColorComparators[] comparators;
	
	@Override
	public void recalcSize() {
		float height, width, margins;
		// Picks the usable height, the width and the horizontal margins from the device type and
		// orientation.
		if(Util.deviceType != 0) {
			height = Gdx.graphics.getHeight()-Util.dp32*2;
			width = Gdx.graphics.getWidth();
			margins = Util.dp48*2;
		}
		else {
			if(Util.getCurrentDeviceOrientation() != Input.Orientation.Landscape) {
				height = Gdx.graphics.getHeight()-Util.dp32;
				width = Gdx.graphics.getWidth();
				margins = Util.dp16;
			}
			else {
				height = Gdx.graphics.getHeight()-Util.dp24;
				width = Gdx.graphics.getWidth();
				margins = Util.dp32*2;
			}
		}
		
		width -= margins;
		
		// A button at x = 0.5 - invphi/2 with width invphi is centred; in portrait, x = 0.25 -
		// invphi2/2 with width invphi2 centres a narrower button at 0.25 (left column) or 0.75
		// (right column).
		float invphi2 = Util.invphi * 0.5f;
		
		calcSize(width, height);
		
		if(Util.getCurrentDeviceOrientation() == Input.Orientation.Landscape) {
			// In landscape the colors table is a square anchored to the right edge, with its side
			// equal to the panel height minus the title bar and margins; the menu takes the
			// remaining width on the left.
			float size = rect.height-Util.dialogTitleBarHeight-Util.dp16;
			
			colorsTable.percentage.set(1, 0, 0, 0);
			colorsTable.offset.set(-Util.dp8-size, Util.dp8, size, size);
			colorsTable.columns = 16;
			
			menu.percentage.set(0, 0, 1, 1);
			menu.offset.set(Util.dp8, Util.dp8, -size-Util.dp16-Util.dp8, -Util.dialogTitleBarHeight-Util.dp16);
			
			loadPalette.percentage.set(0.5f-invphi2, 1,	Util.invphi,0);
			// Buttons stack downward under the spinner; the k-th button sits palettes height +
			// 8dp*(k+1) + 48dp*k below the menu top, e.g. the first one at palettes height + 16dp
			// + 48dp.
			loadPalette.offset.set(0, -palettes.rect.height - Util.dp8*2 - Util.dp48, 0, Util.dp48);
			
			exportPalette.percentage.set(0.5f-invphi2, 1,	Util.invphi,0);
			exportPalette.offset.set(0, -palettes.rect.height - Util.dp8*3 - Util.dp48*2, 0, Util.dp48);
			
			editPalette.percentage.set(0.5f-invphi2, 1,	Util.invphi,0);
			editPalette.offset.set(0, -palettes.rect.height - Util.dp8*4 - Util.dp48*3, 0, Util.dp48);
			
			close.percentage.set(0.5f-invphi2, 1,	Util.invphi,0);
			close.offset.set(0, -palettes.rect.height - Util.dp8*5 - Util.dp48*4, 0, Util.dp48);
			
			cancelEdit.percentage.set(0.5f-invphi2, 1, Util.invphi,0);
			// OK and Cancel sit at the very top because the spinner is hidden in edit modes.
			cancelEdit.offset.set(0, -Util.dp8-Util.dp48, 0, Util.dp48);
			
			okEdit.percentage.set(0.5f-invphi2, 1, Util.invphi,0);
			okEdit.offset.set(0, -Util.dp8*2-Util.dp48*2, 0, Util.dp48);
		}
		else {
			// Two button rows of 48dp, the 40dp spinner slot and four 8dp gaps; the table below
			// gets what is left of the height.
			menuHeight = Util.dp48*2+Util.dp40+Util.dp8*4;
			
			menu.percentage.set(0, 1, 1, 0);
			menu.offset.set(Util.dp8, -menuHeight-Util.dialogTitleBarHeight-Util.dp8, -Util.dp16, menuHeight);
			menu.recalcSize();
			
			colorsTable.percentage.set(0, 0, 0, 1);
			colorsTable.offset.set(Util.dp8, Util.dp8, rect.width-Util.dp16, -Util.dialogTitleBarHeight-menuHeight-Util.dp16);
			colorsTable.columns = 8;
			
			loadPalette.percentage.set(0.25f-invphi2*0.5f, 1, invphi2, 0);
			loadPalette.offset.set(0, -palettes.rect.height - Util.dp8*2 - Util.dp48, 0, Util.dp48);
			
			exportPalette.percentage.set(0.25f-invphi2*0.5f, 1, invphi2, 0);
			exportPalette.offset.set(0, -palettes.rect.height - Util.dp8*3 - Util.dp48*2, 0, Util.dp48);
			
			editPalette.percentage.set(0.75f-invphi2*0.5f, 1, invphi2, 0);
			editPalette.offset.set(0, -palettes.rect.height - Util.dp8*2 - Util.dp48, 0, Util.dp48);
			
			close.percentage.set(0.75f-invphi2*0.5f, 1, invphi2, 0);
			close.offset.set(0, -palettes.rect.height - Util.dp8*3 - Util.dp48*2, 0, Util.dp48);
			
			cancelEdit.percentage.set(0.25f-invphi2*0.5f, 1, invphi2, 0);
			cancelEdit.offset.set(0, -Util.dp8-Util.dp48, 0, Util.dp48);
			
			okEdit.percentage.set(0.75f-invphi2*0.5f, 1, invphi2, 0);
			okEdit.offset.set(0, -Util.dp8*2-Util.dp48*2, 0, Util.dp48);
		}
		
		// Must precede the spinner placement, which reads menu.rect as resolved by this call.
		super.recalcSize();
		
		// Places the spinner in a 40dp slot at the top of the menu, 8dp below its top edge.
		palettes.setBounds(menu.rect.x, menu.rect.y + menu.rect.height-Util.dp40-Util.dp8, menu.rect.width);
		
		palettes.recalcSize();
	}
	
	public PaletteManager(Pixly pixly) {
		super(true);
		this.tb.title = "调色板管理";
		modal = true;
		this.pixly = pixly;
		
		// Starts on the first palette, so pixly.palettes must not be empty here.
		palettes = add(new Spinner<Palette>(this.pixly, this.pixly.palettes, this.pixly.palettes.get(0), 0, 0, 0), Widget.MIDDLE_PRIORITY);
		palettes.callback = new Spinner.Callback<Palette>() {

			@Override
			public void onChange(Palette before, Palette selected) {
				colorsTable.setColors(selected.colors);
			}
			
		};
		
		menu = add(new Widget(new Rectangle(), new Rectangle()), Widget.MIDDLE_PRIORITY);
		
		loadPalette = menu.add(new SimpleButton("载入"), Widget.MIDDLE_PRIORITY);
		// Each button gets its own rectangles, so the set calls in recalcSize never alter a shared
		// instance.
		loadPalette.percentage = new Rectangle();
		loadPalette.offset = new Rectangle();
		
		editPalette = menu.add(new SimpleButton("编辑"), Widget.MIDDLE_PRIORITY);
		editPalette.percentage = new Rectangle();
		editPalette.offset = new Rectangle();
		
		close = menu.add(new SimpleButton("关闭"), Widget.MIDDLE_PRIORITY);
		close.percentage = new Rectangle();
		close.offset = new Rectangle();
		
		exportPalette = menu.add(new SimpleButton("导出"), Widget.MIDDLE_PRIORITY);
		exportPalette.percentage = new Rectangle();
		exportPalette.offset = new Rectangle();
		
		cancelEdit = menu.add(new SimpleButton("取消"), Widget.MIDDLE_PRIORITY);
		cancelEdit.percentage = new Rectangle();
		cancelEdit.offset = new Rectangle();
		
		okEdit = menu.add(new SimpleButton("好"), Widget.MIDDLE_PRIORITY);
		okEdit.percentage = new Rectangle();
		okEdit.offset = new Rectangle();
		
		colorsTable = add(new ColorsTable(this.pixly), Widget.MIDDLE_PRIORITY);
		colorsTable.setColors(palettes.choosen.colors);
		
		okEdit.visible = false;
		cancelEdit.visible = false;
		
		// Runs only after every widget exists, because recalcSize dereferences all of them.
		recalcSize();
		
		comparators = ColorComparators.values();
	}
	
	@Override
	protected void calcSize(float width, float height) {
		super.calcSize(width, height);
	}
	
	@Override
	public void draw(SpriteBatch batch, ShapeRenderer shapeRenderer) {
		super.draw(batch, shapeRenderer);
	}

	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		// Touch y counts from the top, while widget rects count from the bottom, so hit tests use
		// the flipped yc.
		float yc = Gdx.graphics.getHeight()-y;
		
		if(palettes.touchUp(x, y, pointer, button)) {
			return true;
		}
		
		if(multiplexTouchUp(x, y, pointer, button)) {
			return true;
		}
		
		// Any tap inside the table is consumed, even in mode 0 where it does nothing.
		if(colorsTable.inside(x, yc)) {
			switch(mode) {
			default:
			case 0:
				// nothing
				break;
			case 1:
				// swapping colors
				int index = colorsTable.getIndex(x, yc);
				
				// Taps on empty cells past the last color are ignored.
				if(index < palettes.choosen.colors.size) {
					if(first == -1) {
						first = index;
						colorsTable.selected.add(first);
					}
					else if(first == index) {
						first = -1;
						colorsTable.selected.clear();
					}
					else {
						// Orders the pair so first < index, which the removal and insertion steps
						// below rely on.
						if(index < first) {
							int temp = first;
							first = index;
							index = temp;
						}
						
						Color auxFirst = palettes.choosen.colors.get(first), auxSecond = palettes.choosen.colors.get(index);
						
						// Removes the higher index first so the lower index stays valid, then
						// reinserts the lower position first. Example: [A,B,C,D] with first=1 and
						// index=3 becomes [A,B,C], then [A,C], then [A,D,C], then [A,D,C,B].
						palettes.choosen.colors.removeIndex(index);
						palettes.choosen.colors.removeIndex(first);
						
						/* both colors are removed; reinsert them swapped */
						
						palettes.choosen.colors.insert(first, auxSecond);
						palettes.choosen.colors.insert(index, auxFirst);
						
						first = -1;
						
						colorsTable.selected.clear();
					}
				}
				break;
			case 2:
				// deleting colors
				index = colorsTable.getIndex(x, yc);
				
				if(index < palettes.choosen.colors.size) {
					// Rebuilds the table after each removal so the cells match the shortened list.
					palettes.choosen.colors.removeIndex(index);
					
					colorsTable.setColors(palettes.choosen.colors);
				}
				break;
			}
			
			return true;
		}
		
		return super.touchUp(x, y, pointer, button);
	}
	
	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		if(palettes.touchDragged(x, y, pointer)) {
			return true;
		}
		
		if(multiplexTouchDragged(x, y, pointer)) {
			return true;
		}
		
		return super.touchDragged(x, y, pointer);
	}

	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		float yc = Gdx.graphics.getHeight() - y;
		
		// Child widgets get the touch before the mode-specific buttons are tested.
		if(multiplexTouchDown(x, y, pointer, button)) {
			return true;
		}
		
		switch(mode){
		case 0:
			if(loadPalette.inside(x, yc)) {
				pixly.ar.checkFilesPermissionIfNecessary();
				
				// Offers plain loading (pick 0) or importing an owned copy (pick 1); a negative
				// pick closes the list without loading.
				pixly.panels.insert(0, new QuickList(
						pixly, new String[] {
							"载入", "导入副本"
						}, new QuickList.QuickListCallback() {
							
							@Override
							public void triggerChoose(final int pick) {
								if(pick >= 0) {
									pixly.panels.insert(0,
										new FileOpenDialog(pixly, "Open an image, JASC-PAL, GPL, ACT or ACO file", new FileOpenDialog.FODCallback() {
											
											@Override
											public void triggerLoad(FileHandle handle) {
												if(!handle.exists()) {
													Gdx.app.log("Inexistent file",
														"Unable to create palette with handle '" + handle.path() + "' 文件不存在");
												}
												else if(handle.isDirectory()) {
													Gdx.app.log("Unexpected file",
														"Unable to create  palette with handle '" + handle.path() + "'. " +
														"FileHandle points to a directory");
												}
												else {
													Palette pal;
													
													// The extension picks the parser, ignoring case; any
													// other extension is read as image pixels.
													if(handle.extension().compareToIgnoreCase("pal") == 0) {
														pal = Palette.loadJASC(handle.read(), handle.nameWithoutExtension());
													}
													else if(handle.extension().compareToIgnoreCase("act") == 0) {
														pal = Palette.loadACT(handle.read(), handle.nameWithoutExtension());
													}
													else if(handle.extension().compareToIgnoreCase("aco") == 0) {
														pal = Palette.loadACO(handle.read(), handle.nameWithoutExtension());
													}
													else if(handle.extension().compareToIgnoreCase("gpl") == 0) {
														pal = Palette.loadGPL(handle.read(), handle.nameWithoutExtension());
													}
													else {
														pal = Palette.loadPixels(handle.readBytes(), handle.nameWithoutExtension());
													}
													
													if(pal != null) {
														// An imported copy becomes owned: it gets a reserved
														// file, takes that file's name (which may differ
														// from the palette's own name) and is saved as JASC
														// there.
														if(pick == 1) {
															pal.owns = true;
															pal.handle = pixly.reserveOwnPalette(pal.name);
															pal.name = pal.handle.nameWithoutExtension();
															pal.saveJASC();
														}
														
														pixly.palettes.add(pal);
														
														// The new palette becomes the current one and its
														// colors fill the table.
														palettes.choosen = pal;
														colorsTable.setColors(palettes.choosen.colors);
													} else {
														pixly.basicToast.show("Invalid palette.", 2.5f);
													}
												}
											}
											
											@Override public void triggerCancel() { }
										}, false, new String[] {"pal", "act", "aco", "gpl", "png", "jpeg", "jpg", "bmp"},
										Util.supportedPaletteMimeTypes)
									);
								}
							}
						}, x, yc, -1f
					)
				);
				
				return true;
			}
			if(palettes.touchDown(x, y, pointer, button)) {
				return true;
			}
			if(close.inside(x, yc)) {
				done = true;
				return true;
			}
			if(exportPalette.inside(x, yc)) {
				pixly.panels.insert(0, new FileSaveDialog(pixly, true, new FileSaveDialog.FSDCallback() {
					
					@Override
					public void triggerSave(FileHandle handle) {
						// Exports the current palette in JASC format to the chosen file, replacing
						// its contents since append is false.
						palettes.choosen.saveJASC(
								(FileOutputStream)handle.write(false) );
						
						pixly.basicToast.show("调色板保存到 '" + handle.path() + "' 成功", 2.5f);
					}
					
					@Override public void triggerCancel() {}
				}, "plain/txt", "pal"));
				
				return true;
			}
			if(editPalette.inside(x, yc)) {
				// Palettes that pixly reports as system palettes cannot be edited, so no edit menu
				// is shown for them.
				if(pixly.isSystemPalette(palettes.choosen)) {
					pixly.basicToast.show("你无法编辑软件默认调色板", 2.5f);
					return true;
				}
				
				pixly.panels.insert(0, 
					new QuickList(pixly, new String[] {
					"重命名调色板","删除调色板",
					"切换颜色", "删除颜色",
					"自动组织颜色"}, new QuickList.QuickListCallback() {
							
							@Override
							public void triggerChoose(int pick) {
								switch(pick) {
									case 0:
										Gdx.input.getTextInput(new Input.TextInputListener() {
											
											@Override
											public void input(String text) {
												// An owned palette's file is moved to
												// Pixly/palettes/<text>.pal in external storage
												// unless that file already exists, in which case
												// nothing changes; a palette that is not owned is
												// only renamed in memory.
												if(palettes.choosen.owns) {
													FileHandle newHandle = Gdx.files.
														external("Pixly/palettes/" + text + ".pal");
													if(newHandle.exists()) {
														pixly.basicToast.show("已经有一个带有这个名字的调色板,旧名称将会保留", 2.5f);
													} else {
														palettes.choosen.handle.moveTo(newHandle);
														palettes.choosen.name = text;
														palettes.choosen.handle = newHandle;
													}
												}
												else {
													palettes.choosen.name = text;
												}
											}
											
											@Override public void canceled() {}
										}, "Type a new name", palettes.choosen.name, "");
										
										break;
									case 1:
										pixly.panels.insert(0, 
												new YesNoDialog("你确定吗？",
														"将会从Pixly删除这个默认调色板,你想继续删除吗？",
														true, new YesNoDialog.YesNoCallback() {
												
												@Override
												public void trigger(boolean yes) {
													if(yes) {
														pixly.deletePalette(palettes.choosen);
													}
												}
											})
										);
										
										break;
									case 2:
										makeBackup();
										// Clears any half-finished swap selection before entering
										// swap mode.
										first = -1;
										colorsTable.selected.clear();
										setMode(1);
										break;
									case 3:
										makeBackup();
										setMode(2);
										break;
									case 4:
										// Captures the palette selected when the menu was opened,
										// so the sort applies to it even if the selection changes
										// later. The sort takes effect at once and takes no
										// backup.
										final Array<Color> colors = palettes.choosen.colors;
										final String name = palettes.choosen.name;
										
										pixly.panels.insert(0, new QuickList(
												pixly, ColorComparators.comparatorsNames, new QuickList.QuickListCallback() {
													
													@Override
													public void triggerChoose(final int pick) {
														if(pick >= 0) {
															colors.sort(comparators[pick].comparator);
															
															pixly.basicToast.show("'" + name + "' organized as " +
																										comparators[pick].name + ".", 2.5f);
														}
													}
												},  x, yc, -1f));
										break;
								}
							}
						}, x, yc, -1f
					)
				);
				
				return true;
			}
			break;
		case 1:
		case 2:
			// OK keeps the edits and simply drops the snapshot.
			if(okEdit.inside(x, yc)) {
				backup = null;
				setMode(0);
				
				return true;
			}
			if(cancelEdit.inside(x, yc)) {
				// Cancel puts back the colors saved on entry.
				recoverBackup();
				
				setMode(0);
				
				return true;
			}
			break;
		}
		
		return super.touchDown(x, y, pointer, button);
	}
	
	private void makeBackup() {
		// Copies only the first size entries, because the backing items array can be longer than
		// size. Only Color references are copied, which is enough because swap and delete reorder
		// or remove references without changing the colors.
		backup = new Color[palettes.choosen.colors.size];
		System.arraycopy(palettes.choosen.colors.items, 0, backup, 0, palettes.choosen.colors.size);
	}
	
	private void recoverBackup() {
		// Needs a non-null backup; within this class, modes 1 and 2 are entered only after
		// makeBackup.
		palettes.choosen.colors.clear();
		palettes.choosen.colors.addAll(backup);
		backup = null;
	}
	
	public void setMode(int mode) {
		// Mode 0 shows the browsing controls, and modes 1 and 2 show only OK and Cancel. Any other
		// value changes no visibility but is still stored.
		switch(mode) {
		case 0:
			cancelEdit.visible = false;
			okEdit.visible = false;
			
			palettes.visible = true;
			loadPalette.visible = true;
			close.visible = true;
			exportPalette.visible = true;
			editPalette.visible = true;
			
			break;
		case 1:
		case 2:
			cancelEdit.visible = true;
			okEdit.visible = true;
			
			palettes.visible = false;
			loadPalette.visible = false;
			close.visible = false;
			exportPalette.visible = false;
			editPalette.visible = false;
			
			break;
		}
		
		this.mode = mode;
	}
}
