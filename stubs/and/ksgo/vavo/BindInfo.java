/*
 * Stand-in for the and.ksgo.vavo update SDK's bind offer (see MainConnect).
 */
package and.ksgo.vavo;

public class BindInfo {
	public String title;
	public String url;
}
