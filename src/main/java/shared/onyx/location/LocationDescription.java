/*
 * Mutable holder for one description string, which starts empty and is replaced whole by the
 * setter.
 */
package shared.onyx.location;

public class LocationDescription {

	private String description = "";

	public void setDescriptionString(String desc){
		description = desc;
	}

	public String getDescriptionString(){
		return description;
	}
}
