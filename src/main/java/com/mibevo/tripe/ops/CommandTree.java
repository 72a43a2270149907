/*
 * Holds a tree of named commands. Each node keeps its commands and child branches in
 * insertion-ordered maps, plus a path such as /net/tcp/ built from its ancestors' names. Handler
 * objects are scanned by reflection for CoreCmd methods, and each one is wrapped in a Command
 * whose execute invokes that method; names containing separators create the branches they need.
 * Lookups try the static root, the current tree and an optional static bin tree in turn. The
 * public listing methods reset one shared static StringBuilder and then fill it recursively.
 */
package com.mibevo.tripe.ops;

import com.mibevo.tripe.logging.Logger;
import com.mibevo.tripe.os.OS;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;

/**
 * This class implements the tree of commands served by the ops servers.
 */
public class CommandTree {
    private static final String SEPARATOR = "/";
    /**
     * Built with no parent, so while this initializer runs CMD_TREE_ROOT is still null and the
     * root's parent field stays null; getParent covers this by returning the root itself.
     */
    private static CommandTree CMD_TREE_ROOT = new CommandTree(null, SEPARATOR);
    private static CommandTree BIN_TREE_ROOT = null;
    /**
     * Shared by every instance. The private append helpers only add to it, so each public listing
     * method clears it first.
     */
    private static final StringBuilder sb = new StringBuilder(512);

    protected final LinkedHashMap<String, Command> commands = new LinkedHashMap<>();
    private final LinkedHashMap<String, CommandTree> branches = new LinkedHashMap<>();
    private String path;
    private final String name;
    private CommandTree parent;
    private String help;


    public CommandTree(CommandTree parent, String name) {
        help = "";
        this.name = name;
        if (parent == null) {
            path = SEPARATOR;
            // A tree made later with no parent gets whatever root exists at that moment as its
            // parent, but its own path is still the bare separator.
            this.parent = CMD_TREE_ROOT;
        } else {
            // The path is the parent's path plus this name and a separator, e.g. parent "/" and
            // name "net" give "/net/", and a child "tcp" gives "/net/tcp/".
            path = parent.getPath() + name + SEPARATOR;
            // put the new branch in the Parent's branch table
            parent.branches.put(name, this);
            this.parent = parent;
        }
    }


    public CommandTree getParent() {
        // Walking upward therefore stops at the root instead of reaching a null parent.
        return this == CMD_TREE_ROOT ? this: parent;
    }


    public boolean isRoot() {
        return this == CMD_TREE_ROOT;
    }


    public CommandTree getBranch(String branchName) {
        return branches.get(branchName);
    }


    public String getName() {
        return this.name;
    }


    public String getPath() {
        return this.path;
    }


    public void setHelp(String help) {
        this.help = help;
    }


    public String getHelp() {
        return this.help;
    }
    
    
    public boolean hasCommands() {
        return !this.commands.isEmpty();
    }


    public void addCommand(Command cmd) {
        // A command with the same name replaces the earlier one; the map keeps the original
        // position in the listing order.
        commands.put(cmd.getName(), cmd);
    }
    
    
    public void addCommand(Command cmd, String help) {
        commands.put(cmd.getName(), cmd);
        cmd.setHelp(help);
    }


