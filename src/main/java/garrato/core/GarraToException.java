/*
 * Checked failure, raised when a service has no registered instance to call.
 */
package garrato.core;

public class GarraToException extends Exception
{
    private static final long serialVersionUID = 1L;

    public GarraToException(String message)
    {
        super(message);
    }
}
