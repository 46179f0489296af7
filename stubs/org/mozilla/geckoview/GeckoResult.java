package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for GeckoView's GeckoResult (not served by any registry here): only the members this
 * project calls. A value (or an exception) that arrives later. Listeners run on the result's Handler
 * when it has one (see withHandler), otherwise on the thread that completes it.
 */
public class GeckoResult<T> {

    public interface OnValueListener<T, U> {
        GeckoResult<U> onValue(T value) throws Throwable;
    }

    public interface OnExceptionListener<V> {
        GeckoResult<V> onException(Throwable exception) throws Throwable;
    }

    /** This stand-in's own completion hook. */
    interface Listener<T> {
        void onDone(T value, Throwable error);
    }

    private final Handler handler;
    private boolean done;
    private T value;
    private Throwable error;
    private List<Listener<T>> listeners = new ArrayList<>();

    GeckoResult() {
        this(null);
    }

    private GeckoResult(Handler handler) {
        this.handler = handler;
    }

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    /** The same outcome, with the listeners of what follows run on that Handler. */
    public GeckoResult<T> withHandler(Handler handler) {
        final GeckoResult<T> result = new GeckoResult<>(handler);
        listen(result::finish);
        return result;
    }

    /**
     * Runs onValue with the value, or onException with the exception (passed on when it is null);
     * the returned result completes with what the listener's own result gives (null for none), or
     * with the exception the listener threw.
     */
    public <U> GeckoResult<U> then(final OnValueListener<T, U> onValue, final OnExceptionListener<U> onException) {
        final GeckoResult<U> next = new GeckoResult<>(handler);
        listen(new Listener<T>() {
            @Override
            public void onDone(T v, Throwable e) {
                GeckoResult<U> produced;
                try {
                    if (e == null)
                        produced = onValue != null ? onValue.onValue(v) : null;
                    else if (onException != null)
                        produced = onException.onException(e);
                    else {
                        next.finish(null, e);
                        return;
                    }
                } catch (Throwable t) {
                    next.finish(null, t);
                    return;
                }
                if (produced == null)
                    next.finish(null, null);
                else
                    produced.listen(next::finish);
            }
        });
        return next;
    }

    void complete(T v) {
        finish(v, null);
    }

    void completeExceptionally(Throwable e) {
        finish(null, e);
    }

    void listen(Listener<T> listener) {
        synchronized (this) {
            if (!done) {
                listeners.add(listener);
                return;
            }
        }
        dispatch(listener);
    }

    private void finish(T v, Throwable e) {
        List<Listener<T>> waiting;
        synchronized (this) {
            if (done)
                return;
            done = true;
            value = v;
            error = e;
            waiting = listeners;
            listeners = null;
        }
        for (Listener<T> l : waiting)
            dispatch(l);
    }

    private void dispatch(final Listener<T> listener) {
        final T v;
        final Throwable e;
        synchronized (this) {
            v = value;
            e = error;
        }
        if (handler == null || handler.getLooper() == Looper.myLooper())
            listener.onDone(v, e);
        else
            handler.post(() -> listener.onDone(v, e));
    }
}
