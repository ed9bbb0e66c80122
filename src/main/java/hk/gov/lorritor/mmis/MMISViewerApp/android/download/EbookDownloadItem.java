/*
 * Holds the resource type and download URL of one file of an ebook. The download service passes
 * each one to MMISRetrievalUtils.getEbookFile.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.download;

public class EbookDownloadItem {
	
	String resourceType;
	String downloadUrl;
	
	public EbookDownloadItem(String resourceType,String downloadUrl){
		this.resourceType = resourceType;
		this.downloadUrl = downloadUrl;
	}
	
	synchronized public String getResourceType(){ return this.resourceType; };
	synchronized public String getDownloadUrl(){ return this.downloadUrl; };
}
