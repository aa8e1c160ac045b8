/*
 * Drives a set of floating windows: a small icon (TAG) with a shortcut bar, a larger panel (TAG2)
 * for pasted text, style tiles and results, and a short-lived toast window (TAG3). Settings come
 * from a JSON string in SharedPreferences through init, which must run before the panel is built
 * or any request is sent. Pasting text or tapping a style tile calls getData, which starts worker
 * threads. getList posts a form to search_url, and getAi streams a reply from ai_url character by
 * character; both hand their results back to the main thread through handler. The static Loading
 * flag, shared by the UI and those threads, rejects overlapping work and stops a stream early, and
 * sendEvent reports outcomes to the script side through the stored JSCallback.
 */
package com.oblelix.plugins;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.anim.DefaultAnimator;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.interfaces.OnInvokeView;
import com.taobao.weex.bridge.JSCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Process-wide singleton that also receives taps on style tiles (onItemClick) and on result rows
 * (onItemClick2) from the two adapters it creates.
 */
public class FloatKeyboard implements CustomAdapter.OnItemClickListener, CustomAdapter2.OnItemClickListener {
    /**
     * Created lazily by getInstance and cleared by close, so the next getInstance builds a fresh
     * object with new views and handlers.
     */
    private static FloatKeyboard instance;
    /**
     * Static so static helpers and BackgroundPopupPermissionRunnable can reach it; set only when
     * the instance is first created or through updateContent.
     */
    public static Context mContext;

    private Button pasteB;
    private Button swith;
    private Button loginB;
    private LinearLayout editL;
    private LinearLayout editL2;
    private LinearLayout loginL;
    private LinearLayout gridL;
    private LinearLayout aiL;
    private ImageButton clearButton;
    private TextView editText;
    private TextView aiT;

    private RecyclerView recyclerView;
    private RecyclerView recyclerView2;
    private LinearLayout changeBar;
    private NestedScrollView scrollView;

    public CustomAdapter adapter;

    private CustomAdapter2 adapter2;
    private LinearLayout aiGetB;
    /**
     * Script-side callback used by sendEvent; replaced whenever getInstance receives a non-null
     * one, kept otherwise.
     */
    private static JSCallback Callback;
    /**
     * Registered once in show and unregistered in close.
     */
    private InputMethodChangeReceiver mReceiver;

    /**
     * Tags that pick out the icon float, the big panel and the toast float in EasyFloat calls.
     */
    public static final String TAG = "gaoshou_float1";
    public static final String TAG2 = "gaoshou_float2";
    public static final String TAG3 = "gaoshou_float3";
    /**
     * Empty means logged out: resetView then shows the login layout, and readPaste redirects to
     * toLogin.
     */
    private String Token = "";
    private int gender = 1;
    private Boolean enableAi = true,useFloatKeyboard=true;
    private String ai_url="";
    private String search_url="";

    /**
     * Style tiles from the stored settings; getAi reads the entry at index for its title, style_id
     * and custom_id.
     */
    private JSONArray alist;
    /**
     * Search results shown in the list; when it is null or empty, getData fetches a new list, so
     * setting it to an empty array forces a refetch.
     */
    private JSONArray alist2;
    /**
     * Selected style tile, static and reset to 0 by close.
     */
    public static  int index = 0;
    /**
     * Busy flag written by the main thread and the request threads. It is set while a clipboard
     * read or AI stream runs, checked to reject new taps, and cleared to stop getAi's read loop.
     */
    public static volatile boolean Loading = false;
    /**
     * Appended to the Unix time in seconds before hashing into the key request header.
     */
    private String salt="";
    /**
     * All three handlers bind to the Looper of the thread that first calls getInstance, because
     * field initialisers run in the constructor; worker threads post their UI work through
     * handler.
     */
    Handler handler=new Handler();
    Handler handler2=new Handler();
    Handler task_handler=new Handler();
    private BroadcastReceiver receiver;
    /**
     * Poll count for the input method picker check started in switchInput.
     */
    private int run_num=0;
    private Runnable runnable;
    /**
     * Last height in dp passed to updateSrcoll; showList adds to it.
     */
    private int scrollheight=0;
    public static String clipboardText = "";



    /**
     * Private so instances come only from getInstance.
     */
    private FloatKeyboard() {}

    /**
     * Returns the shared context, or null when none is set.
     */
    public  Context getContent() {
        if(mContext!=null){
            return mContext;
        }
        return null;
    }

    /**
     * Returns the single instance. The context is captured only when the instance is first made;
     * later calls keep the old one unless updateContent is used.
     */
    public static FloatKeyboard getInstance(Context context,JSCallback callback) {
        if (instance == null) {
            instance = new FloatKeyboard();
            mContext=context;
        }
        if(callback!=null){
            Callback=callback;
        }

        return instance;
    }

    /**
     * Replaces the shared context without touching views already built.
     */
    public void updateContent(Context context) {
        mContext=context;
    }

    /**
     * Loads settings from the JSON string stored under value in the data preferences. token,
     * ai_url, search_url and styles are read unconditionally; the other keys keep their field
     * defaults when absent.
     */
    public void init(){
        // 获取SharedPreferences实例
        SharedPreferences prefs = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
        // 获取保存的值
        String savedValue = prefs.getString("value", null);
        JSONObject data = JSONObject.parseObject(savedValue);
        Token = data.getString("token");
        ai_url = data.getString("ai_url");
        search_url = data.getString("search_url");
        alist = data.getJSONArray("styles");
        if(data.containsKey("enableAi")){
            enableAi= data.getBoolean("enableAi");
        }
        if(data.containsKey("useFloatKeyboard")){
            useFloatKeyboard= data.getBoolean("useFloatKeyboard");
        }
        if(data.containsKey("salt")){
            salt=  data.getString("salt");
        }
        if(data.containsKey("gender")){
            gender=data.getInteger("gender");
        }
        // A close_screen_privacy value that fails to read as a boolean falls back to false, which
        // keeps the screen-capture warning dialog enabled.
        try {
            if(data.containsKey("close_screen_privacy")){
                isCloseScreenPrivacy=data.getBoolean("close_screen_privacy");
            }
        }catch (Exception e){
            isCloseScreenPrivacy=false;
        }

    }

