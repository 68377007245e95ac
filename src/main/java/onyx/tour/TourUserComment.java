package onyx.tour;

public class TourUserComment 
{
	/** das Datum der Meldung */
	public String	Date; 
	/** der Titel der Meldung */
	public String	Title; 
	/** der Text der Meldung */
	public String	Text;
	
	public TourUserComment() {}
}
