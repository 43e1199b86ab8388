/*
 * Process-wide HTTP helper built on afinal's FinalHttp. GET and POST first report onStart, then
 * may answer from a one-hour ACache entry, then send through one lazily created FinalHttp that
 * carries a token, User-Agent and selected-city header. HTTPS URLs get a scheme registered on the
 * underlying Apache client before sending. For the gateway prefix, that scheme uses a PKCS12
 * client key store loaded from a raw resource. Results reach the caller through ResultCallBack,
 * and a POST to the bus-waiting endpoint is AES-decrypted first. It also downloads an update APK
 * to external storage.
 */
package com.belmedor.busassistant.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.belmedor.busassistant.AppContext;
import com.belmedor.busassistant.R;


import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Http请求
 */

public class HttpUtils {

    private static final String KEY_STORE_TYPE_P12 = "PKCS12";
    private static final String KEY_STORE_TYPE_P12_ZZ = "PKCS12";
    /**
     * Reassigned each time newSchemeZhengzhou runs; read nowhere else.
     */
    private static KeyStore KEY_STORE_ZZ;
    private static final int HTTPS_PORT = 443;
    private static final String SCHEME_HTTPS = "https";
    /**
     * Reassigned each time newScheme runs; read nowhere else.
     */
    private static KeyStore keyStore;
    private static final String KEY_STORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";
    private static final String KEY_STORE_PASSWORD_ZZ = "KEYSTORE_PASSWORD_ZZ_PLACEHOLDER";//郑州证书密码

    private ACache aCache;
    private Context context;
    private static HttpUtils httpUtils;

    /**
     * One FinalHttp is shared by every request, so timeout and header settings apply to the same
     * client object.
     */
    private FinalHttp finalHttp;
    /**
     * 30 * 1000 = 30000 ms, passed to configTimeout before each GET and POST.
     */
    final int TIMEOUT=30 * 1000;
    private HttpUtils(Context context) {
        aCache = ACache.get(context);
        this.context = context;
    }

    /**
     * The first caller's application context is kept, so the singleton never holds an Activity;
     * contexts from later calls are ignored.
     */
    public static HttpUtils getSington(Context context) {
        if (httpUtils == null) {
            httpUtils = new HttpUtils(context.getApplicationContext());
        }

        return httpUtils;
    }

    public void post(String url, AjaxParams ajaxParams, ResultCallBack resultCallBack) {
        AppContext.printLog("接口地址:"+url);
        post(url, ajaxParams, false, resultCallBack);
    }

