// Stand-in for Google Play services tasks (Play services is not on these machines): a finished
// task, holding either its result or the exception it failed with.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception error;

    public Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public <X extends Throwable> T getResult(Class<X> kind) throws X {
        if (error != null) {
            if (kind.isInstance(error)) throw kind.cast(error);
            // Play services throws RuntimeExecutionException here instead.
            throw new IllegalStateException(error);
        }
        return result;
    }
}
