/*
 * Shows the login screen. It restores the saved username, password and server name from the
 * "login_info" preferences, lets the user pick a server from a spinner filled from the database,
 * and queues a login request as a network task. onCreate calls checkLogin before init, so a
 * previous successful login (LoginFlag true) starts an automatic login with the stored credentials
 * as soon as the screen opens. login clears LoginFlag before each attempt, LoginHandler sets it
 * back to true only on success, and onPause saves the typed fields only while it is false. On
 * success the handler opens MainFuncsActivity for a result, and coming back from it finishes this
 * screen.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.db.DBHelper;
import com.bribevan.entity.Function;
import com.bribevan.entity.ServerInfo;
import com.bribevan.init.AppInit;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.LoginNetTask;
import com.bribevan.utils.MailPersonManageer;
import com.bribevan.utils.NetTaskManager;
import com.bribevan.utils.NetUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends Activity {
    /**
     * Message codes read from msg.what in LoginHandler; EVENT_LOGIN_SUCCESS is also handed to
     * LoginNetTask in login as the event it reports.
     */
    public static final int EVENT_LOGIN_SUCCESS = 100;

    public static final int EVENT_LOGIN_FAIL = 101;
    public static final int EVENT_LOW_VAR= 102;
    public static final String SERVER = "server";

    public static final String USER_NAME = "user_name";

    public static final String PASS_WORD = "password";

    /**
     * Name of the private SharedPreferences file that every method here reads or writes for login
     * state.
     */
    public static final String LOGIN_INFO = "login_info";

    /**
     * Boolean set to true only by LoginHandler after a successful login and reset to false at the
     * start of each login; checkLogin uses it to decide on automatic login and onPause uses it to
     * decide whether to save the typed fields.
     */
    public static final String LOGIN_FLAG = "LoginFlag";

    /**
     * Stores the ServerInfo name, not its address; the name is looked up through DBHelper to
     * rebuild the address and port.
     */
    public static final String SERVER_NAME = "ServerName";

    /**
     * Intent extra keys for MainFuncsActivity: FUNCS carries the function list from the login
     * result, HINT carries the hint array.
     */
    public static final String FUNCS = "funcs";

    public static final String HINT = "HINT";

    /**
     * Relative path handed to createURLString together with the url-encoded id and pass query.
     */
    public static final String LOGIN_PATH = "app/login.html";

    private static final String TAG = "LoginActivity";

    /**
     * Request code for MainFuncsActivity; onActivityResult finishes this activity when a result
     * with this code arrives.
     */
    private static final int MAIN_FUNCS_PAGE = 11111;

    /**
     * Passed unchanged to MainFuncsActivity under the HINT extra when login succeeds.
     */
    public int[] hint;
    int wHint = 0;
    int tHint = 0;

    private ActionBar mActionBar;
    /**
     * Time of the last back press, used by onKeyDown for press-twice-to-exit; starting at 0 makes
     * the first press always show the prompt.
     */
    private long exitTime = 0;

    private Dialog waitDialog;

    private Spinner serverSpinner;

    private ArrayAdapter<ServerInfo> sAdapter;

    /**
     * Name of the server to preselect in the spinner, refreshed from preferences in checkLogin and
     * onResume.
     */
    private String servicename = "";

    /**
     * Created while the activity object is constructed on the main thread, so the network task's
     * messages are handled on the UI thread; the weak reference inside keeps the pending messages
     * from holding the activity alive.
     */
    private LoginHandler mLoginHandler = new LoginHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.addActivity(this);
        Log.i(TAG, "On Create");
        setContentView(R.layout.login_activity);
        mActionBar = getActionBar();
        AppUtils.setDefaultActionBar(this,mActionBar);
        mActionBar.getCustomView().findViewById(R.id.backIcon).setVisibility(View.GONE);
        AppUtils.setTitle(mActionBar, getResources().getString(R.string.login));
        this.waitDialog = AppUtils.createLoadingDialog(this);
        // Not cancellable, so the user waits until LoginHandler hides it on success or failure.
        waitDialog.setCancelable(false);
        serverSpinner = (Spinner) this.findViewById(R.id.serverSpinner);
        AppUtils.setdata(LoginActivity.this);
        NetUtil.getInstance();
        TextView serverSettings = (TextView) this.findViewById(R.id.serverSettings);
        serverSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // After returning from the server list, onResume rebuilds the spinner from the
                // database, so servers added there appear.
                Intent intent = new Intent(LoginActivity.this, ServerListActivity.class);
                startActivity(intent);
            }
        });
        // checkLogin runs before init, so an automatic login can already be queued before the
        // login button gets its listener.
        checkLogin();
        MailPersonManageer.clean();
        init();
    }

    /**
     * 检查用户是否已经登录过
     */
    private void checkLogin() {
        SharedPreferences sharedPre = getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
        boolean flag = sharedPre.getBoolean(LOGIN_FLAG, false);
        servicename = sharedPre.getString(SERVER_NAME, "");

        // Auto-login happens only when the last attempt succeeded; if the stored server name no
        // longer matches a database entry, sInfo is null and only the global username and password
        // are set, with no request sent.
        if(flag) {
            String name = sharedPre.getString(USER_NAME, "");
            String pass = sharedPre.getString(PASS_WORD, "");
            ServerInfo sInfo = (ServerInfo) DBHelper.getInstance(LoginActivity.this).getServerInfo(sharedPre.getString(SERVER_NAME, ""));
            if(sInfo != null) {
                servicename = sInfo.getName();

            }
            AppUtils.usernName = name;
            AppUtils.usernPassword = pass;
            if(sInfo != null) {
                login(sInfo.getAddress() + ":" + sInfo.getPort(),name, pass);
            }
        }
    }



    private void init() {
        // A result of 0 means success and -1 an unreachable SD card; on any non-zero result the
        // login button never gets a listener, so tapping it does nothing.
        int iRet = AppInit.initFileSystem();
        if (0 != iRet) {
            if (-1 == iRet) {
                AppUtils.showMessage(LoginActivity.this, "SD卡不能访问!");
            } else {
                AppUtils.showMessage(LoginActivity.this, "文件系统初始化失败");
            }
        } else {
            TextView login = (TextView) this.findViewById(R.id.login);
            SharedPreferences sharedPre = getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
            String sServer = sharedPre.getString(SERVER, "");
            if (sServer == null) {
                sServer = new String();
            }
            String sUsername = sharedPre.getString(USER_NAME, "");
            String spass = sharedPre.getString(PASS_WORD, "");

            if (sUsername == null) {
                sUsername = new String();
            }
            if(sUsername==null)
            {
                sUsername="";
            }
            if(spass==null)
            {
                spass="";
            }
            ((EditText) findViewById(R.id.usernameEdit)).setText(sUsername);
            EditText et = (EditText) findViewById(R.id.usernameEdit);
            // Puts the cursor after the restored username.
            et.setSelection(sUsername.length());
            ((EditText) findViewById(R.id.passwordEdit)).setText(spass);
            login.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EditText username = (EditText) findViewById(R.id.usernameEdit);
                    EditText password = (EditText) findViewById(R.id.passwordEdit);
                    ServerInfo sInfo = null;
                    // sAdapter is built in onResume, which runs before the user can tap, so it is
                    // set here; a count of 0 means no server exists in the database yet.
                    if(sAdapter.getCount() == 0) {
                        AppUtils.showMessage(LoginActivity.this, "请先添加服务器");
                        return;
                    }
                    if(serverSpinner.getSelectedItem() == null) {
                        AppUtils.showMessage(LoginActivity.this, "请先选择一个服务器");
                        return;
                    }
                    sInfo = sAdapter.getItem(serverSpinner.getSelectedItemPosition());
                    String usernameS = username.getText().toString();
                    String passwordS = password.getText().toString();

                    // Only the username is required; an empty password is passed through to login
                    // unchanged.
                    if (usernameS == null || usernameS.isEmpty()) {
                        AppUtils.showMessage(LoginActivity.this, "用户名为空");
                        return;
                    }
                    if (passwordS == null || passwordS.isEmpty()) {
                        // an empty password is allowed
                    }
                    // Saves the fields and server name before the request, so they are restored
                    // next time even if the login fails; LoginFlag is left to login and
                    // LoginHandler.
                    SharedPreferences sharedPre = LoginActivity.this.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
                    SharedPreferences.Editor e = sharedPre.edit();
                    e.putString(USER_NAME, usernameS);
                    e.putString(PASS_WORD, passwordS);
                    e.putString(SERVER_NAME, sInfo.getName());
                    e.commit();
                    AppUtils.usernName = usernameS;
                    AppUtils.usernPassword = passwordS;
                    login(sInfo.getAddress() + ":" + sInfo.getPort(),usernameS, passwordS);
                }
            });
        }

    }

    private List<ServerInfo> getServerList() {
        DBHelper dbHelper = DBHelper.getInstance(LoginActivity.this);
        return dbHelper.scanServer();
    }

    /**
     * 登录
     *
     * @param server
     * @param username
     * @param password
     */
    private void login(String server, String username, String password) {
        String[] ss = server.split(":");
        String hostAddress = ss[0];
        String port = ss[1];
        SharedPreferences sharedPre = getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sharedPre.edit();
        // Clearing the flag first means a failed or interrupted attempt leaves automatic login
        // off, and onPause keeps saving the typed fields while the request runs.
        e.putBoolean(LOGIN_FLAG, false);
        e.commit();
        // Host and port are set on the shared InternetOperations instance before the URL is built
        // below.
        InternetOperations.getInstance().setHostInfo(hostAddress, port);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // Credentials travel as form-encoded query parameters "id" and "pass", e.g. user "a b"
        // with password "x" become "id=a+b&pass=x".
        nvps.add(new BasicNameValuePair("id", username));
        nvps.add(new BasicNameValuePair("pass", password));
        AppUtils.setmUserid(username + hostAddress);

        String urlString = InternetOperations.getInstance()
                .createURLString(
                        LOGIN_PATH,
                        URLEncodedUtils.format(nvps, "UTF-8"));

        // Without a network the dialog is never shown and no task is queued, but LoginFlag has
        // already been cleared.
        if (InternetOperations.checkNetWorkState(this)) {
            waitDialog.show();
            // The task posts its outcome to mLoginHandler, which hides waitDialog and either opens
            // the main page or shows the error text.
            LoginNetTask netTask = new LoginNetTask(urlString,
                    mLoginHandler, this, EVENT_LOGIN_SUCCESS);
            NetTaskManager.getInstance().addDownloadTask(netTask);
        } else {
            AppUtils.showMessage(LoginActivity.this, "请检查网络连接");
        }

    }

    @Override
    protected void onDestroy() {
        AppUtils.removeActivity(this);
        super.onDestroy();
        // Dismissing the dialog here keeps its window from outliving the activity.
        waitDialog.dismiss();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void dofinish() {
        LoginActivity.this.finish();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code counts, so leaving MainFuncsActivity in any way also closes the login
        // screen.
        if(requestCode == MAIN_FUNCS_PAGE) {
            dofinish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.dissMissDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences sharedPre = getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
        boolean flag = sharedPre.getBoolean(LOGIN_FLAG, false);
        // After a successful login the stored values stay as the ones that logged in; otherwise
        // whatever is typed is saved so edits survive leaving the screen.
        if(!flag) {
            SharedPreferences.Editor e = sharedPre.edit();
            EditText username = (EditText) this.findViewById(R.id.usernameEdit);
            EditText password = (EditText) this.findViewById(R.id.passwordEdit);
            String usernameS = username.getText().toString();
            String passwordS = password.getText().toString();

            e.putString(USER_NAME, usernameS);
            e.putString(PASS_WORD, passwordS);

            ServerInfo sInfo = null;
            if(serverSpinner.getSelectedItem() != null) {
                sInfo = sAdapter.getItem(serverSpinner.getSelectedItemPosition());
            }
            // The server name is written only when the spinner has a selection, so the previously
            // stored name is kept otherwise.
            if(sInfo != null) {
                e.putString(SERVER_NAME, sInfo.getName());
            }
            e.commit();
        }

        MobclickAgent.onPause(this);
		/* JPush */
        JPushInterface.onPause(this);
    }




    @Override
    protected void onResume() {
        // Rebuilds the adapter from the database on every resume and restores the selection by
        // name; this runs before super.onResume.
        SharedPreferences sharedPre = getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
        servicename = sharedPre.getString(SERVER_NAME, "");
        String name = sharedPre.getString(USER_NAME, "");
        String pass = sharedPre.getString(PASS_WORD, "");
        ServerInfo sInfo = (ServerInfo) DBHelper.getInstance(LoginActivity.this).getServerInfo(sharedPre.getString(SERVER_NAME, ""));
        if(sInfo != null) {
            servicename = sInfo.getName();
        }
        AppUtils.usernName = name;
        AppUtils.usernPassword = pass;
        sAdapter = new ArrayAdapter<ServerInfo>(this, android.R.layout.simple_spinner_item, getServerList());
        serverSpinner.setAdapter(sAdapter);
        // The loop does not stop at the first match, so if two servers share a name the last one
        // ends up selected.
        if(servicename != null) {
            for (int i = 0; i < sAdapter.getCount(); i++) {
                if (sAdapter.getItem(i).getName().equals(servicename)) {
                    serverSpinner.setSelection(i);
                }
            }
        }
        super.onResume();
        MobclickAgent.onResume(this);
		/* JPush */
        JPushInterface.onResume(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A press more than 2000 ms after the previous one shows the prompt and records the
            // time, and a second press within 2000 ms calls AppUtils.exit; e.g. presses at T and
            // T+1500 exit, while T+2500 only prompts again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                AppUtils.showMessage(this, "再按一次退出程序");
                exitTime = System.currentTimeMillis();
            } else {
                AppUtils.exit();
            }
            // Returning true consumes the back key, so the default handling that would finish the
            // activity never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 同步一下cookie
     */
    public static void synCookies(Context context, String url) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        List<Cookie> cookies = InternetOperations.getInstance()
                .getmCookieStore().getCookies();
        for (int i = 0; i < cookies.size(); i++) {
            String cookieString = cookies.get(i).getName() + "="
                    + cookies.get(i).getValue().toString();

            cookieManager.setCookie(url, cookieString);
        }
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Handles results from LoginNetTask on the main thread; it holds the activity weakly and drops
     * messages once the activity has been collected.
     */
    static class LoginHandler extends Handler {
        WeakReference<LoginActivity> mActivity;

        LoginHandler(LoginActivity barChartActivity) {
            mActivity = new WeakReference<LoginActivity>(barChartActivity);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            final LoginActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // On success msg.obj is the list of Function entries; setting LoginFlag to true turns
            // on automatic login for the next launch.
            if (msg.what == EVENT_LOGIN_SUCCESS) {
            	/* 友盟统计 */
                MobclickAgent.onProfileSignIn(AppUtils.usernRecordid);
                List<Function> funcs = (List<Function>) msg.obj;
                SharedPreferences sharedPre = theActivity.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sharedPre.edit();
                e.putBoolean(LOGIN_FLAG, true);
                e.commit();
                AppUtils.isConnected = true;
                Intent intent = new Intent(theActivity, MainFuncsActivity.class);
                // The cast requires msg.obj to be an ArrayList of Parcelable Function objects, or
                // a ClassCastException is thrown here.
                intent.putParcelableArrayListExtra(FUNCS, (ArrayList<? extends Parcelable>) funcs);
                intent.putExtra(HINT, theActivity.hint);
                // hide keeps the dialog for reuse by later logins; it is dismissed only in
                // onDestroy.
                theActivity.waitDialog.hide();

                theActivity.startActivityForResult(intent, MAIN_FUNCS_PAGE);
            } else if (msg.what == EVENT_LOGIN_FAIL) {
                theActivity.waitDialog.hide();
                AppUtils.showMessage(theActivity, (String) msg.obj);
            }
            else if (msg.what == EVENT_LOW_VAR) {
                // This code only shows the message text and leaves waitDialog as it is.
                AppUtils.showMessage(theActivity, (String) msg.obj);
            }
        }
    }

}
