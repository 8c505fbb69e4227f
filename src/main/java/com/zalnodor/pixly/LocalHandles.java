/*
 * Ties a document to local files: an image plus an optional definition file. It opens overwriting
 * streams for them, requests media scans after saving, supplies a display title and stores the
 * paths in preferences for later restore.
 */
package com.zalnodor.pixly;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;

import java.io.FileOutputStream;

public class LocalHandles extends Handles {
    @Override
    public HandleType getType() {
        return HandleType.Local;
    }

    @Override
    public boolean alreadyHasAnimation() {
        // Only a pair of both files counts as an animation, so the image-only constructor leaves
        // this false.
        return definition != null && image != null;
    }

    public FileHandle definition;
    public FileHandle image;

    public LocalHandles(FileHandle definition, FileHandle image) {
        this.definition = definition;
        this.image = image;
    }
    public LocalHandles(FileHandle image) {
        definition = null;
        this.image = image;
    }

    @Override
    public FileOutputStream getImageOutputStream() {
        return (FileOutputStream)image.write(false);
    }

    @Override
    public FileOutputStream getDefinitionOutputStream() {
        return (FileOutputStream)definition.write(false);
    }

    @Override
    public void commitFiles(ActionResolver ar) {
        // Asks the platform to index the saved files; the definition is scanned only if it exists
        // on disk.
        ar.scanMedia(image.path());
        if (definition != null && definition.exists()) {
            ar.scanMedia(definition.path());
        }
    }

    @Override
    public String getTitle() {
        // The title falls back to the image name when no definition file exists.
        if (definition == null || !definition.exists()) {
            return image.name();
        }
        return definition.name();
    }

    @Override
    public void serialize(ActionResolver ar, Preferences prefs) {
        // Each path is stored under its fixed key only when its handle is set.
        if (image != null) Util.preferences.putString("backupLastFileHandle", image.path());
        if (definition != null) Util.preferences.putString("backupLastDefinitionHandle", definition.path());
    }
}
