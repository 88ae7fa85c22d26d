/*
 * Holds one API's settings as read from configuration: its messaging style, reply timeout in
 * milliseconds, web route and field validations. WebServer turns each instance into a servlet
 * route under the owning service's name, and turns the validations into a PathValidationSet when
 * they are present.
 */
package garrato.core;

import java.util.Map;

public class APIDef
{
    public enum ApiType
    {
        RR, RR_SESSION, ONEWAY, BROADCAST
    }

    private String name;
    private ApiType apiType = ApiType.RR;
    private int timeoutMillis = 10_000;
    private WebDef webDef;
    /**
     * Maps JSON pointer expressions to regular expressions; null means no checks are made.
     */
    private Map<String, String> validations;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public ApiType getApiType()
    {
        return apiType;
    }

    public void setApiType(ApiType apiType)
    {
        this.apiType = apiType;
    }

    public int getTimeoutMillis()
    {
        return timeoutMillis;
    }

    public void setTimeoutMillis(int timeoutMillis)
    {
        this.timeoutMillis = timeoutMillis;
    }

    public WebDef getWebDef()
    {
        return webDef;
    }

    public void setWebDef(WebDef webDef)
    {
        this.webDef = webDef;
    }

    public Map<String, String> getValidations()
    {
        return validations;
    }

    public void setValidations(Map<String, String> validations)
    {
        this.validations = validations;
    }
}
