/*
 * Command-line action that prints the AIRAC code from AiracCalculator for the date given by the
 * optional date option, or from the calculator's no-argument method when that option is not set.
 */
package onyx.cli.actions.flight;

import java.util.Date;

import onyx.cli.core.Action;
import onyx.cli.core.Option;
import onyx.cli.core.ToolActionBase;
import onyx.map.AiracCalculator;

@Action(description="Writes the current AIRAC dcode to stdout")
public class Airac extends ToolActionBase {

  private Date date;

  @Option(description="Sets the date the AIRAC is calculated for, if skipped the current date is used.")
  public void setDate(Date d) {date = d;}
  
  
  public void executeTyped() throws Exception {
    if(date != null) System.out.println(new AiracCalculator().calculateAirac(date));
    else             System.out.println(new AiracCalculator().calculateAirac());      
  }
}
