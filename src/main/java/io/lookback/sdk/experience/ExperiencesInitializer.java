/*
 * Scans the experience root directory and registers each subdirectory with the ExperienceManager.
 * An EMPTY recording whose directory was last modified before the service started is marked
 * EXPERIENCE_RECORDED. Each recording that then needs processing is passed to the
 * ExperienceProcessor.
 */
package io.lookback.sdk.experience;

import io.lookback.sdk.upload.ExperienceProcessor;

import java.io.File;

public class ExperiencesInitializer implements Runnable {

    private final ExperienceManager manager;
    private final ExperienceProcessor experienceProcessor;
    private final long serviceStartTimeMillis;

    public ExperiencesInitializer(ExperienceManager manager, ExperienceProcessor experienceProcessor, long serviceStartTimeMillis) {
        this.manager = manager;
        this.experienceProcessor = experienceProcessor;
        this.serviceStartTimeMillis = serviceStartTimeMillis;
    }

    @Override
    public void run() {
        File[] files = manager.rootDir().listFiles();
        // listFiles returns null if the root does not exist or cannot be read.
        if (files == null) {
            return;
        }

        for (File experienceDir : files) {
            if (!experienceDir.isDirectory()) {
                continue;
            }

            // Every subdirectory is added, including finished ones, so they all appear in the
            // list.
            Experience experience = manager.add(experienceDir);
            if (experienceDir.lastModified() < serviceStartTimeMillis &&
                    experience.getProcessingState() == ProcessingState.EMPTY) {
                // Empty experiences older than the service start are treated as finished recordings.
                experience.setProcessingState(ProcessingState.EXPERIENCE_RECORDED);
            }

            // A recording just marked EXPERIENCE_RECORDED always qualifies, because
            // setProcessingState cleared its error and the state is neither EMPTY nor DONE.
            if (experience.requiresProcessing()) {
                experienceProcessor.process(experience);
            }
        }
    }
}
