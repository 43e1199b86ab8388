/*
 * Read-only version-check result from the server: version string, message text and download path,
 * filled by Gson.
 */
package com.belmedor.busassistant.info;

/**
 * 版本更新信息(Gson)
 */
public class UpdateInfo {
    private String version;
    private String message;
    private String path;

    public String getVersion() { return version; }
    public String getMessage() { return message; }
    public String getPath() { return path; }
}
