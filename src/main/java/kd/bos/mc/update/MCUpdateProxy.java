/*
 * Bridges the update servlet layer to the self-upgrade controller and the server-manager
 * configuration service, which it loads by class name and calls by reflection so this package does
 * not depend on them at compile time. Each public method reads the HTTP request parameters it
 * needs, passes them to invoke by method name, and reshapes the result into a JSONObject,
 * JSONArray or String. Version display and cache clearing go through MCUpdateFilter. Typical call
 * order: showValidation, then showExecution to get an updateId, then showStatus and the log
 * methods with that updateId.
 */
package kd.bos.mc.update;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import kd.bos.mc.lang.ResourcesManager;
import kd.bos.util.StringUtils;

/**
 * <h2>MC升级代理类</h2>
 *
 */
class MCUpdateProxy {

    /**
     * Loaded with Class.forName on every call, and a new instance is created each time, so no
     * controller state is kept between calls.
     */
    private static final String CONTROLLER_CLASS = "kd.bos.mc.selfupgrade.SelfUpgradeController";
    private static final String MC_RS_CONF_SERVICE_CLASS = "kd.bos.mc.service.McRsConfigService";
    /**
     * Process codes queried by showLogs, in this order; the resulting array's positions follow
     * this order.
     */
    private static final String[] PRC_STEPS = new String[]{"APPSTORE_UPDATE", "STATIC_RESOURCE", "DATACENTER_UPDATE"};

    /**
     * <h3>显示详情</h3>
     *
     * @return
     * @throws Exception
     */
    static JSONObject showDescription() throws Exception {
        // Returns the controller's result unchanged; showValidation reads its "products" array for
        // the target versions.
        return (JSONObject) invoke("getPatchDescription");
    }

    /**
     * <h3>显示升级校验</h3>
     *
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    static JSONObject showValidation(HttpServletRequest request) throws Exception {

        JSONArray checkList = new JSONArray();
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("data", checkList);

        // [1] 升级校验
        JSONObject validateResult = (JSONObject) invoke("upgradeValidate", new JSONObject());
        // getBoolean yields a Boolean; if the controller omits "success", unboxing it here throws
        // a NullPointerException.
        boolean isSuccess = validateResult.getBoolean("success");
        // On failure, only the single check item is returned, with success false, and the version
        // lines are skipped.
        if (!isSuccess) {
            JSONObject checkItem = new JSONObject();
            checkItem.put("serverType", validateResult.getString("serverType"));
            checkItem.put("type", validateResult.getString("type"));
            checkItem.put("message", validateResult.getObject("message", List.class));
            checkList.add(checkItem);
            result.put("success", false);
            return result;
        }

        // [2] 获取当前Bos和Mc版本
        Map<String, String> versionMap = MCUpdateFilter.getVersion(request);

        // [3] 显示当前Bos和Mc版本
        checkList.add(String.format(
            ResourcesManager.getPromptWord("当前MC版本：%s | %s", "MCUpdateProxy_0"),
            MCUpdateFilter.getBosVersion(versionMap), MCUpdateFilter.getMcVersion(versionMap)));

        // [4] 获取目标Bos和Mc版本
        JSONObject info = (JSONObject) invoke("getPatchDescription");
        JSONArray products = info.getJSONArray("products");
        // The map returned by getVersion is cleared and refilled. Keys are lowercased product
        // numbers so the getBosVersion and getMcVersion lookups match; a product repeated with
        // another case overwrites the earlier entry.
        versionMap.clear();
        for (Object o : products) {
            Map<String, String> item = (Map<String, String>) o;
            versionMap.put(item.get("productNumber").toLowerCase(), item.get("productVersion"));
        }

        // [5] 显示目标Bos和Mc版本
        checkList.add(String.format(
            ResourcesManager.getPromptWord("升级目标版本：%s | %s", "MCUpdateProxy_1"),
            MCUpdateFilter.getBosVersion(versionMap), MCUpdateFilter.getMcVersion(versionMap)));

        // On success, "data" holds two formatted lines, current versions first and target versions
        // second.
        return result;
    }

    /**
     * <h3>显示执行</h3>
     *
     * @return
     * @throws Exception
     */
    static JSONObject showExecution() throws Exception {

        JSONObject running = showRunning();
        Object updateId;
        // An empty running log means no upgrade is in progress, so a new one is started. Otherwise
        // the running upgrade's id is reused, so repeated calls do not start a second run.
        if (running.isEmpty()) {
            updateId = invoke("startUpgrade", new JSONObject());
        } else {
            updateId = running.get("id");
        }

        JSONObject rs = new JSONObject();
        // If updateId is null, the result is an empty object with no "updateId" key.
        if (Objects.nonNull(updateId)) {
            rs.put("updateId", String.valueOf(updateId));
        }
        return rs;
    }

