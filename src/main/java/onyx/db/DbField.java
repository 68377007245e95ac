/*
 * Marks a public field and names its column for DbFieldMapping.
 */
package onyx.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DbField
{
	String dbFieldName();
}
