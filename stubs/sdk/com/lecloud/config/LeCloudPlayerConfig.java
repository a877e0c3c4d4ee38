// Stand-in for the LeCloud player SDK's LeCloudPlayerConfig (com.lecloud.config), which no registry serves: it holds
// the settings the app makes; the stand-in player (com.letv.skin.v4.V4PlaySkin) plays nothing, so none changes it.
package com.lecloud.config;

public class LeCloudPlayerConfig {

    private static final LeCloudPlayerConfig INSTANCE = new LeCloudPlayerConfig();

    private boolean isDeveloperMode;
    private boolean isApp;

    public static LeCloudPlayerConfig getInstance() {
        return INSTANCE;
    }

    public LeCloudPlayerConfig setDeveloperMode(boolean developerMode) {
        isDeveloperMode = developerMode;
        return this;
    }

    public LeCloudPlayerConfig setIsApp() {
        isApp = true;
        return this;
    }
}
