/*
 * Raw-reply callback: either the reply message arrives or its deadline passes.
 */
package garrato.core;

import garrato.core.messaging.Msg;

public interface ResponseHandler
{
    void handleResponse(Msg m);

    void handleTimeout();
}
