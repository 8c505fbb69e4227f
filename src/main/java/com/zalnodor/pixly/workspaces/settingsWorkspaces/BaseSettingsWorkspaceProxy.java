/*
 * Lazily builds a subclass's OptionsWorkspace on the first show and reuses it after that, making
 * it pixly's current workspace and starting it each time.
 */
package com.zalnodor.pixly.workspaces.settingsWorkspaces;

import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.workspaces.OptionsWorkspace;

public abstract class BaseSettingsWorkspaceProxy {
    protected final Pixly pixly;
    /**
     * Stays null until constructOptionWorkspace assigns it.
     */
    protected OptionsWorkspace ow = null;

    protected BaseSettingsWorkspaceProxy(Pixly pixly) {
        this.pixly = pixly;
    }

    public void show() {
        if (ow == null) {
            constructOptionWorkspace(pixly);
        }

        pixly.currentWorkspace = ow;
        pixly.currentWorkspace.start();
    }

    protected abstract void constructOptionWorkspace(final Pixly pixly);
}
