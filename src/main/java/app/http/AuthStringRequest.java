/*
 * Volley POST whose body is a multipart/form-data form built from the files held in an HttpMethod.
 * getBody writes one part per map entry, in insertion order. Each part has a boundary line, a
 * header naming the part and the file, the raw file bytes and a line break; the closing boundary
 * comes last. getBodyContentType announces the same boundary, so the server can split the parts.
 * The listener receives the reply as a string.
 */
package app.http;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * POST 请求，正文是 method 中文件的 multipart/form-data 表单。
 */
public class AuthStringRequest extends StringRequest {
    /**
     * Fixed for each request instance, so the content type and the body always use the same
     * marker.
     */
    private final String boundary = "----LRFormBoundary" + System.currentTimeMillis();
    private final HttpMethod method;

    public AuthStringRequest(HttpMethod method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        this.method = method;
    }

    /**
     * 每次返回新的可修改的 Map，子类可再加入头
     */
    @Override
    public Map<String, String> getHeaders() {
        // Adds no headers of its own.
        return new HashMap<>();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        // The whole form is built in memory, so each file costs its full size in heap.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, File> part : method.files.entrySet()) {
                String head = "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + part.getKey() + "\"; filename=\""
                        + part.getValue().getName() + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n";
                body.write(head.getBytes(StandardCharsets.UTF_8));
                // try-with-resources closes each file even when a read fails part-way through.
                try (InputStream in = new FileInputStream(part.getValue())) {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        body.write(buffer, 0, n);
                    }
                }
                body.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The closing boundary ends with "--"; with no files, the body is this line alone.
            body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // 文件读不出时请求以错误结束(Volley 交给 errorListener)
            throw new IllegalStateException(e);
        }
        return body.toByteArray();
    }
}
