/*
 * Supplies language data to the self-update pages as JSON objects: the list of selectable
 * languages as code-to-name pairs, and two maps from page placeholder tokens to localized label
 * text. The language list starts from a one-entry zh_CN default and adds two more languages to it.
 * Any exception while building the list falls back to that default alone. Each label map is built
 * fresh on every call, and its labels are resolved through ResManager each time rather than
 * cached. The methods share no state except the logger, so they can be called in any order.
 */
package kd.bos.mc.lang;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LangService {
    private static final Log LOG = LogFactory.getLog(LangService.class);

    /**
     * 支持备用的多语言：zh_TW 和 en_US
     */
    public static JSONObject getEnableLangList(){
        // Returns pairs keyed by Lang.name(), so the normal path yields three keys: zh_CN, zh_TW
        // and en_US. The display names are fixed literals, each written in its own language. They
        // are not looked up through ResManager, so they read the same whatever language is
        // current.
        try {

            // getDefaultLang returns a new object on every call, so adding entries to it here does
            // not change what later callers receive.
            JSONObject langList = getDefaultLang();
            langList.put(Lang.zh_TW.name(),"繁體中文");
            langList.put(Lang.en_US.name(), "English");
            // True only when the JVM system property mc_enable_lang_debug is set to "true",
            // ignoring case. The serialized list is then written at warn level.
            if (isDebug()) {
                LOG.warn("getEnableLangList:" + JSON.toJSONString(langList));
            }
            return langList;
        } catch (Exception ex) {
            // Any exception from building or serializing the list is logged and does not
            // propagate. Execution falls through to the fallback below.
            LOG.error("getEnableLangList error", ex);
        }
        // The fallback builds a new zh_CN-only object instead of returning the partly filled list
        // from the try block, so the caller never sees a half-built list.
        return getDefaultLang();
    }

    /**
     * Base of every language list: a new object with one entry, mapping zh_CN to its display name.
     */
    private static JSONObject getDefaultLang() {
        JSONObject  defaultLang = new JSONObject();
        defaultLang.put(Lang.zh_CN.name(),"简体中文");
        return defaultLang;
    }

    /**
     * Boolean.getBoolean reads a system property, for example one set with
     * -Dmc_enable_lang_debug=true, not an environment variable. An unset value or any value other
     * than "true" gives false.
     */
    private static boolean isDebug() {
        return Boolean.getBoolean("mc_enable_lang_debug");
    }

    //模板升级页面所有多语言词条
    public static JSONObject getSelfUpdateLanguageEntry(){
        // Keys are full ${...} placeholder tokens, not bare names. Each value comes from
        // ResManager.loadKDString with the Chinese default text, a resource id and the project key
        // bos-mc-init, and the empty Object array passes no format arguments. JSONObject.put
        // replaces an existing key, so every token must be unique or the later label silently
        // wins.
        JSONObject lentry = new JSONObject();

        lentry.put("${selfUpdate_html_0}", ResManager.loadKDString("管理中心升级", "LangService_1", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_html_2}", ResManager.loadKDString("数据处理中...", "LangService_3", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_0}", ResManager.loadKDString("补丁升级确认", "LangService_4", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_1}", ResManager.loadKDString("补丁说明", "LangService_5", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_2}", ResManager.loadKDString("正在获取补丁描述...", "LangService_6", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_3}", ResManager.loadKDString("暂不升级", "LangService_7", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_4}", ResManager.loadKDString("暂无详细描述", "LangService_8", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_5}", ResManager.loadKDString("发布时间：", "LangService_9", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_6}", ResManager.loadKDString("产品版本：", "LangService_10", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_7}", ResManager.loadKDString("正在升级中，请稍后", "LangService_11", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_8}", ResManager.loadKDString("环境信息检测", "LangService_12", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_9}", ResManager.loadKDString("检测中", "LangService_13", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_10}", ResManager.loadKDString("正在获取检测信息...", "LangService_14", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_11}", ResManager.loadKDString("管理中心", "LangService_15", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_12}", ResManager.loadKDString("查看详情", "LangService_16", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_13}", ResManager.loadKDString("检测通过", "LangService_17", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_14}", ResManager.loadKDString("正在获取升级状态...", "LangService_18", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_15}", ResManager.loadKDString("修改", "LangService_19", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_16}", ResManager.loadKDString("检测失败", "LangService_20", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_17}", ResManager.loadKDString("升级已停止", "LangService_21", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_18}", ResManager.loadKDString("获取升级数据失败，或本次升级信息不存在，请刷新重试。", "LangService_22", "bos-mc-init", new Object[0]));
        // Resource ids are matched as literal strings, so the position of LangService_2 out of the
        // neighbouring sequence has no effect. Changing the id would detach this label from its
        // existing translations.
        lentry.put("${selfUpdate_js_19}", ResManager.loadKDString("关闭页面", "LangService_2", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_20}", ResManager.loadKDString("自升级已完成，为使新版本配置生效，请立即手动重启MC服务。", "LangService_23", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_21}", ResManager.loadKDString("升级失败", "LangService_24", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_22}", ResManager.loadKDString("升级成功", "LangService_25", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_23}", ResManager.loadKDString("上一步", "LangService_26", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_24}", ResManager.loadKDString("确认升级", "LangService_27", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_25}", ResManager.loadKDString("停止升级", "LangService_28", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_26}", ResManager.loadKDString("操作成功，升级已停止。", "LangService_29", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_27}", ResManager.loadKDString("登录MC", "LangService_30", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_28}", ResManager.loadKDString("重新升级", "LangService_31", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_29}", ResManager.loadKDString("无法加载响应数据，可能MC服务中断或正在重启，请刷新重试。", "LangService_32", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_30}", ResManager.loadKDString("静态资源配置", "LangService_33", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_31}", ResManager.loadKDString("名称", "LangService_34", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_32}", ResManager.loadKDString("请填写机器名称", "LangService_35", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_33}", ResManager.loadKDString("请填写IP", "LangService_36", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_34}", ResManager.loadKDString("端口", "LangService_37", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_35}", ResManager.loadKDString("请填写端口", "LangService_38", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_36}", ResManager.loadKDString("用户名", "LangService_39", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_37}", ResManager.loadKDString("请填写用户名", "LangService_40", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_38}", ResManager.loadKDString("密码", "LangService_41", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_39}", ResManager.loadKDString("请填写密码", "LangService_42", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_40}", ResManager.loadKDString("路径", "LangService_43", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_41}", ResManager.loadKDString("请填写路径", "LangService_44", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_42}", ResManager.loadKDString("取消", "LangService_45", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_43}", ResManager.loadKDString("测试连接", "LangService_46", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_44}", ResManager.loadKDString("保存", "LangService_47", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_45}", ResManager.loadKDString("获取MC静态资源配置异常。", "LangService_48", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_46}", ResManager.loadKDString("连接成功。", "LangService_49", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_47}", ResManager.loadKDString("保存成功。", "LangService_50", "bos-mc-init", new Object[0]));
        // These update-stage and status labels use ids LangService_51 to LangService_59.
        // getSelfUpdateLogsLanguageEntry uses the same ids, so one translation serves both pages.
        lentry.put("${selfUpdate_js_48}", ResManager.loadKDString("应用仓库更新", "LangService_51", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_49}", ResManager.loadKDString("静态资源更新", "LangService_52", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_50}", ResManager.loadKDString("数据中心升级", "LangService_53", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_51}", ResManager.loadKDString("等待", "LangService_54", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_52}", ResManager.loadKDString("执行中", "LangService_55", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_53}", ResManager.loadKDString("成功", "LangService_56", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_54}", ResManager.loadKDString("失败", "LangService_57", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_55}", ResManager.loadKDString("失败(超时)", "LangService_58", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_56}", ResManager.loadKDString("终止", "LangService_59", "bos-mc-init", new Object[0]));
        // LangService_60 to LangService_62 are also shared with getSelfUpdateLogsLanguageEntry,
        // which repeats these three messages under its own tokens.
        lentry.put("${selfUpdate_js_57}", ResManager.loadKDString("获取多语言数据失败，请刷新重试。", "LangService_60", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_58}", ResManager.loadKDString("获取多语言词条失败，请刷新重试。", "LangService_61", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdate_js_59}", ResManager.loadKDString("正在升级不支持更换语言。", "LangService_62", "bos-mc-init", new Object[0]));

        // The map holds 62 entries: html_0, html_2 and js_0 through js_59.
        return  lentry;

    }

    //模板升级详情页面所有多语言词条
    public static JSONObject getSelfUpdateLogsLanguageEntry(){
        // Built the same way as getSelfUpdateLanguageEntry, with tokens prefixed selfUpdateLogs_.
        // Because this is a separate object, a token here never collides with one in the other map
        // even when both use the same label text.
        JSONObject lentry = new JSONObject();

        lentry.put("${selfUpdateLogs_html_0}", ResManager.loadKDString("管理中心升级详情", "LangService_63", "bos-mc-init", new Object[0]));
        // Reuses LangService_3 from the other map, so both pages show the same translated text for
        // this label.
        lentry.put("${selfUpdateLogs_html_1}", ResManager.loadKDString("数据处理中...", "LangService_3", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_0}", ResManager.loadKDString("应用仓库更新", "LangService_51", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_1}", ResManager.loadKDString("静态资源更新", "LangService_52", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_2}", ResManager.loadKDString("数据中心升级", "LangService_53", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_3}", ResManager.loadKDString("等待", "LangService_54", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_4}", ResManager.loadKDString("执行中", "LangService_55", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_5}", ResManager.loadKDString("成功", "LangService_56", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_6}", ResManager.loadKDString("失败", "LangService_57", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_7}", ResManager.loadKDString("失败(超时)", "LangService_58", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_8}", ResManager.loadKDString("终止", "LangService_59", "bos-mc-init", new Object[0]));
        // LangService_64 appears only in this map. All the other status ids in this block come
        // from the shared LangService_51 to LangService_59 range.
        lentry.put("${selfUpdateLogs_js_9}", ResManager.loadKDString("就绪", "LangService_64", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_10}", ResManager.loadKDString("获取多语言数据失败，请刷新重试。", "LangService_60", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_11}", ResManager.loadKDString("获取多语言词条失败，请刷新重试。", "LangService_61", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_12}", ResManager.loadKDString("正在升级不支持更换语言。", "LangService_62", "bos-mc-init", new Object[0]));
        // Uses LangService_65 rather than LangService_1, which getSelfUpdateLanguageEntry pairs
        // with a similar Chinese default. The two ids can therefore carry different translations.
        lentry.put("${selfUpdateLogs_js_13}", ResManager.loadKDString("管理中心升级", "LangService_65", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_14}", ResManager.loadKDString("升级总耗时：", "LangService_66", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_15}", ResManager.loadKDString("未知", "LangService_67", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_16}", ResManager.loadKDString("升级内容（元数据包名称）", "LangService_68", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_17}", ResManager.loadKDString("升级状态", "LangService_69", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_18}", ResManager.loadKDString("升级耗时", "LangService_70", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_19}", ResManager.loadKDString("操作", "LangService_71", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_20}", ResManager.loadKDString("查看详情", "LangService_16", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_21}", ResManager.loadKDString("事项", "LangService_72", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_22}", ResManager.loadKDString("日志详情", "LangService_73", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_23}", ResManager.loadKDString("退出", "LangService_74", "bos-mc-init", new Object[0]));
        // Shares LangService_32 with js_29 in getSelfUpdateLanguageEntry, so the message about
        // failing to load response data reads the same on both pages.
        lentry.put("${selfUpdateLogs_js_24}", ResManager.loadKDString("无法加载响应数据，可能MC服务中断或正在重启，请刷新重试。", "LangService_32", "bos-mc-init", new Object[0]));
        // js_25 to js_28 hold single time-unit words, each its own resource id, so each unit
        // translates on its own.
        lentry.put("${selfUpdateLogs_js_25}", ResManager.loadKDString("秒", "LangService_75", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_26}", ResManager.loadKDString("毫秒", "LangService_76", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_27}", ResManager.loadKDString("分", "LangService_77", "bos-mc-init", new Object[0]));
        lentry.put("${selfUpdateLogs_js_28}", ResManager.loadKDString("时", "LangService_78", "bos-mc-init", new Object[0]));

        // The map holds 31 entries: html_0, html_1 and js_0 through js_28.
        return  lentry;

    }
}
