/*
 * Feeds a list of ShareTarget entries to a RecyclerView. Each row is inflated from one item
 * layout, and its icon and label are filled in when it is bound. Click and long-click handlers are
 * attached on every bind and pass the listener set through setShareTargetListener. That setter
 * must be called before any row can be tapped, because the handlers call the listener directly.
 */
package com.pelvarel.videoconverter.share;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.tool.ShareTarget;

import java.util.ArrayList;

/**
 * The share sheet's grid of apps: icon and label per target. Clicks report the target with its
 * index in the list.
 */
public class ShareTargetAdapter extends RecyclerView.Adapter<ShareTargetAdapter.Holder> {
    private final Context context;
    /**
     * Held by reference, not copied, so changes the caller makes to this list only appear after a
     * notify call on the adapter.
     */
    private final ArrayList<ShareTarget> targets;
    private ShareTargetListener shareTargetListener;

    public interface ShareTargetListener {
        void onItemClick(ShareTarget target, View view, int position);

        void onItemLongClick(ShareTarget target, View view, int position);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;

        Holder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_share_target_icon);
            label = (TextView) itemView.findViewById(R.id.tv_share_target_label);
        }
    }

    public ShareTargetAdapter(Context context, ArrayList<ShareTarget> targets) {
        this.context = context;
        this.targets = targets;
    }

    public void setShareTargetListener(ShareTargetListener shareTargetListener) {
        this.shareTargetListener = shareTargetListener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself, while parent still
        // supplies the layout params.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_share_target, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final ShareTarget target = targets.get(position);
        // iconResId -1 means the target brings its own drawable.
        if (target.iconResId != -1) {
            holder.icon.setImageResource(target.iconResId);
        } else {
            holder.icon.setImageDrawable(target.icon);
        }
        holder.label.setText(target.label);
        holder.itemView.setOnClickListener(v ->
                shareTargetListener.onItemClick(target, v, holder.getAdapterPosition()));
        holder.itemView.setOnLongClickListener(v -> {
            shareTargetListener.onItemLongClick(target, v, holder.getAdapterPosition());
            // Returning true consumes the long press, so releasing the finger does not also fire
            // the plain click.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return targets.size();
    }
}
