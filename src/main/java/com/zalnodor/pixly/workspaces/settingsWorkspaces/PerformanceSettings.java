/*
 * Builds the performance settings screen with a history memory-cap selector and a
 * continuous-rendering toggle. The toggle's edit callback pushes the setting to libGDX graphics at
 * once. No OK callback is set, so nothing here writes these values to preferences.
 */
package com.zalnodor.pixly.workspaces.settingsWorkspaces;

import com.badlogic.gdx.Gdx;
import com.zalnodor.pixly.NamedValue;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.workspaces.OptionsWorkspace;

public class PerformanceSettings extends BaseSettingsWorkspaceProxy {
    /**
     * Values are megabytes: 1024 for 1GB, and -1 for the entry with no limit.
     */
    private final NamedValue[] historyCapacityOptions = new NamedValue[] {
            new NamedValue<Integer>("16MB", 16),
            new NamedValue<Integer>("64MB", 64),
            new NamedValue<Integer>("128MB", 128),
            new NamedValue<Integer>("256MB", 256),
            new NamedValue<Integer>("512MB", 512),
            new NamedValue<Integer>("1GB", 1024),
            new NamedValue<Integer>("无限制", -1),
    };

    public PerformanceSettings(Pixly pixly) {
        super(pixly);
    }

    @Override
    protected void constructOptionWorkspace(final Pixly pixly) {
        ow = new OptionsWorkspace(pixly, null, "性能设置");
        ow.registerSelector(pixly.settings, "记录历史步骤最大RAM占用", "historyCapacity", historyCapacityOptions);
        int tmp = ow.registerBoolean(pixly.settings, "连续渲染(少画面错误但耗电增多)", "enableContinousRendering");

        // On each edit, applies pixly.settings.enableContinousRendering to Gdx.graphics so the
        // rendering mode follows the toggle straight away.
        ow.setEditCallbackFor(tmp, new Runnable() {
            @Override public void run() {
                Gdx.graphics.setContinuousRendering(pixly.settings.enableContinousRendering);
            }
        });
    }
}