    public void addCommands(Object cmdHandler) {
        Class<?> clazz = cmdHandler.getClass();

        // Only methods declared on the handler's own class are scanned, not inherited ones.
        for (final Method m: clazz.getDeclaredMethods()) {

            if (m.isAnnotationPresent(CoreCmd.class)) {
                // Lets private annotated methods be invoked later from execute.
                m.setAccessible(true);
                final String methodName = m.getName();
                final CoreCmd cmdAnnot = m.getAnnotation(CoreCmd.class);
                int numArgs;
                Class<?>[] parmTypes = m.getParameterTypes();

                // numArgs is a code rather than a count: 0 means no parameter, 1 a String, 2 a
                // String[], and -1 an unsupported signature that is logged and skipped.
                if ((parmTypes == null) || (parmTypes.length == 0)) {
                    numArgs = 0;
                } else if (parmTypes.length > 1) {
                    numArgs = -1;
                } else if (parmTypes[0].getSimpleName().equalsIgnoreCase("String")) {
                    numArgs = 1;
                } else if (parmTypes[0].getSimpleName().equalsIgnoreCase("String[]")) {
                    numArgs = 2;
                } else {
                    numArgs = -1;
                }

                if (numArgs == -1) {
                    Logger.error("CommandTree.addCommands(): Invalid command method " + clazz.getSimpleName() + "."
                            + methodName + "!  Argument should be none, String or String[]!  Ignoring!");
                    continue;
                }

                Class<?> retType = m.getReturnType();

                // Types are compared by simple name, ignoring case, so only String or void return
                // types are registered.
                if ((retType == null) || (!retType.getSimpleName().equalsIgnoreCase("String")
                        && !retType.getSimpleName().equalsIgnoreCase("void"))) {
                    Logger.error("CommandTree.addCommands(): Invalid command method " + clazz.getSimpleName() + "."
                            + methodName + "!  Return type should be void or String only!  Ignoring!");

                } else {
                    final int numArgs2 = numArgs;
                    final boolean voidRetType = retType.getSimpleName().equalsIgnoreCase("void");
                    String appName = "Command";
                    String cmdName = cmdAnnot.name();
                    int last;

                    // With no name in the annotation the method name is used. Otherwise one
                    // leading and one trailing separator are removed, e.g. "/net/stats/" becomes
                    // "net/stats".
                    if (cmdName.length() == 0) {
                        cmdName = methodName;
                    } else {

                        if (cmdName.startsWith(SEPARATOR)) {
                            cmdName = cmdName.substring(1);
                        }

                        last = cmdName.lastIndexOf(SEPARATOR);

                        if (last == cmdName.length() - 1) {
                            cmdName = cmdName.substring(0, last);
                        }
                    }

                    CommandTree branch = this;
                    last = cmdName.lastIndexOf(SEPARATOR);

                    // A name such as "net/tcp/stats" gets its branches net and tcp found or
                    // created under this tree, and the command is registered there as "stats". A
                    // plain method name has no separator, so last is -1 and this tree is used.
                    if (last > 0) {
                        branch = findOrCreateCmdSubBranch(cmdName, this);
                        cmdName = cmdName.substring(last + 1, cmdName.length());
                    }

                    String help = cmdAnnot.help();

                    if (help.length() == 0) {
                        // Null help is skipped by the help listings, just like empty help.
                        help = null;
                    }

                    // The anonymous Command captures the method, the handler and the two flags, so
                    // execute needs no further lookup.
                    branch.addCommand(new Command(appName, cmdName, cmdHandler, m, help) {
                        @Override
                        public String execute(String[] args) {
                            try {
                                if (numArgs2 == 0) {
                                    if (voidRetType) {
                                        m.invoke(cmdHandler);
                                        // Void methods produce an empty response string.
                                        return "";
                                    } else {
                                        return (String) m.invoke(cmdHandler);
                                    }
                                } else {
                                    if (numArgs2 == 1) {
                                        if (voidRetType) {
                                            // Only the first argument is passed and any others are
                                            // ignored. A null or empty args array fails here and
                                            // is rethrown below as a RuntimeException.
                                            m.invoke(cmdHandler, args[0]);
                                            return "";
                                        } else {
                                            return (String) m.invoke(cmdHandler, args[0]);
                                        }
                                    } else {
                                        if (voidRetType) {
                                            // The cast makes the array the single String[]
                                            // argument instead of having it spread as varargs.
                                            m.invoke(cmdHandler, (Object) args);
                                            return "";
                                        } else {
                                            return (String) m.invoke(cmdHandler, (Object) args);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Reflective and invocation failures are rethrown unchecked, since
                                // execute declares no checked exceptions.
                                throw new RuntimeException(e);
                            }

                        }

                    });
                }
            }
        }
    }


    public void addCommands(Object cmdHandler, String subBranchName) {
        // addBranch returns an existing branch of that name, so repeated calls merge into it.
        CommandTree subBranch = addBranch(subBranchName);
        subBranch.addCommands(cmdHandler);
    }

    public void annotateApp(Object app) {
        Class<?> clazz = app.getClass();
        CoreApp appAnnot = clazz.getAnnotation(CoreApp.class);

        // A class without CoreApp leaves this tree's help unchanged.
        if (appAnnot != null) {
            setHelp(appAnnot.help());
        }
    }


    public CommandTree addBranch(String branchName) {
        CommandTree branch = branches.get(branchName);

        if (branch == null) {
            branch = new CommandTree(this, branchName);
            branches.put(branchName, branch);
        }

        return branch;
    }


    public Command getCommand(String name) {
        return commands.get(name);
    }


    private String appendToList(CommandTree tree) {
        // Writes a depth-first listing: the tree's path, then each command's full path, then each
        // branch in insertion order, e.g. "/", "/net/", "/net/stats".
        sb.append(tree.path).append(OS.EOL);

        for (final Command command : tree.commands.values()) {
            sb.append(tree.path).append(command.getName()).append(OS.EOL);
        }

        for (final CommandTree branch : tree.branches.values()) {
            appendToList(branch);
        }

        return sb.toString();
    }


    private String appendToListWithHelp(CommandTree tree) {
        sb.append(tree.path);

        if ((tree.getHelp() != null) && (tree.getHelp().length() > 0)) {
            sb.append(": ").append(tree.getHelp());
        }

        sb.append(OS.EOL);

        for (final Command command : tree.commands.values()) {
            sb.append(tree.path).append(command.getName());
            if ((command.getHelp() != null) && (command.getHelp().length() > 0)) {
                sb.append(": ").append(command.getHelp());
            }

            sb.append(OS.EOL);
        }

        for (final CommandTree branch : tree.branches.values()) {
            appendToListWithHelp(branch);
        }

        return sb.toString();
    }


    /**
     * Writes names only for this level: branches first, each with a trailing separator, then
     * commands; it does not descend.
     */
    private String appendThisLevelToList(CommandTree tree) {

        for (final CommandTree branch : tree.branches.values()) {
            sb.append(branch.name).append(SEPARATOR).append(OS.EOL);
        }

        for (final Command command : tree.commands.values()) {
            sb.append(command.getName()).append(OS.EOL);
        }

        return sb.toString();
    }


    private String appendThisLevelToListWithHelp(CommandTree tree) {
        for (final CommandTree branch : tree.branches.values()) {
            sb.append(branch.name).append(SEPARATOR);
            if ((branch.getHelp() != null) && (branch.getHelp().length() > 0)) {
                sb.append(": ").append(branch.getHelp());
            }

            sb.append(OS.EOL);
        }

        for (final Command command : tree.commands.values()) {
            sb.append(command.getName());
            if ((command.getHelp() != null) && (command.getHelp().length() > 0)) {
                sb.append(": ").append(command.getHelp());
            }

            sb.append(OS.EOL);
        }

        return sb.toString();
    }


    public String getCommandList() {
        sb.setLength(0);
        // Lists from the static root whichever tree it is called on.
        appendToList(CMD_TREE_ROOT);
        return sb.toString();
    }


    public String getCommandListWithHelp() {
        sb.setLength(0);
        appendToListWithHelp(CMD_TREE_ROOT);
        return sb.toString();
    }


    public String getCurrentCommandList() {
        sb.setLength(0);
        appendThisLevelToList(this);
        return sb.toString();
    }


    public String getCurrentCommandListWithHelp() {
        sb.setLength(0);
        appendThisLevelToListWithHelp(this);
        return sb.toString();
    }


    public Command findCommand(String cmdName) {
        if ((cmdName == null) || (cmdName.length() == 0) || (SEPARATOR.equals(cmdName))) {
            return null;
        }
        
        Command command;
        
        // Tries, in order: the name as an absolute path from the root, a bare command in this
        // tree, the name as a path relative to this tree, and finally a bare command in the bin
        // tree. E.g. "tcp/stats" called on /net/ fails the first two and succeeds as "/tcp/stats"
        // relative to /net/.
        if ((command = findCommand(cmdName, CMD_TREE_ROOT)) != null) {
            return command;
        }
        if ((command = findCurrentCommand(cmdName, this)) != null) {
            return command;
        }
        if (!cmdName.startsWith(SEPARATOR)) {
            if ((command = findCommand(SEPARATOR + cmdName, this)) != null) {
                return command;
            }
        }
        if (BIN_TREE_ROOT != null) {
            // Stays null when no bin tree is set, since every earlier lookup returned null.
            command = findCurrentCommand(cmdName, BIN_TREE_ROOT);
        }
        
        return command;
    }


    public static CommandTree getRoot() {
        return CMD_TREE_ROOT;
    }


    public static CommandTree getBinTree() {
        return BIN_TREE_ROOT;
    }


    /**
     * Passing null turns off the bin-tree fallback in findCommand.
     */
    public static void setBinTree(CommandTree binTree) {
        BIN_TREE_ROOT = binTree;
    }


    /**
     * Each segment between separators selects a branch, and the last segment is looked up among
     * commands. E.g. "/net/tcp/stats" finds branch net, recurses with "/tcp/stats", then with
     * "/stats", and finally gets "stats". A name without a leading separator yields null.
     */
    public static Command findCommand(String cmdName, CommandTree tree) {
        if (!cmdName.startsWith(SEPARATOR)) {
            return null;
        } else {
            int start = 1;
            int end = cmdName.indexOf(SEPARATOR, start);
            Command cmd;
    
            if (end == -1) {
                cmd = tree.commands.get(cmdName.substring(start));
            } else {
                CommandTree branch = tree.branches.get(cmdName.substring(start, end));
                if (branch == null) {
                    return null;
                } else {
                    cmd = findCommand(cmdName.substring(end), branch);
                }
            }
            
            return cmd;
        }
    }


    /**
     * Matches only direct commands of the tree, without descending into branches.
     */
    private static Command findCurrentCommand(String cmdName, CommandTree tree) {
        return tree.getCommand(cmdName);
    }
    
    
    public static void clear() {
        // Only the static root is replaced. Trees already created keep their contents but can no
        // longer be reached from getRoot, and the bin tree is left as it is.
        CMD_TREE_ROOT = new CommandTree(null, SEPARATOR);
    }


    public static CommandTree findOrCreateCmdSubBranch(String cmdPath, CommandTree tree) {
        int start = 0;
        
        if (cmdPath.startsWith(SEPARATOR)) {
            start = 1;
        }
        
        // The segment after the last separator is never made a branch: with no further separator
        // the current tree is returned. E.g. "net/tcp/stats" creates or finds net, then tcp, and
        // returns tcp.
        int end = cmdPath.indexOf(SEPARATOR, start);
        
        if (end == -1) {
            return tree;
        }
        
        CommandTree branch = tree.branches.get(cmdPath.substring(start, end));

        if (branch == null) {
            branch = tree.addBranch(cmdPath.substring(start, end));
        }
        
        return findOrCreateCmdSubBranch(cmdPath.substring(end), branch);
    }
}
