/*
 * Implementers start downloading the ebook with the given item id.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.download;

public interface EbookDownloadStarterInterface {
	void downloadEbook(String item_id);
}
