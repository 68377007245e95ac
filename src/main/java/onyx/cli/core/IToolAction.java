/*
 * Entry point for one command, where args[0] is the action name and the rest its arguments.
 */
package onyx.cli.core;

public interface IToolAction {
    void executeAction(String[] args) throws Exception;
}
