/*
 * Marks the one DbField field that DbFieldMapping uses as the primary key.
 */
package onyx.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DbFieldPrimary
{
	
}
