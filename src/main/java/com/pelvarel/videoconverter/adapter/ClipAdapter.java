/*
 * Backs a grid or list of clip thumbnails that can be reordered by drag and drop. Each row shows
 * the clip image, its zero-based index and its duration, sized by the width and height given at
 * construction. Rows are built once per position and cached, and notifyDataSetChanged empties the
 * cache so every row is rebuilt. moveClip reorders the shared list in place, tells the listener,
 * and marks the dropped row to be hidden on its next build unless a drag is in progress.
 * Delete-button taps, and notifyItemTap for the first row when a listener exists, go to
 * itemClickListener if set, otherwise to onClipTapped.
 */
package com.pelvarel.videoconverter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvarel.videoconverter.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.MediaClipTrim;

/**
 * Handles clip drag/drop movement logic
 */
public class ClipAdapter extends BaseAdapter {

	// data items
	public List<MediaClipTrim> clips;

	/**
	 * One instance of each is set on every row's views, so all rows share the same sizes.
	 */
	private RelativeLayout.LayoutParams clipParams;
	private RelativeLayout.LayoutParams videoParams;
	private FrameLayout.LayoutParams subscribeParams;

	private Context context;
	ClipActionListener listener;

	/**
	 * Target index of the last move; getView hides the row at this position once.
	 */
	private int dropPosition;
	private int selectedPosition;
	int clickedPosition;
	public boolean hidePlacedItem;

	private boolean highlightEnabled;
	private boolean showDelete;
	/**
	 * -1 keeps the marker background from the layout.
	 */
	private int selectedMarkerRes;

	/**
	 * Keyed by position. convertView is never reused, so each position keeps its own view until
	 * the next data change clears the cache.
	 */
	private Map<Integer, View> viewCache;

	/**
	 * Rows are width x height. The list is kept by reference: callers change it and then call
	 * notifyDataSetChanged. The delete button and the highlight stay off.
	 */
	public ClipAdapter(Context context, List<MediaClipTrim> clips, int width, int height) {
		this.context = context;
		this.clips = clips;
		this.viewCache = new HashMap<>();
		this.subscribeParams = new FrameLayout.LayoutParams(width, height);
		this.clipParams = new RelativeLayout.LayoutParams(width, height);
		this.videoParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		this.videoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.selectedMarkerRes = -1;
	}

	@Override
	public Object getItem(int pos) {
		return getClip(pos);
	}

	@Override
	public void notifyDataSetChanged() {
		// delete
		if (viewCache != null) {
			viewCache.clear();
		}

		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return clips == null ? 0 : clips.size();
	}

