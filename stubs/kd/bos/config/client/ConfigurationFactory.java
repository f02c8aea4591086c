// Stand-in for the platform's kd.bos.config.client.ConfigurationFactory. This module keeps no
// local copy of the configuration, so there is nothing to reload.
package kd.bos.config.client;

public class ConfigurationFactory {

    public static void reinit() {
    }
}
