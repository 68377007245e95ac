/*
 * Runtime annotation for executeTyped parameters that sets the help name and description; a
 * provider class other than the interface itself makes a trailing parameter optional.
 */
package onyx.cli.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Parameter {
    String name();
    String description() default "";
    Class<? extends IDefaultValueProvider> defaultValueProvider() default IDefaultValueProvider.class;
}
