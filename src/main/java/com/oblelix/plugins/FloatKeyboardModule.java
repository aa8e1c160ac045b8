/*
 * The methods the host app calls over the Weex bridge. show() must come first: it writes the
 * config to the "data" preferences under "value", then gets the FloatKeyboard singleton with the
 * host's callback, initialises it and shows it. The other methods fetch the same singleton with a
 * null callback and pass straight on to it.
 */
package com.oblelix.plugins;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

/**
 * What the uni-app host app calls: show(config, callback) stores the config that FloatKeyboard.init
 * reads and shows the icon float; the rest hand straight on to FloatKeyboard.
 */
public class FloatKeyboardModule extends WXModule {

    /**
     * Passes a null callback, so only show() hands the host's callback to getInstance.
     */
    private FloatKeyboard floatKeyboard() {
        return FloatKeyboard.getInstance(mWXSDKInstance.getContext(), null);
    }

    @JSMethod(uiThread = true)
    public void show(String config, JSCallback callback) {
        Context context = mWXSDKInstance.getContext();
        // apply() updates the in-memory preferences at once and writes to disk later, so init() on
        // the next lines already reads this config.
        context.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("value", config).apply();
        FloatKeyboard floatKeyboard = FloatKeyboard.getInstance(context, callback);
        floatKeyboard.init();
        floatKeyboard.show();
    }

    @JSMethod(uiThread = true)
    public void login(String token) {
        floatKeyboard().login(token);
    }

    @JSMethod(uiThread = true)
    public void showBig() {
        floatKeyboard().showBig();
    }

    @JSMethod(uiThread = true)
    public void close() {
        floatKeyboard().close();
    }

    @JSMethod(uiThread = true)
    public void clearPaste() {
        floatKeyboard().clearPaste();
    }

    @JSMethod(uiThread = true)
    public void openKeyboardSetting() {
        floatKeyboard().openKeyboardSetting();
    }

    @JSMethod(uiThread = true)
    public void openAppSetting() {
        FloatKeyboard.openAppSetting();
    }

    /**
     * Runs on the calling thread, so the answer goes back to the host synchronously.
     */
    @JSMethod(uiThread = false)
    public boolean isOpenKeyboard() {
        return floatKeyboard().isOpenKeyboard();
    }

    @JSMethod(uiThread = true)
    public void requestBackgroundPopupPermission() {
        // The permission request is posted to the main looper instead of running inline.
        new Handler(Looper.getMainLooper()).post(new BackgroundPopupPermissionRunnable());
    }
}
