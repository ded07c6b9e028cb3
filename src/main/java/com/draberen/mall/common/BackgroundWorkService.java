/*
 * Runs small tasks off the main thread through a job queue. Callers enqueue a task number plus
 * optional extras, and onHandleWork dispatches on that number. Only task 10 does any work, copying
 * the UTM source; any other number is ignored.
 */
package com.draberen.mall.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.bytedance.common.utility.Logger;
import com.draberen.mall.common.tools.SP;

public class BackgroundWorkService extends JobIntentService {

    /**
     * Unique job ID for this service.
     */
    public static final int JOB_ID = 20200803;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(final int taskId, final Bundle bundle) {
        Intent intent = new Intent();
        // The bundle is merged after the task id, so a bundle key named task_id would replace it.
        intent.putExtra("task_id", taskId);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Every call uses the same job id, so all work for this service goes through one queue.
        enqueueWork(MallApplication.getApplication(), BackgroundWorkService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Intents without a task id are dropped, so the default of 0 below is never used for a
        // missing id.
        if (intent == null || !intent.hasExtra("task_id")) {
            return;
        }

        int taskId = intent.getIntExtra("task_id", 0);

        Logger.d("BackgroundWorkService", "onHandleWork:" + taskId);
        switch (taskId) {
            // Copy UTM source
            case 10: {
                SP.INSTANCE.copyUtmSource();
                break;
            }
            default:
                break;
        }
    }


}
