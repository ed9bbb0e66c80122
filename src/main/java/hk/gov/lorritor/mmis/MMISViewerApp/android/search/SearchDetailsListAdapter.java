/*
 * Binds search results to list rows; each row shows a title, a description, a thumbnail, and
 * share, bookmark, download and open actions. Collaborators are held through weak references set
 * by the setters and re-read at each use. A missing collaborator turns its feature off, leaving a
 * button selected and unclickable or without a listener. Shelf and download status are read from
 * the database on every bind, so a redraw reflects changes made elsewhere. Clicks go to the viewer
 * caller, the ebook downloader or the share callback, with a confirmation dialog for content over
 * DOWNLOAD_LIMIT. setContext must be called before the first getView, which reads refCtx without a
 * null check.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.search;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISDialogHolderInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.R;
import hk.gov.lorritor.mmis.MMISViewerApp.android.db.MMISDBHelper;
import hk.gov.lorritor.mmis.MMISViewerApp.android.download.EbookDownloadStarterInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.highlightgrid.SearchItemDetail;
import hk.gov.lorritor.mmis.MMISViewerApp.android.usagestatistics.MMISUsageStatisticCaller;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISRetrievalUtils;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISThumbnailDownloader;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISUIUtils;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

public class SearchDetailsListAdapter extends BaseAdapter {
    /**
     * Rows are kept in insertion order; addItem keeps one copy of each item that compares equal.
     */
    Vector<SearchItemDetail> items = new Vector<SearchItemDetail>();
    /**
     * All collaborator references below are weak, so each use calls get() and skips its feature
     * when the result is null.
     */
    WeakReference<Context> refCtx;
    WeakReference<MMISShareLinkInterface> refShare;
    WeakReference<MMISDBHelper> refDb;
    WeakReference<MMISDialogHolderInterface> refDialogCaller;
    WeakReference<EbookDownloadStarterInterface> refEbookDownload;
    WeakReference<MMISViewerCallerInterface> refViewerCaller;
    /**
     * Thumbnail urls already handed to a downloader during this result set, so rebinding a row
     * never starts a second fetch for the same url.
     */
    Vector<String> downloadingUrl = new Vector<String>();

    public synchronized void setRefShare(MMISShareLinkInterface refShare) {
        this.refShare = new WeakReference<MMISShareLinkInterface>(refShare);
    }

    public synchronized void setRefDB(MMISDBHelper db) {
        this.refDb = new WeakReference<MMISDBHelper>(db);
    }

    public synchronized void setRefEbookDownloader(EbookDownloadStarterInterface ebookDL) {
        this.refEbookDownload = new WeakReference<EbookDownloadStarterInterface>(ebookDL);
    }

    public synchronized void setViewerCaller(MMISViewerCallerInterface caller) {
        this.refViewerCaller = new WeakReference<MMISViewerCallerInterface>(caller);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id string must parse as a long, e.g. "1024" gives 1024; a non-numeric id throws
        // NumberFormatException.
        return Long.valueOf(items.get(position).getItemId());
    }

    /**
     * Duplicates are detected with SearchItemDetail.equals through contains. The adapter does not
     * call notifyDataSetChanged here, so the list refreshes only when the caller does.
     */
    public synchronized void addItem(SearchItemDetail si) {
        if (!items.contains(si)) items.add(si);
    }

    public void setContext(Context ctx) {
        refCtx = new WeakReference<Context>(ctx);
    }

    /**
     * Emptying downloadingUrl as well lets thumbnails be requested again for the next result set,
     * including urls fetched before.
     */
    public void clear() {
        items.clear();
        downloadingUrl.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // A recycled row keeps its previous item's views, so each binder below first resets
        // visibility, image or listener before applying this item's state.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) refCtx.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.search_result_item, parent, false);
        }

        final SearchItemDetail dt = (SearchItemDetail) getItem(position);
        // The row is tagged by item id, e.g. id 42 gives "shelf_list_item_42", so it can be found
        // with findViewWithTag.
        rowView.setTag("shelf_list_item_" + dt.getItemId());

        ((TextView) rowView.findViewById(R.id.sr_text_title)).setText(dt.getTitle());

        // Builds the author and a newline, then "place : " and "publisher, " only when each is
        // non-empty, then the date. For example this gives "Author\nPlace : Publisher, " followed
        // by the date, or "Author\n" plus the date when both are empty.
        StringBuilder sb = new StringBuilder();
        sb.append(dt.getAuthor() + "\n");
        if (dt.getPublicationPlace() != null && !dt.getPublicationPlace().isEmpty())
            sb.append(dt.getPublicationPlace() + " : ");
        if (dt.getPublisher() != null && !dt.getPublisher().isEmpty())
            sb.append(dt.getPublisher() + ", ");
        sb.append(dt.getPublicationDate());

        ((TextView) rowView.findViewById(R.id.sr_text_desc)).setText(sb.toString());

        setImage((ImageView) rowView.findViewById(R.id.sr_thumb), dt.getThumbnailURL());
        setShare((Button) rowView.findViewById(R.id.sr_button_share), dt.getCoverpageURL());
        setBookmark((Button) rowView.findViewById(R.id.sr_btn_favorite), dt);

        MMISUIUtils.setItemInvertIcon((ImageView) rowView.findViewById(R.id.sr_item_type), dt.getItemType(), (TextView) rowView.findViewById(R.id.sr_item_type_text));
        setDownloadButton((Button) rowView.findViewById(R.id.sr_btn_download), dt, (Button) rowView.findViewById(R.id.sr_btn_favorite), (TextView) rowView.findViewById(R.id.sr_download_percent_txt));

        // The previous listener is cleared first so a recycled row never opens another item; the
        // row is clickable only while a viewer caller is set.
        MMISViewerCallerInterface mmisvci = refViewerCaller == null ? null : refViewerCaller.get();
        RelativeLayout rl_click = (RelativeLayout) rowView.findViewById(R.id.sr_rl_thumb_text);
        if (rl_click != null)
            rl_click.setOnClickListener(null);
        if (mmisvci != null && rl_click != null) {
            final MMISViewerCallerInterface caller = mmisvci;
            rl_click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String itemId = dt.getItemId();
                    String itemType = dt.getItemType();
                    final String viewerType = dt.getViewerType();

                    // av items always open online; ebooks open offline when the database records
                    // them as downloaded; every other type opens online. Each online open logs a
                    // usage statistic first, and offline opens log none.
                    if ("av".equals(viewerType)) {
                        callUsageStat(viewerType, itemId);
                        callMMISViewerWithWarning(itemId, viewerType, caller, dt.getFileSize());

                    } else {
                        if ("ebook".equals(itemType)) {
                            Context ctx = refCtx == null ? null : refCtx.get();
                            MMISDBHelper db = refDb == null ? null : refDb.get();

                            // Open a downloaded ebook offline, otherwise view it online
                            if (ctx != null && db != null) MMISUtils.updateDownloadStatus(ctx, db, itemId);
                            // This is checked after the status refresh above, so a just-finished
                            // download counts; with no database the ebook falls back to online
                            // viewing.
                            if (db != null && db.itemDownloaded(dt.getItemId())) {
                                caller.callOfflineEbookViewer(itemId);
                            } else {
                                callUsageStat(viewerType, itemId);
                                callMMISViewerWithWarning(itemId, viewerType, caller, dt.getFileSize());
                            }
                        } else {
                            callUsageStat(viewerType, itemId);
                            callMMISViewerWithWarning(itemId, viewerType, caller, dt.getFileSize());
                        }
                    }
                }
            });
        }
        return rowView;
    }

    /**
     * Opens the viewer directly unless a dialog holder is present and the parsed size exceeds
     * DOWNLOAD_LIMIT, in which case the user must confirm first. A null or non-numeric fileSize
     * parses to 0 and never warns, and a size equal to the limit opens without asking.
     */
    private void callMMISViewerWithWarning(final String itemId, final String viewerType, final MMISViewerCallerInterface caller, String fileSize) {
        final MMISDialogHolderInterface dialogCaller = refDialogCaller == null ? null: refDialogCaller.get();
        final Context refContext = refCtx == null ? null : refCtx.get();
        Integer convValue = 0;
        try{
            convValue = Integer.valueOf(fileSize);
        } catch (Exception e) {
        }

        // Ask for confirmation before opening content larger than the download limit
        if (dialogCaller != null && convValue > MMISUtils.DOWNLOAD_LIMIT) {
            // These literal labels are used only when the context is gone and the string resources
            // cannot be read.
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

                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button opens the viewer; the negative one just
                            // dismisses.
                            caller.callMMISViewer(itemId, viewerType);
                            dialog.dismiss();
                        }
                    },
                    no,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

        } else {
            caller.callMMISViewer(itemId, viewerType);
        }
    }

    /**
     * Stores the caller's weak reference as given; until it is set, oversize confirmations are
     * skipped and content opens directly.
     */
    public void setRefDialogCaller(WeakReference<MMISDialogHolderInterface> refDialogCaller) {
        Log.d("mmisdev","refdialog set");
        this.refDialogCaller = refDialogCaller;
    }

    /**
     * Logs a view-online action for viewerType "ebook" and a play action for any other type, e.g.
     * "av". The task starts at once and its result is not awaited.
     */
    private void callUsageStat (String viewerType, String itemId) {
        MMISUsageStatisticCaller usageStat = new MMISUsageStatisticCaller(
                refCtx.get(),
                "ebook".equals(viewerType) ?
                        MMISRetrievalUtils.USAGE_STAT_ACTION_VIEW_ONLINE :
                        MMISRetrievalUtils.USAGE_STAT_ACTION_PLAY,
                itemId);
        usageStat.execute();
    }

    /**
     * The button starts hidden and is shown only for ebook items. With a database it shows one of
     * three states: downloading (selected, unclickable, last saved percent shown), not downloaded
     * (clickable), or downloaded (selected, unclickable). Without a database it shows selected and
     * unclickable, with no listener.
     */
    private void setDownloadButton(Button btn, final SearchItemDetail dt, Button bookmarkBtn, TextView percentTxt) {
        btn.setVisibility(View.INVISIBLE);
        percentTxt.setVisibility(View.GONE);
        final String itemId = dt.getItemId();
        String itemType = dt.getItemType();

        final MMISDBHelper db = refDb == null ? null : refDb.get();
        if ("ebook".equals(itemType)) {

            btn.setVisibility(View.VISIBLE);
            if (db != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vw) {
                        final MMISDialogHolderInterface dialogCaller = refDialogCaller == null ? null: refDialogCaller.get();
                        final Context refContext = refCtx == null ? null : refCtx.get();
                        Integer convValue = 0;
                        try{
                            convValue = Integer.valueOf(dt.getFileSize());
                        } catch (Exception e) {
                        }

                        // Uses the same oversize rule as callMMISViewerWithWarning: unparsable
                        // sizes count as 0 and no dialog holder means no prompt, but here the
                        // message asks about downloading.
                        if (dialogCaller != null && convValue > MMISUtils.DOWNLOAD_LIMIT) {
                            String yes = "Yes";
                            String no = "No";
                            if (refContext != null) {
                                yes = refContext.getResources().getText(R.string.dialog_yes).toString();
                                no = refContext.getResources().getText(R.string.dialog_no).toString();
                            }

                            dialogCaller.showConfirmDialog(R.string.confirm_download_overlimit,
                                    yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override

                                        public void onClick(DialogInterface dialog, int which) {
                                            doDownloadeBook(dt, itemId, db, btn, bookmarkBtn, percentTxt);
                                            dialog.dismiss();
                                        }
                                    },
                                    no,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                        } else {
                            doDownloadeBook(dt, itemId, db, btn, bookmarkBtn, percentTxt);
                        }
                    }

                });
                // These setClickable calls must follow setOnClickListener, which makes the button
                // clickable again; in the other order a downloading or downloaded item could start
                // another download.
                if (db.itemDownloading(itemId)) {
                    btn.setClickable(false);
                    btn.setSelected(true);

                    // Show the last saved download progress
                    Context context = refCtx == null ? null : refCtx.get();
                    if (context != null) {
                        // Progress is stored under "DOWNLOAD_" plus the item id as a bare number,
                        // e.g. "37" under "DOWNLOAD_42", and is shown as "37%"; a missing entry
                        // leaves the text hidden.
                        String percent = MMISUtils.getSharedPreference(context, "DOWNLOAD_" + itemId);
                        if (percent != null) {
                            percentTxt.setText(percent + "%");
                            percentTxt.setVisibility(View.VISIBLE);
                        }
                    }

                } else if (!db.itemDownloaded(itemId)) {
                    btn.setClickable(true);
                    btn.setSelected(false);
                } else {
                    btn.setClickable(false);
                    btn.setSelected(true);
                }
            } else {
                btn.setClickable(false);
                btn.setSelected(true);
            }
        }
    }

    /**
     * Marks the item as downloading: an existing shelf row gets status "D", otherwise a full shelf
     * row is created with "D" and the current date, so downloading also bookmarks the item. It
     * then logs both a download and a bookmark statistic and asks the downloader to fetch the book
     * when one is registered. The row switches to its downloading look at once, with 0% both shown
     * and stored so a rebind displays the same.
     */
    private void doDownloadeBook(final SearchItemDetail dt, final String itemId, final MMISDBHelper db, Button btn, Button bookmarkBtn, TextView percentTxt) {
        EbookDownloadStarterInterface ebookDL = refEbookDownload == null ? null : refEbookDownload.get();


        if (db.itemShelved(itemId)) {
            db.updateDownloadStatus(itemId, "D");
        } else {
            db.createShelfItem(
                    dt.getAuthor(),
                    dt.getCoverpageURL(),
                    dt.getTitle(),
                    dt.getViewerType(),
                    dt.getPublicationPlace(),
                    dt.getDescription(),
                    dt.getItemType(),
                    dt.getItemId(),
                    dt.getPublicationDate(),
                    dt.getThumbnailURL(),
                    dt.getPublisher(),
                    "D",
                    dt.getFileSize(),
                    MMISUtils.getCurrentDate());
        }

        MMISUsageStatisticCaller usageStat = new MMISUsageStatisticCaller(
                refCtx.get(),
                MMISRetrievalUtils.USAGE_STAT_ACTION_DOWNLOAD,
                itemId);
        usageStat.execute();

        MMISUsageStatisticCaller usageStat2 = new MMISUsageStatisticCaller(
                refCtx.get(),
                MMISRetrievalUtils.USAGE_STAT_ACTION_BOOKMARK,
                itemId);
        usageStat2.execute();

        if (ebookDL != null) ebookDL.downloadEbook(itemId);
        btn.setClickable(false);
        btn.setSelected(true);
        percentTxt.setVisibility(View.VISIBLE);
        percentTxt.setText("0%");
        // The item is now on the shelf, so the bookmark button gets the same locked look that
        // setBookmark gives shelved items.
        bookmarkBtn.setClickable(false);
        bookmarkBtn.setSelected(true);

        Context context = refCtx == null ? null : refCtx.get();
        if (context != null) {
            MMISUtils.setSharedPreference(context, "DOWNLOAD_" + itemId, String.valueOf(0));
        }


    }

    /**
     * Shelved items show a selected, unclickable button. Otherwise a click creates the shelf row
     * with status "N", unlike the "D" used when downloading, logs a bookmark statistic and locks
     * the clicked button. Without a database the button just shows locked.
     */
    private void setBookmark(Button btn, final SearchItemDetail item) {
        final MMISDBHelper db = refDb == null ? null : refDb.get();
        if (db != null) {

            if (db.itemShelved(item.getItemId())) {
                btn.setSelected(true);
                btn.setClickable(false);
            } else {
                btn.setSelected(false);
                btn.setClickable(true);

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {

                        db.createShelfItem(
                                item.getAuthor(),
                                item.getCoverpageURL(),
                                item.getTitle(),
                                item.getViewerType(),
                                item.getPublicationPlace(),
                                item.getDescription(),
                                item.getItemType(),
                                item.getItemId(),
                                item.getPublicationDate(),
                                item.getThumbnailURL(),
                                item.getPublisher(),
                                "N",
                                item.getFileSize(),
                                MMISUtils.getCurrentDate()
                        );

                        MMISUsageStatisticCaller usageStat = new MMISUsageStatisticCaller(
                                refCtx.get(),
                                MMISRetrievalUtils.USAGE_STAT_ACTION_BOOKMARK,
                                item.getItemId());
                        usageStat.execute();

                        button.setSelected(true);
                        button.setClickable(false);
                    }
                });
            }
        } else {
            btn.setSelected(true);
            btn.setClickable(false);
        }
    }

    private void setShare(Button btn, final String coverpageURL) {
        // The listener is cleared first so a recycled row never shares the previous item's link;
        // the shared text is PORTAL_BASE_URL with coverpageURL appended unchanged.
        btn.setOnClickListener(null);
        final MMISShareLinkInterface share = refShare == null ? null : refShare.get();
        if (share != null)
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    share.doShareLink(MMISRetrievalUtils.PORTAL_BASE_URL + coverpageURL);
                }
            });
    }

    /**
     * Shows the placeholder first so a recycled row never keeps another item's picture. A cached
     * thumbnail under "search" is decoded when the file is non-empty, and a read failure restores
     * the placeholder. A missing or empty file keeps the placeholder and asks a downloader for the
     * url, at most once per url until clear().
     */
    private void setImage(ImageView iv, String url) {
        Context ctx = refCtx.get();
        iv.setImageResource(R.drawable.content_thumbnail2);

        if (ctx != null && url != null && url.length() > 0) {
            File thumb = MMISRetrievalUtils.getDownloadedThumbnail(ctx, "search", url);
            if (thumb.exists() && thumb.length() > 0) {
                try (FileInputStream in = new FileInputStream(thumb)) {
                    Bitmap bm = BitmapFactory.decodeStream(in);
                    iv.setImageBitmap(bm);
                } catch (IOException e) {
                    e.printStackTrace();
                    iv.setImageResource(R.drawable.content_thumbnail2);
                }

            } else {
                // Fetch the missing thumbnail once per url
                iv.setImageResource(R.drawable.content_thumbnail2);
                // The url is recorded before execute and stays until clear(), so rebinding during
                // or after the fetch, even a failed one, starts no further download.
                if (ctx != null &&  !downloadingUrl.contains(url)) {
                    downloadingUrl.add(url);
                    MMISThumbnailDownloader downloader = new MMISThumbnailDownloader(ctx, this, url, "search");
                    downloader.execute();
                }
            }
        }
    }
}
