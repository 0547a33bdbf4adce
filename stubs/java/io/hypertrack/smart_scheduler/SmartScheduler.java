/*
 * Stand-in for SmartScheduler, which is not served: an added job calls its callback on the main
 * looper once its interval has passed, and again every interval, until it is removed. One job per
 * id.
 */
package io.hypertrack.smart_scheduler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

public class SmartScheduler {

    public interface JobScheduledCallback {
        void onJobScheduled(Context context, Job job);
    }

    private static SmartScheduler instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SparseArray<Runnable> runs = new SparseArray<>();

    private SmartScheduler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SmartScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new SmartScheduler(context);
        }
        return instance;
    }

    /**
     * Replaces any job with the same id.
     */
    public boolean addJob(final Job job) {
        removeJob(job.getJobId());
        Runnable run = new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(this, job.getIntervalMillis());
                job.getCallback().onJobScheduled(context, job);
            }
        };
        runs.put(job.getJobId(), run);
        handler.postDelayed(run, job.getIntervalMillis());
        return true;
    }

    public boolean contains(int jobId) {
        return runs.get(jobId) != null;
    }

    public boolean removeJob(int jobId) {
        Runnable run = runs.get(jobId);
        if (run == null) {
            return false;
        }
        handler.removeCallbacks(run);
        runs.remove(jobId);
        return true;
    }
}
