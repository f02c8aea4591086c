// Stand-in for the platform's kd.bos.context.RequestContext: the context of the request that the
// current thread serves.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private Lang lang;
    private String tenantId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** A new, empty context for the current thread. */
    public static RequestContext create() {
        RequestContext rc = new RequestContext();
        CURRENT.set(rc);
        return rc;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getTenantId() {
        return tenantId;
    }

    void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
