/*
 * Extractor that returns null as the principal for every request; the private constructor leaves
 * the shared INSTANCE as the only object.
 */
package garrato.core.web;

import javax.servlet.http.HttpServletRequest;

public final class NoPrincipalExtractor implements PrincipalExtractor
{
    public static final NoPrincipalExtractor INSTANCE = new NoPrincipalExtractor();

    private NoPrincipalExtractor()
    {

    }

    @Override
    public final String getPrincipal(HttpServletRequest req)
    {
        return null;
    }

    @Override
    public final String toString()
    {
        return "Null Principal Extractor";
    }

}
