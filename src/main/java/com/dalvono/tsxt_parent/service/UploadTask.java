/*
 * Holds one upload job: an id, a local source path, a remote file name and a parameter map, all
 * set in the constructor and only read afterwards.
 */
package com.dalvono.tsxt_parent.service;

import java.util.HashMap;
import java.util.Map;

public class UploadTask {

    public static final int BABYONLINE = 0;
    private int id;//任务id
    private String srcFile;//原始文件的路径
    private String desFileName;//远端文件名称
    private Map<String, Object> params = new HashMap<>();

    public UploadTask(int id, String srcFile, String desFileName, Map<String, Object> params) {
        this.id = id;
        this.srcFile = srcFile;
        this.desFileName = desFileName;
        // Keeps the caller's own map, so later changes the caller makes show here, and a null
        // argument replaces the empty default map.
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public int getId() {
        return id;
    }

    public String getSrcFile() {
        return srcFile;
    }

    public String getDesFileName() {
        return desFileName;
    }
}
