package com.zenririx.android.zenririx.services;

/**
 * What a service posts when it finishes: OK, or the exception that stopped it. Both fields are
 * transient, so Gson-read subclasses (server bodies) never touch them.
 */
public class BaseResponse {

    private transient boolean mStatusOk;
    private transient Exception mException;

    public BaseResponse() {
    }

    public BaseResponse(Exception exception) {
        mException = exception;
    }

    public void setStatusOk() {
        mStatusOk = true;
    }

    public boolean isStatusOk() {
        return mStatusOk;
    }

    public Exception getException() {
        return mException;
    }

    /**
     * Whether a 401 from the server on this response's request logs the user out.
     */
    public boolean canLogoutUser() {
        return false;
    }
}
