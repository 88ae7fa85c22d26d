/*
 * Gives the request's SM_UNIVERSALID header as principal, or null when absent; WebProxyConfig
 * names this class as its default extractor.
 */
package garrato.core.web;

import javax.servlet.http.HttpServletRequest;

public class GarraToInternalPrincipalExtractor implements PrincipalExtractor
{
    public static final GarraToInternalPrincipalExtractor INSTANCE = new GarraToInternalPrincipalExtractor();

    @Override
    public String getPrincipal(HttpServletRequest req)
    {
        return req.getHeader("SM_UNIVERSALID");
    }

}
