package onyx.io;

/**
 * Platform hook for memory queries. Install an implementation through MemoryStatus.setup.
 */
public interface IMemoryStatus {
    /**
     * @return true if external memory is available
     */
    boolean externalMemoryAvailable();

    /**
     * @param memoryPath path of the memory to query
     */
    long getAvailableMemorySize(String memoryPath);

    /**
     * @param memoryPath path of the memory to query
     */
    long getTotalMemorySize(String memoryPath);
}
