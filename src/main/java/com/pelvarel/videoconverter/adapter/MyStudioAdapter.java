/*
 * Binds a list of file records, each a string map with path, name, lastmodified, size and isSelect
 * keys, to list rows in one of two layouts fixed at construction. In Normal mode a row shows
 * thumbnail, title and time. It plays the file on a thumbnail tap, opens a delete/rename popup
 * from its menu button and starts the share screen from its share button. The row's path and
 * position ride on view tags, so a recycled row needs only new tags. In ClientShare mode a row tap
 * returns the file to the calling activity as its result. Delete and rename change the file on
 * disk, then the shared list, then notify the list view.
 */
package com.pelvarel.videoconverter.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.activity.MainActivity;
import com.pelvarel.videoconverter.activity.ShareActivity;
import com.pelvarel.videoconverter.cache.ThumbnailLoader;
import com.pelvarel.videoconverter.imagecache.MediaScanner;
import com.pelvarel.videoconverter.tool.ToastUtil;
import com.pelvarel.videoconverter.util.DialogUtils;
import com.pelvarel.videoconverter.util.FileUtil;
import com.obsavel.videoeditor.activity.Tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * 工作室界面，适配器
 *
 */
public class MyStudioAdapter extends BaseAdapter {

    /**
     * Used for inflating, string lookups, dialogs and starting activities; in ClientShare mode it
     * is cast to Activity to set the result, so there it must be an Activity.
     */
    Context context;
    private LayoutInflater inflater;
    public ThumbnailLoader imageLoader;
    /**
     * The caller's own list, kept by reference, so removeItem and updateItem change the list the
     * caller holds too.
     */
    private List<HashMap<String, String>> items;
    /**
     * Holds only the most recently opened popup; each menu tap builds a new one.
     */
    private PopupMenu popupMenu;
    public enum ViewMode { ClientShare, Normal }
    /**
     * Set once in the constructor and never changed, so a recycled row always carries this mode's
     * holder type, which the casts in getView rely on.
     */
    private ViewMode mode;
    /**
     * When true, rows whose isSelect value is "1" show the selection overlay.
     */
    private Boolean selectMode;


    /**
     * The loader is fetched once here; selectMode is unboxed in getView for Normal mode, so it
     * must be non-null there.
     */
    public MyStudioAdapter(Context context, List<HashMap<String, String>> items, ViewMode mode, Boolean selectMode) {
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = ThumbnailLoader.getInstance(context);
        this.items = items;
        this.context = context;
        this.selectMode = selectMode;
        this.mode = mode;
    }

    @Override
    public int getCount() {
        // A null list gives an empty list view instead of an exception.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the raw map with no bounds check, unlike removeItem and updateItem.
        return items.get(position);
    }

    /**
     * 安全删除条目，防止可能存在的越界错误
     * @param pos
     */
    public void  removeItem(int pos){
        // An out-of-range position is ignored and no refresh happens; this can occur with a
        // position taken from a row tag after earlier removals.
        if (pos>=0 &&pos<items.size()){
            items.remove(pos);
            notifyDataSetChanged();
        }
    }

