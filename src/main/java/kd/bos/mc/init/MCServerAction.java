/*
 * Dispatches initialization requests to private handler methods by their type name, using
 * reflection, and writes each result as JSON. dbSetting takes the type from the query parameter,
 * or from the JSON body if the parameter is empty. It then prepares the session and, unless the
 * type is whitelisted, requires MCServerAuth authentication before invoking the handler with the
 * same name. Handlers delegate to MCServerProxy, MCServerAuth or MCServerApi and reply through
 * success. Exceptions raised inside the try are logged and turned into an error response through
 * one of the error overloads rather than propagated.
 */
package kd.bos.mc.init;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.LoginUtils;
import kd.bos.mc.init.exception.MCInitException;
import kd.bos.mc.init.helper.MCInitAllHelper;
import kd.bos.mc.init.utils.MCRequestUtils;
import kd.bos.mc.lang.ResourcesManager;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.ArrayUtils;

/**
 * MC初始化配置请求处理
 */
public class MCServerAction
{
    /**
     * 操作类型固定key
     */
    private static final String PARAM_TYPE = "type";

    /**
     * 身份认证
     */
    private static final String TYPE_AUTH = "doAuth";

    /**
     * Api初始化
     */
    private static final String TYPE_API = "doApi";

    /**
     * 更新
     */
    private static final String TYPE_UPDATE = "doUpdate";

    /**
     * Error code passed to LoginUtils.getLoginResponse for failures reported as plain messages.
     */
    private static final String DEFAULT_ERROR_CODE = "0";

    /**
     * Value of the errorcode field in every success response.
     */
    private static final String DEFAULT_SUCCESS_CODE = "100";

    /**
     * 跳过认证白名单
     */
    private static final String[] WHITE_LIST = new String[] {TYPE_AUTH, TYPE_API, TYPE_UPDATE};

    private static final Log LOGGER = LogFactory.getLog(MCServerAction.class);

    public void dbSetting(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String type = request.getParameter(PARAM_TYPE);
        if (StringUtils.isEmpty(type)) {
            // The body is read through MCServerApi.getRequestData, which requires a
            // KDHttpServletRequestWrapper. This runs before the try, so its MCInitException
            // reaches the caller instead of becoming an error response.
            type = MCServerApi.getRequestData(request).getString(PARAM_TYPE);
        }

        try {
            MCRequestUtils.handleSession(request);

            // 白名单内跳过校验
            if (!ArrayUtils.contains(WHITE_LIST, type)) {
                // 身份认证
                MCServerAuth.checkAuthenticated(request);
            }

            // The lookup matches the exact name and both servlet parameter types, so type must
            // equal a handler name such as doMq. A null type makes the lookup throw, which the
            // generic catch reports.
            Method method =
                this.getClass().getDeclaredMethod(type, HttpServletRequest.class, HttpServletResponse.class);
            // Private handlers can be invoked without setAccessible because the caller is the
            // declaring class itself.
            method.invoke(this, request, response);
        } catch (MCInitException ex) {
            LOGGER.error("init error: ", ex);
            // An MCInitException raised before the invoke, such as the code 400 from
            // checkAuthenticated, keeps its own error code.
            error(response, ex);
        } catch (NoSuchMethodException ex) {
            LOGGER.error("init error: ", ex);
            error(response, String.format(ResourcesManager.getPromptWord("未知的请求类型：%s", "MCServerAction_0"), type));
        } catch (InvocationTargetException ex) {
            LOGGER.error("init error: ", ex);

            // 调用异常
            Throwable exception = ex.getTargetException();
            // Handler exceptions arrive wrapped. A handler's MCInitException keeps its structured
            // code, while anything else becomes a code 0 message with the stack trace appended.
            if (exception instanceof MCInitException) {
                error(response, (MCInitException)exception);
            } else {
                error(response,
                    exception.getMessage() + "stack: " + ExceptionUtils.getExceptionStackTraceMessage(ex));
            }
        } catch (Exception ex) {
            LOGGER.error("init error: ", ex);

            // 其他异常
            error(response, ExceptionUtils.getExceptionStackTraceMessage(ex));
        }
    }

