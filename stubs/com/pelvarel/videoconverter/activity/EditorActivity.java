// Stand-in for the video editor of the larger program (activity.EditorActivity), which this code
// does not hold: a plain screen that lists the clips it was handed.
package com.pelvarel.videoconverter.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvarel.videoconverter.tool.ImageDetailInfo;

import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the paths of the clips in "serializableImgData" (a MediaDatabase, from the chooser) or of
 * the images in "momentImages" (from the file-scan notification).
 */
public class EditorActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> paths = new ArrayList<>();
        MediaDatabase database = (MediaDatabase) getIntent().getSerializableExtra("serializableImgData");
        Serializable images = getIntent().getSerializableExtra("momentImages");
        if (database != null) {
            for (MediaClip clip : database.getClipArray()) {
                paths.add(clip.path);
            }
        } else if (images instanceof List) {
            for (Object image : (List<?>) images) {
                paths.add(image instanceof ImageDetailInfo ? ((ImageDetailInfo) image).path : String.valueOf(image));
            }
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
        setContentView(listView);
    }
}
