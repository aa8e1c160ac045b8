/*
 * Runnable asking ClipBoardUtil for background popup permission with FloatKeyboard's shared
 * context.
 */
package com.oblelix.plugins;

class BackgroundPopupPermissionRunnable implements Runnable {
    @Override
    public void run() {
        ClipBoardUtil.requestBackgroundPopupPermission(FloatKeyboard.mContext);
    }
}
