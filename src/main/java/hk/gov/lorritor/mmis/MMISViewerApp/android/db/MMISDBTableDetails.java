/*
 * Names the shelf table and its columns. MMISDBHelper uses these names to build its create
 * statement, projections and where clauses. Changing a name changes the schema the code expects.
 * An existing database keeps its old columns unless DATABASE_VERSION is raised, because the table
 * is only rebuilt in onUpgrade. The instance fields mirror the item attributes but are not part of
 * the table definition.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.db;

import android.provider.BaseColumns;

public abstract class MMISDBTableDetails implements BaseColumns {
	
	public static final String SHELF_TABLE_NAME = "shelf";
	public static final String SHELF_COL_AUTHOR = "author";
	public static final String SHELF_COL_COVER_URL = "cover_url";
	public static final String SHELF_COL_TITLE = "title";
	public static final String SHELF_COL_VIEWER_TYPE = "viewer_type";
	public static final String SHELF_COL_PUB_PLACE = "pub_place";
	public static final String SHELF_COL_DESCRIPTION = "description";
	public static final String SHELF_COL_ITEM_TYPE = "item_type";
	public static final String SHELF_COL_ITEM_ID = "item_id";
	public static final String SHELF_COL_PUB_DATE = "pub_date";
	public static final String SHELF_COL_THUMB_URL = "thumb_url";
	public static final String SHELF_COL_PUBLISHER = "publisher";
	public static final String SHELF_COL_DOWNLOADED = "downloaded";
	public static final String SHELF_COL_FILESIZE = "filesize";
	public static final String SHELF_COL_BOOKMARK_DATE = "bookmark_dt";
	
	String itemType;
	String itemId;
	String title;
	String viewerType;
	String publicationPlace;
	String publicationDate;
	String description;
	String publisher;
	String coverpageURL;
	String thumbnailURL;
	String author;
}
