package garrato.core;

/**
 * Web route settings for an API: a path appended after the service name, and the HTTP methods
 * accepted there.
 */
public class WebDef
{
    public enum WebMethod
    {
        GET, POST, PUT, DELETE
    }

    private String path;
    /**
     * Only POST unless configured otherwise.
     */
    private WebMethod[] methods = { WebMethod.POST };

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public WebMethod[] getMethods()
    {
        return methods;
    }

    public void setMethods(WebMethod[] methods)
    {
        this.methods = methods;
    }
}
