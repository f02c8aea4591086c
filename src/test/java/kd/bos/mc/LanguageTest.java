/*
 * Checks the language list of mdbSetting.do, and that prompts from both endpoints follow the lang
 * parameter. This runs on an MC whose published settings have been forgotten. When no lang is
 * given, prompts come in simplified Chinese.
 */
package kd.bos.mc;

import static kd.bos.mc.FilterCalls.call;
import static kd.bos.mc.FilterCalls.data;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The languages MC offers, and its prompts in the language a request asks for. */
class LanguageTest {

    @BeforeAll
    static void uninitialisedMc() throws Exception {
        FilterCalls.forgetMc();
    }

    @Test
    void getLanguageListsTheThreeLanguages() throws Exception {
        JSONObject res = call("mdbSetting.do", "type", "getLanguage");
        assertEquals("100", res.getString("errorcode"));
        // The language keys must be exactly these three. Set.equals ignores their order.
        assertEquals(data(res).keySet(), java.util.Set.of("zh_CN", "zh_TW", "en_US"));
    }

    @Test
    void promptsFollowTheLangParameter() throws Exception {
        assertEquals("Unknown request type: nosuch",
            call("xdbSetting.do", "type", "nosuch", "lang", "en_US").getString("description"));
        assertEquals("未知的請求類型：nosuch",
            call("xdbSetting.do", "type", "nosuch", "lang", "zh_TW").getString("description"));
        assertEquals("未知的请求类型：nosuch", call("xdbSetting.do", "type", "nosuch").getString("description"));
        // showSegLogs is given an updateId but no log type, so it answers with the missing-type
        // prompt in the requested language.
        assertEquals("No log type was given.",
            call("mdbSetting.do", "type", "showSegLogs", "updateId", "1", "lang", "en_US").getString("description"));
        // Language entries map page placeholders such as ${selfUpdate_html_0} to text.
        assertEquals("MC upgrade", data(call("mdbSetting.do", "type", "getSelfUpdateLanguageEntry", "lang", "en_US"))
            .getString("${selfUpdate_html_0}"));
    }
}
