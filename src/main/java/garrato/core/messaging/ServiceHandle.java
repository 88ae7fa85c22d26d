/*
 * Routes messages to the in-process service instances registered under one name, with one shared
 * handle per name held in a static map. Request-response and oneway calls go to one instance
 * chosen round robin, and broadcasts go to every instance. Each delivery runs on a shared cached
 * thread pool, so callers never block on the service. Request-response replies come back through a
 * future bounded by the message's expiry.
 */
package garrato.core.messaging;

import garrato.core.GarraToException;
import garrato.core.GarraToServiceBase;
import garrato.core.ResponseHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ServiceHandle
{
    private static final Map<String, ServiceHandle> HANDLES = new ConcurrentHashMap<String, ServiceHandle>();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final String serviceName;
    private final List<GarraToServiceBase> instances = new CopyOnWriteArrayList<GarraToServiceBase>();
    private final AtomicInteger next = new AtomicInteger();

    private ServiceHandle(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public static ServiceHandle get(String serviceName)
    {
        return HANDLES.computeIfAbsent(serviceName, ServiceHandle::new);
    }

    public void register(GarraToServiceBase instance)
    {
        instances.add(instance);
    }

    public void unregister(GarraToServiceBase instance)
    {
        instances.remove(instance);
    }

    private Object[] registered() throws GarraToException
    {
        // Works on a snapshot, so a concurrent register or unregister cannot change the length
        // between the check and the index.
        Object[] all = instances.toArray();
        if (all.length == 0)
            throw new GarraToException("No instance of " + serviceName);
        return all;
    }

    private GarraToServiceBase pick() throws GarraToException
    {
        Object[] all = registered();
        // floorMod keeps the index in range even after the counter overflows to negative values;
        // with two instances, counts 0, 1, 2, 3 pick indexes 0, 1, 0, 1.
        return (GarraToServiceBase) all[Math.floorMod(next.getAndIncrement(), all.length)];
    }

    public void invokeRR(Msg m, final ResponseHandler handler) throws GarraToException
    {
        final GarraToServiceBase instance = pick();
        final CompletableFuture<Msg> reply = new CompletableFuture<Msg>();
        // A reply that arrives after the deadline is ignored, because the future has already
        // completed exceptionally and handleTimeout has already run.
        reply.orTimeout(m.getExpiry(), TimeUnit.MILLISECONDS).whenComplete((r, timeout) -> {
            if (timeout == null)
                handler.handleResponse(r);
            else
                handler.handleTimeout();
        });
        EXECUTOR.execute(() -> instance.receive(m, reply::complete));
    }

    public void invokeOneway(Msg m) throws GarraToException
    {
        final GarraToServiceBase instance = pick();
        EXECUTOR.execute(() -> instance.receive(m, r -> { }));
    }

    public void invokeBroadcast(Msg m) throws GarraToException
    {
        for (Object instance : registered())
            EXECUTOR.execute(() -> ((GarraToServiceBase) instance).receive(m, r -> { }));
    }
}
