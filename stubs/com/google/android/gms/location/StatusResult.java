// Stand-in for play-services' pending result of a location call: the status is known at once and
// handed to the callback on the main looper, as the real service answers asynchronously.
package com.google.android.gms.location;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;

final class StatusResult extends PendingResult<Status> {

    private final Status mStatus;
    private boolean mCanceled;

    StatusResult(Status status) {
        mStatus = status;
    }

    @Override
    public Status await() {
        // This returns at once even on the main thread, where the real await throws
        // IllegalStateException.
        return mStatus;
    }

    @Override
    public Status await(long time, TimeUnit unit) {
        return mStatus;
    }

    @Override
    public void cancel() {
        mCanceled = true;
    }

    @Override
    public boolean isCanceled() {
        return mCanceled;
    }

    @Override
    public void setResultCallback(final ResultCallback<? super Status> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mCanceled) {
                    callback.onResult(mStatus);
                }
            }
        });
    }

    @Override
    public void setResultCallback(ResultCallback<? super Status> callback, long time, TimeUnit unit) {
        setResultCallback(callback);
    }
}
