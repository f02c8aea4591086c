/*
 * Servlet filter that routes management-console requests and blocks the console until it reaches a
 * minimum version. The two .do endpoints are handled in process by MCServerAction and
 * MCUpdateAction, and query flags serve the self-update and update-log pages. Any other request
 * passes down the chain only when the installed version is at least the minimum version from the
 * patch. Both versions are cached in static fields shared by every request: the current one is
 * read from T_MC_DATACENTERVERSIONS, preferring cosmic_mc over cosmic_bos and falling back to
 * 3.0.000. The minimum comes from MCUpdateProxy.showDescription, falling back to 6.0.1, and
 * clearVersionCache resets only the current one.
 */
package kd.bos.mc.update;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.LoginUtils;
import kd.bos.mc.init.MCServerAction;
import kd.bos.mc.init.helper.MCInitDBHelper;
import kd.bos.mc.init.utils.MCRequestUtils;
import kd.bos.mc.init.utils.SqlHelper;
import kd.bos.mc.lang.ResourcesManager;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;

public class MCUpdateFilter implements Filter {

    /**
     * Filled with String.format using the constant data-center id and the pre-quoted product list
     * below; no request input goes into this SQL.
     */
    private static final String SQL_QUERY_MC_VERSION = "SELECT FPRODUCTNUMBER, FVERSION FROM T_MC_DATACENTERVERSIONS"
        + " WHERE FDATACENTERID = %s AND FPRODUCTNUMBER IN (%s)";

    /**
     * Already quoted and comma-separated so it can be dropped straight into the IN clause.
     */
    private static final String MC_PRODUCT_NUMBER = "'cosmic_bos', 'cosmic_mc'";

    private static final String MC_VERSION_DEFAULT = "3.0.000";

    private static final String MC_INIT_API = "xdbSetting.do";

    private static final String MC_UPDATE_API = "mdbSetting.do";

    private static final String MC_UPDATE_DO_PARAM = "selfUpdate";

    private static final String MC_UPDATE_LOG_PARAM = "selfUpdateLogs";

    private static final String MC_UPDATE_ID_PARAM = "updateId";

    private static final String PATH_WEBAPP = "kd/bos/mc/webapp/";

    private static final String MC_LANG = "lang";

    private static final long MC_DC_ID = 0L;

    /**
     * Set in init from the JVM system property mc_update_filter_debug; Boolean.getBoolean is true
     * only when that property equals "true", ignoring case.
     */
    private static boolean IS_DEBUG = false;

    /**
     * Minimum version from the patch, cached after the first lookup; once set, including to the
     * fallback, it is not looked up again.
     */
    private static String MC_VERSION_LEAST;

    /**
     * Installed version cached from the database; left empty after a failed lookup so a later
     * request retries.
     */
    private static String MC_CURRENT_VERSION;

    private static final Log LOGGER = LogFactory.getLog(MCUpdateFilter.class);

