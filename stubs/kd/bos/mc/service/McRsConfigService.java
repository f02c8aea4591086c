// Stand-in for MC's static-resource server settings, a part of the larger program that MC loads
// by name (MCUpdateProxy). The settings are kept in memory, one server for the JVM.
package kd.bos.mc.service;

import com.alibaba.fastjson.JSONObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

public class McRsConfigService {

    private static final int TIMEOUT = 3000;
    private static final AtomicLong IDS = new AtomicLong();
    private static final JSONObject SAVED = new JSONObject(true);

    /** Whether a static-resource server has been saved. */
    public static boolean isSaved() {
        synchronized (SAVED) {
            return SAVED.containsKey("ip");
        }
    }

    public JSONObject getMcSelfRsConfigs(String serverType) {
        synchronized (SAVED) {
            JSONObject res = new JSONObject(true);
            res.putAll(SAVED);
            res.remove("password");
            res.put("serverType", serverType);
            return res;
        }
    }

    public void testMcSelfRsConfigs(String machineName, String ip, int port, String username, String password,
        String path) throws Exception {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), TIMEOUT);
        } catch (Exception e) {
            throw new Exception(String.format("Cannot connect to %s (%s:%s): %s", machineName, ip, port,
                e.getMessage()), e);
        }
    }

    public void saveMcSelfRsConfigs(long machineId, String machineName, String ip, int port, String username,
        String password, String path) {
        synchronized (SAVED) {
            SAVED.put("machineId", String.valueOf(machineId == 0L ? IDS.incrementAndGet() : machineId));
            SAVED.put("machineName", machineName);
            SAVED.put("ip", ip);
            SAVED.put("port", port);
            SAVED.put("username", username);
            SAVED.put("password", password);
            SAVED.put("path", path);
        }
    }

    public void saveMcSelfRsConfigs(String path) {
        synchronized (SAVED) {
            SAVED.put("path", path);
        }
    }
}
