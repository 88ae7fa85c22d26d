/*
 * Servlet that turns an HTTP request into a message for one API and relays the outcome back over
 * HTTP. service first rejects methods missing from the API's web definition, picks JSON or XML
 * from the content type, reads the whole body and checks it against the optional path validations,
 * all on the container thread. Only then does it switch to async mode. On a worker thread it
 * builds a Msg, copies mapped request headers and lets the proxy's processor veto it. It then
 * dispatches by API type: request-reply answers from a ResponseHandler callback, while one-way and
 * broadcast answer right after hand-off.
 */
package garrato.core.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import garrato.core.APIDef;
import garrato.core.GarraToServiceProxyBase;
import garrato.core.ResponseHandler;
import garrato.core.TrackerID;
import garrato.core.TypeSerializer;
import garrato.core.WebDef;
import garrato.core.messaging.Msg;
import garrato.core.validations.PathValidationSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.AsyncContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(asyncSupported = true)
public class DefaultGarraToHandler extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    private final GarraToServiceProxyBase proxy;
    private final APIDef api;
    /**
     * Filled once in the constructor from the API's web definition and checked first in service;
     * an empty definition makes every request a 405.
     */
    private final Set<WebDef.WebMethod> allowedMethods = new HashSet<WebDef.WebMethod>();
    /**
     * Both mappers only parse the body into a tree for validation; the message carries the raw
     * request text, not the parsed tree.
     */
    private ObjectMapper jsonMapper = new ObjectMapper();
    private XmlMapper xmlMapper = new XmlMapper();
    /**
     * May be null, in which case any body that parses is accepted.
     */
    private final PathValidationSet val;
    private final PrincipalExtractor pExt;
    /**
     * Keys are HTTP request header names and values are message header keys, as used when building
     * the Msg.
     */
    private final Map<String, String> headerMaps;
    /**
     * Reverse direction to headerMaps: keys are message header keys and values are the HTTP
     * response header names they are written to.
     */
    private final Map<String, String> responseMaps;



    public DefaultGarraToHandler(GarraToServiceProxyBase proxy, APIDef api,
                                PathValidationSet val, PrincipalExtractor pExt,
                                Map<String, String> headerMaps, Map<String, String> responseMaps)
    {
        super();
        this.proxy = proxy;
        this.pExt = pExt;
        this.api = api;
        this.val = val;
        // Wrapped read-only so the handler cannot change them; a null map here throws
        // NullPointerException at construction.
        this.headerMaps = Collections.unmodifiableMap(headerMaps);
        this.responseMaps = Collections.unmodifiableMap(responseMaps);
        allowedMethods.addAll(Arrays.asList(api.getWebDef().getMethods()));
    }

    /**
     * Reads the whole body in 4096-char chunks until the reader reports -1; an empty body yields
     * an empty string.
     */
    private String readInput(HttpServletRequest req) throws IOException
    {
        StringBuilder buffer = new StringBuilder();
        BufferedReader reader = req.getReader();
        char[] chars = new char[4096];
        int n;
        while ((n = reader.read(chars)) != -1)
        {
            buffer.append(chars, 0, n);
        }
        return buffer.toString();
    }

    /**
     * Returns null when the body is acceptable, otherwise the error text that service sends with a
     * 400.
     */
    private String validateInput(String input, TypeSerializer.EncodingType enc)
    {
        try
        {
            JsonNode root;
            switch (enc)
            {
                case JSON:
                    root = jsonMapper.readTree(input);
                    break;
                case XML:
                    root = xmlMapper.readTree(input);
                    break;
                default:
                    return "Unknown Encoding";
            }
            return val == null ? null : val.validate(root);
        }
        catch (Exception ex)
        {
            // Covers both parse failures and any exception thrown by the validator, so both report
            // the same message.
            return "Invalid Format";
        }
    }

    private WebDef.WebMethod getWebMethod(HttpServletRequest request)
    {
        // A method name with no matching WebMethod constant makes valueOf throw
        // IllegalArgumentException out of service instead of producing a 405.
        return WebDef.WebMethod.valueOf(request.getMethod().toUpperCase());
    }

    @Override
    public void service(final HttpServletRequest req,
                        final HttpServletResponse resp) throws ServletException, IOException
    {
        if (!allowedMethods.contains(getWebMethod(req)))
        {
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }

        final TypeSerializer.EncodingType enc = getEncoding(req);
        if (enc == null)
        {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        // The body is read before startAsync, so the worker thread only uses the captured string.
        final String input = readInput(req);
        String errored = validateInput(input, enc);
        if (errored != null)
        {
            WebServer.LOG.error(errored);
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, errored);
            return;
        }

        // From here the response belongs to the AsyncContext; the request-reply branch completes
        // it in the later callback, the other branches right after dispatch.
        final AsyncContext async = req.startAsync();
        async.start(() -> {
            HttpServletResponse response = (HttpServletResponse) async.getResponse();

            final Msg m = new Msg();
            m.setApi(api.getName());
            m.setEncoding(enc);
            // getBytes with no argument encodes with the platform default charset.
            m.setBody(input.getBytes());
            m.setExpiry(api.getTimeoutMillis());
            m.setPrincipal(pExt.getPrincipal(req));
            m.setTrackerId(TrackerID.newID());
            // A request that lacks a mapped header puts a null value under the message key.
            for (Map.Entry<String, String> e : headerMaps.entrySet())
                m.getHeaders().put(e.getValue(), req.getHeader(e.getKey()));

            // A false result means the processor rejected the message; the error reply uses the
            // status code and body it left on m.
            if (!proxy.getProcessor().process(m))
            {
                try
                {
                    response.sendError(m.getStatusCode(), new String(m.getBody()));
                }
                catch (IOException e)
                {

                    WebServer.LOG.error("", e);
                }
                async.complete();
                return;
            }
            switch (api.getApiType())
            {
                case RR_SESSION:
                case RR:
                    try
                    {
                        // invokeRR returns before the reply arrives; the anonymous handler
                        // captures response and async to finish the exchange later.
                        proxy.handle.invokeRR(m, new ResponseHandler()
                        {

                            @Override
                            public void handleResponse(Msg m)
                            {
                                // Any status other than 200, for example 404, has its mapped
                                // headers copied and its body text sent as the error message.
                                if (m.getStatusCode() != HttpServletResponse.SC_OK)
                                {
                                    WebServer.LOG.error("Got " + m.getStatusCode());
                                    for (Map.Entry<String, String> e : responseMaps.entrySet())
                                        response.addHeader(e.getValue(), m.getHeaders().get(e.getKey()));

                                    response.setStatus(m.getStatusCode());
                                    try
                                    {
                                        response.sendError(m.getStatusCode(), new String(m.getBody()));
                                    }
                                    catch (IOException e)
                                    {
                                        WebServer.LOG.error("", e);
                                    }
                                    async.complete();
                                    return;
                                }
                                try
                                {
                                    // Mapped headers are added before the body is written, because
                                    // headers cannot change once the output is committed.
                                    for (Map.Entry<String, String> e : responseMaps.entrySet())
                                        response.addHeader(e.getValue(), m.getHeaders().get(e.getKey()));
                                    response.getOutputStream().write(m.getBody());
                                    response.setStatus(HttpServletResponse.SC_OK);
                                }
                                catch (IOException e)
                                {
                                    WebServer.LOG.error("", e);
                                }
                                async.complete();
                            }

                            @Override
                            public void handleTimeout()
                            {
                                WebServer.LOG.error("Timeout");
                                response.setStatus(HttpServletResponse.SC_GATEWAY_TIMEOUT);
                                async.complete();
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        WebServer.LOG.error("", e);
                        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        async.complete();
                    }

                    break;
                // One-way answers 200 as soon as the message is handed off, with no body.
                case ONEWAY:
                    try
                    {
                        proxy.handle.invokeOneway(m);
                        response.setStatus(HttpServletResponse.SC_OK);
                    }
                    catch (Exception e)
                    {
                        WebServer.LOG.error("", e);
                        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    }
                    async.complete();
                    break;
                // Broadcast follows the same pattern as one-way.
                case BROADCAST:
                    try
                    {
                        proxy.handle.invokeBroadcast(m);
                        response.setStatus(HttpServletResponse.SC_OK);
                    }
                    catch (Exception e)
                    {
                        WebServer.LOG.error("", e);
                        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    }
                    async.complete();
                    break;
                default:
                    // Thrown on the async worker thread, so it does not reach the caller of
                    // service.
                    throw new IllegalArgumentException("Unknown API Type " + api.getName());
            }
        });

    }

    /**
     * Example: "application/json; charset=UTF-8" is cut at ";" to "application/json" and gives
     * JSON; "text/plain" gives null and a 400; a GET with no content type defaults to JSON, any
     * other method without one gets null.
     */
    private TypeSerializer.EncodingType getEncoding(HttpServletRequest req)
    {
        String t = req.getContentType();
        if (t == null)
            return "GET".equals(req.getMethod()) ? TypeSerializer.EncodingType.JSON : null;
        t = t.split(";")[0].trim();
        if (t.equalsIgnoreCase("application/json"))
            return TypeSerializer.EncodingType.JSON;
        else if (t.equalsIgnoreCase("application/xml"))
            return TypeSerializer.EncodingType.XML;
        else
            return null;
    }
}
