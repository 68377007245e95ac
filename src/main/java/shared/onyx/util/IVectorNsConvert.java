/*
 * Offers toType, which returns a VectorNS with another element type.
 */
package shared.onyx.util;

public interface IVectorNsConvert {
    <TNew> VectorNS<TNew> toType();
}
