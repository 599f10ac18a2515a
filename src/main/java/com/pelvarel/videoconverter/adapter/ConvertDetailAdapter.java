/*
 * Fills one list row per ClipInfo with its folder, file name, extension, file size and duration,
 * and reuses row views through a ViewHolder stored as the view's tag. The list is held by
 * reference and replaced through setItems, which also asks the view to redraw. getCount and
 * getItem treat a null list as empty. Rows whose extension is in a fixed set of container types
 * get a different thumbnail icon from all other rows.
 */
package com.pelvarel.videoconverter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.util.FileUtil;

import java.util.ArrayList;

import org.stagex.danmaku.helper.SystemUtility;

public class ConvertDetailAdapter extends BaseAdapter {
    private ArrayList<ClipInfo> items;
    private LayoutInflater inflater;
    private Context context;

    public ConvertDetailAdapter(Context context, ArrayList<ClipInfo> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    public void setItems(ArrayList<ClipInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public ArrayList<ClipInfo> getItems() {
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if(convertView == null) {
            viewHolder = new ViewHolder();
            // Passing parent with attachToRoot false lets the row keep the layout params from the
            // item XML without being added to the parent here.
            convertView = inflater.inflate(R.layout.convertchoose_activity_detail_item, parent, false);

            viewHolder.titleText = (TextView)convertView.findViewById(R.id.tv_title);
            viewHolder.formatText = (TextView) convertView.findViewById(R.id.tv_video_format);
            viewHolder.durationText = (TextView) convertView.findViewById(R.id.tv_duration);
            viewHolder.videoSizeText = (TextView) convertView.findViewById(R.id.tv_videoSize);
            viewHolder.pathText = (TextView) convertView.findViewById(R.id.pathText);
            viewHolder.thumbImage = (ImageView) convertView.findViewById(R.id.iv_thumb);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ClipInfo item = (ClipInfo)getItem(position);
        if(item != null) {
            // Removes every occurrence of the name from the path to leave the folder, so
            // "/sdcard/Movies/a.mp4" with the name "a.mp4" becomes "/sdcard/Movies/".
            viewHolder.pathText.setText(item.getPath().replace(item.getName(), ""));
            viewHolder.titleText.setText(item.getName());

            final int index = item.getName().lastIndexOf('.');
            // Needs a dot that is not the last character: "clip.MP4" gives index 4 and ext "mp4",
            // while "clip" and "clip." skip this block entirely.
            if (index != -1 && index + 1 != item.getName().length()) {
                final String ext = item.getName().substring(index + 1).toLowerCase();
                viewHolder.formatText.setText(ext);

                // These container extensions get ic_convert_movie_vip; every other extension gets
                // ic_convert_movie.
                if (ext.equalsIgnoreCase("ts") || ext.equalsIgnoreCase("webm") ||
                        ext.equalsIgnoreCase("mts") || ext.equalsIgnoreCase("vob") ||
                        ext.equalsIgnoreCase("flv") || ext.equalsIgnoreCase("rmvb") ||
                        ext.equalsIgnoreCase("asf") || ext.equalsIgnoreCase("asx") ||
                        ext.equalsIgnoreCase("rm")) {
                    viewHolder.thumbImage.setImageResource(R.drawable.ic_convert_movie_vip);
                } else {
                    viewHolder.thumbImage.setImageResource(R.drawable.ic_convert_movie);
                }
            }
            // The second argument is 1,073,741,824 computed as a long.
            String strSize = FileUtil.formatFileSize(item.getSize(), 1024 * 1024 * 1024L);
            viewHolder.videoSizeText.setText(strSize);
            try {
                // A duration of zero or less shows the "unknown" string resource instead of a
                // time.
                if (item.duration > 0) {
                    // The duration is turned into text and parsed back as an Integer; text that
                    // does not parse as an int throws NumberFormatException, and the catch then
                    // shows "00:00".
                    viewHolder.durationText.setText(SystemUtility.getTimeMinSecNoMilliFormt(Integer.valueOf("" + item.duration)));
                } else {
                    viewHolder.durationText
                            .setText(context.getResources().getString(R.string.video_duration_null_or_unknown));
                }
            } catch (NumberFormatException e) {
                viewHolder.durationText.setText("00:00");
                e.printStackTrace();
            }
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        try {
            // Returns null instead of throwing when the list is null or the position is at or past
            // its end.
            return items != null && items.size() > position ? items.get(position) : null;
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * Caches the row's child views so that findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        private TextView titleText;
        private TextView formatText;
        private TextView durationText;
        private TextView videoSizeText;
        private TextView pathText;

        private ImageView thumbImage;
    }
}
