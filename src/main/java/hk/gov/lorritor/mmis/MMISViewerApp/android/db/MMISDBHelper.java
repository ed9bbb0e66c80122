/*
 * Stores the user's shelf of items in one SQLite table and answers queries about it. The
 * constructor opens a writable database at once and keeps it in mDatabase, which every insert,
 * query, update and delete then uses until closeDatabase. Reads project SHELF_COLUMNS and read the
 * cursor by position, so those positions tie the column list to every reader. The downloaded
 * column holds a status string. itemDownloaded and itemDownloading test it for "Y" and "D", and
 * updateDownloadStatus rewrites it, for example from the download broadcast receiver.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import hk.gov.lorritor.mmis.MMISViewerApp.android.highlightgrid.SearchItemDetail;

import java.util.Vector;

public class MMISDBHelper extends SQLiteOpenHelper {
	
	public static final String DATABASE_NAME = "MMISANDROIDVIEWER";
	public static final int DATABASE_VERSION = 1;
	
	/**
	 * Every column is TEXT, and only item_type and item_id are not null. There is no primary key
	 * or unique constraint, so inserting the same item id twice stores two rows.
	 */
	private static final String SHELF_CREATE = 
			"create table "+MMISDBTableDetails.SHELF_TABLE_NAME+"("+
			MMISDBTableDetails.SHELF_COL_AUTHOR+" TEXT null,"+
			MMISDBTableDetails.SHELF_COL_COVER_URL+" TEXT null,"+
			MMISDBTableDetails.SHELF_COL_TITLE+" TEXT null,"+
			MMISDBTableDetails.SHELF_COL_VIEWER_TYPE+" TEXT null,"+
			MMISDBTableDetails.SHELF_COL_PUB_PLACE+" TEXT null,"+
			MMISDBTableDetails.SHELF_COL_DESCRIPTION+" TEXT null,"+
			MMISDBTableDetails.SHELF_COL_ITEM_TYPE+" TEXT not null,"+
			MMISDBTableDetails.SHELF_COL_ITEM_ID+" TEXT not null,"+
			MMISDBTableDetails.SHELF_COL_PUB_DATE+" TEXT null,"+
			MMISDBTableDetails.SHELF_COL_THUMB_URL+" TEXT null,"+
			MMISDBTableDetails.SHELF_COL_PUBLISHER+" TEXT null,"+
			MMISDBTableDetails.SHELF_COL_DOWNLOADED+" TEXT null,"+
			MMISDBTableDetails.SHELF_COL_FILESIZE+" TEXT null,"+
			MMISDBTableDetails.SHELF_COL_BOOKMARK_DATE+" TEXT null);";
	
	/**
	 * Opened by the constructor and shared by all methods. closeDatabase closes it.
	 */
	SQLiteDatabase mDatabase;
	
	private String getDropTable(String table){
		return "drop table if exists "+table+";";
	}
	
	/**
	 * getWritableDatabase creates the file and runs onCreate on first use, so the shelf table
	 * exists before any other method runs.
	 */
	public MMISDBHelper(Context context){
		super(context,DATABASE_NAME,null,DATABASE_VERSION);
		mDatabase = this.getWritableDatabase();
	}
	
	public void closeDatabase(){
		this.close();
		mDatabase.close();
	}
	
	/**
	 * Runs only when the database file does not exist yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SHELF_CREATE);		
	}

	/**
	 * Drops and recreates the table, so raising DATABASE_VERSION discards every shelved row.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(getDropTable(MMISDBTableDetails.SHELF_TABLE_NAME));
		
		onCreate(db);
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, or -1 if the insert fails, for example
	 * when itemType or itemId is null and breaks a not-null column.
	 */
	public long createShelfItem(String author,  String url,  String title,  String viewType, String pub_place, 
			 String desc,  String itemType,  String itemId,  String pubDate,  String thumb_url,  String publisher,
			 String downloaded, String filesize,String bookmark_dt){		
		Log.d("shelfdbtest","inserting"+itemId);
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(MMISDBTableDetails.SHELF_COL_AUTHOR, author);
		initialValues.put(MMISDBTableDetails.SHELF_COL_COVER_URL, url);
		initialValues.put(MMISDBTableDetails.SHELF_COL_TITLE, title);
		initialValues.put(MMISDBTableDetails.SHELF_COL_VIEWER_TYPE, viewType);
		initialValues.put(MMISDBTableDetails.SHELF_COL_PUB_PLACE, pub_place);
		initialValues.put(MMISDBTableDetails.SHELF_COL_DESCRIPTION, desc);
		initialValues.put(MMISDBTableDetails.SHELF_COL_ITEM_TYPE, itemType);
		initialValues.put(MMISDBTableDetails.SHELF_COL_ITEM_ID, itemId);
		initialValues.put(MMISDBTableDetails.SHELF_COL_PUB_DATE, pubDate);
		initialValues.put(MMISDBTableDetails.SHELF_COL_THUMB_URL, thumb_url);
		initialValues.put(MMISDBTableDetails.SHELF_COL_PUBLISHER, publisher);
		initialValues.put(MMISDBTableDetails.SHELF_COL_DOWNLOADED, downloaded);
		initialValues.put(MMISDBTableDetails.SHELF_COL_FILESIZE, filesize);
		initialValues.put(MMISDBTableDetails.SHELF_COL_BOOKMARK_DATE, bookmark_dt);
		
		return mDatabase.insert(MMISDBTableDetails.SHELF_TABLE_NAME, null, initialValues);
	}
		
	/**
	 * The order fixes the cursor indexes the readers use: 2 is title, 11 is downloaded and 12 is
	 * filesize. bookmark_dt is not projected. Reordering this list would change what
	 * retrieveShelfItems, getItemTitle, itemDownloaded and itemDownloading read.
	 */
	private static final String[] SHELF_COLUMNS = {
		MMISDBTableDetails.SHELF_COL_AUTHOR,
		MMISDBTableDetails.SHELF_COL_COVER_URL,
		MMISDBTableDetails.SHELF_COL_TITLE,
		MMISDBTableDetails.SHELF_COL_VIEWER_TYPE,
		MMISDBTableDetails.SHELF_COL_PUB_PLACE,
		MMISDBTableDetails.SHELF_COL_DESCRIPTION,
		MMISDBTableDetails.SHELF_COL_ITEM_TYPE,
		MMISDBTableDetails.SHELF_COL_ITEM_ID,
		MMISDBTableDetails.SHELF_COL_PUB_DATE,
		MMISDBTableDetails.SHELF_COL_THUMB_URL,
		MMISDBTableDetails.SHELF_COL_PUBLISHER,
		MMISDBTableDetails.SHELF_COL_DOWNLOADED,
		MMISDBTableDetails.SHELF_COL_FILESIZE };
	
	/**
	 * Returns all rows, with the largest bookmark_dt text first, since the sort compares stored
	 * strings.
	 */
	private Cursor fetchShelfItems() {
		return mDatabase.query(MMISDBTableDetails.SHELF_TABLE_NAME, 
				SHELF_COLUMNS, 
				null, 
				null, 
				null, 
				null, 
				MMISDBTableDetails.SHELF_COL_BOOKMARK_DATE+" desc",
				null);
	}	
	
	/**
	 * Builds one SearchItemDetail per row in bookmark order. Index 12 (filesize) is passed as the
	 * last constructor argument and index 11 (downloaded) through setDownloaded. An empty table
	 * gives an empty Vector. The cursor is closed in finally even if reading throws.
	 */
	public Vector<SearchItemDetail> retrieveShelfItems(){
		Vector<SearchItemDetail> tempOut;
		Cursor temp = null;
		try {
			tempOut = new Vector<SearchItemDetail>();
			
			temp = fetchShelfItems();
			boolean loop = temp.moveToFirst();
			
			while(loop){
				SearchItemDetail newItem = new SearchItemDetail(temp.getString(0), temp.getString(1), 
						temp.getString(2), temp.getString(3), temp.getString(4), 
						temp.getString(5), temp.getString(6), temp.getString(7), 
						temp.getString(8), temp.getString(9), temp.getString(10),
						temp.getString(12));
						newItem.setDownloaded(temp.getString(11));
						
				tempOut.add(newItem);
				loop = temp.moveToNext();				
			}
			
			Log.d("shelfdb","query "+ tempOut.size());
		} finally {
			if(temp != null){
				temp.close();
			}
		}
		
		return tempOut;
	}
	
	/**
	 * Projects only item_id, which is enough for the existence check in itemShelved.
	 */
	private Cursor fetchShelfItem(String item_id) {
	    return mDatabase.query(MMISDBTableDetails.SHELF_TABLE_NAME, new String[] {
	    		MMISDBTableDetails.SHELF_COL_ITEM_ID},MMISDBTableDetails.SHELF_COL_ITEM_ID+"=?", 
	    		new String[] {item_id}, null, null, null, null);	
	}
	
	/**
	 * Returns full rows for the id ordered by title, so when an id is stored more than once,
	 * callers read the first row by title.
	 */
	private Cursor fetchShelfItemDetails(String item_id) {
	    return mDatabase.query(MMISDBTableDetails.SHELF_TABLE_NAME, 
	    		SHELF_COLUMNS,  MMISDBTableDetails.SHELF_COL_ITEM_ID+"=?", 
	    		new String[] {item_id}, 
	    		null, 
	    		null, 
	    		MMISDBTableDetails.SHELF_COL_TITLE, 
	    		null);	
	}
	
	/**
	 * Removes every row with this id and returns how many were deleted, 0 if none.
	 */
	public int deleteShelfItem(String item_id) {
		return mDatabase.delete(MMISDBTableDetails.SHELF_TABLE_NAME,
				MMISDBTableDetails.SHELF_COL_ITEM_ID+"=?", 
				new String[]{item_id});
	}
	
	/**
	 * True when at least one row has the id. No row, or any exception, gives false.
	 */
	public boolean itemShelved(String item_id){
		Cursor temp = null;
		boolean loop = false;
		try {
			temp = fetchShelfItem(item_id);
			loop = temp.moveToFirst();
			if(loop){
				return true;
			}	
		} catch (Exception e) {
		} finally {
			if(temp != null){
				temp.close();
			}
		}
		return loop;
	}
	
	/**
	 * Returns the title at index 2 of the first matching row, or null when no row matches or the
	 * query throws.
	 */
	public String getItemTitle(String item_id){
		Cursor temp = null;
		boolean loop = false;
		String out = null;
		try {
			temp = fetchShelfItemDetails(item_id);
			loop = temp.moveToFirst();
			if(loop){
				out = temp.getString(2);
			}
		} catch (Exception e) {
		} finally {
			if(temp != null){
				temp.close();
			}
		}
		return out;
	}
	
	/**
	 * True only when the downloaded column of the first matching row is exactly "Y". A null
	 * column, no row or an exception gives false.
	 */
	public boolean itemDownloaded(String item_id){
		Cursor temp = null;
		boolean loop = false;
		try {
			temp = fetchShelfItemDetails(item_id);
			loop = temp.moveToFirst();
			if(loop){
				if("Y".equals(temp.getString(11))){
					return true;
				}
			}
		} catch (Exception e) {
		} finally {
			if(temp != null){
				temp.close();
			}
		}
		return false;
	}
	
	/**
	 * Same lookup as itemDownloaded but tests for "D".
	 */
	public boolean itemDownloading(String item_id){
		Cursor temp = null;
		boolean loop = false;
		try {
			temp = fetchShelfItemDetails(item_id);
			loop = temp.moveToFirst();
			if(loop){
				if("D".equals(temp.getString(11))){
					return true;
				}
			}
		} catch (Exception e) {
		} finally {
			if(temp != null){
				temp.close();
			}
		}
		return false;
	}
	
	/**
	 * Sets the status on every row with this id and returns the number of rows changed, 0 when the
	 * id is not shelved.
	 */
	public int updateDownloadStatus(String item_id,String status){
		ContentValues update_val = new ContentValues();
		update_val.put(MMISDBTableDetails.SHELF_COL_DOWNLOADED, status);
		return mDatabase.update(MMISDBTableDetails.SHELF_TABLE_NAME, update_val, MMISDBTableDetails.SHELF_COL_ITEM_ID+"=?",new String[]{item_id});
	}
}