    /**
     * <h3>停止执行</h3>
     *
     * @param request
     * @throws Exception
     */
    static void stopExecution(HttpServletRequest request) throws Exception {
        // getUpdateId returns a primitive long, which boxes to Long; invoke maps it back to long,
        // so the controller method must declare a long parameter.
        invoke("cancelUpgrade", getUpdateId(request));
    }

    /**
     * <h3>检查版本</h3>
     *
     * @return
     * @throws Exception
     */
    static boolean checkVersions() throws Exception {
        return (boolean) invoke("checkVersions");
    }

    /**
     * <h3>显示运行结果</h3>
     *
     * @return
     * @throws Exception
     */
    static JSONObject showRunning() throws Exception {
        return (JSONObject) invoke("getRunningLog");
    }

    /**
     * <h3>显示阶段状态</h3>
     *
     * @param request
     * @return
     * @throws Exception
     */
    static JSONObject showStatus(HttpServletRequest request) throws Exception {
        JSONObject statusLog = (JSONObject) invoke("getStatusLog", getUpdateId(request));
        // The id is rewritten as a string, so the client receives it as text rather than as a
        // number.
        statusLog.put("id", String.valueOf(statusLog.get("id")));
        // 成功，清除版本缓存
        String status = statusLog.getString("status");
        // The comparison is case-sensitive. Only an exact "SUCCESS" clears the version cache, so
        // the next version lookup reads the upgraded versions.
        if ("SUCCESS".equals(status)) {
            finish();
        }
        return statusLog;
    }

    /**
     * <h3>显示阶段日志</h3>
     *
     * @param request
     * @return
     * @throws Exception
     */
    static JSONArray showSegLogs(HttpServletRequest request) throws Exception {
        String processCode = request.getParameter("processCode");
        // Checked before getUpdateId, so a missing processCode is reported even when updateId is
        // also missing.
        if (StringUtils.isEmpty(processCode)) {
            throw new Exception(ResourcesManager.getPromptWord("未指定日志类型。", "MCUpdateProxy_2"));
        }
        return (JSONArray) invoke("getSegmentLog", getUpdateId(request), processCode);
    }

    /**
     * <h3>显示所有日志</h3>
     *
     * @param request
     * @return
     * @throws Exception
     */
    static JSONArray showLogs(HttpServletRequest request) throws Exception {
        // 查询所有阶段日志并顺序返回
        JSONArray rs = new JSONArray(PRC_STEPS.length);
        for (String processCode : PRC_STEPS) {
            // getUpdateId is parsed again on each pass. A missing updateId throws on the first
            // pass, before any log is fetched.
            rs.add(invoke("getSegmentLog", getUpdateId(request), processCode));
        }
        return rs;
    }

    /**
     * <h3>显示DM包列表</h3>
     *
     * @param request
     * @return
     * @throws Exception
     */
    static JSONArray showDms(HttpServletRequest request) throws Exception {
        JSONArray dms = (JSONArray) invoke("listDMLog", getUpdateId(request));
        // Both ids are rewritten as strings in the objects the controller returned, which are
        // changed in place.
        dms.forEach(o -> {
            JSONObject dm = (JSONObject) o;
            dm.put("id", String.valueOf(dm.get("id")));
            dm.put("taskId", String.valueOf(dm.get("taskId")));
        });
        return dms;
    }

