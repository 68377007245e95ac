/*
 * Static access point for storage queries: every call is forwarded to one replaceable
 * IMemoryStatus. It starts as MemoryStatusDefault and can be swapped through setup; calls made
 * before setup use the default.
 */
package onyx.io;

public class MemoryStatus {

    private static IMemoryStatus instance = new MemoryStatusDefault();

    public static void setup(IMemoryStatus memoryStatus) {
        // Rejecting null keeps instance non-null, so the forwarding methods need no check.
        if (memoryStatus == null) {
            throw new NullPointerException("memoryStatus must not be null!");
        }
        instance = memoryStatus;
    }

    /**
     * @see IMemoryStatus#externalMemoryAvailable()
     */
    public static boolean externalMemoryAvailable() {
        return instance.externalMemoryAvailable();
    }
    
    /**
     * @see IMemoryStatus#getAvailableMemorySize(String)
     */
    public static long getAvailableMemorySize(String memoryPath) {
        return instance.getAvailableMemorySize(memoryPath);
    }

    /**
     * @see IMemoryStatus#getTotalMemorySize(String)
     */
    public static long getTotalMemorySize(String memoryPath) {
        return instance.getTotalMemorySize(memoryPath);
    }

}
