/*
 * Makes a random UUID string used to tag each outgoing request.
 */
package garrato.core;

import java.util.UUID;

public final class TrackerID
{
    public static String newID()
    {
        return UUID.randomUUID().toString();
    }
}
