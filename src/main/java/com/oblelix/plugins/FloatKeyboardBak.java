/*
 * Runs floating windows over other apps: a small icon window tagged liaoren_float1 with a menu
 * bar, a larger panel tagged liaoren_float2 where clipboard text is sent to a search endpoint and
 * a streaming AI endpoint, and a short-lived toast window tagged liaoren_float3. A single shared
 * instance comes from getInstance, and init must run before the panel is built because it loads
 * the token, URLs, styles and flags from the "data" SharedPreferences JSON. A paste tap reads the
 * clipboard, fills editText and calls getData, which may start getList and getAi on worker
 * threads. Their results are posted back through handler to showList and showAi, which resize the
 * scroll area through updateSrcoll. The static Loading flag is shared by all these paths to refuse
 * new work while a request or clipboard read is pending, and sendEvent reports outcomes to the
 * script side through the stored JSCallback.
 */
package com.oblelix.plugins;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Serves as the click listener for both list adapters: onItemClick receives taps on the style grid
 * and onItemClick2 receives taps on the result list.
 */
public class FloatKeyboardBak implements  CustomAdapter.OnItemClickListener,CustomAdapter2.OnItemClickListener{
    private InputMethodChangeReceiver mReceiver;
    /**
     * Receiver registered on the application context by the screenshot button; it is kept here so
     * the next tap or close can unregister it before it is replaced.
     */
    private BroadcastReceiver receiver;
    /**
     * An empty or null value means the user is not logged in, which resetView and readPaste both
     * check; getList and getAi send it as the "token" request header.
     */
    private String Token = "";
    private  static FloatKeyboardBak instance;
    private static  JSCallback Callback;
    /**
     * Position of the selected style in alist; getAi reads the title, style_id and custom_id of
     * that entry, and close resets it to 0.
     */
    public static int index = 0;
    public static String clipboardText="";
    /**
     * Set only when getInstance creates the instance, or later through updateContent; every
     * window, toast and system service lookup goes through it.
     */
    public static Context mContext;
    private LinearLayout changeBar,gridL,loginL,aiL,editL,editL2,aiGetB;
    private Button loginB,swith;
    private RecyclerView recyclerView,recyclerView2;
    public CustomAdapter adapter;
    private CustomAdapter2 adapter2;
    private TextView aiT,editText;

    private Button pasteB;

    private ImageButton clearButton;
    private NestedScrollView scrollView;

    /**
     * Style entries loaded by init; they back the grid adapter and supply the per-request style
     * fields in getAi.
     */
    private JSONArray alist;
    /**
     * Defaults to 1 unless init finds a "gender" key; it is sent as a form field by both getList
     * and getAi.
     */
    private int gender=1;

    private Boolean enableAi=true;

    private Boolean useFloatKeyboard=true;

    /**
     * Search results backing the result list; null before the first search, and reset to an empty
     * array by the clear button and by a type 1 paste so that getData runs the search again.
     */
    private JSONArray alist2;

    private String ai_url="",search_url="";


    /**
     * Volatile because getAi writes and reads it on a worker thread while click handlers and
     * showAi read it on the handler thread; the streaming loop polls it to know when to stop.
     */
    public static volatile boolean Loading = false;

    /**
     * Appended to the current Unix time in seconds and hashed with md5 to build the "key" header
     * of each request.
     */
    private String salt="";
    /**
     * These handlers use the no-argument constructor, so they post to the looper of the thread
     * that created the instance; getList and getAi depend on handler to get from their workers
     * back to that thread before touching views.
     */
    Handler handler = new Handler();

    Handler handler2 = new Handler();

    /**
     * Drives the input-method polling loop in switchInput, which replaces this handler on each
     * call.
     */
    Handler task_handler = new Handler();
    /**
     * Counts how many times the polling runnable has reposted itself; the loop stops once it
     * passes 10.
     */
    private int  run_num = 0;

    private FloatKeyboardBak() {
    }

    /**
     * Returns the shared context, or null until getInstance has stored one.
     */
    public static Context getContent() {
        return mContext!=null? mContext:null;
    }

    /**
     * Lazily builds the single instance; the context is captured only on the first call, so a
     * later caller must use updateContent to change it. A non-null callback replaces the stored
     * one, while a null callback keeps the previous one.
     */
    public static FloatKeyboardBak getInstance(Context context,JSCallback callback) {
        if (instance == null) {
            instance = new FloatKeyboardBak();
            mContext = context;
        }

        if(callback!=null){
            Callback = callback;
        }

        return instance;
    }

    public void updateContent(Context context) {
        mContext= context;
    }

