/*
 * Implemented by components that hand out the shared shelf database helper.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.db;

public interface MMISDBHolder {
	MMISDBHelper getMMISDB();
}