    /**
     * Binds the big panel's views each time its layout is inflated, builds both lists, wires the
     * buttons, then sizes the scroll area through resetView.
     */
    private void initView(View view) {
        swith = view.findViewById(R.id.swith);
        editL = view.findViewById(R.id.editL);
        editL2 = view.findViewById(R.id.editL2);
        loginL = view.findViewById(R.id.loginL);
        gridL = view.findViewById(R.id.gridL);
        aiL = view.findViewById(R.id.aiL);
        loginB = view.findViewById(R.id.loginB);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView2 = view.findViewById(R.id.listView);
        recyclerView2.setVisibility(View.VISIBLE);
        scrollView = view.findViewById(R.id.scrollView);
        clearButton = view.findViewById(R.id.clearButton);
        aiT = view.findViewById(R.id.aiT);
        aiL.setVisibility(View.GONE);
        aiT.setText("");
        aiGetB = view.findViewById(R.id.aiGetB);
        editText = view.findViewById(R.id.editText);
        pasteB = view.findViewById(R.id.pasteB);
        initGridView();
        initListView();

        // Routes taps on the AI text to the host app when it holds one of the bracketed prompts
        // getAi appends after a quota message: the recharge prompt maps to recharge, and both VIP
        // prompts map to openvip.
        aiT.setOnClickListener(v -> {
            CharSequence text = aiT.getText();
            if(text!=null && text.toString().indexOf("充值")>0){
                sendEvent("recharge",0,"充值导师次数包");
                ClipBoardUtil.backApp(mContext,"recharge",0,"充值导师次数包");
                return;
            }
            if(text!=null && text.toString().indexOf("开通VIP")>0){
                sendEvent("openvip",0,"充值导师次数包");
                ClipBoardUtil.backApp(mContext,"openvip",0,"充值导师次数包");
                return;
            }
            if(text!=null && text.toString().indexOf("升级VIP")>0){
                sendEvent("openvip",0,"充值导师次数包");
                ClipBoardUtil.backApp(mContext,"openvip",0,"充值导师次数包");
                return;
            }
        });
        loginB.setOnClickListener(v ->{
          toLogin();
        });

        // Collapses back to the icon; the big panel is hidden rather than dismissed, so
        // change_float can show it again without rebuilding it.
        swith.setOnClickListener(v -> {
            EasyFloat.update2(TAG2);
            EasyFloat.hide(TAG2);
            EasyFloat.show(TAG);
        });

        // Mode 1 clears old results before loading the clipboard; mode 2 swaps the empty prompt
        // layout for the filled one.
        pasteB.setOnClickListener(v -> readPaste(1));
        editL.setOnClickListener(v -> readPaste(2));
        // Resets the panel to its empty state. Clearing Loading first also makes a running getAi
        // loop disconnect and drops pending showAi updates.
        clearButton.setOnClickListener(v ->{
            if (Loading) {
                Loading = false;
                adapter.notifyDataSetChanged();
            }
            editText.setText("");
            editL2.setVisibility(View.GONE);
            editL.setVisibility(View.VISIBLE);
            aiL.setVisibility(View.GONE);
            aiT.setText("");
            // An empty array rather than null, so the next getData fetches a new result list.
            alist2 = new JSONArray();
            handler.postDelayed(new Runnable() {
                public void run() {
                    EasyFloat.update2(TAG2);
                }
            }, 30);
           resetView();
        });

        aiGetB.setOnClickListener(v -> copyText(aiT.getText().toString()));
        resetView();
    }


    /**
     * Builds the big panel at full width; initView runs on its layout, so each rebuild rebinds
     * every view field.
     */
    public void showBigModel() {
        EasyFloat.with(mContext)
                .setAnimator(new DefaultAnimator())
                .setShowPattern(ShowPattern.ALL_TIME)
                .hasEditText(true)
                .setTag(TAG2)
                .setMatchParent(true,false)
                .setSidePattern(SidePattern.DEFAULT)
                .setLayoutChangedGravity(Gravity.END )
                .setLayout(R.layout.layout, view -> initView(view))
                .show();
    }

