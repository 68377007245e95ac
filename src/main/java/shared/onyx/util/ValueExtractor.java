/*
 * Declares a single generic mapping from an input value to a derived result.
 */
package shared.onyx.util;

public interface ValueExtractor<InputType, ResultType>
    {
    public ResultType extractValue(final InputType input);
    }
