/*
 * Handles DL_PROGRESS broadcasts from the download service. The last reported percentage per item
 * is kept in the shared preference "DOWNLOAD_"+itemId. On completion the item is marked "Y" in the
 * database and on error "N", and the preference is removed in both cases. Every intent is then
 * passed on to the registered listeners. The database helper and context are held by weak
 * references.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.download;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import hk.gov.lorritor.mmis.MMISViewerApp.android.db.MMISDBHelper;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISUtils;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class MMISEbookDownloadBroadcastReceiver extends  BroadcastReceiver {
	   Vector<MMISEbookDLProgressReceiver> receivers = new Vector<MMISEbookDLProgressReceiver>();
	   WeakReference<MMISDBHelper> db;
	   WeakReference<Context> refCtx;
	   
	   public MMISEbookDownloadBroadcastReceiver(WeakReference<MMISDBHelper> db,WeakReference<Context> refCtx){
		   this.db = db;
		   this.refCtx = refCtx;		   
	   }
	   
       @Override
       public void onReceive(Context context, Intent intent) {
    	   String itemId =intent.getStringExtra("ITEM_ID");
    	   String done = intent.getStringExtra("DONE");
    	   String total = intent.getStringExtra("TOTAL");
    	   String errCode = intent.getStringExtra("ERROR_CODE");
    	   String errMsg = intent.getStringExtra("ERROR_MESSAGE");
    	   
    	   // Either value is null when no reference was given or its referent has been collected.
    	   Context ctx = refCtx == null ? null : refCtx.get();
    	   MMISDBHelper mmisDB = db == null ? null : db.get(); 
    	   
    	   if(errCode == null || errCode.length() <= 0){
    		   // Float division, then rounding. For example, done "2" and total "4" give 50, and
    		   // done "1" and total "3" give 33.
    		   Integer perc = 
    				   Math.round( Float.valueOf(done) / Float.valueOf(total) * 100);
    		   
    		   String pct = MMISUtils.getSharedPreference(ctx,
    						   "DOWNLOAD_"+itemId);
    		   
    		   if(pct == null){
    			   pct = "0";
    		   }
    		   
    		   // The stored value changes only when the new percentage is higher, and a missing
    		   // preference counts as 0. For example, done=total=3 gives 100, so the item is
    		   // marked "Y" and its preference is dropped.
    		   if(Integer.valueOf(pct) < perc){ // percent increased. update
        		   if(done.equals(total)){ // done! mark DB and remove progress pref
					   mmisDB.updateDownloadStatus(itemId, "Y");
					   MMISUtils.removeSharedPreference(ctx,
							   "DOWNLOAD_"+itemId);
        		   }else{ // update progress pref
					   MMISUtils.setSharedPreference(ctx,
							   "DOWNLOAD_"+itemId,
							   String.valueOf(perc));
        		   }
    		   }
    	   }else{ // ERROR
    		   // Any error resets the item to "N" and clears its progress.
    		   mmisDB.updateDownloadStatus(itemId, "N");
			   MMISUtils.removeSharedPreference(ctx,
					   "DOWNLOAD_"+itemId);
    	   }
    	   
		   // Listeners get every intent, including ones that did not change the stored percentage.
		   // Fragment listeners are skipped while not visible.
		   for(MMISEbookDLProgressReceiver rv:receivers){
			   if(rv instanceof Fragment){
				   if(((Fragment)rv).isVisible()){
					   rv.doUpdateProgress(intent);
				   }
			   }else{
				   rv.doUpdateProgress(intent);
			   }
		   }		   
       }
       
       /**
        * Duplicates, judged by equals, are ignored, so each listener is called at most once per
        * broadcast.
        */
       public void addReceiver(MMISEbookDLProgressReceiver rv){
    	   if(!receivers.contains(rv)){
    		   receivers.add(rv);
    	   }
       }
       
       public void removeReceiver(MMISEbookDLProgressReceiver rv){
    	   if(receivers.contains(rv)){
    		   receivers.remove(rv);
    	   }
       }
	}
