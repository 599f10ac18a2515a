/*
 * Lets the user cut several ranges out of one video and export them joined. A SurfaceView callback
 * opens the player when the surface appears and releases it when the surface goes; onPrepared then
 * reads the duration once and sets up the seek bar. Dragging the seek bar's thumbs sets trimStart
 * and trimEnd. Playback stays inside that range, driven by a 50 ms tick. addRange copies the
 * current range into the clips list shown in the grid. exportClips sums the ranges, hands a copy
 * of the list to VideoEditorApplication and opens ShareActivity.
 */
package com.pelvarel.videoconverter.activity;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsavel.videoeditor.activity.Tools;
import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.adapter.ClipAdapter;
import com.pelvarel.videoconverter.manager.FileManager;
import com.pelvarel.videoconverter.tool.ToastUtil;
import com.pelvarel.videoconverter.util.FileUtil;
import com.pelvarel.videoconverter.util.NameValidator;
import com.pelvarel.videoconverter.view.TrimToolSeekBar;

import org.stagex.danmaku.helper.SystemUtility;
import org.stagex.danmaku.player.AbsMediaPlayer;
import org.xvideo.videoeditor.database.MediaClipTrim;

import java.io.File;
import java.util.ArrayList;

/**
 * Keeps several ranges of one video: the seek bar picks a range, "add" lists it, a tap on a listed
 * range deletes or moves it, and export joins the ranges in list order (export type 5).
 */
