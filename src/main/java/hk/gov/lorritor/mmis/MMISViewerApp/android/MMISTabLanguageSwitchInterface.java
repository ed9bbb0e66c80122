/*
 * Implemented by MMISTabFragment to reload its tab labels from string resources.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android;

public interface MMISTabLanguageSwitchInterface {
	public void switchLanguage();
}
