/*
 * Keeps JobScheduler work items that Robolectric would drop, and runs pending jobs on demand by
 * driving each job's service through its JobService binder. enqueue fills WORK, and runJobs starts
 * any pending job that is not in RUNNING. The service then calls back into Callback, which hands
 * out WORK items and marks jobs in FINISHED. The next runJobs call unbinds and destroys the
 * finished services. runJobs must be called repeatedly, since each call only handles what is
 * finished or pending at that moment.
 */
package com.draberen.start;

import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The system's part of JobScheduler: Robolectric records scheduled jobs and drops enqueued work;
 * this shadow keeps the work, and {@link #runJobs} runs the pending jobs as the system does, all
 * due at once (the app's jobs have no constraints): it binds the job's service, starts the job
 * through the service's binder, hands out the work on dequeueWork and unbinds once the job
 * finished or its work ran out.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class HostJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    /**
     * A queue of enqueued items per job id, guarded by synchronizing on the map itself. An entry
     * is removed once its queue empties.
     */
    private static final Map<Integer, ArrayDeque<JobWorkItem>> WORK = new HashMap<>();
    /**
     * Job id to live service. Touched only by runJobs, so it needs no lock when runJobs stays on
     * one thread.
     */
    private static final Map<Integer, ServiceController<? extends Service>> RUNNING = new HashMap<>();
    /**
     * A concurrent set, because the service may call back from threads other than the one running
     * runJobs.
     */
    private static final Set<Integer> FINISHED = ConcurrentHashMap.newKeySet();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        // The work is stored before super records the job, so a job seen as pending already has
        // its item queued.
        synchronized (WORK) {
            WORK.computeIfAbsent(job.getId(), id -> new ArrayDeque<>()).add(work);
        }
        return super.enqueue(job, work);
    }

    /** Starts the pending jobs that are not running and ends the finished ones; on the main thread. */
    @SuppressWarnings("unchecked")
    public static void runJobs(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // First pass: ends the finished jobs. The iterator's remove avoids concurrent
        // modification.
        for (Iterator<Map.Entry<Integer, ServiceController<? extends Service>>> it = RUNNING.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, ServiceController<? extends Service>> e = it.next();
            if (FINISHED.remove(e.getKey())) {
                it.remove();
                e.getValue().unbind().destroy();
                synchronized (WORK) {
                    // If new work arrived after the job finished, the job is left pending, so the
                    // loop below starts it again.
                    if (!WORK.containsKey(e.getKey())) {
                        scheduler.cancel(e.getKey());
                    }
                }
            }
        }
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // Skips jobs whose service is still live, so a job is never started twice at once.
            if (RUNNING.containsKey(job.getId())) {
                continue;
            }
            try {
                Intent bind = new Intent().setComponent(job.getService());
                ServiceController<? extends Service> service = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(job.getService().getClassName()), bind).create();
                // Put before startJob, so a failure must undo it in the catch below.
                RUNNING.put(job.getId(), service);
                IBinder binder = service.get().onBind(bind);
                // Each start gets a fresh Callback, which is the service's only way back into WORK
                // and FINISHED.
                IJobService.Stub.asInterface(binder).startJob(new JobParameters(new Callback(), null, job.getId(),
                        job.getExtras(), job.getTransientExtras(), job.getClipData(), job.getClipGrantFlags(),
                        false, false, false, null, null, null));
            } catch (ClassNotFoundException | RemoteException e) {
                // Cancelled and forgotten, so later runJobs calls do not retry the job.
                scheduler.cancel(job.getId());
                RUNNING.remove(job.getId());
                System.out.println("[host] job " + job.getId() + " not run: " + e);
            }
        }
    }

    /** The system's end of a running job. */
    private static class Callback extends IJobCallback.Stub {
        @Override
        public JobWorkItem dequeueWork(int jobId) {
            synchronized (WORK) {
                ArrayDeque<JobWorkItem> queue = WORK.get(jobId);
                // For two enqueued items, the first call returns item 1 and the second returns
                // item 2 and drops the queue. The third returns null and marks the job finished.
                JobWorkItem work = queue == null ? null : queue.poll();
                if (queue != null && queue.isEmpty()) {
                    WORK.remove(jobId);
                }
                if (work == null) {
                    FINISHED.add(jobId);
                }
                return work;
            }
        }

        @Override
        public boolean completeWork(int jobId, int workId) {
            // Acknowledged without tracking; the item was already removed by dequeueWork.
            return true;
        }

        @Override
        public void jobFinished(int jobId, boolean reschedule) {
            // The reschedule flag is ignored; the first pass of runJobs decides about cancelling.
            FINISHED.add(jobId);
        }

        @Override
        public void acknowledgeStartMessage(int jobId, boolean ongoing) {
            // ongoing false means the service reported no work continuing after the start.
            if (!ongoing) {
                FINISHED.add(jobId);
            }
        }

        /**
         * Stop, transfer, network-estimate and notification messages are accepted and ignored;
         * runJobs never sends a stop.
         */
        @Override
        public void acknowledgeStopMessage(int jobId, boolean reschedule) {
        }

        @Override
        public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long bytes) {
        }

        @Override
        public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long bytes) {
        }

        @Override
        public void updateEstimatedNetworkBytes(int jobId, JobWorkItem item, long download, long upload) {
        }

        @Override
        public void updateTransferredNetworkBytes(int jobId, JobWorkItem item, long download, long upload) {
        }

        @Override
        public void setNotification(int jobId, int id, Notification notification, int endPolicy) {
        }
    }
}
