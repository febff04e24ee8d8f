package app.request;

import Mc.o_2;

import j3.p_2;
import j3.v_2;

import java.util.Iterator;
import java.util.List;

import java.util.Collections;
import kotlin.jvm.functions.Function1;

public abstract class RequestFactory {

    public static final void createRequest(
            v_2 requestManager, String endpoint, List headers, List interceptors,
            Function1 onSuccess, Function1 onError, Function1
            onCancel, Function1 onProgress, Function1 onComplete, o_2
            body
    ) {
        e_2 httpClient = (e_2) requestManager.h().d(e_2.class);
        RequestConfig httpRequest = new RequestConfig(httpClient, endpoint, body);
        Iterator headerIterator = headers.iterator();
        while (headerIterator.hasNext()) {
            j3.e_2 header = (j3.e_2) headerIterator.next();
            httpRequest.a(header.a(), header.b());
        }
        Iterator interceptorIterator = interceptors.iterator();
        while (interceptorIterator.hasNext()) {
            httpRequest.c((p_2) interceptorIterator.next());
        }
        httpRequest.setOnSuccess(onSuccess);
        httpRequest.setOnError(onError);
        httpRequest.setOnCancel(onCancel);
        httpRequest.setOnProgress(onProgress);
        httpRequest.setOnComplete(onComplete);
        requestManager.g(httpRequest);
    }


    // Each set bit of mask replaces the matching argument with its default.
    public static void createRequestWithDefaults(v_2 requestManager, String endpoint, List headers, List interceptors,
                                                 Function1 onSuccess, Function1 onError, Function1 onCancel, Function1 onProgress, Function1 onComplete, o_2 body, int mask, Object marker) {
        List headerList;
        List interceptorList;
        Function1 successHandler;
        Function1 errorHandler;
        Function1 cancelHandler;
        Function1 progressHandler;
        if ((mask & 2) != 0) {
            headerList = Collections.emptyList();
        } else {
            headerList = headers;
        }
        if ((mask & 4) != 0) {
            interceptorList = Collections.emptyList();
        } else {
            interceptorList = interceptors;
        }
        if ((mask & 8) != 0) {
            successHandler = null;
        } else {
            successHandler = onSuccess;
        }
        if ((mask & 16) != 0) {
            errorHandler = null;
        } else {
            errorHandler = onError;
        }
        if ((mask & 32) != 0) {
            cancelHandler = successHandler;
        } else {
            cancelHandler = onCancel;
        }
        if ((mask & 64) != 0) {
            progressHandler = errorHandler;
        } else {
            progressHandler = onProgress;
        }
        createRequest(
                requestManager,
                endpoint,
                headerList,
                interceptorList,
                successHandler,
                errorHandler,
                cancelHandler,
                progressHandler,
                (mask & 128) != 0 ? null : onComplete,
                body
        );
    }
}
