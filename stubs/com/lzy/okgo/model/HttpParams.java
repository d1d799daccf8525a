// Stand-in for OkGo's com.lzy.okgo.model.HttpParams: the files of a multipart request.
package com.lzy.okgo.model;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

public class HttpParams {

    public final LinkedHashMap<String, List<File>> fileParamsMap = new LinkedHashMap<>();

    public void putFileParams(String key, List<File> files) {
        fileParamsMap.put(key, files);
    }
}
