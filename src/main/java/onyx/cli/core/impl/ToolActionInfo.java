/*
 * Gathers by reflection what ToolActionBase needs to run an action class and what help text shows.
 * It collects the first public method named executeTyped with its parameters, every public method
 * annotated with Option, and the action name and description. toString renders the usage block
 * that ToolActionBase appends to error messages, and a set JAR_NAME prefixes the usage line with a
 * java -jar command.
 */
package onyx.cli.core.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import onyx.cli.core.Action;
import onyx.cli.core.Option;
import onyx.cli.core.ToolActionBase;
import onyx.cli.util.StringPadder;

public class ToolActionInfo {
    /**
     * Static and shared by all instances; while null, the usage line has no launcher prefix.
     */
    public static String JAR_NAME = null;
    private String name;    
    private String description;
    private List<ParameterInfo> parameters = new ArrayList<>();
    private List<OptionInfo> options;
    private Class<?> cls;
    private Method executeMethod;
    public ToolActionInfo(Class<?> cls) {
        this.cls = cls;
        // getMethods includes inherited public methods, and its order is unspecified, so with
        // overloads the chosen executeTyped is not fixed.
        executeMethod = Arrays.asList(cls.getMethods()).stream().filter(cur -> cur.getName().equals("executeTyped")).findFirst().orElse(null);
        if (executeMethod != null) {
            // Both arrays are indexed by parameter position, so entry i of each describes the same
            // parameter.
            Annotation[][] annotations = executeMethod.getParameterAnnotations();
            Class<?> [] parameterTypes = executeMethod.getParameterTypes();
            for (int i = 0; i < parameterTypes.length; i++) {
                parameters.add(new ParameterInfo(parameterTypes[i], annotations[i]));
            }
        }
        options = Arrays.asList(cls.getMethods()).stream().
                filter(cur -> cur.getAnnotation(Option.class) != null).
                map(cur -> new OptionInfo(cur, cur.getAnnotation(Option.class))).collect(Collectors.toList());

        Action action = cls.getAnnotation(Action.class);
        if (action != null) {
            name = action.name();
            description = action.description();
        }
        // Action.name defaults to "", which also triggers this fallback; for example, a class
        // a.b.CopyTool gets the name CopyTool.
        if (name == null || (name.length() == 0)) {
            name = cls.getName().substring(cls.getName().lastIndexOf(".")+1);
        }
    }
    
    /**
     * Creates a throwaway instance just to call the hook; if that fails, the stack trace is
     * printed and null returned.
     */
    public String getAdditionalHelpInfo() {
        if (ToolActionBase.class.isAssignableFrom(cls)) {
            try {
                ToolActionBase action = (ToolActionBase) cls.newInstance();
                return action.getAdditonalHelpInfo();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } 
        return null;
    }


    public String getName() {
        return name;
    }
    public String getDescription() {
        return description;
    }
    public List<OptionInfo> getOptions() {
        return options;
    }
    /**
     * One leading "-" is stripped and the match ignores case, so "-Verbose", "verbose" and
     * "VERBOSE" all find the option verbose. On no match this returns null unless shouldThrow is
     * set.
     */
    public OptionInfo getOptionThrow(String optionNameE, boolean shouldThrow) throws Exception {
        String optionName;
        if (optionNameE.startsWith("-")) {
            optionName = optionNameE.substring(1);
        } else {
            optionName = optionNameE.toLowerCase();
        }
        
        OptionInfo ret = options.stream().filter(cur -> cur.getName().equalsIgnoreCase(optionName)).
                findFirst().orElse(null);
        if ((ret == null) && shouldThrow) {
            throw new Exception("Unknown option '" + optionNameE + "'!");
        }
        return ret;
    }

    public Class<?> getCls() {
        return cls;
    }
    
    
    public List<ParameterInfo> getParameters() {
        return parameters;
    }

    public Method getExecuteMethod() {
        return executeMethod;
    }

    private String getJarCommandLine() {
        if (JAR_NAME != null) {
            return "java -jar " + JAR_NAME + " ";
        }
        return "";
    }
    
    @Override
    public String toString() {
        // One width is shared by the parameter and option sections so their " ... " columns line
        // up.
        int maxNameLength = getMaxNameLength();
        StringBuilder sb = new StringBuilder();
        
        sb.append(getName() + " - " + getDescription() + "\n");
        if (parameters != null) {
            // Lists each parameter as {name}; "[Options]" is appended directly after the last one.
            sb.append(" Usage: " + getJarCommandLine() + getName() + " " + 
                parameters.stream().map(cur -> "{" + cur.getName() + "}").collect(Collectors.joining(" ")));
            if ((options != null) && (options.size() > 0)) {
                sb.append("[Options]");
            }
            sb.append("\n");
            if (parameters.size() > 0) {
                sb.append(" Parameters:\n");
                for (ParameterInfo cur : parameters) {
                    sb.append("   ");
                    sb.append(StringPadder.pad("{" + cur.getName() + "}", maxNameLength));
                    sb.append(" ... ");
                    sb.append("(" + cur.getParameterTypeFormated() + ") ");
                    sb.append(cur.getDescription() + "\n");
                }
            }
        }
        if ((options != null) && (options.size() > 0)) {
            sb.append(" Options:\n");
                for (OptionInfo cur : options) {
                    sb.append("   ");
                    sb.append(StringPadder.pad("-" + cur.getName(), maxNameLength));
                    sb.append(" ... ");
                    sb.append("(" + cur.getParameterTypeFormated() + ") ");
                    sb.append(cur.getDescription() + "\n");
                }
                if (options.size() > 0) {
                    sb.append("\n");
                    sb.append("    Options need to be passed with 'option=value'\n");
                }
            }
        return sb.toString();
    }
    /**
     * The +2 and +1 count the braces and dash that toString adds around names. String.valueOf
     * turns a missing parameter name into "null". Example: parameter src gives 5 and option
     * verbose gives 8, so the width is 8.
     */
    private int getMaxNameLength() {
        List<Integer> nameLengths = parameters.stream().map(cur -> String.valueOf(cur.getName()).length()+2).collect(Collectors.toList());
        nameLengths.addAll(options.stream().map(cur -> cur.getName().length()+1).collect(Collectors.toList()));
        return nameLengths.stream().max((v1,v2) -> Integer.compare(v1, v2)).orElse(0);
    }

}
