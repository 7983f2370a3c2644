package com.meizu.flyme.dsextension.data.model;

/**
 * The server's envelope around an answer: its code, message and the value itself.
 */
public class BaseBean<T> {
    /**
     * Plain holder; value may be null, which OpenAccountManager treats as a failed answer.
     */
    private int code;
    private String message;
    private T value;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
