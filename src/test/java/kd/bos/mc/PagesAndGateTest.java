/*
 * Fetches the self-update pages, and checks the gate in the filter chain that either passes a
 * request on to the rest of the app or answers with the update page. An uninitialised MC passes
 * every page. After doApi, index.html gets the patch page while dataBaseSetting.html still passes.
 * Only the finish call opens index.html again.
 */
package kd.bos.mc;

import static kd.bos.mc.FilterCalls.PASSED_ON;
import static kd.bos.mc.FilterCalls.call;
import static kd.bos.mc.FilterCalls.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The self-update pages, and the version gate in front of the rest of the web app. */
class PagesAndGateTest {

    private static final String DB = "mc_gate_test";
    private static final String URL = FilterCalls.MARIADB_URL + DB;

    /**
     * get returns the body of a call through the full filter chain, made in the shared session.
     */
    private static String get(String uri, String... params) throws Exception {
        return send(uri, null, params).getContentAsString();
    }

    @BeforeAll
    static void freshMc() throws Exception {
        FilterCalls.freshMc(FilterCalls.MARIADB_URL, "mc", "mcpass", DB);
    }

    @Test
    void pagesComeWithTheirStylesAndScripts() throws Exception {
        for (String page : new String[] {get("/", "selfUpdate", "true"),
            get("/", "selfUpdateLogs", "true", "updateId", "1")}) {
            assertTrue(page.contains("fetch('mdbSetting.do'") && page.contains("font-family"), page);
            // A leftover ${name.css} or ${name.js} placeholder means a style or script was not put
            // into the page. (?s) lets .* span line breaks.
            assertFalse(page.matches("(?s).*\\$\\{[A-Za-z]+\\.(css|js)}.*"), page);
        }
    }

    @Test
    void gateShowsTheUpdatePageWhileMcIsBelowThePatch() throws Exception {
        assertEquals(PASSED_ON, get("/index.html"));
        FilterCalls.initByApi(FilterCalls.apiBody(FilterCalls.mariaDb(DB, "mcpass")));

        assertTrue(get("/index.html").contains("id=\"patch\""));
        assertEquals(PASSED_ON, get("/dataBaseSetting.html"));

        // Raising the stored version to 6.0.2 alone leaves the gate shut. Only finish opens it.
        FilterCalls.sql(URL, "mc", "mcpass", "UPDATE T_MC_DATACENTERVERSIONS SET FVERSION = '6.0.2'");
        assertTrue(get("/index.html").contains("id=\"patch\""));
        call("mdbSetting.do", "type", "finish");
        assertEquals(PASSED_ON, get("/index.html"));
    }
}
