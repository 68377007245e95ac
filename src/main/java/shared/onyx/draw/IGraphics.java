/*
 * Empty marker interface that declares no methods, so any class may implement it.
 */
package shared.onyx.draw;

public interface IGraphics
{
}
