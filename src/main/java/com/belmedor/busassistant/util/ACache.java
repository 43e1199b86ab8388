/*
 * Process-wide disk cache of strings with expiry. get creates one instance on the app cache
 * directory, and put writes an expiry time and the value into a per-key file. getAsString returns
 * the value until that time passes and deletes the file once it is expired or unreadable.
 */
package com.belmedor.busassistant.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 带有效期的磁盘字符串缓存(应用缓存目录/ACache, 每个键一个文件)
 */
public class ACache {
    private static ACache instance;
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static synchronized ACache get(Context context) {
        if (instance == null) {
            instance = new ACache(new File(context.getCacheDir(), "ACache"));
        }
        return instance;
    }

    private File file(String key) {
        // The file name is the key's hashCode plus its length, e.g. key "ab" becomes 3105_2.
        return new File(dir, String.valueOf(key.hashCode()) + "_" + key.length());
    }

    /** 内容首行为过期时间(毫秒) */
    public void put(String key, String value, int saveTimeSeconds) {
        // The 1000L makes the product a long, so long durations do not overflow int; e.g. 30 days
        // is 2,592,000 s, or 2,592,000,000 ms, above Integer.MAX_VALUE.
        String data = (System.currentTimeMillis() + saveTimeSeconds * 1000L) + "\n" + value;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file(key));
            out.write(data.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    /** 缺失或过期时返回 null */
    public String getAsString(String key) {
        File f = file(key);
        if (!f.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            byte[] buffer = new byte[(int) f.length()];
            int n = 0;
            // read may return fewer bytes than asked, so loop until the buffer is full or the
            // stream ends.
            while (n < buffer.length) {
                int r = in.read(buffer, n, buffer.length - n);
                if (r < 0) break;
                n += r;
            }
            String data = new String(buffer, 0, n, "UTF-8");
            int sep = data.indexOf('\n');
            // sep > 0 requires a non-empty expiry line; a malformed number throws and falls
            // through to deletion.
            if (sep > 0 && Long.parseLong(data.substring(0, sep)) > System.currentTimeMillis()) {
                return data.substring(sep + 1);
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        } finally {
            close(in);
        }
        // Reached when the entry is expired, malformed or failed to read; the file is removed so
        // the next call returns null at once.
        f.delete();
        return null;
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignore) {
            }
        }
    }
}
