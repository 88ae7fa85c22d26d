/*
 * Client stub for WebHook: the shorter constructors default the service name to webhook, the
 * encoding to JSON and the version to 1. restart forwards to the base invokeRR by API name with
 * VoidHolder as the response type.
 */
package garrato.core.web;

import garrato.core.GarraToException;
import garrato.core.GarraToServiceProxyBase;
import garrato.core.TypeSerializer;
import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;

public final class WebHookProxy extends GarraToServiceProxyBase implements WebHook
{

    public WebHookProxy() throws GarraToException
    {
        this("webhook", TypeSerializer.EncodingType.JSON, 1);
    }

    public WebHookProxy(String serviceName) throws GarraToException
    {
        this(serviceName, TypeSerializer.EncodingType.JSON, 1);
    }

    public WebHookProxy(String serviceName, TypeSerializer.EncodingType enc, int version) throws GarraToException
    {
        super(serviceName, enc, version);
    }

    @Override
    public final void restart(VoidHolder request, TypedResponseHandler<VoidHolder> handler)
    {
        // The 10000 ms timeout equals the timeoutMillis declared on WebHook.restart; the two need
        // to change together.
        invokeRR("restart", request, 10000, handler, VoidHolder.class, true);
    }

}
