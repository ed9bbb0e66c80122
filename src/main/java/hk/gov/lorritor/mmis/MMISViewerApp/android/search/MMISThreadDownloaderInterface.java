/*
 * Declares one callback that receives the url of a finished download.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.search;

public interface MMISThreadDownloaderInterface {
    public void doFinishDownload(String url);
}