    /**
     * Whitelisted so that a caller without a session token can authenticate; the prompt text
     * returned by doAuth becomes the data.
     */
    private void doAuth(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        success(response, MCServerAuth.doAuth(request));
    }

    private void doUrl(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        success(response, MCServerProxy.doUrl(request).toJSONString());
    }

    private void doDatabase(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        success(response, MCServerProxy.doDatabase(request).toJSONString());
    }

    /**
     * Only tests the connection and caches nothing; on success the data is empty.
     */
    private void doTestDatabase(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject data = MCInitAllHelper.getData(request);
        MCServerProxy.doTestDatabase(data);
        success(response, StringUtils.getEmpty());
    }

    private void doMq(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        success(response, MCServerProxy.doMq().toJSONString());
    }

    private void doRedis(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        success(response, MCServerProxy.doRedis().toJSONString());
    }

    private void doEs(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        success(response, MCServerProxy.doEs().toJSONString());
    }

    /**
     * Checks and caches one step's settings, with type and data supplied by MCInitAllHelper; the
     * success data is null.
     */
    private void doNext(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String type = MCInitAllHelper.getType(request);
        JSONObject data = MCInitAllHelper.getData(request);

        MCServerProxy.doNext(type, data);
        success(response, null);
    }

    /**
     * Returns every cached step's settings merged into one object for review.
     */
    private void doConfirm(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        success(response, MCServerProxy.doConfirm().toJSONString());
    }

    /**
     * Publishing also clears the cache and revokes the stored auth token, so the next protected
     * call has to authenticate again.
     */
    private void doSetting(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        MCServerProxy.doSetting(request);
        success(response, StringUtils.getEmpty());
    }

    /**
     * Public and whitelisted: MCServerApi.doApi authenticates by itself and runs every step. Its
     * exceptions are caught here, so dbSetting only ever sees this method return normally or fail
     * while writing the response.
     */
    public void doApi(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try {
            MCServerApi.doApi(request);
            success(response, ResourcesManager.getPromptWord("MC初始化完成。", "MCServerAction_1"));
        } catch (Exception ex) {
            MCServerProxy.doConfirm();
            error(response, String.format(ResourcesManager.getPromptWord("MC初始化失败：%s", "MCServerAction_2"),
                ExceptionUtils.getExceptionStackTraceMessage(ex)));
        }
    }

    /**
     * data is stored exactly as given, including null from doNext and empty text from doSetting.
     */
    private static void success(HttpServletResponse response, String data) throws Exception
    {
        JSONObject res = new JSONObject();
        res.put("errorcode", DEFAULT_SUCCESS_CODE);
        res.put("data", data);

        ActionUtil.writeResponseJson(response, res.toJSONString());
    }

    private static void error(HttpServletResponse response, String msg) throws Exception
    {
        String resp = LoginUtils.getLoginResponse(DEFAULT_ERROR_CODE, msg);
        ActionUtil.writeResponseJson(response, resp);
    }

    /**
     * description holds the localized message and description_cn the message plus the stack trace;
     * details holds the cause's full stack trace and is added only when a cause exists.
     */
    private static void error(HttpServletResponse response, MCInitException ex) throws Exception
    {
        JSONObject res = new JSONObject();
        res.put("errorcode", ex.getErrCode());
        res.put("description", ex.getLocalizedMessage());
        res.put("description_cn", ex.getMessage() + ExceptionUtils.getExceptionStackTraceMessage(ex));
        Throwable cause = ex.getCause();
        if (Objects.nonNull(cause)) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw, true);
            cause.printStackTrace(pw);
            res.put("details", sw.getBuffer().toString());
        }

        ActionUtil.writeResponseJson(response, res.toJSONString());
    }
}
