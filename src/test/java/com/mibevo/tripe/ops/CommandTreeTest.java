/*
 * Checks CommandTree, the static tree of commands. Annotated methods of an app object become
 * commands under a branch, and slashes in a command name create nested branches. Lists come back
 * with and without help text, and findCommand resolves absolute paths, then relative paths, then
 * the bin tree. The file also checks Command's variable substitution and argument-count helpers.
 * setUp clears the static root and the bin tree first, so each test starts with just the app
 * branch.
 */
package com.mibevo.tripe.ops;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CommandTreeTest {

    @CoreApp(help = "the app")
    public static class App {
        /**
         * Set by the "one" command, so the test can see that its argument arrived.
         */
        String last;

        @CoreCmd(help = "no arguments")
        public String none() { return "none"; }

        @CoreCmd(name = "one")
        public void setLast(String arg) { last = arg; }

        @CoreCmd
        public String many(String[] args) { return args.length + " args"; }

        /**
         * Slashes in the name create branches deep and er, with leaf as the command; the outer
         * slashes are dropped.
         */
        @CoreCmd(name = "/deep/er/leaf/", help = "nested")
        public String leaf() { return "leaf"; }

        /**
         * These two are skipped, and the test expects no command for either. The accepted forms
         * are no parameter, a String or a String[] in, and a String or void out.
         */
        @CoreCmd
        public String wrongArgument(int x) { return "never"; }

        @CoreCmd
        public int wrongReturn() { return 1; }
    }

    /**
     * A set, because the order of list lines is not checked.
     */
    private static Set<String> lines(String... lines) {
        return new HashSet<String>(Arrays.asList(lines));
    }

    private final App app = new App();
    private CommandTree branch;

    @Before
    public void setUp() {
        CommandTree.clear();
        CommandTree.setBinTree(null);
        branch = CommandTree.getRoot().addBranch("app");
        branch.annotateApp(app);
        branch.addCommands(app);
    }

    @Test
    public void annotatedMethodsBecomeCommandsInBranches() {
        assertEquals("none", branch.getCommand("none").execute(null));
        branch.getCommand("one").execute(new String[] { "x" });
        assertEquals("x", app.last);
        assertEquals("2 args", branch.getCommand("many").execute(new String[] { "a", "b" }));
        assertEquals("leaf", branch.getBranch("deep").getBranch("er").getCommand("leaf").execute(null));
        assertNull(branch.getCommand("wrongArgument"));
        assertNull(branch.getCommand("wrongReturn"));

        // The full lists use absolute paths, end branches with '/', and include the root; ": help"
        // appears only where help was given.
        assertEquals(lines("/", "/app/", "/app/none", "/app/one", "/app/many", "/app/deep/", "/app/deep/er/", "/app/deep/er/leaf"),
                lines(branch.getCommandList().split("\n")));
        assertEquals(lines("/", "/app/: the app", "/app/none: no arguments", "/app/one", "/app/many", "/app/deep/",
                "/app/deep/er/", "/app/deep/er/leaf: nested"),
                lines(branch.getCommandListWithHelp().split("\n")));
        // The current list holds only this branch's own entries, as relative names.
        assertEquals(lines("deep/", "none: no arguments", "one", "many"), lines(branch.getCurrentCommandListWithHelp().split("\n")));
        assertEquals("app/\n", CommandTree.getRoot().getCurrentCommandList());
        assertSame(CommandTree.getRoot(), branch.getParent());
        // The root is its own parent.
        assertSame(CommandTree.getRoot(), CommandTree.getRoot().getParent());
    }

    @Test
    public void findCommandByAbsoluteAndRelativePathThenTheBinTree() {
        CommandTree er = branch.getBranch("deep").getBranch("er");
        assertEquals("leaf", CommandTree.getRoot().findCommand("/app/deep/er/leaf").execute(null));
        assertEquals("leaf", er.findCommand("leaf").execute(null));
        assertEquals("leaf", branch.findCommand("deep/er/leaf").execute(null));
        // Relative lookup does not reach sibling branches: none sits under app, not under er, and
        // no bin tree is set yet.
        assertNull(er.findCommand("none"));
        // "/" names a branch, not a command, so the lookup returns null.
        assertNull(branch.findCommand("/"));

        CommandTree bin = new CommandTree(null, "bin");
        bin.addCommand(new Command("tool") {
            public String execute(String[] args) { return "tool"; }
        }, "from the bin");
        CommandTree.setBinTree(bin);
        // A name missing from the tree is looked up in the globally set bin tree, and the
        // command's help comes with it.
        assertEquals("tool", er.findCommand("tool").execute(null));
        assertEquals("from the bin", er.findCommand("tool").getHelp());
    }

    @Test
    public void preprocessReplacesVariablesAndValidArgsCounts() {
        System.setProperty("OPS_TEST_VAR", "value");
        try {
            // $-NAME is replaced by the system property of that name, and a bare $- is left as it
            // is; an unknown name throws IllegalArgumentException.
            assertEquals("echo value x $- y", Command.preprocessCmd("echo $-OPS_TEST_VAR x $- y"));
            assertNull(Command.preprocessCmd(null));
            try {
                Command.preprocessCmd("echo $-OPS_TEST_UNKNOWN");
                fail();
            } catch (IllegalArgumentException expected) {
            }
        } finally {
            System.clearProperty("OPS_TEST_VAR");
        }

        // validArgs treats null as zero arguments, and the two-number form is an inclusive range,
        // so three arguments fail the range 1 to 2.
        assertTrue(Command.validArgs(null, 0));
        assertTrue(Command.validArgs(new String[] { "a" }, 1));
        assertFalse(Command.validArgs(new String[] { "a" }, 0));
        assertFalse(Command.validArgs(null, 1));
        assertTrue(Command.validArgs(null, 0, 2));
        assertTrue(Command.validArgs(new String[] { "a", "b" }, 1, 2));
        assertFalse(Command.validArgs(new String[] { "a", "b", "c" }, 1, 2));
    }
}
