package com.Renrivo.android.api.base.response;

/**
 * Envelope of an API answer: the payload in data and a success flag. An answer without a
 * "success" field counts as successful; the callers check data for null themselves.
 */
public class BaseResponse<T> {
    private boolean success = true;
    private T data;

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
