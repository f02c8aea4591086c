// Stand-in for the config centre's client, which MC loads by name (InitDeploySender). No config
// centre runs here: one key/value store, kept in memory and shared by every sender in the JVM.
// A sender that is not in auto-commit mode holds its writes until commit().
package kd.bos.mc.deploy.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SelfDeploySender {

    private static final Map<String, String> STORE = new ConcurrentHashMap<>();

    private boolean autoCommit = true;
    private final Map<String, String> pending = new LinkedHashMap<>();

    private static String root() {
        return "/" + System.getProperty("clusterName", "mc") + "/";
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public String getDeployType() {
        return "zookeeper";
    }

    public String getCommonPropPath() {
        return root() + "common/prop/";
    }

    public String getCommonVarPath() {
        return root() + "common/var/";
    }

    public String getMServicePropPath() {
        return root() + "mservice/prop/";
    }

    public String getWebPropPath() {
        return root() + "web/prop/";
    }

    public String getRuntimePath() {
        return root() + "runtime/";
    }

    public String getData(String key) {
        return STORE.get(key);
    }

    public void setData(String key, String value) {
        if (autoCommit) {
            STORE.put(key, value);
        } else {
            pending.put(key, value);
        }
    }

    public void delete(String key) {
        STORE.remove(key);
    }

    public void commit() {
        STORE.putAll(pending);
        pending.clear();
    }

    public void shutdown() {
        pending.clear();
    }
}
