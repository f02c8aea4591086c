/*
 * Runs the doApi request type, which takes every init field in one JSON body, against a PostgreSQL
 * server on the local machine, and runs the doNext Redis step in cluster mode. Each call goes
 * through FilterCalls, so all calls share one static session. Before the tests, MC's published
 * settings are forgotten and the test database is dropped, so the first doApi call meets an
 * uninitialised MC.
 */
package kd.bos.mc;

import static kd.bos.mc.FilterCalls.b64;
import static kd.bos.mc.FilterCalls.call;
import static kd.bos.mc.FilterCalls.data;
import static kd.bos.mc.FilterCalls.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** doApi, which initialises MC in one call, here on the machine's PostgreSQL; and the Redis cluster check. */
class InitApiPostgresTest {

    private static final String DB = "mc_pg_test";
    private static final String URL = FilterCalls.POSTGRES_URL + DB;
    /**
     * dbtype 10 selects PostgreSQL. doDatabase later echoes 10, while t_mc_dbconnection stores the
     * name postgresql.
     */
    private static final String[] PG = {"dbtype", "10", "dbhost", "127.0.0.1", "dbport", "5432", "dbinstance", DB,
        "dbuser", "postgres", "dbpassword", b64("pgpass")};

    @BeforeAll
    static void freshMc() throws Exception {
        // This connects to the postgres maintenance database, because DB itself is the one being
        // dropped. The postgres user is given an empty password.
        FilterCalls.freshMc(FilterCalls.POSTGRES_URL + "postgres", "postgres", "", DB);
    }

    @Test
    void apiInitialisesMcOnPostgres() throws Exception {
        // Renaming the mqvhost key leaves the MQ virtual host field empty, so doApi refuses the
        // body with a description that names that field.
        String missing = FilterCalls.apiBody(PG).replace("\"mqvhost\"", "\"other\"");
        assertTrue(FilterCalls.initByApi(missing).getString("description").contains("存在参数为空：MQ虚拟主机"));

        assertEquals("MC初始化完成。", FilterCalls.initByApi(FilterCalls.apiBody(PG)).getString("data"));
        assertEquals(List.of("postgresql|127.0.0.1|5432|postgres|" + DB), rows(URL, "postgres", "",
            "select fdbtype, fip, fport, fusername, finstancename from t_mc_dbconnection"));
        // The Redis self-config value is stored as url, then a slash, then the password run
        // through Encrypters.encode, not the plain redispw.
        assertTrue(rows(URL, "postgres", "", "select fvalue from t_mc_selfconf").contains("127.0.0.1:6380/"
            + kd.bos.encrypt.Encrypters.encode("redispw")));

        // After init, doDatabase only answers once doAuth has accepted the database password in
        // this session.
        assertEquals("认证成功。", call("xdbSetting.do", "type", "doAuth", "dbpassword", b64("pgpass")).getString("data"));
        assertEquals("10", data(call("xdbSetting.do", "type", "doDatabase")).getString("dbtype"));
    }

    @Test
    void redisClusterIsChecked() throws Exception {
        // Three cluster nodes that answer give 100. Nodes on ports 7101 and 7102 are expected not
        // to answer, which gives the Redis failure prefix.
        assertEquals("100", call("xdbSetting.do", "type", "doNext", "conf", "doRedis", "redismodel", "cluster",
            "redisurl", "127.0.0.1:7001,127.0.0.1:7002,127.0.0.1:7003").getString("errorcode"));
        assertTrue(call("xdbSetting.do", "type", "doNext", "conf", "doRedis", "redismodel", "cluster", "redisurl",
            "127.0.0.1:7101,127.0.0.1:7102").getString("description").startsWith("Redis连接失败："));
    }
}
