/*
 * Data holder for an OAuth token record: access token, expiry date, refresh token, scope and token
 * type, all as text. Only the access token has a getter; the other four fields can be set but not
 * read back through this class.
 */
package app.securityapp.securityapp.model;

/**
 * OAuth token of a video device's Gmail account, as the server returns it.
 */
public class GmailToken {
    private String accessToken;
    private String expiryDate;
    private String refreshToken;
    private String scope;
    private String tokenType;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }
}