    /**
     * <h3>获取DM包时间日志</h3>
     *
     * @param request
     * @return
     * @throws Exception
     */
    static String showDmLog(HttpServletRequest request) throws Exception {
        // Needs both the updateId and id parameters; showDmLogFromCosmic below also needs taskId.
        JSONObject mcLogInfo = (JSONObject) invoke("getDMContentLog", getUpdateId(request), getId(request));
        StringBuilder rs = new StringBuilder();
        String content = mcLogInfo.getString("content");
        if (StringUtils.isNotEmpty(content)) {
            // Adds a trailing newline so the appended log starts on its own line. For example,
            // "done" becomes "done\n" before the logs are added.
            if (!content.endsWith("\n")) content += "\n";
            rs.append(content);
        }
        mcLogInfo = showDmLogFromCosmic(request);
        // StringBuilder.append(Object) writes "null" when the "logs" key is absent.
        rs.append(mcLogInfo.get("logs"));
        return rs.toString();
    }

    /**
     * <h3>获取DM更新日志</h3>
     *
     * @return
     * @throws Exception
     */
    static JSONObject showDmLogFromCosmic(HttpServletRequest request) throws Exception {
        return (JSONObject) invoke("getDMLog", getTaskId(request));
    }

    /**
     * <h3>显示MC服务管理器配置</h3>
     *
     * @param request
     * @return
     * @throws Exception
     */
    static JSONObject getMcRsConfigs(HttpServletRequest request) throws Exception {
        return (JSONObject) invokeMcRsConfService("getMcSelfRsConfigs", request.getParameter("serverType"));
    }

    /**
     * <h3>测试MC服务管理器配置</h3>
     *
     * @param request
     * @throws Exception
     */
    static void testMcSelfRsConfigs(HttpServletRequest request) throws Exception {
        String machineName = request.getParameter("machineName");
        String ip = request.getParameter("ip");
        // Integer.parseInt throws NumberFormatException when port is missing or not numeric, and
        // no service call is made.
        int port = Integer.parseInt(request.getParameter("port"));
        String username = request.getParameter("username");
        String password = request.getParameter("password");
        String path = request.getParameter("path");
        // invoke resolves the method from the runtime types of the arguments: String, String, int,
        // String, String, String.
        invokeMcRsConfService("testMcSelfRsConfigs", machineName,
            ip, port, username, password, path);
    }

    /**
     * <h3>保存MC服务管理器配置</h3>
     *
     * @param request
     * @throws Exception
     */
    static void saveMcSelfRsConfigs(HttpServletRequest request) throws Exception {
        String id = request.getParameter("machineId");
        long machineId = 0L;
        // An absent or empty machineId is passed as 0, while a non-numeric value throws
        // NumberFormatException.
        if (StringUtils.isNotEmpty(id)) machineId = Long.parseLong(id);
        String machineName = request.getParameter("machineName");
        String ip = request.getParameter("ip");
        int port = Integer.parseInt(request.getParameter("port"));
        String username = request.getParameter("username");
        String password = request.getParameter("password");
        String path = request.getParameter("path");
        invokeMcRsConfService("saveMcSelfRsConfigs", machineId, machineName,
            ip, port, username, password, path);
    }

    /**
     * <h3>保存MC服务管理器默认路径</h3>
     *
     * @param request
     * @throws Exception
     */
    static void saveMcSelfRsPath(HttpServletRequest request) throws Exception {
        String path = request.getParameter("path");
        // With a single String argument, reflection looks for a saveMcSelfRsConfigs overload
        // taking one String. It does not match the seven-argument version.
        invokeMcRsConfService("saveMcSelfRsConfigs", path);
    }

    /**
     * <h3>完成</h3>
     */
    static void finish() {
        MCUpdateFilter.clearVersionCache();
    }

