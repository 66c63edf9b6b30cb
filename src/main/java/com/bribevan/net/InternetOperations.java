/*
 * Holds one process-wide HTTP client, target host and cookie-carrying context that this package's
 * request tasks borrow, so cookies set by the login reply are sent with later requests.
 * setHostInfo must run before any URL is built or any task is created, because every URL builder
 * reads mHost. getPartnerList and getOffLineMsg each start a GetNetJsonObject, parse the returned
 * text and pass the result to a GetInfoInterface callback. Static helpers track the server version
 * in shared preferences and check device connectivity.
 */
package com.bribevan.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.Handler;

import com.bribevan.dataparser.OffLineMsgParser;
import com.bribevan.dataparser.PartnerListParser;
import com.bribevan.utils.AppUtils;

import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class InternetOperations {

    /**
     * Created lazily by getInstance and cleared by destorynet. A later getInstance builds a fresh
     * client with an empty cookie store and no host.
     */
    private static InternetOperations getter;
    private final HttpClient mClient;
    private HttpHost mHost;
    private final HttpContext mHttpContext;
    private final CookieStore mCookieStore;
    public static final String PARTNER_LIST_PARAMS = "/Message/GetNameList.html?Simple=on";
    public static final String SEND_MESSAGE_PARAMS = "/Message/SendMessage.html";
    public static final String CLASSES = "classes";
    public static final String LOGIN_PARAMS = "/app/login.html?";

    public final HttpClient getClient() {
        return mClient;
    }

    public final HttpContext getMhttpcontext() {
        return mHttpContext;
    }


    public final HttpHost getmHost() {
        return mHost;
    }

    /**
     * The cookie store is attached to the shared context, so a request keeps the session only if
     * it passes mHttpContext to execute. Connect and socket timeouts are both 40000 ms, which is
     * 40 s.
     */
    private InternetOperations() {
        mClient = AndroidHttpClient.newInstance("BribeVan");
        mHttpContext = new BasicHttpContext();
        mCookieStore = new BasicCookieStore();
        mHttpContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);
        mClient.getParams().setParameter("http.connection.timeout", 40000);
        mClient.getParams().setParameter("http.socket.timeout", 40000);
        HttpConnectionParams.setSoTimeout(mClient.getParams(), 40000);
    }

    public void setHostInfo(String hostName, String port) {
        // Integer.valueOf throws NumberFormatException when port is not a decimal number: "8080"
        // gives 8080, while "abc" throws.
        this.mHost = new HttpHost(hostName, Integer.valueOf(port), "http");
    }

    public void getPartnerList(final GetInfoInterface getInter, String path, String params, final Handler mHandle)
    {
        final PartnerListParser parser  = new PartnerListParser();
        GetNetJsonObject getNet = createGeter(getInter,new SimepleOnNetGetEnd(){
            @Override
            public void getJsonStringEnd(String jString)
            {
                // A not-logged-in reply goes to the handler as message 1999, and the
                // GetInfoInterface callback is not called at all.
                if(AppUtils.isnologined(jString))
                {
                    if(mHandle!=null)
                    {
                        // not logged in
                        mHandle.sendEmptyMessage(1999);
                    }
                }
                else
                {
                    super.getJsonStringEnd(jString);
                    // Null text from a failed request reaches the callback as null. A non-200
                    // reply arrives as "discontent" and is passed to the parser.
                    if(jString==null)
                    {
                        getInter.onGetPartnerListEnd(null);
                    }
                    else
                    {
                        getInter.onGetPartnerListEnd(parser.parse(jString));
                    }
                }
            }
        });
        getNet.execute(createURLString(path,params));
    }

    public void getOffLineMsg(final GetInfoInterface getInter, String path, String params)
    {
        final OffLineMsgParser parser  = new OffLineMsgParser();
        GetNetJsonObject getNet = createGeter(getInter,new SimepleOnNetGetEnd(){
            @Override
            public void getJsonStringEnd(String jString)
            {
                super.getJsonStringEnd(jString);
                // Whatever text arrives, including null, goes straight to the parser.
                getInter.onGetOffLineMsgEnd(parser.parse(jString));
            }
        });
        getNet.execute("http://" + mHost.getHostName() + ":" + mHost.getPort() + "/" + path);
    }


    /**
     * A new task is needed for each request, because an AsyncTask instance can be executed only
     * once.
     */
    private GetNetJsonObject createGeter(final GetInfoInterface getInter, OnGetEnd onEnd) {


        GetNetJsonObject geter=new GetNetJsonObject(onEnd);
        return geter;
    }

    /**
     * Puts a slash before path and a question mark before params. The path must therefore not
     * start with a slash, and an empty params still leaves a trailing question mark.
     */
    public final String createURLString(String path,String params) {
        return "http://" + mHost.getHostName() + ":" + mHost.getPort() + "/" + path +"?"+params;
    }

    public final String createURLString(String path) {
        return "http://" + mHost.getHostName() + ":" + mHost.getPort() + "/" + path;
    }

    /**
     * Adds no slash after the port, so path must begin with one, as the *_PARAMS constants do.
     */
    public final String createURLStringex(String path) {
        return "http://" + mHost.getHostName() + ":" + mHost.getPort()  + path;
    }

    public interface OnGetEnd {
        public void getJsonStringEnd(String jString);
        public void getBitMapEnd(Bitmap bmap);
    }


    /**
     * Returns true and saves ver when it differs from the stored value. The first call ever
     * returns true, since nothing is stored yet. Two calls with the same ver give true and then
     * false, so only the first caller sees the change. A null ver throws NullPointerException.
     */
    public static boolean isNewVersion(String ver, Context context) {
        boolean flag = false;

        SharedPreferences sharedPre = context.getSharedPreferences(MainFuncInfoGet.VER_INFO, context.MODE_PRIVATE);
        String tmpString = sharedPre.getString(MainFuncInfoGet.VER_INFO_VERSION, null);
        flag = !ver.equals(tmpString);
        if (flag) {
            SharedPreferences.Editor e = sharedPre.edit();
            e.putString(MainFuncInfoGet.VER_INFO_VERSION, ver);
            e.commit();
        }
        return flag;
    }

    public static synchronized InternetOperations getInstance() {
        if (getter == null) {
            getter = new InternetOperations();
        }
        return getter;
    }

    /**
     * Shuts down the client's connections and forgets the instance, so the next instance needs
     * setHostInfo again.
     */
    public static void destorynet() {
        if (getter != null) {
            getter.getClient().getConnectionManager().shutdown();
            getter = null;
        }
    }

    /**
     * @param context
     * @return true 有网络连接， false无网络连接
     */
    public static boolean checkNetWorkState(Context context) {
        // A single network in the CONNECTED state is enough. A missing manager or a null list
        // yields false.
        boolean stateCode = false;
        // 得到联网管理器
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            // 判断网络是否连接
            NetworkInfo[] networkinfos = manager.getAllNetworkInfo();
            if (networkinfos != null) {
                for (NetworkInfo tmp : networkinfos) {
                    if (tmp.getState() == NetworkInfo.State.CONNECTED) {
                        stateCode = true;
                        break;
                    }
                }
            }
        }
        return stateCode;
    }


    public CookieStore getmCookieStore() {
        return mCookieStore;
    }
}
