/*
 * Shows a text popup by adding a ToastView straight into the Activity's window through
 * WindowManager. show() puts a Runnable on one process-wide background thread (ToastQueue), so
 * toasts play one at a time in the order they were shown. Each Runnable posts the add to the main
 * thread, sleeps for the duration on the queue thread, then posts the removal. That sleep is what
 * holds back the next toast. At most five toasts may wait. cancel() drops a waiting toast, or
 * interrupts and removes the running one. Every WindowManager call goes through a main-looper
 * Handler.
 */
package com.zalvovan.uiview.tos.toast;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public class NMToast {
    private static final String TAG = NMToast.class.getCanonicalName();

    public static final int LENGTH_SHORT = 0;
    public static final int LENGTH_LONG = 1;

    /**
     * LENGTH_SHORT and LENGTH_LONG map to these milliseconds in show(), and any other duration
     * value is used directly as milliseconds.
     */
    private static final long SHORT_DURATION_TIMEOUT = 4000;
    private static final long LONG_DURATION_TIMEOUT = 7000;

    private final Activity activity;
    private final WindowManager windowManager;
    private final View view;
    private final WindowManager.LayoutParams params;
    private final int duration;

    /**
     * Stays -1 until a show() is accepted; a later accepted show() overwrites it, so cancel() acts
     * only on the most recent one.
     */
    private int queueId = -1;
    /**
     * Window changes are posted here because the queue Runnable runs on the background thread, not
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private NMToast(Activity activity, CharSequence text, int duration) {
        this.activity = activity;
        this.duration = duration;

        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        view = createToastView(activity, text);
        params = createLayoutParams();
    }

    /**
     * Resolves the string through the Activity's resources, then builds the toast as for plain
     * text.
     */
    public static NMToast makeText(Activity activity, int textResId, int duration) {
        return makeText(activity, activity.getResources().getText(textResId), duration);
    }

    public static NMToast makeText(Activity activity, CharSequence text, int duration) {
        return new NMToast(activity, text, duration);
    }

    private View createToastView(Context context, CharSequence text) {
        ToastView toastView = new ToastView(context);
        toastView.setText(text);

        return toastView;
    }

    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        int direction = activity.getResources().getConfiguration().getLayoutDirection();
        // Resolves bottom-centre for the Activity's current layout direction.
        params.gravity = Gravity.getAbsoluteGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, direction);

        // Lifts the toast 64 dp above the bottom edge; at density 2.0 that is 128 px.
        params.y = dpToPx(activity, TOAST_Y_OFFSET_DP);

        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = android.R.style.Animation_Toast;

        // setFitInsetsIgnoringVisibility exists only from API 30, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            params.setFitInsetsIgnoringVisibility(true);
        }

        // Not focusable and not touchable, so input passes to the Activity underneath; the screen
        // stays on while the toast is attached.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        return params;
    }

    public void show() {
        long duration;
        // For example, LENGTH_LONG (1) gives 7000 ms and 2500 gives 2500 ms, so 0 and 1 can never
        // be used as raw milliseconds.
        switch (this.duration) {
            case LENGTH_SHORT:
                duration = SHORT_DURATION_TIMEOUT;
                break;
            case LENGTH_LONG:
                duration = LONG_DURATION_TIMEOUT;
                break;
            default:
                duration = this.duration;
        }
        final long fDuration = duration;
        int queueId = ToastQueue.get().enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    addToastView();
                    Thread.sleep(fDuration);
                    // When the sleep is interrupted, this line is skipped and cancel() removes the
                    // view itself.
                    removeToastView();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        // A rejected show (-1) keeps the previous id, so cancel() can still reach an earlier
        // accepted show.
        if (queueId != -1) {
            this.queueId = queueId;
        }
    }

    public void cancel() {
        // Removes the toast only if it is still waiting; for a running, finished or rejected toast
        // this does nothing.
        ToastQueue.get().dequeue(queueId);
        // The interrupt only applies while this toast is attached and still the one that the queue
        // runs. It wakes the queue thread from its sleep, and the view is removed right away
        // instead of at the timeout.
        if (view.getParent() != null) {
            ToastQueue.get().interrupt(queueId);
            removeToastView();
        }
    }

    private void addToastView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Detaches first if this same view is still attached from an earlier show, because
                // WindowManager throws when a view that is already added is added again.
                if (view.getParent() != null) {
                    windowManager.removeView(view);
                }

                try {
                    windowManager.addView(view, params);
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void removeToastView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The parent check makes a second removal, after cancel() and again at the
                // timeout, do nothing.
                if (view.getParent() != null) {
                    windowManager.removeViewImmediate(view);
                }
            }
        });
    }

    /**
     * Rounds to the nearest pixel; 64 dp at density 2.625 gives 168 px.
     */
    private int dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        int pixel = Math.round(dp * metrics.density);

        return pixel;
    }

    private static final int TOAST_Y_OFFSET_DP = 64;


    /**
     * A single queue per process, built lazily through the holder, whose HandlerThread runs one
     * toast Runnable at a time; each message's what field holds the toast's id.
     */
    private static class ToastQueue {
        private static final int MAX_QUEUE_COUNT = 5;

        private final HandlerThread thread;
        private final Handler handler;

        /**
         * Ids start at 1, so they never match 0 (nothing running) or -1 (rejected).
         */
        private int autoId = 1;
        private int runningId = 0;
        private final Object lock = new Object();
        private int queueCount = 0;

        private ToastQueue() {
            thread = new HandlerThread("ToastHandlerThread");
            thread.start();
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // The count drops as soon as a toast starts, so queueCount counts only waiting
                    // toasts, not the running one.
                    subQueueCount();
                    synchronized (lock) {
                        // Set under the lock so that interrupt() sees which id is running.
                        runningId = msg.what;
                    }
                    ((Runnable) msg.obj).run();
                    // An interrupt meant for this toast that came after its sleep must not reach
                    // the next one.
                    synchronized (lock) {
                        runningId = 0;
                        Thread.interrupted();
                    }
                }
            };
        }

        public static ToastQueue get() {
            return ToastQueueHolder.instance;
        }

        public int enqueue(Runnable runnable) {
            // With five toasts already waiting, a sixth show() is dropped and gets -1.
            if (queueCount >= MAX_QUEUE_COUNT) {
                Log.w(TAG, "Already queued " + queueCount + " toasts. Not showing more.");
                return -1;
            }

            Message message = handler.obtainMessage();
            message.what = autoId;
            message.obj = runnable;

            handler.sendMessage(message);

            addQueueCount();

            // Returns the current id, then advances it, so the first accepted toast gets 1.
            return autoId++;
        }

        public void dequeue(int id) {
            // The count drops only for a message still waiting, because a running one was already
            // counted down in handleMessage.
            if (handler.hasMessages(id)) {
                handler.removeMessages(id);
                subQueueCount();
            }
        }

        public void interrupt(int id) {
            synchronized (lock) {
                // Interrupts only while this id is the running one, so a stale id cannot wake
                // another toast's sleep.
                if (runningId == id) {
                    thread.interrupt();
                }
            }
        }

        private void addQueueCount() {
            synchronized (lock) {
                queueCount++;
            }
        }

        private void subQueueCount() {
            synchronized (lock) {
                queueCount--;
            }
        }

        private static class ToastQueueHolder {
            static final ToastQueue instance = new ToastQueue();
        }
    }
}
