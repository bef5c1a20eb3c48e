package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks, which
 * cannot be had here), as the messaging stand-in gives it: work that has already finished, with
 * its result or its failure. A listener is called at once.
 */
public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
