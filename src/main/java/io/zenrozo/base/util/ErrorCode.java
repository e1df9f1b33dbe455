/*
 * Holds one parsed API reply: its code, message and typed data.
 */
package io.zenrozo.base.util;

/**
 * 接口返回：{"code":0,"message":"...","data":...}，code 0 为成功。
 * 未能解析的返回保持 code -1，不算成功。
 */
public class ErrorCode<T> {
    /**
     * Starts at -1, so a reply that never sets the code fails every check against 0.
     */
    public int code = -1;
    public String message;
    public T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
