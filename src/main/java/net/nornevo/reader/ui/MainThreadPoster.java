/*
 * Queues runnables as messages on a single static Handler and runs each one, when its delay
 * expires, on the thread of that handler's looper. post uses a one-frame delay; postDelayed takes
 * its delay in milliseconds.
 */
package net.nornevo.reader.ui;

import android.os.Handler;
import android.os.Message;

/**
 * Posts runnables to a static handler, to be run after a delay.
 */
public final class MainThreadPoster {
    // 1000 / 60 = 16.67
    public static final int FRAME_DELAY = 16;

    private static final int WHAT_RUN = 1000;

    /**
     * Built by the no-argument Handler constructor during class initialization, so it binds to the
     * looper of whichever thread first touches this class.
     */
    private static final Handler handler = new RunnableHandler();

    private MainThreadPoster() {
        throw new UnsupportedOperationException();
    }

    /**
     * Run the execution with a delay of 16ms.
     * @param runnable the runnable
     */
    public static void post(final Runnable runnable) {
        Message msg = new Message();
        msg.what = WHAT_RUN;
        msg.obj = runnable;
        handler.sendMessageDelayed(msg, FRAME_DELAY);
    }

    public static void postDelayed(final Runnable runnable, long delay) {
        Message msg = new Message();
        msg.what = WHAT_RUN;
        msg.obj = runnable;
        handler.sendMessageDelayed(msg, delay);
    }

    private static class RunnableHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_RUN:
                    // A null runnable is still queued but skipped here; messages with any other
                    // what value are ignored.
                    if (msg.obj != null) {
                        Runnable runnable = (Runnable) msg.obj;
                        runnable.run();
                    }
                    break;
            }
        }
    }
}
