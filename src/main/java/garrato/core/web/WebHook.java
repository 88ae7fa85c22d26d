/*
 * Service contract for the web proxy's admin hook under the webhook web path: one instance-only
 * request-reply restart call with a 10 second timeout, taking and returning VoidHolder.
 */
package garrato.core.web;

import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;
import garrato.core.annotations.Description;
import garrato.core.annotations.GarraToService;
import garrato.core.annotations.GarraToServiceAPI_RR;
import garrato.core.annotations.GarraToWebInfo;

@GarraToService(version = 1, configType = WebProxyConfig.class)
@GarraToWebInfo(path = "webhook")
@Description("Web Hook to monitor & adminster the web proxy")
public interface WebHook
{
    @GarraToServiceAPI_RR(instanceOnly = true, timeoutMillis = 10000, responseType = VoidHolder.class)
    @GarraToWebInfo(path = "/restart")
    void restart(VoidHolder request, TypedResponseHandler<VoidHolder> handler);
}
