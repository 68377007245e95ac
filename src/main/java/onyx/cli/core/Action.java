/*
 * Runtime class annotation; ToolActionInfo reads its name and description, falling back to the
 * class name.
 */
package onyx.cli.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Action {
    String name() default "";
    String description() default "";    
}
