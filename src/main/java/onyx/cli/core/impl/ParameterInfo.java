/*
 * Describes one executeTyped parameter for binding and help output: its declared type and, when it
 * is annotated, its Parameter data. Without the annotation, name, description and parameter stay
 * null. getOptionalParameterCount then treats the parameter as required, and toString prints its
 * name as "null".
 */
package onyx.cli.core.impl;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import onyx.cli.core.Parameter;
import onyx.cli.util.TypeConverter;

public class ParameterInfo {
    private String name;
    private String description;
    private Class<?> parameterType;
    private Parameter parameter;
        
    public ParameterInfo(Class<?> parameterType, Annotation[] annotations) {
        Objects.requireNonNull(parameterType, "parameterType must not be null!");
        Objects.requireNonNull(annotations, "annotations must not be null!");
        this.parameterType = parameterType;
        // Only the first Parameter annotation among the parameter's annotations is used.
        Parameter parameter = Arrays.asList(annotations).stream().
            filter(cur -> cur instanceof Parameter).
            map(cur -> (Parameter)cur).
            findFirst().orElse(null);
        if (parameter != null) {
            name = parameter.name();
            description = parameter.description();
            this.parameter = parameter;
        }
    }
    
    public String getName() {
        return name;
    }
    public String getDescription() {
        return description;
    }
    public Class<?> getParameterType() {
        return parameterType;
    }
    @Override
    public String toString() {
        return toString(parameterType) + " " + name;
    }
    public String getParameterTypeFormated() {
        return toString(parameterType);
    }   
    
    /**
     * Formats a type for help text: types whose names start with "java" are cut to the part after
     * the last dot, so java.io.File gives File, while others keep their full name. Date also shows
     * the format string TypeConverter reports.
     */
    public static String toString(Class<?> type) {
        String info = "";
        if (type == Date.class) {
            info = " format: \"" + TypeConverter.getDateFormatString() + "\"";
        }
        return removePackageNameIfNotNeeded(type.getTypeName()) + info;
    }
    public Parameter getParameter() {
        return parameter;
    }
    
    private static String removePackageNameIfNotNeeded(String str) {
        if (str.startsWith("java")) {
            String [] parts = str.split("\\.");
            return parts[parts.length-1];
        }
        return str;
    }
    
    
}
