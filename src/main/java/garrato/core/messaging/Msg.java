/*
 * Carries one call between a caller and a service instance: the API name, the body bytes and the
 * encoding that reads them, a deadline in milliseconds, a principal, a tracker id, a status code
 * and a free-form string header map. Requests and replies use the same class. A reply's status is
 * what the caller reports, and a status that is never set stays 0.
 */
package garrato.core.messaging;

import garrato.core.TypeSerializer;

import java.util.HashMap;
import java.util.Map;

public class Msg
{
    private String api;
    private TypeSerializer.EncodingType encoding;
    private byte[] body;
    private int expiry;
    private String principal;
    private String trackerId;
    private int statusCode;
    /**
     * Final and mutable: callers add entries through getHeaders, and GarraToServiceBase copies all
     * of them into each reply.
     */
    private final Map<String, String> headers = new HashMap<String, String>();

    public String getApi()
    {
        return api;
    }

    public void setApi(String api)
    {
        this.api = api;
    }

    public TypeSerializer.EncodingType getEncoding()
    {
        return encoding;
    }

    public void setEncoding(TypeSerializer.EncodingType encoding)
    {
        this.encoding = encoding;
    }

    public byte[] getBody()
    {
        return body;
    }

    public void setBody(byte[] body)
    {
        this.body = body;
    }

    public int getExpiry()
    {
        return expiry;
    }

    public void setExpiry(int expiry)
    {
        this.expiry = expiry;
    }

    public String getPrincipal()
    {
        return principal;
    }

    public void setPrincipal(String principal)
    {
        this.principal = principal;
    }

    public void setTrackerId(String trackerId)
    {
        this.trackerId = trackerId;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public Map<String, String> getHeaders()
    {
        return headers;
    }
}
