/*
 * Declares a class with no members and no tests.
 */
package onyx.cli.actions.legacy.test;

public class ReticlePaneStateControllerTest {
}
