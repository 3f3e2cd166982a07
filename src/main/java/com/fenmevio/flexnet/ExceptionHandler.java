package com.fenmevio.flexnet;

import android.app.Activity;
import android.util.Log;

import com.fenmevio.flexnet.bussinesslogic.Logger;

/**
 * Takes an exception that nothing caught on an activity's thread: logs it and shows it on the
 * error screen.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Logger logger = Logger.getLogger(ExceptionHandler.class);
    private final Activity activity;

    public ExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        logger.error("Uncaught exception on " + thread.getName(), exception);
        ErrorActivity.show(activity, Log.getStackTraceString(exception));
    }
}
