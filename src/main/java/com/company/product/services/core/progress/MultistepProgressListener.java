/*
 * Subclasses supply writeProgress; the methods here keep the step count, the steps done and the
 * current step's percent, and write the whole progress after each change. Call
 * startHierarchicalProgress first to set the step count, then call setStepProgress and nextStep as
 * the work goes on.
 */
package com.company.product.services.core.progress;

/**
 * Progress of work done in a known number of steps, written as a percentage: each step is an
 * equal share, and the progress within the current step adds its part of that share.
 */
public abstract class MultistepProgressListener implements ProgressWriter {

    private int totalSteps = 1;
    private int completedSteps = 0;
    private double stepPercent = 0;

    /**
     * Starts counting the steps and writes 0.
     */
    public MultistepProgressListener startHierarchicalProgress(int totalSteps) {
        this.totalSteps = Math.max(1, totalSteps);
        this.completedSteps = 0;
        this.stepPercent = 0;
        writeProgress(0);
        return this;
    }

    /**
     * Ends the current step.
     */
    public synchronized void nextStep() {
        // Capped at totalSteps, so extra nextStep calls keep the progress at 100.
        completedSteps = Math.min(totalSteps, completedSteps + 1);
        stepPercent = 0;
        writeProgress(getProgress());
    }

    /**
     * How far the current step is, from 0 to 100.
     */
    public synchronized void setStepProgress(double percent) {
        stepPercent = Math.max(0, Math.min(100, percent));
        writeProgress(getProgress());
    }

    /**
     * The progress of the whole work, from 0 to 100.
     */
    public synchronized int getProgress() {
        // Example: 4 steps, 1 done and the current step at 50 give (100 + 50) / 4 = 37.5, written
        // as 37.
        return (int) Math.min(100, (completedSteps * 100 + stepPercent) / totalSteps);
    }
}
