/*
 * Exercises the in-app browser and the image gallery under Robolectric. The browser test opens a
 * page through MyBrowser.OpenBrowser and checks the title, the loaded URL, JavaScript, the
 * progress bar, refresh and back-key handling. The two gallery tests build their start intent with
 * gallery() and img(), which put the image list into a SerializableMap under "imgs" next to the
 * load type, view mode and start position. One gallery test saves the shown image in view mode.
 * The other deletes images in edit mode and reads back the list returned in the result intent.
 */
package com.talrilia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyBrowser;
import com.talrilia.functions.SerializableMap;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

// Area 9: the in-app browser and the image gallery.
public class MyBrowserGalleryTest extends ScreenTest {

    @Test
    public void browserShowsTheTitledPageRefreshesAndStepsBack() throws Exception {
        // A plain activity serves as the caller, so the intent the browser is started with can be
        // taken from it.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        String url = server.base() + "/web/recommend";
        new MyBrowser().OpenBrowser(caller, "促销", url);
        MyBrowserActivity browser = follow(nextStarted(caller));
        assertEquals("促销", text(browser, R.id.my$browser_title));
        WebView web = browser.findViewById(R.id.my$browser_webview);
        ShadowWebView page = shadowOf(web);
        assertEquals(url, page.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        View progress = browser.findViewById(R.id.my$browser_progressbar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Calling onPageFinished directly stands for the page finishing its load, which must hide
        // the progress bar.
        page.getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, progress.getVisibility());

        // Loading another URL first shows that refresh goes back to the URL given at open, not to
        // the last link followed, and that it shows the progress bar again.
        web.loadUrl(server.base() + "/web/topic_sale"); // a link followed on the page
        tapText(browser, "刷新");
        assertEquals(url, page.getLastLoadedUrl());
        assertEquals(View.VISIBLE, progress.getVisibility());

        // With two history entries the WebView can go back, so the first back key must step back
        // in the page rather than close the screen; the test then expects the second back key to
        // finish the screen.
        page.pushEntryToHistory(url);
        page.pushEntryToHistory(server.base() + "/web/topic_sale");
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(browser.isFinishing());
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(browser.isFinishing());
    }

    /**
     * Builds the intent the gallery reads: "imgLoadType" picks whether images come from imgUrl or
     * filePath, and "viewPosition" is the 0-based page shown first.
     */
    private static Intent gallery(String loadType, String viewMode, int position, List<Map<String, Object>> imgs) {
        SerializableMap sMap = new SerializableMap();
        sMap.SetMap("imgs", imgs);
        return new Intent().putExtra("imgLoadType", loadType).putExtra("sMap", sMap).putExtra("viewMode", viewMode)
                .putExtra("viewPosition", position);
    }

    private static Map<String, Object> img(String imgUrl, String filePath) {
        Map<String, Object> m = new HashMap<>();
        m.put("imgUrl", imgUrl);
        // Without a path the entry has no "filePath" key at all, as for images loaded by URL.
        if (filePath != null) m.put("filePath", filePath);
        return m;
    }

    @Test
    public void gallerySavesTheShownImageToThePicturesFolder() throws Exception {
        appStarted();
        List<Map<String, Object>> imgs = new ArrayList<>();
        // This first image cannot be fetched, so saving it at page 0 is expected to fail later.
        imgs.add(img(server.base() + "/upload/gone.jpg", null)); // no longer served
        imgs.add(img(server.img("commodity_c1_b"), null));
        // the second image is in the image loader's disk cache, as after it was shown
        File cached = new MyApplication().ImageFile(server.img("commodity_c1_b"));
        cached.getParentFile().mkdirs();
        byte[] png = Files.readAllBytes(new File("stubs/data/placeholder.png").toPath());
        Files.write(cached.toPath(), png);

        // Position 1 of two images gives the title "2/2", a 1-based page over the count; view mode
        // "default" hides the delete button.
        MyGalleryActivity shown = start(MyGalleryActivity.class, gallery("byUrl", "default", 1, imgs));
        assertEquals("2/2", text(shown, R.id.my$gallery_title));
        assertEquals(View.GONE, shown.findViewById(R.id.my$gallery_delete_btn).getVisibility());
        tap(shown.findViewById(R.id.my$gallery_save_btn));
        assertEquals("保存成功", toast());
        // The saved copy is expected in the public Pictures folder under the image's name with
        // ".png", byte for byte the cached file, and a media-scanner broadcast must name its path.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "commodity_c1_b.png");
        assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(saved.getAbsolutePath(), scan.getData().getPath());

        // A second save of the same image finds the file present and reports that instead of
        // writing again.
        tap(shown.findViewById(R.id.my$gallery_save_btn));
        assertEquals("图片已存在", toast());
        ((ViewPager) shown.findViewById(R.id.my$gallery_viewpager)).setCurrentItem(0);
        assertEquals("1/2", text(shown, R.id.my$gallery_title));
        tap(shown.findViewById(R.id.my$gallery_save_btn));
        assertEquals("保存失败", toast());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void galleryDeletesInEditModeAndReturnsTheRemainingImages() throws Exception {
        appStarted();
        List<Map<String, Object>> imgs = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Real temp files give each entry a filePath that exists, as "byFilePath" loading
            // needs.
            File f = File.createTempFile("picked" + i, ".jpeg");
            imgs.add(img(server.base() + "/upload/img" + i + ".jpg", f.getPath()));
        }
        // The copy keeps the original order and entries to compare with the list the gallery
        // returns.
        List<Map<String, Object>> picked = new ArrayList<>(imgs);
        MyGalleryActivity edit = start(MyGalleryActivity.class, gallery("byFilePath", "edit", 1, imgs));
        ViewPager pager = edit.findViewById(R.id.my$gallery_viewpager);
        assertEquals("2/3", text(edit, R.id.my$gallery_title));
        assertEquals(View.GONE, edit.findViewById(R.id.my$gallery_save_btn).getVisibility());

        tap(edit.findViewById(R.id.my$gallery_delete_btn));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the confirmation leaves all three images and the title unchanged.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("2/3", text(edit, R.id.my$gallery_title));
        tap(edit.findViewById(R.id.my$gallery_delete_btn));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        // Confirming removes the middle image; the former third image takes its place, so the
        // title reads "2/2".
        assertEquals("2/2", text(edit, R.id.my$gallery_title));
        // the deleted picture's page is gone from the pager, not left under the one replacing it
        assertEquals(2, pager.getChildCount());

        tapText(edit, "返回");
        assertTrue(edit.isFinishing());
        // Result code 200 with resultPage "gallery" carries the first and third picked entries
        // back, in their original order.
        assertEquals(200, shadowOf(edit).getResultCode());
        Intent result = shadowOf(edit).getResultIntent();
        assertEquals("gallery", result.getStringExtra("resultPage"));
        List<Map<String, Object>> left = (List<Map<String, Object>>) ((SerializableMap) result.getSerializableExtra("sMap")).GetMap().get("imgs");
        assertEquals(List.of(picked.get(0), picked.get(2)), left);

        // deleting the last picture goes back at once with none left
        List<Map<String, Object>> one = new ArrayList<>(picked.subList(0, 1));
        // With a single image in edit mode, confirming its deletion finishes the screen and
        // returns an empty "imgs" list.
        MyGalleryActivity last = start(MyGalleryActivity.class, gallery("byFilePath", "edit", 0, one));
        tap(last.findViewById(R.id.my$gallery_delete_btn));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(last.isFinishing());
        assertEquals(200, shadowOf(last).getResultCode());
        assertTrue(((List<?>) ((SerializableMap) shadowOf(last).getResultIntent().getSerializableExtra("sMap")).GetMap().get("imgs")).isEmpty());
    }
}
