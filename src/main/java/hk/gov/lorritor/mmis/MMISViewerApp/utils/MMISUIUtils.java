/*
 * Maps an item type string to an icon and a label through three tables in the same order as
 * ITEM_TYPES. The shelf and the search rows use different icon tables but share one label table.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hk.gov.lorritor.mmis.MMISViewerApp.android.R;

import java.util.Arrays;

/**
 * Shows an item type as its icon and label: the plain icons on the shelf, the inverted ones in
 * search rows. An unknown type shows neither.
 */
public class MMISUIUtils {
	/**
	 * Matched exactly and case-sensitively; position i selects entry i of each table below.
	 * Example: "cd" is at 2, giving ic_cd or ic_inv_cd and the label ic_text_cd.
	 */
	private static final String[] ITEM_TYPES = { "archivalimage", "bluray", "cd", "digitalaudio",
			"digitalvideo", "ebook", "eresource", "image", "map", "newspaper", "tape", "turntable" };
	private static final int[] ICONS = { R.drawable.ic_archivalimage, R.drawable.ic_bluray, R.drawable.ic_cd,
			R.drawable.ic_digitalaudio, R.drawable.ic_digitalvideo, R.drawable.ic_ebook, R.drawable.ic_eresource,
			R.drawable.ic_image, R.drawable.ic_map, R.drawable.ic_newspaper, R.drawable.ic_tape,
			R.drawable.ic_turntable };
	private static final int[] INVERT_ICONS = { R.drawable.ic_inv_archivalimage, R.drawable.ic_inv_bluray,
			R.drawable.ic_inv_cd, R.drawable.ic_inv_digitalaudio, R.drawable.ic_inv_digitalvideo,
			R.drawable.ic_inv_ebook, R.drawable.ic_inv_eresource, R.drawable.ic_inv_image, R.drawable.ic_inv_map,
			R.drawable.ic_inv_newspaper, R.drawable.ic_inv_tape, R.drawable.ic_inv_turntable };
	/**
	 * Some labels use shorter names than their types: "digitalaudio" at 3 gets ic_text_audio.
	 */
	private static final int[] LABELS = { R.string.ic_text_archivalimage, R.string.ic_text_bluray,
			R.string.ic_text_cd, R.string.ic_text_audio, R.string.ic_text_video, R.string.ic_text_ebook,
			R.string.ic_text_eresource, R.string.ic_text_image, R.string.ic_text_map, R.string.ic_text_newspaper,
			R.string.ic_text_tape, R.string.ic_text_turntable };

	public static void setItemIcon(ImageView iv, String itemType, TextView tv) {
		setIcon(iv, itemType, tv, ICONS);
	}

	public static void setItemInvertIcon(ImageView iv, String itemType, TextView tv) {
		setIcon(iv, itemType, tv, INVERT_ICONS);
	}

	private static void setIcon(ImageView iv, String itemType, TextView tv, int[] icons) {
		// A null or unlisted type gives -1.
		int i = Arrays.asList(ITEM_TYPES).indexOf(itemType);
		if (i < 0) {
			// INVISIBLE rather than GONE, so the row keeps its layout, and the cleared label
			// leaves no stale text in a reused row.
			iv.setVisibility(View.INVISIBLE);
			tv.setText("");
		} else {
			iv.setVisibility(View.VISIBLE);
			iv.setImageResource(icons[i]);
			tv.setText(LABELS[i]);
		}
	}
}
