/*
 * Builds the UI settings screen with a rotation-lock enum and an immersive-mode toggle. Each one
 * calls a pixly update method when edited, so the change applies right away. OK stores both under
 * pref-prefixed keys and flushes them.
 */
package com.zalnodor.pixly.workspaces.settingsWorkspaces;

import com.badlogic.gdx.Preferences;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.workspaces.OptionsWorkspace;

public class UISettings extends BaseSettingsWorkspaceProxy {

    public UISettings(Pixly pixly) {
        super(pixly);
    }

    @Override
    protected void constructOptionWorkspace(final Pixly pixly) {
        ow = new OptionsWorkspace(pixly, null, "UI设置");

        int tmpLock = ow.registerEnum(pixly.settings, "旋转锁定", "lockRotation");
        ow.setEditCallbackFor(tmpLock, new Runnable() {
            @Override
            public void run() {
                pixly.updateRotationLock();
            }
        });

        int tmpImmersive = ow.registerBoolean(pixly.settings, "沉浸模式", "immersiveMode");
        ow.setEditCallbackFor(tmpImmersive, new Runnable() {
            @Override public void run() {
                pixly.updateImmersiveMode();
            }
        });

        ow.setOkCallback(new Runnable() {
            @Override public void run() {
                Preferences prefs = Util.preferences;
                // The enum is saved as its integer id, not its name, so reading it back means
                // mapping the id to a constant.
                prefs.putInteger("prefLockRotation", pixly.settings.lockRotation.getId());
                prefs.putBoolean("prefImmersiveMode", pixly.settings.immersiveMode);

                prefs.flush();
            }
        });
    }
}
