/*
 * Exercises the web views the engine lays over the game through CommonUtils: creating them with
 * HTML at stage coordinates, hiding, moving and destroying them, and handing clicked links back to
 * the engine. fromEngine makes each call on a thread of its own and then idles the main looper, so
 * posted layout work is done before assertions. The second test calls from the GL thread and reads
 * the layout inside the same call, to check that hide, move and destroy have already changed it
 * when they return. Positions are read from RelativeLayout margins and sizes, scaled from the
 * 640x960 stage to the 320x470 screen.
 */
package com.minelor.spartanwar.utils.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.minelor.spartanwar.GameTestCase;
import com.minelor.spartanwar.utils.common.CommonUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class WebViewUtilsTest extends GameTestCase {
    /** Runs the engine's call on a thread of its own, idling the main looper until it returns and after. */
    private static void fromEngine(Runnable call) {
        Thread thread = new Thread(call);
        thread.start();
        // Waiting for the thread to end before idling means every change it posted is queued by
        // the time the looper runs.
        waitUntil(() -> !thread.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<WebView> webViewsInLayout() {
        List<WebView> views = new ArrayList<>();
        for (int i = 0; i < activity.getMainLayout().getChildCount(); i++) {
            if (activity.getMainLayout().getChildAt(i) instanceof WebView) {
                views.add((WebView) activity.getMainLayout().getChildAt(i));
            }
        }
        return views;
    }

    private static void assertPlaced(WebView view, int left, int top, int width, int height) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // Compared as one string so that a failure shows all four values at once.
        assertEquals(left + "," + top + " " + width + "x" + height,
                params.leftMargin + "," + params.topMargin + " " + params.width + "x" + params.height);
    }

    @Test
    public void engineLaysHtmlOverTheGameAndTakesItAway() {
        // the 320x470 screen has the 640x960 stage: scales 0.5 and 470/960
        fromEngine(() -> CommonUtils.createWebview("<p>news</p>", 100, 50, 200, 100));
        fromEngine(() -> CommonUtils.createWebview("<p>help</p>", 0, 0, 600, 900));
        List<WebView> views = webViewsInLayout();
        assertEquals(2, views.size());
        assertEquals("<p>news</p>", shadowOf(views.get(0)).getLastLoadDataWithBaseURL().data);
        assertEquals("<p>help</p>", shadowOf(views.get(1)).getLastLoadDataWithBaseURL().data);
        assertPlaced(views.get(0), 50, 24, 100, 48);
        // 600 by 0.5 is 300 and 900 by 470/960 is 440 (440.625, truncated).
        assertPlaced(views.get(1), 0, 0, 300, 440);

        fromEngine(() -> CommonUtils.hideWebview(true));
        for (WebView view : views) {
            assertEquals(View.INVISIBLE, view.getVisibility());
        }
        fromEngine(() -> CommonUtils.hideWebview(false));
        // Both views move to 40 by 0.5, which is 20, and 80 by 470/960, which is 39 (39.17); their
        // sizes stay the same.
        fromEngine(() -> CommonUtils.moveWebview(40, 80));
        assertPlaced(views.get(0), 20, 39, 100, 48);
        assertPlaced(views.get(1), 20, 39, 300, 440);
        for (WebView view : views) {
            assertEquals(View.VISIBLE, view.getVisibility());
        }

        fromEngine(CommonUtils::destroyWebview);
        // Destroy takes every web view out of the layout, destroys each one and clears the
        // last-view reference.
        assertTrue(webViewsInLayout().isEmpty());
        for (WebView view : views) {
            assertTrue(shadowOf(view).wasDestroyCalled());
        }
        assertNull(WebViewUtils.getLastWebView());
    }

    @Test
    public void hideMoveAndDestroyReturnOnceTheLayoutHasChanged() throws Exception {
        // as in a fresh process, where no alert or create has set the shared flag yet
        Field flag = CommonUtils.class.getDeclaredField("isMainThreadFinished");
        flag.setAccessible(true);
        flag.setBoolean(null, false);
        onGlThread(() -> {
            CommonUtils.hideWebview(true);
            return null;
        });
        onGlThread(() -> CommonUtils.createWebview("<p>news</p>", 0, 0, 200, 100));
        WebView view = WebViewUtils.getLastWebView();
        // Read inside the same GL call just after hide, so this shows the view was hidden before
        // hide returned.
        assertEquals(View.INVISIBLE, (int) onGlThread(() -> {
            CommonUtils.hideWebview(true);
            return view.getVisibility();
        }));
        assertEquals(20, (int) onGlThread(() -> {
            CommonUtils.moveWebview(40, 80);
            return ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin;
        }));
        // A null parent means the view had already been removed from the layout when destroy
        // returned.
        assertNull(onGlThread(() -> {
            CommonUtils.destroyWebview();
            return view.getParent();
        }));
    }

    @Test
    public void linksWithOtherSchemesGoToTheEngine() {
        String html = "<a href=\"game://shop?item=3\">shop</a><img src=\"https://a.example/b.png\">";
        fromEngine(() -> CommonUtils.createWebview(html, 0, 0, 100, 100));
        WebView view = WebViewUtils.getLastWebView();
        assertSame(activity.getMainLayout(), view.getParent());
        WebViewClient client = shadowOf(view).getWebViewClient();
        String[] urls = {"game://shop?item=3", "https://a.example/b.png", "http://a.example/", "mailto:a@b.example", "file:///x"};
        for (String url : urls) {
            client.onLoadResource(view, url);
        }
        assertTrue(engineTold("CommonUtils.callLuaHandleWebViewURL(file:///x)"));
        List<String> handed = new ArrayList<>();
        for (String call : engineCalls()) {
            if (call.startsWith("CommonUtils.callLuaHandleWebViewURL(")) {
                handed.add(call);
            }
        }
        assertEquals(List.of("CommonUtils.callLuaHandleWebViewURL(game://shop?item=3)",
                "CommonUtils.callLuaHandleWebViewURL(file:///x)"), handed);
        fromEngine(CommonUtils::destroyWebview);
    }
}
