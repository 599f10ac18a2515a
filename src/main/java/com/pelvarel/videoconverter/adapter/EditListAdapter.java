/*
 * Shows a list of EditorItem entries, each with a name, a thumbnail or fixed icon, a clip-count or
 * path line, and an optional size. setItems sorts the given list in place with EditItemComparator
 * before asking the view to redraw, so callers see their own list reordered. Thumbnails load
 * through the ThumbnailLoader obtained from getInstance, and clearCache forwards to that loader's
 * clearCache.
 */
package com.pelvarel.videoconverter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.cache.ThumbnailLoader;
import com.pelvarel.videoconverter.tool.EditItemComparator;
import com.pelvarel.videoconverter.tool.EditorItem;
import com.pelvarel.videoconverter.tool.Logger;
import com.pelvarel.videoconverter.util.FileUtil;
import com.pelvarel.videoconverter.view.CustomImageView;

import java.util.Collections;
import java.util.List;

public class EditListAdapter extends BaseAdapter {

    @SuppressWarnings("unused")
    private class ViewHolder {
    	public LinearLayout contentLayout;
        CustomImageView thumbImage;
        TextView labelText;
        TextView countText;
        TextView sizeText;
    }
    
	private List<EditorItem> items;
    private LayoutInflater inflater;
    private Context context;

    private byte[] lock = new byte[]{};
    /**
     * This is a public field; clearCacheInternal skips the call when it is null.
     */
    public ThumbnailLoader cacheManager;

    private boolean showSize = false;

    public EditListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        cacheManager = ThumbnailLoader.getInstance(context);
    }

    public void setItems(List<EditorItem> items) {
        this.items = items;
        // Collections.sort throws on a null list, so items must be non-null here even though
        // getCount accepts null.
        Collections.sort(this.items, new EditItemComparator());
        notifyDataSetChanged();
    }

    public List<EditorItem> getItems() {
        return items;
    }

    private void clearCacheInternal() {
        Logger.debug("cleanCacheTest", "EditListAdapter(EditorChoose)  clean");
        if (cacheManager != null) {
            cacheManager.clearCache();
        }
    }

    public void clearCache() {
        clearCacheInternal();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this has no null or range guard, so position must be valid for a
        // non-null list.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            // With a null parent, the root's layout attributes from the XML are not applied as
            // layout params.
            convertView = inflater.inflate(R.layout.adapter_edit_list_item, null);
            viewHolder.contentLayout = (LinearLayout) convertView.findViewById(R.id.ll_content);
            viewHolder.thumbImage = (CustomImageView) convertView.findViewById(R.id.adapter_edit_image);
            viewHolder.labelText = (TextView) convertView.findViewById(R.id.adapter_edit_label);
            viewHolder.countText = (TextView) convertView.findViewById(R.id.adapter_edit_label_count);
            viewHolder.sizeText = (TextView) convertView.findViewById(R.id.adapter_edit_label_size);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Guards against both a null list and an out-of-range position before binding.
        if (items != null && items.size() > position) {
            EditorItem item = items.get(position);
            if (item != null) {
                if (item.name != null) {
                    // Formatting with "%s" yields just the trimmed name; a null name clears the
                    // label.
                    viewHolder.labelText.setText(String.format("%s", item.name.trim()));
                } else {
                    viewHolder.labelText.setText("");
                }
                // An id of -1 marks an entry shown with its fixed iconResId and with path as the
                // second line. Other entries load a thumbnail from path and show the clip count
                // followed by the compress_files text, so 3 clips gives "3" plus that string, and
                // null clips counts as 0.
                if (item.id != -1) {
                    cacheManager.displayImage(item.path, viewHolder.thumbImage, "hsview");
                    viewHolder.countText.setText(String.format("%s",
                            item.clips == null ? 0 : item.clips.size())
                            + context.getString(R.string.compress_files));
                } else {
                    viewHolder.thumbImage.setImageResource(item.iconResId);
                    viewHolder.countText.setText(item.path);
                }
                // Visibility is set in both branches so a recycled row never keeps the other
                // state.
                if (showSize) {
                    String strSize = FileUtil.formatFileSize(item.size, 1024 * 1024 * 1024L);
                    viewHolder.sizeText.setVisibility(View.VISIBLE);
                    viewHolder.sizeText.setText(strSize);
                } else {
                    viewHolder.sizeText.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }

    /**
     * Does not call notifyDataSetChanged, so the new setting shows only on rows drawn after this
     * call.
     */
    public void setShowSize(boolean showSize) {
        this.showSize = showSize;
    }
}
