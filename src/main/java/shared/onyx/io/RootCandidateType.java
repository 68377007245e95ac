package shared.onyx.io;

/** List of types defining buckets or sources for IRootCandidate:s, like the device's internal
 * storage (e.g. android-applications), an extern drive, or a read-only root. */
public enum RootCandidateType {
	TYPE_UNKNOWN, TYPE_INTERN, TYPE_EXTERN, TYPE_EXTERN_READONLY; 
};
