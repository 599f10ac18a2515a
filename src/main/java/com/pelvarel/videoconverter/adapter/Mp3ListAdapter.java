/*
 * Binds a list of MP3 file records to rows and acts on them. setData replaces the list and
 * redraws. getView fills each row and sets its tap and delete handlers. After a confirmed delete,
 * it removes the file, rescans its path, drops the row, and tells the EmptyStateListener when no
 * rows remain.
 */
package com.pelvarel.videoconverter.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.imagecache.MediaScanner;
import com.pelvarel.videoconverter.tool.ImageDetailInfo;
import com.pelvarel.videoconverter.util.DialogUtils;
import com.pelvarel.videoconverter.util.FileUtil;

import org.stagex.danmaku.helper.SystemUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the MP3 list: name, date and duration. A tap on a row plays the file; its delete button
 * removes the file after a confirmation.
 */
public class Mp3ListAdapter extends BaseAdapter {
    private final Context context;
    private final EmptyStateListener emptyStateListener;
    private List<ImageDetailInfo> items = new ArrayList<>();

    /** Told when the last row has been deleted. */
    public interface EmptyStateListener {
        void showEmptyState();
    }

    public Mp3ListAdapter(Context context, EmptyStateListener emptyStateListener) {
        this.context = context;
        this.emptyStateListener = emptyStateListener;
    }

    public void setData(List<ImageDetailInfo> items) {
        // The given list itself is kept, so deleting a row also removes it from the caller's list.
        this.items = items;
        notifyDataSetChanged();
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused. The texts and both handlers are set again on each bind, so a recycled
        // row always acts on its current record.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_mp3_list, parent, false);
        }
        final ImageDetailInfo info = items.get(position);
        ((TextView) convertView.findViewById(R.id.tv_mp3_name)).setText(info.name);
        ((TextView) convertView.findViewById(R.id.tv_mp3_date)).setText(info.dateText);
        ((TextView) convertView.findViewById(R.id.tv_mp3_duration)).setText(SystemUtility.getTimeMinSecFormt((int) info.duration));
        convertView.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(info.path)), "audio/*");
            context.startActivity(intent);
        });
        convertView.findViewById(R.id.bt_mp3_delete).setOnClickListener(v ->
                DialogUtils.showTipsDialog(context, context.getString(R.string.sure_delete),
                        context.getString(R.string.sure_delete_file), false, ok -> {
                            FileUtil.deleteFile(info.path);
                            // Scanning the deleted path drops it from the media store.
                            new MediaScanner(context, new File(info.path));
                            // Removes by record, not by position, so the right row goes even if
                            // earlier rows were deleted after this row was bound.
                            items.remove(info);
                            notifyDataSetChanged();
                            // Only deleting the last row calls showEmptyState; setData with an
                            // empty list does not.
                            if (items.isEmpty()) {
                                emptyStateListener.showEmptyState();
                            }
                        }));
        return convertView;
    }
}
