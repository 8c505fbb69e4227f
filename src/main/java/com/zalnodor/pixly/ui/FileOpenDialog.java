/*
 * Shows a modal panel for browsing folders on external storage and picking one file, or several
 * when multi-select is on, with the result reported through an FODCallback. The constructor picks
 * a start folder from the static lastOpenFolder, then from the saved preference, then from the
 * storage root, and updateChild fills and sorts the row list. touchUp turns a screen y into a row
 * index with the same row geometry that draw uses to highlight rows and draw clipped names and
 * icons. Every exit path sets done, and each load stores the file's parent folder so the next
 * dialog opens there.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.IntArray;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;

public class FileOpenDialog extends Panel implements WritePermissionListener {

	/**
	 * Shared by all instances, so the last folder is remembered for the rest of the process; while
	 * it is null the saved preference is read instead.
	 */
	static FileHandle lastOpenFolder;

	Array<FileHandle> child = new Array<FileHandle>();
	/**
	 * Holds indices into child, not handles, so it must be cleared whenever child is rebuilt or
	 * reordered.
	 */
	IntArray selected = new IntArray(false, 10);
	/**
	 * When true, several files can be selected and are handed to triggerLoadVarious.
	 */
	boolean various = false;

	Pixly pixly;
	FODCallback callback;
	public String[] extensions;
	public String[] mimeTypes;

	TextureRegion image;
	TextureRegion folder;

	SimpleButton open;
	SimpleButton cancel;
	SimpleButton up;

	Rectangle listRect;
	Rectangle listScissors;
	
	private OrthographicCamera camera;
	
	ScrollBar scrollBar;

	FileHandle currentFolder;

	@Override
	public void writePermissionUpdated(boolean success) {
		// On grant the folder is listed again; on denial the dialog cancels, closes and explains
		// why.
		if (success) {
			updateChild();
		} else {
			callback.triggerCancel();
			done = true;
			MultiAnswerDialog.showMessageDialog(pixly, "外部存储权限", "Pixly needs permission to read/write to external storage to be able to open your files.");
		}
	}

	public static abstract class FODCallback {

		public abstract void triggerCancel();

		public abstract void triggerLoad(FileHandle handle);

		/**
		 * Does nothing by default, so a callback used with multi-select must override it to
		 * receive the files.
		 */
		public void triggerLoadVarious(FileHandle... handles) {
		}
	}

	public FODCallback getCallback() {
		return callback;
	}

	public FileOpenDialog(Pixly pixly, String title,FODCallback callback, boolean various, String[] extensions,String[] mimeTypes) {
		super(true);
		
		this.pixly = pixly;
		tb.title = title;

		this.various = various;

		this.callback = callback;

		this.extensions = extensions;
		this.mimeTypes = mimeTypes;

		// Without external storage the dialog cancels and returns before its widgets exist; draw
		// returns early because done is already set.
		if (!Gdx.files.isExternalStorageAvailable()) {
			callback.triggerCancel();
			done = true;
			return;
		}

		ArrayMap<String, TextureRegion> atlas = pixly.atlases.get("预览");
		image = atlas.get("image");
		folder = atlas.get("folder");

		modal = true;

		open = add(new SimpleButton(new Rectangle()), Widget.MIDDLE_PRIORITY);
		cancel = add(new SimpleButton(new Rectangle()), Widget.MIDDLE_PRIORITY);
		up = add(new SimpleButton(new Rectangle()), Widget.MIDDLE_PRIORITY);
		open.setText("打开");
		cancel.setText("取消");
		up.setText("^");

		listRect = new Rectangle();
		listScissors = new Rectangle();
		camera = pixly.uicam;

		scrollBar = new ScrollBar(listRect);
		
		// Runs before updateChild so that listRect has a real height when the scroll bar's content
		// size is set.
		recalcSize();

		// Folder order: the remembered static folder, then the saved path, and the external
		// storage root when either is missing or is not a directory.
		if (lastOpenFolder == null) {

			if (Util.preferences.contains("prefLastLoadFolder")) {
				String lastPathString = Util.preferences.getString("prefLastLoadFolder");
				FileHandle lastLoadFolder = Gdx.files.absolute(lastPathString);

				if (!lastLoadFolder.exists() || !lastLoadFolder.isDirectory()) {
					lastOpenFolder = Gdx.files.absolute(Gdx.files.getExternalStoragePath());
				} else {
					lastOpenFolder = lastLoadFolder;
				}

				currentFolder = lastOpenFolder;
			} else {
				currentFolder = Gdx.files.absolute(Gdx.files.getExternalStoragePath());

			}

		} else {

			if (!lastOpenFolder.exists() || !lastOpenFolder.isDirectory()) {
				lastOpenFolder = Gdx.files.absolute(Gdx.files.getExternalStoragePath());
			}

			currentFolder = lastOpenFolder;
		}

		updateChild();

		// The permission result arrives later through writePermissionUpdated, which relists or
		// cancels.
		pixly.ar.checkFilesPermissionIfNecessary();
	}

	public FileOpenDialog(Pixly pixly, String title,FODCallback callback,String... extensions) {
		this(pixly, title,callback,false,extensions,null);
	}

	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		
		// The scroll bar gets the release first, so ending a drag does not also select a row.
		if (scrollBar.touchUp(x, y, pointer, button)) {
			return true;
		}

		// Touch y counts from the top; the layout rectangles count from the bottom.
		y = Gdx.graphics.getHeight() - y;
		if (listRect.contains(x, y)) {
			// The reference is the top of row 0, moved by the scroll offset; the distance below it
			// divided by the row height gives the row. With a 48 px row, a point 100 px below
			// gives 100/48 = 2.08, so row 2. The cast truncates toward zero, so points just above
			// the reference also give row 0.
			int n = (int) -((y - (rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16 - Util.dp24 - Util.dp8 - Util.dp8 + scrollBar.scrolled)) / Util.dp48);

			if (n < child.size && n >= 0) {
				// A tap on an already selected row is a second tap: it opens a folder, deselects a
				// file in multi-select mode, or loads the file in single mode.
				if (selected.contains(n)) {

					FileHandle handle = child.get(n);
					if (handle.isDirectory()) {
						currentFolder = handle;
						updateChild();
					}else if (various) {
						selected.removeValue(n);
					} else {
						callback.triggerLoad(handle);
						lastOpenFolder = handle.parent();
						Util.preferences.putString("prefLastLoadFolder", lastOpenFolder.path());
						Util.preferences.flush();
						done = true;
					}
					
				} else {
					
					FileHandle handle = child.get(n);
					// A tapped folder or single mode replaces the selection; the loop then drops
					// any folders, so a folder is never selected alongside files.
					if ((!various) || (handle.isDirectory())) {
						selected.clear();
					}
					
					for (int i = selected.size -1; i >= 0; i--) {
						if (child.get(selected.get(i)).isDirectory()) {
							selected.removeIndex(i);
						}
					}
					
					selected.add(n);
				}
			}

			return true;
		}

		// Returning modal keeps touches from reaching widgets behind the dialog.
		return modal;
	}

	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		return scrollBar.touchDragged(x, y, pointer) || modal;
	}

	@Override
	public boolean scrolled(float amountX, float amount) {
		return scrollBar.scrolled(amountX, amount) || modal;
	}

	@Override
	public void recalcSize() {
		// Non-zero device types keep a 48 dp margin on every side; otherwise portrait uses half
		// that margin horizontally.
		if (Util.deviceType != 0) {
			calcSize(Gdx.graphics.getWidth() - (Util.dp48 * 2), Gdx.graphics.getHeight() - (Util.dp48 * 2));
		} else {
			if (Util.getCurrentDeviceOrientation() == Input.Orientation.Landscape) {
				calcSize(Gdx.graphics.getWidth() - (Util.dp48 * 2), Gdx.graphics.getHeight() - (Util.dp48));
			} else {
				calcSize(Gdx.graphics.getWidth() - (Util.dp48), Gdx.graphics.getHeight() - (Util.dp48));
			}
		}

		// Open sits at the bottom right with cancel to its left, dp8 apart; up sits at the top
		// left below the title bar.
		open.rect.set(rect.x + rect.width - Util.dp16 - Util.dp48phi2, rect.y + Util.dp16, Util.dp48phi2, Util.dp48);
		cancel.rect.set(rect.x + rect.width - Util.dp16 - Util.dp48phi2 - Util.dp8 - Util.dp48phi2, rect.y + Util.dp16, Util.dp48phi2, Util.dp48);
		up.rect.set(rect.x + Util.dp16, rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp48 - Util.dp8, Util.dp48, Util.dp48);

		// The list fills the space between the button row at the bottom and the path row at the
		// top.
		listRect.set(rect.x + Util.dp16, rect.y + Util.dp16 + Util.dp48 + Util.dp16, rect.width - Util.dp32 + Util.dp8, rect.height - Util.dialogTitleBarHeight - Util.dp8 * 2 - Util.dp48 - (Util.dp16 + Util.dp48 + Util.dp16));

		Matrix4 view = pixly.batch.getTransformMatrix();
		// Screen-space clip bounds are computed here once per resize and reused by every draw.
		ScissorStack.calculateScissors(camera, 0, 0, camera.viewportWidth, camera.viewportHeight, view, listRect, listScissors);

		updateScrolbar();
		
		super.recalcSize();
	}

	private void updateScrolbar() {
		// Content height is one dp48 row per entry.
		scrollBar.setSizes(listRect.height, child.size * Util.dp48);
	}
	
	private void updateChild() {

		// Folders are always listed; files only when their extension matches an entry in
		// extensions, ignoring case. An empty extensions array therefore shows folders only.
		FileHandle[] files = currentFolder.list();
		child.clear();

		for (int i = 0; i < files.length; i++) {

			if (!files[i].isDirectory()) {

				String tmp = files[i].extension();

				boolean b = false;

				// The loop stops at the first matching extension.
				for (int j = 0; j < extensions.length && !b; j++) {

					boolean equals = tmp.compareToIgnoreCase(extensions[j]) == 0;

					b |= equals;
				}

				if (b) {
					child.add(files[i]);
				}

			} else {
				child.add(files[i]);
			}

		}

		// Sorting changes row positions, so the selection is cleared after it.
		child.sort(Util.filesDefaultOrderer);

		selected.clear();
		
		updateScrolbar();
	}

	@Override
	public void draw(SpriteBatch batch, ShapeRenderer shapeRenderer) {
		

		if (done) {
			return;
		}
		
		scrollBar.update();

		super.draw(batch, shapeRenderer);


		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);

		shapeRenderer.setColor(Color.WHITE);
		shapeRenderer.rect(listRect.x, listRect.y, listRect.width, listRect.height);
		// Flushed before the clip is pushed so the white background is drawn unclipped.
		shapeRenderer.flush();

		ScissorStack.pushScissors(listScissors);

		shapeRenderer.setColor(Util.buttonColor);

		// Highlights begin right of the icon column and are shifted down one row for each index.
		for (int i = 0; i < selected.size; i++) {
			shapeRenderer.rect(rect.x + Util.dp16 + Util.dp16 + Util.dp32, rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16 - Util.dp48 - selected.get(i) * Util.dp48 - Util.dp24 - Util.dp8 - Util.dp8 + scrollBar.scrolled, listRect.width - Util.dp48 - Util.dp8, Util.dp48);
		}

		shapeRenderer.end();

		
		ScissorStack.popScissors();
		
		batch.begin();
		
		FontUtil.dialogFont.draw(batch, currentFolder.path(), rect.x + Util.dp16 + Util.dp8 + Util.dp48, rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16);

		// The bottom line shows the single selected name or a count.
		if (selected.size == 1) {
			FontUtil.dialogFont.draw(batch, child.get(selected.get(0)).name(), rect.x + Util.dp16 + Util.dp8 + Util.dp48, rect.y + Util.dp16 + Util.dp24 + FontUtil.dialogFont.getCapHeight() * 0.5f);
		} else if (selected.size > 1) {
			FontUtil.dialogFont.draw(batch, selected.size + " selected", rect.x + Util.dp16 + Util.dp8 + Util.dp48, rect.y + Util.dp16 + Util.dp24 + FontUtil.dialogFont.getCapHeight() * 0.5f);
		}

		open.draw(batch);
		cancel.draw(batch);
		up.draw(batch);
		
		// The buttons are flushed before clipping starts so that the clip cannot cut them.
		batch.flush();
		
		ScissorStack.pushScissors(listScissors);
		
		// ss and ee are the fractional row indices at the bottom and top edges of listRect, found
		// with the touchUp formula, so only visible rows are drawn. ee can be negative; those
		// indices are skipped below.
		float ss = (listRect.y - (rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16 - Util.dp24 - Util.dp8 - Util.dp8  + scrollBar.scrolled)) / -Util.dp48;
		float ee = (((listRect.y + listRect.height - (rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16 - Util.dp24 - Util.dp8 - Util.dp8  + scrollBar.scrolled)) / -Util.dp48));
		
		for (int i = (int) ee; i < Math.min(child.size, ss); i++) {

			// rows scrolled above the list are skipped
			if (i < 0) {
				continue;
			}
			if (i >= child.size) {
				break;
			}

			FileHandle handle = child.get(i);
			FontUtil.dialogFont.draw(batch, handle.name(), rect.x + Util.dp16 + Util.dp16 + Util.dp32, rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16 - Util.dp48 - Util.dp48 * i - Util.dp8 + scrollBar.scrolled);

			if (handle.isDirectory()) {
				batch.draw(folder, rect.x + Util.dp16 + Util.dp8, rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16 - Util.dp48 - i * Util.dp48 - Util.dp24 - Util.dp8 + scrollBar.scrolled, Util.dp32, Util.dp32);
			} else {
				batch.draw(image, rect.x + Util.dp16 + Util.dp8, rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16 - Util.dp48 - i * Util.dp48 - Util.dp24 - Util.dp8 + scrollBar.scrolled, Util.dp32, Util.dp32);
			}
		}

		batch.end();

		ScissorStack.popScissors();
		
		
		// The outline is drawn after the clip is popped, so it stays whole, and it uses the color
		// set last.
		shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
		shapeRenderer.rect(listRect.x, listRect.y, listRect.width, listRect.height);
		shapeRenderer.end();
		
		scrollBar.draw(shapeRenderer, batch);
	}

	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {

		// Buttons are tested against the flipped y, while the scroll bar receives the raw y as it
		// does in touchUp.
		if (isTouchingMe(x, y)) {

			float flippedY = Gdx.graphics.getHeight() - y;
			if (open.inside(x, flippedY)) {

				// With nothing selected, open only consumes the touch.
				if (selected.size > 0) {

					if (selected.size == 1) {

						FileHandle handle = child.get(selected.get(0));

						if (handle.isDirectory()) {
							currentFolder = handle;
							updateChild();
						} else {
							lastOpenFolder = handle.parent();
							Util.preferences.putString("prefLastLoadFolder", lastOpenFolder.path());
							Util.preferences.flush();
							callback.triggerLoad(handle);
							done = true;
						}

					} else {

						FileHandle[] handles = new FileHandle[selected.size];

						for (int i = 0; i < handles.length; i++) {
							handles[i] = child.get(selected.get(i));
						}

						callback.triggerLoadVarious(handles);

						// The last folder is taken from the first handle; all the files share one
						// folder because changing folders clears the selection.
						lastOpenFolder = handles[0].parent();
						Util.preferences.putString("prefLastLoadFolder", lastOpenFolder.path());
						Util.preferences.flush();
						done = true;
					}

				}

				return true;
			}

			if (up.inside(x, flippedY)) {

				// Moving up relists the parent, which also clears the selection.
				currentFolder = currentFolder.parent();
				updateChild();

				return true;
			}

			if (cancel.inside(x, flippedY)) {

				callback.triggerCancel();
				done = true;

				return true;
			}
			
			scrollBar.touchDown(x, y, pointer, button);
		}

		return modal;
	}

	@Override
	public boolean keyDown(int keycode) {

		// BACK and ESCAPE both cancel, the same as the cancel button.
		if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
			callback.triggerCancel();
			done = true;
			return true;
		}

		return modal;
	}

}
