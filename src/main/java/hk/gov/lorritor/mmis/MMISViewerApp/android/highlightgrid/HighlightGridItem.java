package hk.gov.lorritor.mmis.MMISViewerApp.android.highlightgrid;

/**
 * One highlight topic of the grid. Equality uses the topic id only, so the adapter keeps one card
 * per topic. Topic id "-1" marks the card that opens the portal's more-topics page.
 */
public class HighlightGridItem {
	String topicId;
	String title;
	String description;
	String thumbnailUrl;

	public HighlightGridItem(String topicId, String title, String description, String thumbnailUrl) {
		this.topicId = topicId;
		this.title = title;
		this.description = description;
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getTopicId() {
		return topicId;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public boolean isMoreTopicItem() {
		return "-1".equals(topicId);
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof HighlightGridItem) {
			return ((HighlightGridItem) o).getTopicId().equals(this.getTopicId());
		} else {
			return false;
		}
	}
}
