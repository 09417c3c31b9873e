/*
 * Stand-in for the and.ksgo.vavo update SDK's update details (see MainConnect).
 */
package and.ksgo.vavo;

public class UpdateMsg {
	public String softVer;
	public String memo;
	public String softUrl;
}
