/*
 * Exercises WebServer end to end. Each test writes a webhook.json into a temporary folder, starts
 * the server on a free port, optionally registers in-process EchoService instances, and sends real
 * HTTP requests. The routes cover request-response in JSON and XML, oneway and broadcast delivery,
 * handler refusals, principal checks, timeouts, static files and restart. Every service started
 * goes into a list that the @After method stops, since the ServiceHandle registry is static and
 * would otherwise keep instances across tests.
 */
package garrato.core.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import garrato.core.GarraToServiceBase;
import garrato.core.Processor;
import garrato.core.Result;
import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;
import garrato.core.messaging.Msg;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebServerTest
{
    /**
     * Request and reply body; status chooses the Result status the echo service answers with.
     */
    public static class Note
    {
        public String text;
        public int status = 200;
    }

    /** Echoes a Note with the Note's status; a status of 0 is never answered. */
    public static class EchoService extends GarraToServiceBase
    {
        final List<String> got = new CopyOnWriteArrayList<String>();

        public EchoService()
        {
            super("echo");
            Map<String, ServiceApiHandler<?>> apis = new HashMap<String, ServiceApiHandler<?>>();
            // Note.class tells GarraToServiceBase what type to decode each echo body into.
            apis.put("echo", new ServiceApiHandler<Note>(this, "echo", Note.class)
            {
                @SuppressWarnings("unchecked")
                @Override
                protected void processRequest(Object request, TypedResponseHandler<?> r)
                {
                    Note n = (Note) request;
                    got.add(n.text);
                    if (n.status != 0)
                        ((TypedResponseHandler<Note>) r).handleResponse(new Result<Note>(n.status, n));
                }
            });
            setProcessors(apis);
        }
    }

    public static class RefuseMallory implements Processor
    {
        @Override
        public boolean process(Msg m)
        {
            // Set before deciding, so that a refusal of the one principal reports 403.
            m.setStatusCode(403);
            return !"mallory".equals(m.getPrincipal());
        }
    }

    /**
     * Single quotes stand for double quotes until configure swaps them. The echo service gets five
     * routes: a validated /echo, /slow with a 300 ms deadline, /none naming an API that
     * EchoService lacks, and a oneway and a broadcast route. The webhook service, which is the
     * server itself, exposes restart for GET and POST.
     */
    private static final String SERVICES = "'proxiedServices':[{'serviceName':'echo','apis':["
            + "{'name':'echo','webDef':{'path':'/echo'},'validations':{'/text':'[a-z]+'}},"
            + "{'name':'echo','timeoutMillis':300,'webDef':{'path':'/slow'}},"
            + "{'name':'none','webDef':{'path':'/none'}},"
            + "{'name':'echo','apiType':'ONEWAY','webDef':{'path':'/one'}},"
            + "{'name':'echo','apiType':'BROADCAST','webDef':{'path':'/all'}}]},"
            + "{'serviceName':'webhook','apis':[{'name':'restart','webDef':{'path':'/restart','methods':['GET','POST']}}]}]";

    private static final String HI = "{\"text\":\"hi\"}";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final List<GarraToServiceBase> started = new ArrayList<GarraToServiceBase>();
    private int port;

    private <T extends GarraToServiceBase> T start(T service) throws Exception
    {
        service.start();
        started.add(service);
        return service;
    }

    private void configure(String settings) throws Exception
    {
        // Binding port 0 and closing at once obtains a port that was free a moment ago.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        // getServiceConfiguration reads from this folder, and the file name matches the service
        // name webhook.
        System.setProperty("garrato.config.dir", dir.getRoot().getPath());
        String json = "{'port':" + port + "," + settings + SERVICES + "}";
        Files.write(new File(dir.getRoot(), "webhook.json").toPath(), json.replace('\'', '"').getBytes());
    }

    private WebServer serve(String settings) throws Exception
    {
        configure(settings);
        return start(new WebServer("webhook"));
    }

    private HttpResponse<String> send(String method, String path, String type, String body, String... headers)
            throws Exception
    {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body));
        if (type != null)
            b.header("Content-Type", type);
        // headers holds name and value pairs in turn.
        if (headers.length > 0)
            b.headers(headers);
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> post(String path, String body, String... headers) throws Exception
    {
        return send("POST", path, "application/json", body, headers);
    }

    @After
    public void stop() throws Exception
    {
        for (GarraToServiceBase s : started)
            s.stop();
    }

    @Test
    public void rrInJsonAndXmlWithHeaderMaps() throws Exception
    {
        serve("'headerMaps':[{'httpKey':'X-In','msgKey':'k'}],'responseMaps':[{'msgKey':'k','httpKey':'X-Out'}],");
        start(new EchoService());
        // X-In maps to message header k, which the echo reply copies back and responseMaps turns
        // into X-Out.
        HttpResponse<String> r = post("/echo/echo", HI, "X-In", "v");
        assertEquals(200, r.statusCode());
        assertEquals("{\"text\":\"hi\",\"status\":200}", r.body());
        assertEquals("v", r.headers().firstValue("X-Out").get());
        // An XML round trip through the slow route; the newline inside the text survives.
        r = send("POST", "/echo/slow", "application/xml; charset=UTF-8", "<Note><text>h\ni</text></Note>");
        assertEquals("<Note><text>h\ni</text><status>200</status></Note>", r.body());
        // A Note asking for 409 makes getValue throw, so the service replies with that status.
        assertEquals(409, post("/echo/echo", "{\"text\":\"hi\",\"status\":409}").statusCode());
    }

    @Test
    public void onewayReachesOneInstanceAndBroadcastEvery() throws Exception
    {
        serve("");
        // With no EchoService registered yet, neither delivery style finds an instance, and the
        // server reports 500.
        assertEquals(500, post("/echo/one", HI).statusCode());
        assertEquals(500, post("/echo/all", HI).statusCode());
        EchoService a = start(new EchoService());
        EchoService b = start(new EchoService());
        assertEquals(200, post("/echo/one", "{\"text\":\"one\"}").statusCode());
        assertEquals(200, post("/echo/all", "{\"text\":\"all\"}").statusCode());
        // Oneway and broadcast calls return before the services run, so the test waits. One oneway
        // call plus a broadcast to two instances gives 3 receipts.
        Thread.sleep(300);
        assertEquals(3, a.got.size() + b.got.size());
        assertTrue(a.got.contains("all") && b.got.contains("all"));
    }

    @Test
    public void handlerRefusals() throws Exception
    {
        serve("");
        // No EchoService is started here, so each refusal happens before any service is reached.
        // GET fails with 405 because routes accept only POST by default, and a missing content
        // type fails with 400.
        assertEquals(405, send("GET", "/echo/echo", "application/json", "").statusCode());
        assertEquals(400, send("POST", "/echo/echo", null, "{}").statusCode());
        HttpResponse<String> r = post("/echo/echo", "{bad");
        assertTrue(r.statusCode() == 400 && r.body().contains("Invalid Format"));
        r = post("/echo/echo", "{\"text\":\"B0B\"}");
        assertTrue(r.statusCode() == 400 && r.body().contains("Invalid /text"));
    }

    @Test
    public void principalsAndProcessor() throws Exception
    {
        serve("'requirePrincipal':true,'processor':{'@class':'" + RefuseMallory.class.getName()
                + "'},");
        start(new EchoService());
        assertEquals(401, post("/echo/echo", HI).statusCode());
        // The SM_UNIVERSALID header supplies the principal under the default extractor, and the
        // processor refuses one name with 403.
        assertEquals(403, post("/echo/echo", HI, "SM_UNIVERSALID", "mallory").statusCode());
        assertEquals(200, post("/echo/echo", HI, "SM_UNIVERSALID", "alice").statusCode());
        // A second server, on a fresh port, uses an extractor that, as the test expects, yields no
        // principal, so even a named call gets 401.
        serve("'requirePrincipal':true,'principalExtractorClass':'garrato.core.web.NoPrincipalExtractor',");
        assertEquals(401, post("/echo/echo", HI, "SM_UNIVERSALID", "alice").statusCode());
    }

    @Test
    public void timeoutAndServiceErrors() throws Exception
    {
        serve("");
        start(new EchoService());
        // Status 0 is never answered, so the 300 ms deadline produces 504.
        assertEquals(504, post("/echo/slow", "{\"text\":\"hi\",\"status\":0}").statusCode());
        assertEquals(404, post("/echo/none", "{}").statusCode());
        // The unknown property other makes decoding fail, which receive answers with 400.
        assertEquals(400, post("/echo/echo", "{\"text\":\"hi\",\"other\":1}").statusCode());
    }

    @Test
    public void staticContentWithoutListing() throws Exception
    {
        File www = dir.newFolder("www");
        Files.write(new File(www, "a.txt").toPath(), "hello".getBytes());
        serve("'staticConfigs':[{'urlPath':'/files','contentRoot':'" + www.getPath() + "'}],");
        assertEquals("hello", send("GET", "/files/a.txt", null, "").body());
        // Directory listing is refused with 403.
        assertEquals(403, send("GET", "/files/", null, "").statusCode());
    }

    private void awaitPort(int next) throws Exception
    {
        port = next;
        // Polls up to 101 times, 100 ms apart, until a GET on /echo/echo answers 405, which shows
        // the server is listening on the new port.
        for (int i = 0; ; i++)
        {
            try
            {
                assertEquals(405, send("GET", "/echo/echo", null, "").statusCode());
                return;
            }
            catch (IOException e)
            {
                if (i == 100)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void restartOverHttpAndThroughProxy() throws Exception
    {
        serve("");
        int old = port;
        // Rewrites the configuration with a new port while the server still listens on the old
        // one, so the restart's reread moves the server.
        configure("");
        int next = port;
        port = old;
        // The restart reply is a VoidHolder, which serializes as {}.
        assertEquals("{}", send("GET", "/webhook/restart", null, "").body());
        awaitPort(next);
        configure("");
        CompletableFuture<Result<VoidHolder>> answer = new CompletableFuture<Result<VoidHolder>>();
        WebHookProxy proxy = new WebHookProxy();
        proxy.setProcessor(m -> false);
        proxy.restart(new VoidHolder(), answer::complete);
        // The refusing processor set no status, so the result carries the Msg default of 0; getNow
        // works because a refusal answers synchronously.
        assertEquals(0, answer.getNow(null).getStatusCode());
        answer = new CompletableFuture<Result<VoidHolder>>();
        new WebHookProxy().restart(new VoidHolder(), answer::complete);
        assertEquals(200, answer.get(10, TimeUnit.SECONDS).getStatusCode());
        // The restart triggered through the proxy moves the server to the port written by the last
        // configure.
        awaitPort(port);
    }
}
