/*
 * Provides a modal panel for editing the grid overlays held in pixly.grids. A spinner picks the
 * current grid. Fields inside a vertical scroll area edit its cell size, offsets, dot mode,
 * enabled state and colour, and buttons add, reorder and delete grids. The constructor builds the
 * widgets, lays them out with recalcSize, fills the fields with readValues and then wires the
 * callbacks. The editing callbacks write straight into grids.choosen, and the structural ones call
 * readValues afterwards so the fields mirror whichever grid is chosen; close sets done and
 * serializes the grids.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.zalnodor.pixly.ColorDialog;
import com.zalnodor.pixly.ColorUtil;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Grid;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;

public class GridEditor extends Panel {

	Pixly pixly;
	Spinner<Grid> grids;
	Button add;
	Button close;
	ScrollBar scroll;
	
	Button dots;
	TextEdit cellWidth;
	TextEdit cellHeight;
	TextEdit xOffset;
	TextEdit yOffset;
	private final ColorChooser colorChooser;
	Button state;
	Button mup, mdown;
	Button delete;

	/**
	 * The panel spans the screen width minus dp48 on each side, and the screen height minus dp32,
	 * or dp64 when Util.deviceType is not 0. Settings rows hang below the spinner at a pitch of
	 * dp48 + dp8: row k sits k pitches down. Dots is row 1, the four text fields are rows 2–5,
	 * state is row 6, the colour chooser is row 7 and the three small buttons are row 8.
	 */
	public void recalcSize() {
		calcSize(Gdx.graphics.getWidth() - Util.dp48 * 2.f, Gdx.graphics.getHeight()
				- (Util.deviceType == 0 ? Util.dp32 : Util.dp32 * 2));

		{
			grids.setBounds(rect.x + Util.dp8, rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp8 - Util.dp40, rect.width - Util.dp16 - Util.dp8 - Util.dp48phi2);
			// The scroll area's height depends on grids.rect, so grids.setBounds must run before
			// this line.
			scroll.area.set(rect.x + Util.dp8, rect.y + Util.dp16 + Util.dp48, rect.width - Util.dp16 + Util.dp4, grids.rect.y - (close.rect.y + close.rect.height) - Util.dp16 - Util.dp8 + Util.uniLine);
			dots.setRect(dots.getRect().set(rect.x + rect.width - Util.dp8 - Util.dp48phi3,
					rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16 - Util.dp40 - (Util.dp48 + Util.dp8) * 1, Util.dp48phi3, Util.dp48));
			add.setRect(add.getRect().set(rect.x + rect.width - Util.dp8 - Util.dp48phi2,
					rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp8 - Util.dp40, Util.dp48phi2, Util.dp40));
			close.setRect(close.getRect().set(rect.x + Util.dp8, rect.y + Util.dp8, Util.dp48phi2, Util.dp48));

			cellWidth.rect.set(rect.x + rect.width - Util.dp8 - Util.dp48phi3,
					rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16 - Util.dp40 - (Util.dp48 + Util.dp8) * 2, Util.dp48phi3, Util.dp48);
			cellHeight.rect.set(rect.x + rect.width - Util.dp8 - Util.dp48phi3,
					rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16 - Util.dp40 - (Util.dp48 + Util.dp8) * 3, Util.dp48phi3, Util.dp48);
			xOffset.rect.set(rect.x + rect.width - Util.dp8 - Util.dp48phi3,
					rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16 - Util.dp40 - (Util.dp48 + Util.dp8) * 4, Util.dp48phi3, Util.dp48);
			yOffset.rect.set(rect.x + rect.width - Util.dp8 - Util.dp48phi3,
					rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16 - Util.dp40 - (Util.dp48 + Util.dp8) * 5, Util.dp48phi3, Util.dp48);
			cellWidth.recalcSize();
			cellHeight.recalcSize();
			xOffset.recalcSize();
			yOffset.recalcSize();

			// Three buttons share the width with four dp8 gaps. Their x positions are dp8, dp16 +
			// w and dp24 + 2w, so one dp8 gap separates each button from the next.
			float smallButtonWidth = (rect.width - Util.dp8 * 4) / 3;

			state.setRect(state.getRect().set(rect.x + rect.width - Util.dp8 - Util.dp48phi3,
					rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16 - Util.dp40 - (Util.dp48 + Util.dp8) * 6, Util.dp48phi3, Util.dp48));

			colorChooser.rect.set(state.rect.x, state.rect.y - Util.dp8 - Util.dp48, Util.dp48phi3, Util.dp48);

			mup.setRect(mup.getRect().set(rect.x + Util.dp8,
					rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16 - Util.dp40 - (Util.dp48 + Util.dp8) * 8, smallButtonWidth, Util.dp48));
			mdown.setRect(mdown.getRect().set(rect.x + Util.dp16 + smallButtonWidth,
					rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16 - Util.dp40 - (Util.dp48 + Util.dp8) * 8, smallButtonWidth, Util.dp48));
			delete.setRect(delete.getRect().set(rect.x + Util.dp16 + Util.dp8 + smallButtonWidth * 2,
					rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16 - Util.dp40 - (Util.dp48 + Util.dp8) * 8, smallButtonWidth, Util.dp48));

			// Content height runs from the top of the cellWidth row down to the y of a virtual row
			// 9, plus Util.duoLine. That equals 7 pitches plus dp48, which gives the scroll bar
			// the full extent of rows 2 through 8.
			scroll.setSizes(scroll.area.height, cellWidth.rect.y + cellWidth.rect.height - (rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16 - Util.dp40 - (Util.dp48 + Util.dp8) * 9)
					+ Util.duoLine);
		}
		// The superclass recalcSize runs only after every child has been positioned.
		super.recalcSize();
	}

	public GridEditor (Pixly pixly) {
		super(true);
		tb.title = "网格";
		modal = true;

		this.pixly = pixly;

		// Preselects the first grid, or null when the list is empty; a null choice hides the
		// settings area in draw.
		grids = add(new Spinner<Grid>(this.pixly, this.pixly.grids, this.pixly.grids.size >= 1 ? this.pixly.grids.get(0) : null, 0, 0, 0), Widget.MIDDLE_PRIORITY);
		add = add(new Button("新建"));
		close = add(new Button("关闭"));
		scroll = add(new ScrollBar(new Rectangle()), Widget.MIDDLE_PRIORITY);
		scroll.orientation = ScrollBar.Orientation.垂直;
		// With pushScissors set, the scroll bar clips its children to its area.
		scroll.pushScissors = true;

		// These widgets are added to the scroll bar rather than the panel, so they move with
		// scrolling.
		dots = scroll.add(new Button("启用"), Widget.MIDDLE_PRIORITY);
		dots.selected = true;
		cellWidth = scroll.add(new TextEdit(new Rectangle()), Widget.MIDDLE_PRIORITY);
		cellHeight = scroll.add(new TextEdit(new Rectangle()), Widget.MIDDLE_PRIORITY);
		xOffset = scroll.add(new TextEdit(new Rectangle()), Widget.MIDDLE_PRIORITY);
		yOffset = scroll.add(new TextEdit(new Rectangle()), Widget.MIDDLE_PRIORITY);
		// While the colour dialog is open, done is set so this panel steps aside. Every
		// intermediate colour is applied to the chosen grid live. On finish, the panel clears done
		// and re-adds itself to pixly.panels.
		colorChooser = scroll.add(new ColorChooser(0, 0, new ColorDialog.CDCallback() {
			@Override
			public void startedEditing () {
				GridEditor.this.done = true;
			}

			@Override
			public void colorChanged (Color color) {
				GridEditor.this.grids.choosen.color.set(color);
			}

			@Override
			public void endedEditing (Color color) {
				GridEditor.this.grids.choosen.color.set(color);
				GridEditor.this.done = false;
				GridEditor.this.pixly.panels.add(GridEditor.this);
			}
		}, pixly), Widget.MIDDLE_PRIORITY);
		cellWidth.numbersOnly = true;
		cellHeight.numbersOnly = true;
		xOffset.numbersOnly = true;
		yOffset.numbersOnly = true;
		state = scroll.add(new Button("启用"), Widget.MIDDLE_PRIORITY);
		mup = scroll.add(new Button("向上移动"), Widget.MIDDLE_PRIORITY);
		mdown = scroll.add(new Button("向下移动"), Widget.MIDDLE_PRIORITY);
		delete = scroll.add(new Button("删除"), Widget.MIDDLE_PRIORITY);
		state.selected = true;

		// Layout must precede readValues, and the text callbacks are attached only after the
		// fields are filled.
		recalcSize();
		readValues();

		// All four fields share this callback. Cell sizes are forced to at least 1, and offsets
		// are clamped into [0, cell - 1]. For example, width 4 with x offset 7 becomes offset 3,
		// and width 0 becomes 1, which drives the offset to 0. The clamped values are written back
		// into the fields before the grid is updated for the image size.
		TextEdit.Callback grid = new TextEdit.Callback() {
			public void changed (String oldText, String newText) {
				if (GridEditor.this.grids.choosen == null) return;
				int cw = Integer.parseInt(cellWidth.typedText);
				int ch = Integer.parseInt(cellHeight.typedText);
				int xo = Integer.parseInt(xOffset.typedText);
				int yo = Integer.parseInt(yOffset.typedText);
				cw = Math.max(1, cw);
				ch = Math.max(1, ch);
				xo = Math.max(0, Math.min(cw - 1, xo));
				yo = Math.max(0, Math.min(ch - 1, yo));
				cellWidth.typedText = String.valueOf(cw);
				cellHeight.typedText = String.valueOf(ch);
				xOffset.typedText = String.valueOf(xo);
				yOffset.typedText = String.valueOf(yo);
				GridEditor.this.grids.choosen.cellWidth = cw;
				GridEditor.this.grids.choosen.cellHeight = ch;
				GridEditor.this.grids.choosen.xOffset = xo;
				GridEditor.this.grids.choosen.yOffset = yo;
				GridEditor.this.grids.choosen.update(GridEditor.this.pixly.imageWidth, GridEditor.this.pixly.imageHeight);
			}
		};
		cellWidth.callback = cellHeight.callback = xOffset.callback = yOffset.callback = grid;

		add.callback = new Button.Callback() {
			@Override
			public void trigger () {
				// Each new grid is a 4×4 grid, enabled and created at the image size. Its colour
				// has a random hue of 0–360 with saturation and brightness of 60–80, converted by
				// HSBtoRGB. It is inserted at the front, chosen, and shown in the fields.
				Grid g = new Grid(4, 4);
				g.enabled = true;
				g.create(GridEditor.this.pixly.imageWidth, GridEditor.this.pixly.imageHeight);
				Vector3 temp = new Vector3();
				temp.set(MathUtils.random(0, 360), MathUtils.random(60, 80), MathUtils.random(60, 80));
				ColorUtil.HSBtoRGB(g.color, temp);
				GridEditor.this.grids.items.insert(0, g);
				GridEditor.this.grids.choosen = g;
				GridEditor.this.readValues();
			}
		};
		close.callback = new Button.Callback() {
			@Override
			public void trigger () {
				// Marking done closes the panel, and the whole grid list is then serialized.
				GridEditor.this.done = true;
				GridEditor.this.pixly.serializeGrids();
			}
		};
		dots.callback = new Button.Callback() {
			@Override
			public void trigger () {
				// The button's label and selection follow the new dot flag. update is called
				// because dot mode changes how the grid is built.
				GridEditor.this.grids.choosen.dots = !GridEditor.this.grids.choosen.dots;
				GridEditor.this.dots.setText(GridEditor.this.grids.choosen.dots ? "启用" : "关闭");
				GridEditor.this.dots.selected = GridEditor.this.grids.choosen.dots;
				GridEditor.this.grids.choosen.update(GridEditor.this.pixly.imageWidth, GridEditor.this.pixly.imageHeight);
			}
		};
		state.callback = new Button.Callback() {
			@Override
			public void trigger () {
				// Toggling enabled only flips the flag; unlike dots, it does not call update.
				GridEditor.this.grids.choosen.enabled = !GridEditor.this.grids.choosen.enabled;
				GridEditor.this.state.setText(GridEditor.this.grids.choosen.enabled ? "启用" : "关闭");
				GridEditor.this.state.selected = GridEditor.this.grids.choosen.enabled;
			}
		};
		mup.callback = new Button.Callback() {
			@Override
			public void trigger () {
				// The chosen grid is located by identity and swapped toward the front. At index 0
				// nothing happens.
				int i = GridEditor.this.grids.items.indexOf(GridEditor.this.grids.choosen, true);
				if (i > 0) {
					GridEditor.this.grids.items.removeIndex(i);
					GridEditor.this.grids.items.insert(i - 1, GridEditor.this.grids.choosen);
				}
			}
		};
		mdown.callback = new Button.Callback() {
			@Override
			public void trigger () {
				// The mirror of move-up: the last grid stays where it is.
				int i = GridEditor.this.grids.items.indexOf(GridEditor.this.grids.choosen, true);
				if (i < GridEditor.this.grids.items.size - 1) {
					GridEditor.this.grids.items.removeIndex(i);
					GridEditor.this.grids.items.insert(i + 1, GridEditor.this.grids.choosen);
				}
			}
		};
		delete.callback = new Button.Callback() {
			@Override
			public void trigger () {
				// After removal, the next grid slides into index i, and that index is clamped to
				// the new last position. Deleting index 2 of three grids leaves size 2 and chooses
				// index 1. An emptied list sets the choice to null, and readValues then leaves the
				// fields untouched.
				int i = GridEditor.this.grids.items.indexOf(GridEditor.this.grids.choosen, true);
				GridEditor.this.grids.items.removeIndex(i);
				if (GridEditor.this.grids.items.size <= 0)
					GridEditor.this.grids.choosen = null;
				else GridEditor.this.grids.choosen = GridEditor.this.grids.items.get(Math.max(0, Math.min(GridEditor.this.grids.items.size - 1, i)));
				GridEditor.this.readValues();
			}
		};
		// Picking another grid in the spinner refreshes every field from it.
		grids.callback = new Spinner.Callback<Grid>() {
			@Override
			public void onChange (Grid oldSpin, Grid newSpin) {
				GridEditor.this.readValues();
			}
		};
	}

	/**
	 * With no chosen grid, this method changes nothing.
	 */
	private void readValues () {
		if (this.grids.choosen != null) {
			cellWidth.typedText = String.valueOf(this.grids.choosen.cellWidth);
			cellHeight.typedText = String.valueOf(this.grids.choosen.cellHeight);
			xOffset.typedText = String.valueOf(this.grids.choosen.xOffset);
			yOffset.typedText = String.valueOf(this.grids.choosen.yOffset);
			state.selected = this.grids.choosen.enabled;
			state.setText(this.grids.choosen.enabled ? "启用" : "关闭");
			dots.setText(this.grids.choosen.dots ? "启用" : "关闭");
			dots.selected = this.grids.choosen.dots;
			colorChooser.color.set(this.grids.choosen.color);
		}
	}

	/**
	 * The buttons, the titled frame and the title bar are drawn in one batch pass. Next come the
	 * scroll children and, when a grid is chosen, the row labels, drawn under the scroll scissor.
	 */
	@Override
	public void draw (SpriteBatch batch, ShapeRenderer shape) {
		batch.begin();
		close.draw(batch);
		add.draw(batch);

		drawWithTitle(batch, rect.x, rect.y, rect.width, rect.height);
		tb.draw(batch, shape);
		batch.end();

		// Visibility must be set before update and drawChildren so that an empty list shows no
		// settings.
		scroll.visible = this.grids.choosen != null;
		scroll.update();
		this.drawChildren(batch, shape, Widget.DrawingType.Standalone);
		if (scroll.visible) {
			if (ScissorStack.pushScissors(scroll.scissor)) {
				batch.begin();
				// Labels share the y of their widget's text plus scroll.scrolled, so they scroll
				// in step with the fields.
				FontUtil.dialogFont.draw(batch, "虚线(点)模式", rect.x + Util.dp8, dots.textPos.y + scroll.scrolled);
				FontUtil.dialogFont.draw(batch, "像素宽", rect.x + Util.dp8, cellWidth.textY + scroll.scrolled);
				FontUtil.dialogFont.draw(batch, "像素高", rect.x + Util.dp8, cellHeight.textY + scroll.scrolled);
				FontUtil.dialogFont.draw(batch, "X轴偏移", rect.x + Util.dp8, xOffset.textY + scroll.scrolled);
				FontUtil.dialogFont.draw(batch, "Y轴偏移", rect.x + Util.dp8, yOffset.textY + scroll.scrolled);
				FontUtil.dialogFont.draw(batch, "启用状态", rect.x + Util.dp8, state.textPos.y + scroll.scrolled);
				// The colour label is placed one row pitch below the state label, matching the
				// chooser's placement in recalcSize.
				FontUtil.dialogFont.draw(batch, "颜色", rect.x + Util.dp8, state.textPos.y + scroll.scrolled - Util.dp48 - Util.dp8);
				batch.end();
				ScissorStack.popScissors();
			}
		}

		// The spinner is drawn last, so it paints over everything drawn before it.
		grids.draw(shape, batch);
	}
}
