/*
 * Marks a service class with its version and configuration class, readable at runtime.
 */
package garrato.core.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface GarraToService
{
    int version();

    Class<?> configType();
}
