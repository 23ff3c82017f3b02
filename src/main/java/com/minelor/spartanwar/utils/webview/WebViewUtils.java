/*
 * Manages a list of WebViews overlaid on GameActivity's main layout. createWebView builds each
 * view, scales its position and size by DeviceInfo, adds it to both the list and the layout, and
 * loads its content; the other methods act on every view in the list. Links that do not start with
 * "http" or "mail" go to CommonUtils.callLuaHandleWebViewURL instead of the default handling. All
 * state lives in the static list, so views stay until destroyWebView removes and destroys them
 * together.
 */
package com.minelor.spartanwar.utils.webview;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class WebViewUtils {
    
    private static final String TAG = "WebViewUtils";
    private static final boolean DEBUG = false;

    /**
     * Only createWebView adds to it.
     */
    private static List<WebView> _webViewList = new ArrayList<>();
    private static RelativeLayout mWebViewLayout = null;

    public static void createWebView(String url, int x, int y, int width, int height) {
        WebView newWebView = new WebView(GameActivity.instance);
        // The view must join the list before setLayerTypeToSoftware runs, because that method
        // works on getLastWebView. Moving this line after it would change the previous view
        // instead, or, on an empty list, hit a null that the catch block only logs.
        _webViewList.add(newWebView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            newWebView.removeJavascriptInterface("searchBoxJavaBridge_");
            newWebView.removeJavascriptInterface("accessibility");
            newWebView.removeJavascriptInterface("accessibilityTraversal");
        }

        // Sizes and offsets arrive unscaled, are multiplied by the device scale, then truncated by
        // the int cast: width 400 at scale 1.5 gives 600, and x 33 gives 49.5, stored as 49.
        int webViewWidth = (int)(width * DeviceInfo.getWidthScale());
        int webViewHeight = (int)(height * DeviceInfo.getHeightScale());
        int positionX = (int)(x * DeviceInfo.getWidthScale());
        int positionY = (int)(y * DeviceInfo.getHeightScale());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                webViewWidth, webViewHeight);
        layoutParams.leftMargin = positionX;
        layoutParams.topMargin = positionY;

        setLayerTypeToSoftware();

        newWebView.setBackgroundColor(Color.TRANSPARENT);
        newWebView.setHorizontalScrollBarEnabled(false);

        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                DebugUtil.LogErr(TAG,String.format(
                        "WebView onReceivedError, errorCode: %d, description: %s, failingUrl: %s",
                        errorCode, description, failingUrl));
            }
            @Override
            public void onLoadResource(WebView view, String url) {
                if (!url.startsWith("http") && !url.startsWith("mail")) {
                    CommonUtils.callLuaHandleWebViewURL(url);
                } else {
                    super.onLoadResource(view, url);
                }
            }
        });
        GameActivity.instance.getMainLayout().addView(newWebView, layoutParams);
        // The url argument is passed as the data, so its text is loaded as HTML markup with a null
        // base URL rather than fetched as an address.
        newWebView.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
    }

    public static WebView getLastWebView() {
        // Returns null when no view has been created, or after destroyWebView has cleared the
        // list.
        return _webViewList.size() > 0 ? _webViewList.get(_webViewList.size() - 1) : null;
    }

    @SuppressWarnings({
            "unchecked", "rawtypes"
    })
    public static void setLayerTypeToSoftware() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                // setLayerType is found and called by reflection with the software layer type and
                // a null Paint; any failure, including a null last view, is logged and not
                // rethrown.
                Method method = getLastWebView().getClass().getMethod("setLayerType", new Class[] {
                        Integer.TYPE, Paint.class
                });
                method.invoke(getLastWebView(), new Object[] {
                        WebView.LAYER_TYPE_SOFTWARE, null
                });
            } catch (Exception e) {
                DebugUtil.LogException(TAG,e);
            }
        }
    }

    public static void hideWebView(boolean hide) {
        for (WebView view : _webViewList) {
            if (view == null) {
                // The loop stops at the first null entry and leaves any later views unchanged;
                // createWebView itself never adds null.
                break;
            }
            if (hide) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    public static void destroyWebView() {
        for (WebView view : _webViewList) {
            // Each view is taken out of the main layout before destroy is called on it, so the
            // layout never holds a destroyed view.
            GameActivity.instance.getMainLayout().removeView(view);
            view.destroy();
        }
        // Each view has left the layout and been destroyed, so the list can be emptied.
        _webViewList.clear();
    }

    public static void moveWebView(int x, int y) {
        for (WebView view : _webViewList) {
            if (view != null) {
                float whidthScale = DeviceInfo.getWidthScale();
                float heightScale = DeviceInfo.getHeightScale();
                // Only the margins change, so each view keeps the size it was created with; every
                // view moves to the same point, with x and y scaled and truncated as in
                // createWebView.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view
                        .getLayoutParams();
                layoutParams.leftMargin = (int)(x * whidthScale);
                layoutParams.topMargin = (int)(y * heightScale);
                view.setLayoutParams(layoutParams);
            }
        }
    }
}
