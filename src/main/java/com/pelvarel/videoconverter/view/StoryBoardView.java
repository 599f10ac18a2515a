/*
 * Shows the caller's list of clips as a grid of square thumbnails, each with a delete button, in a
 * horizontal layout where the grid takes the leftover width. A long press stores the pressed
 * position in movingPosition and dims that cell. The grid's touch listener then waits for the
 * finger to lift, moves the clip in the list to the cell under the finger and tells the move
 * listener. The delete button removes its clip from the same list and tells the delete listener.
 * The adapter reads the list directly, so every change is followed by notifyDataSetChanged.
 */
package com.pelvarel.videoconverter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvarel.videoconverter.cache.ThumbnailLoader;

import org.xvideo.videoeditor.database.MediaClip;

import java.util.ArrayList;

/**
 * The chosen clips as a grid of thumbnails, each with a delete button. A long press picks a clip
 * up; lifting the finger over another cell moves it there. The grid edits the list given to
 * setData in place and tells the listeners. Children from a layout come after the grid.
 */
public class StoryBoardView extends LinearLayout {

    /** Told when a clip changed or was removed from the list. */
    public interface ClipChangeListener {
        void onClipChanged(MediaClip clip);

        void onClipRemoved(MediaClip clip);
    }

    /**
     * Indexes are those of the list before the move: with [A,B,C,D], moving 0 onto cell 2 reports
     * (0, 2), and A ends at index 2.
     */
    public interface ClipMoveListener {
        void onClipMoved(int oldLocation, int newLocation);
    }

    private final GridView gridView;
    private final ClipGridAdapter adapter = new ClipGridAdapter();
    /**
     * Side of each square cell in pixels; it sets the column width, the cell and the thumbnail.
     */
    private final int itemSize;
    /**
     * Starts empty so the adapter counts 0 until setData.
     */
    private ArrayList<MediaClip> clips = new ArrayList<>();
    private ClipChangeListener deleteListener;
    private ClipMoveListener moveListener;
    /** The clip picked up by a long press, or -1. */
    private int movingPosition = -1;

    public StoryBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        float density = getResources().getDisplayMetrics().density;
        // 64dp in pixels, e.g. 128 px at density 2.0.
        itemSize = (int) (64 * density);
        gridView = new GridView(context);
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setColumnWidth(itemSize);
        // NO_STRETCH keeps columns at itemSize so cells stay square; AUTO_FIT fits as many columns
        // as the width allows.
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setHorizontalSpacing((int) (4 * density));
        gridView.setVerticalSpacing((int) (4 * density));
        gridView.setAdapter(adapter);
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                movingPosition = position;
                adapter.notifyDataSetChanged();
                // Returning true consumes the long press.
                return true;
            }
        });
        gridView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (movingPosition >= 0 && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                    // pointToPosition gives INVALID_POSITION over spacing or empty area, and then
                    // the clip stays where it was.
                    int target = gridView.pointToPosition((int) event.getX(), (int) event.getY());
                    int from = movingPosition;
                    // Cleared first, so that a cancel or a lift outside any cell also ends the
                    // drag.
                    movingPosition = -1;
                    if (action == MotionEvent.ACTION_UP && target != AdapterView.INVALID_POSITION && target != from) {
                        // Remove, then add at the target index: [A,B,C,D] from 0 to 2 gives
                        // [B,C,D], then [B,C,A,D].
                        clips.add(target, clips.remove(from));
                        if (moveListener != null) {
                            moveListener.onClipMoved(from, target);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                // Returning false lets the grid keep handling the touch, so scrolling and long
                // presses still work.
                return false;
            }
        });
        // Width 0 with weight 1 gives the grid whatever width the layout's other children leave.
        addView(gridView, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
    }

    /** Shows this list; deletes and moves change it in place. */
    public void setData(ArrayList<MediaClip> clips) {
        this.clips = clips;
        adapter.notifyDataSetChanged();
    }

    /** Told through onClipRemoved after the delete button removed a clip. */
    public void setOnDeleteClipListener(ClipChangeListener listener) {
        this.deleteListener = listener;
    }

    public void setMoveListener(ClipMoveListener listener) {
        this.moveListener = listener;
    }

    public GridView getSortClipGridView() {
        return gridView;
    }

    public BaseAdapter getSortClipAdapter() {
        return adapter;
    }

    private class ClipGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return clips.size();
        }

        @Override
        public MediaClip getItem(int position) {
            return clips.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout cell = (FrameLayout) convertView;
            if (cell == null) {
                Context context = parent.getContext();
                cell = new FrameLayout(context);
                cell.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
                ImageView thumb = new ImageView(context);
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(thumb, new FrameLayout.LayoutParams(itemSize, itemSize));
                ImageView delete = new ImageView(context);
                delete.setImageResource(android.R.drawable.ic_delete);
                delete.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag holds the position set at the last getView, so a reused cell's
                        // button removes the clip it currently shows.
                        MediaClip clip = clips.remove(((Integer) v.getTag()).intValue());
                        notifyDataSetChanged();
                        if (deleteListener != null) {
                            deleteListener.onClipRemoved(clip);
                        }
                    }
                });
                // The delete button is a third of the cell, in the top end corner over the
                // thumbnail.
                cell.addView(delete, new FrameLayout.LayoutParams(itemSize / 3, itemSize / 3, Gravity.TOP | Gravity.END));
            }
            // Reused cells keep the child order set at creation: 0 is the thumbnail, 1 the delete
            // button.
            MediaClip clip = clips.get(position);
            ThumbnailLoader.getInstance(cell.getContext()).displayImage(clip.path, (ImageView) cell.getChildAt(0), "hsview");
            cell.getChildAt(1).setTag(position);
            // Half alpha marks the clip picked up by the long press.
            cell.setAlpha(position == movingPosition ? 0.5f : 1.0f);
            return cell;
        }
    }
}
