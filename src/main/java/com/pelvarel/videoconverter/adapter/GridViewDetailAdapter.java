/*
 * Feeds a sticky-header grid with ImageDetailInfo clips taken from an EditorItem, sorted in the
 * chosen order and grouped under date headers. The constructor and setItems both sort the list in
 * place, then assignHeaderIds numbers each distinct date, and getHeaderId passes those numbers to
 * the grid. getHeaderView turns each date into "today", "yesterday" or the raw date text. getView
 * shows the thumbnail, duration, width x height and selection overlay, and adds a file-size line
 * only in "compress" mode. The list is shared by reference with the EditorItem, so the sort order
 * and header ids also show through editorItem.clips.
 */
package com.pelvarel.videoconverter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.cache.ThumbnailLoader;
import com.pelvarel.videoconverter.tool.EditorItem;
import com.pelvarel.videoconverter.tool.ImageDetailComparator;
import com.pelvarel.videoconverter.tool.ImageDetailInfo;
import com.pelvarel.videoconverter.tool.ImageSortBySizeComparator;
import com.pelvarel.videoconverter.tool.Logger;
import com.pelvarel.videoconverter.util.DateUtil;
import com.pelvarel.videoconverter.util.FileUtil;
import com.pelvarel.videoconverter.view.RobotoMediumTextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.stagex.danmaku.helper.SystemUtility;