    public void post(final String url, final AjaxParams params, final boolean isCache, final ResultCallBack resultCallBack) {
        // onStart fires before any early return, so callers get it even on a cache hit or when
        // offline.
        resultCallBack.onStart();

        if (isCache) {
            //首先获取缓存数据
            String str = aCache.getAsString(getLabel(url, params, "post"));
            // Only a non-empty cached string short-circuits the network; a missing or empty entry
            // falls through to a real request.
            if (!TextUtils.isEmpty(str)) {
                resultCallBack.onSuccess(str);
                return;

            }
        }
        // POST alone checks connectivity and reports failure with errorNo 0 when there is no
        // network; GET does not check.
        if (!isNetworkConnected(context)){
            resultCallBack.onFailure(new Exception("无网络连接"), 0, "无网络连接");
            return;
        }
        if (finalHttp==null)
            finalHttp = new FinalHttp();
        if (url.startsWith(SCHEME_HTTPS)) {
            // Runs on every HTTPS request and registers the https scheme again, replacing any
            // earlier registration.
            initHttpClient(url, finalHttp.getHttpClient());
        }
        finalHttp.configTimeout(TIMEOUT);
        String token = convertToken();
        // The city number is read from CollectRms on each request, so a city change takes effect
        // on the next call.
        String cityNo =new CollectRms(context).getSelectCity().getCityNo();
        finalHttp.addHeader("token", token);
        finalHttp.addHeader("User-Agent", "BusXing/Android");
        finalHttp.addHeader("cityNo", cityNo);

        // token不写入日志
        AppContext.printLog("header信息:\n"
                +"================"+"\n"
                +"token:"+"\n"
                +"******"+"\n"

                +"User-Agent:"+"\n"
                +"BusXing/Android"+"\n"

                +"cityNo:"+"\n"
                +cityNo+"\n"
                +"================");
        finalHttp.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object o) {
                // A null body becomes "", so the toString calls below never see null.
                if (o==null){
                    o = "";
                }
                super.onSuccess(o);
                // Decryption applies only when the URL equals the bus-waiting endpoint and that
                // endpoint is configured with the gateway prefix. If decryption throws, o stays as
                // received.
                boolean isZhengzhouWaiting = ServerURL.url_getBusWaiting.equals(url) && ServerURL.url_getBusWaiting.startsWith("https://gateway.example");
                if (isZhengzhouWaiting && !TextUtils.isEmpty(o.toString().trim())){
                    try {
                        o = AESOperator.getInstance().decrypt(o.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                AppContext.printLog("接口地址:"+url+"\n"
                        +"报文:"+o+"\n"
                        +" 城市编号:"+new CollectRms(context).getSelectCity().getCityNo());
                // The caller is notified before caching. Empty bodies and a bare "[]" are never
                // cached, so those are fetched again next time.
                resultCallBack.onSuccess(o);
                if (isCache && !TextUtils.isEmpty(o.toString()) && !o.toString().trim().equals("[]")) {
                    //放入缓存中，缓存有效期默认一个小时
                    aCache.put(getLabel(url, params, "post"), o.toString(), 60 * 60);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                resultCallBack.onFailure(t, errorNo, strMsg);
            }
        });
    }

    public void get(String url, AjaxParams ajaxParams, ResultCallBack resultCallBack) {
        get(url, ajaxParams, false, resultCallBack);
    }

    public void get(String url, boolean isCache, ResultCallBack resultCallBack) {
        get(url, null, isCache, resultCallBack);
    }

    public void get(String url, ResultCallBack resultCallBack) {
        get(url, null, false, resultCallBack);
    }

    /**
     * Unlike POST, GET does no connectivity check, no decryption and no response logging.
     */
    public void get(final String url, final AjaxParams params, final boolean isCache, final ResultCallBack resultCallBack) {
        resultCallBack.onStart();

        if (isCache) {
            //首先获取缓存数据
            String str = aCache.getAsString(getLabel(url, params, "get"));
            if (!TextUtils.isEmpty(str)) {
                resultCallBack.onSuccess(str);
                return;
            }
        }
        if (finalHttp==null){
            finalHttp = new FinalHttp();
        }
        if (url.startsWith(SCHEME_HTTPS)) {
            initHttpClient(url, finalHttp.getHttpClient());
        }
        finalHttp.configTimeout(TIMEOUT);
        String token = convertToken();
        finalHttp.addHeader("token", token);
        finalHttp.addHeader("User-Agent", "BusXing/Android");
        finalHttp.addHeader("cityNo", new CollectRms(context).getSelectCity().getCityNo());

        finalHttp.get(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object o) {
                if (o==null){
                    o = "";
                }
                super.onSuccess(o);
                resultCallBack.onSuccess(o);
                if (isCache && !TextUtils.isEmpty(o.toString()) && !o.toString().trim().equals("[]")) {
                    //放入缓存中，缓存有效期默认一个小时
                    aCache.put(getLabel(url, params, "get"), o.toString(), 60 * 60);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                resultCallBack.onFailure(t, errorNo, strMsg);
            }
        });
    }

    /**
     * Saves to a fixed file name in external storage, overwriting any earlier download. Only URLs
     * with the API prefix get a token header, and no HTTPS scheme or timeout is set here.
     */
    public void downLoadApk(String url,AjaxCallBack<File> callBack){
        if (finalHttp==null)
            finalHttp = new FinalHttp();
        if (url.startsWith("http://api.example:15873")){
            finalHttp.addHeader("token",convertToken());

        }
        finalHttp.download(url,Environment.getExternalStorageDirectory()+"/tmbus_updata.apk", callBack);
    }

