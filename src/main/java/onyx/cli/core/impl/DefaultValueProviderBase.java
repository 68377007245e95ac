/*
 * Base for default value providers that derive a default from exactly one earlier parameter of a
 * given type. getOneTyped checks every slot, unwrapping INestedValueProvider values recursively.
 * It skips null slots, including ones not yet filled.
 */
package onyx.cli.core.impl;

import onyx.cli.core.IDefaultValueProvider;
import onyx.cli.core.INestedValueProvider;

public abstract class DefaultValueProviderBase implements IDefaultValueProvider {

    /**
     * Example: {File a, null} with File.class returns a, {File a, File b} throws for multiple
     * values, and {null, null} throws for none.
     */
    protected <T> T getOneTyped(Object [] previousParameters, Class<T> parameterType) {
        T ret = null;
        for (Object cur : previousParameters) {
            T tmpRet = toType(cur, parameterType);
            if (tmpRet != null) {
                if (ret != null) {
                    throw new RuntimeException("Multiple values of type '" + parameterType.getSimpleName() + "' found, one expected!");
                }
                ret = tmpRet;
            }            
        }
        if (ret == null) {
            throw new RuntimeException("No value of type '" + parameterType.getSimpleName() + "' found, one expected!");
        }
        return ret;
    }
    
    @SuppressWarnings("unchecked")
    private <T> T toType(Object source, Class<?> type) {
        if (source == null) {
            return null;
        }
        // Instances of subclasses and implementations match as well.
        if (type.isAssignableFrom(source.getClass())) {
            return (T)source;
        } else if (INestedValueProvider.class.isAssignableFrom(source.getClass())) {
            INestedValueProvider<?> nestedSource = (INestedValueProvider<?>)source;
            return toType(nestedSource.getNestedValue(), type);
        }
        return null;        
    }

}
