/*
 * Builds an HTTP request from a manager's registered HttpClient, then adds headers, interceptors
 * and callbacks and sends it. createRequestWithDefaults first replaces arguments with empty lists
 * or null according to bits in an integer mask, then delegates to createRequest.
 */
package app.request;

import Mc.RequestBody;

import j3.Header;
import j3.Interceptor;
import j3.RequestManager;

import java.util.Iterator;
import java.util.List;

import java.util.Collections;
import kotlin.jvm.functions.Function1;

public abstract class RequestFactory {

    public static final void createRequest(
            RequestManager requestManager, String endpoint, List headers, List interceptors,
            Function1 onSuccess, Function1 onError, Function1
            onCancel, Function1 onProgress, Function1 onComplete, RequestBody
            body
    ) {
        // The client is looked up in the manager's registry by its class.
        HttpClient httpClient = requestManager.getRegistry().get(HttpClient.class);
        RequestConfig httpRequest = new RequestConfig(httpClient, endpoint, body);
        // Headers and then interceptors are added in list order, and send is called only after
        // every callback is set.
        Iterator headerIterator = headers.iterator();
        while (headerIterator.hasNext()) {
            Header header = (Header) headerIterator.next();
            httpRequest.addHeader(header.getName(), header.getValue());
        }
        Iterator interceptorIterator = interceptors.iterator();
        while (interceptorIterator.hasNext()) {
            httpRequest.addInterceptor((Interceptor) interceptorIterator.next());
        }
        httpRequest.setOnSuccess(onSuccess);
        httpRequest.setOnError(onError);
        httpRequest.setOnCancel(onCancel);
        httpRequest.setOnProgress(onProgress);
        httpRequest.setOnComplete(onComplete);
        requestManager.send(httpRequest);
    }


    // Each set bit of mask replaces the matching argument with its default.
    public static void createRequestWithDefaults(RequestManager requestManager, String endpoint, List headers, List interceptors,
                                                 Function1 onSuccess, Function1 onError, Function1 onCancel, Function1 onProgress, Function1 onComplete, RequestBody body, int mask, Object marker) {
        List headerList;
        List interceptorList;
        Function1 successHandler;
        Function1 errorHandler;
        Function1 cancelHandler;
        Function1 progressHandler;
        // For example, a mask of 6 sets bits 2 and 4, so the request goes out with no headers and
        // no interceptors. A mask of 8 drops onSuccess.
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
