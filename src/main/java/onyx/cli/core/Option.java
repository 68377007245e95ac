/*
 * Runtime annotation that marks a public setter as an option; an empty name is derived from the
 * setter name.
 */
package onyx.cli.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Option {
    String name() default "";
    String description() default "";    
}