    /**
     * Parses the stored JSON: token, ai_url, search_url and styles are read unconditionally, while
     * enableAi, useFloatKeyboard, salt and gender overwrite their defaults only when the key is
     * present. It must run before the panel is inflated, since initGridView hands alist to the
     * adapter.
     */
    public void init() {

        SharedPreferences sharedPreferences = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
        String jsonString  =  sharedPreferences.getString("value", null);
        JSONObject json = JSONObject.parseObject(jsonString);
        Token = json.getString("token");
        ai_url = json.getString("ai_url");
        search_url = json.getString("search_url");
        alist = json.getJSONArray("styles");
        if(json.containsKey("enableAi")){
            enableAi = json.getBoolean("enableAi");
        }
        if(json.containsKey("useFloatKeyboard")){
            useFloatKeyboard = json.getBoolean("useFloatKeyboard");
        }
        if(json.containsKey("salt")){
          salt = json.getString("salt");
        }
        if(json.containsKey("gender")){
           gender = json.getInteger("gender");
        }
    }
    /**
     * Runs each time the panel layout is inflated by showBigModel, so the view fields always point
     * at the current panel; it binds views, builds both lists, wires the buttons and ends with
     * resetView to choose which sections are shown.
     */
    private void initView(View view) {
        swith = view.findViewById(R.id.swith);
        editL = view.findViewById(R.id.editL);
        editL2 = view.findViewById(R.id.editL2);
        loginL = view.findViewById(R.id.loginL);
        gridL = view.findViewById(R.id.gridL);
        aiL = view.findViewById(R.id.aiL);
        loginB =  view.findViewById(R.id.loginB);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView2 = view.findViewById(R.id.listView);
        recyclerView2.setVisibility(View.VISIBLE);
        scrollView = view.findViewById(R.id.scrollView);

        clearButton = view.findViewById(R.id.clearButton);


        aiT = view.findViewById(R.id.aiT);
        aiL.setVisibility(View.GONE);
        aiT.setText("");
        aiGetB  = view.findViewById(R.id.aiGetB);

        editText = view.findViewById(R.id.editText);

        pasteB = view.findViewById(R.id.pasteB);

        initGridView();
        initListView();



        // The AI text ends with one of three action suffixes that getAi appends; a tap matching
        // the recharge or VIP phrase is forwarded both as a script event and through backApp.
        aiT.setOnClickListener(v -> {
            CharSequence text =  aiT.getText();
            if(text!=null && text.toString().indexOf("充值")>0){
                sendEvent("recharge",0,"充值导师次数包");
                ClipBoardUtil.backApp(mContext,"recharge",0,"充值导师次数包");
            } else if(text!=null && text.toString().indexOf("开通VIP")>0){
                sendEvent("openvip",0,"充值导师次数包");
                ClipBoardUtil.backApp(mContext,"openvip",0,"充值导师次数包");
            }else if(text!=null && text.toString().indexOf("升级VIP")>0){
                 sendEvent("openvip",0,"充值导师次数包");
                 ClipBoardUtil.backApp(mContext,"openvip",0,"充值导师次数包");
            }

        });



        loginB.setOnClickListener(v -> {
            toLogin();
        });


        // Collapses the panel back to the icon window: refresh the panel, hide it, then show the
        // icon.
        swith.setOnClickListener(v -> {
            EasyFloat.update2("liaoren_float2");
            EasyFloat.hide("liaoren_float2");
            EasyFloat.show("liaoren_float1");
        });

        // Type 1 paste starts a fresh search by resetting the result list inside readPaste.
        pasteB.setOnClickListener(v -> {
            readPaste(1);
        });

        // Type 2 paste switches the input area from the placeholder layout to the text layout
        // before fetching.
        editL.setOnClickListener(v -> {
            readPaste(2);
        });

        // Clearing Loading makes a running getAi stop at its next character and makes showAi drop
        // any output already posted; the result list, input and AI text are then emptied and the
        // panel is refreshed after 30 ms.
        clearButton.setOnClickListener(v->{
            if(Loading){
               Loading = false;
               adapter.notifyDataSetChanged();
            }
            editText.setText("");
            editL2.setVisibility(View.GONE);
            editL.setVisibility(View.VISIBLE);
            aiL.setVisibility(View.GONE);
            aiT.setText("");
            alist2 = new JSONArray();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EasyFloat.update2("liaoren_float2");
                }
            }, 30);

