/*
 * Server-side base for WebHook that subclasses complete by implementing restart. The constructor
 * maps the API name restart to a handler that casts the incoming request and response handler and
 * calls the subclass's restart, then registers the map with setProcessors. getServiceConfiguration
 * reads this service's configuration as WebProxyConfig.
 */
package garrato.core.web;

import garrato.core.GarraToServiceBase;
import garrato.core.Result;
import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class WebHookService extends GarraToServiceBase implements WebHook
{
    private Map<String, ServiceApiHandler<?>> handlers = new HashMap<String, ServiceApiHandler<?>>();

    public WebHookService(String serviceName)
    {
        super(serviceName);
        handlers.put("restart", new ServiceApiHandler<VoidHolder>(this, "restart", VoidHolder.class)
        {
            @SuppressWarnings("unchecked")
            @Override
            protected void processRequest(Object request, TypedResponseHandler<?> r)
            {
                // Unchecked casts that hold because this handler was created with VoidHolder as
                // its request type.
                restart((VoidHolder) request, (TypedResponseHandler<VoidHolder>) r);
            }
        });
        setProcessors(handlers);
    }

    protected final WebProxyConfig getServiceConfiguration() throws Result.ResultException, IOException
    {
        return getServiceConfiguration(WebProxyConfig.class);
    }

}
