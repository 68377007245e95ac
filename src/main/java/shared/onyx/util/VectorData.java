package shared.onyx.util;

/**
 * Raw state of a growable buffer; only elementCount leading entries are valid.
 */
class VectorData {

    /**
     * The number of valid entries in {@code elementData}.
     */
    int elementCount;

    /**
     * The element buffer.
     */
    Object[] elementData;

    /**
     * The amount by which the capacity grows.
     */
    int capacityIncrement;
}
