// Stand-in for MC's self-upgrade engine, a part of the larger program that MC loads by name
// (MCUpdateProxy) and that updates MC's app store, static resources and data centre. It is not
// rebuilt: an upgrade here runs the three steps one after another in the background, each writing
// its log lines from the patch description (system property mc.patch.file), the last one a DM
// entry per product of the patch and that product's raised version in MC's own database, so the
// version gate lets requests through after a successful upgrade. Upgrades are kept in memory,
// shared by every instance.
package kd.bos.mc.selfupgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.init.helper.MCInitDBHelper;
import kd.bos.mc.init.helper.McInitConfigHelper;
import kd.bos.mc.init.utils.MCDBType;
import kd.bos.mc.init.utils.SqlHelper;
import kd.bos.mc.service.McRsConfigService;

public class SelfUpgradeController {

    private static final String[] STEPS = {"APPSTORE_UPDATE", "STATIC_RESOURCE", "DATACENTER_UPDATE"};
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());
    private static final Map<Long, Upgrade> UPGRADES = new ConcurrentHashMap<>();

    public JSONObject getPatchDescription() throws Exception {
        String path = System.getProperty("mc.patch.file");
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException("Patch description not found: " + path);
        }
        return JSONObject.parseObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    /** False when the current version (system property mc.version) is above the patch's MC version. */
    public boolean checkVersions() throws Exception {
        String current = System.getProperty("mc.version");
        if (current == null) {
            return true;
        }
        for (Object o : getPatchDescription().getJSONArray("products")) {
            JSONObject product = (JSONObject)o;
            if ("cosmic_mc".equals(product.getString("productNumber"))) {
                return compare(current, product.getString("productVersion")) <= 0;
            }
        }
        return true;
    }

    public JSONObject upgradeValidate(JSONObject params) {
        JSONObject res = new JSONObject();
        res.put("success", McRsConfigService.isSaved());
        if (!McRsConfigService.isSaved()) {
            res.put("serverType", "STATIC_RESOURCE");
            res.put("type", "mc");
            res.put("message", Collections.singletonList("No static resource server is set for MC."));
        }
        return res;
    }

    public Long startUpgrade(JSONObject params) throws Exception {
        JSONObject dc = McInitConfigHelper.getDCSettings(RequestContext.get().getTenantId(), "mcdbtype", "instancelist");
        Upgrade upgrade = new Upgrade(IDS.incrementAndGet(), getPatchDescription().getJSONArray("products"), dc);
        UPGRADES.put(upgrade.id, upgrade);
        upgrade.thread.start();
        return upgrade.id;
    }

    public JSONObject getRunningLog() {
        for (Upgrade upgrade : UPGRADES.values()) {
            if ("RUNNING".equals(upgrade.status)) {
                return upgrade.toJson();
            }
        }
        return new JSONObject();
    }

    public JSONObject getStatusLog(long updateId) {
        return get(updateId).toJson();
    }

    public void cancelUpgrade(long updateId) {
        Upgrade upgrade = get(updateId);
        synchronized (upgrade) {
            if ("RUNNING".equals(upgrade.status)) {
                upgrade.status = "STOPPED";
                upgrade.end = new Date();
                for (String step : STEPS) {
                    if ("RUNNING".equals(upgrade.steps.get(step))) {
                        upgrade.steps.put(step, "STOPPED");
                        upgrade.log(step, step + " stopped.");
                    }
                }
                upgrade.thread.interrupt();
            }
        }
    }

    public JSONArray getSegmentLog(long updateId, String processCode) {
        Upgrade upgrade = get(updateId);
        synchronized (upgrade) {
            return new JSONArray(new ArrayList<>(upgrade.logs.getOrDefault(processCode, new JSONArray())));
        }
    }

    public JSONArray listDMLog(long updateId) {
        Upgrade upgrade = get(updateId);
        synchronized (upgrade) {
            JSONArray res = new JSONArray();
            for (Object o : upgrade.dms) {
                JSONObject dm = new JSONObject(true);
                dm.putAll((JSONObject)o);
                dm.remove("logs");
                dm.remove("content");
                res.add(dm);
            }
            return res;
        }
    }

    public JSONObject getDMContentLog(long updateId, long id) {
        JSONObject res = new JSONObject();
        res.put("content", findDm(get(updateId), "id", id).getString("content"));
        return res;
    }

    public JSONObject getDMLog(long taskId) {
        for (Upgrade upgrade : UPGRADES.values()) {
            JSONObject dm = findDm(upgrade, "taskId", taskId);
            if (dm != null) {
                JSONObject res = new JSONObject();
                res.put("logs", dm.getString("logs"));
                return res;
            }
        }
        throw new IllegalArgumentException("DM task not found: " + taskId);
    }

    private static JSONObject findDm(Upgrade upgrade, String key, long value) {
        synchronized (upgrade) {
            for (Object o : upgrade.dms) {
                if (((JSONObject)o).getLongValue(key) == value) {
                    return (JSONObject)o;
                }
            }
        }
        if ("id".equals(key)) {
            throw new IllegalArgumentException("DM not found: " + value);
        }
        return null;
    }

    private static Upgrade get(long updateId) {
        Upgrade upgrade = UPGRADES.get(updateId);
        if (upgrade == null) {
            throw new IllegalArgumentException("Upgrade not found: " + updateId);
        }
        return upgrade;
    }

    private static int compare(String v1, String v2) {
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? Long.parseLong(a[i]) : 0L;
            long y = i < b.length ? Long.parseLong(b[i]) : 0L;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    private static final class Upgrade {

        private final long id;
        private final JSONArray products;
        private final JSONObject dc;
        private final Map<String, String> steps = new ConcurrentHashMap<>();
        private final Map<String, JSONArray> logs = new ConcurrentHashMap<>();
        private final JSONArray dms = new JSONArray();
        private final Date start = new Date();
        private final Thread thread = new Thread(this::run, "mc-self-upgrade");
        private volatile String status = "RUNNING";
        private volatile Date end;

        private Upgrade(long id, JSONArray products, JSONObject dc) {
            this.id = id;
            this.products = products;
            this.dc = dc;
            Arrays.stream(STEPS).forEach(s -> steps.put(s, "WAITING"));
            thread.setDaemon(true);
        }

        private void run() {
            long stepMillis = Long.getLong("mc.upgrade.step.millis", 2000L);
            try {
                for (String step : STEPS) {
                    synchronized (this) {
                        if (!"RUNNING".equals(status)) {
                            return;
                        }
                        steps.put(step, "RUNNING");
                    }
                    log(step, step + " started.");
                    for (Object o : products) {
                        JSONObject product = (JSONObject)o;
                        Date begin = new Date();
                        Thread.sleep(stepMillis / Math.max(1, products.size()));
                        String name = product.getString("productNumber") + " " + product.getString("productVersion");
                        log(step, step + ": " + name + " done.");
                        if ("DATACENTER_UPDATE".equals(step)) {
                            raiseVersion(product);
                            addDm(name, begin);
                        }
                    }
                    synchronized (this) {
                        if (!"RUNNING".equals(status)) {
                            return;
                        }
                        steps.put(step, "SUCCESS");
                    }
                    log(step, step + " finished.");
                }
                synchronized (this) {
                    status = "SUCCESS";
                    end = new Date();
                }
            } catch (InterruptedException e) {
                // stopped by cancelUpgrade, which has set the statuses
            } catch (Exception e) {
                synchronized (this) {
                    status = "FAILED";
                    end = new Date();
                    steps.put("DATACENTER_UPDATE", "FAILED");
                }
                log("DATACENTER_UPDATE", "DATACENTER_UPDATE failed: " + e.getMessage());
            }
        }

        /** Sets the product's version of MC's own data centre (id 0) in the database MC runs on. */
        private synchronized void raiseVersion(JSONObject product) throws Exception {
            if (!"RUNNING".equals(status)) {
                return;
            }
            for (Object o : dc.getJSONArray("instancelist")) {
                JSONObject src = (JSONObject)((JSONObject)o).clone();
                if (MCInitDBHelper.MC_ROUTE_KEY.equals(src.getString("routekey"))) {
                    src.put("dbtype", MCDBType.getCode(dc.getString("mcdbtype"), src.getString("dbtype")));
                    src.put("dbpassword", Encrypters.decode(src.getString("dbpassword")));
                    SqlHelper db = new SqlHelper(src, false);
                    try {
                        db.execute("UPDATE T_MC_DATACENTERVERSIONS SET FVERSION = ? WHERE FDATACENTERID = ?"
                            + " AND FPRODUCTNUMBER = ?", product.getString("productVersion"), 0L,
                            product.getString("productNumber"));
                    } finally {
                        db.close();
                    }
                }
            }
        }

        private synchronized void log(String step, String line) {
            logs.computeIfAbsent(step, k -> new JSONArray()).add(String.format("%tF %<tT %s", new Date(), line));
        }

        private synchronized void addDm(String name, Date begin) {
            JSONObject dm = new JSONObject(true);
            dm.put("id", IDS.incrementAndGet());
            dm.put("taskId", IDS.incrementAndGet());
            dm.put("name", name);
            dm.put("status", "SUCCESS");
            dm.put("startTime", begin);
            dm.put("endTime", new Date());
            dm.put("content", String.format("%tF %<tT DM %s updated in upgrade %s.", new Date(), name, id));
            dm.put("logs", String.format("%tF %<tT Data centre update of %s: succeeded.", new Date(), name));
            dms.add(dm);
        }

        private synchronized JSONObject toJson() {
            JSONObject res = new JSONObject(true);
            res.put("id", id);
            res.put("status", status);
            res.put("startTime", start);
            res.put("endTime", end);
            JSONArray stepList = new JSONArray();
            for (String step : STEPS) {
                JSONObject s = new JSONObject(true);
                s.put("processCode", step);
                s.put("status", steps.get(step));
                stepList.add(s);
            }
            res.put("steps", stepList);
            return res;
        }
    }
}
