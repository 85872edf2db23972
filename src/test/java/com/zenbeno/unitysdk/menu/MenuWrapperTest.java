/*
 * Tests the floating menu against a local HTTP server that listens on a free loopback port,
 * answers every path with the same PNG, and records each requested path so a test can count
 * downloads. Menu JSON built with item() goes into MenuWrapper.initMenu or setMenuItems, and each
 * test drains the main looper while polling until the asynchronous image load has finished. The
 * logo and bar items are found by walking the activity's decor view. MenuWrapper and
 * SDKProxyHelper keep static state between tests, so setup clears the menu first and some tests
 * put flags back when they finish.
 */
package com.zenbeno.unitysdk.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.zenbeno.unitysdk.SDKProxyActivity;
import com.zenbeno.unitysdk.SDKProxyHelper;
import com.zenbeno.unitysdk.UnityMessages;
import com.zenbeno.unitysdk.floatmenu.FloatMenuView;
import com.zenbeno.unitysdk.protocol.ImageItem;
import com.zenbeno.unitysdk.protocol.MenuList;
import com.zenbeno.unitysdk.task.ImageItemDownloader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuWrapperTest {
    /**
     * Collects what the code sends to the game as "object method argument" strings, read back
     * through all() and last().
     */
    @Rule
    public UnityMessages unity = new UnityMessages();
    private Activity activity;
    private HttpServer server;
    /**
     * Filled on the server's handler thread in request order; tests read it only after waiting for
     * the load to finish.
     */
    private final List<String> served = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        // Fixes the screen at 360x640dp so the expected rate values hold;
        // settingsTakeFourFieldsOrOneSize relies on this size.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
        activity = Robolectric.setupActivity(SDKProxyActivity.class);
        // The menu lives in static fields, so anything left by an earlier test would otherwise
        // still be on screen or counted.
        MenuWrapper.destroyMenu();
        MenuWrapper.resetMenu();
        // The menu's images, served from this machine.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The path is relative to the working directory, so the tests must run from the module
        // folder.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/analyze_title_good.png"));
        // The path is recorded before the reply is sent, so served reflects every request, even
        // one whose reply fails.
        server.createContext("/", exchange -> {
            served.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // A delay of zero closes the server without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * The image name is both the display name and the request path, so served shows which items
     * were fetched.
     */
    private JSONObject item(int op, String opParam, int imageId, String image) throws Exception {
        return new JSONObject().put("op", op).put("opParam", opParam).put("imageId", imageId)
                .put("imagePath", url(image)).put("displayName", image);
    }

    /**
     * Robolectric's main looper is paused, so UI work posted by the menu runs only when this
     * drains it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewGroup window() {
        return (ViewGroup) activity.getWindow().getDecorView();
    }

    /**
     * Returns null when no ImageView is a direct child of the decor view; tests use that to check
     * that the logo is hidden.
     */
    private View logo() {
        for (int i = 0; i < window().getChildCount(); i++) {
            if (window().getChildAt(i) instanceof ImageView) {
                return window().getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Needs the logo to be showing. Clicking it opens the bar, and the FloatMenuView's second
     * child holds one view per action item, in the order the items were given.
     */
    private View barItem(int position) {
        logo().performClick();
        for (int i = 0; i < window().getChildCount(); i++) {
            if (window().getChildAt(i) instanceof FloatMenuView) {
                ViewGroup middle = (ViewGroup) ((ViewGroup) window().getChildAt(i)).getChildAt(1);
                assertEquals(4, middle.getChildCount());
                return middle.getChildAt(position);
            }
        }
        return null;
    }

    @Test
    public void menuResponseBuildsTheLogoMenuAndItsItemsReportToTheGame() throws Exception {
        // Prefix of every message the menu sends, as seen in the final assertion.
        SDKProxyHelper.SDK_BANNER_MENU_OBJ = "Menu";
        // Op 0 carries the settings and the three op 5 entries carry extra images. Ops 2, 3, 4 and
        // 1 are the four bar items, in bar positions 0 to 3.
        JSONArray items = new JSONArray(Arrays.asList(item(0, "1.0,0,0.5,1", 1, "logo.png"),
                item(5, "1", 2, "left.png"), item(5, "2", 3, "right.png"), item(5, "0", 4, "bg.png"),
                item(2, "", 5, "fb.png"), item(3, "https://news.example/today", 6, "news.png"),
                item(4, "https://shop.example/", 7, "shop.png"), item(1, "", 8, "close.png")));
        // The items sit under "message" next to a "result" of "0".
        MenuWrapper.initMenu(new JSONObject().put("result", "0").put("message", items).toString());
        // Asked before the icons have loaded: replayed once they have.
        MenuWrapper.setMainBtnVisibility(true, 1, 0.5F, 1F);
        // Polls for up to 200 rounds of 50 ms, about ten seconds, and drains the looper each round
        // so posted building work can run.
        for (int i = 0; i < 200 && MenuWrapper.mFloatMenu == null; i++) {
            Thread.sleep(50);
            idle();
        }
        // All eight items are downloaded, including the settings entry and the op 5 images, not
        // just the bar icons.
        assertEquals(8, served.size());
        assertNotNull(logo());

        // Choosing an item hides the logo, so each later step shows it again before opening the
        // bar.
        barItem(0).performClick();
        assertNull(logo());
        MenuWrapper.setMainBtnVisibility(true);
        barItem(1).performClick();
        MenuWrapper.setMainBtnVisibility(true);
        barItem(2).performClick();
        // The shop item opens its URL in an external ACTION_VIEW intent and reports "Outer" rather
        // than the URL.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://shop.example/"), opened.getData());
        MenuWrapper.setMainBtnVisibility(true);
        barItem(3).performClick();
        // The close item asks for confirmation. Only after the positive button is pressed and the
        // looper drained is the menu gone and OnMenuUserHide sent, with an empty argument.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OK", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(MenuWrapper.mFloatMenu);
        assertNull(logo());
        // The news item reports its own URL, and the messages arrive in click order.
        assertEquals(Arrays.asList("Menu OnMenuResult FB", "Menu OnMenuResult https://news.example/today",
                "Menu OnMenuResult Outer", "Menu OnMenuUserHide "), unity.all());
    }

    @Test
    public void aMenuWithoutItemsIsNotBuilt() throws Exception {
        // Only the settings entry and the op 5 images, with no action items.
        JSONArray items = new JSONArray(Arrays.asList(item(0, "60", 1, "logo.png"),
                item(5, "1", 2, "left.png"), item(5, "2", 3, "right.png"), item(5, "0", 4, "bg.png")));
        MenuWrapper.initMenu(new JSONObject().put("result", "0").put("message", items).toString());
        MenuWrapper.setMainBtnVisibility(true);
        // mFloatMenu stays null even after loading, so the wait reads the private static
        // loadFinish flag instead.
        for (int i = 0; i < 200 && !ReflectionHelpers.<Boolean>getStaticField(MenuWrapper.class, "loadFinish"); i++) {
            Thread.sleep(50);
            idle();
        }
        // The load completed, yet no menu or logo was created.
        assertNull(MenuWrapper.mFloatMenu);
        assertNull(logo());
    }

    @Test
    public void settingsTakeFourFieldsOrOneSize() throws Exception {
        // Four comma-separated fields. The test expects a second field of "1" to give
        // floatLogoLocationIsRight 0 and "0" to give 1, while the Y position and alpha are taken
        // as given.
        MenuWrapper.setMenuItems(new JSONArray().put(new JSONObject().put("op", 0).put("opParam", "2.0,1,0.25,0.8")));
        assertEquals(1.3F, MenuWrapper.rate, 0.001F);
        assertEquals(0, MenuWrapper.floatLogoLocationIsRight);
        assertEquals(0.25F, MenuWrapper.floatLogoLocationY, 0.001F);
        assertEquals(0.8F, MenuWrapper.floatLogoAlpha, 0.001F);
        MenuWrapper.setMenuItems(new JSONArray().put(new JSONObject().put("op", 0).put("opParam", "1.0,0,0.5,1")));
        assertEquals(1, MenuWrapper.floatLogoLocationIsRight);
        // A single number is read as a size alone; 120 on the 640dp screen also gives a rate of
        // 1.3.
        MenuWrapper.setMenuItems(new JSONArray().put(new JSONObject().put("op", 0).put("opParam", "120")));
        assertEquals(1.3F, MenuWrapper.rate, 0.001F);
    }

    @Test
    public void rateFollowsTheLongerScreenSide() throws Exception {
        // The same size of 60 on screens 300dp wide whose longer side is 500dp or 400dp gives 0.45
        // and 0.2. setMenuItems reads the configuration current at each call.
        JSONArray settings = new JSONArray().put(new JSONObject().put("op", 0).put("opParam", "60"));
        RuntimeEnvironment.setQualifiers("w300dp-h500dp-xhdpi");
        MenuWrapper.setMenuItems(settings);
        assertEquals(0.45F, MenuWrapper.rate, 0.001F);
        RuntimeEnvironment.setQualifiers("w300dp-h400dp-xhdpi");
        MenuWrapper.setMenuItems(settings);
        assertEquals(0.2F, MenuWrapper.rate, 0.001F);
    }

    @Test
    public void imageUrlsMoveToTheGameDomainWhenAsked() throws Exception {
        // With the flag on, the host "resource." becomes "resource-" plus the game code, while a
        // host that already has a suffix stays unchanged.
        JSONObject shared = new JSONObject().put("imagePath", "https://resource.sdkhost.example/a.png");
        JSONObject alpha = new JSONObject().put("imagePath", "https://resource-alpha.sdkhost.example/a.png");
        SDKProxyHelper.SDK_GAME_CODE = "g42";
        SDKProxyHelper.SDK_USE_GAME_DOMAIN_NAME = false;
        assertEquals("https://resource.sdkhost.example/a.png", new ImageItem(shared).getImageUrl());
        SDKProxyHelper.SDK_USE_GAME_DOMAIN_NAME = true;
        assertEquals("https://resource-g42.sdkhost.example/a.png", new ImageItem(shared).getImageUrl());
        assertEquals("https://resource-alpha.sdkhost.example/a.png", new ImageItem(alpha).getImageUrl());
        // Static flag, put back so later tests see it off.
        SDKProxyHelper.SDK_USE_GAME_DOMAIN_NAME = false;
    }

    @Test
    public void menuListStopsAtANonObjectEntry() throws Exception {
        // The plain number 5 ends parsing, so the object after it is dropped and the list holds
        // one item.
        MenuList list = new MenuList(new JSONArray().put(item(3, "https://a.example/", 1, "a.png")).put(5)
                .put(item(4, "", 2, "b.png")));
        assertEquals(1, list.size());
        assertEquals(3, list.get(0).getOption());
        assertEquals("https://a.example/", list.get(0).getOpParam());
    }

    @Test
    public void downloaderReusesItsFilesAndDeletesTheOnesNotNamed() throws Exception {
        // Named as prefix, image id and display name, matching item 1 "logo.png", so the
        // downloader can reuse it. The stale file has the same prefix but no matching item, and
        // save.dat has no prefix.
        File kept = new File(activity.getFilesDir(), "gt_menu_icon_1_logo.png");
        File stale = new File(activity.getFilesDir(), "gt_menu_icon_9_old.png");
        File other = new File(activity.getFilesDir(), "save.dat");
        for (File file : Arrays.asList(kept, stale, other)) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(1);
            }
        }
        MenuList list = new MenuList(new JSONArray().put(item(0, "60", 1, "logo.png")).put(item(2, "", 2, "fb.png")));
        // execute().get() blocks until the download task finishes; the callback does nothing here.
        new ImageItemDownloader(activity, list, "gt_menu_icon", () -> { }).execute().get();
        // Only fb.png is requested, because the logo's file already existed.
        assertEquals(Arrays.asList("/fb.png"), served);
        assertEquals(kept.getPath(), list.get(0).getLocalFilePath());
        assertTrue(new File(list.get(1).getLocalFilePath()).exists());
        // Files under the prefix that no item names are deleted, while a file without the prefix
        // is left alone.
        assertFalse(stale.exists());
        assertTrue(other.exists());
    }
}
