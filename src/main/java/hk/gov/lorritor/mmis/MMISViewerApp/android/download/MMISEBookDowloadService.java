/*
 * Downloads an ebook's files for each intent handed to this IntentService, one intent at a time on
 * its worker thread. Progress is tracked with marker files in a per-item directory under the
 * external cache dir. downloading.tmp exists while a run is in progress, then downloadsuccess.tmp
 * or faileddownload.tmp is left behind. Progress and errors go out as DL_PROGRESS broadcasts
 * guarded by the DOWNLOAD_EBOOK permission, and MMISEbookDownloadBroadcastReceiver turns them into
 * database status and listener updates. A system notification reports the final outcome.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.download;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import hk.gov.lorritor.mmis.MMISViewerApp.android.Manifest;
import hk.gov.lorritor.mmis.MMISViewerApp.android.R;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISRetrievalUtils;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class MMISEBookDowloadService extends IntentService {
	
	public static final String MMIS_EBOOK_DOWNLOAD_TMP_FILE = "downloading.tmp";
	public static final String MMIS_EBOOK_SUCCESS_TMP_FILE = "downloadsuccess.tmp";
	public static final String MMIS_EBOOK_FAILED_TMP_FILE = "faileddownload.tmp";
	public static final String MMIS_EBOOK_DOWNLOAD_SERVICE_NAME = "MMISEBookDowloadService";

	public MMISEBookDowloadService() {
		super(MMISEBookDowloadService.MMIS_EBOOK_DOWNLOAD_SERVICE_NAME);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// ITEM_ID names the item and its cache subdirectory. TITLE is optional and used only for
		// notification text.
		String item_id = intent.getStringExtra("ITEM_ID");
		Log.d(MMISEBookDowloadService.class.toString(),"Starting ebook download for item id: "+item_id);
		
		int counter = 0;
		boolean failed = true;
		
		File parentFile = new File(getExternalCacheDir(),item_id);
		File tmpFile = new File(parentFile,MMIS_EBOOK_DOWNLOAD_TMP_FILE);
		File failedFile = new File(parentFile,MMIS_EBOOK_FAILED_TMP_FILE);
		File successFile = new File(parentFile,MMIS_EBOOK_SUCCESS_TMP_FILE);
		
		if(!parentFile.exists()){
			parentFile.mkdir();
		}else{
			// A success marker means an earlier run finished, so nothing is fetched again.
			if(successFile.exists()){
				Log.d(MMISEBookDowloadService.class.toString(),"Skipping item. Item already downloaded. item id: "+item_id);
				return;
			}
			// After a failed run, every plain file in the item directory is deleted so the retry
			// starts empty. Subdirectories are left in place.
			if(failedFile.exists()){
				Log.d(MMISEBookDowloadService.class.toString(),"Item previously failed download. Cleaning up. item id: "+item_id);				
				
				failedFile.delete();
				
				for(  File child : parentFile.listFiles() ) {      
				    if( child.isFile()){
				    	child.delete();
				    }
				}
			}
		}
		
		if(!tmpFile.exists()){
			try {
				tmpFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Allows up to six attempts, with counter running from 0 to 5. doDownloadEbook returns the
		// counter (0 or more) on failure and -1 on success. Each failure is followed by a 6 second
		// pause, including the last one. If all six attempts fail, failed stays true.
		while(counter <= 5){
			int lastFetch = doDownloadEbook(parentFile,item_id,counter);
			if(lastFetch >= 0){
				counter++;
				try {
					Thread.sleep(6*1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			failed = false;
			break;
		}
		
		// The in-progress marker is removed whether the run succeeded or failed.
		if(tmpFile.exists()){
			tmpFile.delete();
		}
		
		String title = intent.getStringExtra("TITLE");
		if(title == null){
			title = "Item Id ("+item_id+")";
		}
		if(!failed){
			//success notification
			sendOSNotification(item_id,title,getResources().getString(R.string.notif_dl_completed));
			try {
				successFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			//error notification
			sendOSNotification(item_id,title,getResources().getString(R.string.notif_dl_failed));
			sendAppNotificationError(item_id,"ERR-0001",title+" - "+getResources().getString(R.string.notif_dl_failed));
			
			try {
				failedFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		
		Log.d(MMISEBookDowloadService.class.toString(),"end item id: "+item_id);
	}

	private void sendOSNotification(String item_id,String title, String status) {
		Notification.Builder bld = new Notification.Builder(this.getApplicationContext());		
		
		bld.setContentText(status);
		bld.setContentTitle(title);
		bld.setSmallIcon(R.drawable.download_selected_sm);
		
		NotificationManager noti = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
        // The tag is the class name and the id is the item id parsed with Integer.valueOf, so a
        // non-numeric item id throws NumberFormatException. A later notification for the same item
        // replaces the earlier one.
        noti.notify(MMISEBookDowloadService.class.toString(), Integer.valueOf(item_id), bld.getNotification());
	}

	/**
	 * An IOException while listing the files counts as a failed attempt. Every file is still tried
	 * after an earlier file fails, because getEbookFile is evaluated before the or. A true result
	 * is treated as an error and stays set. Progress broadcasts stop at the first error. For
	 * example, with three files where the second fails, only DONE=1 TOTAL=3 is sent and the
	 * counter is returned. A null list counts as success.
	 */
	private int doDownloadEbook(File saveLocation,String item_id, int counter) {
		Vector<EbookDownloadItem> downloadItems= null;
		try {
			downloadItems = MMISRetrievalUtils.retrieveDownloadFiles(
					this.getExternalCacheDir(),
					item_id);
		} catch (IOException e) {
			Log.d(MMISEBookDowloadService.class.toString(),"Problem downloading details for item id: "+item_id);
			return counter;
		}
		
		boolean error = false;
		if(downloadItems != null){
			for(int ctr = 0; ctr < downloadItems.size();ctr++){
				EbookDownloadItem item = downloadItems.get(ctr);
				
				Log.d(MMISEBookDowloadService.class.toString(),"starting download for item id: "+item_id+" url: "+item.getDownloadUrl());
				error = MMISRetrievalUtils.getEbookFile(item, saveLocation,item_id) || error;
				if(!error){
					sendAppNotification(item_id,String.valueOf(ctr+1),String.valueOf(downloadItems.size()));
				}
			}
		}
		
		if(error){
			return counter;
		}else{
			return -1;
		}
	}	
	
	/**
	 * DONE and TOTAL are sent as decimal strings, and the receiver divides them to get a
	 * percentage.
	 */
	private void sendAppNotification(String itemId, String done, String total){
		Intent newInt = new Intent("DL_PROGRESS");
		newInt.putExtra("ITEM_ID",itemId);
		newInt.putExtra("DONE",done);
		newInt.putExtra("TOTAL",total);
		
		sendBroadcast(newInt,Manifest.permission.DOWNLOAD_EBOOK);
	}
	
	/**
	 * The presence of ERROR_CODE is what makes the receiver treat the broadcast as a failure.
	 */
	private void sendAppNotificationError(String itemId, String code, String message){
		Intent newInt = new Intent("DL_PROGRESS");
		newInt.putExtra("ITEM_ID",itemId);
		newInt.putExtra("ERROR_CODE",code);
		newInt.putExtra("ERROR_MESSAGE",message);
		
		sendBroadcast(newInt,Manifest.permission.DOWNLOAD_EBOOK);
	}

}
