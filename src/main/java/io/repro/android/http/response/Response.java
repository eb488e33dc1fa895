/*
 * Pairs an HTTP status code with raw body bytes, set once and read back through getters.
 */
package io.repro.android.http.response;

public class Response {

    private int mStatus;
    private byte[] mResponseBody;

    public Response(final int status, final byte[] body) {
        mStatus = status;
        mResponseBody = body;
    }


    public int getStatus() {
        return mStatus;
    }


    /**
     * Returns the array passed to the constructor, not a copy.
     */
    public byte[] getResponseBody() {
        return  mResponseBody;
    }

}
