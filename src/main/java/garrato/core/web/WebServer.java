/*
 * Runs a Jetty server that exposes proxied services over HTTP, configured from this service's JSON
 * file. start() builds static content routes, loads a principal extractor and builds header
 * mappings in both directions. It then adds one asynchronous servlet per API at
 * /<serviceName><path>, and all of a service's servlets share that service's proxy. A restart
 * answers first, then stops and rebuilds everything on another thread, rereading the configuration
 * so that changes such as the port take effect.
 */
package garrato.core.web;

import garrato.core.APIDef;
import garrato.core.GarraToServiceProxyBase;
import garrato.core.Result;
import garrato.core.TypeSerializer;
import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;
import garrato.core.validations.PathValidationSet;
import garrato.services.core.ServiceInfo;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServer extends WebHookService
{
    public static final Logger LOG = LoggerFactory.getLogger(WebServer.class);

    private Server server;

    public WebServer(String serviceName)
    {
        super(serviceName);
    }

    @Override
    public synchronized void start() throws Exception
    {
        final WebProxyConfig config = getServiceConfiguration();
        server = new Server(config.getPort());
        server.setStopTimeout(config.getStopTimeoutMillis());
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath(config.getContextPath() == null ? "/" : config.getContextPath());
        if (config.getStaticConfigs() != null)
            for (WebProxyConfig.StaticContentConfig s : config.getStaticConfigs())
                context.addServlet(new StaticContentHolder(s.getContentRoot()), s.getUrlPath() + "/*");

        // The named class needs a public static INSTANCE field holding a PrincipalExtractor;
        // get(null) reads it as a static field.
        PrincipalExtractor pExt = (PrincipalExtractor) Class.forName(config.getPrincipalExtractorClass())
                .getField("INSTANCE").get(null);
        Map<String, String> headerMaps = new HashMap<String, String>();
        for (WebProxyConfig.HeaderMap h : config.getHeaderMaps())
            headerMaps.put(h.getHttpKey(), h.getMsgKey());
        // Built in the opposite direction from headerMaps: message key to HTTP header name, used
        // to copy reply headers out.
        Map<String, String> responseMaps = new HashMap<String, String>();
        for (WebProxyConfig.HeaderMap h : config.getResponseMaps())
            responseMaps.put(h.getMsgKey(), h.getHttpKey());

        for (ServiceInfo s : config.getProxiedServices())
        {
            GarraToServiceProxyBase proxy = new GarraToServiceProxyBase(s.getServiceName(),
                    TypeSerializer.EncodingType.JSON, s.getVersion());
            // The principal requirement is checked before the configured processor, so an
            // anonymous call gets 401 even when that processor would refuse it with another
            // status.
            proxy.setProcessor(m -> {
                if (config.isRequirePrincipal() && m.getPrincipal() == null)
                {
                    m.setStatusCode(401);
                    m.setBody("No Principal".getBytes());
                    return false;
                }
                return config.getProcessor() == null || config.getProcessor().process(m);
            });
            for (APIDef api : s.getApis())
            {
                // Validation sets are compiled once here, not on each request.
                PathValidationSet val = api.getValidations() == null ? null
                        : new PathValidationSet(api.getValidations());
                ServletHolder holder = new ServletHolder(
                        new DefaultGarraToHandler(proxy, api, val, pExt, headerMaps, responseMaps));
                holder.setAsyncSupported(true);
                context.addServlet(holder, "/" + s.getServiceName() + api.getWebDef().getPath());
            }
        }
        server.setHandler(context);
        server.start();
        super.start();
    }

    @Override
    public synchronized void stop() throws Exception
    {
        super.stop();
        server.stop();
    }

    @Override
    public void restart(VoidHolder request, TypedResponseHandler<VoidHolder> handler)
    {
        // The answer is sent before stopping, because an HTTP caller's reply still travels through
        // the Jetty server that stop() closes.
        handler.handleResponse(new Result<VoidHolder>(200, new VoidHolder()));
        // Stopping on a separate thread lets restart return at once; because start and stop are
        // synchronized, a second restart cannot interleave with this one.
        new Thread(() -> {
            try
            {
                stop();
                start();
            }
            catch (Exception e)
            {
                LOG.error("Restart failed", e);
            }
        }).start();
    }

    public static void main(String[] args) throws Exception
    {
        // The first argument names the service and therefore its configuration file; without an
        // argument the name is webhook.
        new WebServer(args.length > 0 ? args[0] : "webhook").start();
    }
}