    /**
     * 重命名后，为当前条目加载
     * @param pos
     * @param name
     * @param path
     */
    public void updateItem(int pos,String name,String path){
        if (pos>=0 &&pos<items.size()){
            // Edits the shared map in place; the stored name is the bare typed name, and getView
            // passes it through getBaseName before showing it.
            items.get(pos).put("name", name);
            items.get(pos).put("path",path);
            notifyDataSetChanged();
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View defView, ViewGroup parent) {
        NormalHolder normalHolder = null;
        View convertView = defView;
        // All fields are read up front; lastmodified must hold a decimal millisecond count because
        // it is parsed with Long.parseLong below.
        HashMap<String, String> currentItem = items.get(position);
        String currentPath = currentItem.get("path");
        String currentName = FileUtil.getBaseName(currentItem.get("name"));
        String currentLastModified = currentItem.get("lastmodified");
        String currentSize = currentItem.get("size");
        String currentSelect = currentItem.get("isSelect");
        // First bind in Normal mode: views are found once and click listeners attached only here,
        // which works because the listeners read path and position from tags at click time rather
        // than capturing them.
        if (defView == null && mode == ViewMode.Normal) {
            convertView = inflater.inflate(R.layout.mystudio_listview_item, null);
            normalHolder = new NormalHolder();
            normalHolder.selectBackView = (LinearLayout) convertView.findViewById(R.id.selectBackView);
            normalHolder.studioItem = (RelativeLayout) convertView.findViewById(R.id.ll_my_studo);
            normalHolder.thumbLayout = (RelativeLayout) convertView.findViewById(R.id.rela_thumb);
            normalHolder.thumbImage = (ImageView) convertView.findViewById(R.id.iv_thumb);
            // View ids serve only as tag keys: thumbnail and state icon keep the path under
            // iv_state_icon, the menu button keeps path under rl_more_menu and position under
            // iv_share, and the share button keeps path under iv_share and position under
            // iv_state_icon. Listeners must read the same keys.
            normalHolder.thumbImage.setTag(R.id.iv_state_icon, currentPath);
            normalHolder.thumbImage.setOnClickListener(new ThumbClickListener());
            normalHolder.stateIcon = (ImageView) convertView.findViewById(R.id.iv_state_icon);
            normalHolder.stateIcon.setTag(R.id.iv_state_icon, currentPath);
            normalHolder.stateIcon.setOnClickListener(new ThumbClickListener());
            normalHolder.moreMenu = (RelativeLayout) convertView.findViewById(R.id.rl_more_menu);
            normalHolder.moreMenu.setTag(R.id.rl_more_menu, currentPath);
            normalHolder.moreMenu.setTag(R.id.iv_share, position);
            normalHolder.moreMenu.setOnClickListener(new MoreMenuClickListener());
            normalHolder.shareButton = (ImageView) convertView.findViewById(R.id.iv_share);
            normalHolder.shareButton.setVisibility(View.VISIBLE);
            normalHolder.shareButton.setTag(R.id.iv_share, currentPath);
            normalHolder.shareButton.setTag(R.id.iv_state_icon, position);
            normalHolder.shareButton.setOnClickListener(new ShareClickListener());
            normalHolder.titleText = (TextView) convertView.findViewById(R.id.tv_title);
            normalHolder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
            normalHolder.adContainer = (FrameLayout) convertView.findViewById(R.id.fl_ad);
            normalHolder.adLayout = (RelativeLayout)convertView.findViewById(R.id.rl_ad);
            normalHolder.adCover = (ImageView) convertView.findViewById(R.id.iv_ad_cover);
            normalHolder.adName = (TextView)convertView.findViewById(R.id.tv_ad_name);
            normalHolder.adPaper = (TextView)convertView.findViewById(R.id.tv_ad_paper);
            normalHolder.adAction = (Button) convertView.findViewById(R.id.btn_ad_action);
            convertView.setTag(normalHolder);
        } else {
            //这种情况说明之前已经保存tag
            if (defView != null&& mode==ViewMode.Normal){
                // Recycled Normal row: only the tags are rewritten, so the listeners already
                // attached act on this row's current path and position.
                convertView=defView;
                normalHolder = (NormalHolder) convertView.getTag();
                normalHolder.thumbLayout = (RelativeLayout) convertView.findViewById(R.id.rela_thumb);
                normalHolder.thumbImage.setTag(R.id.iv_state_icon, currentPath);
                normalHolder.stateIcon.setTag(R.id.iv_state_icon, currentPath);
                normalHolder.moreMenu.setTag(R.id.rl_more_menu, currentPath);
                normalHolder.moreMenu.setTag(R.id.iv_share, position);
                normalHolder.shareButton.setVisibility(View.VISIBLE);
                normalHolder.shareButton.setTag(R.id.iv_share, currentPath);
                normalHolder.shareButton.setTag(R.id.iv_state_icon, position);
            }
        }
        //Client Share
        final ClientShareHolder clientShareHolder;
        // Recycled ClientShare row: updating the holder's path is enough, because the row listener
        // reads the holder at click time.
        if (defView != null && mode == ViewMode.ClientShare) {
            clientShareHolder = (ClientShareHolder) defView.getTag();
            clientShareHolder.path = currentPath;
        } else if (mode == ViewMode.ClientShare) {
            convertView = inflater.inflate(R.layout.mystudio_listview_item_share, null);
            clientShareHolder = new ClientShareHolder();
            clientShareHolder.thumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
            clientShareHolder.title = (TextView) convertView.findViewById(R.id.tv_title);
            clientShareHolder.size = (TextView) convertView.findViewById(R.id.tv_video_size);
            clientShareHolder.time = (TextView) convertView.findViewById(R.id.tv_time);
            clientShareHolder.path = currentPath;
            convertView.setTag(clientShareHolder);
            // A tap on the row returns its file (ThumbClickListener reads the holder from the row).
            convertView.setOnClickListener(new ThumbClickListener());
        } else {
            clientShareHolder = null;
        }
        if (mode == ViewMode.Normal) {
            // The ad container is whitened and hidden on every bind, so each Normal row shows only
            // its file entry.
            normalHolder.adContainer.setBackgroundResource(R.color.white);
            normalHolder.studioItem.setVisibility(View.VISIBLE);
            normalHolder.adContainer.setVisibility(View.GONE);
            // Loading is handed to the shared loader with the path and a category string;
            // ClientShare rows pass a different category.
            imageLoader.displayImage(currentPath,normalHolder.thumbImage,"my_studio_videos");
            // The millisecond timestamp becomes a Date formatted as month/day/year, three spaces,
            // then 24-hour time, in the device's default time zone; a new formatter is built on
            // each bind.
            long lastTime = Long.parseLong(currentLastModified);
            Date date = new Date(lastTime);
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy   HH:mm");
            String time = sdf.format(date);
            normalHolder.timeText.setText(time);
            normalHolder.titleText.setText(currentName);

        } else if (mode == ViewMode.ClientShare) {
            //设置背景颜色
            if (convertView != null) {
                // Alternating backgrounds: odd positions such as 1, 3 and 5 get one color, even
                // positions the other.
                if (position % 2 != 0) {
                    convertView.setBackgroundColor(0xfff9f9f9);
                } else {
                    convertView.setBackgroundColor(0xffffffff);
                }
            }
            //加载缩略图并设置标题，大小等
            imageLoader.displayImage(currentPath,clientShareHolder.thumb, "video");
            clientShareHolder.title.setText(currentName);
            clientShareHolder.size.setText(currentSize);
            long lastTime =Long.parseLong(currentLastModified);
            Date date = new Date(lastTime);
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy   HH:mm");
            String time = sdf.format(date);
            clientShareHolder.time.setText(time);
        }
        if(mode==ViewMode.Normal) {
            // Hidden first so a recycled row never keeps the overlay of the row it showed before;
            // it reappears only when selectMode is on and this row's isSelect is "1".
            normalHolder.selectBackView.setVisibility(View.GONE);
            if(selectMode) {
                if(currentSelect.equals("1")) {
                    normalHolder.selectBackView.setVisibility(View.VISIBLE);
                }else {
                    normalHolder.selectBackView.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }
    /**
     * Cached view lookups for a Normal row, stored as that row's tag.
     */
    class NormalHolder { //正常模式holder
        public RelativeLayout studioItem;
        public RelativeLayout thumbLayout;
        public ImageView thumbImage;
        public ImageView stateIcon;
        public RelativeLayout moreMenu;
        public ImageView shareButton;
        public TextView titleText;
        public TextView timeText;
        public FrameLayout adContainer;
        public LinearLayout selectBackView;
        public RelativeLayout adLayout;
        public ImageView adCover;
        public TextView adName;
        public TextView adPaper;
        public Button adAction;
    }
    /**
     * Holder for a ClientShare row; path is the file returned when the row is tapped.
     */
    class ClientShareHolder { //ClientShare模式的holder
        public String path;
        public ImageView thumb;
        public TextView title;
        public TextView size;
        public TextView time;
    }
    /**
     * Serves thumbnail and state-icon taps in Normal mode and whole-row taps in ClientShare mode;
     * the branch taken follows the adapter mode, not the view.
     */
    class ThumbClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mode == ViewMode.Normal) {
                // Only ImageView taps open a player; other views do nothing in Normal mode.
                if (v instanceof ImageView) {
                    ImageView imageView = (ImageView) v;
                    //获取路径
                    String path = (String) imageView.getTag(R.id.iv_state_icon);
                    //调用系统播放器播放视频或者音乐
                    Intent in = new Intent(Intent.ACTION_VIEW);
                    String type =null;
                    if(Tools.getMediaType(path)==0) {
                        type = "video/*";
                    }else {
                        type = "audio/*";
                    }
                    in.setDataAndType(Uri.parse("file://" + path), type);
                    context.startActivity(in);
                }
            } else if (mode == ViewMode.ClientShare){
                // Hands the tapped file back to the activity that started this screen: the result
                // carries a fixed results extra and the file URI as data, then the hosting
                // activity finishes.
                Bundle mBundle = new Bundle();
                mBundle.putString("results", "Thanks Thanks");
                Intent mIntent = new Intent();
                mIntent.putExtras(mBundle);
                mIntent.setData(Uri.parse("file://" + ((ClientShareHolder)v.getTag()).path));
                ((Activity)context).setResult(Activity.RESULT_OK, mIntent);
                ((Activity)context).finish();
            }
        }
    }

    class MoreMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	showPopupMenu(v);
        }
    }

	/**
	 * Builds a two-entry popup anchored to the menu button: id 1 delete, id 2 rename, in that
	 * order. The anchor view is captured so the handler reads its path and position tags when an
	 * entry is picked.
	 */
	private void showPopupMenu(final View v){
		popupMenu = new PopupMenu(context, v,Gravity.TOP|Gravity.RIGHT);
        Menu menu = popupMenu.getMenu();
        menu.add(0,1,0,context.getResources().getString(R.string.delete));  
        menu.add(0,2,1,context.getResources().getString(R.string.rename));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1: {
                            String path = (String) v.getTag(R.id.rl_more_menu);
                            // The position tag was stored as an Integer and is unboxed here; it is
                            // the index the row had when last bound.
                            int pos=  (Integer) v.getTag(R.id.iv_share);
                            deleteItem(context,pos,path,MyStudioAdapter.this);
                    }
                        break;
                    case 2:
                    	String path = (String) v.getTag(R.id.rl_more_menu);
                        int pos=  (Integer) v.getTag(R.id.iv_share);
                        renameItem(context,pos,path,MyStudioAdapter.this);
                        break;
                    default:
                        break;
                }
            // Returning false reports the click as not consumed; the chosen action has already
            // run.
            return false;
			}
		});
        popupMenu.show();
	}

    /**
     * Asks for confirmation first; only the confirm click acts. It then deletes the file, removes
     * the row at position (ignored if out of range), creates a MediaScanner for the deleted file
     * and sets MainActivity's needRefresh and lastStudioPath statics.
     */
    public void deleteItem(final Context context,final int position,final String path,final MyStudioAdapter adapter) {
        DialogUtils.showTipsDialog(context,context.getString(R.string.sure_delete),context.getString(R.string.sure_delete_file),false, new View.OnClickListener() {
            public void onClick(View view) {
                FileUtil.deleteFile(path);
                adapter.removeItem(position);
                new MediaScanner(context, new File(path));
                MainActivity.needRefresh=true;
                MainActivity.lastStudioPath="";
            }
        });

    }

    /**
     * Shows an input dialog and wires its OK button; the layout DialogUtils builds must contain
     * the dialog_edit and bt_dialog_ok views.
     */
    public void renameItem(final Context context,final int position,final String path,final MyStudioAdapter adapter) {
        final Dialog dialog=DialogUtils.showInputDialog(context, context.getString(R.string.rename_dialog_title), null, null, null);
        final EditText editText = (EditText) dialog.findViewById(R.id.dialog_edit);
        Button okButton = (Button) dialog.findViewById(R.id.bt_dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String name = editText.getText().toString();
                if(TextUtils.isEmpty(name)) {
                    ToastUtil.show(MyStudioAdapter.this.context.getResources().getString(R.string.rename_no_text));
                }else {
                    // The new path keeps the old folder and extension: parent "/sdcard/out", name
                    // "trip" and extension "mp4" give "/sdcard/out/trip.mp4".
                    String extension = FileUtil.getFileExtension(path);
                    String parentPath = FileUtil.getParentPath(path);
                    String newPath = parentPath + File.separator + name + "." +extension;
                    // A name that another file already has is not taken, so no video is replaced;
                    // the row changes only when the file was renamed.
                    if (!new File(newPath).exists() && FileUtil.renameFile(path, newPath)) {
                        adapter.updateItem(position, name, newPath);
                        // Both the old and the new path get a MediaScanner, so each location is
                        // scanned.
                        new MediaScanner(context, new File(path));
                        new MediaScanner(context, new File(newPath));
                        MainActivity.needRefresh=true;
                        MainActivity.lastStudioPath="";
                    }
                }
                // The dialog closes in every case, including after the empty-name toast.
                dialog.dismiss();
            }
        });
    }

    /**
     * Opens ShareActivity for the tapped row's file with fixed extras; the position extra is the
     * row index stored at the last bind.
     */
    class ShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // These keys are the reverse of the menu button's: path under iv_share, position under
            // iv_state_icon.
            String src_path = (String) v.getTag(R.id.iv_share);
            int listItemPosition=  (Integer) v.getTag(R.id.iv_state_icon);
            Intent intent = new Intent();
            intent.setClass(context,ShareActivity.class);
            intent.putExtra("tag", 4);
            intent.putExtra("path", src_path);
            intent.putExtra("exporttype", "3");
            intent.putExtra("path", src_path);
            intent.putExtra("position",listItemPosition);
            intent.putExtra("enableads", false);
            intent.putExtra("export2share", false);
            // The application-wide export status is reset to 0 before the share screen starts.
            VideoEditorApplication.exportStatus=0;
            context.startActivity(intent);
        }
    }


}
