package com.oblelix.plugins;

import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

/**
 * Clipboard access, the way back to the host app, and the Xiaomi (MIUI / HyperOS) permission pages.
 */
public class ClipBoardUtil {
    /** MIUI's app-op for "show pop-up windows while running in the background". */
    private static final int OP_BACKGROUND_START_ACTIVITY = 10021;

    /** Brings the host app to the front, carrying type, code and msg as extras. */
    public static void backApp(Context context, String type, int code, String msg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) return;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", type);
        intent.putExtra("code", code);
        intent.putExtra("msg", msg);
        context.startActivity(intent);
    }

    /** The clipboard's text, "" when it holds none. Throws where the system refuses the read. */
    public static String paste(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return "";
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? "" : text.toString();
    }

    /** Empties the clipboard; true when it reads back empty. */
    public static boolean clear(Context context) {
        return write(context, "");
    }

    /** Writes the text and reads it back; true only when the two match. Throws where the system refuses. */
    static boolean write(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        return paste(context).equals(text);
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static boolean isActivityAvailable(Context context, String packageName, String className) {
        Intent intent = new Intent().setClassName(packageName, className);
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }

    /** Opens MIUI's screen-sharing protection page. */
    public static void openMiPrivacySafe(Context context) {
        Intent intent = new Intent().setClassName("com.miui.securitycenter", "com.miui.electricrisk.ElectricProtectScreenActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** HyperOS names its builds "OS…" (MIUI's are "V…"). */
    public static boolean isHyperOSByIncremental() {
        String incremental = Build.VERSION.INCREMENTAL;
        return incremental != null && incremental.startsWith("OS");
    }

    /** Whether MIUI's background pop-up permission is granted; false where it can't be read. */
    public static boolean isMiuiPopupAllowed(Context context) {
        try {
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Object mode = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class)
                    .invoke(ops, OP_BACKGROUND_START_ACTIVITY, Process.myUid(), context.getPackageName());
            return Integer.valueOf(AppOpsManager.MODE_ALLOWED).equals(mode);
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens MIUI's permission editor for this app, else this app's settings page. */
    public static void requestBackgroundPopupPermission(Context context) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", context.getPackageName());
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
