/*
 * Implements each RxJava Observer callback by only writing a debug log line under one tag;
 * subclasses can override just the callbacks they need.
 */
package com.meizu.flyme.dsextension.support.rx;

import android.util.Log;

import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

public class DefaultObserver<T> implements Observer<T> {
    private static final String TAG = "DefaultObserver";
    @Override
    public void onSubscribe(@NonNull Disposable d) {
        Log.d(TAG, "onSubscribe: d = [" + d + "]");
    }

    @Override
    public void onNext(@NonNull T t) {
        Log.d(TAG, "onNext: t = [" + t + "]");
    }

    /**
     * A stream error is only logged at debug level and goes nowhere else.
     */
    @Override
    public void onError(@NonNull Throwable e) {
        Log.d(TAG, "onError: e = [" + e + "]");
    }

    @Override
    public void onComplete() {
        Log.d(TAG, "onComplete");
    }
}
