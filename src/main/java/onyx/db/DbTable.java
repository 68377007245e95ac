/*
 * Names the class's table; DbFieldMapping requires it and uses it in FROM.
 */
package onyx.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DbTable
{
	String dbTableName();	
}
