package kd.bos.mc;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.login.http.KDRequestWrapperFilter;
import kd.bos.mc.init.utils.ConfigHelper;
import kd.bos.mc.init.utils.InitDeploySender;
import kd.bos.mc.update.MCUpdateFilter;

import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** Sends requests through the filters as web.xml joins them, and the machine's services the tests use. */
public final class FilterCalls {

    public static final String PASSED_ON = "passed on";
    public static final String MARIADB_URL = "jdbc:mysql://127.0.0.1:3306/";
    public static final String POSTGRES_URL = "jdbc:postgresql://127.0.0.1:5432/";

    private static final HttpServlet REST_OF_APP = new HttpServlet() {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
            resp.getWriter().write(PASSED_ON);
        }
    };

    /** The caller's session, kept from call to call as a browser keeps its cookie. */
    private static MockHttpSession session = new MockHttpSession();

    private FilterCalls() {
    }

    /** The calls after this come from another caller. */
    public static void newSession() {
        session = new MockHttpSession();
    }

    /** A request to uri with the given name/value parameters, and a body when json is not null. */
    public static MockHttpServletResponse send(String uri, String json, String... params) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
        request.setSession(session);
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        if (json != null) {
            request.setContentType("application/json");
            request.setContent(json.getBytes(StandardCharsets.UTF_8));
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        new MockFilterChain(REST_OF_APP, new KDRequestWrapperFilter(), new MCUpdateFilter()).doFilter(request, response);
        return response;
    }

    public static JSONObject call(String api, String... params) throws Exception {
        return JSONObject.parseObject(send("/" + api, null, params).getContentAsString());
    }

    /** The data of a successful answer, parsed. */
    public static JSONObject data(JSONObject res) {
        return JSONObject.parseObject(res.getString("data"));
    }

    public static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Form fields of the database step on the machine's MariaDB. */
    public static String[] mariaDb(String instance, String password) {
        return new String[] {"dbtype", "1", "dbhost", "127.0.0.1", "dbport", "3306", "dbinstance", instance,
            "dbuser", "mc", "dbpassword", b64(password)};
    }

    /** A doApi body that initialises MC in one call, with the database fields given as name/value pairs. */
    public static String apiBody(String... dbFields) {
        JSONObject body = new JSONObject();
        String[] fields = {"type", "doApi", "mcserviceurl", "http://127.0.0.1:8080/", "mqtype", "rabbitmq",
            "mqhost", "127.0.0.1", "mqport", "5672", "mquser", "guest", "mqpassword", b64("guest"), "mqvhost", "/",
            "redismodel", "standalone", "redisurl", "127.0.0.1:6380", "redispassword", b64("redispw"),
            "esurl", "http://127.0.0.1:9200", "esusername", "elastic", "espassword", b64("espw"),
            "logesurl", "127.0.0.1:9200", "logkafkaurl", "127.0.0.1:9092"};
        for (String[] pairs : new String[][] {fields, dbFields}) {
            for (int i = 0; i < pairs.length; i += 2) {
                body.put(pairs[i], pairs[i + 1]);
            }
        }
        return body.toJSONString();
    }

    public static JSONObject initByApi(String body) throws Exception {
        return JSONObject.parseObject(send("/xdbSetting.do", body).getContentAsString());
    }

    /** Forgets MC's published settings and cached steps, and drops the database, as before a first init. */
    public static void freshMc(String jdbcUrl, String user, String password, String instance) throws Exception {
        forgetMc();
        sql(jdbcUrl, user, password, "DROP DATABASE IF EXISTS " + instance);
    }

    /** Forgets MC's published settings and cached steps, as before a first init. */
    public static void forgetMc() throws Exception {
        ConfigHelper.removeCache();
        InitDeploySender.create().delete(ConfigHelper.getCommonPropPath("mc.tenant.mc.data"));
        call("mdbSetting.do", "type", "finish");
    }

    public static void sql(String jdbcUrl, String user, String password, String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(jdbcUrl, user, password); Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }

    public static List<String> rows(String jdbcUrl, String user, String password, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(jdbcUrl, user, password); Statement st = c.createStatement();
            java.sql.ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
