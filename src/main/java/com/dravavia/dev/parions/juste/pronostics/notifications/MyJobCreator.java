/*
 * Maps the tags the messaging service enqueues to new job instances and returns null for unknown
 * tags, so the job library finds no job for them. The nested receiver adds no extra creator.
 */
package com.dravavia.dev.parions.juste.pronostics.notifications;

import android.content.Context;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;

public class MyJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            case "JobScoreResult":
                return new ScoreResultJob();
            case "JobUserPronoPublication":
                return new UserPronoPublicationJob();
            default:
                return null;
        }
    }

    public static final class AddReceiver extends JobCreator.AddJobCreatorReceiver {
        @Override
        protected void addJobCreator(Context context, JobManager request) {
            // nothing to do at this time
        }
    }
}
