package com.beldavel.LLActivity.util;

import android.os.Handler;
import android.os.Looper;

import com.beldavel.LLActivity.ILLLibSetCallback;

/**
 * Forwards the library's events to the game's callback. Without a callback nothing happens.
 */
public class BeldaVelCallbackProxy
{
    public enum HandlerMode {
        /** The callback is called on the thread that set it, where that thread has a Looper. */
        SaveThread
    }

    private ILLLibSetCallback callback;
    private Handler handler;

    public void setCallback(ILLLibSetCallback callback, HandlerMode mode) {
        this.callback = callback;
        Looper looper = Looper.myLooper();
        this.handler = (mode == HandlerMode.SaveThread && looper != null) ? new Handler(looper) : null;
    }

    public void OnCallback() {
        final ILLLibSetCallback target = callback;
        if (target == null) return;
        post(new Runnable() {
            @Override
            public void run() {
                target.OnCallback();
            }
        });
    }

    public void OnCallback(final boolean value) {
        final ILLLibSetCallback target = callback;
        if (target == null) return;
        post(new Runnable() {
            @Override
            public void run() {
                target.OnCallback(value);
            }
        });
    }

    private void post(Runnable runnable) {
        if (handler == null) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