	public MediaClipTrim getClip(int pos) {
		// Returns null when the list is null or empty, or when pos is negative or past the end.
		return clips != null && pos >= 0 && clips.size() > 0 && clips.size() > pos ? clips.get(pos) : null;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	private class ViewHolder {
		RelativeLayout subscribeLayout;
		ImageView clipImage;
		ImageView selectMarker;
		TextView indexText;
		ImageView deleteButton;
		TextView durationText;
		RelativeLayout videoLayout;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		View v = null;

		// A cache hit returns the old view as is, so state changes only show after
		// notifyDataSetChanged.
		if (!viewCache.containsKey(pos)) {
			ViewHolder holder = new ViewHolder();
			v = LayoutInflater.from(context).inflate(R.layout.sort_clip_item, null);

			holder.subscribeLayout = (RelativeLayout) v.findViewById(R.id.rl_subscribe);
			holder.clipImage = (ImageView) v.findViewById(R.id.clip_src);
			holder.selectMarker = (ImageView) v.findViewById(R.id.clip_select_marker);
			holder.indexText = (TextView) v.findViewById(R.id.clip_index);
			holder.deleteButton = (ImageView) v.findViewById(R.id.clip_del);
			holder.durationText = (TextView) v.findViewById(R.id.clip_durations);
			holder.videoLayout = (RelativeLayout) v.findViewById(R.id.clip_ln_video);

			holder.subscribeLayout.setLayoutParams(subscribeParams);
			holder.clipImage.setLayoutParams(clipParams);
			holder.selectMarker.setLayoutParams(clipParams);
			holder.videoLayout.setLayoutParams(videoParams);

			if (selectedMarkerRes != -1) {
				holder.selectMarker.setBackgroundResource(selectedMarkerRes);
			}

			if (showDelete) {
				holder.deleteButton.setVisibility(View.VISIBLE);
			} else {
				holder.deleteButton.setVisibility(View.GONE);
			}

			if (highlightEnabled && selectedPosition == pos) {
				holder.selectMarker.setSelected(true);
			} else {
				holder.selectMarker.setSelected(false);
			}

			MediaClipTrim clip = getClip(pos);

			try {
				holder.videoLayout.setVisibility(View.VISIBLE);
				// Only a NumberFormatException falls back to "00:00".
				holder.durationText.setText(SystemUtility.getTimeMinSecFormt(clip.duration));
			} catch (NumberFormatException e) {
				holder.durationText.setText("00:00");
				e.printStackTrace();
			}

			if (clip.bitmap != null) {
				holder.clipImage.setImageBitmap(clip.bitmap);
			}

			holder.indexText.setText(pos + "");
			// The tag carries the position to deleteClickListener; it stays correct because the
			// cache is cleared after each data change.
			holder.deleteButton.setTag(pos);
			holder.deleteButton.setOnClickListener(deleteClickListener);

			// check if need to hide new drop position
			if (hidePlacedItem && pos == dropPosition && !dragging) {
				v.setVisibility(View.INVISIBLE);
				// Reset so only the first build after a move hides the dropped row.
				hidePlacedItem = false;
			}

			viewCache.put(pos, v);
		} else {
			v = viewCache.get(pos);
		}

		// return view
		return v;
	}

	public interface ClipActionListener {
		void onClipTapped(int pos);

		void onClipMoved(ClipAdapter clipAdapter, int fromIndex, int toIndex);
	}

	public void notifyItemTap(int pos) {
		// Acts only for position 0 and only when listener is set, even if itemClickListener
		// handles the tap.
		if (pos == 0 && listener != null) {
			if (itemClickListener != null) {
				clickedPosition = pos;
				itemClickListener.onClick(null);
			} else if (listener != null) {
				listener.onClipTapped(pos);
			}
		}
	}


	View.OnClickListener itemClickListener;


	// --drag and drop--
	public void moveClip(int fromPos, int toPos) {
		this.dropPosition = toPos;
		MediaClipTrim sourceClip = getClip(fromPos);

		// # Move logic -> move the items down
		if (toPos == -1 || fromPos < toPos) {
			clips.add(toPos + 1, sourceClip);
			if (fromPos > -1 && fromPos < clips.size()) {
				clips.remove(fromPos);
			}
		} else {
			// Example moving up, moveClip(3,1) on [A,B,C,D]: insert at 1 gives [A,D,B,C,D]. The
			// original D has shifted one place, so index 4 is removed, giving [A,D,B,C].
			clips.add(toPos, sourceClip);
			if (fromPos > -1 && fromPos < clips.size()) {
				clips.remove(fromPos + 1);
			}
		}

		hidePlacedItem = true;
		if (listener != null) {
			listener.onClipMoved(this, fromPos, toPos);
		}

		// Clears the view cache so every row, including the hidden drop target, is rebuilt.
		notifyDataSetChanged();
	}

	private boolean dragging;

	/**
	 * While true, getView skips hiding the dropped row and hidePlacedItem stays set for a later
	 * build.
	 */
	public void setDragging(boolean dragging) {
		this.dragging = dragging;
	}

	// --delete item--
	// forwards taps on the delete button, except for the first clip
	private View.OnClickListener deleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			int pos = (Integer) v.getTag();
			// Taps on the first clip's delete button are ignored.
			if (pos != 0) {
				if (itemClickListener != null) {
					clickedPosition = pos;
					itemClickListener.onClick(v);
				} else if (listener != null) {
					listener.onClipTapped(pos);
				}
			}
		}
	};

}
