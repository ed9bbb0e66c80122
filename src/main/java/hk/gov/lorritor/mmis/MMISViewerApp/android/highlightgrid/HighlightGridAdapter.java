/*
 * Backs the topic grid: it holds the topic items and draws each cell. For normal topics it shows
 * the title split into a first character and the rest; for the "more topics" card it shows no text
 * and pads the thumbnail differently. Thumbnails come from the on-disk cache under "hg". When no
 * cached file exists, a placeholder is shown and one MMISThumbnailDownloader is started per URL,
 * tracked in downloadingUrl.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.highlightgrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hk.gov.lorritor.mmis.MMISViewerApp.android.R;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISRetrievalUtils;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISThumbnailDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

public class HighlightGridAdapter extends BaseAdapter
{
    /**
     * Held weakly. getView dereferences it without a check, so the context must still be alive
     * while the grid draws.
     */
    WeakReference<Context> refCtx;
    /**
     * URLs already handed to a thumbnail downloader, so redrawing a cell before its file arrives
     * does not start a second download.
     */
    Vector<String> downloadingUrl = new Vector<String>();
    Vector<HighlightGridItem> items;
    
    public HighlightGridAdapter(Context context)
    {
        refCtx = new WeakReference<Context>(context);
        items = new Vector<HighlightGridItem>();
    }
    
    /**
     * Duplicates, by the item's equals, are ignored, so re-adding a topic list does not repeat
     * cells.
     */
    public void addItem(HighlightGridItem item)
    {
        if ( !items.contains(item) )
            items.add(item);
    }
    
    public void clearItems()
    {
        items.clear();
    }
    
    @Override
    public int getCount()
    {
        return items.size();
    }
    
    @Override
    public Object getItem(int index)
    {
        return items.get(index);
    }
    
    @Override
    public long getItemId(int index)
    {
        // Topic ids must be numeric; a non-numeric id makes Long.valueOf throw.
        return Long.valueOf(items.get(index).getTopicId());
    }
    
    /**
     * Static and shared by every adapter instance. It records the layout's own bottom padding
     * whenever a fresh cell is inflated, before any padding is changed.
     */
    private static int DEF_IMG_BOTTOM_PADDING = 0;
    
    @Override
    public View getView(int position, View convertView, ViewGroup parentGroup)
    {
        LayoutInflater inflator = (LayoutInflater)refCtx.get()
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View rowView = convertView;
        if ( convertView == null )
        {
            rowView = inflator
              .inflate(R.layout.highlight_grid, parentGroup, false);
            
            ImageView iview = (ImageView)rowView.findViewById(R.id.hg_thumbnail);
            
            iview.bringToFront();
            
            iview.requestLayout();
            
            DEF_IMG_BOTTOM_PADDING = iview.getPaddingBottom();
        }
        
        TextView tview = (TextView)rowView.findViewById(R.id.hg_textDisplay);
        TextView tviewPre = (TextView)rowView.findViewById(R.id.hg_textDisplayPre);
        ImageView iview = (ImageView)rowView.findViewById(R.id.hg_thumbnail);
        ImageView catBackground = (ImageView)rowView.findViewById(R.id.hg_cat_background);
        HighlightGridItem item = items.get(position);
        // The "more topics" card gets a 5dp bottom padding, converted to pixels with rounding,
        // e.g. density 2.0 gives 10.5 and then 10 px.
        if ( item.isMoreTopicItem() )
        {
            // The card has no title; a recycled view may still hold a topic's.
            tview.setText("");
            tview.setHint(null);
            tviewPre.setText("");
            // 5dp bottom padding
            iview.setPadding(
              iview.getPaddingLeft(),
              iview.getPaddingTop(),
              iview.getPaddingRight(),
              (int)(5.0F * refCtx.get().getResources().getDisplayMetrics().density + 0.5f));
        }
        else
        {
            // Splits the title so its first character can be styled apart, e.g. "Health" gives "H"
            // and "ealth"; an empty title would throw.
            tview.setText(item.getTitle().substring(1));
            tviewPre.setText(item.getTitle().substring(0, 1));
            
            tview.setHint(item.getDescription());
            
            // Restores the recorded default, so a recycled cell that last showed the "more" card
            // loses its 5dp padding.
            iview.setPadding(
              iview.getPaddingLeft(),
              iview.getPaddingTop(),
              iview.getPaddingRight(),
              DEF_IMG_BOTTOM_PADDING);
        }
        setImage(iview, item.getThumbnailUrl());
        
        return rowView;
    }
    
    private void setImage(ImageView iview, String thumbnailUrl)
    {
        Context ctx = refCtx.get();
        
        if ( ctx != null && thumbnailUrl != null && thumbnailUrl.length() > 0 )
        {
            
            Bitmap bm = null;
            File thumb = MMISRetrievalUtils.getDownloadedThumbnail(
              ctx,
              "hg",
              thumbnailUrl);
            // Only a non-empty cached file is decoded; otherwise the placeholder is shown and a
            // download may start.
            if ( thumb.exists() && thumb.length() > 0 )
            {
                try (FileInputStream in = new FileInputStream(thumb))
                {
                    bm = BitmapFactory.decodeStream(in);
                    iview.setImageBitmap(bm);
                    
                    // Decoding failed, so the unreadable file is deleted and the placeholder is
                    // shown instead.
                    if ( bm == null )
                    {
                        thumb.delete();
                        iview.setImageResource(R.drawable.content_thumbnail2);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    iview.setImageResource(R.drawable.content_thumbnail2);
                }
            }
            else
            {
                iview.setImageResource(R.drawable.content_thumbnail2);
                
                if ( ctx != null && !downloadingUrl.contains(thumbnailUrl) )
                {
                    downloadingUrl.add(thumbnailUrl);
                    MMISThumbnailDownloader tDownloader = new MMISThumbnailDownloader(
                      ctx,
                      this,
                      thumbnailUrl,
                      "hg");
                    tDownloader.execute();
                }
            }
        }
    }
}
