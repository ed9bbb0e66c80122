/*
 * Declares callbacks that open an item online by viewer type, or offline as an ebook.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.search;

public interface MMISViewerCallerInterface {
    public void callMMISViewer(String itemId, String viewerType);
    public void callOfflineEbookViewer(String itemId);
}
