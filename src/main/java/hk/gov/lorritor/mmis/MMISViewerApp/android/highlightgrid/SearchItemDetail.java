/*
 * Holds the metadata of one search result item. Every field except downloaded is set once in the
 * constructor and is only read afterwards. The downloaded value is changed later through
 * synchronized accessors. Two instances count as equal when their item ids match, whatever their
 * other fields hold.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.highlightgrid;

public class SearchItemDetail {
	String author;
	String coverpageURL;
	String title;
	String viewerType;

	public String getFileSize() {
		return fileSize;
	}

	String publicationPlace;
	String description;
	String itemType;
	String itemId;
	String publicationDate;
	String thumbnailURL;
	String publisher;
	String fileSize;
	/**
	 * Not set by the constructor, so it is null until setDownloaded is called.
	 */
	String downloaded;

	synchronized public String getDownloaded() {
		return downloaded;
	}

	synchronized public void setDownloaded(String downloaded) {
		this.downloaded = downloaded;
	}





	/**
	 * Takes twelve values in the same order as the fields declared above, apart from downloaded.
	 */
	public SearchItemDetail(
			String author,
			String coverpageURL,
			String title,
			String viewerType,
			String publicationPlace,
			String description,
			String itemType,
			String itemId,
			String publicationDate,
			String thumbnailURL,
			String publisher,
			String fileSize
			) {
		this.author 			= author;
		this.coverpageURL 		= coverpageURL;
		this.title 				= title;
		this.viewerType 		= viewerType;
		this.publicationPlace 	= publicationPlace;
		this.description 		= description;
		this.itemType 			= itemType;
		this.itemId 			= itemId;
		this.publicationDate 	= publicationDate;
		this.thumbnailURL 		= thumbnailURL;
		this.publisher 			= publisher;
		this.fileSize			= fileSize;
	}




	public String getAuthor() {
		return author;
	}

	public String getCoverpageURL() {
		return coverpageURL;
	}


	synchronized public String getViewerType() {
		return viewerType;
	}


	public String getTitle() {
		return title;
	}

	public String getPublicationPlace() {
		return publicationPlace;
	}

	public String getDescription() {
		return description;
	}

	public String getItemType() {
		return itemType;
	}

	public String getItemId() {
		return itemId;
	}

	public String getPublicationDate() {
		return publicationDate;
	}

	public String getThumbnailURL() {
		return thumbnailURL;
	}

	public String getPublisher() {
		return publisher;
	}

	@Override
	public boolean equals(Object o) {
		// Only itemId is compared, so two details that differ in every other field are still
		// equal.
		if(o instanceof SearchItemDetail) {
			return ((SearchItemDetail) o).getItemId().equals(this.getItemId());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Uses only itemId to match equals; a null id hashes to 0.
		return getItemId() == null ? 0 : getItemId().hashCode();
	}
	
}
