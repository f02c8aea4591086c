/*
 * Runs an external command and reports success plus a readable message instead of throwing.
 * Command lines containing '..', '|', '&', a backtick or the word touch are refused before any
 * process starts. Standard output is discarded, and the error stream is read as gbk text that
 * becomes the failure message on a non-zero exit. The package-visible constructor sets no timeout,
 * so execute then waits until the process ends.
 */
package kd.bos.mc.init.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.lang.ResourcesManager;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;

/**
 * 进程工具类
 *
 */
class ProcessHelper {

    private String[] commands;
    private int timeout = 0;
    private String message;
    private final Map<String, String> env = new HashMap<>();

    private static final int EXIT_CODE_SUCCESS = 0;
    private static final String RESULT_ENCODING = "gbk";
    private static final Log LOGGER = LogFactory.getLog(ProcessHelper.class);

    private ProcessHelper() {
    }

    ProcessHelper(String[] commands) {
        this(commands, 0);
    }

    private ProcessHelper(String[] commands, int timeout) {
        this.commands = commands;
        this.timeout = timeout;
    }

    String getMessage() {
        return message;
    }

    void setEnv(String key, String value) {
        env.put(key, value);
    }

    /**
     * Returns true only for exit code 0; every failure sets message and returns false, so
     * getMessage is meaningful only after this call.
     */
    boolean execute() {
        try {
            // The check runs on the space-joined arguments, so ['cp', '../a', 'b'] becomes 'cp
            // ../a b' and is refused.
            checkInvalidCommand(String.join(" ", commands));
        } catch (Exception e) {
            message = e.getMessage();
            return false;
        }

        boolean res = false;
        ProcessBuilder builder = new ProcessBuilder(commands);
        Process process = null;
        builder.environment().putAll(env);
        // 标准输出不读取，丢弃以免子进程写满管道后阻塞
        builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        String err = StringUtils.getEmpty();
        try {
            process = builder.start();
            if (0 != timeout) {
                boolean finished = process.waitFor(timeout, TimeUnit.MILLISECONDS);
                if (!finished) {
                    throw new InterruptedException(ResourcesManager.getPromptWord("执行命令超时", "ProcessHelper_0"));
                }
            } else {
                // Draining the error stream before waitFor stops a child that writes a lot to
                // stderr from blocking on a full pipe.
                try (InputStream is = process.getErrorStream()) {
                    err = IOUtils.toString(is, RESULT_ENCODING);
                }
                process.waitFor();
            }
            int exitValue = process.exitValue();
            if (EXIT_CODE_SUCCESS != exitValue) {
                throw new IOException(err);
            } else {
                message = ResourcesManager.getPromptWord("执行命令完成", "ProcessHelper_3");
                res = true;
            }
        } catch (IOException | InterruptedException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            message = String.format(ResourcesManager.getPromptWord("执行命令时出错：%s", "ProcessHelper_4"), e.getMessage());
        } finally {
            if (null != process) {
                // Runs on every path once the process started, which also stops a child still
                // running after a timeout.
                process.destroy();
            }
        }

        return res;
    }

    private static void checkInvalidCommand(String value) throws Exception {
        // Two dots in a row, any run of |, & or backtick, or the text touch anywhere, so an
        // argument such as 'touchpad' is refused too.
        String commandRegex = "[.]{2}|[|&`]+|touch";
        Pattern pattern = Pattern.compile(commandRegex);
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            throw new Exception(ResourcesManager.getPromptWord("该操作存在命令注入风险，请检查参数", "ProcessHelper_5"));
        }
    }
}
