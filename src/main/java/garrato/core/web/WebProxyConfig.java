/*
 * Bean holding the web proxy's settings, with a plain getter and setter for each field: listening
 * port, proxied services, static content mounts, request and response header mappings, principal
 * extractor class name, principal requirement, context path, processor and stop timeout.
 */
package garrato.core.web;

import garrato.core.Processor;
import garrato.services.core.ServiceInfo;

public final class WebProxyConfig
{
    private int port;
    /**
     * Defaults to an empty array, so a config that omits it lists no services rather than null.
     */
    private ServiceInfo[] proxiedServices = new ServiceInfo[0];
    /**
     * No default: stays null until set.
     */
    private StaticContentConfig[] staticConfigs;
    /**
     * Milliseconds; defaults to 10 seconds.
     */
    private int stopTimeoutMillis = 10_000;

    public HeaderMap[] getHeaderMaps()
    {
        return headerMaps;
    }

    public void setHeaderMaps(HeaderMap[] headerMaps)
    {
        this.headerMaps = headerMaps;
    }

    /**
     * Each entry pairs an HTTP header name with a message header key; defaults to empty.
     */
    private HeaderMap[] headerMaps = new HeaderMap[0];


    public HeaderMap[] getResponseMaps()
    {
        return responseMaps;
    }

    public void setResponseMaps(HeaderMap[] responseMaps)
    {
        this.responseMaps = responseMaps;
    }

    /**
     * Same pairing as headerMaps, for response headers; defaults to empty.
     */
    private HeaderMap[] responseMaps = new HeaderMap[0];

    /**
     * Defaults to the canonical name of GarraToInternalPrincipalExtractor, the extractor that
     * reads the SM_UNIVERSALID header.
     */
    private String principalExtractorClass = GarraToInternalPrincipalExtractor.INSTANCE.getClass()
            .getCanonicalName();
    /**
     * Defaults to false.
     */
    private boolean requirePrincipal;
    /**
     * Null until set.
     */
    private String contextPath;
    private Processor processor;
    public Processor getProcessor()
    {
        return processor;
    }

    public void setProcessor(Processor processor)
    {
        this.processor = processor;
    }


    public boolean isRequirePrincipal()
    {
        return requirePrincipal;
    }

    public void setRequirePrincipal(boolean requirePrincipal)
    {
        this.requirePrincipal = requirePrincipal;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public ServiceInfo[] getProxiedServices()
    {
        return proxiedServices;
    }
    
    public int getStopTimeoutMillis()
    {
        return stopTimeoutMillis;
    }

    public void setStopTimeoutMillis(int stopTimeoutMillis)
    {
        this.stopTimeoutMillis = stopTimeoutMillis;
    }

    public void setProxiedServices(ServiceInfo[] proxiedServices)
    {
        this.proxiedServices = proxiedServices;
    }

    public StaticContentConfig[] getStaticConfigs()
    {
        return staticConfigs;
    }
    public void setStaticConfigs(StaticContentConfig[] staticConfigs)
    {
        this.staticConfigs = staticConfigs;
    }
    public String getContextPath()
    {
        return contextPath;
    }
    public void setContextPath(String contextPath)
    {
        this.contextPath = contextPath;
    }

    public void setPrincipalExtractorClass(String principalExtractorClass)
    {
        this.principalExtractorClass = principalExtractorClass;
    }

    public String getPrincipalExtractorClass()
    {
        return principalExtractorClass;
    }

    /**
     * One static content mount: the URL path it is served under and the root its files come from.
     */
    public static class StaticContentConfig
    {
        private String urlPath;
        private String contentRoot;

        public String getUrlPath()
        {
            return urlPath;
        }

        public void setUrlPath(String urlPath)
        {
            this.urlPath = urlPath;
        }

        public String getContentRoot()
        {
            return contentRoot;
        }

        public void setContentRoot(String contentRoot)
        {
            this.contentRoot = contentRoot;
        }
    }
    /**
     * One header mapping: the HTTP header name and the matching message header key.
     */
    public static class HeaderMap
    {
        private String httpKey;
        private String msgKey;
        public String getHttpKey()
        {
            return httpKey;
        }
        public void setHttpKey(String httpKey)
        {
            this.httpKey = httpKey;
        }
        public String getMsgKey()
        {
            return msgKey;
        }
        public void setMsgKey(String msgKey)
        {
            this.msgKey = msgKey;
        }
    }
}
