/*
 * Base for a service instance that receives messages, decodes each body into the request class of
 * the handler named by the message's API, and sends back a reply message. Subclasses install their
 * handlers with setProcessors before start() registers the instance with the ServiceHandle for its
 * name; stop() removes it. Every reply copies the request's encoding and headers, so header values
 * a caller attached come back unchanged. Non-200 results travel back with their own status and the
 * text of the exception thrown by Result.getValue.
 */
package garrato.core;

import garrato.core.messaging.Msg;
import garrato.core.messaging.ServiceHandle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public abstract class GarraToServiceBase
{
    private final String serviceName;
    /**
     * Keyed by API name and replaced wholesale by setProcessors; an API missing from it gets a 404
     * reply.
     */
    private Map<String, ServiceApiHandler<?>> processors = new HashMap<String, ServiceApiHandler<?>>();

    public GarraToServiceBase(String serviceName)
    {
        this.serviceName = serviceName;
    }

    protected abstract static class ServiceApiHandler<T>
    {
        private final Class<T> requestType;

        public ServiceApiHandler(GarraToServiceBase service, String api, Class<T> requestType)
        {
            this.requestType = requestType;
        }

        protected abstract void processRequest(Object request, TypedResponseHandler<?> r);
    }

    protected final void setProcessors(Map<String, ServiceApiHandler<?>> processors)
    {
        this.processors = processors;
    }

    protected final <T> T getServiceConfiguration(Class<T> type) throws Result.ResultException, IOException
    {
        // Reads <dir>/<serviceName>.json, where dir comes from the garrato.config.dir system
        // property and defaults to conf; the file is reread on every call.
        File f = new File(System.getProperty("garrato.config.dir", "conf"), serviceName + ".json");
        if (!f.isFile())
            throw new Result.ResultException("No configuration " + f);
        return TypeSerializer.deserialize(Files.readAllBytes(f.toPath()), type, TypeSerializer.EncodingType.JSON);
    }

    public void start() throws Exception
    {
        ServiceHandle.get(serviceName).register(this);
    }

    public void stop() throws Exception
    {
        ServiceHandle.get(serviceName).unregister(this);
    }

    private static Msg reply(Msg request, int statusCode, byte[] body)
    {
        Msg r = new Msg();
        r.setStatusCode(statusCode);
        r.setEncoding(request.getEncoding());
        r.setBody(body);
        r.getHeaders().putAll(request.getHeaders());
        return r;
    }

    public final void receive(final Msg m, final Consumer<Msg> replyTo)
    {
        ServiceApiHandler<?> h = processors.get(m.getApi());
        if (h == null)
        {
            replyTo.accept(reply(m, 404, ("Unknown API " + m.getApi()).getBytes()));
            return;
        }
        Object request;
        try
        {
            request = TypeSerializer.deserialize(m.getBody(), h.requestType, m.getEncoding());
        }
        catch (IOException e)
        {
            replyTo.accept(reply(m, 400, "Invalid Request".getBytes()));
            return;
        }
        h.processRequest(request, (Result<Object> result) -> {
            try
            {
                replyTo.accept(reply(m, 200, TypeSerializer.serialize(result.getValue(), m.getEncoding())));
            }
            catch (Result.ResultException e)
            {
                // getValue throws for any status other than 200, so a result of 409 becomes a
                // reply with status 409 and the body Status 409.
                replyTo.accept(reply(m, result.getStatusCode(), e.getMessage().getBytes()));
            }
            catch (IOException e)
            {
                replyTo.accept(reply(m, 500, e.getMessage().getBytes()));
            }
        });
    }
}
