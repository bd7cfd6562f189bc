package com.yandex.auth.async;

import android.util.Log;

import com.yandex.auth.sync.command.Command;
import com.yandex.auth.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs the library's background work. Command lists run in order on one worker thread (commands
 * touch shared storage); futures (network calls) run on a pool of their own.
 */
public final class AsyncDispatcher {
    private static final String TAG = AndroidUtils.buildLogTag(AsyncDispatcher.class);
    private static volatile AsyncDispatcher instance;

    private final ExecutorService commandExecutor;
    private final ExecutorService futureExecutor;

    private AsyncDispatcher() {
        commandExecutor = Executors.newSingleThreadExecutor(new NamedFactory("am-commands"));
        futureExecutor = Executors.newCachedThreadPool(new NamedFactory("am-requests"));
    }

    public static AsyncDispatcher getInstance() {
        if (instance == null) {
            synchronized (AsyncDispatcher.class) {
                if (instance == null) {
                    instance = new AsyncDispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * Queues the commands; each runs after the ones queued before it, and a failing command does
     * not stop the rest.
     */
    public Future<?> dispatch(List<Command> commands) {
        final List<Command> copy = new ArrayList<Command>(commands);
        return commandExecutor.submit(new Runnable() {
            @Override
            public void run() {
                for (Command command : copy) {
                    try {
                        command.execute();
                        command.onComplete();
                    } catch (RuntimeException e) {
                        Log.e(TAG, "command " + command.getClass().getSimpleName() + " failed", e);
                    }
                }
            }
        });
    }

    public Future<?> submit(List<Command> commands) {
        return dispatch(commands);
    }

    public <T extends FutureTask<?>> T submit(T future) {
        futureExecutor.execute(future);
        return future;
    }

    public <T extends FutureTask<?>> T enqueue(T future) {
        return submit(future);
    }

    /**
     * Waits until the commands queued so far have run (for callers that need their effect).
     */
    public boolean awaitCommands(long timeout, TimeUnit unit) {
        try {
            commandExecutor.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get(timeout, unit);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static final class NamedFactory implements ThreadFactory {
        private final String name;

        NamedFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        }
    }
}
