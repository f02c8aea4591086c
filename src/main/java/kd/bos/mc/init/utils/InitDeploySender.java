/*
 * Wraps a deploy sender class that is loaded by name through reflection, so nothing here depends
 * on it at compile time, and create() hands out one lazily built shared instance. Each public
 * method forwards to the method of the same name on the wrapped object through invoke.
 * Construction failures become MCInitException. Failures in forwarded calls are rethrown as
 * RuntimeException, except for methods whose name contains 'path', which are logged and return
 * null.
 */
package kd.bos.mc.init.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.init.exception.MCInitException;
import kd.bos.mc.lang.ResourcesManager;

/**
 * 集成配置中心，使用反射调用 SelfDeploySender
 *
 */
public class InitDeploySender {

    /**
     * invoke refuses to forward while this is null.
     */
    protected Object selfDeploySender;

    /**
     * volatile so that a thread skipping the lock in create sees a fully constructed instance.
     */
    private static volatile InitDeploySender instance;
    private static final String SELF_DEPLOY_SENDER_CLASS_NAME = "kd.bos.mc.deploy.service.SelfDeploySender";
    private static final Log LOGGER = LogFactory.getLog(InitDeploySender.class);

    public InitDeploySender() {
        initialize();
    }

    public static InitDeploySender create() {
        if (Objects.isNull(instance)) {
            // The second null check inside the lock stops two threads that both saw null from each
            // building a sender.
            synchronized (InitDeploySender.class) {
                if (Objects.isNull(instance)) {
                    instance = new InitDeploySender();
                }
            }
        }

        if (Objects.isNull(instance.selfDeploySender)) {
            instance.initialize();
        }
        return instance;
    }

    private void initialize() {
        try {
            Class<?> clazz = Class.forName(SELF_DEPLOY_SENDER_CLASS_NAME);
            Constructor<?> constructor = clazz.getConstructor();
            selfDeploySender = constructor.newInstance();
        } catch (Exception e) {
            throw new MCInitException(String.format(ResourcesManager
                    .getPromptWord("自身配置发布构建失败：%s", "InitDeploySender_0"), e.getMessage()), e);
        }
    }

    /**
     * The boolean is boxed to Boolean, which invoke maps back to primitive boolean so that a
     * setAutoCommit(boolean) signature is found.
     */
    public void setAutoCommit(boolean autoCommit) {
        invoke("setAutoCommit", autoCommit);
    }

    /**
     * String.valueOf turns a null result into the text 'null', so this never returns null;
     * lower-casing lets callers compare against 'nacos'.
     */
    public String getDeployType() {
        return String.valueOf(invoke("getDeployType")).toLowerCase();
    }

    public String getCommonPropPath() {
        return (String) this.invoke("getCommonPropPath");
    }

    public String getCommonVarPath() {
        return (String) this.invoke("getCommonVarPath");
    }

    public String getMServicePropPath() {
        return (String) this.invoke("getMServicePropPath");
    }

    public String getWebPropPath() {
        return (String) this.invoke("getWebPropPath");
    }

    public String getRuntimePath() {
        return (String) this.invoke("getRuntimePath");
    }

    public String getData(String key) {
        return (String) this.invoke("getData", key);
    }

    public void setData(String key, String value) {
        this.invoke("setData", key, value);
    }

    public void delete(String key) {
        this.invoke("delete", key);
    }

    public void commit() {
        this.invoke("commit");
    }

    public void shutdown() {
        this.invoke("shutdown");
    }

    /**
     * Finds the method with getDeclaredMethod using each argument's runtime class, so only an
     * exact signature matches: a String argument finds a String parameter but not an Object one,
     * and Boolean is the only wrapper mapped to its primitive. Methods inherited by the target
     * class are not found this way.
     */
    private Object invoke(String selfDeploySenderMethodName, Object... args) {
        try {
            if (Objects.isNull(selfDeploySender)) {
                throw new Exception("SelfDeploySender init error.");
            }
            Class<?> clazz = Class.forName(SELF_DEPLOY_SENDER_CLASS_NAME);
            Class<?>[] paramTypes = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                Class<?> paramType = args[i].getClass();
                if (paramType == Boolean.class) {
                    paramType = boolean.class;
                }
                paramTypes[i] = paramType;
            }
            Method method = clazz.getDeclaredMethod(selfDeploySenderMethodName, paramTypes);

            return method.invoke(selfDeploySender, args);
        } catch (Exception e) {
            LOGGER.error("SelfDeploySender invoke error: " + e.getMessage());
            //获取路径类方法出错时不抛异常，返回 null
            if (!selfDeploySenderMethodName.toLowerCase().contains("path")) {
              throw new RuntimeException(e);
            }
        }
        return null;
    }
}
