/*
 * Login settings for one account: account, password, token and region as strings, plus checked,
 * enabled and version. New instances start enabled with version "1", and the strings stay null
 * until their setters run. checked is a public field with no accessors, unlike the other members.
 */
package model;

public class SessionConfig
{
    /**
     * 账户Id
     */
    private String account;
    /**
     * 密码
     */
    private String password;
    /**
     * 账户的token
     */
    private String token;

    /**
     * 地区
     */
    private String region;

    /**
     * 是否被选中
     */
    public boolean checked;

    /**
     * 是否启用该账户
     */
    private boolean enabled = true;

    /**
     * 链接版本
     */
    private String version = "1";

    public String getToken()
    {
        return token;
    }

    public String getAccount()
    {
        return account;
    }
    public String getPassword()
    {
        return password;
    }
    public String getRegion()
    {
        return region;
    }

    public String getVersion()
    {
        return version;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Stores the token as given; nothing here ties it to the account or clears it when the account
     * or password changes.
     */
    public void setToken(String token)
    {
        this.token = token;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setAccount(String account)
    {
        this.account = account;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }
    public void setRegion(String region)
    {
        this.region = region;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }
}
