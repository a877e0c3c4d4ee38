package com.talrilia.mobile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends ScreenTest {

    @Test
    public void firstStartWithNoServerStillMovesOnToTheGuide() {
        server.stop();
        server = null;
        AppHomeActivity home = Robolectric.buildActivity(AppHomeActivity.class).setup().get();
        Intent next = nextStarted(home);
        assertEquals(AppGuideActivity.class.getName(), next.getComponent().getClassName());
    }
}
