package com.pelvarel.videoconverter.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * Popup list of choices (the resolutions of the trim screen), one row per item. A tap goes to the
 * given listener with the item's index; a touch outside closes the popup. Background and text
 * follow the context's theme.
 */
public class ResolutionPopup<T> extends PopupWindow {

    public ResolutionPopup(Context context, ArrayList<T> items, AdapterView.OnItemClickListener itemClickListener) {
        super(context);
        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<T>(context, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(itemClickListener);
        setContentView(listView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
    }
}
