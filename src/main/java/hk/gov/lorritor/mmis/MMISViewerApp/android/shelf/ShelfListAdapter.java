/*
 * Backs a shelf list of saved search items, where each row shows a title, a cached thumbnail, a
 * type icon, a download button with a progress percentage, and a delete button. Rows are bound
 * from a Vector of SearchItemDetail objects filled through addItem. Tapping a row opens an ebook
 * offline when it is downloaded, and otherwise opens it online, logging a usage statistic first.
 * Large items ask for confirmation before they open or download. The context, database, fragment,
 * viewer caller and dialog holder are all held through weak references, so their setters must run
 * before the matching actions can work.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.shelf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISDialogHolderInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.R;
import hk.gov.lorritor.mmis.MMISViewerApp.android.db.MMISDBHelper;
import hk.gov.lorritor.mmis.MMISViewerApp.android.highlightgrid.SearchItemDetail;
import hk.gov.lorritor.mmis.MMISViewerApp.android.search.MMISViewerCallerInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.usagestatistics.MMISUsageStatisticCaller;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISRetrievalUtils;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISUIUtils;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

public class ShelfListAdapter extends BaseAdapter {
	
	/**
	 * Used by row clicks to open viewers; if it was never set or has been collected, opening a
	 * viewer does nothing.
	 */
	WeakReference<MMISViewerCallerInterface> refViewerCaller;
		
	public synchronized void setViewerCaller (MMISViewerCallerInterface caller) {
		this.refViewerCaller = new WeakReference<MMISViewerCallerInterface>(caller);
	}
	
	/**
	 * Supplies the over-limit confirmation dialogs; without it, large items open or download
	 * without any prompt.
	 */
	WeakReference<MMISDialogHolderInterface> refDialogCaller;

	public synchronized void setRefDialogCaller(
			WeakReference<MMISDialogHolderInterface> refDialogCaller) {
		this.refDialogCaller = refDialogCaller;
	}
		
	Vector<SearchItemDetail> items = new Vector<SearchItemDetail>();
	WeakReference<Context> refCtx;
	/**
	 * Read only while binding rows in getView and setDeleteButton, so rows already on screen keep
	 * their old state until they are bound again.
	 */
	boolean deleteMode = false;
	WeakReference<MMISDBHelper> refDb;
	WeakReference<ShelfListFragment> refParent;
	
	public ShelfListAdapter(Context ctx, ShelfListFragment parent) {
		refCtx = new WeakReference<Context>(ctx);
		refParent = new WeakReference<ShelfListFragment>(parent);
	}

	public synchronized void setRefDb(WeakReference<MMISDBHelper> refDb) {
		this.refDb = refDb;
	}
	public synchronized boolean isDeleteMode() {
		return deleteMode;
	}

	public synchronized void setDeleteMode(boolean deleteMode) {
		this.deleteMode = deleteMode;
	}

	public void addItem(SearchItemDetail item) {
		// Vector.contains compares with equals, so an item equal to one already present is
		// dropped.
		if (!items.contains(item)) {
			items.add(item);
		}	
	}
	
	public void clearItems() {
		items.clear();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int ct) {
		return items.get(ct);
	}

	@Override
	public long getItemId(int ct) {
		// Parses the string id, so a non-numeric id throws NumberFormatException.
		return Long.valueOf(items.get(ct).getItemId());
	}

	@Override
	public View getView(int ct, View v, ViewGroup prev) {
		View rowView = null;
		// A recycled row may still carry another item's widgets state, so every widget, listener
		// and visibility is set again below.
		if (v != null) {
			rowView = v;
		} else {
			LayoutInflater inflater = (LayoutInflater)refCtx.get().
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.shelf_list_item, prev, false);
		}
		final SearchItemDetail dt = (SearchItemDetail)getItem(ct);
		// The tag is built from the item id, so id 42 gives "shelf_list_item_42", which lets this
		// row be found by tag.
		rowView.setTag("shelf_list_item_" + dt.getItemId());
		((TextView)rowView.findViewById(R.id.shelf_list_title)).
			setText(dt.getTitle());
		setImage((ImageView)rowView.findViewById(R.id.shelf_list_thumb), 
				dt.getThumbnailURL());
		MMISUIUtils.setItemIcon((ImageView)rowView.findViewById(R.id.shelf_list_item_type), 
				dt.getItemType(), 
				(TextView)rowView.findViewById(R.id.shelf_list_item_type_text));
		setDownloadButton((Button)rowView.findViewById(R.id.shelf_list_download), 
				dt.getItemType(), dt.getDownloaded(), dt.getItemId(), dt.getFileSize(),
				(TextView)rowView.findViewById(R.id.shelf_list_item_percent));
		setDeleteButton((ImageView)rowView.findViewById(R.id.shelf_delete), dt);
		// In delete mode the row is not clickable, so taps act only through the delete button.
		if (!isDeleteMode()) {
			rowView.setClickable(true);
			rowView.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View row) {
					String itemId = dt.getItemId();
					String itemType = dt.getItemType();
					String viewerType = dt.getViewerType();
					String filesize = dt.getFileSize();
					// The av viewer type always opens online, whatever the item type.
					if ("av".equals(viewerType)) {
						callOnlineViewer(itemId, viewerType, filesize);
					} else {
						/**
						 * If the EBook is downloaded,
						 * call the local reader instead.
						 * */
						if ("ebook".equals(itemType)) {
							MMISDBHelper db = refDb == null ? null : refDb.get();
							Context ctx = refCtx == null ? null : refCtx.get();
							if (ctx != null && db != null) {
								// Refreshes the stored download status before the database is
								// asked, so a finished download is seen here.
								MMISUtils.updateDownloadStatus(ctx, db, itemId);
								if (db.itemDownloaded(itemId)) {
									callOfflineViewer(itemId, viewerType);
								}
								else {
									callOnlineViewer(itemId, viewerType, filesize);
								}
							}
							else {
								// Without a context or database, falls back to the item's own
								// flag, where "Y" means downloaded.
								if ("Y".equals(dt.getDownloaded())) {
									callOfflineViewer(itemId, viewerType);
								}
								else {
									callOnlineViewer(itemId, viewerType, filesize);
								}
							}
						}
						else {
							callOnlineViewer(itemId, viewerType, filesize);
						}
					}
				}				
			});
		} else {
			rowView.setClickable(false);
		}
		return rowView;
	}
	
	private void callOfflineViewer(String itemId, String viewerType) {
		MMISViewerCallerInterface mmisvci = refViewerCaller == null ? null : refViewerCaller.get();
		if (mmisvci != null) {
			mmisvci.callOfflineEbookViewer(itemId);
		}
	}
	
	private void callOnlineViewer(String itemId, String viewerType, String filesize) {
		// The statistic is sent before the viewer caller is checked, so it is logged even when no
		// viewer opens; the action is view-online for the ebook viewer type and play for any
		// other.
		MMISUsageStatisticCaller usageStat = 
			new MMISUsageStatisticCaller(
				refCtx.get(),
				"ebook".equals(viewerType) ? 
						MMISRetrievalUtils.USAGE_STAT_ACTION_VIEW_ONLINE : MMISRetrievalUtils.USAGE_STAT_ACTION_PLAY, 
				itemId);
		usageStat.execute();
		MMISViewerCallerInterface mmisvci = refViewerCaller == null ? null : refViewerCaller.get();
		if (mmisvci != null) {
			callMMISViewerWithWarning(itemId, viewerType, mmisvci, filesize);
		}
	}
	
	private void setDeleteButton(ImageView btn, final SearchItemDetail dt) {
		if (isDeleteMode()) {
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View btn) {
					refParent.get().deleteItem(dt);
				}
			});
		} else {
			btn.setVisibility(View.GONE);
		}
		
	}

	private void setImage(ImageView iv, String url) {
		Context ctx = refCtx.get();
		// With no context, or with a null or empty URL, the image view is left as it is.
		if ((ctx != null) && (url != null) && url.length() > 0) {
			File thumb = MMISRetrievalUtils.getDownloadedThumbnail(ctx, "search", url);
			// A missing or zero-length cached file shows the placeholder thumbnail.
			if (thumb.exists() && (thumb.length() > 0)) {
				try (FileInputStream in = new FileInputStream(thumb)) {
					// BitmapFactory returns null for data it cannot decode, which leaves the view
					// with no image.
					Bitmap bm = BitmapFactory.decodeStream(in);
					iv.setImageBitmap(bm);
				} catch (IOException e) {
					e.printStackTrace();
					iv.setImageResource(R.drawable.content_thumbnail2);
				}					
			} else {
				iv.setImageResource(R.drawable.content_thumbnail2);
			}
		}
	}

	private void setDownloadButton(final Button btn, String itemType, String downloaded, final String itemId, final String filesize, final TextView tv) {
		// Resets both views first because rows are recycled; non-ebook rows keep an invisible
		// button that still takes up space.
		btn.setVisibility(View.INVISIBLE);
		tv.setVisibility(View.GONE);
		if ("ebook".equals(itemType)) {
			btn.setVisibility(View.VISIBLE);
			MMISDBHelper db = refDb == null ? null : refDb.get();
			if (db != null) {
				// A downloaded or downloading item gets a disabled, selected button, which marks
				// it as done or busy.
				if (db.itemDownloaded(itemId)) {
					btn.setClickable(false);
					btn.setSelected(true);
				} else {
					if (db.itemDownloading(itemId)) {
						btn.setClickable(false);
						btn.setSelected(true);
						if (db != null) {
							Context ctx = (db == null || db.itemDownloaded(itemId) || refCtx == null) ? null : refCtx.get();
							if (ctx != null) {
								// Progress comes from the shared preference "DOWNLOAD_" plus the
								// item id, which doDownloadeBook seeds with "0"; a stored "37"
								// shows as "37%".
								String percent = MMISUtils.getSharedPreference(ctx, "DOWNLOAD_" + itemId);
								if (percent != null) {
									tv.setText(percent + "%");
									tv.setVisibility(View.VISIBLE);
								}
							}
						}
					} else {
						btn.setClickable(true);
						btn.setSelected(false);
						btn.setOnClickListener(new android.view.View.OnClickListener() {							
							@Override
							public void onClick(View vw) {
								Integer convValue = 0;
								MMISDialogHolderInterface dialogCaller = refDialogCaller == null ? null : refDialogCaller.get();
								Context refContext = refCtx == null ? null : refCtx.get();
								try {
									// A null or non-numeric size falls back to 0.
									convValue = Integer.valueOf(filesize);
								} catch (Exception ex) {
									convValue = 0;
								}
								// Asks for confirmation only when a dialog holder exists and the
								// size is above the limit; otherwise the download starts at once.
								if ((dialogCaller != null) && (convValue > MMISUtils.DOWNLOAD_LIMIT)) {
									String yes = "Yes";
									String no = "No";
									// The English labels are kept when the context is gone.
									if (refContext != null) {
										yes = refContext.getResources().getText(R.string.dialog_yes).toString();
										no = refContext.getResources().getText(R.string.dialog_no).toString();
									}
									dialogCaller.showConfirmDialog(R.string.confirm_download_overlimit, 
											yes, 
											new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int arg1) {
													doDownloadeBook(itemId, btn, tv);
													dialog.dismiss();
												}
											}, 
											no, 
											new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int arg1) {
													dialog.dismiss();
												}
											});
								} else {
									doDownloadeBook(itemId, btn, tv);
								}
							}
						});
					}
				}
			} else {
				// Without a database the button shows as disabled and selected, and it has no
				// listener.
				btn.setClickable(false);
				btn.setSelected(true);
			}
		}
	}

	/**
	 * Starts the download through the parent fragment, logs a download statistic, then sets the
	 * button to busy. It also seeds the progress to 0 in both the label and the shared preference,
	 * so a row bound again shows "0%" until progress is written.
	 */
	private void doDownloadeBook(String itemId, Button btn, TextView tv) {
		refParent.get().doInitiateEbookDownload(itemId);
		MMISUsageStatisticCaller usageStat = new MMISUsageStatisticCaller(refCtx.get(), MMISRetrievalUtils.USAGE_STAT_ACTION_DOWNLOAD, itemId);
		usageStat.execute();
		btn.setClickable(false);
		btn.setSelected(true);
		tv.setVisibility(View.VISIBLE);
		tv.setText("0%");
		Context ctx = refCtx == null ? null : refCtx.get();
		if (ctx != null) {
			MMISUtils.setSharedPreference(ctx, "DOWNLOAD_" + itemId, String.valueOf(0));
		}
	}
	
	/**
	 * Uses the same size check as the download button but with the view-over-limit message;
	 * confirming calls callMMISViewer, and declining only closes the dialog.
	 */
	private void callMMISViewerWithWarning(final String itemId, final String viewerType,
			final MMISViewerCallerInterface caller, String fileSize) {
		Integer convValue = 0;
		MMISDialogHolderInterface dialogCaller = refDialogCaller == null ? null : refDialogCaller.get();
		Context refContext = refCtx == null ? null : refCtx.get();
		try {
			convValue = Integer.valueOf(fileSize);
		} catch (Exception ex) {
			convValue = 0;
		}
		// Large items need confirmation before they are opened
		if ((dialogCaller != null) && (convValue > MMISUtils.DOWNLOAD_LIMIT)) {
			String yes = "Yes";
			String no = "No";
			if (refContext != null) {
				yes = refContext.getResources().getText(R.string.dialog_yes).toString();
				no = refContext.getResources().getText(R.string.dialog_no).toString();
			}
			dialogCaller.showConfirmDialog(R.string.confirm_view_overlimit, 
					yes, 
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							
							caller.callMMISViewer(itemId, viewerType);
							dialog.dismiss();
						}
					}, 
					no, 
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.dismiss();
						}
					});
		} else {
			// A small or unparsable size, or a missing dialog holder, opens the viewer directly.
			caller.callMMISViewer(itemId, viewerType);
		}
	}
}
