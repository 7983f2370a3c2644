/*
 * Turns one OkHttp Call into a cold Observable that runs the call synchronously on the subscribing
 * thread. A CallDisposable tied to the call reaches the observer first. Each later signal is sent
 * only while that disposable is not disposed, so once disposed the observer hears nothing more.
 */
package com.meizu.flyme.dsextension.data.net;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Executes its call when subscribed, then emits the response and completes, or emits the
 * IOException; disposing cancels the call.
 */
public class ResponseObservable extends Observable<Response> {
    private final Call mCall;

    public ResponseObservable(Call call) {
        mCall = call;
    }

    @Override
    protected void subscribeActual(Observer<? super Response> observer) {
        CallDisposable disposable = new CallDisposable(mCall);
        observer.onSubscribe(disposable);
        // The observer may dispose inside onSubscribe, and then the call is never executed.
        if (disposable.isDisposed()) {
            return;
        }

        Response response;
        try {
            // execute blocks until the server answers. A dispose from another thread cancels the
            // call, which shows up here as an IOException that is then dropped.
            response = mCall.execute();
        } catch (IOException e) {
            if (!disposable.isDisposed()) {
                observer.onError(e);
            }
            return;
        }

        if (!disposable.isDisposed()) {
            observer.onNext(response);
        }
        if (!disposable.isDisposed()) {
            observer.onComplete();
        }
    }

    private static final class CallDisposable implements Disposable {
        private final Call mCall;
        /**
         * volatile because dispose may run on a different thread than the one executing the call.
         */
        private volatile boolean mDisposed;

        CallDisposable(Call call) {
            mCall = call;
        }

        @Override
        public void dispose() {
            mDisposed = true;
            mCall.cancel();
        }

        @Override
        public boolean isDisposed() {
            return mDisposed;
        }
    }
}
