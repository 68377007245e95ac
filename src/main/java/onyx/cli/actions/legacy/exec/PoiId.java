/*
 * Wraps an identifier string, which toString hands back unchanged.
 */
package onyx.cli.actions.legacy.exec;

class PoiId {

	private String mValue;
	
	public PoiId(String id) {
		mValue = id;
	}


	@Override
	public String toString() {
		return mValue;
	}
}
