package shared.onyx.io;

/** Root candidate interface defining a unique folder holding a significant product resource data. */
public interface IRootCandidate {
	/** Gets a unique identifier for this root, since multiple sources might offer the same assets, but in different versions. */
	public String getId();

	/** Returns the root directory as url (absolute path). */
	public String getUrl();

	/** Returns the type defining details about the root source., like the device's internal
	 * storage (e.g. android-applicaitons), an extern drive, or a read-only root. */
	public RootCandidateType getType();
};
