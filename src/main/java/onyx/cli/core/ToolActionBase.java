/*
 * Dispatches command lines to action classes found by a class scan and binds the arguments to each
 * class's executeTyped method through reflection. executeToolAction picks the action whose name
 * matches the first argument, or the first line of a file when the only argument names an existing
 * file. It creates that action and calls executeAction. executeAction splits option tokens from
 * positional ones, converts the positional tokens with TypeConverter, fills missing trailing
 * optional parameters from their default value providers and invokes executeTyped. Exceptions
 * thrown inside the invoked method are unwrapped so callers see the action's own exception.
 */
package onyx.cli.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import onyx.cli.core.impl.OptionInfo;
import onyx.cli.core.impl.ParameterInfo;
import onyx.cli.core.impl.ToolActionInfo;
import onyx.cli.util.SimpleClassScanner;
import onyx.cli.util.StringPadder;
import onyx.cli.util.TypeConverter;

public abstract class ToolActionBase implements IToolAction {
    
    @Override
    public void executeAction(String[] args) throws Exception {
        // Built anew on each call by reflecting on the runtime subclass, not on ToolActionBase.
        ToolActionInfo toolActionInfo = new ToolActionInfo(this.getClass());
        if (toolActionInfo.getExecuteMethod() == null) {
            throw new Exception("Method not found \"executeTyped\"!");
        }

        List<ParameterInfo> params = toolActionInfo.getParameters();
        int optionalParameterCount = getOptionalParameterCount(params);
        int requiredParameterCount = params.size() - optionalParameterCount;
        
        // Only the unbroken run of optional parameters at the end may be omitted, and args.length
        // - 1 leaves out the action name. Option tokens still count here, so a shortfall they hide
        // is caught in the loop below. Example: three parameters with only the last optional need
        // at least two tokens.
        if (requiredParameterCount > (args.length - 1)) {
            String paramInfos = params.stream().map(cur -> cur.toString()).collect(Collectors.joining(", "));
            throw new Exception("Invalid number of parameters, actual(" + (args.length - 1) + ") required: " + params.size() + " parameters: " + paramInfos + "\n" + toolActionInfo);
        }
        
        List<String> argsNoAction = Arrays.asList(args).stream().skip(1L).collect(Collectors.toList());
        // Sets every recognised option on this instance as a side effect and returns the remaining
        // positional tokens in their original order.
        String [] argsFiltered = applyOptions(toolActionInfo, argsNoAction, params.size());
        // Example: with three parameters, a fourth positional token that applyOptions kept fails
        // here.
        if (argsFiltered.length > params.size()) {
            String unecpectedArgs = Arrays.stream(argsFiltered).skip(params.size()).collect(Collectors.joining(" "));
            throw new Exception("Unexpected arguments '" + unecpectedArgs + "'!"); 
        }
        
        Object[] parameters = new Object[params.size()];
        // Example: with two parameters where only the second is optional and one positional token,
        // slot 0 is converted and slot 1 comes from its provider.
        for (int i = 0; i < parameters.length; i++) {
            if (i < argsFiltered.length) {
                parameters[i] = TypeConverter.convert(argsFiltered[i], params.get(i).getParameterType());    
            } else if (i < requiredParameterCount) {
                throw new Exception("Missing parameter " + params.get(i) + "\n" + toolActionInfo);
            } else {
                // Runs after the earlier slots are filled, so the provider can read them; later
                // slots are still null at this point.
                parameters[i] = createDefaultValue(parameters, params.get(i).getParameter());
            }
        }
        toolActionInfo.getExecuteMethod().invoke(this, parameters);
    }

    /**
     * A new provider is created for each call through its no-argument constructor.
     */
    private static Object createDefaultValue(Object[] parameters, Parameter parameter) throws Exception {
        IDefaultValueProvider provider = parameter.defaultValueProvider().newInstance();
        return provider.getDefaultValue(parameters);
    }

    /**
     * Counts backwards from the last parameter and stops at the first one without an annotation or
     * with the interface default. Example: providers on parameters 1 and 3 of three, but not on 2,
     * give 1.
     */
    private static int getOptionalParameterCount(List<ParameterInfo> parameterInfos) {
        int optionalParameterCount = 0;
        for (int i = parameterInfos.size()-1; i >= 0; i--) {
            Parameter parameter = parameterInfos.get(i).getParameter();
            if ((parameter != null) && 
                (parameter.defaultValueProvider() != IDefaultValueProvider.class)) {
                optionalParameterCount++;
            } else {
                break;
            }
        }
        return optionalParameterCount;
    }

