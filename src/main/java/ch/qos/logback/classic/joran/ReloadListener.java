package ch.qos.logback.classic.joran;

import com.tibco.ep.dtm.logging.LogbackState;

/**
 * Internal class to catch when reloading the configuration file has finished
 */
public class ReloadListener extends ReconfigureOnChangeTaskListener {

    private final LogbackState logbackState;

    public ReloadListener(LogbackState logbackState) {
        super();
        this.logbackState = logbackState;
    }

    /**
     * The class sits in logback's own package so it can override this package-private hook.
     */
    @Override
    void doneReconfiguring() {
        logbackState.reloadPostProcessing();
    }
}
