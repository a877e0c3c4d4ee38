package com.talrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.talrilia.functions.MyHotSearchKeyword;
import com.talrilia.news.MyNews;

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

    @Test
    public void firstStartLandsOnTheGuideAndStoresTheStartUpInfo() {
        AppHomeActivity home = Robolectric.buildActivity(AppHomeActivity.class).setup().get();
        Intent next = nextStarted(home);
        assertEquals(AppGuideActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, new MyNews().NewsTypeList(home).size());
        assertTrue(new MyHotSearchKeyword().HotSearchKeywordList(home, "store").contains("机械键盘"));
    }
}
