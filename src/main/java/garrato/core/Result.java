/*
 * Pairs a status code with a value. The value is readable only when the status is 200; otherwise
 * getValue throws a ResultException naming the status, such as Status 504.
 */
package garrato.core;

public final class Result<T>
{
    private final int statusCode;
    private final T value;

    public Result(int statusCode, T value)
    {
        this.statusCode = statusCode;
        this.value = value;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public T getValue() throws ResultException
    {
        if (statusCode != 200)
            throw new ResultException("Status " + statusCode);
        return value;
    }

    public static class ResultException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public ResultException(String message)
        {
            super(message);
        }
    }
}