    /**
     * <h3>获取更新ID</h3>
     *
     * @param request
     * @return
     * @throws Exception
     */
    private static long getUpdateId(HttpServletRequest request) throws Exception {
        String updateId = request.getParameter("updateId");
        // An empty or absent value gives a localized message, while a non-numeric value gives
        // NumberFormatException from parseLong.
        if (StringUtils.isEmpty(updateId)) {
            throw new Exception(ResourcesManager.getPromptWord("本次升级信息不存在，请重试。", "MCUpdateProxy_3"));
        }
        return Long.parseLong(updateId);
    }

    /**
     * <h3>获取ID</h3>
     *
     * @param request
     * @return
     * @throws Exception
     */
    private static long getId(HttpServletRequest request) throws Exception {
        String id = request.getParameter("id");
        if (StringUtils.isEmpty(id)) {
            throw new Exception(ResourcesManager.getPromptWord("该DM包信息不存在，请重试。", "MCUpdateProxy_4"));
        }
        return Long.parseLong(id);
    }

    /**
     * <h3>获取TaskId</h3>
     *
     * @param request
     * @return
     * @throws Exception
     */
    private static long getTaskId(HttpServletRequest request) throws Exception {
        String taskId = request.getParameter("taskId");
        if (StringUtils.isEmpty(taskId)) {
            throw new Exception(ResourcesManager.getPromptWord("该DM包信息不存在，请重试。", "MCUpdateProxy_4"));
        }
        return Long.parseLong(taskId);
    }

    /**
     * <h3>调用MC自升级类方法</h3>
     *
     * @return
     * @throws Exception
     */
    private static Object invoke(String methodName, Object... args) throws Exception {
        // Calls the controller; failures raised inside it get the localized "self-upgrade trigger
        // failed" prefix in invoke.
        return invoke(CONTROLLER_CLASS, methodName, args);
    }

    /**
     * <h3>调用MC自升级服务类</h3>
     *
     * @param methodName
     * @param args
     * @return
     * @throws Exception
     */
    private static Object invokeMcRsConfService(String methodName, Object... args) throws Exception {
        // Calls the configuration service; failures raised inside it keep the target's own
        // message, with no prefix.
        return invoke(MC_RS_CONF_SERVICE_CLASS, methodName, args);
    }

    /**
     * <h3>反射调用方法</h3>
     *
     * @param className
     * @param methodName
     * @param args
     * @return
     * @throws Exception
     */
    private static Object invoke(String className, String methodName, Object... args) throws Exception {

        try {
            // 创建类实例
            Class<?> clazz = Class.forName(className);
            // Requires a public no-argument constructor on the target class.
            Object target = clazz.newInstance();

            // 查找方法并执行
            List<Class<?>> paramTypes = new ArrayList<>(args.length);
            // Every argument must be non-null, because its runtime class is used to build the
            // parameter signature.
            for (Object arg : args) {
                Class<?> argClass = arg.getClass();
                // Long and Integer are mapped to primitive long and int, so target methods must
                // declare primitives. For example, arguments (42L, "APPSTORE_UPDATE") look up
                // (long, String). Other types must match the declared parameter class exactly.
                if (argClass == Long.class) argClass = Long.TYPE;
                if (argClass == Integer.class) argClass = Integer.TYPE;
                paramTypes.add(argClass);
            }
            // getDeclaredMethod finds only methods declared on that class, not inherited ones.
            // NoSuchMethodException and ClassNotFoundException are not caught here and propagate
            // unchanged.
            Method method = clazz.getDeclaredMethod(methodName, paramTypes.toArray(new Class<?>[0]));
            return method.invoke(target, args);
        } catch (InvocationTargetException ex) {
            Throwable exception = ex.getTargetException();
            String message = String.format(
                ResourcesManager.getPromptWord("MC自升级触发失败：%s", "MCUpdateProxy_5"),
                exception.getMessage());
            // Only exceptions thrown inside the target method are rewrapped; the original
            // InvocationTargetException is kept as the cause.
            if (MC_RS_CONF_SERVICE_CLASS.equals(className)) message = exception.getMessage();
            throw new RuntimeException(message, ex);
        }
    }
}
