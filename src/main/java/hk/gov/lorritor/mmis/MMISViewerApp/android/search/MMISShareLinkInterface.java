/*
 * Declares a single callback that takes a url string to be shared.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.search;

public interface MMISShareLinkInterface {
    public void doShareLink(String url);
}