            resetView();
        });

        // Copies whatever the AI box currently shows, including any action suffix.
        aiGetB.setOnClickListener(v->{
             copyText(aiT.getText().toString());
        });


       resetView();
    }
    /**
     * Creates the panel window at full width with editable text enabled; initView runs on the
     * inflated layout, so every call builds fresh views and adapters.
     */
    public void showBigModel(){
        EasyFloat.with(mContext)
                .setAnimator(new DefaultAnimator())
                .setShowPattern(ShowPattern.ALL_TIME)
                .hasEditText(true)
                .setTag("liaoren_float2")
                .setMatchParent(true, false)
                .setSidePattern(SidePattern.DEFAULT)
                .setLayoutChangedGravity(Gravity.END)
                .setLayout(R.layout.layout, view -> {
                    initView(view);
                }).show();

    }
    /**
     * Creates the icon window anchored at the end edge, 360 pixels down; the registered callbacks
     * only log window events.
     */
    public void show(){
        getScreenHeight();
        EasyFloat.with(mContext)
                .setTag("liaoren_float1")
                .setAnimator(new DefaultAnimator())
                .setShowPattern(ShowPattern.ALL_TIME)
                .setSidePattern(SidePattern.RESULT_SIDE)
                .hasEditText(true)
                .registerCallbacks(new OnFloatCallbacks() {
                    @Override
                    public void createdResult(boolean isCreated, String msg, View view) {
                        Log.e("registerCallbacks", "createdResult");
                    }

                    @Override
                    public void show(View v) {
                        Log.e("registerCallbacks", "show");
                    }

                    @Override
                    public void hide(View v) {
                        Log.e("registerCallbacks", "hide");
                    }

                    @Override
                    public void dismiss() {
                        Log.e("registerCallbacks", "dismiss");
                    }

                    @Override
                    public void touchEvent(View v, MotionEvent event) {
                        Log.e("registerCallbacks", "touchEvent");
                    }

                    @Override
                    public void drag(View v, MotionEvent event) {
                        Log.e("registerCallbacks", "motionEvent");
                    }

                    @Override
                    public void dragEnd(View v) {
                        Log.e("registerCallbacks", "dragEnd");
                    }
                })
                .setLayout(R.layout.float_custom, new OnInvokeView() {
                    @Override
                    public void invoke(View view) {

                        // With the floating keyboard enabled, the icon toggles the menu bar and
                        // the window is refreshed 30 ms later so its size follows the bar;
                        // otherwise the bar stays hidden and the tap goes to the input-method
                        // picker once the app's input method is confirmed enabled.
                        view.findViewById( R.id.float_icon).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if(useFloatKeyboard) {

                                    if (view.findViewById(R.id.change_bar).getVisibility() == View.VISIBLE) {
                                        view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                    } else {
                                        view.findViewById(R.id.change_bar).setVisibility(View.VISIBLE);
                                    }

                                  handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            EasyFloat.updateFloat("liaoren_float1");
                                        }
                                    },30);

                                }else{
                                    view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                    if(!isOpenKeyboard()){
                                        toastX("您还未启用撩人输入法输入法哦");
                                        sendEvent("open_keyboard_setting",0,"请先启用输入法哦");
                                        ClipBoardUtil.backApp(mContext,"open_keyboard_setting",0,"请先启用输入法哦");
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


                        // Reuses the panel window if it already exists and creates it otherwise,
                        // then refreshes the icon window after hiding the bar.
                        view.findViewById(R.id.change_float).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                if(EasyFloat.getFloatView("liaoren_float2")!=null){
                                    EasyFloat.show("liaoren_float2");
                                }else{
                                     showBigModel();
                                }
                                EasyFloat.updateFloat("liaoren_float1");

                            }
                        });


                        // Makes sure the notification exists, and for two manufacturer names on
                        // SDK levels above 30 requires the background pop-up permission, opening
                        // its settings 2 seconds after the toast and stopping. It then registers a
                        // receiver for this package's capture-stopped action and launches
                        // ProjectionPermissionActivity.
                        view.findViewById(R.id.jietu_fenxi).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!NotificationUtils.isNotifyEnabled(mContext)) {
                                    String title = "截屏通知";
                                    NotificationUtils.createNotification(mContext,title);
                                }
                                String manufacturer = Build.MANUFACTURER;
                                if ("xiaomi".equalsIgnoreCase(manufacturer) || "redmi".equalsIgnoreCase(manufacturer)) {
                                    boolean isGranted =  ClipBoardUtil.isMiuiPopupAllowed(mContext);
                                    // On SDK 30 and below no pop-up permission check is made for
                                    // these devices.
                                    if (Build.VERSION.SDK_INT <= 30) {

                                    } else {
                                        if(!isGranted){
                                            toastX("请开启【其他权限-后台弹出界面】权限后使用");
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ClipBoardUtil.requestBackgroundPopupPermission(mContext);
                                                }
                                            },2000);
                                            return;
                                        }
                                    }
                                }
                                String actionName = mContext.getPackageName()+".ACTION_CAPTURE_STOPPED";
                                // Unregistering the previous receiver first keeps repeated taps
                                // from stacking several receivers for the same action.
                                if (receiver != null) mContext.getApplicationContext().unregisterReceiver(receiver);
                                // When the capture activity broadcasts that it has stopped, the
                                // icon window hidden before launch is shown again.
                                receiver = new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        // 在这里处理接收到的广播，执行相应的操作
                                        Log.d("BroadcastReceiver", actionName+" receiver");
                                        if (actionName.equals(intent.getAction())) {
                                            EasyFloat.show("liaoren_float1");
                                        }
                                    }
                                };
                                IntentFilter filter = new IntentFilter(actionName);
                                mContext.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                                Intent intent = new Intent(mContext.getApplicationContext(), ProjectionPermissionActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        EasyFloat.updateFloat("liaoren_float1");
                                    }
                                },30);
                                // The 200 ms delay lets the 30 ms bar-collapse refresh run before
                                // the icon is hidden and the capture activity starts.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        EasyFloat.hide("liaoren_float1");
                                        mContext.startActivity(intent);
                                    }
                                }, 200);
                            }
                        });
                        // Hides the bar, then reads the clipboard 200 ms later and hands the text
                        // to the host app as a "float_search" action; a read failure shows a
                        // permission toast and opens app settings 1 second later.
                        view.findViewById(R.id.change_search).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                EasyFloat.updateFloat("liaoren_float1");
                                EasyFloat.update("liaoren_float1");
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        String finalStr= "";
                                        try {
                                            finalStr = ClipBoardUtil.paste(mContext);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            EasyFloat.update2("liaoren_float1");
                                            toastX("检查是否始终允许读取粘贴板权限");
                                            handler2.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    openAppSetting();
                                                }
                                            }, 1000);
                                            return;
                                        }

                                        // The refresh after a successful read is posted 200 ms
                                        // later, while backApp runs at once.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                EasyFloat.update2("liaoren_float1");
                                            }
                                        }, 200);
                                        ClipBoardUtil.backApp(mContext,"float_search",0,finalStr);
                                    }
                                }, 200);

                            }
                        });

                         // The menu bar starts open only in floating keyboard mode.
                         if(useFloatKeyboard) {
                             view.findViewById( R.id.change_bar).setVisibility(View.VISIBLE);
                         }


                    }
                })
                .setGravity(Gravity.END,0,360)
                .show();
    }




    /**
     * Sends the user to input-method settings when this app's input method is not enabled; an
     * exception from that check is swallowed, so the picker is still shown. It hides the panel,
     * opens the picker after 200 ms and then polls whether the input method is active.
     */
    public void switchInput(View view){

            try{
                if(!isOpenKeyboard()){
                    toastX("您还未启用撩人输入法输入法哦");
                    sendEvent("open_keyboard_setting",0,"请先启用输入法哦");
                    openKeyboardSetting();
                    ClipBoardUtil.backApp(mContext,"open_keyboard_setting",0,"请先启用输入法哦");
                    return;
                }
            }catch (Exception e){}
            view.findViewById( R.id.change_bar).setVisibility(View.GONE);
            EasyFloat.updateFloat("liaoren_float1");
            if(EasyFloat.getFloatView("liaoren_float2")!=null){
                EasyFloat.hide("liaoren_float2");
            }
            EasyFloat.update("liaoren_float1");

            InputMethodManager imm =  (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imm.showInputMethodPicker();
                }
            }, 200);

            // A fresh handler and runnable are stored in fields so InputMethodChangeReceiver can
            // cancel this poll through them.
            task_handler = new Handler();
            // Reposts itself every 500 ms while the input method is active and run_num is at most
            // 10. Example: if it stays active, runs at 0.5 s through 5.5 s repost with run_num 0
            // to 10, and the run at 6.0 s sees 11, refreshes the icon and stops.
            runnable = new Runnable() {
                @Override
                public void run() {

                    boolean isActive = imm.isActive();
                    Log.e("showInputMethodPicker","isActive:"+isActive);
                    if(isActive && run_num<=10){
                        task_handler.postDelayed(runnable, 500); // 设置重复执行的间隔时间，单位为毫秒
                        run_num++;
                    }else{
                        EasyFloat.update2("liaoren_float1");
                        task_handler.removeCallbacks(this);

                    }

                }
            };
            // The counter must be reset before the first post, or a previous loop's count would
            // shorten this one.
            run_num = 0;
            task_handler.postDelayed(runnable, 500); // 第一次执行任务的延迟时间，单位为毫秒

            // 倒计时 3 秒后再执行 code
            int delay = 3000; // 3 秒

            // Refreshes the icon window after 3 seconds whatever state the polling loop is in.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EasyFloat.update2("liaoren_float1");
                }
            }, delay);
    }
    /**
     * Needs to be a field because the anonymous runnable reposts itself by this name, and a local
     * variable cannot be referenced inside its own initializer.
     */
    private Runnable runnable ;
    /**
     * Stores the new token and switches the panel from the login prompt to the style grid, with
     * the scroll area set to 122 dp.
     */
    public void login(String _token){
        Token = _token;
        loginL.setVisibility(View.GONE);
        gridL.setVisibility(View.VISIBLE);
        aiL.setVisibility(View.GONE);
        recyclerView2.setVisibility(View.GONE);
        updateSrcoll(110+12);
    }

    /**
     * Closes the panel and asks the host app to log in, both through a script event and through
     * backApp.
     */
    public void toLogin(){
        toastX("请先登录");
        sendEvent("login",-1,"not login");
        EasyFloat.dismiss("liaoren_float2");
        ClipBoardUtil.backApp(mContext,"login",0,"请先启用输入法哦");
    }

    /**
     * Returns true at once; the refresh, show and panel creation run 10 ms later on handler.
     */
    public boolean showBig(){
        Log.e("showBig","aaa");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EasyFloat.update2("liaoren_float2");
                EasyFloat.show("liaoren_float2");
                showBigModel();
            }
        }, 10);

        return true;
    }


    /**
     * Static guard that makes copyText ignore calls while a copy is pending; it is cleared once
     * the posted clipboard write finishes.
     */
    private static  boolean copyIng=false;


    /**
     * Dismisses the toast window if it still exists when the timer fires.
     */
    private Runnable cancelToast=new Runnable(){
        @Override
        public void run() {
            if(EasyFloat.getFloatView("liaoren_float3")!=null){
                EasyFloat.dismiss("liaoren_float3");
            }
        }
    };

    /**
     * Keeps a single toast: an existing one is dismissed and its pending cancel removed, so the
     * old timer cannot close the new toast early. The toast is placed at half the screen height
     * minus 100, e.g. 1100 px on a 2400 px screen, and stays 3.5 s for text over 15 characters,
     * otherwise 2 s.
     */
    private void toastX(String content){
        if(EasyFloat.getFloatView("liaoren_float3")!=null){
            handler2.removeCallbacks(cancelToast);
            EasyFloat.dismiss("liaoren_float3");
        }
        int h = getScreenHeight();
        EasyFloat.with(mContext)
                .setAnimator(null)
                .setShowPattern(ShowPattern.ALL_TIME)
                .setTag("liaoren_float3")
                .setMatchParent(true, false)
                .setDragEnable(false)
                .setLocation(0,h/2-100)
                .setSidePattern(SidePattern.AUTO_SIDE)
                .setLayout(R.layout.toast, view1 -> {
                    TextView textView = view1.findViewById(R.id.toastT);
                    textView.setText(content);
                }).show();
        if(content.length()>15) {
            handler2.postDelayed(cancelToast, 3500);
        }else{
            handler2.postDelayed(cancelToast, 2000);
        }
    }


    /**
     * Taps are ignored while Loading is set; otherwise the selected index is stored and the grid
     * redrawn, and a request is made only when there is input text.
     */
    @Override
    public void onItemClick(int position) {

        if(Loading){
            return;
        }
        index = position;
        adapter.notifyDataSetChanged();

       if( editText.getText().toString().equals("")){
           return;
       }

      getData();

    }

    /**
     * Copies the tapped result and reports a "copy" event only for positive ids; an entry without
     * an id throws while unboxing and is skipped by the empty catch.
     */
    @Override
    public void onItemClick2(int position) {
        String content = alist2.getJSONObject(position).getString("content");
        copyText(content);
        try {
            int id = alist2.getJSONObject(position).getInteger("id");
            if(id>0){
                sendEvent("copy",id,content);
            }
        } catch (Exception e) {

        }
    }

    /**
     * The quote-stripping regex removes one leading and one trailing double quote, e.g. "\"hi\""
     * becomes "hi". After 200 ms the text is written to the clipboard and read back; a mismatch or
     * exception shows a permission toast and opens app settings 1 second later. The finally block
     * refreshes the panel and releases the guard on every path.
     */
    private void copyText(String content){
        if(copyIng){
            return;
        }
        copyIng = true;

        if(content == null){
            Log.e("##", "null");
            toastX("复制失败，没有内容可以复制");
            copyIng = false;
            return;
        }
        String finalStr = content.replaceAll("^\"|\"$", "");
        Log.e("##", "null   "+content);
        EasyFloat.update("liaoren_float2");
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, finalStr));
                    String clip = ClipBoardUtil.paste(mContext);
                    if(clip.equals(finalStr)){
                        EasyFloat.update2("liaoren_float2");
                        toastX("复制成功");
                    }else{
                        EasyFloat.update2("liaoren_float2");
                        toastX("请检查权限是否开启了始终允许读取和写入粘贴板");
                        handler2.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openAppSetting();
                            }
                        }, 1000);
                    }
                    copyIng = false;
                }catch (Exception e){
                    EasyFloat.update2("liaoren_float2");
                    toastX("复制失败，请检查权限是否开启了始终允许读取和写入粘贴板");
                    handler2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openAppSetting();
                        }
                    }, 1000);
                    e.printStackTrace();
                } finally {
                    EasyFloat.update2("liaoren_float2");
                    copyIng = false;
                }
            }
        }, 200);
    }
    /**
     * Vertical list backed by alist2, which may still be null when the panel is first built.
     */
    private void initListView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        recyclerView2.setLayoutManager(layoutManager);

        recyclerView2.setVisibility(View.VISIBLE);
        adapter2 = new CustomAdapter2( alist2, this);
        recyclerView2.setAdapter(adapter2);
    }

    /**
     * Three-column grid of style entries with 10 and 10 spacing, clicks coming back to
     * onItemClick.
     */
    private void initGridView() {
        // 设置 GridLayoutManager，并指定列数为 3 列
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 3, LinearLayoutManager.VERTICAL, false));
        // 添加间隔装饰器
        recyclerView.addItemDecoration(new SpaceItemDecoration(10, 10));
        adapter = new CustomAdapter(mContext, alist,this);
        recyclerView.setAdapter(adapter);
    }
    /**
     * Last height in dp given to updateSrcoll; showList builds on it by adding 50.
     */
    private int scrollheight = 0;

    /**
     * Resets lineCount so showAi can grow the area again, then chooses sections. Without a token
     * only the login prompt shows at 158 dp. With AI enabled the AI box shows only when it has
     * text; with AI off the scroll area hides while the input is empty. The height is 158 dp when
     * there are results or AI text, otherwise 122 dp with the list hidden.
     */
    private void resetView(){
        lineCount = 0;
        if(Token==null || Token.equals("")){
            scrollView.setVisibility(View.VISIBLE);
            loginL.setVisibility(View.VISIBLE);
            gridL.setVisibility(View.GONE);
            aiL.setVisibility(View.GONE);
            recyclerView2.setVisibility(View.GONE);
            updateSrcoll(158);
        }else{
            loginL.setVisibility(View.GONE);
            if(enableAi){
                if(aiT.getText().toString().equals("")){
                    aiL.setVisibility(View.GONE);
                }else{
                    aiL.setVisibility(View.VISIBLE);
                }
                gridL.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.VISIBLE);
            }else{
                if(editText.getText().toString().equals("")){
                    scrollView.setVisibility(View.GONE);
                }else{
                    scrollView.setVisibility(View.VISIBLE);
                }
                gridL.setVisibility(View.GONE);
            }

            if(alist2==null || alist2.isEmpty()){
                if(!aiT.getText().toString().equals("")){
                    updateSrcoll(158);
                }else {
                    recyclerView2.setVisibility(View.GONE);
                    updateSrcoll(110+12);
                }
            }else{
                updateSrcoll(158);
            }


        }
    }

    /**
     * The search runs only when there are no results yet, so tapping another style with the same
     * input re-runs just the AI request.
     */
    private void getData(){
        if(Loading){
            return;
        }

        if( editText.getText().toString().equals("")){
            return;
        }

        if(alist2==null || alist2.isEmpty()){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getList();
                }
            }).start();
        }

        if(enableAi){
            // Busy from this tap on, so another tap before the worker starts makes no second request.
            Loading = true;
            aiL.setVisibility(View.VISIBLE);
            showAi("正在思考中");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getAi();
                }
            }).start();
        }
    }

    /**
     * A "code" of 0 replaces the list and recreates its adapter; resetView runs first with the old
     * list, so the final height is its value plus 50, e.g. 122 + 50 = 172 dp with no AI text or
     * 158 + 50 = 208 dp with it. Code -100 clears the token and asks for login again; other codes
     * are reported as a "search" event, with a toast for -1 and a VIP prompt for -10 or -11.
     */
    private void showList(String result_str){
        try {
            JSONObject jsonObject = JSON.parseObject(result_str);
            int code = jsonObject.getInteger("code");
            if (jsonObject != null && code==0) {
                resetView();
                recyclerView2.setVisibility(View.VISIBLE);
                 alist2 = jsonObject.getJSONArray("data");
                Log.e("###showList ", alist2.size()+" ");
                adapter2 = new CustomAdapter2( alist2, this);
                recyclerView2.setAdapter(adapter2);
                updateSrcoll(scrollheight+50);
            }else{
                if(code==-100){
                    Token = "";
                    resetView();
                    toastX("请重新登录");
                    ClipBoardUtil.backApp(mContext,"login",0,"请重新登录");
                    return;
                }
                sendEvent("search",code,jsonObject.getString("data"));
                if(code==-1){
                    toastX("发生错误了");
                }
                if(code==-10 || code==-11){
                    ClipBoardUtil.backApp(mContext,"openvip",0,"请升级会员");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            toastX("出现点问题，请稍后再试吧");
        }
    }

    /**
     * Drops output once Loading is false, so text from a stopped stream never reaches the view.
     * The text is set 20 ms later on handler, and the area grows only when the line count rises,
     * to lines × 16 + 200 dp, e.g. 5 lines give 280 dp; it never shrinks until resetView resets
     * lineCount.
     */
    private void showAi(String result){
        if(!Loading){
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                aiL.setVisibility(View.VISIBLE);
                aiT.setText(result);
                int aa =  aiT.getLineCount();
                if(aa>lineCount){
                    lineCount = aa;
                    Log.e("###lineCount ", lineCount+"");
                    int sc =  lineCount * 16 + 200 ;
                    updateSrcoll(sc);
                }
            }
        }, 20);
    }

    /**
     * Records the height at once, so callers reading scrollheight see the new value, but applies
     * the layout 30 ms later on handler with a 12 dp top margin.
     */
    private void updateSrcoll(int h){
        Log.e("#####  updateSrcoll ", h+" ");
        scrollheight = h;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, // 宽度设为全屏
                (int)dip2px(mContext,h));
        layoutParams.topMargin = (int)dip2px(mContext,12);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.setLayoutParams(layoutParams);
            }
        }, 30);
    }

    /**
     * Sets the scroll area to a fixed 128 dp right away instead of posting the change.
     */
    private void noLogin(){
         LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, // 宽度设为全屏
                (int)dip2px(mContext,96+32));
        layoutParams.topMargin = (int)dip2px(mContext,12);
        scrollView.setLayoutParams(layoutParams);
    }

    /**
     * Sizes the result list at 68 dp per row, e.g. 3 results give 204 dp.
     */
    private void updateList(){

         LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, // 宽度设为全屏
                (int)dip2px(mContext,(alist2.size() * 68)));
        recyclerView2.setLayoutParams(layoutParams);
    }


    /**
     * Pixel height of the default display, or 500 when no window manager is returned.
     */
    public static int getScreenHeight() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(outMetrics);
            return outMetrics.heightPixels;
        }else{
           return 500;
        }

    }


    /**
     * The added 0.5 rounds to nearest when the caller casts to int, e.g. 12 dp at density 2.75
     * gives 33.5 and then 33.
     */
    public static float dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return dpValue * scale + 0.5f;
    }


    /**
     * Lowercase hex digest of 32 characters using the platform default charset; it returns an
     * empty string if the digest cannot be created.
     */
    public String md5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
        } catch (Exception e) {
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }


    /**
     * Highest line count the AI box has reached during the current answer.
     */
    private int lineCount = 0;
    /**
     * Does nothing without a stored callback; otherwise it sends {code, type, msg} while keeping
     * the callback alive. It also clears Loading and redraws the grid 10 ms later, so any event
     * ends the busy state.
     */
    public  void sendEvent(String type,int code,String data){
        if(Callback==null){
            return;
        }
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("type", type);
        json.put("msg", data);
        detailData(Callback,true, json);
        if(adapter!=null){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Loading = false;
                    adapter.notifyDataSetChanged();
                }
            },10);
        }
    }

    /**
     * Runs on a worker thread. The form body holds the URL-encoded keyword and gender, and the
     * headers carry the token, the time in seconds, md5(time + salt) and an "app" marker. The
     * reply is read line by line with a newline after each; any failure is only logged and leaves
     * result empty.
     */
    public void getList(){
        String token = Token;
        String  prompt =  editText.getText().toString();
        try {
            prompt = URLEncoder.encode(prompt, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this rethrow is not reached
            // in practice.
            throw new RuntimeException(e);
        }
        String params = "keyword=" + prompt + "&gender=" + gender;
        Log.e("Requst", search_url);
        URL url;
        String result = "";
        try {
            url = new URL(search_url);
            HttpURLConnection conn;
            if(url.getProtocol().toLowerCase().equals("https")){
                conn = (HttpsURLConnection) url.openConnection();
            }else{
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setRequestMethod("POST"); // 设置POST请求方法
            try {
                String time = String.valueOf(System.currentTimeMillis() / 1000);
                String key = time+salt;
                key =  md5(key);
                conn.setRequestProperty("token", token);
                conn.setRequestProperty("time", time);
                conn.setRequestProperty("key", key);
                conn.setRequestProperty("app", "float");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                conn.setDoOutput(true);
                // The try-with-resources closes the output stream even when reading the reply
                // throws.
                try(OutputStream os = conn.getOutputStream()) {
                    byte[] params_out = params.getBytes("UTF-8");
                    os.write(params_out);
                    os.close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    StringBuilder response = new StringBuilder();

                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                        response.append("\n");
                    }

                    reader.close();

                    result = response.toString();

                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                conn.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

       Log.e("final", result);
        if(result!=""){
            String finalResult = result;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showList(finalResult);
                }
            },10);
        }
    }
    /**
     * Builds the form from the input text, the selected style's title, style_id and custom_id, and
     * gender, then posts with a 5 s connect and 60 s read timeout. The reply is read one character
     * at a time and each new prefix goes to showAi, so the answer appears as it streams.
     */
    public void getAi(){
        HttpURLConnection conn = null;
        int responseCode = 0;
        URL url;
        String result = "";
        String style="";
        String style_title;
        try {
                String token = Token;
                String  prompt =  editText.getText().toString();
                style_title = alist.getJSONObject(index).getString("title");
                prompt = URLEncoder.encode(prompt, "UTF-8");
                style = URLEncoder.encode(style_title, "UTF-8");
                int style_id = alist.getJSONObject(index).getInteger("style_id");
                int custom_id = alist.getJSONObject(index).getInteger("custom_id");
                String params = "prompt=" + prompt + "&style=" + style + "&gender=" + gender + "&style_id=" + style_id + "&custom_id=" + custom_id;
                Log.i("params", params);
                System.out.println("Requst: " + ai_url);
                url = new URL(ai_url);
                // Loading is set before connecting so showAi accepts output and item clicks are
                // ignored while the reply streams. The grid redraw is posted, as this runs on a
                // worker thread.
                Loading = true;
                showAi("正在思考中...");
                handler.post(() -> adapter.notifyDataSetChanged());
                if(url.getProtocol().toLowerCase().equals("https")){
                    conn = (HttpsURLConnection) url.openConnection();
                }else{
                    conn = (HttpURLConnection) url.openConnection();
                }
                String time = String.valueOf(System.currentTimeMillis() / 1000);
                String key = time+salt;
                key =  md5(key);
                conn.setRequestProperty("token", token);
                conn.setRequestProperty("time", time);
                conn.setRequestProperty("key", key);
                conn.setRequestProperty("app", "float");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(60000);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                byte[] params_out = params.getBytes("UTF-8");
                os.write(params_out);
                os.flush();
                os.close();

                responseCode = conn.getResponseCode();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                int readLen = -1;
                // Each character is appended to the whole text so far, and showAi receives the
                // full prefix, not just the new character.
                while( (readLen = reader.read() )!=-1 ){
                    result += (char)readLen;
                    Log.i("content:", result);
                    // When Loading has been cleared, the connection is dropped and the method
                    // returns, so no "ai" event is sent and the suffix checks are skipped.
                    if(!Loading){
                        conn.disconnect();
                        return;
                    }else{
                        showAi(result);
                    }
                }

                Log.e("#####" ,result+"");
                reader.close();
                // The three checks are independent; when several phrases appear, each call
                // replaces the text and the last matching suffix is what stays visible, which
                // aiT's click handler then matches.
                if(result.indexOf("充值次数包")>=0){
                    showAi(result+"【点击充值恋爱导师次数包】");
                }
            if(result.indexOf("开通VIP")>=0){
                showAi(result+"【点击开通VIP会员】");
            }
            if(result.indexOf("永久VIP")>=0){
                showAi(result+"【点击升级VIP会员】");
            }
                System.out.println("Response Code: " + responseCode);
                System.out.println("Response Text: " + result);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("22", "sss");
            // Any failure before the stream ends replaces the text with a network error message,
            // provided Loading is still set.
            showAi("网络异常，请稍后再试");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // A failure before the response arrives leaves responseCode at 0, so the event carries
        // code 0 along with the partial or empty text.
        if(responseCode!=200){
            sendEvent("ai",responseCode,result);
        }
        if(responseCode==200 ){
            sendEvent("ai",0,"done");
        }

        // The final reset is posted so the grid redraw happens on handler's thread rather than
        // this worker.
        if(Loading){

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Loading = false;
                    adapter.notifyDataSetChanged();
                }
            },10);
        }
    }

    /**
     * Keep-alive lets the same script callback be invoked again for later events; without it the
     * callback is invoked once.
     */
    public static void detailData(JSCallback jsCallback,boolean isKeepAlive, JSONObject data) {
        if (jsCallback == null) {
            Log.e("#####", "error: callback is null ");
            return;
        }
        Log.e("#####", data.toJSONString() + " ");
        if (isKeepAlive) {
            jsCallback.invokeAndKeepAlive(data);
        } else {
            jsCallback.invoke(data);
        }
    }
    /**
     * Refuses while busy or not logged in, and sets Loading so other taps are refused while the
     * clipboard work is pending. After 200 ms it reads and then clears the clipboard, so a second
     * tap without a new copy gets the empty-text prompt. A read or clear failure resets Loading,
     * shows a toast and opens app settings.
     */
    public void readPaste(int type){
        if(Loading){
            toastX("请稍后..");
            return;
        }
        if(Token==null || Token.equals("")){
            toLogin();
            return;
        }
        EasyFloat.update("liaoren_float2");
        Loading = true;
        handler2.postDelayed(new Runnable(){
            @Override
            public void run() {
                String finalStr= "";
                try {
                    finalStr = ClipBoardUtil.paste(mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                    Loading = false;
                    EasyFloat.update2("liaoren_float2");
                    toastX("读取粘贴版失败，检查是否始终允许读取粘贴板权限！");
                    openAppSetting();
                    return;
                }

                try {
                    ClipBoardUtil.clear(mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                    Loading = false;
                    EasyFloat.update2("liaoren_float2");
                    toastX("写入粘贴版失败，检查是否始终允许读取粘贴板权限！");
                    openAppSetting();
                    return;
                }

                String finalStr2 = finalStr;
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {


                        EasyFloat.update2("liaoren_float2");
                        // Loading must be cleared before getData, which returns at once while it
                        // is set.
                        Loading = false;
                        if(finalStr2.equals("")){
                            toastX("请先复制Ta说的话，再点击粘贴");
                            return;
                        }

                        if(type==2){
                            editL.setVisibility(View.GONE);
                            editL2.setVisibility(View.VISIBLE);
                            editText.setText(finalStr2);
                            getData();
                        }else{
                            // Emptying the results makes getData run the search again for the new
                            // text.
                            alist2 = new JSONArray();
                            editText.setText(finalStr2);
                            getData();
                        }
                    }
                }, 200);

            }
        }, 200);


    }
    /**
     * True when any enabled input method belongs to this app's package.
     */
    public boolean isOpenKeyboard(){
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> inputMethodList = inputMethodManager.getEnabledInputMethodList();
        String myPackageName = mContext.getPackageName();

        boolean isEnabled = false;
        for (InputMethodInfo inputMethodInfo : inputMethodList) {
            String packageName = inputMethodInfo.getPackageName();

            if (packageName.equals(myPackageName)) {
                isEnabled = true;
                break;
            }
        }

        if (isEnabled) {
            return true;
        } else {
           return  false;
        }
    }
    /**
     * Either a false result from clear or an exception shows the write-permission toast and opens
     * app settings.
     */
    public void clearPaste() {
        try {
            boolean f = ClipBoardUtil.clear(mContext);
            if(!f){
                toastX("写入粘贴版失败，检查权限是否始终允许写入粘贴板！");
                openAppSetting();
            }
        } catch (Exception e) {
            toastX("写入粘贴版失败，检查权限是否始终允许写入粘贴板！");
            openAppSetting();
            e.printStackTrace();
        }
    }

    public void openKeyboardSetting(){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_INPUT_METHOD_SETTINGS);
        // FLAG_ACTIVITY_NEW_TASK lets the settings screen start from a context that is not an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
    public void openAppSetting(){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mContext.getPackageName(),null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
    /**
     * Tears down the screenshot receiver and both floating windows and resets the shared state;
     * dropping the instance makes the next getInstance build a new one and capture a new context.
     */
    public void close() {
        if (receiver != null) mContext.getApplicationContext().unregisterReceiver(receiver);
        EasyFloat.dismiss("liaoren_float2");
        EasyFloat.dismiss("liaoren_float1");
        index=0;
        Loading = false;
        instance = null;
    }
    /**
     * On an input-method change it refreshes the icon window and cancels the current switchInput
     * poll through the shared handler and runnable fields, resetting the counter.
     */
    public class InputMethodChangeReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            Log.e("action",action);
            if(action.equals(Intent.ACTION_INPUT_METHOD_CHANGED)){
                EasyFloat.update2("liaoren_float1");
                task_handler.removeCallbacks(runnable);
                run_num = 0;
            }
        }
    }
}
