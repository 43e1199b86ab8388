// Stand-in for afinal's FinalHttp: HTTP over HttpURLConnection on a background thread, callbacks on the main Looper.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FinalHttp {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private int timeout = 10 * 1000;
    private HttpClient httpClient;

    /** The Apache client that callers register schemes on; requests themselves go through HttpURLConnection. */
    public HttpClient getHttpClient() {
        // Schemes, parameters or cookies set on this client have no effect on requests in this
        // stub, unlike afinal, where every request is executed through this client.
        if (httpClient == null) httpClient = new DefaultHttpClient();
        return httpClient;
    }

    public void configTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** Sent with every later request; a second value for the same name replaces the first. */
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void get(String url, AjaxParams params, AjaxCallBack<? extends Object> callBack) {
        String query = params == null ? "" : params.getParamString();
        if (query.length() > 0) url += (url.contains("?") ? "&" : "?") + query;
        send(url, null, null, callBack);
    }

    public void post(String url, AjaxParams params, AjaxCallBack<? extends Object> callBack) {
        send(url, params == null ? new AjaxParams() : params, null, callBack);
    }

    /** Saves the body to target, reporting onLoading as it goes; onSuccess gets the file. */
    public void download(String url, String target, AjaxCallBack<File> callBack) {
        send(url, null, new File(target), callBack);
    }

    @SuppressWarnings("unchecked")
    private void send(final String url, final AjaxParams body, final File target, AjaxCallBack<? extends Object> cb) {
        final AjaxCallBack<Object> callBack = (AjaxCallBack<Object>) cb;
        final Map<String, String> sent = new LinkedHashMap<String, String>(headers);
        final int time = timeout;
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            public void run() {
                callBack.onStart();
            }
        });
        POOL.execute(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(time);
                    conn.setReadTimeout(time);
                    for (Map.Entry<String, String> h : sent.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
                    if (body != null) {
                        conn.setRequestMethod("POST");
                        body.writeBody(conn);
                    }
                    final int code = conn.getResponseCode();
                    if (code >= 300) {
                        String msg = code + " " + conn.getResponseMessage();
                        fail(main, callBack, new IOException(msg), code, msg);
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    final long total = conn.getContentLength();
                    OutputStream out = target == null ? new ByteArrayOutputStream() : open(target);
                    byte[] buf = new byte[8192];
                    long done = 0, last = 0;
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        if (target != null && total > 0 && (now - last > 200 || done == total)) {
                            last = now;
                            final long current = done;
                            main.post(new Runnable() {
                                public void run() {
                                    callBack.onLoading(total, current);
                                }
                            });
                        }
                    }
                    in.close();
                    out.close();
                    final Object result = target != null ? target : ((ByteArrayOutputStream) out).toString(charset(conn.getContentType()));
                    main.post(new Runnable() {
                        public void run() {
                            callBack.onSuccess(result);
                        }
                    });
                } catch (Throwable t) {
                    fail(main, callBack, t, 0, t.getMessage() == null ? t.toString() : t.getMessage());
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        });
    }

    private static OutputStream open(File target) throws IOException {
        File dir = target.getParentFile();
        if (dir != null) dir.mkdirs();
        return new FileOutputStream(target);
    }

    private static String charset(String contentType) {
        int i = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
        return i < 0 ? "UTF-8" : contentType.substring(i + 8).split(";")[0].trim().replace("\"", "");
    }

    private static void fail(Handler main, final AjaxCallBack<Object> callBack, final Throwable t, final int code, final String msg) {
        main.post(new Runnable() {
            public void run() {
                callBack.onFailure(t, code, msg);
            }
        });
    }
}
