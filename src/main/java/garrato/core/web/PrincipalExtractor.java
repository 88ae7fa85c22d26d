/*
 * Strategy the handler calls once per request to get the principal placed on the outgoing message.
 */
package garrato.core.web;

import javax.servlet.http.HttpServletRequest;

public interface PrincipalExtractor
{
    String getPrincipal(HttpServletRequest req);
}
