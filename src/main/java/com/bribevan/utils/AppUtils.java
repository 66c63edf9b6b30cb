package com.bribevan.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribevan.R;
import com.bribevan.application.CrashHandler;
import com.bribevan.dataparser.PartnerListParser;
import com.bribevan.entity.CustomersTableColumnInfo;
import com.bribevan.entity.LoadItem;
import com.bribevan.entity.LocalDocumentItem;
import com.bribevan.entity.Partner;
import com.bribevan.entity.UserMessage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide helpers: the logged-in user, the stack of live activities, toasts and dialogs, the one
 * custom action bar, the broadcast actions of GetMessageService, file types and a few parsers.
 * Every member is static.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";

    /** Preferences file and keys shared with LoginActivity. */
    public static final String LOGIN_INFO = "login_info";
    public static final String LOGIN_FLAG = "LoginFlag";
    public static final String USER_NAME = "user_name";

    /**
     * The login screen, by name: AppUtils only needs to start it, not to compile against it.
     */
    private static final String LOGIN_ACTIVITY = "com.bribevan.activity.LoginActivity";

    /** Action of the task push broadcast sent by GetMessageService (extras "id" int, "subject"). */
    public static final String ACTION_TASK = "mtTask";

    /** What NormalMsgReceiver's handler gets when a user goes on or off line. */
    public static final int EVENT_PARTNER_CHANGED = 1201;

    /** File type codes of getFileType. */
    public static final int FILE_TYPE_UNKNOWN = 300;
    public static final int FILE_TYPE_IMAGE = 301;
    public static final int FILE_TYPE_TEXT = 302;
    public static final int FILE_TYPE_VIDEO = 303;
    public static final int FILE_TYPE_PPT = 304;
    public static final int FILE_TYPE_WORD = 305;
    public static final int FILE_TYPE_EXCEL = 306;
    public static final int FILE_TYPE_PDF = 307;
    public static final int FILE_TYPE_AUDIO = 308;
    public static final int FILE_TYPE_HTML = 309;
    public static final int FILE_TYPE_APK = 310;

    /** The logged-in user, filled by LoginActivity and LoginNetTask. */
    public static String usernRecordid = "";
    public static String usernName = "";
    public static String usernPassword = "";
    public static String usernRName = "";
    public static String userRoleid = "";
    public static String OrganizationID = "";
    public static String OrganizationName = "";
    public static boolean isConnected = false;

    /**
     * Minimum horizontal fling distance (pixels) that closes a screen. Activities copy it while
     * their fields initialise, so it holds a usable value before setdata refines it.
     */
    public static int mRightOutX = 150;

    /** User name plus host of the current login (set by LoginActivity, informative only). */
    private static String mUserid = "";

    /** Live activities, oldest first. */
    private static final List<Activity> mActivityList = new ArrayList<Activity>();

    /** The dialog AppUtils itself shows (the kick-out alert); closed by dissMissDialog. */
    private static Dialog mDialog;

    /** Last task push shown, to show a push once when several screens receive it. */
    private static String mLastTaskNotice = "";
    private static long mLastTaskNoticeTime = 0;

    private AppUtils() {
    }

    // ------------------------------------------------------------------------------------------
    // user

    public static void setmUserid(String userid) {
        mUserid = userid;
    }

    public static String getmUserid() {
        return mUserid;
    }

    /**
     * The logged-in user name: the one saved by the login screen, else usernName.
     */
    public static String getUserName(Context context) {
        String name = null;
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
            name = sp.getString(USER_NAME, null);
        }
        if (TextUtils.isEmpty(name)) {
            name = usernName;
        }
        return name;
    }

    /**
     * One-time set-up from the login screen: keeps the application context in CrashHandler and
     * sizes the fling distance to the screen (a quarter of its width, at least 100 px).
     */
    public static void setdata(Activity activity) {
        if (activity == null) {
            return;
        }
        if (CrashHandler.getInstance().getmContext() == null) {
            CrashHandler.getInstance().init(activity);
        }
        DisplayMetrics metric = getWindowInfo(activity);
        int width = Math.min(metric.widthPixels, metric.heightPixels);
        if (width > 0) {
            mRightOutX = Math.max(100, width / 4);
        }
    }

    public static DisplayMetrics getWindowInfo(Context context) {
        DisplayMetrics metric = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metric);
        } else {
            metric.setTo(context.getResources().getDisplayMetrics());
        }
        return metric;
    }

    // ------------------------------------------------------------------------------------------
    // activity stack and leaving the app

    public static void addActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        synchronized (mActivityList) {
            mActivityList.remove(activity);
            mActivityList.add(activity);
        }
    }

    public static void removeActivity(Activity activity) {
        synchronized (mActivityList) {
            mActivityList.remove(activity);
        }
    }

    /**
     * The most recently added activity that is neither finishing nor destroyed, or null when
     * there is none. It serves as the context of app-wide dialogs.
     */
    public static Activity getfirstAcitivity() {
        synchronized (mActivityList) {
            for (int i = mActivityList.size() - 1; i >= 0; i--) {
                Activity activity = mActivityList.get(i);
                if (isAlive(activity)) {
                    return activity;
                }
            }
        }
        return null;
    }

    /**
     * Finishes the two most recent live activities (an editor and the screen under it).
     */
    public static void backtwo() {
        List<Activity> toFinish = new ArrayList<Activity>();
        synchronized (mActivityList) {
            for (int i = mActivityList.size() - 1; i >= 0 && toFinish.size() < 2; i--) {
                Activity activity = mActivityList.get(i);
                if (isAlive(activity)) {
                    toFinish.add(activity);
                }
            }
            mActivityList.removeAll(toFinish);
        }
        for (Activity activity : toFinish) {
            activity.finish();
        }
    }

    /**
     * Leaves the app: stops the message and download services and the network poller, then
     * finishes every tracked activity. The process is left running.
     */
    public static void exit() {
        Context context = getAppContext();
        dissMissDialog();
        stopBackground(context);
        finishAll();
    }

    /**
     * Logs out: clears the login flag, stops the services and the poller, finishes every tracked
     * activity and opens the login screen.
     */
    public static void exitLogin(Activity activity) {
        backToLogin(activity);
    }

    /**
     * Called in onStart: when the saved login flag is false the user is sent back to the login
     * screen (as exitLogin); otherwise nothing happens.
     */
    public static void checkLoginFlag(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
        if (!sp.getBoolean(LOGIN_FLAG, false)) {
            Log.i(TAG, "not logged in, back to login from " + context.getClass().getSimpleName());
            backToLogin(context);
        }
    }

    private static void backToLogin(Context context) {
        Context appContext = getAppContext();
        if (context == null) {
            context = appContext;
        }
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(LOGIN_FLAG, false);
        editor.commit();
        isConnected = false;

        dissMissDialog();
        stopBackground(appContext != null ? appContext : context);
        finishAll();

        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), LOGIN_ACTIVITY);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Stops GetMessageService and DownloadService (when their intents are kept in CrashHandler),
     * drops the queued network tasks and stops the NetUtil poller.
     */
    private static void stopBackground(Context context) {
        if (context != null) {
            if (CrashHandler.mServiceIntent != null) {
                try {
                    context.stopService(CrashHandler.mServiceIntent);
                } catch (Exception e) {
                    Log.e(TAG, "stop message service: " + e.toString());
                }
            }
            if (CrashHandler.mServiceIntent2 != null) {
                try {
                    context.stopService(CrashHandler.mServiceIntent2);
                } catch (Exception e) {
                    Log.e(TAG, "stop download service: " + e.toString());
                }
            }
        }
        CrashHandler.mServiceIntent = null;
        CrashHandler.mServiceIntent2 = null;
        NetTaskManager.getInstance().removeall();
        NetUtil.getInstance().stopall();
    }

    private static void finishAll() {
        List<Activity> activities;
        synchronized (mActivityList) {
            activities = new ArrayList<Activity>(mActivityList);
            mActivityList.clear();
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    private static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static Context getAppContext() {
        Context context = CrashHandler.getInstance().getmContext();
        if (context == null) {
            synchronized (mActivityList) {
                if (!mActivityList.isEmpty()) {
                    context = mActivityList.get(mActivityList.size() - 1).getApplicationContext();
                }
            }
        }
        return context;
    }

    // ------------------------------------------------------------------------------------------
    // toasts and dialogs

    /**
     * Shows a short toast. Safe from any thread: the toast is posted to the main thread.
     */
    public static void showMessage(Context context, final String msg) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        final Context toastContext = appContext != null ? appContext : context;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(toastContext, msg == null ? "" : msg, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    public static Dialog createLoadingDialog(Context context) {
        return createLoadingDialog(context, null);
    }

    /**
     * A dialog with a spinner and a line of text (TextView R.id.text). A null msg keeps the
     * default text, an empty one hides the line. It can be cancelled with the back key unless
     * the caller calls setCancelable(false); touching outside never cancels it.
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
        TextView text = (TextView) view.findViewById(R.id.text);
        if (msg != null) {
            text.setText(msg);
            text.setVisibility(msg.length() == 0 ? View.GONE : View.VISIBLE);
        }
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    /**
     * A dialog with a title and the ListView R.id.user_mail_List; the caller sets its adapter
     * and listener and shows it.
     */
    public static Dialog createSelectDialog(Context context, String title) {
        View view = LayoutInflater.from(context).inflate(R.layout.select_dialog, null);
        TextView titleView = (TextView) view.findViewById(R.id.select_dialog_title);
        if (title != null) {
            titleView.setText(title);
        }
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics metric = getWindowInfo(context);
            window.setLayout(metric.widthPixels * 17 / 20, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    /**
     * Closes the dialog AppUtils shows itself (the kick-out alert), if any.
     */
    public static void dissMissDialog() {
        Dialog dialog = mDialog;
        mDialog = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Log.e(TAG, "dismiss: " + e.toString());
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // action bar: one custom view (R.layout.action_bar) with backIcon, navLeftBtn, navTitle,
    // popview holding navRightBtn (text) and navRightBtn2 (image)

    public static void setDefaultActionBar(final Activity activity, ActionBar actionBar) {
        if (activity == null || actionBar == null) {
            return;
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.action_bar, null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(view, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        actionBar.setBackgroundDrawable(new ColorDrawable(
                activity.getResources().getColor(R.color.navBarBkColor)));
        view.findViewById(R.id.backIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    public static void setTitle(ActionBar actionBar, String title) {
        if (actionBar == null) {
            return;
        }
        TextView titleView = (TextView) findInBar(actionBar, R.id.navTitle);
        if (titleView != null) {
            titleView.setText(title);
        } else {
            actionBar.setTitle(title);
        }
    }

    /**
     * Replaces the back action and shows the back icon (in place of the left text button).
     */
    public static void setBackListenr(ActionBar actionBar, View.OnClickListener listener) {
        View back = findInBar(actionBar, R.id.backIcon);
        if (back == null) {
            return;
        }
        back.setOnClickListener(listener);
        back.setVisibility(View.VISIBLE);
        View left = findInBar(actionBar, R.id.navLeftBtn);
        if (left != null) {
            left.setVisibility(View.GONE);
        }
    }

    /** Hides the left side of the bar: the back icon and the left text button. */
    public static void hidBack(ActionBar actionBar) {
        View back = findInBar(actionBar, R.id.backIcon);
        if (back != null) {
            back.setVisibility(View.GONE);
        }
        View left = findInBar(actionBar, R.id.navLeftBtn);
        if (left != null) {
            left.setVisibility(View.GONE);
        }
    }

    /** Shows the back icon again (and hides the left text button). */
    public static void showBack(ActionBar actionBar) {
        View back = findInBar(actionBar, R.id.backIcon);
        if (back != null) {
            back.setVisibility(View.VISIBLE);
        }
        View left = findInBar(actionBar, R.id.navLeftBtn);
        if (left != null) {
            left.setVisibility(View.GONE);
        }
    }

    /** A text button in place of the back icon, e.g. "全选". */
    public static void setBackBtnText(ActionBar actionBar, View.OnClickListener listener, String text) {
        Button left = (Button) findInBar(actionBar, R.id.navLeftBtn);
        if (left == null) {
            return;
        }
        left.setText(text);
        left.setOnClickListener(listener);
        left.setVisibility(View.VISIBLE);
        View back = findInBar(actionBar, R.id.backIcon);
        if (back != null) {
            back.setVisibility(View.GONE);
        }
    }

    /** Shows the right text button (navRightBtn) with the text and listener. */
    public static void setRightBtnText(ActionBar actionBar, View.OnClickListener listener, String text) {
        Button right = (Button) findInBar(actionBar, R.id.navRightBtn);
        if (right == null) {
            return;
        }
        right.setText(text);
        right.setOnClickListener(listener);
        right.setVisibility(View.VISIBLE);
    }

    /** Shows the right image button (navRightBtn2) with the drawable and listener. */
    public static void setRightBtn(ActionBar actionBar, View.OnClickListener listener, int drawableRes) {
        ImageView right = (ImageView) findInBar(actionBar, R.id.navRightBtn2);
        if (right == null) {
            return;
        }
        right.setImageResource(drawableRes);
        right.setOnClickListener(listener);
        right.setVisibility(View.VISIBLE);
    }

    /** Hides both right buttons. */
    public static void hidRight(ActionBar actionBar) {
        View right = findInBar(actionBar, R.id.navRightBtn);
        if (right != null) {
            right.setVisibility(View.GONE);
        }
        View right2 = findInBar(actionBar, R.id.navRightBtn2);
        if (right2 != null) {
            right2.setVisibility(View.GONE);
        }
    }

    private static View findInBar(ActionBar actionBar, int id) {
        if (actionBar == null) {
            return null;
        }
        View custom = actionBar.getCustomView();
        return custom == null ? null : custom.findViewById(id);
    }

    // ------------------------------------------------------------------------------------------
    // broadcasts of GetMessageService

    /**
     * Adds the actions NormalMsgReceiver handles: chat messages, users on and off line,
     * kick-out, system notices, unknown messages and task pushes.
     */
    public static void setupFilter(IntentFilter filter) {
        filter.addAction(String.valueOf(UserMessage.MsgType.RECIEVE_MESSAGE));
        filter.addAction(String.valueOf(UserMessage.MsgType.udisconnected));
        filter.addAction(String.valueOf(UserMessage.MsgType.uconnected));
        filter.addAction(String.valueOf(UserMessage.MsgType.kickout));
        filter.addAction(String.valueOf(UserMessage.MsgType.sysmessage));
        filter.addAction(String.valueOf(UserMessage.MsgType.UNKNOWN_MESSAGE));
        filter.addAction(ACTION_TASK);
    }

    /**
     * Handles every action of setupFilter except chat messages (NormalMsgReceiver stores those).
     * The handler may be null.
     */
    public static void handleOtherMsg(Context context, Intent intent, Handler handler) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        String message = intent.getStringExtra(String.valueOf(UserMessage.MsgType.MESSAGE));
        if (action.equals(String.valueOf(UserMessage.MsgType.kickout))) {
            showKickout(context, message);
        } else if (action.equals(String.valueOf(UserMessage.MsgType.uconnected))
                || action.equals(String.valueOf(UserMessage.MsgType.udisconnected))) {
            if (handler != null) {
                handler.sendEmptyMessage(EVENT_PARTNER_CHANGED);
            }
        } else if (action.equals(String.valueOf(UserMessage.MsgType.UNKNOWN_MESSAGE))) {
            showMessage(context, TextUtils.isEmpty(message) ? "收到未知消息" : message);
        } else if (action.equals(String.valueOf(UserMessage.MsgType.sysmessage))) {
            // The main board shows system notices itself (toast and badge).
            Log.i(TAG, "system notice received");
        } else if (action.equals(ACTION_TASK)) {
            showTaskNotice(context, intent.getIntExtra("id", 0), intent.getStringExtra("subject"));
        }
    }

    /**
     * Kick-out: the login flag is cleared at once, and an alert with the server's text leads
     * back to the login screen. Only one alert is shown when several screens get the broadcast.
     */
    private static void showKickout(Context context, String message) {
        Context prefsContext = context != null ? context : getAppContext();
        if (prefsContext != null) {
            SharedPreferences sp = prefsContext.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(LOGIN_FLAG, false);
            editor.commit();
        }
        isConnected = false;
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        Activity owner = null;
        if (context instanceof Activity && isAlive((Activity) context)) {
            owner = (Activity) context;
        } else {
            owner = getfirstAcitivity();
        }
        if (owner == null) {
            backToLogin(prefsContext);
            return;
        }
        final Activity activity = owner;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("提示");
        builder.setMessage(TextUtils.isEmpty(message) ? "您已断开连接,请重新登陆!" : message);
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDialog = null;
                backToLogin(activity);
            }
        });
        mDialog = builder.create();
        mDialog.show();
    }

    private static void showTaskNotice(Context context, int id, String subject) {
        String key = id + ":" + subject;
        long now = System.currentTimeMillis();
        if (key.equals(mLastTaskNotice) && now - mLastTaskNoticeTime < 2000) {
            return;
        }
        mLastTaskNotice = key;
        mLastTaskNoticeTime = now;
        String what;
        switch (id) {
            case 4001:
                what = "您有新的任务";
                break;
            case 4002:
                what = "任务已搁置";
                break;
            case 4003:
                what = "任务已重启";
                break;
            case 4004:
                what = "任务已删除";
                break;
            case 4005:
                what = "任务已完成";
                break;
            case 4006:
                what = "任务已开始";
                break;
            default:
                what = "任务消息";
                break;
        }
        if (!TextUtils.isEmpty(subject)) {
            what = what + ":" + subject;
        }
        showMessage(context, what);
    }

    // ------------------------------------------------------------------------------------------
    // small helpers

    /** The current time, "yyyy-MM-dd HH:mm:ss". */
    public static String getDateString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return format.format(new Date());
    }

    /**
     * True when the body is a JSON object whose message is "not logined!!!" (the server's reply
     * without a session). Null or non-JSON bodies give false.
     */
    public static boolean isnologined(String body) {
        if (body == null) {
            return false;
        }
        try {
            JSONObject jo = new JSONObject(body);
            return "not logined!!!".equals(jo.optString("message"));
        } catch (JSONException e) {
            return false;
        }
    }

    /** A new GUID, upper case, e.g. "0F8FAD5B-D9CB-469F-A165-70867728950E". */
    public static String getguid() {
        return UUID.randomUUID().toString().toUpperCase(Locale.US);
    }

    /**
     * The partner list of Message/GetNameList.html. A JSON array of groups goes to
     * PartnerListParser; an object is read through its "Data" array, or as one group when it has
     * "children". Never null: anything unreadable gives an empty list.
     */
    public static List<Partner> parse(String json) {
        List<Partner> list = null;
        if (json != null) {
            String trimmed = json.trim();
            PartnerListParser parser = new PartnerListParser();
            if (trimmed.startsWith("[")) {
                list = parser.parse(trimmed);
            } else if (trimmed.startsWith("{")) {
                try {
                    JSONObject jo = new JSONObject(trimmed);
                    JSONArray groups = jo.optJSONArray("Data");
                    if (groups == null && jo.has(PartnerListParser.CHILDREN)) {
                        groups = new JSONArray();
                        groups.put(jo);
                    }
                    if (groups != null) {
                        list = parser.parse(groups.toString());
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "partner list: " + e.toString());
                }
            }
        }
        if (list == null) {
            list = new ArrayList<Partner>();
        }
        return list;
    }

    // ------------------------------------------------------------------------------------------
    // table layouts of Data/Module/EditorInfo.html

    /**
     * The columns of one tab item (a "Children" element or a table group): its "Editors"
     * (or "Fields"), in the same form as TaskDetailActivity.praseTebHead. Never null.
     */
    public static ArrayList<CustomersTableColumnInfo> parseTableInfoex(String itemJson) {
        ArrayList<CustomersTableColumnInfo> columns = new ArrayList<CustomersTableColumnInfo>();
        if (itemJson == null) {
            return columns;
        }
        try {
            JSONObject item = new JSONObject(itemJson);
            String tableName = item.optString("Table", item.optString("TableName", ""));
            JSONArray editors = item.optJSONArray("Editors");
            if (editors == null) {
                editors = item.optJSONArray(CustomersTableColumnInfo.FIELDS);
            }
            if (editors != null) {
                addEditors(columns, editors, tableName);
            }
        } catch (JSONException e) {
            Log.e(TAG, "table info: " + e.toString());
        }
        return columns;
    }

    /**
     * The main record's columns: the editors of every group of "Groups" whose ISTable is false
     * (the ISTable groups are the detail tabs). Never null.
     */
    public static List<CustomersTableColumnInfo> parseTableInfo2(String detailJson) {
        List<CustomersTableColumnInfo> columns = new ArrayList<CustomersTableColumnInfo>();
        if (detailJson == null) {
            return columns;
        }
        try {
            JSONObject jo = new JSONObject(detailJson);
            JSONArray groups = jo.optJSONArray("Groups");
            if (groups == null) {
                return columns;
            }
            for (int i = 0; i < groups.length(); i++) {
                Object entry = groups.get(i);
                if (entry instanceof JSONArray) {
                    JSONArray row = (JSONArray) entry;
                    for (int j = 0; j < row.length(); j++) {
                        JSONObject group = row.optJSONObject(j);
                        if (group != null) {
                            addGroup(columns, group);
                        }
                    }
                } else if (entry instanceof JSONObject) {
                    addGroup(columns, (JSONObject) entry);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "table info: " + e.toString());
        }
        return columns;
    }

    private static void addGroup(List<CustomersTableColumnInfo> columns, JSONObject group)
            throws JSONException {
        if (group.optBoolean("ISTable", false)) {
            return;
        }
        JSONArray editors = group.optJSONArray("Editors");
        if (editors != null) {
            addEditors(columns, editors, group.optString("Table", ""));
        }
    }

    private static void addEditors(List<CustomersTableColumnInfo> columns, JSONArray editors,
            String tableName) throws JSONException {
        for (int k = 0; k < editors.length(); k++) {
            JSONObject editor = editors.optJSONObject(k);
            if (editor != null) {
                columns.add(parseEditor(editor, tableName));
            }
        }
    }

    /**
     * One editor: Name, Caption, Width, ReadOnly, Visible and DataProperties {FieldName,
     * DataType, MarkFormats}; "mfGraphic" in MarkFormats hides the column. Missing values get
     * defaults so that caption, field name and type are never null.
     */
    private static CustomersTableColumnInfo parseEditor(JSONObject editor, String tableName) {
        JSONObject props = editor.optJSONObject("DataProperties");
        if (props == null) {
            props = editor;
        }
        String name = editor.optString("Name", "");
        String caption = editor.optString("Caption", name);
        String fieldName = props.optString("FieldName", name);
        String fildtype = props.optString("DataType", "dtString");
        String table = editor.optString("TableName", tableName);
        int width = editor.optInt("Width", 100);
        boolean readonly = editor.optBoolean("ReadOnly", false);
        boolean visiable = editor.optBoolean("Visible", true);
        if (props.optString("MarkFormats", "").contains("mfGraphic")) {
            visiable = false;
        }
        return new CustomersTableColumnInfo(name, "", caption, fieldName, table, width,
                String.valueOf(visiable), String.valueOf(readonly), fildtype);
    }

    // ------------------------------------------------------------------------------------------
    // file types

    /**
     * The type code of a file name, from its extension (any case): 301 image, 302 text, 303
     * video, 304 ppt, 305 word, 306 excel, 307 pdf, 308 audio, 309 html, 310 apk, else 300.
     */
    public static int getFileType(String name) {
        String ext = getExtension(name);
        if (ext.length() == 0) {
            return FILE_TYPE_UNKNOWN;
        }
        if (isOneOf(ext, "jpg", "jpeg", "png", "gif", "bmp", "webp")) {
            return FILE_TYPE_IMAGE;
        } else if (isOneOf(ext, "txt", "log", "ini", "csv", "xml", "json", "java", "c", "cpp", "h", "conf", "prop", "rc", "sh")) {
            return FILE_TYPE_TEXT;
        } else if (isOneOf(ext, "3gp", "mp4", "m4v", "avi", "mov", "wmv", "mkv", "rmvb", "rm", "flv", "mpg", "mpeg", "mpg4", "asf")) {
            return FILE_TYPE_VIDEO;
        } else if (isOneOf(ext, "ppt", "pptx", "pps", "ppsx", "dps")) {
            return FILE_TYPE_PPT;
        } else if (isOneOf(ext, "doc", "docx", "rtf", "wps", "dot", "dotx")) {
            return FILE_TYPE_WORD;
        } else if (isOneOf(ext, "xls", "xlsx", "xlt", "xltx", "et")) {
            return FILE_TYPE_EXCEL;
        } else if (ext.equals("pdf")) {
            return FILE_TYPE_PDF;
        } else if (isOneOf(ext, "mp3", "wav", "amr", "m4a", "aac", "ogg", "wma", "mid", "midi", "flac", "ape")) {
            return FILE_TYPE_AUDIO;
        } else if (isOneOf(ext, "htm", "html", "xhtml", "mht")) {
            return FILE_TYPE_HTML;
        } else if (ext.equals("apk")) {
            return FILE_TYPE_APK;
        }
        return FILE_TYPE_UNKNOWN;
    }

    /** Sets the file-type icon of a file name. */
    public static void setfileimg(ImageView view, String name) {
        if (view == null) {
            return;
        }
        view.setImageResource(getFileIcon(getFileType(name), false));
    }

    /** Sets the "downloaded" file-type icon of a file name. */
    public static void setfileimgfinish(ImageView view, String name) {
        if (view == null) {
            return;
        }
        view.setImageResource(getFileIcon(getFileType(name), true));
    }

    private static int getFileIcon(int type, boolean done) {
        switch (type) {
            case FILE_TYPE_IMAGE:
                return done ? R.drawable.file_type_image_done : R.drawable.file_type_image;
            case FILE_TYPE_TEXT:
                return done ? R.drawable.file_type_text_done : R.drawable.file_type_text;
            case FILE_TYPE_VIDEO:
                return done ? R.drawable.file_type_video_done : R.drawable.file_type_video;
            case FILE_TYPE_PPT:
                return done ? R.drawable.file_type_ppt_done : R.drawable.file_type_ppt;
            case FILE_TYPE_WORD:
                return done ? R.drawable.file_type_word_done : R.drawable.file_type_word;
            case FILE_TYPE_EXCEL:
                return done ? R.drawable.file_type_excel_done : R.drawable.file_type_excel;
            case FILE_TYPE_PDF:
                return done ? R.drawable.file_type_pdf_done : R.drawable.file_type_pdf;
            case FILE_TYPE_AUDIO:
                return done ? R.drawable.file_type_audio_done : R.drawable.file_type_audio;
            case FILE_TYPE_HTML:
                return done ? R.drawable.file_type_html_done : R.drawable.file_type_html;
            case FILE_TYPE_APK:
                return done ? R.drawable.file_type_apk_done : R.drawable.file_type_apk;
            default:
                return done ? R.drawable.file_type_unknown_done : R.drawable.file_type_unknown;
        }
    }

    /**
     * An ACTION_VIEW intent for the file, chosen by its type, or null when the type is unknown.
     */
    public static Intent openfile(File file) {
        if (file == null) {
            return null;
        }
        switch (getFileType(file.getName())) {
            case FILE_TYPE_IMAGE:
                return getImageFileIntent(file);
            case FILE_TYPE_TEXT:
                return getTextFileIntent(file);
            case FILE_TYPE_VIDEO:
                return getVideoFileIntent(file);
            case FILE_TYPE_PPT:
                return getPPTFileIntent(file);
            case FILE_TYPE_WORD:
                return getWordFileIntent(file);
            case FILE_TYPE_EXCEL:
                return getExcelFileIntent(file);
            case FILE_TYPE_PDF:
                return getPdfFileIntent(file);
            case FILE_TYPE_AUDIO:
                return getAudioFileIntent(file);
            case FILE_TYPE_HTML:
                return getHtmlFileIntent(file);
            case FILE_TYPE_APK:
                return getApkFileIntent(file);
            default:
                return null;
        }
    }

    /** openfile for a file row of the local file browser; null without a path. */
    public static Intent openLocalfile(LocalDocumentItem item) {
        if (item == null || TextUtils.isEmpty(item.getmPath())) {
            return null;
        }
        return openfile(new File(item.getmPath()));
    }

    /** openfile for a row of the transfer list; null without a local path. */
    public static Intent openLocalfile(LoadItem item) {
        if (item == null || TextUtils.isEmpty(item.getmFilePath())) {
            return null;
        }
        return openfile(new File(item.getmFilePath()));
    }

    public static Intent getHtmlFileIntent(File file) {
        return getViewIntent(file, "text/html");
    }

    public static Intent getImageFileIntent(File file) {
        return getViewIntent(file, "image/*");
    }

    public static Intent getPdfFileIntent(File file) {
        return getViewIntent(file, "application/pdf");
    }

    public static Intent getTextFileIntent(File file) {
        return getViewIntent(file, "text/plain");
    }

    public static Intent getAudioFileIntent(File file) {
        Intent intent = getViewIntent(file, "audio/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("oneshot", 0);
        intent.putExtra("configchange", 0);
        return intent;
    }

    public static Intent getVideoFileIntent(File file) {
        Intent intent = getViewIntent(file, "video/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("oneshot", 0);
        intent.putExtra("configchange", 0);
        return intent;
    }

    public static Intent getWordFileIntent(File file) {
        return getViewIntent(file, "application/msword");
    }

    public static Intent getExcelFileIntent(File file) {
        return getViewIntent(file, "application/vnd.ms-excel");
    }

    public static Intent getPPTFileIntent(File file) {
        return getViewIntent(file, "application/vnd.ms-powerpoint");
    }

    public static Intent getApkFileIntent(File file) {
        return getViewIntent(file, "application/vnd.android.package-archive");
    }

    private static Intent getViewIntent(File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        return intent;
    }

    private static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).trim().toLowerCase(Locale.US);
    }

    private static boolean isOneOf(String ext, String... candidates) {
        for (String candidate : candidates) {
            if (candidate.equals(ext)) {
                return true;
            }
        }
        return false;
    }
}
