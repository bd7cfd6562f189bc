/*
 * Posts a MainThreadRunnable to the main looper, so the cache clear runs later on the main thread.
 * execute itself returns right after posting.
 */
package com.yandex.auth.sync.command;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.auth.util.ContextHolder;

public final class MainThreadCommand extends Command {

    /**
     * Package-private so MainThreadRunnable can read it.
     */
    Context context;

    public MainThreadCommand(String name) {
        super(name);
        context = ContextHolder.getContext();
    }

    @Override
    public final void execute() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new MainThreadRunnable(this));
    }
}
