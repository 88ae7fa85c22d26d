/*
 * Jetty holder serving files from a given root through DefaultServlet, with directory listings off
 * and lookups using only the path info.
 */
package garrato.core.web;

import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletHolder;

public class StaticContentHolder extends ServletHolder
{

    public StaticContentHolder(String staticContentRoot)
    {
        super(new DefaultServlet());
        setInitParameter("resourceBase", staticContentRoot);
        setInitParameter("dirAllowed", "false");
        setInitParameter("pathInfoOnly", "true");
    }

}