public class GridViewDetailAdapter extends BaseAdapter implements
		StickyGridHeadersSimpleAdapter {
	private final String TAG = "GridViewDetailAdapter";
	private List<ImageDetailInfo> items;
	private LayoutInflater inflater;
	/**
	 * Only the value "compress" changes behaviour; null or any other string takes the plain branch
	 * in getView.
	 */
	private String mode;

	private final Context context;
	public ThumbnailLoader cacheManager;

	
	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	public GridViewDetailAdapter(Context context, EditorItem editorItem,
			String mode, int sort) {
		this.context = context;
		cacheManager = ThumbnailLoader.getInstance(this.context);
		this.inflater = LayoutInflater.from(context);
		// The adapter keeps the EditorItem's own list, so the in-place sort below also reorders
		// editorItem.clips.
		items = editorItem.clips;
		this.mode = mode;
		this.sortType = sort;
		try {
			// Asks java.util.Arrays to use its legacy merge sort instead of TimSort, which can
			// throw IllegalArgumentException when a comparator breaks its contract; the property
			// is set for the whole process. Any exception is printed, and the list keeps whatever
			// order it had.
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
			// Sort 0 uses ImageDetailComparator, 1 uses ImageSortBySizeComparator, and any other
			// value leaves the list unsorted.
			if (sortType == 0)
				Collections.sort(items, new ImageDetailComparator());
			else if (sortType == 1)
				Collections.sort(items, new ImageSortBySizeComparator());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Header ids are assigned after sorting because they depend on list order.
		assignHeaderIds(items);
	}

	/**
	 * Walks the list in order and gives each new date string the next id, starting at 1, reusing
	 * the id for repeats: dates A, A, B, A become 1, 1, 2, 1. A null date is a valid HashMap key,
	 * so all null dates share one id.
	 */
	private void assignHeaderIds(List<ImageDetailInfo> items) {
		if (items != null) {
			Map<String, Integer> headerToIdMap = new HashMap<String, Integer>();
			int id = 1;
			for (ListIterator<ImageDetailInfo> iterator = items.listIterator(); iterator
					.hasNext();) {
				ImageDetailInfo item = iterator.next();
				// ids already assigned
				if (item.headerId > 0) {
					// Stops at the first item that already has an id, so a list numbered once is
					// not renumbered, even after setItems re-sorts it.
					break;
				}
				String header = item.date;
				if (!headerToIdMap.containsKey(header)) {
					item.headerId = id;
					headerToIdMap.put(header, id);
					id++;
				} else {
					item.headerId = headerToIdMap.get(header);
				}
			}
		}
	}

	private int sortStyle = 0;

	public List<ImageDetailInfo> getItems() {
		return items;
	}

	/**
	 * Runs the same sort-then-number steps as the constructor, then calls notifyDataSetChanged so
	 * the grid redraws.
	 */
	public void setItems(List<ImageDetailInfo> items, int sort) {
		this.items = items;
		this.sortType = sort;
		try {
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
			if (sortType == 0)
				Collections.sort(this.items, new ImageDetailComparator());
			else if (sortType == 1)
				Collections.sort(this.items, new ImageSortBySizeComparator());
		} catch (Exception e) {
			e.printStackTrace();
		}
		assignHeaderIds(this.items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public ImageDetailInfo getItemAt(int position) {
		// Only a null list is guarded; an out-of-range position throws from List.get.
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		// Reinflates whenever the recycled view's tag is not an ItemHolder, so a view carrying
		// another tag is never cast to ItemHolder.
		if (convertView == null || !(convertView.getTag() instanceof ItemHolder)) {
			convertView = inflater.inflate(
							R.layout.editorchoose_activity_detail_item, null);
			holder = new ItemHolder();
			holder.thumbImage = (ImageView) convertView
					.findViewById(R.id.itemImage);
			holder.durationText = (TextView) convertView
					.findViewById(R.id.clip_duration);
            holder.definitionText = (TextView) convertView
					.findViewById(R.id.clip_definition);
            holder.sizeLayout = (RelativeLayout) convertView
                    .findViewById(R.id.layout_item_file_size);
            holder.sizeText = (TextView) convertView
                    .findViewById(R.id.item_file_size);
			holder.selectButton = (Button) convertView
					.findViewById(R.id.itemSelect);
			holder.selectedFlag = (ImageView) convertView
					.findViewById(R.id.editorchoose_clip_details_selected_flag);
			holder.selectedBg = (ImageView) convertView
					.findViewById(R.id.editorchoose_clip_details_selected_bg);
			holder.selectButton.setBackgroundResource(R.drawable.marker_selector);
			
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		ImageDetailInfo imageDetailInfo = items.get(position);
		if(imageDetailInfo != null) { 
			Logger.info(TAG, "time_modified===>" + imageDetailInfo.timeModified);
			// A positive duration shows the duration line; otherwise the duration and size lines
			// are hidden and only the thumbnail shows, loaded the same way as here.
			if(imageDetailInfo.duration > 0) {
				cacheManager.displayThumbnail(imageDetailInfo.path, holder.thumbImage, "hsview", true);
				holder.durationText.setVisibility(View.VISIBLE);
				if (mode != null && mode.equals("compress")) {
					try { 
						holder.sizeLayout.setVisibility(View.VISIBLE);
						String strSize = FileUtil.formatFileSize(
								FileUtil.getFileSize(imageDetailInfo.path), 1024 * 1024 * 1024);
						holder.sizeText.setText(strSize);
							
						holder.durationText.setVisibility(View.VISIBLE);
						holder.durationText.setText(SystemUtility.getTimeMinSecNoMilliFormt(Integer.valueOf(""+imageDetailInfo.duration)));
					} catch (NumberFormatException e) { 
						// In compress mode a parse failure shows "0M"; the other branch shows
						// "00:00".
						holder.durationText.setText("0M");
						e.printStackTrace();
					} 
				} else {
					try { 
						holder.sizeLayout.setVisibility(View.GONE);
							
						holder.durationText.setVisibility(View.VISIBLE);
						holder.durationText.setText(SystemUtility.getTimeMinSecNoMilliFormt(Integer.valueOf(""+imageDetailInfo.duration)));
					} catch (NumberFormatException e) {  
						holder.durationText.setText("00:00");
						e.printStackTrace();
					}
				}
			} else {
				cacheManager.displayThumbnail(imageDetailInfo.path, holder.thumbImage, "hsview", true);
				holder.durationText.setVisibility(View.GONE);
				holder.sizeLayout.setVisibility(View.GONE);
			}
			holder.selectButton.setText("");
			// The select button stays invisible in both cases and only its selected state differs;
			// the flag and background overlays show only when selectedCount is non-zero.
			if(imageDetailInfo.selectedCount == 0) { 
				holder.selectButton.setVisibility(View.INVISIBLE);
				holder.selectButton.setSelected(false);   
				holder.selectedFlag.setVisibility(View.INVISIBLE);
				holder.selectedBg.setVisibility(View.INVISIBLE);
			} else { 
				holder.selectButton.setVisibility(View.INVISIBLE);
				holder.selectButton.setSelected(true);
				holder.selectedFlag.setVisibility(View.VISIBLE);
				holder.selectedBg.setVisibility(View.VISIBLE);
			} 
			// Width and height are strings, and the short-circuit && runs the null checks before
			// parseInt; "1280" and "720" show as "1280x720".
			if (imageDetailInfo.height != null && imageDetailInfo.width != null 
					&& Integer.parseInt(imageDetailInfo.height) > 0 && Integer.parseInt(imageDetailInfo.width) > 0) {
				holder.definitionText.setText(imageDetailInfo.width + "x" + imageDetailInfo.height);
				holder.definitionText.setVisibility(View.VISIBLE);
			} else {
				holder.definitionText.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * Declared after the constructor, but the field initializer runs before any constructor body,
	 * so the constructor's assignment wins.
	 */
	private int sortType = 0;

	private void clearCacheInternal() {
		Logger.debug("cleanCacheTest", "GridViewDetailAdapter (EditorChoose 第二个选择页面)  clean");
		if (cacheManager != null) {
			cacheManager.clearCache();
		}
	}

	public void clearCache() {
		clearCacheInternal();
	}

	@Override
	public long getHeaderId(int position) {
		// Returns the id set by assignHeaderIds, so items with equal dates share a header id.
		return items.get(position).headerId;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderHolder holder;
		if (convertView == null
				|| !(convertView.getTag() instanceof HeaderHolder)) {
			holder = new HeaderHolder();
			convertView = inflater.inflate(
					R.layout.editorchoose_activity_detail_header, parent, false);
			holder.titleText = (RobotoMediumTextView) convertView
					.findViewById(R.id.header);
			convertView.setTag(holder);
		} else {
			holder = (HeaderHolder) convertView.getTag();
		}

		// Both dates use the yyyy-MM-dd pattern, and a null item date is passed as "".
		String today = DateUtil
				.getCurrentDate("yyyy-MM-dd");

		long modifiedDays = DateUtil.getDaysBetween(
				items.get(position).date != null ? items
						.get(position).date : "",
				today, "yyyy-MM-dd");

		// A difference of 0 days shows the "today" string, 1 shows "yesterday", and any other
		// value shows the stored date text.
		if (modifiedDays == 0) {
			holder.titleText.setText(R.string.today);
		} else if (modifiedDays == 1) {
			holder.titleText.setText(R.string.yesterday);
		} else {
			holder.titleText
					.setText(items.get(position).date);
		}

		return convertView;
	}

	/**
	 * Holds the header's title view so a recycled header skips findViewById.
	 */
	public static class HeaderHolder {
		public RobotoMediumTextView titleText;
	}

	/**
	 * Caches the cell's child views; it is told apart from HeaderHolder by the instanceof check in
	 * getView.
	 */
	static class ItemHolder {
		public ImageView thumbImage;
		public TextView durationText;
        public TextView definitionText;
		public TextView sizeText;

		private Button selectButton;
		private ImageView selectedFlag;
		private ImageView selectedBg;
		public RelativeLayout sizeLayout;
	}
}
