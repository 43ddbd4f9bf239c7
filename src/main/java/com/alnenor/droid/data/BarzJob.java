package com.alnenor.droid.data;

/**
 * A job that can be executed
 */
public interface BarzJob {

    /**
     * Called before execute so the job has somewhere to report to.
     */
    public void setMessenger(HandlerMessenger messenger);
    public void execute();

}
