/*
 * Request subclass that keeps a body and five optional callbacks. build takes the builder from the
 * superclass and attaches the callbacks to it.
 */
package app.request;

import Mc.RequestBody;

import j3.Request;

import kotlin.jvm.functions.Function1;

public final class RequestConfig extends Request {
    private final HttpClient httpClient;
    private final RequestBody requestBody;
    private Function1 onSuccess;
    private Function1 onError;
    private Function1 onCancel;
    private Function1 onProgress;
    private Function1 onComplete;

    /**
     * The client is also kept here because createBuilder needs it together with the body.
     */
    public RequestConfig(HttpClient httpClient, String endpoint, RequestBody requestBody) {
        super(httpClient, endpoint);
        this.httpClient = httpClient;
        this.requestBody = requestBody;
    }

    public final void setOnSuccess(Function1 callback) {
        this.onSuccess = callback;
    }

    public final void setOnError(Function1 callback) {
        this.onError = callback;
    }

    public final void setOnCancel(Function1 callback) {
        this.onCancel = callback;
    }

    public final void setOnProgress(Function1 callback) {
        this.onProgress = callback;
    }

    public final void setOnComplete(Function1 callback) {
        this.onComplete = callback;
    }

    @Override
    protected HttpClient.Builder createBuilder() {
        return new HttpClient.Builder(this.httpClient, this.requestBody);
    }

    /**
     * The callbacks are read at build time, so the setters must be called before build. Null
     * callbacks are passed to the builder as they are.
     */
    @Override
    public HttpClient.Builder build() {
        HttpClient.Builder builder = super.build();
        builder.onSuccess(this.onSuccess);
        builder.onError(this.onError);
        builder.onCancel(this.onCancel);
        builder.onProgress(this.onProgress);
        builder.onComplete(this.onComplete);
        return builder;
    }
}
