/*
 * Adapts callback-style operations to RxJava. An RCallAble starts its work through enqueue and
 * reports through an RCallBack, and callToObservable and callToSingle turn that into a stream that
 * emits one value and completes, or fails. RCallAbleSimply supplies a no-op cancel, and
 * RAsyncAbleSimply also rejects synchronous call, so an async-only operation implements just
 * enqueue. CallBack fixes the result type to IBridgeResult.
 */
package com.bytedance.transbridgefluimpl.util;

import android.util.Log;

import com.bytedance.transbridge.core.IBridgeResult;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.functions.Function;

@SuppressWarnings("all")
public final class Calls {

    private static final String TAG = "RxCalls";

    public interface RCallAble<T> {

        void enqueue(RCallBack<T> call);

        T call();

        void cancel();
    }

    public static abstract class RCallAbleSimply<T> implements RCallAble<T> {

        @Override
        public void cancel() {

        }
    }

    public static abstract class RAsyncAbleSimply<T> extends RCallAbleSimply<T> {

        @Override
        public T call() {
            throw new IllegalStateException("no support sync call");
        }
    }

    public static <T> Observable<T> callToObservable(final RCallAble<T> callAble) {
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(final ObservableEmitter<T> emitter) throws Exception {
                try {
                    callAble.enqueue(new RCallBack<T>() {
                        @Override
                        public void onResult(T result) {
                            emitter.onNext(result);
                            emitter.onComplete();
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // cancel runs only after an error has been emitted, not on success or
                            // on disposal.
                            emitter.onError(throwable);
                            callAble.cancel();
                        }
                    });
                } catch (Exception e) {
                    Log.d(TAG, "callToObservable Error " + e.getMessage());
                    e.printStackTrace();
                    // An exception thrown by enqueue itself is logged and forwarded as an error,
                    // unless the subscriber has already disposed.
                    if (!emitter.isDisposed()) emitter.onError(e);
                }
            }
        });

    }

    public static <T> Single<T> callToSingle(RCallAble<T> callAble) {
        // fromObservable takes the single value emitted by onResult, and an error from either path
        // fails the Single.
        return Single.fromObservable(callToObservable(callAble))
                .map(new Function<T, T>() {
                    @Override
                    public T apply(T t) throws Exception {
                        return t;
                    }
                });
    }

    public interface CallBack extends RCallBack<IBridgeResult> {
        @Override
        void onResult(IBridgeResult result);

        @Override
        void onError(Throwable throwable);
    }

    public interface RCallBack<T> {

        void onResult(T result);

        void onError(Throwable throwable);
    }

}
