/*
 * Client side of a request-response call: builds a message with the API name, encoding, deadline
 * and a fresh tracker id, serializes the request, lets the installed Processor veto it, then sends
 * it through the service's ServiceHandle. Every outcome reaches the TypedResponseHandler as a
 * Result status: the reply's own status, 500 when a 200 body cannot be decoded, 504 on timeout,
 * 400 when the request cannot be encoded, and 503 when no instance is registered.
 */
package garrato.core;

import garrato.core.messaging.Msg;
import garrato.core.messaging.ServiceHandle;

import java.io.IOException;

public class GarraToServiceProxyBase
{
    public final ServiceHandle handle;
    private final TypeSerializer.EncodingType enc;
    /**
     * The default accepts every message.
     */
    private Processor processor = m -> true;

    public GarraToServiceProxyBase(String serviceName, TypeSerializer.EncodingType enc, int version)
            throws GarraToException
    {
        this.handle = ServiceHandle.get(serviceName);
        this.enc = enc;
    }

    public Processor getProcessor()
    {
        return processor;
    }

    public void setProcessor(Processor processor)
    {
        this.processor = processor;
    }

    protected <T> void invokeRR(String api, Object request, int timeoutMillis,
                                final TypedResponseHandler<T> handler, final Class<T> responseType,
                                boolean instanceOnly)
    {
        final Msg m = new Msg();
        m.setApi(api);
        m.setEncoding(enc);
        m.setExpiry(timeoutMillis);
        m.setTrackerId(TrackerID.newID());
        try
        {
            m.setBody(TypeSerializer.serialize(request, enc));
            if (!processor.process(m))
            {
                // A refusal reports only the status the processor left on the Msg, with no value;
                // if the processor set none, the status is 0.
                handler.handleResponse(new Result<T>(m.getStatusCode(), null));
                return;
            }
            handle.invokeRR(m, new ResponseHandler()
            {
                @Override
                public void handleResponse(Msg r)
                {
                    try
                    {
                        // Bodies of non-200 replies are not decoded, so their value is null.
                        T value = r.getStatusCode() == 200
                                ? TypeSerializer.deserialize(r.getBody(), responseType, enc) : null;
                        handler.handleResponse(new Result<T>(r.getStatusCode(), value));
                    }
                    catch (IOException e)
                    {
                        handler.handleResponse(new Result<T>(500, null));
                    }
                }

                @Override
                public void handleTimeout()
                {
                    handler.handleResponse(new Result<T>(504, null));
                }
            });
        }
        catch (IOException e)
        {
            handler.handleResponse(new Result<T>(400, null));
        }
        catch (GarraToException e)
        {
            handler.handleResponse(new Result<T>(503, null));
        }
    }
}
