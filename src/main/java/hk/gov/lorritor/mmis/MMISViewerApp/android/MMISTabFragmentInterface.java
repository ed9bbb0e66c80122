/*
 * Requires implementers to supply a string tag naming the fragment.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android;

public interface MMISTabFragmentInterface {
	public String getFragmentTag();
}
