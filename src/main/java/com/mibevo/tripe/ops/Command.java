package com.mibevo.tripe.ops;

import java.lang.reflect.Method;
import java.util.regex.Matcher;

/**
 * Subclasses supply execute(); the handler and method are only set for commands built from
 * annotated methods.
 */
public abstract class Command {
    /**
     * A variable looks like "$-user.home" and is replaced by that system property.
     */
    private static final String VAR_START_MARKER = "$-";
    
    private String name;
    private String appName;
    private String help = "";
    private Object cmdHandler;
    private Method cmdMethod;
    
    
    /**
     * Without an app name, "Command" is used.
     */
    public Command(String cmdName) {
        this.name = cmdName;
        this.appName = "Command";
    }


    public Command(String appName, String cmdName) {
        this.name = cmdName;
        this.appName = appName;
    }

    /**
     * Help is assigned after the other fields and may be null.
     */
    public Command(String appName, String cmdName, Object cmdHandler, Method cmdMethod, String cmdHelp) {
        this(appName, cmdName);
        setCmdHandler(cmdHandler);
        setCmdMethod(cmdMethod);
        this.help = cmdHelp;
    }


    public String getAppName() {
        return appName;
    }
    
    
    public String getName() {
        return name;
    }
    
    
    public String getHelp() {
        return help;
    }
    
    
    public void setHelp(String help) {
        this.help = help;
    }


    public abstract String execute(String[] args);


    /**
     * <code>preprocessCmd()</code> does String preprocessing to handle any replacements of shell
     * variables that might be in the string.  If the String is null, then null will be returned.
     *
     * @param cmdText The String containing the value for property replacement
     * @return The String with preprocessing completed.
     */
    public static String preprocessCmd(String cmdText) {
        // If the String is null there is nothing to preprocess.
        if (cmdText == null) {
            return null;
        }

        // Loop through the String finding variables to replace.
        for (int pos = cmdText.indexOf(VAR_START_MARKER); pos != -1; pos = cmdText.indexOf(VAR_START_MARKER, pos)) {
            // The name runs up to the first character that is not a letter, digit, '.' or '_'. In
            // "cd $-user.home/x" the name is "user.home". If nothing follows the marker, the
            // single token is empty.
            String[] tokens = cmdText.substring(pos + VAR_START_MARKER.length()).split("[^.a-zA-Z_\\d]", 2);

            if (tokens.length > 0 && tokens[0].length() != 0) {
                // If we had more chars than the marker, see if the first is in our table...
                String propertyValue = preprocessCmd(System.getProperty(tokens[0]));
                // The leading backslash makes '$' literal in the regex that replaceFirst receives.
                String propertyName = '\\' + cmdText.substring(pos, pos + tokens[0].length() + VAR_START_MARKER.length());

                if (propertyValue == null) {
                    // An undefined property aborts the whole preprocessing, with the escaped name
                    // as the message.
                    throw new IllegalArgumentException(propertyName);
                } else {
                    // quoteReplacement keeps any '$' or '\' in the value literal.
                    cmdText = cmdText.replaceFirst(propertyName, Matcher.quoteReplacement(propertyValue));
                }
            } else {
                // A marker without a variable name is left as it is.
                pos += VAR_START_MARKER.length();
            }
        }
        return cmdText;
    }
    
    
    /**
     * <code>validArgs()</code> compares the number of commands in the array <code>args</code> to the passed
     * count <code>numArgs</code> and returns true if they are equivalent.  To properly test for zero, the
     * array <code>args</code> may contain 0 commands or the array may be null.  A convenience method that
     * will list the optional form (<code>validArgs(String[], int, int)</code>) was created to validate the
     * arguments between an upper and lower bound.
     *
     * @param args An array containing the command arguments.
     * @param numArgs An integer count of number of expected parameters.
     * @return True if the array contains the same number of parameters passed, else false.
     */
    public static boolean validArgs(String[] args, int numArgs) {
        if (numArgs == 0) {
            // For zero, a null array and an empty array both count.
            return (args == null) || (args.length == 0);
        } else {
            // A null array never matches a nonzero count.
            return ((args != null) && (args.length == numArgs));
        }
    }
    
    
    /**
     * <code>validArgs()</code> checks that the number of commands in the String[] <code>args</code> is
     * between the upper <code>maxArgs</code> and lower bounds <code>minArgs</code> and returns true if it is
     * or false if it falls outside the inclusive range.  To properly test for zero, the array <code>args</code>
     * may contain 0 commands or the array may be null.
     *
     * @param args An array containing the command arguments.
     * @param minArgs The lowest accepted number of arguments.
     * @param maxArgs The highest accepted number of arguments.
     * @return True if the number of parameters passed falls between the upper and lower bound, else false.
     */
    public static boolean validArgs(String[] args, int minArgs, int maxArgs) {
        if (args == null) {
            // A null array counts as zero arguments, so it is accepted only when minArgs is 0.
            return minArgs == 0;
        } else {
            // Both bounds are inclusive: with 1 and 3, lengths 1, 2 and 3 pass.
            return !((args.length < minArgs) || (args.length > maxArgs));
        }
    }

    // Command handling
    public Object getCmdHandler() {
        return cmdHandler;
    }

    public void setCmdHandler(Object cmdHandler) {
        this.cmdHandler = cmdHandler;
    }

    public Method getCmdMethod() {
        return cmdMethod;
    }

    public void setCmdMethod(Method cmdMethod) {
        this.cmdMethod = cmdMethod;
    }
}
