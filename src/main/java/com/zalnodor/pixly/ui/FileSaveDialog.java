/*
 * A modal save-file panel that lists the folders and allowed-extension files of a current folder,
 * lets the user type or tap a file name, and passes the resulting FileHandle to an FSDCallback.
 * The constructor picks a start folder (static lastOpenFolder, then the stored preference, then
 * the external storage root), lists it and starts a permission check, whose answer arrives in
 * writePermissionUpdated. recalcSize lays out the widgets and the list's scissor rectangle, which
 * draw uses to clip rows. draw and touchUp share one anchor formula that maps between row index
 * and screen y.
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
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;

public class FileSaveDialog extends Panel implements WritePermissionListener {

    public interface FSDCallback {

        void triggerSave(FileHandle file);

        void triggerCancel();
    }

    @Override
    public void writePermissionUpdated(boolean allowed) {
        if(allowed){
            updateChild();
        }else{
            callback.triggerCancel();
            this.done = true;
            MultiAnswerDialog.showMessageDialog(pixly, "外部存储权限", "Pixly需要权限读取/写入外部存储以便能够正常保存文件");
        }
    }

    Pixly pixly;
    FSDCallback callback;
    TextureRegion image, folder;
    /**
     * Screen rectangle of the file list, bottom-up coordinates; listScissors is its clip area
     * derived in recalcSize.
     */
    Rectangle listRect;
    Rectangle listScissors;
    TextEdit fileName;
    SimpleButton save, cancel, up;
    FileHandle currentFolder; // Directory
    /**
     * Rows shown in the list in display order: draw paints child.get(i) as row i, and touchUp maps
     * a tapped row back to the same index.
     */
    Array<FileHandle> child = new Array<>();
    /**
     * Static, so every dialog instance starts where the last save happened; it is set to the saved
     * file's parent and persisted under prefLastSaveFolder.
     */
    static FileHandle lastOpenFolder = null;
    ScrollBar scrollBar;
    private final OrthographicCamera camera;
    /**
     * Matched case-insensitively; the first entry is the extension appended when the typed name
     * has none or an unlisted one.
     */
    String[] extensions;
    String mimeType;
    final boolean mayCallDrive,mayCallDropbox;

    public FileSaveDialog(Pixly pixly, boolean mayCallDrive, FSDCallback callback, String mimeType, String... extensions) {
        super(true);
        this.mayCallDrive = false;
        this.mayCallDropbox = false;
        camera = pixly.uicam;
        this.mimeType = mimeType;
        tb.title = "保存";
        // A null or empty list falls back to png.
        if (extensions == null || extensions.length == 0) this.extensions = new String[]{"png"};
        else this.extensions = extensions;

        this.pixly = pixly;
        this.callback = callback;
        // Without external storage the callback's cancel fires and done is set before any widget
        // exists, so draw returns at once.
        if (!Gdx.files.isExternalStorageAvailable()) {
            callback.triggerCancel();
            done = true;
            return;
        }

        ArrayMap<String, TextureRegion> folder_drawables = pixly.atlases.get("预览");
        image = folder_drawables.get("image");
        folder = folder_drawables.get("folder");
        modal = true;
        listRect = new Rectangle();
        listScissors = new Rectangle();
        // fileName and the buttons are registered with add, but the scroll bar is not, so draw and
        // the touch handlers drive it directly.
        fileName = add(new TextEdit(new Rectangle()), Widget.MIDDLE_PRIORITY);
        scrollBar = new ScrollBar(listRect);
        save = add(new SimpleButton(new Rectangle()), Widget.MIDDLE_PRIORITY);
        cancel = add(new SimpleButton(new Rectangle()), Widget.MIDDLE_PRIORITY);
        up = add(new SimpleButton(new Rectangle()), Widget.MIDDLE_PRIORITY);
        save.setText("保存");
        cancel.setText("取消");
        up.setText("^");
        // Layout runs while child is still empty, so the scroll bar first sees zero content;
        // updateChild resizes it after listing.
        recalcSize();
        if (lastOpenFolder == null) {
            if (Util.preferences.contains("prefLastSaveFolder")) {
                String lastOpenFolderStr = Util.preferences.getString("prefLastSaveFolder");
                FileHandle f = Gdx.files.absolute(lastOpenFolderStr);
                // A stored folder is used only while it still exists as a directory; otherwise the
                // external storage root is used. When no preference exists, lastOpenFolder stays
                // null.
                if (f != null && f.exists() && f.isDirectory()) lastOpenFolder = f;
                else lastOpenFolder = Gdx.files.absolute(Gdx.files.getExternalStoragePath());
                currentFolder = lastOpenFolder;
            } else {
                currentFolder = Gdx.files.absolute(Gdx.files.getExternalStoragePath());
            }
        } else {
            // A cached folder may have been removed since the last save, so it is checked again.
            if (lastOpenFolder.exists() == false || lastOpenFolder.isDirectory() == false)
                lastOpenFolder = Gdx.files.absolute(Gdx.files.getExternalStoragePath());
            currentFolder = lastOpenFolder;
        }

        updateChild();
        pixly.ar.checkFilesPermissionIfNecessary();
    }

    @Override
    public void recalcSize() {
        float w=0,h=0;
        // A non-zero Util.deviceType leaves a dp48 margin on every side; otherwise height loses
        // one dp48 and width loses one in portrait or two in landscape.
        if (Util.deviceType != 0) {
            w = Gdx.graphics.getWidth() - Util.dp48 * 2.0f;
            h = Gdx.graphics.getHeight() - Util.dp48 * 2.0f;
        }else{
            h = Gdx.graphics.getHeight() - Util.dp48;
            if (Util.getCurrentDeviceOrientation() != Input.Orientation.Landscape) {
                w = Gdx.graphics.getWidth() - Util.dp48;
            }else{
                w = Gdx.graphics.getWidth() - Util.dp48 * 2.0f;
            }
        }
        calcSize(w, h);

        // In landscape, save and cancel sit right of the name field on one bottom row, so the list
        // starts dp16 + dp48 + dp16 above the bottom. In portrait, the buttons row and the name
        // row are stacked, so the list starts at rect.y + dp32 + 2 × dp48 + dp8.
        if(Util.getCurrentDeviceOrientation()==Input.Orientation.Landscape)
        {
            save.rect.set(rect.x + rect.width - Util.dp16 - Util.dp48phi2, rect.y + Util.dp16, Util.dp48phi2, Util.dp48);
            cancel.rect.set(rect.x + rect.width - Util.dp16 - Util.dp48phi2 - Util.dp8 - Util.dp48phi2, rect.y + Util.dp16, Util.dp48phi2, Util.dp48);
            fileName.rect.set(rect.x + Util.dp16, rect.y + Util.dp16, rect.width - Util.dp32 - Util.dp48phi2 * 2.0f - Util.dp16, Util.dp48);
            listRect.set(rect.x + Util.dp16, rect.y + Util.dp16 + Util.dp48 + Util.dp16, rect.width - Util.dp32 + Util.dp8, rect.height - Util.dialogTitleBarHeight - Util.dp8 - Util.dp48 - (Util.dp16 + Util.dp48 + Util.dp16));
        }else
        {
            save.rect.set(rect.x + (rect.width * 0.5f) + Util.dp8, rect.y + Util.dp16, rect.width * 0.5f - Util.dp16, Util.dp48);
            cancel.rect.set(rect.x + Util.dp8, rect.y + Util.dp16, rect.width * 0.5f - Util.dp16, Util.dp48);
            fileName.rect.set(rect.x + Util.dp16, rect.y + Util.dp16 + Util.dp48 + Util.dp8, rect.width - Util.dp32, Util.dp48);
            listRect.set(rect.x + Util.dp16, rect.y + Util.dp32 + Util.dp48 * 2.0f + Util.dp8, rect.width - Util.dp32 + Util.dp8, rect.height - Util.dialogTitleBarHeight - Util.dp8 - Util.dp48 - (Util.dp16 + Util.dp48 * 2.0f + Util.dp8 + Util.dp16));
        }
        // The up button sits top-left under the title bar; draw writes the current path to its
        // right.
        up.rect.set(rect.x + Util.dp16, rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp48 - Util.dp8, Util.dp48, Util.dp48);

        // The clip area depends on listRect and the batch transform, so it must be recomputed here
        // whenever the layout changes.
        Matrix4 proj = pixly.batch.getTransformMatrix();
        ScissorStack.calculateScissors(camera, 0, 0, camera.viewportWidth, camera.viewportHeight, proj, listRect, listScissors);
        updateScrollbar();

        super.recalcSize();
    }

    private void updateScrollbar() {
        // Content height is one dp48 row per entry; with dp48 = 48 and 10 entries, the bar scrolls
        // 480 px of content through listRect.height.
        scrollBar.setSizes(listRect.height, child.size * Util.dp48);
    }

    /**
     * Directories are always kept. A file is kept only if its extension equals an allowed one
     * ignoring case, so "photo.PNG" passes for "png"; the inner loop stops at the first match. The
     * list is then sorted with Util.filesDefaultOrderer and the scroll bar resized.
     */
    private void updateChild() {
        FileHandle[] files = currentFolder.list();
        child.clear();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory() == false) {
                int couldBeValid = 0;
                String ext = files[i].extension();
                for (int j = 0; j < extensions.length && couldBeValid == 0; j++)
                    couldBeValid |= (ext.compareToIgnoreCase(extensions[j]) == 0) ? 1 : 0;
                if (couldBeValid != 0) {
                    child.add(files[i]);
                }
            } else {
                child.add(files[i]);
            }

        }
        child.sort(Util.filesDefaultOrderer);

        updateScrollbar();
    }

    @Override
    public void draw(SpriteBatch batch, ShapeRenderer shapeRenderer) {
        // A finished panel draws nothing.
        if (done == true) return;
        scrollBar.update();
        super.draw(batch, shapeRenderer);

        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        fileName.drawBackground(shapeRenderer);
        shapeRenderer.setColor(Color.WHITE);
        shapeRenderer.rect(listRect.x, listRect.y, listRect.width, listRect.height);
        shapeRenderer.end();

        batch.begin();
        fileName.drawText(batch);
        FontUtil.dialogFont.draw(batch, currentFolder.path(), rect.x + Util.dp16 + Util.dp8 + Util.dp48, rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16);
        save.draw(batch);
        cancel.draw(batch);
        up.draw(batch);
        // Sprites queued so far are flushed before the scissor is pushed; otherwise the path and
        // buttons would be clipped to the list area.
        batch.flush();

        ScissorStack.pushScissors(listScissors);
        // rows visible between the top and the bottom edge of the list
        float bottom = (listRect.y - (scrollBar.scrolled + rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16 - Util.dp24 - Util.dp8 - Util.dp8)) / -Util.dp48;
        float top = (listRect.y + listRect.height - (scrollBar.scrolled + rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16 - Util.dp24 - Util.dp8 - Util.dp8)) / -Util.dp48;
        // Both bounds divide the distance below the scrolled first-row anchor by dp48. With dp48 =
        // 48 and the list top 100 px below the anchor, top = 2.08, so drawing starts at row 2.
        for (int i = (int) top; i < Math.min(child.size, bottom); i++) {
            // Scrolling past the start puts the anchor below the list top, making top negative;
            // those rows do not exist.
            if (i < 0) continue;
            if (i >= child.size) break;
            FileHandle fi = child.get(i);
            // Row i's name is drawn dp48 × i below the first row, and a dp32 icon (folder or
            // image) is drawn left of it.
            FontUtil.dialogFont.draw(batch, fi.name(), rect.x + Util.dp16 + Util.dp16 + Util.dp32, scrollBar.scrolled + rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16 - Util.dp48 - Util.dp48 * i - Util.dp8);
            if (fi.isDirectory())
                batch.draw(folder, rect.x + Util.dp16 + Util.dp8, scrollBar.scrolled + rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16 - Util.dp48 - i * Util.dp48 - Util.dp24 - Util.dp8, Util.dp32, Util.dp32);
            else batch.draw(image, rect.x + Util.dp16 + Util.dp8, scrollBar.scrolled + rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16 - Util.dp48 - i * Util.dp48 - Util.dp24 - Util.dp8, Util.dp32, Util.dp32);
        }
        batch.end();

        // The batch is ended before popping, so the clipped rows are drawn while the scissor is
        // still active.
        ScissorStack.popScissors();

        shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        shapeRenderer.rect(listRect.x, listRect.y, listRect.width, listRect.height);
        shapeRenderer.end();

        scrollBar.draw(shapeRenderer, batch);

    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        if (isTouchingMe(x, y)) {
            // Touch y counts from the top while the rectangles count from the bottom, so fy flips
            // it; fileName gets the raw y.
            float fy = Gdx.graphics.getHeight() - y;
            if (fileName.touchDown(x, y, pointer, button)) return true;
            if (save.inside(x, fy)) {
                // Splits at the last dot: "a.b.png" gives base "a.b" and extension "png"; an empty
                // base such as ".png" leaves the dialog open without saving.
                int index = fileName.typedText.lastIndexOf(".");
                String non_ext, ext = null;
                if (index == -1) {
                    non_ext = fileName.typedText;
                } else {
                    non_ext = fileName.typedText.substring(0, index);
                    ext = fileName.typedText.substring(index + 1, fileName.typedText.length());
                }
                if (non_ext.isEmpty()) {
                    return true;
                }
                // An unlisted typed extension is dropped and replaced by the default, so "pic.jpg"
                // with {png} becomes "pic.png" and "pic" becomes "pic.png".
                if (ext != null && ext.isEmpty() == false) {
                    int couldBeValid0 = 0;
                    for (int j = 0; j < extensions.length && couldBeValid0 == 0; j++)
                        couldBeValid0 |= (ext.compareToIgnoreCase(extensions[j]) == 0) ? 1 : 0;
                    if (couldBeValid0 != 0) {
                        non_ext += "." + ext;
                    } else {
                        ext = null;
                    }
                }
                if (ext == null || ext.isEmpty()) {
                    if (extensions == null || extensions.length == 0) {
                        Gdx.app.error("FSD", "extensions are null?");
                        done = true;
                        return true;
                    } else if (extensions.length == 1) {
                        non_ext += "." + extensions[0];
                    } else if (extensions.length > 1) {
                        non_ext += "." + extensions[0];
                    }
                }

                // getCanonicalPath throwing marks a name the file system rejects; the dialog then
                // stays open.
                FileHandle open = currentFolder.child(non_ext);
                int isvalid = 0;
                try {
                    open.file().getCanonicalPath();
                    isvalid = 1;
                } catch (Exception e) {

                }
                if (isvalid == 0) return true; // not a valid file name, nothing is saved

                // done is set before confirming an overwrite. The YesNoDialog then owns the
                // outcome: yes saves and remembers the folder, no opens a fresh dialog with the
                // same callback, mime type and extensions.
                done = true;
                if (open.exists()) {
                    final FileHandle tar = open;
                    pixly.panels.add(new YesNoDialog("警告!", "The file '" + tar.name() + "' 已存在,你想覆盖它吗?", true, new YesNoDialog.YesNoCallback() {
                        @Override
                        public void trigger(boolean yes) {
                            if (yes) {
                                call.triggerSave(fileH);
                                FileSaveDialog.lastOpenFolder = fileH.parent();
                                Util.preferences.putString("prefLastSaveFolder", FileSaveDialog.lastOpenFolder.path());
                                Util.preferences.flush();
                            } else {
                                pixly.panels.add(new FileSaveDialog(pixly, false, call, mimeType, extensions));
                            }
                        }

                        // The anonymous class copies the callback and target into its own fields
                        // when it is created, before trigger can run.
                        FSDCallback call = callback;
                        FileHandle fileH = tar;
                    }));
                } else {
                    // A new file needs no confirmation; it is saved and its folder is persisted
                    // for the next dialog.
                    callback.triggerSave(open);
                    lastOpenFolder = open.parent();
                    Util.preferences.putString("prefLastSaveFolder", lastOpenFolder.path());
                    Util.preferences.flush();
                }
            }
            if (up.inside(x, fy)) {
                currentFolder = currentFolder.parent();
                updateChild();
                return true;
            }
            if (cancel.inside(x, fy)) {
                callback.triggerCancel();
                done = true;
                return true;
            }
            // Touches elsewhere in the panel go to the scroll bar.
            scrollBar.touchDown(x, y, pointer, button);
        }
        // Returning modal keeps touches from reaching the panels underneath.
        return modal;
    }

    @Override
    public boolean keyDown(int keycode) {
        // Back and escape act as cancel.
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
            callback.triggerCancel();
            done = true;
            return true;
        }
        return modal;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        // A touch ending a scroll-bar drag is consumed; otherwise the tapped row is derived from
        // the same anchor draw uses, so a dp48-tall band maps to one index.
        if (scrollBar.touchUp(screenX, screenY, pointer, button)) return true;
        float fy = Gdx.graphics.getHeight() - screenY;
        if (listRect.contains(screenX, fy)) {
            int index = (int) ((fy - (scrollBar.scrolled + rect.y + rect.height - Util.dialogTitleBarHeight - Util.dp16 - Util.dp24 - Util.dp8 - Util.dp8)) / -Util.dp48);
            if (index < child.size) {
                FileHandle fi = child.get(index);
                // Tapping a folder opens it; tapping a file copies its name into the name field.
                if (fi.isDirectory()) {
                    currentFolder = child.get(index);
                    updateChild();
                } else {
                    fileName.typedText = fi.name();
                }
            }
        }
        return modal;
    }

    @Override
    public boolean touchDragged(int x, int y, int pointer) {
        // The scroll bar gets drags and wheel scrolls first; otherwise modal decides whether the
        // event is consumed.
        return scrollBar.touchDragged(x, y, pointer) || modal;
    }

    @Override
    public boolean scrolled(float amountX, float amount) {
        return scrollBar.scrolled(amountX, amount) || modal;
    }

}