    /**
     * Cache key is url + params.toString() + method + city number. For example, url "u", null
     * params, "get" and city "41" give "uget41". Including the city keeps one city's cached data
     * from answering for another.
     */
    private String getLabel(String url, AjaxParams params, String method) {
        StringBuffer sb = new StringBuffer();
        sb.append(url);
        if (params != null) {
            sb.append(params.toString());
        }
        sb.append(method);
        sb.append(new CollectRms(context).getSelectCity().getCityNo());
        return sb.toString();
    }
    /**
     * 是否网络可用
     */
    public boolean isNetworkConnected(Context context) {
        // A null context or no active network yields false; otherwise the result is the active
        // network's isAvailable().
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }


    public interface ResultCallBack {
        void onStart();
        void onSuccess(Object o);
        void onFailure(Throwable t, int errorNo, String strMsg);
    }

    /**
     * If makeToken throws, the empty string is returned and sent as the token header.
     */
    public static String convertToken() {
        String token = "";
        try {
            token = AESOperator.makeToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }

    private void initHttpClient(String url, HttpClient client) {
        //为http协议注册特定的端口，默认端口为80
        client.getConnectionManager().getSchemeRegistry().register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        //为https协议注册特定端口，默认端口为443
        if (url.startsWith("http://api.example:15873")) {
            // newScheme and newSchemeZhengzhou build an SSLSocketFactory from a PKCS12 key store;
            // other URLs fall back to the default SSL factory on port 443.
            client.getConnectionManager().getSchemeRegistry().register(newScheme());
        }else if (url.startsWith("https://gateway.example")){//判断证书端证书
            client.getConnectionManager().getSchemeRegistry().register(newSchemeZhengzhou());
        }else{
            client.getConnectionManager().getSchemeRegistry().register(new Scheme(SCHEME_HTTPS, SSLSocketFactory.getSocketFactory(), HTTPS_PORT));
        }

    }

    private Scheme newScheme() {
        Scheme scheme = null;
        try {
            keyStore = KeyStore.getInstance(KEY_STORE_TYPE_P12);
            InputStream ksIn = context.getResources().openRawResource(R.raw.map);
            try {
                // A load failure is swallowed here, so the factory is then built from whatever
                // state the key store was left in.
                keyStore.load(ksIn, KEY_STORE_PASSWORD.toCharArray());
            } catch (Exception e) {
            } finally {
                try {
                    ksIn.close();
                } catch (Exception ignore) {
                }
            }
            final SSLSocketFactory socketFactory = new SSLSocketFactory(keyStore, KEY_STORE_PASSWORD);
            scheme = new Scheme(SCHEME_HTTPS, socketFactory, HTTPS_PORT);
        } catch (Exception e) {
            // Any exception while building the scheme is rethrown as AssertionError. That is an
            // Error, so it passes through callers that catch only Exception.
            throw new AssertionError(e);
        }
        return scheme;
    }

    private Scheme newSchemeZhengzhou() {
        Scheme scheme = null;
        try {
            KEY_STORE_ZZ = KeyStore.getInstance(KEY_STORE_TYPE_P12_ZZ);
            InputStream ksIn = context.getResources().openRawResource(R.raw.client);
            try {
                KEY_STORE_ZZ.load(ksIn, KEY_STORE_PASSWORD_ZZ.toCharArray());
            } catch (Exception e) {
            } finally {
                try {
                    ksIn.close();
                } catch (Exception ignore) {
                }
            }
            final SSLSocketFactory socketFactory = new SSLSocketFactory(KEY_STORE_ZZ, KEY_STORE_PASSWORD_ZZ);
            scheme = new Scheme(SCHEME_HTTPS, socketFactory, HTTPS_PORT);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return scheme;
    }
}
