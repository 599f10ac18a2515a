package com.pelvarel.videoconverter.adapter;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.activity.MainActivity;
import com.pelvarel.videoconverter.share.ShareTargetAdapter;
import com.pelvarel.videoconverter.cache.ThumbnailLoader;
import com.pelvarel.videoconverter.listener.ListRefresher;
import com.pelvarel.videoconverter.imagecache.MediaScanner;
import com.pelvarel.videoconverter.tool.Logger;
import com.pelvarel.videoconverter.tool.ShareTarget;
import com.pelvarel.videoconverter.tool.ToastUtil;
import com.pelvarel.videoconverter.util.DisplayOptions;
import com.pelvarel.videoconverter.util.DialogUtils;
import com.pelvarel.videoconverter.util.FileUtil;
import com.obsavel.videoeditor.activity.Tools;
import org.xvideo.videoeditor.database.EditorProject;
import org.xvideo.videoeditor.database.VideoItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MyStudioVideosAdapter extends BaseAdapter{
    private String placeholder = "";
    Context context;
    /**
     * Thumbnail cache shared with the rest of the app through getInstance; clearThumbCache empties
     * it.
     */
    public ThumbnailLoader imageLoader;
    private LayoutInflater inflater;
    /**
     * Backing list, replaced wholesale by updateVideos/replaceVideos and shrunk in place by
     * removeItem; positions stored in row tags index into it.
     */
    private List<VideoItem> videos;
    private ShowMode mode;
    /**
     * Boxed flag read in getView with auto-unboxing, so it must be non-null by the time a row is
     * bound.
     */
    private Boolean showCheckbox;
    /**
     * Persistent record of the videos; entries are removed from it whenever a row is deleted or
     * its file is found missing.
     */
    private EditorProject videoStore;
    private PopupMenu popupMenu;
    /**
     * Assigned by queryShareTargets and then used to load icons and labels, so it is only set once
     * a share dialog has been requested.
     */
    private PackageManager packageManager;
    private DisplayImageOptions imageOptions;
    /**
     * Path of the video whose share button was tapped last; shareToApp reads it when the user
     * picks a target.
     */
    private String selectedPath;
    /**
     * Called after every removal so the owning screen can update its own state, such as an
     * empty-list view.
     */
    ListRefresher listRefresher;

    public void setShowCheckbox(Boolean showCheckbox) {
        this.showCheckbox = showCheckbox;
    }

    public MyStudioVideosAdapter(Context context, List<VideoItem> videos, ListRefresher listRefresher, ShowMode mode, Boolean showCheckbox, EditorProject videoStore) {
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = ThumbnailLoader.getInstance(context);
        this.videos = videos;
        this.context = context;
        this.listRefresher = listRefresher;
        this.showCheckbox = showCheckbox;
        this.mode = mode;
        this.videoStore = videoStore;
        imageOptions = DisplayOptions.createOptions(R.drawable.empty_photo, true,
                true, true);
    }

    /**
     * Swaps in a new list and redraws immediately.
     */
    public void updateVideos(List<VideoItem> videos){
        this.videos = videos;
        this.notifyDataSetChanged();
    }

    /**
     * Swaps the list without notifying, so the caller must trigger notifyDataSetChanged itself
     * before the rows are redrawn.
     */
    public void replaceVideos(List<VideoItem> videos){
        this.videos = videos;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the adapter can exist before any data is loaded.
        return videos == null ? 0 : videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    /**
     * Out-of-range positions are ignored, so a stale index from a tag removes nothing instead of
     * throwing.
     */
    public void removeItem(int position) {
        if (position >= 0 && position < videos.size()) {
            videos.remove(position);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Pulls every displayed value out of the item first; the branches below only decide how to
        // lay those values out.
        final VideoItem video = videos.get(position);

        String currentVideoPath = video.filePath;
        String currentVideoTitle = FileUtil.getBaseName(video.videoName);
        long showTime = video.showTime;
        String videoSize = video.fileSize;
        int isSelect = video.isSelect;
        String duration = video.videoDuration;
        final int isShowName = video.isShowName;

        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.mystudio_listview_item_new, null);
            holder = new ViewHolder();
            holder.selectBackView = (LinearLayout) convertView.findViewById(R.id.selectBackView);
            holder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.ll_my_studo);
            holder.thumbContainer = (RelativeLayout) convertView.findViewById(R.id.rela_thumb);
            holder.thumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
            // View ids double as tag keys: on the thumbnail and state icon, R.id.iv_state_icon
            // holds the path and R.id.iv_share holds the position, which ItemClickListener reads
            // back.
            holder.thumb.setTag(R.id.iv_state_icon, currentVideoPath);
            holder.thumb.setTag(R.id.iv_share, position);
            // Listeners are attached only when a row is first inflated; after that they read their
            // target from tags, which is why recycled rows must rewrite those tags.
            holder.thumb.setOnClickListener(new ItemClickListener());
            holder.stateIcon = (ImageView) convertView.findViewById(R.id.iv_state_icon);
            holder.stateIcon.setTag(R.id.iv_state_icon, currentVideoPath);
            holder.stateIcon.setTag(R.id.iv_share, position);
            holder.stateIcon.setOnClickListener(new ItemClickListener());

            holder.moreMenu = (RelativeLayout) convertView.findViewById(R.id.rl_more_menu);
            // The more button keeps the path under R.id.rl_more_menu, the position under
            // R.id.iv_share and the title under R.id.tv_title for the popup menu.
            holder.moreMenu.setTag(R.id.rl_more_menu, currentVideoPath);
            holder.moreMenu.setTag(R.id.iv_share, position);
            holder.moreMenu.setTag(R.id.tv_title, currentVideoTitle);
            holder.moreMenu.setOnClickListener(new MoreMenuClickListener());

            holder.shareButton = (RelativeLayout) convertView.findViewById(R.id.rl_share);
            holder.shareButton.setVisibility(View.VISIBLE);
            // The share button uses the keys the other way round: the path sits under
            // R.id.iv_share, which ShareClickListener reads, and the position sits under
            // R.id.iv_state_icon.
            holder.shareButton.setTag(R.id.iv_share, currentVideoPath);
            holder.shareButton.setTag(R.id.iv_state_icon, position);
            holder.shareButton.setOnClickListener(new ShareClickListener());

            holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
            holder.emptyView = convertView.findViewById(R.id.view_empty);
            holder.durationContainer = (RelativeLayout) convertView.findViewById(R.id.rl_duration);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
            holder.durationIcon = (ImageView) convertView.findViewById(R.id.tv_duration_icon);
            holder.durationView = (TextView) convertView.findViewById(R.id.tv_duration);
            holder.sizeView = (TextView) convertView.findViewById(R.id.tv_video_size);
            holder.adContainer = (FrameLayout) convertView
                    .findViewById(R.id.fl_ad);
            holder.adLayout = (RelativeLayout) convertView
                    .findViewById(R.id.rl_ad);
            holder.adCover = (ImageView) convertView
                    .findViewById(R.id.iv_ad_cover);
            holder.adName = (TextView) convertView
                    .findViewById(R.id.tv_ad_name);
            holder.adPaper = (TextView) convertView
                    .findViewById(R.id.tv_ad_paper);
            holder.adChoices = (LinearLayout) convertView
                    .findViewById(R.id.ad_choices);
            holder.adActionLayout = (RelativeLayout) convertView
                    .findViewById(R.id.rl_ad_action);
            holder.fbInstallButton = (TextView) convertView
                    .findViewById(R.id.btn_fb_install);
            holder.nativeAdView = (NativeAppInstallAdView) convertView
                    .findViewById(R.id.native_app_install_ad_view);
            convertView.setTag(holder);
        } else if (convertView != null) {
            // A recycled row still shows an earlier item, so every tag that names a path or
            // position is overwritten here for the current item.
            holder = (ViewHolder)convertView.getTag();
            holder.thumbContainer = (RelativeLayout) convertView.findViewById(R.id.rela_thumb);
            holder.thumb.setTag(R.id.iv_state_icon, currentVideoPath);
            holder.thumb.setTag(R.id.iv_share, position);
            holder.stateIcon.setTag(R.id.iv_state_icon, currentVideoPath);
            holder.stateIcon.setTag(R.id.iv_share, position);

            holder.moreMenu.setTag(R.id.rl_more_menu, currentVideoPath);
            holder.moreMenu.setTag(R.id.iv_share, position);
            holder.moreMenu.setTag(R.id.tv_title, currentVideoTitle);

            holder.shareButton.setVisibility(View.VISIBLE);
            holder.shareButton.setTag(R.id.iv_share, currentVideoPath);
        }

        // Each bind returns the row to plain video mode: content visible and every ad view hidden,
        // whatever the recycled row showed before.
        holder.adContainer.setBackgroundResource(R.color.white);
        holder.contentLayout.setVisibility(View.VISIBLE);
        holder.adContainer.setVisibility(View.GONE);
        holder.nativeAdView.setVisibility(View.GONE);

        // The path serves as both the image source and the cache key; the last argument groups
        // these thumbnails under one cache label.
        imageLoader.displayImage(currentVideoPath, holder.thumb,
                "my_studio_videos");

        // showTime is taken as epoch milliseconds and formatted with the device's default time
        // zone and locale.
        Date thumbDate = new Date(showTime);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy   HH:mm");   //显示缩略图的创建时间
        holder.timeView.setText(sdf.format(thumbDate));

        holder.titleView.setText(currentVideoTitle);
        // A value of 1 shows the title, and every other value hides it. Each branch rebuilds the
        // layout params of the duration block so it stays aligned, and sets text sizes: 12sp
        // throughout with a title, and 14sp time with 13sp duration and size without one.
        if(isShowName == 1){
            holder.titleView.setVisibility(View.VISIBLE);
            holder.emptyView.setVisibility(View.VISIBLE);

            holder.timeView.setTextColor(context.getResources().getColor(R.color.mystudio_item_text_with_title));
            holder.timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            //更改title显示后,时长图标的顶对齐方式
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The duration row sits below the time line; its top margin comes from a dimension
            // that differs between the title and no-title layouts.
            lp1.addRule(RelativeLayout.BELOW, R.id.tv_time);
            lp1.addRule(RelativeLayout.CENTER_VERTICAL);
            lp1.setMargins(0, (int)context.getResources().getDimension(R.dimen.mystudio_item_duration_margin_with_title), 0, 0);
            holder.durationContainer.setLayoutParams(lp1);
            holder.durationIcon.setImageResource(R.drawable.my_studio_time_icon);
            //更改title显示后,时长内容的顶对齐方式
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Duration text is chained to the right of its icon, and in turn the size text is
            // chained to the right of the duration.
            lp2.addRule(RelativeLayout.RIGHT_OF, R.id.tv_duration_icon);
            lp2.addRule(RelativeLayout.CENTER_VERTICAL);
            lp2.setMargins((int) context.getResources().getDimension(R.dimen.mystudio_item_duration_margin_left_with_title), 0, 0, 0);
            holder.durationView.setLayoutParams(lp2);
            holder.durationView.setTextColor(context.getResources().getColor(R.color.mystudio_item_text_with_title));
            holder.durationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

            //更改title显示后,大小内容的顶对齐方式
            RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp3.addRule(RelativeLayout.RIGHT_OF, R.id.tv_duration);
            lp3.addRule(RelativeLayout.CENTER_VERTICAL);
            lp3.setMargins((int) context.getResources().getDimension(R.dimen.mystudio_item_duration_margin_left_with_title), 0, 0, 0);
            holder.sizeView.setLayoutParams(lp3);
            holder.sizeView.setTextColor(context.getResources().getColor(R.color.mystudio_item_text_with_title));
            holder.sizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        }else{
            // The empty spacer view is hidden along with the title, so the row collapses instead
            // of leaving a gap.
            holder.titleView.setVisibility(View.GONE);
            holder.emptyView.setVisibility(View.GONE);

            holder.timeView.setTextColor(context.getResources().getColor(R.color.mystudio_item_text_no_title));
            holder.timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            //更改title不显示后,时长图标的顶对齐方式
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp1.addRule(RelativeLayout.BELOW, R.id.tv_time);
            lp1.addRule(RelativeLayout.CENTER_VERTICAL);
            lp1.setMargins(0, (int)context.getResources().getDimension(R.dimen.mystudio_item_duration_margin_no_title), 0, 0);
            holder.durationContainer.setLayoutParams(lp1);
            holder.durationIcon.setImageResource(R.drawable.my_studio_time_icon_no_title);
            //更改title不显示后,时长内容的顶对齐方式
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp2.addRule(RelativeLayout.RIGHT_OF, R.id.tv_duration_icon);
            lp2.addRule(RelativeLayout.CENTER_VERTICAL);
            lp2.setMargins((int) context.getResources().getDimension(R.dimen.mystudio_item_duration_margin_left_no_title), 0, 0, 0);
            holder.durationView.setLayoutParams(lp2);
            holder.durationView.setTextColor(context.getResources().getColor(R.color.mystudio_item_text_no_title));
            holder.durationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            //更改title不显示后,大小内容的顶对齐方式
            RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp3.addRule(RelativeLayout.RIGHT_OF, R.id.tv_duration);
            lp3.addRule(RelativeLayout.CENTER_VERTICAL);
            lp3.setMargins((int) context.getResources().getDimension(R.dimen.mystudio_item_duration_margin_left_no_title), 0, 0, 0);
            holder.sizeView.setLayoutParams(lp3);
            holder.sizeView.setTextColor(context.getResources().getColor(R.color.mystudio_item_text_no_title));
            holder.sizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

        }
        holder.durationView.setText(duration);
        holder.sizeView.setText(videoSize);

        //默认选中的图标为空
        holder.selectBackView.setVisibility(View.GONE);

        //点击选择视频按钮后,列表展示图标
        if(showCheckbox){
            // The mark appears only in checkbox mode and only for items whose isSelect is 1.
            if(isSelect == 1){
                holder.selectBackView.setVisibility(View.VISIBLE);
            }else{
                holder.selectBackView.setVisibility(View.GONE);
            }
        }

        return convertView;
    }


    /**
     * Display modes for the list; the constructor stores the chosen one in mode.
     */
    public enum ShowMode {
        ClientShare,
        Normal
    }

    /**
     * Caches the child views of one inflated row so rebinding skips repeated findViewById calls;
     * it is stored as the row's tag. The ad fields are looked up here, and getView only hides the
     * ad container and the native ad view.
     */
    class ViewHolder {
        public LinearLayout selectBackView;
        public RelativeLayout contentLayout;
        public RelativeLayout thumbContainer;
        public ImageView thumb;
        public ImageView stateIcon;
        public RelativeLayout moreMenu;
        public RelativeLayout shareButton;
        public TextView titleView;
        public View emptyView;
        public RelativeLayout durationContainer;
        public TextView timeView;
        public ImageView durationIcon;
        public TextView durationView;
        public TextView sizeView;
        public FrameLayout adContainer;
        public RelativeLayout adLayout;
        public ImageView adCover;
        public TextView adName;
        public TextView adPaper;
        public LinearLayout adChoices;
        public RelativeLayout adActionLayout;
        public TextView fbInstallButton;
        // 谷歌
        public NativeAppInstallAdView nativeAdView;
    }

    private void showMoreMenu(View anchor) {
        // The popup anchors to the tapped more button and opens below it, aligned to the right.
        popupMenu = new PopupMenu(context, anchor, Gravity.BOTTOM | Gravity.RIGHT);

        Menu menu = popupMenu.getMenu();
        // Item id 1 deletes and id 2 shows file info; the switch below keys on these same ids.
        menu.add(0, 1, 0, context.getResources().getString(R.string.delete));
        menu.add(0, 2, 1, context.getResources().getString(R.string.file_info));

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        // Path and position come from the anchor's tags, so they reflect the item
                        // bound at the moment the menu was opened.
                        String currentVideoPath = (String) anchor.getTag(R.id.rl_more_menu);
                        int position = (Integer) anchor.getTag(R.id.iv_share);
                        confirmDelete(context, position, currentVideoPath, MyStudioVideosAdapter.this);
                        break;
                    case 2:
                        String okText = context.getString(R.string.ok);
                        String shareTitle = context.getString(R.string.file_info);
                        final String pathName = context.getString(R.string.file_path) + anchor.getTag(R.id.rl_more_menu);
                        // Shows the full path in a tips dialog; the OK button only dismisses it
                        // and the cancel button is hidden right after creation.
                        Dialog infoDialog = DialogUtils.showTipsDialogWithCancel (
                                context, shareTitle,
                                pathName, true, false,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick (View v) {
                                    }
                                }, null);
                        Button btnOK = (Button) infoDialog.findViewById(R.id.bt_dialog_ok);
                        btnOK.setText(okText);
                        Button btnCancel = (Button) infoDialog.findViewById(R.id.bt_dialog_cancel);
                        btnCancel.setVisibility(View.GONE);

                        break;
                }
                // Returning false leaves the click event unconsumed; both actions have already run
                // above.
                return false;
            }
        });

        popupMenu.show();
    }

    class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Only the thumbnail and state icon use this listener; the type check plus the two
            // null-tag checks skip clicks that carry no bound item.
            if (!(v instanceof ImageView)) return;

            if (v.getTag(R.id.iv_state_icon) == null)
                return;
            if (v.getTag(R.id.iv_share) == null)
                return;

            String videoPath = (String) v.getTag(R.id.iv_state_icon);
            int index = (Integer) v.getTag(R.id.iv_share);

            File file = new File(videoPath);
            // A file that no longer exists is dropped from the store, the list and the screen
            // instead of being played. The item is read before removeItem because removal shifts
            // every later index down by one.
            if (!file.exists()) {
                ToastUtil.show(R.string.the_video_has_been_deleted);
                VideoItem clickedItem = videos.get(index);
                videoStore.deleteVideo(clickedItem);
                removeItem(index);
                listRefresher.refresh();
                notifyDataSetChanged();
                return;
            }


            // Only the file name is percent-encoded, so slashes in the parent path stay intact; a
            // name containing a space, for example, gets %20 in the URI.
            String fileName = FileUtil.getFileName(videoPath);
            String encodedName = Uri.encode(fileName);
            String parentPath = FileUtil.getParentPath(videoPath);
            final String encodedPath = parentPath + "/" + encodedName;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            String mimeType = "video/*";
            if (Tools.getMediaType(encodedPath) != 0) {
                mimeType = "audio/*";
            }
            intent.setDataAndType(Uri.parse("file://" + encodedPath), mimeType);
            context.startActivity(intent);
        }
    }

    class MoreMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showMoreMenu(v);
        }
    }

    /**
     * Asks for confirmation, then runs the whole deletion in the dialog's click handler; position
     * and path are captured when the dialog is built.
     */
    public void confirmDelete(Context context, final int position, final String currentVideoPath, final MyStudioVideosAdapter adapter) {
        String title = context.getString(R.string.sure_delete);
        String content = context.getString(R.string.sure_delete_file);

        DialogUtils.showTipsDialog(context, title, content, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The store entry is read by position before adapter.removeItem, which shifts the
                // list; reversing the order would delete the wrong record.
                videoStore.deleteVideo(videos.get(position));
                FileUtil.deleteFile(currentVideoPath);
                adapter.removeItem(position);
                listRefresher.refresh();
                // A media scan of the deleted path lets the system media index drop its entry for
                // the file.
                new MediaScanner(context, new File(currentVideoPath));
                // Static flags on MainActivity tell that screen to reload and clear its remembered
                // studio path.
                MainActivity.needRefresh = true;
                MainActivity.lastStudioPath = "";

            }
        });
    }

    class ShareClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Log.e("PPPPP", "MyStudioVideosAdapterNew ShareOnClickListener");
            // Stores the path for shareToApp, which runs later from the sheet's item click.
            selectedPath = (String)v.getTag(R.id.iv_share);
            Log.e("PPPPP", "MyStudioVideosAdapterNew mpath:" + selectedPath);
            // 获取可分享目标
            final List<ResolveInfo> targets = queryShareTargets();
            ArrayList<ShareTarget> targetList = new ArrayList<>();

            // targetList is built in the same order as targets, so a grid position maps straight
            // back to the matching ResolveInfo in onItemClick.
            for (ResolveInfo resInfo : targets) {
                ShareTarget target = new ShareTarget();
                // An iconResId of -1 marks that the loaded drawable in icon is to be used, not a
                // resource id.
                target.iconResId = -1;
                target.icon = resInfo.loadIcon(packageManager);
                target.label = resInfo.loadLabel(packageManager);
                targetList.add(target);
            }

            android.support.design.widget.BottomSheetDialog dialog = new android.support.design.widget.BottomSheetDialog(context);
            View sheetView = inflater.inflate(R.layout.layout_grid_bottom, null);
            ShareTargetAdapter shareAdapter = new ShareTargetAdapter(context, targetList);
            RecyclerView shareListView = (RecyclerView) sheetView.findViewById(R.id.list_view);
            // Four columns per row, so ten targets fill three rows (4, 4, 2).
            shareListView.setLayoutManager(new GridLayoutManager(context, 4));
            shareAdapter.setShareTargetListener(new ShareTargetAdapter.ShareTargetListener() {

                @Override
                public void onItemClick(ShareTarget target, View view, int position) {
                    ResolveInfo res = targets.get(position);
                    shareToApp(res);
                }

                @Override
                public void onItemLongClick(ShareTarget target, View view, int position) {

                }

            });
            shareListView.setAdapter(shareAdapter);
            dialog.setContentView(sheetView);
            dialog.show();
        }
    }

    public static String findVideoUri(Context context, String filePath) {
        ContentResolver cr = context.getContentResolver();
        String videoUriStr = null;
        try {
            Uri uri = MediaStore.Video.Media.getContentUri("external");
            String[] projection = new String[] { MediaStore.Video.Media._ID };
            Cursor cursor = cr.query(uri, projection,
                    MediaStore.Video.Media.DATA + " LIKE ?",
                    new String[] { filePath }, null);
            // moveToFirst is called before the count check; with zero rows the count branch closes
            // the cursor and never reads the column.
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(projection[0]);
            Logger.debug("ShareDebug", "columnIndex=" + columnIndex);
            // Both branches close the cursor before the result is returned.
            if (cursor.getCount() == 0) {
                cursor.close();
                videoUriStr = null;
            } else {
                long id = cursor.getLong(columnIndex);
                cursor.close();
                if (id != -1) {
                    videoUriStr = uri.toString() + "/" + id;
                } else {
                    videoUriStr = null;
                }
                Logger.info("ShareDebug", "videoUriStr=" + videoUriStr);
                return videoUriStr;
            }
        } catch (Exception e) {
            ToastUtil.show(context.getResources().getString(
                    R.string.share_info_error), -1, Toast.LENGTH_LONG);
        }
        return videoUriStr;
    }

    public void shareToApp(ResolveInfo res) {
        try {
            Uri uri = Uri.fromFile(new File(selectedPath));
            // The target is addressed directly by package and activity name, so the chooser is
            // skipped and exactly that activity receives the intent.
            if (!res.activityInfo.packageName
                    .equals("com.google.android.youtube")) {
                Logger.debug("shareDefault", "packageName"
                        + res.activityInfo.packageName + "name"
                        + res.activityInfo.name);
                Intent picIntent = new Intent(Intent.ACTION_SEND);
                picIntent.setType("video/*");
                picIntent.putExtra(Intent.EXTRA_STREAM, uri);
                picIntent.putExtra(Intent.EXTRA_TEXT, "#Video Converter made by @example_user");
                picIntent.setComponent(new ComponentName(
                        res.activityInfo.packageName, res.activityInfo.name));
                context.startActivity(picIntent);
            } else {
                Uri urishare = null;
                // Registers the file in MediaStore to get a content URI. DATE_ADDED is in seconds,
                // so 1,500,000,000,000 ms is stored as 1,500,000,000.
                ContentValues content = new ContentValues(4);
                content.put(MediaStore.Video.VideoColumns.DATE_ADDED,
                        System.currentTimeMillis() / 1000);
                content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                Logger.info("ShareDebug", "share path = " + selectedPath);
                content.put(MediaStore.Video.Media.DATA, selectedPath);
                ContentResolver resolver = context.getContentResolver();
                urishare = resolver.insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
                // Insert can return null, for example when the file is already registered; the
                // existing row is then looked up, and with no row at all the share stops after a
                // toast.
                if (urishare == null) {
                    String findUri = findVideoUri(context, selectedPath);
                    if (findUri != null)
                        urishare = Uri.parse(findUri);
                    else {
                        ToastUtil
                                .show(context.getResources().getString(
                                        R.string.share_info_error), -1,
                                        Toast.LENGTH_LONG);
                        return;
                    }
                }
                ActivityInfo activity = res.activityInfo;
                ComponentName name = new ComponentName(
                        activity.applicationInfo.packageName, activity.name);
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("video/*");
                sendIntent.setComponent(name);
                sendIntent.putExtra(Intent.EXTRA_TITLE, "Title");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "#Video Converter made by @example_user");
                sendIntent.putExtra(Intent.EXTRA_STREAM, urishare);
                context.startActivity(sendIntent);
            }
        } catch (Throwable t) {
            // Catches Throwable, so a missing target activity or a bad path never crashes the
            // list; the user is told that the share failed.
            t.printStackTrace();
            ToastUtil.show(context.getResources().getString(
                    R.string.share_info_error), -1, Toast.LENGTH_LONG);
        }

    }

    /**
     * 获取可以分享的目标APP(不包括youtube)
     */
    private List<ResolveInfo> queryShareTargets() {
        // Caches the package manager for the icon and label loading done by the share dialog.
        packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File("")));
        List<ResolveInfo> infos = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        List<ResolveInfo> newinfos = new ArrayList<ResolveInfo>();
        Iterator<ResolveInfo> it = infos.iterator();
        // The index i and the iterator advance together, so both refer to the same entry on each
        // pass. The hard-coded package and this app's own package are left out, and the remaining
        // entries keep their resolver order.
        for (int i = 0; i < infos.size(); ++i) {
            if (!it.hasNext())
                break;
            ResolveInfo info = it.next();
            if (info.activityInfo.packageName.equals("com.google.android.youtube")
                    || info.activityInfo.packageName.equals(VideoEditorApplication.packageName)) {
                continue;
            }
            if (infos.get(i).activityInfo.packageName
                    .equals(info.activityInfo.packageName)) {
                newinfos.add(info);
            }
        }
        return newinfos;
    }

    /**
     * 清理缓存
     */
    public void clearThumbCache(){
        // Guards against a null loader before clearing the shared thumbnail cache.
        if (imageLoader != null) {
            imageLoader.clearCache();
        }
    }
}