    @Override
    public void init(FilterConfig filterConfig) {
        IS_DEBUG = Boolean.getBoolean("mc_update_filter_debug");
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
        throws IOException, ServletException {

        if (IS_DEBUG) {
            LOGGER.warn(String.format("USE MC UPDATE FILTER...CURRENT VERSION: %s.", MC_CURRENT_VERSION));
        }

        HttpServletRequest request = (HttpServletRequest)servletRequest;
        HttpServletResponse response = (HttpServletResponse)servletResponse;

        // Applied before any routing, so the language is set on the RequestContext for every
        // branch below, the .do handlers included.
        String lang = request.getParameter(MC_LANG);
        if (StringUtils.isNotEmpty(lang)) {
            RequestContext.create().setLang(Lang.from(lang));
        }

        // The API name is the last path segment: "/mc/mdbSetting.do" splits into ["", "mc",
        // "mdbSetting.do"], giving "mdbSetting.do". For "/" split drops the trailing empty strings
        // and returns a zero-length array, which the count check turns into an empty name.
        String[] contexts = request.getRequestURI().split("/");
        int count = contexts.length;
        String api = count > 0 ? contexts[count - 1] : StringUtils.getEmpty();
        // A substring match, so any last segment containing "dataBaseSetting" goes down the chain
        // without the version check.
        if (api.contains("dataBaseSetting")) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        } else if (MC_INIT_API.equals(api)) {
            try {
                new MCServerAction().dbSetting(request, response);
                return;
            } catch (Exception e) {
                throw new ServletException(e);
            }
        } else if (MC_UPDATE_API.equals(api)) {
            try {
                new MCUpdateAction().mcUpdate(request, response);
                return;
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }

        // 按 URL 输出镜像拓扑升级、查看升级日志页面
        String doUpdate = request.getParameter(MCUpdateFilter.MC_UPDATE_DO_PARAM);
        // parseBoolean accepts "true" in any case and treats null as false; when it is true the
        // update page is served whatever the version.
        if (Boolean.parseBoolean(doUpdate)) {
            LoginUtils.outputString(response, MCUpdateFilter.getSelfUpdateHtml());
            return;
        }
        String showLogs = request.getParameter(MCUpdateFilter.MC_UPDATE_LOG_PARAM);
        String updateId = request.getParameter(MCUpdateFilter.MC_UPDATE_ID_PARAM);
        // The log page needs both selfUpdateLogs=true and a non-empty updateId; otherwise the
        // request falls through to the version check.
        if (Boolean.parseBoolean(showLogs) && StringUtils.isNotEmpty(updateId)) {
            LoginUtils.outputString(response, MCUpdateFilter.getSelfUpdateLogHtml());
            return;
        }

        // 版本检查
        if (StringUtils.isEmpty(MCUpdateFilter.MC_CURRENT_VERSION)) {
            // If the version lookup fails, the request is let through this time and the cache
            // stays empty, so the next request queries again.
            try {
                Map<String, String> versionMap = MCUpdateFilter.getVersion(request);
                MCUpdateFilter.MC_CURRENT_VERSION = MCUpdateFilter.getMcCurrentVersion(versionMap);
            } catch (Exception e) {
                LOGGER.error(ResourcesManager.getPromptWord("获取版本信息异常，暂时放行。", "MCUpdateFilter_0"), e);
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            }
        }

        // 拉起补丁中提供的最低版本
        if (StringUtils.isEmpty(MCUpdateFilter.MC_VERSION_LEAST)) {
            try {
                // Failure caches the fallback 6.0.1. A null productVersion from the patch is
                // cached as null and so is fetched again on the next request.
                MCUpdateFilter.MC_VERSION_LEAST = MCUpdateFilter.getPatchVersion(request);
            } catch (Exception e) {
                LOGGER.warn("Invoke getPatchVersion error.", e);
                MCUpdateFilter.MC_VERSION_LEAST = "6.0.1";
            }
        }

        if (IS_DEBUG) {
            LOGGER.warn(String.format("MC_CURRENT_VERSION = %s, MC_VERSION_LEAST = %s.", MC_CURRENT_VERSION,
                MCUpdateFilter.MC_VERSION_LEAST));
        }

        // 比较版本, 当前版本 >= 最小版本 放行
        int result = MCUpdateFilter.compareVersion(MCUpdateFilter.MC_CURRENT_VERSION, MCUpdateFilter.MC_VERSION_LEAST);
        // compareVersion returns -2 when either version is null or cannot be parsed, which also
        // fails this test. Examples: "6.0.1" against "6.0.1" gives 0 and the request passes; "5.9"
        // against "6.0.1" gives -1 and the update page is shown.
        if (result >= 0) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        // Below the minimum, the self-update page replaces the requested resource and the chain is
        // not called.
        LoginUtils.outputString(response, MCUpdateFilter.getSelfUpdateHtml());
    }

    @Override
    public void destroy() {}

    /**
     * Lookup order is cosmic_mc, then cosmic_bos, then the 3.0.000 default, so this never returns
     * null or empty.
     */
    static String getMcCurrentVersion(Map<String, String> versionMap) {

        String cv = MCUpdateFilter.getMcVersion(versionMap);
        if (StringUtils.isEmpty(cv)) {
            cv = MCUpdateFilter.getBosVersion(versionMap);
        }
        if (StringUtils.isEmpty(cv)) {
            cv = MCUpdateFilter.MC_VERSION_DEFAULT;
        }
        return cv;

    }

    static String getBosVersion(Map<String, String> versionMap) {
        return versionMap.get("cosmic_bos");
    }

    static String getMcVersion(Map<String, String> versionMap) {
        return versionMap.get("cosmic_mc");
    }

    /**
     * Scans the products array of the patch description and returns the productVersion of the
     * first entry whose productNumber is cosmic_mc. It throws when the description is null or no
     * entry matches.
     */
    static String getPatchVersion(HttpServletRequest request) throws Exception {

        MCRequestUtils.handleSession(request);
        JSONObject info = MCUpdateProxy.showDescription();
        if (Objects.isNull(info)) {
            throw new Exception("Get patch info error, get null.");
        }
        JSONArray products = info.getJSONArray("products");
        for (Object o : products) {
            @SuppressWarnings("unchecked")
            Map<String, Object> product = (Map<String, Object>)o;
            String number = (String)product.get("productNumber");
            if ("cosmic_mc".equals(number)) {
                return (String)product.get("productVersion");
            }
        }

        throw new Exception("Get cosmic_mc version error, get null.");

    }

    /**
     * Builds a map from product number to version from the MC data source given by MCInitDBHelper;
     * an empty source config throws. If a product has more than one row, the last row read wins.
     * Columns are read by their lower-case names.
     */
    static Map<String, String> getVersion(HttpServletRequest request) throws Exception {

        JSONObject src = MCInitDBHelper.get(request);
        if (src.isEmpty()) {
            throw new Exception("Get mc data source by zk error, get null.");
        }

        SqlHelper db = new SqlHelper(src, false);
        List<JSONObject> versions = db.query(
            String.format(MCUpdateFilter.SQL_QUERY_MC_VERSION, MCUpdateFilter.MC_DC_ID, MCUpdateFilter.MC_PRODUCT_NUMBER), true);
        Map<String, String> versionMap = new HashMap<>(versions.size());
        for (JSONObject v : versions) {
            versionMap.put(v.getString("fproductnumber"), v.getString("fversion"));
        }

        return versionMap;
    }

    /**
     * Returns 1, 0 or -1 for greater, equal or less, and -2 when either input is null, the types
     * differ, or any segment cannot be parsed. Strings are split on dots, padded with zeros, and
     * then compared one segment at a time by recursing on the remaining segments.
     */
    private static int compareVersion(Object version1, Object version2) {

        if (version1 == null || version2 == null) {
            return -2;
        }

        BigInteger[] numbers1;
        BigInteger[] numbers2;

        // Only the recursive calls pass BigInteger arrays; both are built here at the same length,
        // so this branch handles every level after the first.
        if (version1 instanceof BigInteger[] && version2 instanceof BigInteger[]
            && ((BigInteger[])version1).length == ((BigInteger[])version2).length) {
            numbers1 = (BigInteger[])version1;
            numbers2 = (BigInteger[])version2;
        } else if (version1 instanceof String && version2 instanceof String) {
            String[] parts1 = ((String)version1).split("\\.");
            String[] parts2 = ((String)version2).split("\\.");
            // The shorter version is padded with "0": "6.0" against "6.0.1" becomes [6,0,0]
            // against [6,0,1] and compares as -1.
            if (parts1.length < parts2.length) {
                String[] temp = Arrays.copyOf(parts1, parts2.length);
                for (int i = parts1.length; i < parts2.length; i++) {
                    temp[i] = "0";
                }
                parts1 = temp;
            } else if (parts1.length > parts2.length) {
                String[] temp = Arrays.copyOf(parts2, parts1.length);
                for (int i = parts2.length; i < parts1.length; i++) {
                    temp[i] = "0";
                }
                parts2 = temp;
            }
            int length = parts1.length;
            numbers1 = new BigInteger[length];
            numbers2 = new BigInteger[length];
            for (int i = 0; i < length; i++) {
                try {
                    // Each segment must fit Long.parseLong, so "1a", an empty segment from "6..1",
                    // or a value beyond the long range makes the whole comparison -2.
                    numbers1[i] = BigInteger.valueOf(Long.parseLong(parts1[i]));
                    numbers2[i] = BigInteger.valueOf(Long.parseLong(parts2[i]));
                } catch (Exception e) {
                    return -2;
                }
            }
        } else {
            return -2;
        }

        if (numbers1[0].compareTo(numbers2[0]) > 0) {
            return 1;
        } else if (numbers1[0].compareTo(numbers2[0]) < 0) {
            return -1;
        } else {
            // Base case: once every segment has matched, the versions are equal.
            if (numbers1.length == 1) {
                return 0;
            } else {
                int length = numbers1.length;
                // Copies all but the first segment into new arrays for the next level, so a
                // version with n segments recurses up to n-1 times.
                BigInteger[] rest1 = new BigInteger[length - 1];
                BigInteger[] rest2 = new BigInteger[length - 1];
                for (int i = 1; i < length; i++) {
                    rest1[i - 1] = numbers1[i];
                    rest2[i - 1] = numbers2[i];
                }
                return MCUpdateFilter.compareVersion(rest1, rest2);
            }
        }

    }

    /**
     * Loads the page template and replaces each placeholder with the full CSS or JS file contents.
     * All five resources are read from the classpath on every call; a missing one throws
     * IOException, which leaves doFilter as is.
     */
    private static String getSelfUpdateHtml() throws IOException {

        String html = MCUpdateFilter.getWebFile("selfUpdate.html");
        html = html.replace("${dataBaseSetting.css}", MCUpdateFilter.getWebFile("dataBaseSetting.css"))
            .replace("${selfUpdate.css}", MCUpdateFilter.getWebFile("selfUpdate.css"))
            .replace("${updateRsConfigs.css}", MCUpdateFilter.getWebFile("updateRsConfigs.css"))
            .replace("${selfUpdate.js}", MCUpdateFilter.getWebFile("selfUpdate.js"));

        return html;

    }

    /**
     * Same inlining as the update page, but with the log page's own template and its own
     * stylesheet and script.
     */
    private static String getSelfUpdateLogHtml() throws IOException {

        String html = MCUpdateFilter.getWebFile("selfUpdateLogs.html");
        html = html.replace("${dataBaseSetting.css}", MCUpdateFilter.getWebFile("dataBaseSetting.css"))
            .replace("${selfUpdate.css}", MCUpdateFilter.getWebFile("selfUpdate.css"))
            .replace("${selfUpdateLogs.css}", MCUpdateFilter.getWebFile("selfUpdateLogs.css"))
            .replace("${selfUpdateLogs.js}", MCUpdateFilter.getWebFile("selfUpdateLogs.js"));

        return html;

    }

    /**
     * Resources are resolved under kd/bos/mc/webapp/ through the class loader and decoded with the
     * JVM default charset, so non-ASCII page text depends on that setting. The null check turns a
     * missing file into an IOException that names the path.
     */
    private static String getWebFile(String path) throws IOException {

        try (InputStream input =
            MCUpdateFilter.class.getClassLoader().getResourceAsStream(MCUpdateFilter.PATH_WEBAPP + path)) {

            if (Objects.isNull(input)) {
                throw new IOException(String.format("Get web file error, file not exists: %s.", path));
            }

            return IOUtils.toString(input, Charset.defaultCharset());
        }

    }

    /**
     * Clears only the installed version; the next request that reaches the version check queries
     * the database again, while the cached minimum version is kept.
     */
    static void clearVersionCache() {
        MCUpdateFilter.MC_CURRENT_VERSION = null;
    }
}
