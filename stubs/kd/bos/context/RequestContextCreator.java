// Stand-in for the platform's kd.bos.context.RequestContextCreator.
package kd.bos.context;

import kd.bos.lang.Lang;
import kd.bos.session.SessionInfo;

public class RequestContextCreator {

    /** Makes the current thread's context from a session: its tenant and language. */
    public static RequestContext createForOnlySesssion(String globalSessionId, SessionInfo si, Object options) {
        RequestContext rc = RequestContext.create();
        rc.setTenantId(si.getTenantId());
        if (si.getLanguage() != null) {
            rc.setLang(Lang.from(si.getLanguage()));
        }
        return rc;
    }
}
