// Stand-in for the platform's kd.bos.session.SessionInfo: what is known of the caller's session.
package kd.bos.session;

public class SessionInfo {

    private String gloableSessionId;
    private String userId;
    private String userName;
    private String userType;
    private String loginIP;
    private String language;
    private String tenantId;
    private String accountId;

    public void setGloableSessionId(String gloableSessionId) {
        this.gloableSessionId = gloableSessionId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
