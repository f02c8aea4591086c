/*
 * Dispatches self-update requests by reflection: mcUpdate takes the "type" request parameter,
 * finds a method declared in this class with that exact name and a (HttpServletRequest,
 * HttpServletResponse) signature, and invokes it. Each handler calls MCUpdateProxy or LangService
 * and writes the result as a JSON envelope through success, warn or error. Success uses errorcode
 * "100" with a data field, warn uses "101" with desc, and the string error builds its body through
 * LoginUtils with code "0".
 */
package kd.bos.mc.update;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.login.utils.LoginUtils;
import kd.bos.mc.init.exception.MCInitException;
import kd.bos.mc.init.utils.MCRequestUtils;
import kd.bos.mc.lang.LangService;
import kd.bos.mc.lang.ResourcesManager;
import kd.bos.util.ExceptionUtils;

public class MCUpdateAction {

    private static final String PARAM_TYPE = "type";

    /**
     * Values written to the errorcode field of the envelope: "0" for errors, "100" for success and
     * "101" for warnings.
     */
    private static final String DEFAULT_ERROR_CODE = "0";
    private static final String DEFAULT_SUCCESS_CODE = "100";
    private static final String DEFAULT_WARN_CODE = "101";

    /**
     * A missing type is turned into an empty string so the lookup fails with NoSuchMethodException
     * and reports an unknown request type. A null name would instead fail with a different
     * exception and fall into the stack-trace branch.
     */
    void mcUpdate(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String type = request.getParameter(PARAM_TYPE);
        if (type == null) {
            type = "";
        }
        try {
            // Runs before the method lookup, so a session failure is reported through the generic
            // catch below with a full stack trace, even when the type is unknown.
            MCRequestUtils.handleSession(request);
            // getDeclaredMethod matches name and parameter types exactly and does not search
            // superclasses, so the type must equal a method name in this class, case included.
            Method method = this.getClass().getDeclaredMethod(type, HttpServletRequest.class, HttpServletResponse.class);
            method.invoke(this, request, response);
        } catch (NoSuchMethodException e) {
            error(response, String.format(ResourcesManager.getPromptWord("未知的请求类型：%s", "MCUpdateAction_0"), type));
        } catch (InvocationTargetException e) {
            // Exceptions thrown inside a handler reach here wrapped by reflection; unwrapping
            // sends the handler's own message to the client, not the wrapper's, which has no
            // message of its own.
            Throwable exception = e.getTargetException();
            error(response, exception.getMessage());
        } catch (Exception e) {
            // Covers failures outside the handler body, such as a session error or a reflective
            // access error; the client receives the whole stack trace text as the message.
            error(response, ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    public void showPatchInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCUpdateProxy.showDescription().toJSONString());
    }

    public void showValidation(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCUpdateProxy.showValidation(request).toJSONString());
    }

    public void showExecution(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCUpdateProxy.showExecution().toJSONString());
    }

    public void stopExecution(HttpServletRequest request, HttpServletResponse response) throws Exception {
        MCUpdateProxy.stopExecution(request);
        success(response, "OK");
    }

    public void checkVersions(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // True returns success with null data; false returns a warning (code 101) saying the
        // system version is higher than the mirror patch version, so no self-upgrade is needed.
        boolean result = MCUpdateProxy.checkVersions();
        if (result) {
            success(response, null);
        } else {
            warn(response, ResourcesManager.getPromptWord("当前系统版本高于镜像补丁版本，无需进行自升级。", "MCUpdateAction_1"));
        }
    }

    public void isRunning(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject running = MCUpdateProxy.showRunning();
        // The boolean travels as the string "true" or "false" in data: a non-empty running object
        // means an update is in progress.
        success(response, String.valueOf(!running.isEmpty()));
    }

    public void showStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCUpdateProxy.showStatus(request).toJSONString());
    }

    public void showSegLogs(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCUpdateProxy.showSegLogs(request).toJSONString());
    }

    public void showLogs(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCUpdateProxy.showLogs(request).toJSONString());
    }

    public void showDms(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCUpdateProxy.showDms(request).toJSONString());
    }

    public void showDmLog(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCUpdateProxy.showDmLog(request));
    }

    public void showDmLogFromCosmic(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCUpdateProxy.showDmLogFromCosmic(request).toJSONString());
    }

    public void getMcRsConfigs(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCUpdateProxy.getMcRsConfigs(request).toJSONString());
    }

    public void testMcRsConfigs(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Errors are caught here and reported with only their message, giving the same response
        // shape as the InvocationTargetException path in mcUpdate.
        try {
            MCUpdateProxy.testMcSelfRsConfigs(request);
            success(response, null);
        } catch (Exception ex) {
            error(response, ex.getMessage());
        }
    }

    public void saveMcSelfRsConfigs(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            MCUpdateProxy.saveMcSelfRsConfigs(request);
            success(response, null);
        } catch (Exception ex) {
            error(response, ex.getMessage());
        }
    }

    public void saveMcSelfRsPath(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            MCUpdateProxy.saveMcSelfRsPath(request);
            success(response, null);
        } catch (Exception ex) {
            error(response, ex.getMessage());
        }
    }

    public void finish(HttpServletRequest request, HttpServletResponse response) throws Exception {

        MCUpdateProxy.finish();
        success(response, null);

    }

    public void getLanguage(HttpServletRequest request, HttpServletResponse response) throws Exception {

        success(response, LangService.getEnableLangList().toJSONString());

    }

    public void getSelfUpdateLanguageEntry(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, LangService.getSelfUpdateLanguageEntry().toJSONString());
    }

    public void getSelfUpdateLogsLanguageEntry(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        success(response, LangService.getSelfUpdateLogsLanguageEntry().toJSONString());
    }

    /**
     * data is stored as a string, so when handlers pass toJSONString output the client receives
     * JSON encoded inside a JSON string and must parse it twice. A null data is passed to put
     * unchanged.
     */
    private static void success(HttpServletResponse response, String data) throws Exception {

        JSONObject res = new JSONObject();
        res.put("errorcode", DEFAULT_SUCCESS_CODE);
        res.put("data", data);

        ActionUtil.writeResponseJson(response, res.toJSONString());
    }

    private static void warn(HttpServletResponse response, String message) throws Exception {

        JSONObject res = new JSONObject();
        res.put("errorcode", DEFAULT_WARN_CODE);
        res.put("desc", message);

        ActionUtil.writeResponseJson(response, res.toJSONString());
    }

    /**
     * The body shape comes from LoginUtils.getLoginResponse; this method only supplies code "0"
     * and the message, which may be null when the cause had no message.
     */
    private static void error(HttpServletResponse response, String msg) throws Exception {

        String resp = LoginUtils.getLoginResponse(DEFAULT_ERROR_CODE, msg);
        ActionUtil.writeResponseJson(response, resp);
    }

    /**
     * Uses the exception's own error code, and copies the same message into both description and
     * description_cn.
     */
    private static void error(HttpServletResponse response, MCInitException ex) throws Exception {

        JSONObject res = new JSONObject();
        res.put("errorcode", ex.getErrCode());
        res.put("description", ex.getMessage());
        res.put("description_cn", ex.getMessage());

        ActionUtil.writeResponseJson(response, res.toJSONString());
    }

}
