/*
 * Drives the request types of mdbSetting.do, in @Order sequence, on an MC initialised by doApi on
 * MariaDB. Later tests rely on earlier ones: test 2 saves the static resource server that
 * validation needs, test 3 runs the upgrade to 6.0.2, and test 6 finishes so the gate opens. The
 * upgrade runs in the background: showExecution returns an update id, showStatus is polled until
 * the upgrade ends, and the log types are read by that id.
 */
package kd.bos.mc;

import static kd.bos.mc.FilterCalls.call;
import static kd.bos.mc.FilterCalls.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Every type of mdbSetting.do, on an MC initialised on the machine's MariaDB. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SelfUpdateTest {

    private static final String DB = "mc_update_test";

    /**
     * update sends each call to mdbSetting.do in the shared session.
     */
    private static JSONObject update(String... params) throws Exception {
        return call("mdbSetting.do", params);
    }

    /**
     * start returns the updateId from showExecution. Called again while an upgrade runs, it
     * returns the same id.
     */
    private static String start() throws Exception {
        return data(update("type", "showExecution")).getString("updateId");
    }

    @BeforeAll
    static void initMc() throws Exception {
        FilterCalls.freshMc(FilterCalls.MARIADB_URL, "mc", "mcpass", DB);
        FilterCalls.initByApi(FilterCalls.apiBody(FilterCalls.mariaDb(DB, "mcpass")));
    }

    @Test
    @Order(1)
    void patchInfoAndVersionCheck() throws Exception {
        // The product at index 1 has version 6.0.2, which test 3 installs.
        JSONArray products = data(update("type", "showPatchInfo")).getJSONArray("products");
        assertEquals("6.0.2", products.getJSONObject(1).getString("productVersion"));

        assertEquals("100", update("type", "checkVersions").getString("errorcode"));
        // The mc.version property sets the current version. At 7.0.0, above the patch, the answer
        // is 101 with its text under desc. finally clears the property so later tests see the real
        // version.
        System.setProperty("mc.version", "7.0.0");
        try {
            JSONObject res = update("type", "checkVersions");
            assertEquals("101", res.getString("errorcode"));
            assertEquals("当前系统版本高于镜像补丁版本，无需进行自升级。", res.getString("desc"));
        } finally {
            System.clearProperty("mc.version");
        }
    }

    @Test
    @Order(2)
    void validationPassesOnceTheStaticResourceServerIsSaved() throws Exception {
        // With no static resource server saved, validation fails and names STATIC_RESOURCE first.
        JSONObject failed = data(update("type", "showValidation"));
        assertFalse(failed.getBooleanValue("success"));
        assertEquals("STATIC_RESOURCE", failed.getJSONArray("data").getJSONObject(0).getString("serverType"));

        // Port 6379, where Redis listens, makes the test connection pass. Closed port 6999 fails
        // with ip:port in the description.
        String[] server = {"machineName", "rs1", "ip", "127.0.0.1", "port", "6379", "username", "deploy",
            "password", "secret", "path", "/srv"};
        assertEquals("100", update(concat(new String[] {"type", "testMcRsConfigs"}, server)).getString("errorcode"));
        JSONObject closed = update("type", "testMcRsConfigs", "machineName", "rs1", "ip", "127.0.0.1", "port", "6999",
            "username", "deploy", "password", "secret", "path", "/srv");
        assertTrue(closed.getString("description").contains("127.0.0.1:6999"));
        assertEquals("100", update(concat(new String[] {"type", "saveMcSelfRsConfigs"}, server)).getString("errorcode"));
        // The path saved here replaces /srv, as getMcRsConfigs then shows. That read-back has no
        // password field.
        assertEquals("100", update("type", "saveMcSelfRsPath", "path", "/srv/static").getString("errorcode"));

        JSONObject saved = data(update("type", "getMcRsConfigs", "serverType", "STATIC_RESOURCE"));
        assertEquals("/srv/static", saved.getString("path"));
        assertEquals("127.0.0.1", saved.getString("ip"));
        assertFalse(saved.containsKey("password"));

        JSONObject passed = data(update("type", "showValidation"));
        assertTrue(passed.getBooleanValue("success"));
        // With the server saved, validation passes. Its data is a JSON array of two lines: the
        // current version 6.0.1 and the target 6.0.2.
        assertEquals("[\"当前MC版本：6.0.1 | 6.0.1\",\"升级目标版本：6.0.2 | 6.0.2\"]", passed.getString("data"));
    }

    @Test
    @Order(3)
    void upgradeRunsItsStepsToSuccessAndKeepsTheirLogs() throws Exception {
        // A second start while the first is running returns the same id.
        String id = start();
        assertEquals(id, start());
        assertEquals("true", update("type", "isRunning").getString("data"));
        JSONObject status = data(update("type", "showStatus", "updateId", id));
        // Polls at most 100 times, 100 ms apart, so about 10 seconds, before asserting SUCCESS.
        for (int i = 0; i < 100 && !"SUCCESS".equals(status.getString("status")); i++) {
            Thread.sleep(100);
            status = data(update("type", "showStatus", "updateId", id));
        }
        assertEquals("SUCCESS", status.getString("status"));
        assertEquals("false", update("type", "isRunning").getString("data"));
        // ORDER BY 1 sorts by product number. This gives a fixed order, and both products end at
        // 6.0.2.
        assertEquals(java.util.List.of("cosmic_bos|6.0.2", "cosmic_mc|6.0.2"), FilterCalls.rows(FilterCalls.MARIADB_URL
            + DB, "mc", "mcpass", "SELECT FPRODUCTNUMBER, FVERSION FROM T_MC_DATACENTERVERSIONS ORDER BY 1"));

        // showLogs returns three segments. The one at index 1 covers STATIC_RESOURCE, and the one
        // at index 2 equals showSegLogs for DATACENTER_UPDATE.
        JSONArray logs = JSONArray.parseArray(update("type", "showLogs", "updateId", id).getString("data"));
        assertEquals(3, logs.size());
        assertTrue(logs.getJSONArray(1).getString(0).contains("STATIC_RESOURCE"));
        assertEquals(logs.getString(2),
            update("type", "showSegLogs", "updateId", id, "processCode", "DATACENTER_UPDATE").getString("data"));

        // There are two DM packages. The second one's log names cosmic_mc 6.0.2 and ends with the
        // log that showDmLogFromCosmic returns for its taskId.
        JSONArray dms = JSONArray.parseArray(update("type", "showDms", "updateId", id).getString("data"));
        assertEquals(2, dms.size());
        JSONObject dm = dms.getJSONObject(1);
        String dmLog = update("type", "showDmLog", "updateId", id, "id", dm.getString("id"), "taskId",
            dm.getString("taskId")).getString("data");
        String cosmicLog = data(update("type", "showDmLogFromCosmic", "taskId", dm.getString("taskId")))
            .getString("logs");
        assertTrue(dmLog.contains("cosmic_mc 6.0.2") && dmLog.endsWith(cosmicLog), dmLog);
    }

    @Test
    @Order(4)
    void stopEndsARunningUpgrade() throws Exception {
        // An upgrade stopped just after it starts reports STOPPED.
        String id = start();
        assertEquals("100", update("type", "stopExecution", "updateId", id).getString("errorcode"));
        assertEquals("STOPPED", data(update("type", "showStatus", "updateId", id)).getString("status"));
    }

    @Test
    @Order(5)
    void logRequestsNeedTheirIds() throws Exception {
        // A missing processCode, updateId or taskId each gets its own prompt.
        assertEquals("未指定日志类型。", update("type", "showSegLogs", "updateId", "1").getString("description"));
        assertEquals("本次升级信息不存在，请重试。", update("type", "showLogs").getString("description"));
        assertEquals("该DM包信息不存在，请重试。", update("type", "showDmLogFromCosmic").getString("description"));
    }

    @Test
    @Order(6)
    void finishAndThePagesLanguageEntries() throws Exception {
        // finish opens the gate, and index.html is passed on again. With no lang, the entries come
        // in simplified Chinese.
        assertEquals("100", update("type", "finish").getString("errorcode"));
        assertEquals(FilterCalls.PASSED_ON, FilterCalls.send("/index.html", null).getContentAsString());
        assertEquals("管理中心升级", data(update("type", "getSelfUpdateLanguageEntry")).getString("${selfUpdate_html_0}"));
        assertEquals("管理中心升级详情",
            data(update("type", "getSelfUpdateLogsLanguageEntry")).getString("${selfUpdateLogs_html_0}"));
    }

    /**
     * concat: copyOf makes room for both arrays and arraycopy fills the tail. For example, 2
     * fields plus 12 give 14.
     */
    private static String[] concat(String[] a, String[] b) {
        String[] res = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, res, a.length, b.length);
        return res;
    }
}
