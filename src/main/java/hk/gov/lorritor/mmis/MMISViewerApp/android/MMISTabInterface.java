/*
 * Callbacks for a tab host; MMISTabFragment passes zero-based positions 0 to 3.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android;

public interface MMISTabInterface {
	public void onTabSelected(Integer position);
	
	public void setCurrentTabTag(String tag);
}
