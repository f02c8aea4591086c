// Stand-in for the platform's kd.bos.util.RevProxyUtil: the tenant a request is for.
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

public class RevProxyUtil {

    private static final String TENANT_DEFAULT = "mc";

    /** The request's tenantCode parameter, else the default tenant mc. */
    public static String getTenantCode(HttpServletRequest request) {
        String tenant = request.getParameter("tenantCode");
        return StringUtils.isEmpty(tenant) ? TENANT_DEFAULT : tenant;
    }
}
