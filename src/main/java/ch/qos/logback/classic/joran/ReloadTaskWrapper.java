package ch.qos.logback.classic.joran;

/**
 * Internal class to attach a ReloadListener to logback's reconfigure-on-change task
 */
public class ReloadTaskWrapper {

    private final ReconfigureOnChangeTask reconfigureOnChangeTask;

    /**
     * @param reconfigureOnChangeTask the task stored in the context under CoreConstants.RECONFIGURE_ON_CHANGE_TASK
     */
    public ReloadTaskWrapper(Object reconfigureOnChangeTask) {
        super();
        this.reconfigureOnChangeTask = (ReconfigureOnChangeTask) reconfigureOnChangeTask;
    }

    /**
     * The class sits in logback's own package so it can call this package-private method.
     */
    public void addListener(ReloadListener listener) {
        reconfigureOnChangeTask.addListener(listener);
    }
}
