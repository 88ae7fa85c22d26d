package garrato.core;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import garrato.core.messaging.Msg;

/**
 * Looks at a Msg before it is sent; false rejects it with the Msg's statusCode and body.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public interface Processor
{
    /**
     * Before returning false, an implementation must set a status, or the caller sees 0.
     */
    boolean process(Msg m);
}
