/*
 * Abstract named action that subclasses implement to act on a single Poi.
 */
package shared.onyx.mapobject;

public abstract class PoiOperation {
	private String name;
	
	public PoiOperation(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public abstract void execute(Poi p);
}
