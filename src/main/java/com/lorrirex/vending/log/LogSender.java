package com.lorrirex.vending.log;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the log posts (com.valvoto.log.Http*, which block until the server answers) one after
 * another on a worker thread, so that a log call from the UI thread returns at once. A failed post
 * is only logged locally. init must run first (App.onCreate): the posts read their URLs from the
 * terminal settings.
 */
public final class LogSender {
    private static final String LOG_TAG = "LogSender";
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "log-sender");
        t.setDaemon(true);
        return t;
    });
    private static Context context;

    interface Post {
        String post(Context context) throws Exception;
    }

    private LogSender() { }

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    static void send(Post post) {
        Context c = context;
        if (c == null) {
            Log.w(LOG_TAG, "log dropped: LogSender.init not called");
            return;
        }
        worker.execute(() -> {
            try {
                post.post(c);
            } catch (Exception e) {
                Log.w(LOG_TAG, "log not sent: " + e);
            }
        });
    }
}
