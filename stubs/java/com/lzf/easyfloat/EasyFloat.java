// Stand-in for the EasyFloat float-window library (com.lzf.easyfloat), which no registry reached here serves.
// A small working replacement with only the members this plug-in calls: each tag is one overlay window
// (TYPE_APPLICATION_OVERLAY), not focusable until update(tag). No dragging, side snapping or animation.
package com.lzf.easyfloat;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.lzf.easyfloat.anim.DefaultAnimator;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.interfaces.OnInvokeView;

import java.util.HashMap;
import java.util.Map;

public class EasyFloat {
    private static final Map<String, FloatWindow> FLOATS = new HashMap<>();

    private static class FloatWindow {
        final WindowManager windowManager;
        final View view;
        final WindowManager.LayoutParams params;
        final OnFloatCallbacks callbacks;

        FloatWindow(WindowManager windowManager, View view, WindowManager.LayoutParams params, OnFloatCallbacks callbacks) {
            this.windowManager = windowManager;
            this.view = view;
            this.params = params;
            this.callbacks = callbacks;
        }
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static void show(String tag) {
        FloatWindow window = FLOATS.get(tag);
        if (window == null) return;
        window.view.setVisibility(View.VISIBLE);
        if (window.callbacks != null) window.callbacks.show(window.view);
    }

    public static void hide(String tag) {
        FloatWindow window = FLOATS.get(tag);
        if (window == null) return;
        window.view.setVisibility(View.GONE);
        if (window.callbacks != null) window.callbacks.hide(window.view);
    }

    public static void dismiss(String tag) {
        FloatWindow window = FLOATS.remove(tag);
        if (window == null) return;
        window.windowManager.removeViewImmediate(window.view);
        if (window.callbacks != null) window.callbacks.dismiss();
    }

    public static View getFloatView(String tag) {
        FloatWindow window = FLOATS.get(tag);
        return window == null ? null : window.view;
    }

    /** Lays the window out again to its content, after its views changed size or visibility. */
    public static void updateFloat(String tag) {
        FloatWindow window = FLOATS.get(tag);
        if (window == null) return;
        window.view.requestLayout();
        window.windowManager.updateViewLayout(window.view, window.params);
    }

    /** Makes the window focusable, so that it may use the clipboard and the input-method picker. */
    public static void update(String tag) {
        setFocusable(tag, true);
    }

    /** Makes the window not focusable again, giving the keyboard focus back to the app beneath. */
    public static void update2(String tag) {
        setFocusable(tag, false);
    }

    private static void setFocusable(String tag, boolean focusable) {
        FloatWindow window = FLOATS.get(tag);
        if (window == null) return;
        window.params.flags = focusable ? WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        window.windowManager.updateViewLayout(window.view, window.params);
    }

    public static class Builder {
        private final Context context;
        private String tag;
        private int layoutId;
        private OnInvokeView invokeView;
        private OnFloatCallbacks callbacks;
        private int gravity = Gravity.TOP | Gravity.START;
        private int x;
        private int y;
        private boolean matchWidth;
        private boolean matchHeight;
        private boolean hasEditText;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setLayout(int layoutId, OnInvokeView invokeView) {
            this.layoutId = layoutId;
            this.invokeView = invokeView;
            return this;
        }

        /**
         * The pattern is ignored here, so every float becomes an application overlay. The library
         * can instead keep a float to the current activity or to the foreground.
         */
        public Builder setShowPattern(ShowPattern showPattern) {
            return this;
        }

        public Builder setSidePattern(SidePattern sidePattern) {
            return this;
        }

        public Builder setAnimator(DefaultAnimator animator) {
            return this;
        }

        public Builder setDragEnable(boolean dragEnable) {
            return this;
        }

        /**
         * Ignored in this stub. In the library this gravity keeps the float anchored when its
         * layout changes size.
         */
        public Builder setLayoutChangedGravity(int layoutChangedGravity) {
            return this;
        }

        /** A horizontal gravity, offset by x and y from the top. */
        public Builder setGravity(int gravity, int x, int y) {
            this.gravity = Gravity.TOP | gravity;
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder setLocation(int x, int y) {
            this.gravity = Gravity.TOP | Gravity.START;
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder setMatchParent(boolean widthMatch, boolean heightMatch) {
            this.matchWidth = widthMatch;
            this.matchHeight = heightMatch;
            return this;
        }

        public Builder hasEditText(boolean hasEditText) {
            this.hasEditText = hasEditText;
            return this;
        }

        public Builder registerCallbacks(OnFloatCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        /** Inflates the layout, hands it to invoke and adds it as the tag's window; a tag shows once. */
        public void show() {
            if (FLOATS.containsKey(tag)) {
                if (callbacks != null) callbacks.createdResult(false, "Tag " + tag + " is already shown", null);
                return;
            }
            View view = LayoutInflater.from(context).inflate(layoutId, null);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    matchWidth ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT,
                    matchHeight ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = gravity;
            params.x = x;
            params.y = y;
            if (invokeView != null) invokeView.invoke(view);
            if (hasEditText) watchEditTexts(view, tag);
            WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(view, params);
            FLOATS.put(tag, new FloatWindow(windowManager, view, params, callbacks));
            if (callbacks != null) {
                callbacks.createdResult(true, null, view);
                callbacks.show(view);
            }
        }

        private static void watchEditTexts(View view, String tag) {
            if (view instanceof EditText) {
                view.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) update(tag);
                    return false;
                });
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) watchEditTexts(group.getChildAt(i), tag);
            }
        }
    }
}
