package app.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一次表单提交要上传的文件，按部分名保存；由 AuthStringRequest 以 multipart/form-data 发出。
 */
public class HttpMethod {
    /**
     * LinkedHashMap keeps parts in the order they were added; adding a name again replaces its
     * file but keeps its place.
     */
    final Map<String, File> files = new LinkedHashMap<>();

    public void addFile(String name, File file) {
        files.put(name, file);
    }
}
