/*
 * Describes an option backed by a setter method, covering its command-line name, help text and
 * whether a value token must follow it. When the annotation name is empty, the name comes from the
 * setter with a leading "set" removed and the first letter lowercased, so setVerbose gives
 * verbose.
 */
package onyx.cli.core.impl;

import java.lang.reflect.Method;
import java.util.Objects;

import onyx.cli.core.Option;

public class OptionInfo {
    private String name;
    private String description;
    private Method setter;
    public OptionInfo(Method setter, Option option) {
        Objects.requireNonNull(setter, "setter must not be null!");
        Objects.requireNonNull(option, "option must not be null!");
        this.setter = setter;
        if ((option.name() != null) && (option.name().length() > 0)) {
            name = option.name();
        } else {
            name = setter.getName();
            if (name.startsWith("set")) {
                name = name.substring(3);
            }
            name = name.substring(0, 1).toLowerCase() + name.substring(1);
        }
        if (option.description() != null) {
            description = option.description();
        }        
    }
    public String getName() {
        return name;
    }
    public String getDescription() {
        return description;
    }
    public Method getSetter() {
        return setter;
    }
    public String getParameterTypeFormated() {
        return ParameterInfo.toString(getSetter().getParameterTypes()[0]);
    }
    
    /**
     * Only boolean and Boolean setters take no value token; applyOptions then passes "true".
     */
    public boolean isArgumentRequired() {
        Class<?> type = getSetter().getParameterTypes()[0];
        if (type == Boolean.TYPE) {
            return false;
        }
        if (type == Boolean.class) {
            return false;
        }
        return true;
    }
}
