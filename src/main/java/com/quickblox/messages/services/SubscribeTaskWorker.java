/*
 * Runs subscribe and unsubscribe calls in the background through WorkManager. enqueueTask stores
 * an action string in the input data and schedules a one-shot request that waits at least three
 * seconds and needs a network connection. doWork later reads that string and calls
 * SubscribeService.subscribe or unsubscribe.
 */
package com.quickblox.messages.services;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.util.DebugLog;

import java.util.concurrent.TimeUnit;

public class SubscribeTaskWorker extends Worker {

    public SubscribeTaskWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Each call adds a separate request, so two calls with the same action run twice. Action names
     * other than the two that doWork knows are accepted here but do nothing.
     */
    public static void enqueueTask(Context context, String action) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        Data.Builder workerBuilderData = new Data.Builder();
        workerBuilderData.putString("task_worker_extra_key", action);
        Data workerData = workerBuilderData.build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(SubscribeTaskWorker.class)
                .setInputData(workerData)
                .setInitialDelay(3, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance(context).enqueue(workRequest);
    }

    @Override
    public ListenableWorker.Result doWork() {
        String taskAction = getInputData().getString("task_worker_extra_key");
        if (TextUtils.equals(taskAction, "extraSubscribeTask")) {
            SubscribeService.subscribe(getApplicationContext(), false);
            DebugLog.logDebug("SubscribeTaskWorker: EXTRA_SUBSCRIBE_TASK");
        } else if (TextUtils.equals(taskAction, "extraUnSubscribeTask")) {
            SubscribeService.unsubscribe(getApplicationContext());
            DebugLog.logDebug("SubscribeTaskWorker: EXTRA_UNSUBSCRIBE_TASK");
        }

        DebugLog.logDebug("SubscribeTaskWorker: doWork");

        // Success is returned in every case, including an unknown or null action, so WorkManager
        // never retries this work.
        return ListenableWorker.Result.success();
    }
}