    /**
     * Reads the display height in pixels from the shared context, falling back to 500 when no
     * WindowManager is returned.
     */
    public static int getScreenHeight() {
        // 获取 WindowManager 实例
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // 创建 DisplayMetrics 实例
        DisplayMetrics displayMetrics = new DisplayMetrics();

        // 获取屏幕尺寸
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            // 获取屏幕高度
            return displayMetrics.heightPixels;
        }
        return  500;
    }

    /**
     * Creates the icon float with its shortcut bar. It first registers the input method change
     * receiver, once only, so a switch made in the picker can end switchInput's polling.
     */
    public void show() {
        getScreenHeight();
        if (mReceiver == null) {
            mReceiver = new InputMethodChangeReceiver();
            // Registered on the application context, so it does not depend on the lifetime of the
            // context passed to getInstance.
            mContext.getApplicationContext().registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED));
        }
        EasyFloat.with(mContext)
                .setTag(TAG)
                .setAnimator(new DefaultAnimator())
                .setShowPattern(ShowPattern.ALL_TIME)
                .setSidePattern(SidePattern.RESULT_SIDE)
                .hasEditText(true)
                .registerCallbacks(new OnFloatCallbacks() {
                    // The float lifecycle callbacks only log.
                    @Override
                    public void createdResult(boolean b, @Nullable String msg, @Nullable View view) {
                        Log.e("registerCallbacks", "createdResult");
                    }

                    @Override
                    public void show(@NotNull View view) {
                        Log.e("registerCallbacks", "show");
                    }

                    @Override
                    public void hide(@NotNull View view) {
                        Log.e("registerCallbacks", "hide");
                    }

                    @Override
                    public void dismiss() {
                        Log.e("registerCallbacks", "dismiss");
                    }

                    @Override
                    public void touchEvent(@NotNull View view, @NotNull MotionEvent motionEvent) {
                        Log.e("registerCallbacks", "touchEvent");
                    }

                    @Override
                    public void drag(@NotNull View view, @NotNull MotionEvent motionEvent) {
                        Log.e("registerCallbacks", "motionEvent");
                    }

                    @Override
                    public void dragEnd(@NotNull View view) {
                        Log.e("registerCallbacks", "dragEnd");
                    }

                })
                .setLayout(R.layout.float_custom, new OnInvokeView() {
                    @Override
                    public void invoke(View view) {
                        // With the shortcut bar enabled, the icon toggles the bar. Otherwise the
                        // icon goes straight to the input method switch, after checking that this
                        // app's keyboard is enabled.
                        view.findViewById(R.id.float_icon).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (useFloatKeyboard) {
                                    if (view.findViewById(R.id.change_bar).getVisibility() == View.VISIBLE) {
                                        view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                    } else {
                                        view.findViewById(R.id.change_bar).setVisibility(View.VISIBLE);
                                    }
                                    // Deferred by 30 ms so the refresh runs after the bar's
                                    // visibility change has been posted for layout.
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            EasyFloat.updateFloat(TAG);
                                        }
                                    }, 30);
                                } else {
                                    view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                    if (!isOpenKeyboard()) {
                                        toastX("您还未启用聊天高手输入法哦");
                                        sendEvent("open_keyboard_setting", 0, "请先启用输入法哦");
                                        ClipBoardUtil.backApp(mContext, "open_keyboard_setting", 0, "请先启用输入法哦");
                                        return;
                                    }
                                    switchInput(view);
                                }
                            }
                        });

                        view.findViewById(R.id.change_input).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switchInput(view);
                            }
                        });

                        // Reuses the hidden big panel when EasyFloat still holds it, otherwise
                        // builds a new one.
                        view.findViewById(R.id.change_float).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                if (EasyFloat.getFloatView(TAG2) != null) {
                                    EasyFloat.show(TAG2);
                                } else {
                                    showBigModel();
                                }
                                EasyFloat.updateFloat(TAG);
                            }
                        });

                        // Starts screen-capture analysis. It may first create a notification and
                        // show a warning dialog, then it hides the icon and launches
                        // ProjectionPermissionActivity.
                        view.findViewById(R.id.jietu_fenxi).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!NotificationUtils.isNotifyEnabled(mContext)) {
                                    NotificationUtils.createNotification(mContext, "开始截屏");
                                }
                                String manu = android.os.Build.MANUFACTURER;
                                // The screen-sharing protection is checked only on devices whose
                                // manufacturer matches one of these two names, ignoring case.
                                if ("xiaomi".equalsIgnoreCase(manu) || "redmi".equalsIgnoreCase(manu)) {
                                    boolean is_xiaomi = ClipBoardUtil.isHyperOSByIncremental();
                                    ClipBoardUtil.isMiuiPopupAllowed(mContext);
                                    String app_name = ClipBoardUtil.getAppName(mContext);
                                    //为了微信好友截屏 是安全截屏，因此，要关闭安全防护功能
                                    if (is_xiaomi && !isCloseScreenPrivacy && ClipBoardUtil.isActivityAvailable(mContext, "com.miui.securitycenter", "com.miui.electricrisk.ElectricProtectScreenActivity")) {
                                        AlertDialog dialog = new AlertDialog.Builder(mContext)
                                                .setTitle("AI截屏分析权限说明")
                                                .setMessage("由于系统安全限制，微信聊天截图模糊，导致AI无法识别，需要您【关闭】【屏幕共享防护】功能。如您对该权限忌讳，可手动截图，返【" + app_name + "】App，点击【我的】页面，开启自动检测最新截图功能，自动获取最新截图进行AI识图")
                                                .setPositiveButton("去关闭屏幕共享防护", (d, which) -> {
                                                    ClipBoardUtil.openMiPrivacySafe(mContext);
                                                })
                                                .setNeutralButton("我已关闭", (d, which) -> {
                                                    // Remembering the confirmation lets the re-click 100
                                                    // ms later skip this dialog and reach the capture
                                                    // code.
                                                    isCloseScreenPrivacy = true;
                                                    handler.postDelayed(new Runnable() {
                                                        public void run() {
                                                            view.findViewById(R.id.jietu_fenxi).callOnClick();
                                                        }
                                                    }, 100);
                                                })
                                                .setNegativeButton("取消", null)
                                                .create();
                                        // The overlay window type lets the dialog appear above
                                        // other apps, as the floats do.
                                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                                        dialog.show();
                                        return;
                                    }
                                }
                                // The capture flow broadcasts this action when it stops; the
                                // icon, hidden below before the activity starts, then shows again.
                                if (receiver == null) {
                                    String actionName = mContext.getPackageName() + ".ACTION_CAPTURE_STOPPED";
                                    receiver = new BroadcastReceiver() {
                                        @Override
                                        public void onReceive(Context context, Intent intent) {
                                            EasyFloat.show(TAG);
                                        }
                                    };
                                    // Not exported, so only broadcasts from within this app reach
                                    // it.
                                    mContext.getApplicationContext().registerReceiver(receiver, new IntentFilter(actionName), Context.RECEIVER_NOT_EXPORTED);
                                }
                                // NEW_TASK is required to start an activity from a context that
                                // may not be an activity.
                                Intent intent = new Intent(mContext, ProjectionPermissionActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        EasyFloat.updateFloat(TAG);
                                    }
                                }, 30);
                                // After 200 ms, later than the 30 ms resize, the icon is hidden
                                // and the capture activity started, so the icon is out of the way
                                // before capture; the receiver above shows it again.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        EasyFloat.hide(TAG);
                                        mContext.startActivity(intent);
                                    }
                                }, 200);

                            }
                        });

                        // Reads the clipboard and hands the text to the host app as float_search;
                        // deep_seek below does the same with its own event type.
                        view.findViewById(R.id.change_search).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                EasyFloat.updateFloat(TAG);
                                EasyFloat.update(TAG);
                                // Busy while the clipboard read is pending, cleared by either
                                // callback.
                                Loading = true;
                                ClipboardServiceHelper.readClipboard(mContext, new ClipboardServiceHelper.ClipboardReadCallback() {
                                    @Override
                                    public void onClipboardReadSuccess(String content) {
                                        // 读取成功，content 是剪贴板内容
                                        Loading = false;
                                        EasyFloat.update2(TAG);
                                        // Empty clipboard text stops here with a prompt; the
                                        // delayed run repeats the same check.
                                        if (content != null && content.equals("")) {
                                            toastX("请先复制Ta说的话");
                                            return;
                                        }
                                        handler2.postDelayed(new Runnable() {
                                            public void run() {
                                                Loading = false;
                                                if (content != null && content.equals("")) {
                                                    toastX("请先复制对方说的话");
                                                    return;
                                                }
                                                ClipBoardUtil.backApp(mContext, "float_search", 0, content);
                                            }
                                        }, 10);
                                    }

                                    @Override
                                    public void onClipboardReadError() {
                                        // 读取失败
                                        Loading = false;
                                        EasyFloat.update2(TAG);
                                        // On a failed read, the dialog points the user to the
                                        // app's settings page to grant clipboard access.
                                        AlertDialog dialog = new AlertDialog.Builder(mContext)
                                                .setTitle("开启粘贴板读写权限")
                                                .setMessage("您的权限设置错误，请前往：\n权限管理 → 其他权限 → 读取粘贴板/写入粘贴板 → 勾选始终允许")
                                                .setPositiveButton("立即前往", (d, which) -> {
                                                    openAppSetting();
                                                })
                                                .setNegativeButton("取消", null)
                                                .create();
                                        // 设置弹窗在最前面
                                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                                        dialog.show();
                                    }
                                });

                            }
                        });

                        // Same flow as change_search, reporting deep_seek to the host app.
                        view.findViewById(R.id.deep_seek).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                EasyFloat.updateFloat(TAG);
                                EasyFloat.update(TAG);
                                Loading = true;
                                ClipboardServiceHelper.readClipboard(mContext, new ClipboardServiceHelper.ClipboardReadCallback() {
                                    @Override
                                    public void onClipboardReadSuccess(String content) {
                                        // 读取成功，content 是剪贴板内容
                                        Loading = false;
                                        EasyFloat.update2(TAG);
                                        if (content != null && content.equals("")) {
                                            toastX("请先复制Ta说的话");
                                            return;
                                        }
                                        handler2.postDelayed(new Runnable() {
                                            public void run() {
                                                Loading = false;
                                                if (content != null && content.equals("")) {
                                                    toastX("请先复制对方说的话");
                                                    return;
                                                }
                                                ClipBoardUtil.backApp(mContext, "deep_seek", 0, content);
                                            }
                                        }, 10);
                                    }

                                    @Override
                                    public void onClipboardReadError() {
                                        // 读取失败
                                        Loading = false;
                                        EasyFloat.update2(TAG);
                                        AlertDialog dialog = new AlertDialog.Builder(mContext)
                                                .setTitle("开启粘贴板读写权限")
                                                .setMessage("您的权限设置错误，请前往：\n权限管理 → 其他权限 → 读取粘贴板/写入粘贴板 → 勾选始终允许")
                                                .setPositiveButton("立即前往", (d, which) -> {
                                                    openAppSetting();
                                                })
                                                .setNegativeButton("取消", null)
                                                .create();
                                        // 设置弹窗在最前面
                                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                                        dialog.show();
                                    }
                                });

                            }
                        });


                        // The bar starts visible only when the shortcut keyboard mode is on.
                        if (useFloatKeyboard) {
                            view.findViewById(R.id.change_bar).setVisibility(View.VISIBLE);
                        }
                    }
                })
                .setGravity(Gravity.END, 0, 360)
                .show();
    }

    /**
     * Opens the system input method picker once this app's keyboard is enabled and hides the big
     * panel. It then polls every 500 ms until the manager reports inactive or the count passes 10.
     */
    public void switchInput(View view) {
        try {
            // When the keyboard is not enabled, the user is sent to input method settings and the
            // host app is told. Any exception from the check is swallowed, and the switch goes
            // ahead.
            if (!isOpenKeyboard()) {
                toastX("您还未启用聊天高手输入法哦");
                sendEvent("open_keyboard_setting", 0, "请先启用输入法哦");
                openKeyboardSetting();
                ClipBoardUtil.backApp(mContext, "open_keyboard_setting", 0, "请先启用输入法哦");
                return;
            }
        } catch (Exception e) {
        }
        view.findViewById(R.id.change_bar).setVisibility(View.GONE);
        EasyFloat.updateFloat(TAG);
        if (EasyFloat.getFloatView(TAG2) != null) {
            EasyFloat.hide(TAG2);
        }
        EasyFloat.update(TAG);
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The picker opens 200 ms later, after the floats have been updated.
        handler.postDelayed(new Runnable() {
            public void run() {
                imm.showInputMethodPicker();
            }
        }, 200);

        // A fresh handler replaces the previous one; the receiver removes runnable from whichever
        // handler is current.
        task_handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                boolean hasInputMethodPicker = imm.isActive(); // 检查是否处于活动状态
                Log.e("showInputMethodPicker", "isActive:" + hasInputMethodPicker);
                // Worked count: run_num starts at 0 and grows once per active check. The 12th
                // check, about 6 s after the start, therefore stops polling even if the manager is
                // still active.
                if (!hasInputMethodPicker || run_num > 10) {
                    EasyFloat.update2(TAG);
                    task_handler.removeCallbacks(this);
                } else {
                    task_handler.postDelayed(runnable, 500);
                    run_num++;
                }
            }
        };
        run_num = 0;
        task_handler.postDelayed(runnable, 500);


        // Independently of the polling, update2 runs once after 3 s.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EasyFloat.update2(TAG);
            }
        }, 3000);
    }

    /**
     * Stores the token and shows the style grid with a 122 dp scroll area; the big panel's views
     * must already be bound.
     */
    public void login(String arg) {
        Token = arg;
        loginL.setVisibility(View.GONE);
        gridL.setVisibility(View.VISIBLE);
        aiL.setVisibility(View.GONE);
        recyclerView2.setVisibility(View.GONE);
        updateSrcoll(122);
    }

    /**
     * Sends the user to the host app's login: it reports login with code -1 and dismisses the big
     * panel.
     */
    public void toLogin(){
        toastX("请先登录");
        sendEvent("login", -1, "not login");
        EasyFloat.dismiss(TAG2);//dismiss big
        ClipBoardUtil.backApp(mContext, "login", 0, "请先启用输入法哦");
    }

    /**
     * Schedules the big panel to appear 10 ms later and returns true at once.
     */
    public boolean showBig() {
        Log.e("showBig","aaa");
        handler.postDelayed(new Runnable() {
            public void run() {
                EasyFloat.update2(TAG2);
                EasyFloat.show(TAG2);
                showBigModel();
            }
        }, 10);
        return true;
    }

    // 关闭提示浮窗
    private Runnable cancelToast = new Runnable() {
        @Override
        public void run() {
            // Dismisses the toast float if it still exists.
            if (EasyFloat.getFloatView(TAG3) != null) {
                EasyFloat.dismiss(TAG3);
            }
        }
    };

    /**
     * Shows msg in a non-draggable, full-width float at mid-screen, replacing any current toast
     * and its pending dismissal. Messages over 15 characters stay 3.5 s; others stay 2 s.
     */
    private void toastX(String msg) {
        //remove handle
        if (EasyFloat.getFloatView(TAG3) != null) {
            handler2.removeCallbacks(cancelToast);
            EasyFloat.dismiss(TAG3);
        }
        // Example: a screen 2400 px tall places the toast at y = 1200 - 100 = 1100.
        int height = getScreenHeight();
        EasyFloat.with(mContext)
                .setAnimator(null)
                .setShowPattern(ShowPattern.ALL_TIME)
                .setTag(TAG3)
                .setMatchParent(true, false)
                .setDragEnable(false)
                .setLocation(0, (height / 2 - 100))
                .setSidePattern(SidePattern.AUTO_SIDE)
                .setLayout(R.layout.toast, view -> {
                    TextView toastText = view.findViewById(R.id.toastT);
                    toastText.setText(msg);
                })
                .show();
        if (msg.length() > 15) {
            handler2.postDelayed(cancelToast, 3500);
        } else {
            handler2.postDelayed(cancelToast, 2000);
        }
    }


    /**
     * Selects a style tile and, when input text exists, runs getData. It is ignored while Loading,
     * so the style cannot change under a running request.
     */
    @Override
    public void onItemClick(int position) {
        if (Loading) return;
        index = position;
        adapter.notifyDataSetChanged();
        if (editText.getText().toString().equals("")) return;
        getData();
    }

    @Override
    public void onItemClick2(int position) {
        // Copies the tapped result's content. A missing or unreadable id throws inside the try
        // below and only skips the copy event.
        String str = alist2.getJSONObject(position).getString("content");
        copyText(str);

        try {
            int id = alist2.getJSONObject(position).getInteger("id");
            if (id > 0) {
                sendEvent("copy", id, str);
            }
        } catch (Exception e) {

        }

    }
    private static boolean copyIng = false;
    /**
     * Writes text to the clipboard after stripping one leading and one trailing double quote, so a
     * value written as "hi", quotes included, becomes hi.
     */
    private void copyText(String text) {
        if (copyIng) return;  // 防抖：如果正在复制，直接返回。
        copyIng = true;  // 标记开始复制
            if (text == null) {
                Log.e("##", "null");
                toastX("复制失败，没有内容可以复制");
                copyIng = false;  // 标记结束复制
                return;
            }

            String cleanedText = text.replaceAll("^\"|\"$", "");  // 去掉开头和结尾的引号
            // The update on TAG2 before the write is matched by update2 in either callback.
            EasyFloat.update(TAG2);

            // 写入剪贴板
            ClipboardServiceHelper.writeClipboard(mContext, cleanedText, new ClipboardServiceHelper.ClipboardWriteCallback() {
                @Override
                public void onClipboardWriteError() {
                    // 写入失败
                    EasyFloat.update2(TAG2);
                    AlertDialog dialog = new AlertDialog.Builder(mContext)
                            .setTitle("开启粘贴板读写权限")
                            .setMessage("您的权限设置错误，请前往：\n权限管理 → 其他权限 → 读取粘贴板/写入粘贴板 → 勾选始终允许")
                            .setPositiveButton("立即前往", (d, which) -> {
                                openAppSetting();
                            })
                            .setNegativeButton("取消", null)
                            .create();
                    // 设置弹窗在最前面
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    dialog.show();
                }

                @Override
                public void onClipboardWriteSuccess() {
                    // 写入成功
                    EasyFloat.update2(TAG2);
                    toastX("复制成功");
                }
            });
        copyIng = false;  // 标记结束复制
        Log.e("##", "null   " + text);
    }

    private void initGridView() {
        // Style tiles in three vertical columns; the adapter reports taps back through
        // onItemClick.
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 3,GridLayoutManager.VERTICAL,false));
        recyclerView.addItemDecoration(new SpaceItemDecoration(10,10));
        adapter = new CustomAdapter(mContext, alist,this);
        recyclerView.setAdapter(adapter);
    }

    private void initListView() {
        // 设置列表布局管理器
        LinearLayoutManager listLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL,false);
        recyclerView2.setLayoutManager(listLayoutManager);
        recyclerView2.setVisibility(View.VISIBLE);

        // 初始化列表适配器
        adapter2 = new CustomAdapter2(alist2,this);
        recyclerView2.setAdapter(adapter2);
    }

    /**
     * Highest AI text line count seen since the last resetView; showAi grows the scroll area only
     * past it.
     */
    private int lineCount = 0;
    //重置内容样式
    private void resetView() {
        // Picks layouts and the scroll height from login state, the AI switch and current content.
        // The height is 158 dp when logged out or when results or AI text exist, otherwise 122 dp.
        lineCount = 0;
        if (Token == null || Token.equals("")) {
            // 动态修改高度
            scrollView.setVisibility(View.VISIBLE);
            loginL.setVisibility(View.VISIBLE);
            gridL.setVisibility(View.GONE);
            aiL.setVisibility(View.GONE);
            recyclerView2.setVisibility(View.GONE);
            updateSrcoll(158);
        } else {
            loginL.setVisibility(View.GONE);
            if (enableAi) {
                if (aiT.getText().toString().equals("")) {
                    aiL.setVisibility(View.GONE);
                } else {
                    aiL.setVisibility(View.VISIBLE);
                }
                gridL.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.VISIBLE);
            } else {
                // With AI off and no input yet, the whole scroll area is hidden.
                if(editText.getText().toString().equals("")){
                    scrollView.setVisibility(View.GONE);
                }else{
                    scrollView.setVisibility(View.VISIBLE);
                }
                gridL.setVisibility(View.GONE);
            }

            if (alist2 == null || alist2.isEmpty()) {
                if (!aiT.getText().toString().equals("")) {
                    updateSrcoll(158);
                } else {
                    recyclerView2.setVisibility(View.GONE);
                    updateSrcoll(122);
                }
            } else {
                updateSrcoll(158);
            }
        }
    }

    //请求数据
    private void getData() {
        // Fetches results only when none are held, so tapping another style with the same input
        // reruns just the AI request; the AI request runs only when enableAi is true.
        if (Loading) return;
        if (editText.getText().toString().equals("")) return;
        if (alist2 == null || alist2.isEmpty()) {
            // Network calls run on their own threads, and each posts its UI changes back through
            // handler.
            new Thread(new Runnable() {
                @Override
                public void run(){
                    getList();
                }
            }).start();

        }

        if (enableAi) {
            // Busy from this tap on, so another tap before the worker starts makes no second request.
            Loading = true;
            aiL.setVisibility(View.VISIBLE);
            showAi("正在思考中");
            new Thread(new Runnable() {
                @Override
                public void run(){
                    getAi();
                }
            }).start();
        }
    }

    /**
     * Handles the search response on the main thread. Code -100 logs the user out. Other non-zero
     * codes are reported as search events; -1 also shows an error toast, and -10 or -11 send the
     * user to openvip.
     */
    private void showList(String value) {
        try {
            JSONObject data = JSON.parseObject(value);
            int code = data.getInteger("code");
            if (data == null || code != 0) {
                if (code == -100) {
                    Token = "";
                    resetView();
                    toastX("请重新登录");
                    ClipBoardUtil.backApp(mContext, "login", 0, "请重新登录");
                    return;
                }
                sendEvent("search", code, data.getString("data"));
                if (code == -1) toastX("发生错误了");
                if(code==-10 ||  code==-11){
                    ClipBoardUtil.backApp(mContext, "openvip", 0, "请升级会员");
                }
                return;
            }
            // resetView runs before alist2 is replaced, so it sizes for the previous results, and
            // then 50 dp is added: 122 becomes 172, or 158 becomes 208.
            resetView();
            recyclerView2.setVisibility(View.VISIBLE);
            alist2 = data.getJSONArray("data");
            Log.e("###showList ",alist2.size()+" ");
            adapter2 = new CustomAdapter2(alist2,this);
            recyclerView2.setAdapter(adapter2);
            updateSrcoll(scrollheight + 50);
        } catch (Exception e) {
            e.printStackTrace();
            toastX("出现点问题，请稍后再试吧");
        }
    }

    /**
     * Called from the worker thread for every streamed character. It drops the update once Loading
     * is false; otherwise it sets the text 20 ms later on handler's thread.
     */
    private void showAi(String value) {
        if(!Loading) return;
        handler.postDelayed(new Runnable() {
            public void run() {
                aiL.setVisibility(View.VISIBLE);
                aiT.setText(value);
                int currentLineCount = aiT.getLineCount();
                // The area grows only when the line count rises; for example, 3 lines give 242 + 3
                // × 16 = 290 dp. It never shrinks until resetView zeroes lineCount.
                if (currentLineCount > lineCount) {
                    lineCount = currentLineCount; // 更新行数
                    Log.e("###lineCount ","" + lineCount);
                    int totalHeight = 242 + lineCount * 16;   // 计算总高度
                    updateSrcoll(totalHeight);
                }
                adapter.notifyDataSetChanged();
                aiT.post(() -> {});
            }
        }, 20);
    }

    /**
     * Records the height as scrollheight at once but applies the layout 30 ms later on handler's
     * thread; the height is in dp, with a 12 dp top margin.
     */
    private void updateSrcoll(int height) {
        Log.e("#####  updateSrcoll ",height+" ");
        scrollheight=height;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) dip2px(mContext, height)  // 固定高度
        );
        layoutParams.topMargin = (int) dip2px(mContext, 12);
        handler.postDelayed(new Runnable() {
            public void run() {
                scrollView.setLayoutParams(layoutParams);
            }
        }, 30);
    }

    /**
     * Sets a fixed 128 dp scroll height with the same 12 dp margin, applied immediately rather
     * than posted.
     */
    private void noLogin() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) dip2px(mContext, 128)  // 固定高度
        );
        layoutParams.topMargin = (int) dip2px(mContext, 12);
        scrollView.setLayoutParams(layoutParams);
    }

    /**
     * Sizes the result list at 68 dp per entry, so 3 entries give 204 dp.
     */
    private void updateList() {
        // 动态修改高度
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) dip2px(mContext, alist2.size() * 68)  // 固定高度
        );
        recyclerView2.setLayoutParams(layoutParams);
    }

    /**
     * Converts dp to px; adding 0.5 makes the truncating int casts at the call sites round. For
     * example, 122 dp at density 2.75 is 335.5 + 0.5 = 336 px.
     */
    public static float dip2px(Context context,float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return dpValue * scale + 0.5f;
    }

    /**
     * Returns the lowercase hex MD5 of the input's default-charset bytes, 32 characters long, or
     * an empty string if the digest cannot be made.
     */
    public  String md5(String input) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(input.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Sends {code, type, msg} through the kept-alive callback, then clears Loading and redraws the
     * tiles 10 ms later, so every reported event also ends the busy state.
     */
    public void sendEvent(String type, int code, String msg) {
        if (Callback == null) return;
        JSONObject data = new JSONObject();
        data.put("code", code);
        data.put("type", type);
        data.put("msg", msg);
        detailData(Callback, true, data);
        if (adapter != null) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    Loading = false;
                    adapter.notifyDataSetChanged();
                }
            }, 10);
        }
    }

    /**
     * Runs on a worker thread: posts the URL-encoded input and the gender as a form to search_url
     * and passes the response body to showList.
     */
    public void getList() {
        String token = Token;
        String Gender = gender+"";
        String keyword = editText.getText().toString();
        try {
            keyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        String urlString = search_url;
        String str = "";
        String params = "keyword=" + keyword + "&gender=" + Gender;
        Log.e("Requst",urlString);
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn;
            if (url.getProtocol().toLowerCase().equals("https")) {
                conn = (HttpsURLConnection) url.openConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setRequestMethod("POST");


            // The key header is the MD5 of the Unix time in seconds with salt appended, sent
            // alongside the time header that went into it.
            try {
                // 使用 Java 的 MessageDigest 进行 MD5 加密
                String time= System.currentTimeMillis()/1000+"";
                String key=md5(time+salt);

                conn.setRequestProperty("token", token);
                conn.setRequestProperty("time", time);
                conn.setRequestProperty("key", key);
                conn.setRequestProperty("app", "float");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                os.write(params.getBytes("UTF-8"));
                os.close();


                // Lines are rejoined with newlines; on any failure str stays empty and nothing is
                // posted.
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine).append("\n");
                }
                in.close();

                str = response.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("final", str);
        if (str != "") {
            String finalStr = str;
            // Hands the text to the main thread, since showList touches views.
            handler.postDelayed(new Runnable() {
                public void run() {
                    showList(finalStr);
                }
            }, 10);

        }
    }


    /**
     * Runs on a worker thread: sends the input with the selected style to ai_url, streams the
     * reply into the AI text, then reports the outcome with sendEvent.
     */
    public void getAi() {
        int code = 0;
        String outstr="";
        HttpURLConnection connection = null;
        try {
            String token = Token;
            String prompt = editText.getText().toString();
            // Uses the static index chosen in onItemClick.
            String style = alist.getJSONObject(index).getString("title");
            prompt = URLEncoder.encode(prompt, "UTF-8");
            style = URLEncoder.encode(style, "UTF-8");
            int style_id = alist.getJSONObject(index).getInteger("style_id");
            int custom_id = alist.getJSONObject(index).getInteger("custom_id");
            String params = "prompt=" + prompt + "&style=" + style + "&gender=" + gender + "&style_id=" + style_id + "&custom_id=" + custom_id;
            Log.i("params", params);
            System.out.println("Requst: " + ai_url);
            URL url = new URL(ai_url);
            // Loading must be true here; otherwise showAi drops the status text and the loop below
            // exits after its first character.
            Loading = true;
            showAi("正在思考中...");
            if (url.getProtocol().toLowerCase().equals("https")) {
                connection = (HttpsURLConnection) url.openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            String time= System.currentTimeMillis()/1000+"";
            String key=md5(time+salt);
            connection.setRequestProperty("token", token);
            connection.setRequestProperty("time", time);
            connection.setRequestProperty("key", key);
            connection.setRequestProperty("app", "float");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setRequestMethod("POST");
            // 5 s to connect, 60 s between reads.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            os.write(params.getBytes("UTF-8"));
            os.flush();
            os.close();
            code = connection.getResponseCode();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String response = "";
            int ar;
            // Each character re-renders the whole text so far. A cleared Loading disconnects and
            // returns without sending any event, though finally still runs.
            while ((ar = in.read()) != -1) {
                char c = (char) ar;
                response += c;
                outstr = response;
                Log.i("content:", response);
                if (!Loading) {
                    connection.disconnect();
                    return;
                }
                showAi(response);
            }
            Log.e("#####", response + "");
            in.close();
            outstr=response;
            // Quota messages get a bracketed suffix that aiT's click handler matches to send the
            // user to recharge or openvip.
            if(response.indexOf("充值次数包")>=0){
                showAi(response+"【点击充值恋爱导师次数包】");
            }
            if(response.indexOf("开通VIP")>=0){
                showAi(response+"【点击开通VIP会员】");
            }
            if(response.indexOf("永久VIP")>=0){
                showAi(response+"【点击升级VIP会员】");
            }
            System.out.println("Response Code: " + code);
            System.out.println("Response Text: " + response);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("22", "sss");
            showAi("网络异常，请稍后再试");
        }finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // code stays 0 if the request failed before a status was read, so that case is reported
        // with code 0 and the partial text.
        if(code!=200){
            sendEvent("ai", code, outstr);
        }
        if(code==200){
            sendEvent("ai", 0, "done");

        }
        // Clears Loading on handler's thread; sendEvent above has already queued the same reset.
        if (Loading) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    Loading = false;
                    adapter.notifyDataSetChanged();
                }
            }, 10);
        }
    }

    /**
     * Static bridge to the script side. keepAlive true uses invokeAndKeepAlive so the same
     * callback can fire again; false uses invoke for a single reply.
     */
    public static void detailData(JSCallback callback, boolean keepAlive, JSONObject message ) {
        if( callback == null ){
            Log.e("#####", "error: callback is null " );
            return;
        }
        Log.e("#####", message.toJSONString()+" " );
        if (keepAlive) {
            callback.invokeAndKeepAlive(message);
        } else {
            callback.invoke(message);
        }
    }

    /**
     * Reads the clipboard into the input and runs getData. It is refused while Loading and
     * redirects to login when there is no token.
     */
    public void  readPaste(int editDeep){
        if(Loading) {
           toastX("请稍后..");
           return;
        }
        if (Token == null || Token.equals("")) {
            toLogin();
            return;
        }
        EasyFloat.update(TAG2);
        Loading = true;
        ClipboardServiceHelper.readClipboard(mContext, new ClipboardServiceHelper.ClipboardReadCallback() {
            @Override
            public void onClipboardReadSuccess(String content) {
                // 读取成功，content 是剪贴板内容
                Loading = false;
                EasyFloat.update2(TAG2);
                if (content != null && content.equals("")) {
                    toastX("请先复制Ta说的话，再点击粘贴");
                    return;
                }
                handler2.postDelayed(new Runnable() {
                    public void run() {
                        Loading = false;
                        if (content != null && content.equals("")) {
                            toastX("请先复制Ta说的话，再点击粘贴");
                            return;
                        }
                        // Mode 2 swaps the prompt layout for the edit layout; mode 1 empties
                        // alist2 so getData fetches new results for the new text.
                        if (editDeep == 2) {
                            editL.setVisibility(View.GONE);
                            editL2.setVisibility(View.VISIBLE);
                            editText.setText(content);
                            getData();
                        } else {
                            alist2 = new JSONArray();
                            editText.setText(content);
                            getData();
                        }
                    }
                }, 10);
            }

            @Override
            public void onClipboardReadError() {
                // 读取失败
                Loading = false;
                EasyFloat.update2(TAG2);
                AlertDialog dialog = new AlertDialog.Builder(mContext)
                        .setTitle("开启粘贴板读写权限")
                        .setMessage("您的权限设置错误，请前往：\n权限管理 → 其他权限 → 读取粘贴板/写入粘贴板 → 勾选始终允许")
                        .setPositiveButton("立即前往", (d, which) -> {
                            openAppSetting();
                        })
                        .setNegativeButton("取消", null)
                        .create();
                // 设置弹窗在最前面
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                dialog.show();
            }
        });
    }

    // 检测第三方输入法是否已启用
    public boolean isOpenKeyboard() {
        // True when any enabled input method belongs to this app's package.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> enabledInputMethods = imm.getEnabledInputMethodList();
        String targetPackage = mContext.getPackageName();
        for (InputMethodInfo inputMethodInfo : enabledInputMethods) {
            if (inputMethodInfo.getPackageName().equals(targetPackage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the clipboard through ClipBoardUtil; a false result or an exception shows a toast and
     * opens the app's settings page.
     */
    public void clearPaste(){
        try {
            if(!ClipBoardUtil.clear(mContext)){
                toastX("写入粘贴版失败，检查权限是否始终允许写入粘贴板！");
                openAppSetting();
            }
        } catch (Exception e) {
            toastX("写入粘贴版失败，检查权限是否始终允许写入粘贴板！");
            openAppSetting();
            e.printStackTrace();
        }
    }

    /**
     * Opens the system input method settings as a new task.
     */
    public void openKeyboardSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_INPUT_METHOD_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Static, so a confirmation from the capture dialog lasts for the process even across close;
     * init may overwrite it from settings.
     */
    private static boolean isCloseScreenPrivacy = false;

    /**
     * Opens this app's details page in system settings; mContext must already be set.
     */
    public static void openAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent); // 使用context调用startActivity
    }

    /**
     * Unregisters both receivers, dismisses the icon and the big panel, resets the shared index
     * and Loading, and drops the instance so getInstance starts over.
     */
    public void close() {
        if (mReceiver != null) mContext.getApplicationContext().unregisterReceiver(mReceiver);
        if (receiver != null) mContext.getApplicationContext().unregisterReceiver(receiver);
        EasyFloat.dismiss(TAG2);
        EasyFloat.dismiss(TAG);
        index = 0;
        Loading = false;
        instance=null;
    }

    /**
     * Stops switchInput's picker polling once the system reports an input method change, calling
     * update2 on the icon float.
     */
    public class InputMethodChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("action",action);
            if (Intent.ACTION_INPUT_METHOD_CHANGED.equals(action)) {
                EasyFloat.update2(TAG);
                task_handler.removeCallbacks(runnable);
                run_num=0;
            }
        }
    }



}
