/*
 * Stand-in for SmartScheduler's Job, which is not served: a job id, its callback and its interval.
 */
package io.hypertrack.smart_scheduler;

public class Job {

    private final int jobId;
    private final SmartScheduler.JobScheduledCallback callback;
    private final long intervalMillis;

    private Job(Builder builder) {
        jobId = builder.jobId;
        callback = builder.callback;
        intervalMillis = builder.intervalMillis;
    }

    public int getJobId() {
        return jobId;
    }

    SmartScheduler.JobScheduledCallback getCallback() {
        return callback;
    }

    long getIntervalMillis() {
        return intervalMillis;
    }

    public static class Builder {
        private final int jobId;
        private final SmartScheduler.JobScheduledCallback callback;
        private final String tag;
        private long intervalMillis;

        public Builder(int jobId, SmartScheduler.JobScheduledCallback callback, String tag) {
            this.jobId = jobId;
            this.callback = callback;
            this.tag = tag;
        }

        /**
         * The job type is taken for the callers' sake: every job here repeats at its interval.
         */
        public Builder(int jobId, SmartScheduler.JobScheduledCallback callback, int jobType, String tag) {
            this(jobId, callback, tag);
        }

        public Builder setIntervalMillis(long intervalMillis) {
            this.intervalMillis = intervalMillis;
            return this;
        }

        public Builder setPeriodic(long intervalMillis) {
            return setIntervalMillis(intervalMillis);
        }

        /**
         * Taken for the callers' sake: jobs run whatever the network.
         */
        public Builder setRequiredNetworkType(int networkType) {
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
