/*
 * Configuration entry for one proxied service: its name, version and list of APIs.
 */
package garrato.services.core;

import garrato.core.APIDef;

public class ServiceInfo
{
    private String serviceName;
    private int version;
    /**
     * Starts empty, so a service listed without APIs adds no routes.
     */
    private APIDef[] apis = new APIDef[0];

    public String getServiceName()
    {
        return serviceName;
    }

    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public int getVersion()
    {
        return version;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    public APIDef[] getApis()
    {
        return apis;
    }

    public void setApis(APIDef[] apis)
    {
        this.apis = apis;
    }
}
