package app.request;

import Mc.o_2;

import j3.t_2;

import kotlin.jvm.functions.Function1;

public final class RequestConfig extends t_2 {
    private final e_2 httpClient;
    private final o_2 requestBody;
    private Function1 onSuccess;
    private Function1 onError;
    private Function1 onCancel;
    private Function1 onProgress;
    private Function1 onComplete;

    public RequestConfig(e_2 httpClient, String endpoint, o_2 requestBody) {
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
    protected e_2.b_2 e() {
        return new e_2.b_2(this.httpClient, this.requestBody);
    }

    @Override
    public e_2.b_2 b() {
        e_2.b_2 builder = (e_2.b_2) super.b();
        builder.f0(this.onSuccess);
        builder.g0(this.onError);
        builder.h0(this.onCancel);
        builder.i0(this.onProgress);
        builder.j0(this.onComplete);
        return builder;
    }
}
