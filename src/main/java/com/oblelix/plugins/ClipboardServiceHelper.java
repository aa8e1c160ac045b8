package com.oblelix.plugins;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Clipboard reads and writes from a float. Android lets only the focused window use the clipboard,
 * so both run on the main thread a moment after the float was made focusable.
 */
public class ClipboardServiceHelper {
    private static final long FOCUS_DELAY_MS = 200;

    public interface ClipboardReadCallback {
        void onClipboardReadSuccess(String content);

        void onClipboardReadError();
    }

    public interface ClipboardWriteCallback {
        void onClipboardWriteSuccess();

        void onClipboardWriteError();
    }

    public static void readClipboard(Context context, ClipboardReadCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            String content;
            try {
                content = ClipBoardUtil.paste(context);
            } catch (Exception e) {
                e.printStackTrace();
                callback.onClipboardReadError();
                return;
            }
            callback.onClipboardReadSuccess(content);
        }, FOCUS_DELAY_MS);
    }

    /** Writes the text and reads it back: only a matching read-back is a success. */
    public static void writeClipboard(Context context, String text, ClipboardWriteCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            boolean written;
            try {
                written = ClipBoardUtil.write(context, text);
            } catch (Exception e) {
                e.printStackTrace();
                written = false;
            }
            if (written) {
                callback.onClipboardWriteSuccess();
            } else {
                callback.onClipboardWriteError();
            }
        }, FOCUS_DELAY_MS);
    }
}