    /**
     * Each token is split at its first "=" and the left part is looked up as an option. Unknown
     * names stay positional only until the first option is seen or more than parameterCount + 1
     * tokens have been handled; after that they throw. So positional arguments must come before
     * options. A value-taking option without "=" consumes the next token.
     */
    private String[] applyOptions(ToolActionInfo toolActionInfo, List<String> optionValues, int parameterCount) throws Exception {
        try {
            boolean noneOptionaAllowed = true;
            List<String> noneOptions = new ArrayList<>();        
            int idx = 0;
            for (int i = 0; i < optionValues.size(); i++) {
                String curOptionValue = optionValues.get(i);
                if (idx >= (parameterCount+1)) {
                    noneOptionaAllowed = false;
                }
                String [] parts = curOptionValue.split("=", 2);
                String optionName = parts[0];
                OptionInfo optionInfo = toolActionInfo.getOptionThrow(optionName, !noneOptionaAllowed);
                if (optionInfo != null) {
                    noneOptionaAllowed = false;
                    String optionValue = null;
                    if (parts.length > 1) {
                        optionValue = parts[1];
                    } else {
                        if (optionInfo.isArgumentRequired()) {
                            if (optionValues.size() <= (i+1)) {
                                throw new Exception("Missing argument for option '" + optionName + "'!");
                            }
                            optionValue = optionValues.get(i+1);
                            i++;
                        } else {
                            // Boolean options given without "=value" act as flags.
                            optionValue = "true";
                        }
                    }
                    try {
                        // The setter's single parameter type decides the conversion; a failure is
                        // rethrown with the option name in front.
                        optionInfo.getSetter().invoke(this, TypeConverter.convert(optionValue, optionInfo.getSetter().getParameterTypes()[0]));
                    } catch (Exception e) {
                        throw new Exception("Option '" + optionInfo.getName() + "' " + e.getMessage(), e);
                    }
                } else {
                    noneOptions.add(curOptionValue);
                }
                idx++;
            }
            return noneOptions.toArray(new String[noneOptions.size()]);
        } catch (Exception e) {
            // ... show help
            throw new Exception(e.getMessage() + "\n\n" + toolActionInfo, e);
        }
    }    

    /**
     * Hook for extra help text; ToolActionInfo.getAdditionalHelpInfo calls it on a freshly created
     * instance, and returning null adds nothing.
     */
    public String getAdditonalHelpInfo() {
        return null;
    }


    /**
     * Accepts only concrete, non-interface classes that implement IToolAction.
     */
    private static boolean isToolActionCandidate(Class<?> cls) {
        return (IToolAction.class.isAssignableFrom(cls) && (cls.isInterface() == false)) &&
            (Modifier.isAbstract(cls.getModifiers()) == false);
    }        

    /**
     * Wraps each candidate from SimpleClassScanner's result for ToolActionBase.class and "onyx" in
     * a ToolActionInfo; each call reflects over every class again.
     */
    public static List<ToolActionInfo> getToolActionClasses() throws Exception {
        return SimpleClassScanner.getClasses(ToolActionBase.class, "onyx").stream().filter(ToolActionBase::isToolActionCandidate).map(cur -> new ToolActionInfo(cur)).collect(Collectors.toList());
    }
    

    public static void executeToolAction(String[] args) throws Exception {
        // A single argument naming an existing file is replaced by its trimmed lines, one argument
        // per line, with the action name on the first line; blank lines become empty arguments.
        if (args.length == 1) {
            File file = new File(args[0]);
            if (file.exists()) {
                List<String> lines = getLines(file);
                args = lines.toArray(new String[lines.size()]);
            }
        }
        // Covers both an empty command line and an empty argument file.
        if (args.length < 1) {
            throw new Exception("Not enough arguments!");
        }
        String name = args[0].toLowerCase();
        // The match ignores case; when several classes share a name, the first in scan order wins.
        ToolActionInfo actionInfo = getToolActionClasses().stream().filter(cur -> cur.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        if (actionInfo != null) {
            // Requires an accessible no-argument constructor on the action class.
            IToolAction action = (IToolAction) actionInfo.getCls().newInstance();
            try {
                action.executeAction(args);
            } catch (InvocationTargetException e) {
                // Errors and Exceptions from executeTyped are rethrown unwrapped; any other
                // Throwable keeps the reflection wrapper.
                Throwable target = e.getTargetException();
                if (target instanceof Error) {
                    throw (Error)target;
                }
                throw (target instanceof Exception) ? (Exception)target : e;
            }
        } else {
            throw new Exception("No action found for name \"" + name + "\"");
        }
    }

    /**
     * Reads the file as UTF-8 and trims each line.
     */
    private static List<String> getLines(File file) throws Exception {
        BufferedReader rd = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
        List<String> ret  = new ArrayList<>();
        while (true) {
            String line = rd.readLine();
            if (line == null) {
                break;
            }
            ret.add(line.trim());
        }
        rd.close();
        return ret;
    }

    public static String getPossibleOperations() throws Exception {
        return getToolActionClasses().stream().map(cur -> cur.getName()).collect(Collectors.joining(" "));
    }

    public static void showOperations(String indent, PrintStream ps) throws Exception {
        List<ToolActionInfo> actions = getToolActionClasses();
        // The longest action name sets the padding width so the " ... " separators line up; with
        // no actions the width is 0.
        int maxNameLength = actions.stream().map(cur -> cur.getName().length()).max(Integer::compare).orElse(0);
        actions.stream().forEach(cur -> ps.println(indent + StringPadder.pad(cur.getName(), maxNameLength) + " ... " + cur.getDescription()));
    }
}
