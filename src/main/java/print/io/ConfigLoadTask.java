/*
 * Timer job that, on each run, bumps the owning loader's run counter, logs it, and queues a new
 * configuration load request built from the loader's client id, settings and callback.
 */
package print.io;

import java.util.TimerTask;

/**
 * Adds a LoadConfigurationRequest to the request queue each time it runs.
 */
final class ConfigLoadTask extends TimerTask {
    private ConfigLoader owner;

    ConfigLoadTask(ConfigLoader configLoader) {
        super();
        this.owner = configLoader;
    }

    @Override
    public final void run() {
        owner.loadCount++;
        DebugLog.log(ConfigLoader.TAG, "****** LoadConfigurationTask #" + owner.loadCount);
        final LoadConfigurationRequest loadRequest = new LoadConfigurationRequest(owner.clientId, owner.settings, owner.callback);
        RequestQueue.getInstance().add(loadRequest);
    }
}
