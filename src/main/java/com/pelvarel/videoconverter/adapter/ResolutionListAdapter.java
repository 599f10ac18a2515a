/*
 * Lists CompressResolution choices as radio rows showing the ratio and the expected size, and
 * checks the row whose name equals the selected name. The selection is held as a name string.
 * setSelectedResolution replaces it without redrawing, so the caller has to refresh the list. The
 * entry whose name matches the compress_p480 string gets an extra icon.
 */
package com.pelvarel.videoconverter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.tool.CompressResolution;

import java.util.ArrayList;

public class ResolutionListAdapter extends BaseAdapter {

    private class ViewHolder {  
        RadioButton checkBox;
        ImageView bestIcon;
        TextView scaleText;
        TextView sizeText;
    }  
  
    private LayoutInflater inflater;
    private Context context;
    
    private ArrayList<CompressResolution> resolutions;
    private String selectedResolution;
    
    public ResolutionListAdapter(Context context, 
            ArrayList<CompressResolution> resolutions, String selectedResolution) {
        this.inflater = LayoutInflater.from(context);

        this.context = context;
        this.resolutions = resolutions;
        this.selectedResolution = selectedResolution;
    }

    @Override
    public int getCount() {
        // resolutions must be non-null here; only getItem returns null for a null list.
        return resolutions.size();
    }

    @Override
    public Object getItem(int position){
        return resolutions == null ? null : resolutions.get(position);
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
            convertView = inflater.inflate(R.layout.adapter_resolution_list_item, null);
            viewHolder.checkBox = (RadioButton) convertView.findViewById(R.id.rb_select);
            
            viewHolder.bestIcon = (ImageView) convertView.findViewById(R.id.iv_best_resolution_icon);
            
            viewHolder.scaleText = (TextView) convertView.findViewById(R.id.tv_compress_scale);
            viewHolder.sizeText = (TextView)convertView.findViewById(R.id.tv_compress_size);
            convertView.setTag(viewHolder);  
        } else{  
            viewHolder = (ViewHolder) convertView.getTag();  
        } 
        CompressResolution r = resolutions.get(position);
        // Matching is by exact name text, so a null or unknown selection leaves every row
        // unchecked.
        if (r.name.equals(selectedResolution)) {
            viewHolder.checkBox.setChecked(true);
        } else {
            viewHolder.checkBox.setChecked(false);
        }
        // Compares against the localized string resource, so the icon follows whatever text that
        // resource holds in the current locale.
        if (r.name.equals(context.getString(R.string.compress_p480))) {
            viewHolder.bestIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.bestIcon.setVisibility(View.GONE);
        }
        viewHolder.checkBox.setText(r.name);
        viewHolder.scaleText.setText(r.ratio);
        // The resource text is joined directly to sizeText with no separator added.
        viewHolder.sizeText.setText(context.getString(R.string.compress_after_video_size) + r.sizeText);
        return convertView;
    }
    
    /**
     * The checked state changes only when getView runs again, for example after
     * notifyDataSetChanged.
     */
    public void setSelectedResolution(String resolution) {
        this.selectedResolution = resolution;
    }
    
    public String getSelectedResolution() {
        return selectedResolution;
    }
}
