/*
 * Walks the xdbSetting.do init wizard against a local MariaDB, RabbitMQ and Redis. @Order fixes
 * the run order because each test relies on what earlier ones stored in MC and in FilterCalls'
 * shared session. Tests 2 to 7 post doNext with a conf section to store it, then read it back by
 * calling that section's own type. Test 8 publishes everything with doSetting and checks both the
 * database tables and the config centre. Tests 9 and 10 exercise the password gate that applies
 * after init, ending with auth locked.
 */
package kd.bos.mc;

import static kd.bos.mc.FilterCalls.b64;
import static kd.bos.mc.FilterCalls.call;
import static kd.bos.mc.FilterCalls.data;
import static kd.bos.mc.FilterCalls.mariaDb;
import static kd.bos.mc.FilterCalls.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.mc.init.utils.ConfigHelper;

import org.apache.commons.lang.ArrayUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The init steps of xdbSetting.do, one after another, on the machine's MariaDB, RabbitMQ and Redis. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InitMariaDbTest {

    private static final String API = "xdbSetting.do";
    private static final String DB = "mc_init_test";
    private static final String URL = FilterCalls.MARIADB_URL + DB;

    /**
     * Every step is a call to xdbSetting.do through the shared session.
     */
    private static JSONObject step(String... params) throws Exception {
        return call(API, params);
    }

    @BeforeAll
    static void freshMc() throws Exception {
        // DB is dropped through the server URL that names no database. MC's cached and published
        // state is also cleared, so test 1 sees an uninitialised MC.
        FilterCalls.freshMc(FilterCalls.MARIADB_URL, "mc", "mcpass", DB);
    }

    @Test
    @Order(1)
    void authBeforeInitIsNotNeeded() throws Exception {
        // With no MC yet, doAuth succeeds with data and asks for no password.
        assertEquals("未初始化MC，无需认证。", step("type", "doAuth").getString("data"));
    }

    @Test
    @Order(2)
    void urlStepRefusesAnUnknownPluginAndKeepsTheUrl() throws Exception {
        JSONObject res = step("type", "doNext", "conf", "doUrl", "mcserviceurl", "http://127.0.0.1:8080/",
            "ssoplugin", "no.such.Plugin");
        // An unknown ssoplugin gives errorcode 0 and names the plugin. The retry without ssoplugin
        // passes, and doUrl shows the stored url.
        assertEquals("0", res.getString("errorcode"));
        assertTrue(res.getString("description").startsWith("未找到第三方认证插件：no.such.Plugin"));

        assertEquals("100", step("type", "doNext", "conf", "doUrl", "mcserviceurl", "http://127.0.0.1:8080/")
            .getString("errorcode"));
        assertEquals("http://127.0.0.1:8080/", data(step("type", "doUrl")).getString("mcserviceurl"));
    }

    @Test
    @Order(3)
    void testDatabaseTellsMissingDatabaseFromBadPassword() throws Exception {
        // The right password reaches the server, but DB does not exist yet, and that gives 300. A
        // wrong password gives 0 instead, with the driver's Access denied text in details. The
        // cast is needed because ArrayUtils.addAll is declared to return Object[].
        assertEquals("300", step((String[])ArrayUtils.addAll(new String[] {"type", "doTestDatabase"},
            mariaDb(DB, "mcpass"))).getString("errorcode"));

        JSONObject res = step((String[])ArrayUtils.addAll(new String[] {"type", "doTestDatabase"}, mariaDb(DB, "bad")));
        assertEquals("0", res.getString("errorcode"));
        assertTrue(res.getString("details").contains("Access denied"));
    }

    @Test
    @Order(4)
    void databaseStepIsShownWithoutPassword() throws Exception {
        assertEquals("100", step((String[])ArrayUtils.addAll(new String[] {"type", "doNext", "conf", "doDatabase"},
            mariaDb(DB, "mcpass"))).getString("errorcode"));
        // doDatabase returns the stored section without the dbpassword field.
        JSONObject shown = data(step("type", "doDatabase"));
        assertEquals(DB, shown.getString("dbinstance"));
        assertFalse(shown.containsKey("dbpassword"));
    }

    @Test
    @Order(5)
    void mqStepChecksTheBroker() throws Exception {
        JSONObject res = step("type", "doNext", "conf", "doMq", "mqtype", "rabbitmq", "mqurl", "127.0.0.1:5672",
            "mquser", "guest", "mqpassword", b64("wrong"), "mqvhost", "/");
        assertTrue(res.getString("description").startsWith("MQ连接失败："));

        assertEquals("100", step("type", "doNext", "conf", "doMq", "mqtype", "rabbitmq", "mqurl", "127.0.0.1:5672",
            "mquser", "guest", "mqpassword", b64("guest"), "mqvhost", "/").getString("errorcode"));
        assertEquals("127.0.0.1", data(step("type", "doMq")).getString("mqhost"));
    }

    @Test
    @Order(6)
    void redisStepChecksTheNode() throws Exception {
        // Nothing is expected on port 6399, so the step fails. Port 6379 has the Redis that the
        // later tests also use.
        JSONObject res = step("type", "doNext", "conf", "doRedis", "redismodel", "standalone", "redisurl",
            "127.0.0.1:6399");
        assertTrue(res.getString("description").startsWith("Redis连接失败："));

        assertEquals("100", step("type", "doNext", "conf", "doRedis", "redismodel", "standalone", "redisurl",
            "127.0.0.1:6379").getString("errorcode"));
        assertEquals("127.0.0.1:6379", data(step("type", "doRedis")).getString("redisurl"));
    }

    @Test
    @Order(7)
    void esStepAndConfirmShowEverySection() throws Exception {
        // This step's answer is not checked, only what doEs reads back. The password b64("espw==")
        // returns decoded as espw== in test 9.
        step("type", "doNext", "conf", "doEs", "esurl", "http://127.0.0.1:9200", "esusername", "elastic",
            "espassword", b64("espw=="), "logesurl", "127.0.0.1:9200", "logkafkaurl", "127.0.0.1:9092");
        assertEquals("http://127.0.0.1:9200", data(step("type", "doEs")).getString("esurl"));

        // doConfirm returns every section in one object. The loop checks one key from each of the
        // five sections.
        JSONObject all = data(step("type", "doConfirm"));
        for (String key : new String[] {"mcserviceurl", "dbinstance", "mqurl", "redisurl", "esurl"}) {
            assertTrue(all.containsKey(key), key);
        }
    }

    @Test
    @Order(8)
    void settingPublishesToDatabaseAndConfigCentre() throws Exception {
        // doSetting writes the wizard state to the new database and to the config centre.
        assertEquals("100", step("type", "doSetting").getString("errorcode"));

        // dbtype 1 is stored as mysql, and fiscluster is 0 for the single host.
        assertEquals(List.of("mysql|127.0.0.1|3306|mc|0"), rows(URL, "mc", "mcpass",
            "select fdbtype, fip, fport, fusername, fiscluster from t_mc_dbconnection"));
        // Keys live in t_mc_selfconf_l, joined on FID to their values in t_mc_selfconf.
        // containsAll allows extra keys, and the full list is printed if the check fails.
        List<String> selfConfs = rows(URL, "mc", "mcpass",
            "select l.fkey, s.fvalue from t_mc_selfconf s join t_mc_selfconf_l l on l.FID = s.FID");
        assertTrue(selfConfs.containsAll(List.of("mcserviceurl|http://127.0.0.1:8080/", "dbname|" + DB,
            "redisurl|127.0.0.1:6379", "mqhost|127.0.0.1")), selfConfs.toString());
        assertEquals(List.of("http://127.0.0.1:8080/"), rows(URL, "mc", "mcpass",
            "select fvalue from t_mc_commonconf where fnumber = 'mc.server.url'"));
        // Exactly one audit row is written, with FID 100001, for the self-config entity.
        assertEquals(List.of("100001|mc_selfconf_entity"), rows(URL, "mc", "mcpass",
            "select FID, FBIZOBJNUMBER from T_MC_AUDIT_LOG"));

        assertTrue(ConfigHelper.getData(ConfigHelper.getCommonPropPath("mc.tenant.mc.data")).contains(DB));
        assertEquals("127.0.0.1", ConfigHelper.getData(ConfigHelper.getCommonVarPath("mq.server.ip")));
        assertEquals("127.0.0.1:6379", ConfigHelper.getData(ConfigHelper.getCommonVarPath("redis.serversForCache.ip_port")));
        assertTrue(ConfigHelper.getData(ConfigHelper.getCommonPropPath("monitor.properties")).contains("http://127.0.0.1:9200"));
        assertEquals("127.0.0.1", ConfigHelper.getData(ConfigHelper.getCommonVarPath("attachmentServer.ip")));
        // After publishing, ConfigHelper's cache is empty when read with an empty key.
        assertTrue(ConfigHelper.getCache("").isEmpty());
    }

    @Test
    @Order(9)
    void afterInitEveryStepNeedsTheDatabasePassword() throws Exception {
        // Now initialised, doDatabase without auth in this session gives 400. The wrong password
        // uses one try, leaving 4.
        assertEquals("400", step("type", "doDatabase").getString("errorcode"));
        assertEquals("数据库密码错误，请重试(仍可尝试 4 次)。",
            step("type", "doAuth", "dbpassword", b64("wrong")).getString("description"));
        // The right password opens every section. Each one is read back from what doSetting
        // stored.
        assertEquals("认证成功。", step("type", "doAuth", "dbpassword", b64("mcpass")).getString("data"));

        assertEquals(DB, data(step("type", "doDatabase")).getString("dbinstance"));
        assertEquals("guest", data(step("type", "doMq")).getString("mquser"));
        JSONObject redis = data(step("type", "doRedis"));
        assertEquals("127.0.0.1:6379", redis.getString("redisurl"));
        assertEquals("standalone", redis.getString("redismodel"));
        JSONObject es = data(step("type", "doEs"));
        assertEquals("elastic", es.getString("esusername"));
        assertEquals("espw==", es.getString("espassword"));

        // The auth lives in the session, so a fresh session gets 400 again.
        FilterCalls.newSession();
        assertEquals("400", step("type", "doDatabase").getString("errorcode"));
    }

    @Test
    @Order(10)
    void authLocksAfterTheFifthWrongPassword() throws Exception {
        // The count starts again at 4 after test 9's success and new session. Four wrong tries
        // report 4, 3, 2 and 1 tries left.
        for (int i = 4; i > 0; i--) {
            assertEquals(String.format("数据库密码错误，请重试(仍可尝试 %s 次)。", i),
                step("type", "doAuth", "dbpassword", b64("wrong")).getString("description"));
        }
        // The fifth wrong try locks auth.
        assertEquals("身份认证已锁定，请联系管理员。", step("type", "doAuth", "dbpassword", b64("wrong")).getString("description"));
        // Once auth is locked, even the right password gets the locked message.
        assertEquals("身份认证已锁定，请联系管理员。", step("type", "doAuth", "dbpassword", b64("mcpass")).getString("description"));
    }
}