public class MultiTrimActivity extends BaseActivity implements AbsMediaPlayer.OnPreparedListener,
        AbsMediaPlayer.OnCompletionListener, AbsMediaPlayer.OnErrorListener {
    private String inputPath;
    private String inputName;
    private AbsMediaPlayer mediaPlayer;
    private TrimToolSeekBar trimSeekBar;
    private ImageView playIcon;
    private TextView startLabel;
    private TextView endLabel;
    /**
     * Ranges in the order export joins them; each change to this list is followed by a call that
     * redraws the grid.
     */
    private final ArrayList<MediaClipTrim> clips = new ArrayList<>();
    private ClipAdapter clipAdapter;
    /**
     * Video length in ms; it stays 0 until the first onPrepared, which uses that to set up the
     * seek bar only once.
     */
    private int mediaDuration;
    /**
     * The chosen range in ms. trimStart starts at 0 and trimEnd is set to the full duration on
     * first preparation, so the first range is the whole video.
     */
    private int trimStart;
    private int trimEnd;

    /** The seek bar asks for a redraw with what 10. */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 10) {
                trimSeekBar.invalidate();
            }
        }
    };

    /** While playing, moves the seek bar's cursor every 50 ms and stops at the range's end. */
    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            // The tick ends its own chain once playback stops or the player is released;
            // togglePlayback starts a new chain.
            if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                return;
            }
            int position = mediaPlayer.getCurrentPosition();
            // Stops within one tick of the range's end instead of playing past it: with trimEnd
            // 8000, a position of 7960 gives 8010 ≥ 8000, so playback pauses and rewinds to
            // trimStart.
            if (position + 50 >= trimEnd) {
                pausePlayback();
                mediaPlayer.seekTo(trimStart);
                trimSeekBar.setProgress(0);
                return;
            }
            // Progress is a fraction of the range, not of the video: for range 2000–8000, position
            // 5000 gives 3000 / 6000 = 0.5.
            trimSeekBar.setProgress((float) (position - trimStart) / (trimEnd - trimStart));
            handler.postDelayed(this, 50);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_trim);
        inputPath = getIntent().getStringExtra("path");
        inputName = getIntent().getStringExtra("name");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.multi_trim_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_back_white);

        startLabel = (TextView) findViewById(R.id.tv_multi_trim_start);
        endLabel = (TextView) findViewById(R.id.tv_multi_trim_end);
        playIcon = (ImageView) findViewById(R.id.iv_multi_trim_play);
        findViewById(R.id.fl_multi_trim_player).setOnClickListener(v -> togglePlayback());
        findViewById(R.id.bt_multi_trim_add).setOnClickListener(v -> addRange());

        trimSeekBar = (TrimToolSeekBar) findViewById(R.id.tsb_multi_trim);
        trimSeekBar.setVideoPath(inputPath);
        trimSeekBar.setSeekBarListener(new TrimToolSeekBar.SeekBarListener() {
            @Override
            public void onSeekProgress(TrimToolSeekBar seekBar, float percent) {
                if (mediaPlayer != null) {
                    // The inverse of the tick's mapping: percent 0.5 in range 2000–8000 seeks to
                    // 5000.
                    mediaPlayer.seekTo(trimStart + (int) ((trimEnd - trimStart) * percent));
                }
            }

            @Override
            public void onRangeChanged(TrimToolSeekBar seekBar, float minValue, float maxValue, int thumbID, MotionEvent e) {
                // A thumbID of -1 is ignored; 0 is the start thumb and any other value is the end
                // thumb.
                if (mediaPlayer == null || thumbID == -1) {
                    return;
                }
                // Playback pauses while a thumb moves, so the tick does not run against the
                // changing range.
                pausePlayback();
                // minValue and maxValue are fractions of the whole video, not of the range: 0.25
                // of a 60000 ms video asks for 15000 ms.
                if (thumbID == 0) {
                    // As in TrimActivity, only the start is snapped to the nearest key frame.
                    trimStart = Tools.getKeyFrameTime(inputPath, (int) (mediaDuration * minValue), Tools.KeyFrameMode.mode_closer);
                    mediaPlayer.seekTo(trimStart);
                } else {
                    trimEnd = (int) (mediaDuration * maxValue);
                    mediaPlayer.seekTo(trimEnd);
                }
                showRange();
            }
        });

        // Both sizes passed to the adapter are a quarter of the screen width, e.g. 270 pixels on a
        // 1080-pixel-wide screen.
        int size = getResources().getDisplayMetrics().widthPixels / 4;
        clipAdapter = new ClipAdapter(this, clips, size, size);
        GridView clipGrid = (GridView) findViewById(R.id.gv_multi_trim_clips);
        clipGrid.setAdapter(clipAdapter);
        clipGrid.setOnItemClickListener((parent, view, position, id) -> showClipMenu(view, position));

        // The player lives as long as the surface: it is opened when the surface is created and
        // released when it is destroyed; the chosen range is kept.
        ((SurfaceView) findViewById(R.id.sv_multi_trim)).getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // A new player is created each time the surface is created, so its listeners and
                // display are set again on each one.
                mediaPlayer = AbsMediaPlayer.getMediaPlayer(true);
                mediaPlayer.setOnPreparedListener(MultiTrimActivity.this);
                mediaPlayer.setOnCompletionListener(MultiTrimActivity.this);
                mediaPlayer.setOnErrorListener(MultiTrimActivity.this);
                mediaPlayer.setDisplay(holder);
                mediaPlayer.setDataSource(inputPath);
                // Preparation is asynchronous; onPrepared continues the set-up.
                mediaPlayer.prepareAsync();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                releasePlayer();
            }
        });
    }

    @Override
    public void onPrepared(AbsMediaPlayer player) {
        // Only the first preparation sets up the duration and seek bar. After the surface is
        // recreated, the kept range is reused and the player only seeks to its start.
        if (mediaDuration <= 0) {
            mediaDuration = player.getDuration();
            trimEnd = mediaDuration;
            trimSeekBar.initDuration(mediaDuration, handler);
            trimSeekBar.setRange(trimStart, trimEnd, mediaDuration);
        }
        player.seekTo(trimStart);
        // setTriming(true) is the seek bar's paused state, as in pausePlayback; togglePlayback
        // sets it to false while playing.
        trimSeekBar.setTriming(true);
        showRange();
    }

    @Override
    public void onCompletion(AbsMediaPlayer player) {
        // When the video ends inside the range (trimEnd at the full duration), playback resets to
        // the range start, as the tick does.
        pausePlayback();
        player.seekTo(trimStart);
        trimSeekBar.setProgress(0);
    }

    @Override
    public boolean onError(AbsMediaPlayer player, int what, int extra) {
        // Any player error shows a toast and closes the screen.
        ToastUtil.show(R.string.openvideo_error, -1, 1);
        finish();
        return true;
    }

    private void showRange() {
        startLabel.setText(SystemUtility.getTimeMinSecFormt(trimStart));
        endLabel.setText(SystemUtility.getTimeMinSecFormt(trimEnd));
    }

    /** Plays the chosen range from its start, or pauses. */
    private void togglePlayback() {
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            pausePlayback();
            return;
        }
        int position = mediaPlayer.getCurrentPosition();
        // Resumes from the paused position when it lies inside the range. Otherwise, before the
        // start or within 50 ms of the end, it restarts from trimStart.
        if (position < trimStart || position + 50 >= trimEnd) {
            mediaPlayer.seekTo(trimStart);
        }
        mediaPlayer.start();
        trimSeekBar.setTriming(false);
        playIcon.setVisibility(View.GONE);
        // Removing before posting keeps a single tick chain, even after a quick pause and play.
        handler.removeCallbacks(positionTick);
        handler.post(positionTick);
    }

    private void pausePlayback() {
        // Also runs with no player, e.g. from onPause after the surface is gone, so the seek bar
        // and play icon still return to the paused state.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        trimSeekBar.setTriming(true);
        playIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Lists the chosen range with its first frame as thumbnail. Ranges of 100 ms or less are
     * refused, as in TrimActivity.
     */
    private void addRange() {
        if (trimEnd - trimStart <= 100) {
            ToastUtil.show(R.string.invalid_param, -1, 1);
            return;
        }
        MediaClipTrim clip = new MediaClipTrim();
        clip.startTime = trimStart;
        // A range is stored as start and length: 2000–8000 becomes startTime 2000, duration 6000.
        clip.duration = trimEnd - trimStart;
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(inputPath);
            // getFrameAtTime takes microseconds. The long multiply keeps a start past about 35
            // minutes (2147483 ms) from overflowing int.
            clip.bitmap = retriever.getFrameAtTime(trimStart * 1000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When the frame read fails, only the thumbnail assignment is skipped; the range is still
        // listed.
        clips.add(clip);
        clipAdapter.notifyDataSetChanged();
    }

    /** A tap on a listed range offers to delete it or to move it one place up or down. */
    private void showClipMenu(View anchor, final int position) {
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        Menu menu = popupMenu.getMenu();
        menu.add(0, 0, 0, R.string.delete);
        // Move up is offered only below the first row and move down only above the last, so the
        // target index stays inside the list.
        if (position > 0) {
            menu.add(0, 1, 1, R.string.multi_trim_move_up);
        }
        if (position < clips.size() - 1) {
            menu.add(0, 2, 2, R.string.multi_trim_move_down);
        }
        popupMenu.setOnMenuItemClickListener(item -> {
            // Item id 0 deletes; 1 moves the range to position - 1 and 2 moves it to position + 1.
            if (item.getItemId() == 0) {
                clips.remove(position);
                clipAdapter.notifyDataSetChanged();
            } else {
                clipAdapter.moveClip(position, item.getItemId() == 1 ? position - 1 : position + 1);
                // moveClip hides the placed row until a drag ends; there is no drag here.
                clipAdapter.hidePlacedItem = false;
            }
            return true;
        });
        popupMenu.show();
    }

    /**
     * Hands the ranges to the engine through VideoEditorApplication.trimClips and opens
     * ShareActivity with a type 5 trim bundle, as TrimActivity.startShareActivity does.
     */
    private void exportClips() {
        if (clips.isEmpty()) {
            ToastUtil.show(R.string.multi_trim_no_range, -1, 1);
            return;
        }
        pausePlayback();
        File outputDir = new File(FileManager.getDcimDirFor(3));
        outputDir.mkdirs();
        // A base name that passes NameValidator gives a trim name derived from the input name;
        // otherwise a generic output name is used.
        String outputPath = outputDir + "/" + (NameValidator.isValid(FileUtil.getBaseName(inputName))
                ? FileManager.getTrimFileName(this, ".mp4", inputName, 0)
                : FileManager.getOutputFileName(this, ".mp4", ""));
        // The new duration is the sum of the ranges: ranges of 3000 and 4500 ms give 7500.
        int newDuration = 0;
        for (MediaClipTrim clip : clips) {
            newDuration += clip.duration;
        }
        // A copy, so deleting or moving ranges here after export does not change the list handed
        // over.
        VideoEditorApplication.trimClips = new ArrayList<>(clips);
        // A ShareActivity still open from an earlier export is closed before the new one starts.
        if ((ShareActivity.instance != null) && (!ShareActivity.instance.finished)) {
            ShareActivity.instance.finish();
        }
        ArrayList<String> inputPathList = new ArrayList<>();
        inputPathList.add(inputPath);
        Bundle bundle = new Bundle();
        bundle.putInt("editType", 5);
        bundle.putStringArrayList("inputPathList", inputPathList);
        bundle.putString("outputPath", outputPath);
        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("old_video_duration", mediaDuration);
        intent.putExtra("new_video_duration", newDuration);
        intent.putExtra("fromType", "compress");
        intent.putExtra("resolution", "");
        intent.putExtra("exporttype", "1");
        intent.putExtra("tag", 2);
        intent.putExtra("trim_bundle", bundle);
        VideoEditorApplication.exportStatus = 0;
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_trim_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_video_export) {
            exportClips();
        } else {
            // Other items go to the default handling, which returns its own result.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses playback; the player itself lives until the surface is
        // destroyed.
        pausePlayback();
    }

    private void releasePlayer() {
        // The tick is removed first so it never runs against a released player.
        handler.removeCallbacks(positionTick);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Calling this after surfaceDestroyed is harmless: with the player already null, it only
        // removes pending ticks.
        releasePlayer();
        trimSeekBar.release();
        super.onDestroy();
    }
}
