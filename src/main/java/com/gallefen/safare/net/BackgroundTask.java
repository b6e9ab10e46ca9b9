package com.gallefen.safare.net;

import android.os.AsyncTask;

/**
 * Work done off the main thread for one parameter; its result reaches the callback on the main
 * thread unless the task was cancelled first.
 */
public abstract class BackgroundTask<P, R> extends AsyncTask<P, Void, R> {
    public interface Callback<R> {
        void onComplete(R result);
    }

    private final Callback<R> callback;

    protected BackgroundTask(Callback<R> callback) {
        this.callback = callback;
    }

    protected abstract R run(P param);

    @SafeVarargs
    @Override
    protected final R doInBackground(P... params) {
        // Only the first parameter is used; execute() with no parameters runs with null.
        return run(params.length > 0 ? params[0] : null);
    }

    @Override
    protected void onPostExecute(R result) {
        // The callback may be null, and is then skipped.
        if (!isCancelled() && callback != null) {
            callback.onComplete(result);
        }
    }
}
