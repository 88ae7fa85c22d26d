/*
 * Callback that receives a request's outcome as a status plus an optional value.
 */
package garrato.core;

public interface TypedResponseHandler<T>
{
    void handleResponse(Result<T> result);
}
