/*
 * Lets the user pick a time range on a video and export it as a trimmed clip, an mp3 audio file,
 * or a copy re-encoded at a chosen resolution, depending on the "editor_type" intent extra.
 * onCreate reads the intent and builds the resolution list, then a surface callback creates a
 * player (a default or a VLC-based one, chosen by file extension). Player callbacks become
 * numbered Messages on playbackHandler, so UI work runs on the main thread. Once prepared,
 * playback starts and a Timer task polls the position every 50 ms, looping back to trimStart at
 * trimEnd. The trim range in milliseconds is shared by the seek bar, the duration dialog, the
 * timer and the exports; each export checks free storage and then hands off to ShareActivity or
 * Tools.startVideoExport.
 */
package com.pelvarel.videoconverter.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.ads.ActivityTracker;
import com.pelvarel.videoconverter.ads.AdUnitIds;
import com.pelvarel.videoconverter.manager.FileManager;
import com.pelvarel.videoconverter.tool.ActivityHelper;
import com.pelvarel.videoconverter.tool.Logger;
import com.pelvarel.videoconverter.tool.ToastUtil;
import com.pelvarel.videoconverter.util.DialogUtils;
import com.pelvarel.videoconverter.util.FileUtil;
import com.pelvarel.videoconverter.util.NameValidator;
import com.pelvarel.videoconverter.view.ResolutionPopup;
import com.pelvarel.videoconverter.view.TrimToolSeekBar;
import com.obsavel.videoeditor.activity.Tools;

import hl.productor.fxlib.EffectLib;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.stagex.danmaku.helper.SystemUtility;
import org.stagex.danmaku.player.AbsMediaPlayer;
import org.stagex.danmaku.player.DefMediaPlayer;
import org.stagex.danmaku.player.VlcMediaPlayer;
import org.stagex.danmaku.player.VlcMediaPlayerv6;

/**
 * Of the listener methods below, those that matter only wrap the event in a Message and post it to
 * playbackHandler. The SeekBar, click and touch methods have empty bodies or return false.
 */
public class TrimActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, AbsMediaPlayer.OnBufferingUpdateListener, AbsMediaPlayer.OnCompletionListener, AbsMediaPlayer.OnErrorListener, AbsMediaPlayer.OnInfoListener, AbsMediaPlayer.OnPreparedListener, AbsMediaPlayer.OnProgressUpdateListener, AbsMediaPlayer.OnVideoSizeChangedListener {
    /**
     * The period of the position timer, and the margin within which a position counts as having
     * reached trimEnd.
     */
    private final int positionToleranceMs = 50;
    /**
     * The single polling task that is live at a time; startPositionTimer cancels the old one
     * before scheduling a new one, and onDestroy cancels it.
     */
    private PositionTimerTask positionTask = null;
    /**
     * Daemon Timer, created lazily by startPositionTimer and reused by later calls.
     */
    private Timer positionTimer = null;
    private Context context;
    private AdapterView.OnItemClickListener popupItemClickListener;
    private Toolbar toolbar;
    private AdView adView;
    private LinearLayout bottomLayout;
    /**
     * The thumb last pressed on the trim bar (0 is the start thumb, 1 the end thumb), read on
     * ACTION_UP to pick which label to update and where to seek. showTimeSelector resets it to 0.
     */
    private int touchedThumb;
    private TrimToolSeekBar trimSeekBar;
    private LinearLayout resolutionLayout;
    private TextView resolutionLabel;
    private TextView startTimeLabel;
    private TextView endTimeLabel;
    private Button durationButton;
    private LinearLayout bannerContainer;
    private ProgressDialog progressDialog;
    /**
     * While true, progress ticks leave timeLabel alone; it starts false here.
     */
    private boolean timeLabelFrozen = false;
    private Handler playbackHandler;
    /**
     * Null until a surface is created and initPlayer runs, and null again after destroyMediaPlayer
     * or onDestroy, so most callers check it first.
     */
    private AbsMediaPlayer mediaPlayer = null;
    /**
     * Dismisses progressDialog on any message it receives, provided the field has been set.
     */
    private Handler progressDismissHandler;
    private TextView timeLabel;
    /**
     * Clamped to zero before each export so it is never passed on negative.
     */
    private int startOffset;
    /**
     * True when the last ACTION_DOWN landed on a thumb (thumbID not -1); ACTION_UP only seeks and
     * updates labels when it is set.
     */
    private boolean thumbTouched;
    /**
     * The first two entries are the frame's sides and are compared to tell landscape from
     * portrait; entry 3 is sent to ShareActivity as the old duration, so the array needs at least
     * four entries.
     */
    private int[] videoSize;
    /**
     * Makes onWindowFocusChanged size the layout only once, on the first focus change.
     */
    private boolean layoutAdjusted;
    private FrameLayout playerContainer;
    private TextView compressRateLabel;
    private Button playButton;

    /**
     * Runs before onCreate, so it only sets defaults and builds listeners that touch no views. The
     * listeners rely on fields set later: resolutionPopup by showResolutionPopup and
     * resolutionOptions by initResolutions.
     */
    public TrimActivity() {
        this.tag = "TrimActivity";
        this.playlist = null;
        this.playlistIndex = -1;
        this.mediaReady = false;
        this.playbackStarted = false;
        this.currentPlayPosition = -1;
        this.mediaDuration = -1;
        this.displayMode = 0;
        this.outputPath = null;
        this.musicOutputPath = null;
        this.shortSide = 0;
        this.preparedFlag = false;
        this.restartPending = false;
        this.layoutAdjusted = false;
        // Created on the thread that builds the activity, so handleMessage runs on that thread's
        // looper.
        this.progressDismissHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                if (TrimActivity.this.progressDialog != null) {
                    TrimActivity.this.progressDialog.dismiss();
                }
            }
        };
        this.popupDismissListener = new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        };
        this.popupItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Dismisses the popup, shows the estimate for the chosen option, then reads that
                // option back from resolutionLabel to start compression. showResolutionInfo must
                // run first, because startCompress and startShareActivity both take the resolution
                // from the label text it sets.
                TrimActivity.this.resolutionPopup.dismiss();
                Log.e("PPPPP", "OnItemClickListener setTargetResolution");
                TrimActivity.this.showResolutionInfo(TrimActivity.this.computeResolutionInfo(TrimActivity.this.resolutionOptions.get(index)));
                if (TrimActivity.this.resolutionOptions.get(index).equalsIgnoreCase("1080P")) {
                }
                TrimActivity.this.startCompress(TrimActivity.this.resolutionLabel.getText().toString().trim());
            }
        };
    }

    /**
     * Set true by the prepared message (16389). The next timer tick (16390) clears it and pauses
     * at trimStart, so playback started on prepare stops after its first tick.
     */
    private Boolean preparedFlag;
    private ResolutionPopup<String> resolutionPopup;
    /**
     * Latest position from the timer task, -1 until the first tick; after a restart it is used to
     * put the seek bar back where playback was.
     */
    private int currentPlayPosition;
    /**
     * Makes the end-time label and seek-bar range be set from the duration only once.
     */
    private boolean durationShown;
    /**
     * Set when the prepared player is a default or VLC player; startPlaybackIfReady does nothing
     * until it is true.
     */
    private boolean mediaReady;
    /**
     * Makes startPlaybackIfReady start the player and the timer once per player; onRestart clears
     * it for the new player.
     */
    private boolean playbackStarted;
    /**
     * Last known position (the timer's tick or the dragged trimStart), passed to the duration
     * dialog.
     */
    private int lastPosition;
    /**
     * Set by onRestart when the player has to be rebuilt. The prepared message then keeps the
     * resolution already on the label, and the first tick puts back the earlier progress instead
     * of resetting it.
     */
    private Boolean restartPending;
    private String inputPath;
    /**
     * Holds the single input path, sent to the exporters; its first entry also goes out as
     * "oldPath".
     */
    private ArrayList<String> inputPathList = new ArrayList<>();
    /**
     * Taken from the intent by readPlaylist; the player opens the entry at playlistIndex, not
     * inputPath.
     */
    private ArrayList<String> playlist;
    private int playlistIndex;
    private String inputName;
    private String editorType;
    private SurfaceView vlcSurface;
    private SurfaceHolder vlcSurfaceHolder;
    private SurfaceView defaultSurface;
    private SurfaceHolder defaultSurfaceHolder;
    /**
     * The live activity, set in onCreate and cleared in onDestroy only if it still points to this
     * object.
     */
    public static TrimActivity instance;
    File outputDir;
    File musicDir;
    /**
     * The smaller of the two frame sides. It is saved under "video_orignWidth", and onCreate takes
     * a nonzero value as the sign that saved state exists; it also feeds resolutionForHeight.
     */
    private int shortSide;
    private ArrayList<String> resolutionOptions;
    private final String tag;
    /**
     * Length in ms, -1 until the prepared message or the timer task sets it; the handler treats
     * values of 0 or less as unknown.
     */
    private int mediaDuration;
    /**
     * Always 0 here and passed to adjustVideoSize, which keeps the video's own aspect ratio for
     * it.
     */
    private int displayMode;
    private String outputPath;
    private String musicOutputPath;
    private static String PATH_KEY = "path";
    /**
     * Range edges in ms. A trimEnd of 0 means the end of the media: several methods replace 0 with
     * mediaDuration, and the exports write 0 back when the range covers the whole video.
     */
    private int trimEnd;
    private int trimStart;
    /**
     * Filled with trimEnd - trimStart only while it is 0, so the value from the first export is
     * kept by later ones.
     */
    private int trimDuration;
    private TextView compressSizeLabel;
    private PopupWindow.OnDismissListener popupDismissListener;
    /**
     * Last thumb ratios (0..1 of the length) taken from the trim bar, compared with ratioEpsilon
     * to drop tiny moves. For a 120,000 ms video, 0.005 is 600 ms.
     */
    private float lastTrimStartRatio = 0.0f;
    private float lastTrimEndRatio = 0.0f;
    private final float ratioEpsilon = 0.005f;

    /**
     * Builds a cancelable horizontal dialog with progress set to 100 and returns it without
     * showing it; the caller must call show.
     */
    public static ProgressDialog createProgressDialog(Activity activity, String msg) {
        ProgressDialog localProgressDialog = new ProgressDialog(activity);
        localProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        localProgressDialog.setTitle("提示");
        localProgressDialog.setMessage(msg);
        localProgressDialog.setIcon(android.R.drawable.ic_menu_upload);
        localProgressDialog.setIndeterminate(false);
        localProgressDialog.setProgress(100);
        localProgressDialog.setCancelable(true);
        return localProgressDialog;
    }

    /**
     * With false, a new AdView is made only if none exists yet, and it uses the high unit id. With
     * true, a new AdView is always made, uses the default unit id, and replaces (and destroys)
     * whatever is in bannerContainer. bannerContainer must be set before the first call.
     */
    private final void loadBanner(boolean isDefault) {
        if (adView == null || isDefault) {
            if (adView != null) {
                adView.destroy();
            }
            adView = new AdView(this);
            if (!isDefault) {
                Log.e("ADMOB", "Admob Banner initAdview:NEW_BANNER_HIGH_ID");
                adView.setAdUnitId(AdUnitIds.NEW_BANNER_HIGH_ID);
            } else {
                Log.e("ADMOB", "Admob Banner initAdview:BANNER_ADMOB_ID");
                adView.setAdUnitId(AdUnitIds.BANNER_ADMOB_ID);
            }
            adView.setAdSize(AdSize.BANNER);
            AdListener listener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.e("ADMOB", "Admob Banner onAdLoaded:");
                    if ((adView != null) && (adView.getAdUnitId() == AdUnitIds.NEW_BANNER_HIGH_ID)) {
                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.e("ADMOB", "Admob Banner onAdFailedToLoad:" + errorCode);
                    Log.e("ADMOB", "Admob Banner ERROR_CODE_INTERNAL_ERROR is 0");
                    Log.e("ADMOB", "Admob Banner ERROR_CODE_INVALID_REQUEST is 1");
                    Log.e("ADMOB", "Admob Banner ERROR_CODE_NETWORK_ERROR is 2");
                    Log.e("ADMOB", "Admob Banner ERROR_CODE_NO_FILL is 3");
                    super.onAdFailedToLoad(errorCode);
                    // Only a no-fill reply for the high unit id leads to a reload, once, with the
                    // default unit id; other replies are only logged.
                    switch (errorCode) {
                        case AdRequest.ERROR_CODE_NO_FILL:
                            if (!isDefault) {
                                Log.e("ADMOB", "Admob Banner onAdFailedToLoad: Bingo! Switch to default ID");
                                loadBanner(true);
                            }
                            break;
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }
            };
            adView.setAdListener(listener);
            // Clears the container first, so a fallback banner replaces the failed one instead of
            // stacking under it.
            bannerContainer.removeAllViews();
            bannerContainer.addView(adView);
            AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request);
            Log.e("ADMOB", "Admob Banner addView and loadAd");
        }
    }

    /**
     * The call order matters. initViews must come before initFromIntent, which hands the path to
     * trimSeekBar. initFromIntent sets videoSize, which initResolutions needs. The handler must
     * exist before any surface callback posts to it. readPlaylist must run before initSurfaces
     * reads the playlist.
     */
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("PPPPP", "TrimActivity onCreate()");
        super.onCreate(savedInstanceState);
        Tools.loadFfmpegLibrary();

        setContentView(R.layout.trim_activity);
        context = this;
        instance = this;
        // State is restored only when the saved short side is nonzero and the size array is
        // present. initFromIntent below sets videoSize and shortSide again, so what lasts from
        // this restore is the trim range and mediaDuration.
        if ((savedInstanceState != null) && (savedInstanceState.getInt("video_orignWidth") != 0) && (savedInstanceState.getIntArray("videoSize") != null)) {
            shortSide = savedInstanceState.getInt("video_orignWidth");
            trimEnd = savedInstanceState.getInt("trim_end");
            trimStart = savedInstanceState.getInt("trim_start");
            mediaDuration = savedInstanceState.getInt("mLength");
            videoSize = savedInstanceState.getIntArray("videoSize");
        }
        initViews();
        initFromIntent();
        initResolutions();
        initPlaybackHandler();
        readPlaylist();
        // readPlaylist finishes the screen when there is nothing to play.
        if (isFinishing()) {
            return;
        }
        initSurfaces();
        // The "selected" index from the intent must fall within the playlist, or this get throws.
        String uri = this.playlist.get(this.playlistIndex);
        Logger.log("cxs", "uri=" + uri);
        // Only one surface is left visible, and that surface's surfaceCreated callback is what
        // builds the player.
        updateSurfaceVisibility(uri, false);

        // Must be found before loadBanner, which adds the AdView to this container.
        bannerContainer = (LinearLayout) findViewById(R.id.ly_banner);

        loadBanner(false);
    }

    /**
     * Keys match the restore in onCreate; shortSide goes in under "video_orignWidth", and its
     * nonzero value is what onCreate checks.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("video_orignWidth", this.shortSide);
        outState.putInt("trim_end", this.trimEnd);
        outState.putInt("trim_start", this.trimStart);
        outState.putInt("mLength", this.mediaDuration);
        outState.putIntArray("videoSize", this.videoSize);
        super.onSaveInstanceState(outState);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A trimEnd of 0 first becomes the full length. A start at or past the end only shows a toast.
     * Otherwise a two-choice dialog stores mode 0 or 1 through ActivityHelper.setTrimMode, and
     * prepareExport reads it back. Any other checked id keeps the earlier mode but still calls
     * prepareExport.
     */
    private void showTrimOptions() {
        if (this.trimEnd == 0) {
            this.trimEnd = this.mediaDuration;
        }
        if (this.trimStart >= this.trimEnd) {
            ToastUtil.show(context.getResources().getString(R.string.invalid_param), -1, 1);
        } else {
            DialogUtils.showSingleOptionDialog(this, "", context.getResources().getStringArray(R.array.trim_option_dialog_message), -1, new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                    switch (checkId) {
                        case R.id.rb_0:
                            ActivityHelper.setTrimMode(TrimActivity.this.context, 0);
                            break;
                        case R.id.rb_1:
                            ActivityHelper.setTrimMode(TrimActivity.this.context, 1);
                            break;
                    }
                    prepareExport();
                }
            });
        }
    }

    /**
     * Mode 0 exports the selected range (editType 0). Mode 1 sizes its output from the part
     * outside the range and passes editType 3. Any other stored mode does nothing. Both modes
     * check free space before building the output path.
     */
    private void prepareExport() {
        switch (ActivityHelper.getTrimMode(this.context)) {
            case 0: {
                long size = FileUtil.getFileSize(this.inputPath);
                // Estimate in bytes is the file size times 1.1 times the range's share of the
                // length. Example: 50,000,000 bytes, length 100,000 ms, range 20,000–60,000 gives
                // 50e6 × 1.1 × 0.4 = 22,000,000 bytes, or 21,484 KB after the division below.
                long exportSize = (long) (size * 1.1D * ((trimEnd - trimStart) * 1.0F / mediaDuration));
                exportSize /= 1024L;
                int path;
                // Path 2 is the SD card and 1 the other storage; this numbering is what
                // Tools.getStorageFreeKb takes.
                if (VideoEditorApplication.isStoredOnSdCard()) {
                    path = 2;
                } else {
                    path = 1;
                }
                long freeSpace = Tools.getStorageFreeKb(path);
                Tools.showExportSpaceInfo(freeSpace, exportSize, 0, 0, size / 1024L);
                // The method goes on only when the preferred storage has room. When it is short
                // and the other storage has room, a dialog offers to switch to it, and the export
                // waits for the user's next tap.
                if (exportSize > freeSpace) {
                    // With only one writable storage there is nothing to switch to, so a toast
                    // with both figures in KB ends the export.
                    if (!VideoEditorApplication.sdCardWritable) {
                        ToastUtil.show("Only one sd card~" + getResources().getString(R.string.noenough_space_ex) + "," + getResources().getString(R.string.noenough_space_ex_need) + " " + exportSize + " KB, " + getResources().getString(R.string.noenough_space_ex_cur) + " " + freeSpace + " KB ", -1, 6000);
                        return;
                    }
                    long otherFreeSpace;
                    int tipId, otherPathIndex;
                    // Checks the other storage and picks the matching tip. otherPathIndex counts
                    // from zero (0 or 1), unlike path (1 or 2).
                    if (path == 1) {
                        otherFreeSpace = Tools.getStorageFreeKb(2);
                        tipId = R.string.export_not_enough_space_change_config_tip_sd_udisk;
                        otherPathIndex = 1;
                    } else {
                        otherFreeSpace = Tools.getStorageFreeKb(1);
                        tipId = R.string.export_not_enough_space_change_config_tip_udisk_sd;
                        otherPathIndex = 0;
                    }
                    // Strictly less, so an estimate equal to the other storage's free space still
                    // ends in the toast.
                    if (exportSize < otherFreeSpace) {
                        StorageConfigDialog.show(this, tipId, otherPathIndex);
                        return;
                    } else {
                        ToastUtil.show("Have two sd card~" + getResources().getString(R.string.noenough_space_ex) + "," + getResources().getString(R.string.noenough_space_ex_need) + " " + exportSize + " KB, " + getResources().getString(R.string.noenough_space_ex_cur) + " " + otherFreeSpace + " KB ", -1, 6000);
                        return;
                    }
                }

                this.outputDir = new File(FileManager.getDcimDirFor(3));
                if (!this.outputDir.exists()) {
                    this.outputDir.mkdirs();
                }
                // The output name is built from the input name when its base name passes
                // NameValidator; otherwise a generated name is used.
                if (NameValidator.isValid(FileUtil.getBaseName(this.inputName))) {
                    this.outputPath = (this.outputDir + "/" + FileManager.getTrimFileName(this.context, ".mp4", this.inputName, 0));
                } else {
                    this.outputPath = (this.outputDir + "/" + FileManager.getOutputFileName(this.context, ".mp4", ""));
                }
                Logger.log("FileManager", "410outFilePath = " + this.outputPath);

                Logger.log("TRIM_DEBUG", "111 $$ readyForVideoExport start:" + this.trimStart + ",trim_end:" + this.trimEnd);
                if (this.trimDuration == 0) {
                    this.trimDuration = (this.trimEnd - this.trimStart);
                }
                if (this.startOffset < 0) {
                    this.startOffset = 0;
                }
                Log.e("PPPPP", "gotoShareActivityToExport 222");
                // Start and end go through unchanged here; no compression size is given (0 × 0).
                startShareActivity(0, 0, 0, 0, trimStart, trimEnd);
                break;
            }
            case 1: {
                long size = FileUtil.getFileSize(this.inputPath);
                // Estimate is 2.2 × the file size × the share of the length outside the range.
                // Example: 50,000,000 bytes, length 100,000 ms, range 20,000–60,000 gives 2.2 ×
                // 50e6 × 0.6 = 66,000,000 bytes, or 64,453 KB.
                long exportSize = (long) (2.2D * size * ((mediaDuration - (trimEnd - trimStart)) * 1.0F / mediaDuration));
                exportSize /= 1024L;
                int path;
                if (VideoEditorApplication.isStoredOnSdCard()) {
                    path = 2;
                } else {
                    path = 1;
                }
                long freeSpace = Tools.getStorageFreeKb(path);
                Tools.showExportSpaceInfo(freeSpace, exportSize, 0, 0, size / 1024L);
                if (exportSize > freeSpace) {
                    if (!VideoEditorApplication.sdCardWritable) {
                        ToastUtil.show("Only one sd card~" + getResources().getString(R.string.noenough_space_ex) + "," + getResources().getString(R.string.noenough_space_ex_need) + " " + exportSize + " KB, " + getResources().getString(R.string.noenough_space_ex_cur) + " " + freeSpace + " KB ", -1, 6000);
                        return;
                    }
                    long otherFreeSpace;
                    int tipId, otherPathIndex;
                    if (path == 1) {
                        otherFreeSpace = Tools.getStorageFreeKb(2);
                        tipId = R.string.export_not_enough_space_change_config_tip_sd_udisk;
                        otherPathIndex = 1;
                    } else {
                        otherFreeSpace = Tools.getStorageFreeKb(1);
                        tipId = R.string.export_not_enough_space_change_config_tip_udisk_sd;
                        otherPathIndex = 0;
                    }
                    if (exportSize < otherFreeSpace) {
                        StorageConfigDialog.show(this, tipId, otherPathIndex);
                        return;
                    } else {
                        ToastUtil.show("Have two sd card~" + getResources().getString(R.string.noenough_space_ex) + "," + getResources().getString(R.string.noenough_space_ex_need) + " " + exportSize + " KB, " + getResources().getString(R.string.noenough_space_ex_cur) + " " + otherFreeSpace + " KB ", -1, 6000);
                        return;
                    }
                }

                this.outputDir = new File(FileManager.getDcimDirFor(3));
                if (!this.outputDir.exists()) {
                    this.outputDir.mkdirs();
                }
                if (NameValidator.isValid(FileUtil.getBaseName(this.inputName))) {
                    this.outputPath = (this.outputDir + "/" + FileManager.getTrimFileName(this.context, ".mp4", this.inputName, 0));
                } else {
                    this.outputPath = (this.outputDir + "/" + FileManager.getOutputFileName(this.context, ".mp4", ""));
                }
                Logger.log("FileManager", "536outFilePath = " + this.outputPath);
                if (this.trimDuration == 0) {
                    this.trimDuration = (this.trimEnd - this.trimStart);
                }
                Log.e("PPPP", "gotoShareActivityToExport 333");
                // editType 3 marks this mode for ShareActivity; the same start and end are passed.
                startShareActivity(3, 0, 0, 0, trimStart, trimEnd);
                break;
            }
        }
    }

    /**
     * Any ShareActivity still open is finished first, so only one exists. Everything the exporter
     * needs travels in the "trim_bundle" extra. videoSize must have an entry at index 3 and
     * inputPathList at least one path.
     */
    protected void startShareActivity(int editType, int editTypeNew, int compressWidth, int compressHeight, int startTime, int endTime)
    {
        Logger.debug("PPPPP", "gotoShareActivityToExport editType:" + editType + ",editTyoeNew:" + editTypeNew);
        if ((ShareActivity.instance != null) && (!ShareActivity.instance.finished)) {
            ShareActivity.instance.finish();
        }
        Intent localIntent = new Intent();
        localIntent.setClass(this.context, ShareActivity.class);
        localIntent.putExtra("old_video_duration", this.videoSize[3]);
        // After startCompress zeroes trimEnd for a full-length range, this is 0 - 0 = 0.
        localIntent.putExtra("new_video_duration", endTime - startTime);

        localIntent.putExtra("fromType", "compress");

        localIntent.putExtra("resolution", this.resolutionLabel.getText().toString().trim());

        localIntent.putExtra("editor_type", this.editorType);
        localIntent.putExtra("exporttype", "1");
        localIntent.putExtra("exportduration", 0);
        localIntent.putExtra("tag", 2);
        localIntent.putExtra("enableads", true);

        localIntent.putExtra("export2share", true);
        Bundle localBundle = new Bundle();
        localBundle.putInt("editType", editType);
        localBundle.putStringArrayList("inputPathList", this.inputPathList);
        localBundle.putString("outputPath", this.outputPath);
        localBundle.putString("outputPath2", "");
        localBundle.putInt("startTime", startTime);
        localBundle.putInt("endTime", endTime);
        localBundle.putInt("compressWidth", compressWidth);
        localBundle.putInt("compressHeight", compressHeight);
        localBundle.putInt("editTypeNew", editTypeNew);
        localBundle.putString("oldPath", this.inputPathList.get(0));
        localIntent.putExtra("trim_bundle", localBundle);
        // The export status is reset before the new screen starts.
        VideoEditorApplication.exportStatus = 0;
        this.context.startActivity(localIntent);
        Logger.debug("PPPPP", "gotoShareActivityToExport startActivity ShareActivity");
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_trim_activity, menu);
        return true;
    }

    /**
     * The export action branches on editorType: "trim" exports a range, "mp3" extracts audio, and
     * both compress types open the resolution popup. Any other type does nothing, but the event is
     * still reported as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_video_export:
                if (this.editorType.equals("trim")) {
                    Logger.debug("PPPPP", "action_video_export: EditorType.TRIM");
                    exportTrim();
                } else if (this.editorType.equals("mp3")) {
                    Logger.debug("PPPPP", "action_video_export: EditorType.MP3");
                    exportMusic();
                } else if (this.editorType.equals("compress") || this.editorType.equals("compress_send")) {
                    Logger.debug("PPPPP", "action_video_export: EditorType.COMPRESS");
                    showResolutionPopup(this.resolutionOptions, this.videoSize);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Reads name, path and editor type from the intent. editorType must not be null, since equals
     * is called on it below. When "video_size" is missing, the frame size is probed from the file
     * through Tools.
     */
    public void initFromIntent() {
        this.inputName = getIntent().getStringExtra("name");
        this.inputPath = getIntent().getStringExtra(PATH_KEY);
        this.editorType = getIntent().getStringExtra("editor_type");

        this.videoSize = getIntent().getIntArrayExtra("video_size");
        if (videoSize == null) {
            this.videoSize = Tools.getVideoRealWidthHeight(this.inputPath);
            // shortSide becomes the smaller side, e.g. 1920×1080 gives 1080; with equal sides
            // entry 0 is used.
            if (videoSize[0] > videoSize[1]) {
                shortSide = this.videoSize[1];
            } else {
                shortSide = this.videoSize[0];
            }
        } else if (videoSize[0] > videoSize[1]) {
            shortSide = videoSize[1];
        } else {
            shortSide = videoSize[0];
        }
        this.trimSeekBar.setVideoPath(this.inputPath);
        this.inputPathList.add(this.inputPath);

        SimpleDateFormat df = new SimpleDateFormat("MMddHHmm");
        df.format(new Date());
        createProgressDialog(this, getString(R.string.editor_triming));
        // Both output folders are created up front; each export creates its folder again in case
        // it was removed meanwhile.
        this.outputDir = new File(FileManager.getDcimDirFor(3));
        if (!this.outputDir.exists()) {
            this.outputDir.mkdirs();
        }

        this.musicDir = new File(FileManager.getDcimCacheDir(3));
        if (!this.musicDir.exists()) {
            this.musicDir.mkdirs();
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar title depends on the same editorType values the export menu checks.
        if (this.editorType.equals("trim")) {
            toolbar.setTitle(getResources().getText(R.string.editor_trim));
        } else if (this.editorType.equals("mp3")) {
            toolbar.setTitle(getResources().getText(R.string.home_icon_videomp3));
        } else if (this.editorType.equals("compress") || this.editorType.equals("compress_send")) {
            toolbar.setTitle(getResources().getText(R.string.editor_compress));
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_back_white);

        resolutionLayout = (LinearLayout) findViewById(R.id.ll_resolution_compresss);
        resolutionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResolutionPopup(TrimActivity.this.resolutionOptions, TrimActivity.this.videoSize);
            }
        });
        resolutionLabel = (TextView) findViewById(R.id.tv_resolution);
        compressSizeLabel = (TextView) findViewById(R.id.tv_video_compress_size);
        compressRateLabel = (TextView) findViewById(R.id.tv_video_compress_rate);
        durationButton = (Button) findViewById(R.id.bt_duration_selection);
        durationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback is paused before the time dialog opens, so the range is not changed
                // under a running player.
                if ((mediaPlayer != null) && (mediaPlayer.isPlaying())) {
                    mediaPlayer.pause();
                    trimSeekBar.setTriming(true);
                    playButton.setVisibility(View.VISIBLE);
                    durationButton.setVisibility(View.GONE);
                }

                showTimeSelector();
            }
        });

        playerContainer = (FrameLayout) findViewById(R.id.fm_editor);
        playerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the video while it plays pauses it and shows the play button. The button
                // stays disabled for delay_response_time ms, after which the posted runnable turns
                // it back on.
                if ((mediaPlayer != null) && (mediaPlayer.isPlaying())) {
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setEnabled(false);
                    playbackHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playButton.setEnabled(true);
                        }
                    }, getResources().getInteger(R.integer.delay_response_time));
                    mediaPlayer.pause();
                    trimSeekBar.setTriming(true);
                    durationButton.setVisibility(View.VISIBLE);
                }
            }
        });

        playButton = (Button) findViewById(R.id.img_video);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles playback. When resuming within positionToleranceMs of trimEnd it first
                // rewinds to trimStart: at 59,970 ms with trimEnd 60,000 the gap of 30 is at most
                // 50, so it seeks. startPlaybackIfReady only acts the first time, when it starts
                // the timer.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        trimSeekBar.setTriming(true);
                        playButton.setVisibility(View.VISIBLE);
                        durationButton.setVisibility(View.VISIBLE);
                    } else if (mediaPlayer != null) {
                        Logger.log("TrimActivity", "bt_start onClick getCurrentPosition:" + mediaPlayer.getCurrentPosition() + " trim_end:" + trimEnd);
                        if (Math.abs(mediaPlayer.getCurrentPosition() - trimEnd) <= positionToleranceMs) {
                            mediaPlayer.seekTo(trimStart);
                        }
                        mediaPlayer.start();
                        startPlaybackIfReady();
                        trimSeekBar.setTriming(false);
                        playButton.setVisibility(View.GONE);
                        durationButton.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Expects the three-entry array built by computeResolutionInfo or resolutionForHeight: the
     * label, the size text and the change text.
     */
    private void showResolutionInfo(String[] result) {
        Log.e("PPPPP", "setTargetResolution:" + result[0]);
        Log.e("PPPPP", "tv_video_compress_rate:" + result[2]);
        this.resolutionLabel.setText(result[0]);
        this.compressSizeLabel.setText(String.format(this.context.getString(R.string.video_compress_size), result[1]));
        this.compressRateLabel.setText(result[2]);
    }

    /**
     * Returns [label, estimated size text, change from the input file's size] for one option.
     * Target sides come from the option number and the frame's aspect ratio, with the scaled side
     * rounded down to a multiple of 8. A label matching no branch leaves both targets at 0, so the
     * estimate is 0 bytes.
     */
    private String[] computeResolutionInfo(String resolution) {
        int targetWidth = 0;
        int targetHeight = 0;
        String[] info = new String[3];
        info[0] = resolution;

        if (resolution.equalsIgnoreCase("240P")) {
            // For 240P–360P the fixed number goes to targetWidth and the scaled one to
            // targetHeight, the reverse of 480P and up. Only their product is used below, so the
            // estimate is the same. Example for 1920×1080 at 240P: 240 and 427, rounded down to
            // 424.
            if (videoSize[0] > videoSize[1]) {
                targetWidth = 240;
                targetHeight = Math.round(targetWidth * (float) videoSize[0] / videoSize[1]);
                targetHeight = targetHeight - targetHeight % 8;
            } else {
                targetHeight = 240;
                targetWidth = Math.round(targetHeight * (float) videoSize[1] / videoSize[0]);
                targetWidth = targetWidth - targetWidth % 8;
            }
        } else if (resolution.equalsIgnoreCase("320P")) {
            if (videoSize[0] > videoSize[1]) {
                targetWidth = 320;
                targetHeight = Math.round(targetWidth * (float) videoSize[0] / videoSize[1]);
                targetHeight = targetHeight - targetHeight % 8;
            } else {
                targetHeight = 320;
                targetWidth = Math.round(targetHeight * (float) videoSize[1] / videoSize[0]);
                targetWidth = targetWidth - targetWidth % 8;
            }
        } else if (resolution.equalsIgnoreCase("360P")) {
            if (videoSize[0] > videoSize[1]) {
                targetWidth = 360;
                targetHeight = Math.round(targetWidth * (float) videoSize[0] / videoSize[1]);
                targetHeight = targetHeight - targetHeight % 8;
            } else {
                targetHeight = 360;
                targetWidth = Math.round(targetHeight * (float) videoSize[1] / videoSize[0]);
                targetWidth = targetWidth - targetWidth % 8;
            }
        } else if (resolution.equalsIgnoreCase("480P")) {
            // For 1920×1080 at 480P: height 480, width 1920×480/1080 = 853.3, rounded to 853 and
            // then down to 848.
            if (videoSize[0] > videoSize[1]) {
                targetHeight = 480;
                targetWidth = Math.round(targetHeight * (float) videoSize[0] / videoSize[1]);
                targetWidth = targetWidth - targetWidth % 8;
            } else {
                targetWidth = 480;
                targetHeight = Math.round(targetWidth * (float) videoSize[1] / videoSize[0]);
                targetHeight = targetHeight - targetHeight % 8;
            }
        } else if (resolution.equalsIgnoreCase("640P")) {
            if (videoSize[0] > videoSize[1]) {
                targetHeight = 640;
                targetWidth = Math.round(targetHeight * (float) videoSize[0] / videoSize[1]);
                targetWidth = targetWidth - targetWidth % 8;
            } else {
                targetWidth = 640;
                targetHeight = Math.round(targetWidth * (float) videoSize[1] / videoSize[0]);
                targetHeight = targetHeight - targetHeight % 8;
            }
        } else if (resolution.equalsIgnoreCase("720P")) {
            if (videoSize[0] > videoSize[1]) {
                targetHeight = 720;
                targetWidth = Math.round(targetHeight * (float) videoSize[0] / videoSize[1]);
                targetWidth = targetWidth - targetWidth % 8;
            } else {
                targetWidth = 720;
                targetHeight = Math.round(targetWidth * (float) videoSize[1] / videoSize[0]);
                targetHeight = targetHeight - targetHeight % 8;
            }
        } else if (resolution.equalsIgnoreCase("960P")) {
            if (videoSize[0] > videoSize[1]) {
                // When the two sides multiply to exactly 2088960 the short side is set to 1080.
                // This writes into the shared videoSize array, so later estimates and
                // startCompress see the changed side.
                if (videoSize[0] * videoSize[1] == 2088960) {
                    videoSize[1] = 1080;
                }
                targetHeight = 960;
                targetWidth = Math.round(targetHeight * (float) videoSize[0] / videoSize[1]);
                targetWidth = targetWidth - targetWidth % 8;
            } else {
                if (videoSize[0] * videoSize[1] == 2088960) {
                    videoSize[0] = 1080;
                }
                targetWidth = 960;
                targetHeight = Math.round(targetWidth * (float) videoSize[1] / videoSize[0]);
                targetHeight = targetHeight - targetHeight % 8;
            }
        } else if (resolution.equalsIgnoreCase("1080P")) {
            if (videoSize[0] > videoSize[1]) {
                targetHeight = 1080;
                targetWidth = Math.round(targetHeight * (float) videoSize[0] / videoSize[1]);
                targetWidth = targetWidth - targetWidth % 8;
            } else {
                targetWidth = 1080;
                targetHeight = Math.round(targetWidth * (float) videoSize[1] / videoSize[0]);
                targetHeight = targetHeight - targetHeight % 8;
            }
        }

        long size = FileUtil.getFileSize(this.inputPath);
        // Writes the full length into trimEnd when it is 0, so this estimate also changes the
        // shared range.
        if (this.trimEnd == 0) {
            this.trimEnd = this.mediaDuration;
        }
        // The int division here needs mediaDuration to be nonzero, or it throws
        // ArithmeticException.
        double compressDuration = 100 * (trimEnd - trimStart) / mediaDuration ;
        long estimatedSize = targetWidth * targetHeight * (int) compressDuration / (videoSize[0] * videoSize[1]) * (size) / 100;
        // The figure that counts: pixels × range in seconds, taken as bytes, and in any bitrate
        // mode other than 0 scaled by 7/32. Example: 848×480 = 407,040 pixels over 40,000 ms gives
        // 16,281,600 bytes in mode 0 and 3,561,600 otherwise.
        if (EffectLib.bitrateMode == 0) {
            estimatedSize = (long) (((float) (targetWidth * targetHeight)) * (trimEnd - trimStart) / 1000.0F);
        } else {
            estimatedSize = (long) (((float) (targetWidth * targetHeight)) * (trimEnd - trimStart) / 1000.0F * 7.0F / 32.0F);
        }
        info[1] = ("" + FileUtil.formatFileSize(estimatedSize, 1048576L));
        // The percentage uses long division, so the input file size must be nonzero. With
        // 16,281,600 of 50,000,000 bytes it is 100 - 32 = 68, shown as "-68%". An estimate of
        // 60,000,000 gives 100 - 120 = -20, and the else branch shows "20%".
        int percent = 100 - (int) (estimatedSize * 100L / size);
        if (percent > 0) {
            info[2] = ("-" + percent + "%");
        } else {
            info[2] = ((int) (100 * estimatedSize / size) - 100 + "%");
        }
        return info;
    }

    /**
     * Picks a default option from a side length, one step below the length's bucket: up to 320
     * gives 240P, up to 360 gives 320P, and so on until 1088, with more giving 1080P. Example:
     * 1080 gives 960P. The estimate then follows the same steps as computeResolutionInfo.
     */
    private String[] resolutionForHeight(int sideLength) {
        int targetWidth = 0;
        int targetHeight = 0;
        String[] info = new String[3];
        if (sideLength <= 320) {
            info[0] = "240P";
            // Here the option number always goes on the short side. For 1920×1080 at 960P: height
            // 960, width 1920×960/1080 = 1706.7, rounded to 1707 and then down to 1704.
            if (videoSize[0] > videoSize[1]) {
                targetHeight = 240;
                targetWidth = Math.round((float) 240 * videoSize[0] / videoSize[1]);
                targetWidth = targetWidth - targetWidth % 8;
            } else {
                targetWidth = 240;
                targetHeight = Math.round((float) 240 * videoSize[1] / videoSize[0]);
                targetHeight = targetHeight - targetHeight % 8;
            }
        } else if (sideLength <= 360) {
            info[0] = "320P";
            if (videoSize[0] > videoSize[1]) {
                targetHeight = 320;
                targetWidth = Math.round((float) videoSize[0] * 320 / videoSize[1]);
                targetWidth = targetWidth - targetWidth % 8;
            } else {
                targetWidth = 320;
                targetHeight = Math.round((float) videoSize[1] * 320 / videoSize[0]);
                targetHeight = targetHeight - targetHeight % 8;
            }
        } else if (sideLength <= 480) {
            info[0] = "360P";
            if (videoSize[0] > videoSize[1]) {
                targetHeight = 360;
                targetWidth = Math.round((float) videoSize[0] * 360 / videoSize[1]);
                targetWidth = targetWidth - targetWidth % 8;
            } else {
                targetWidth = 360;
                targetHeight = Math.round((float) videoSize[1] * 360 / videoSize[0]);
                targetHeight = targetHeight - targetHeight % 8;
            }
        } else if (sideLength <= 640) {
            info[0] = "480P";
            if (videoSize[0] > videoSize[1]) {
                targetHeight = 480;
                targetWidth = Math.round((float) videoSize[0] * 480 / videoSize[1]);
                targetWidth = targetWidth - targetWidth % 8;
            } else {
                targetWidth = 480;
                targetHeight = Math.round((float) videoSize[1] * 480 / videoSize[0]);
                targetHeight = targetHeight - targetHeight % 8;
            }
        } else if (sideLength <= 720) {
            info[0] = "640P";
            if (videoSize[0] > videoSize[1]) {
                targetHeight = 640;
                targetWidth = Math.round((float) videoSize[0] * 640 / videoSize[1]);
                targetWidth = targetWidth - targetWidth % 8;
            } else {
                targetWidth = 640;
                targetHeight = Math.round((float) videoSize[1] * 640 / videoSize[0]);
                targetHeight = targetHeight - targetHeight % 8;
            }
        } else if (sideLength <= 960) {
            info[0] = "720P";
            if (videoSize[0] > videoSize[1]) {
                targetHeight = 720;
                targetWidth = Math.round((float) videoSize[0] * 720 / videoSize[1]);
                targetWidth = targetWidth - targetWidth % 8;
            } else {
                targetWidth = 720;
                targetHeight = Math.round((float) videoSize[1] * 720 / videoSize[0]);
                targetHeight = targetHeight - targetHeight % 8;
            }
        } else if (sideLength <= 1088) {
            info[0] = "960P";
            if (videoSize[0] > videoSize[1]) {
                if (videoSize[0] * videoSize[1] == 2088960) {
                    videoSize[1] = 1080;
                }
                targetHeight = 960;
                targetWidth = Math.round((float) videoSize[0] * 960 / videoSize[1]);
                targetWidth = targetWidth - targetWidth % 8;
            } else {
                if (videoSize[0] * videoSize[1] == 2088960) {
                    videoSize[0] = 1080;
                }
                targetWidth = 960;
                targetHeight = Math.round((float) videoSize[1] * 960 / videoSize[0]);
                targetHeight = targetHeight - targetHeight % 8;
            }
        } else {
            info[0] = "1080P";
            if (videoSize[0] > videoSize[1]) {
                targetHeight = 1080;
                targetWidth = Math.round((float) videoSize[0] * 1080 / videoSize[1]);
                targetWidth = targetWidth - targetWidth % 8;
            } else {
                targetWidth = 1080;
                targetHeight = Math.round((float) videoSize[1] * 1080 / videoSize[0]);
                targetHeight = targetHeight - targetHeight % 8;
            }
        }

        long size = FileUtil.getFileSize(this.inputPath);
        if (this.trimEnd == 0) {
            this.trimEnd = this.mediaDuration;
        }
        // mediaDuration must be nonzero here as well, or the int division throws.
        double compressDuration = 100 * (trimEnd - trimStart) / mediaDuration ;
        long estimatedSize = targetWidth * targetHeight * (int) compressDuration / (videoSize[0] * videoSize[1]) * (size) / 100;
        // Same byte estimate as computeResolutionInfo: pixels × seconds in the range, scaled by
        // 7/32 outside bitrate mode 0.
        if (EffectLib.bitrateMode == 0) {
            estimatedSize = (long) (((float) (targetHeight * targetWidth)) * (trimEnd - trimStart) / 1000.0F);
        } else {
            estimatedSize = (long) (((float) (targetHeight * targetWidth)) * (trimEnd - trimStart) / 1000.0F * 7.0F / 32.0F);
        }
        info[1] = ("" + FileUtil.formatFileSize(estimatedSize, 1048576L));
        // The file size must be nonzero for this long division; a positive result becomes "-N%",
        // and otherwise the growth is shown as a bare "N%".
        int percent = 100 - (int) (100L * estimatedSize / size);
        if (percent > 0) {
            info[2] = ("-" + percent + "%");
        } else {
            info[2] = ((int) (100 * estimatedSize / size) - 100 + "%");
        }
        return info;
    }

    /**
     * Lists every option below the bucket of the given side, using the same thresholds as
     * resolutionForHeight. Example: 1080 gives seven options ending with 960P, and 720 gives five
     * ending with 640P. A side of 240 or less gives an empty list. The resource texts are later
     * matched against labels such as "480P", ignoring case.
     */
    private ArrayList<String> buildResolutionList(int sideLength) {
        ArrayList<String> localArrayList = new ArrayList<>();
        if (sideLength > 240) {
            if (sideLength <= 320) {
                localArrayList.add(getString(R.string.compress_p240));
            } else {
                if (sideLength <= 360) {
                    localArrayList.add(getString(R.string.compress_p240));
                    localArrayList.add(getString(R.string.compress_p320));
                } else if (sideLength <= 480) {
                    localArrayList.add(getString(R.string.compress_p240));
                    localArrayList.add(getString(R.string.compress_p320));
                    localArrayList.add(getString(R.string.compress_p360));
                } else if (sideLength <= 640) {
                    localArrayList.add(getString(R.string.compress_p240));
                    localArrayList.add(getString(R.string.compress_p320));
                    localArrayList.add(getString(R.string.compress_p360));
                    localArrayList.add(getString(R.string.compress_p480));
                } else if (sideLength <= 720) {
                    localArrayList.add(getString(R.string.compress_p240));
                    localArrayList.add(getString(R.string.compress_p320));
                    localArrayList.add(getString(R.string.compress_p360));
                    localArrayList.add(getString(R.string.compress_p480));
                    localArrayList.add(getString(R.string.compress_p640));
                } else {
                    if (sideLength <= 960) {
                        localArrayList.add(getString(R.string.compress_p240));
                        localArrayList.add(getString(R.string.compress_p320));
                        localArrayList.add(getString(R.string.compress_p360));
                        localArrayList.add(getString(R.string.compress_p480));
                        localArrayList.add(getString(R.string.compress_p640));
                        localArrayList.add(getString(R.string.compress_p720));
                    }

                    else if (sideLength <= 1088) {
                        localArrayList.add(getString(R.string.compress_p240));
                        localArrayList.add(getString(R.string.compress_p320));
                        localArrayList.add(getString(R.string.compress_p360));
                        localArrayList.add(getString(R.string.compress_p480));
                        localArrayList.add(getString(R.string.compress_p640));
                        localArrayList.add(getString(R.string.compress_p720));
                        localArrayList.add(getString(R.string.compress_p960));
                    }

                    else {
                        localArrayList.add(getString(R.string.compress_p240));
                        localArrayList.add(getString(R.string.compress_p320));
                        localArrayList.add(getString(R.string.compress_p360));
                        localArrayList.add(getString(R.string.compress_p480));
                        localArrayList.add(getString(R.string.compress_p640));
                        localArrayList.add(getString(R.string.compress_p720));
                        localArrayList.add(getString(R.string.compress_p960));
                        localArrayList.add(getString(R.string.compress_p1080));
                    }
                }
            }
        }


        return localArrayList;
    }

    /**
     * Converts the chosen label into output sides, checks free space and hands the job to
     * ShareActivity as editType 0 with editTypeNew 1. A label matching no branch leaves both sides
     * at 0.
     */
    private void startCompress(String resolution) {
        int compress_width = 0;
        int compress_height = 0;
        int minSide = videoSize[0] > videoSize[1] ? videoSize[1] : videoSize[0];
        if (minSide <= 240) {
            ToastUtil.show(R.string.outer_mp4_convert_less_than_240p_tip);
        } else {
            // A trimEnd of 0 becomes the full length before the check. A range of 100 ms or less
            // is refused: 1,000–1,080 is 80 ms and only shows a toast.
            if (this.trimEnd == 0) {
                this.trimEnd = mediaDuration;
            }
            if (trimEnd - trimStart <= 100) {
                ToastUtil.show(context.getResources().getString(R.string.invalid_param), -1, 1);
                return;
            }
        }

        Log.e("PPPPP", "Start resolution:" + resolution);
        if (resolution.equalsIgnoreCase("240P")) {
            // Here the option number always goes on the short side. For 1920×1080 at 720P: height
            // 720, width 1920×720/1080 = 1280, already a multiple of 8; a portrait 1080×1920 gives
            // 720×1280.
            if (videoSize[0] > videoSize[1]) {
                compress_height = 240;
                compress_width = Math.round(compress_height * (float) videoSize[0] / videoSize[1]);
                compress_width = compress_width - compress_width % 8;

            } else {
                compress_width = 240;
                compress_height = Math.round(compress_width * (float) videoSize[1] / videoSize[0]);
                compress_height = compress_height - compress_height % 8;

            }
            Log.e("PPPPP", "240P compress_width:" + compress_width + ",compress_height:" + compress_height);
        } else if (resolution.equalsIgnoreCase("320P")) {
            if (videoSize[0] > videoSize[1]) {
                compress_height = 320;
                compress_width = Math.round(compress_height * (float) videoSize[0] / videoSize[1]);
                compress_width = compress_width - compress_width % 8;

            } else {
                compress_width = 320;
                compress_height = Math.round(compress_width * (float) videoSize[1] / videoSize[0]);
                compress_height = compress_height - compress_height % 8;

            }
            Log.e("PPPPP", "320P compress_width:" + compress_width + ",compress_height:" + compress_height);
        } else if (resolution.equalsIgnoreCase("360P")) {
            if (videoSize[0] > videoSize[1]) {
                compress_height = 360;
                compress_width = Math.round(compress_height * (float) videoSize[0] / videoSize[1]);
                compress_width = compress_width - compress_width % 8;

            } else {
                compress_width = 360;
                compress_height = Math.round(compress_width * (float) videoSize[1] / videoSize[0]);
                compress_height = compress_height - compress_height % 8;

            }
            Log.e("PPPPP", "360P compress_width:" + compress_width + ",compress_height:" + compress_height);
        } else if (resolution.equalsIgnoreCase("480P")) {
            if (videoSize[0] > videoSize[1]) {
                compress_height = 480;
                compress_width = Math.round(compress_height * (float) videoSize[0] / videoSize[1]);
                compress_width = compress_width - compress_width % 8;

            } else {
                compress_width = 480;
                compress_height = Math.round(compress_width * (float) videoSize[1] / videoSize[0]);
                compress_height = compress_height - compress_height % 8;
            }
            Log.e("PPPPP", "480P compress_width:" + compress_width + ",compress_height:" + compress_height);
        } else if (resolution.equalsIgnoreCase("640P")) {
            if (videoSize[0] > videoSize[1]) {
                compress_height = 640;
                compress_width = Math.round(compress_height * (float) videoSize[0] / videoSize[1]);
                compress_width = compress_width - compress_width % 8;

            } else {
                compress_width = 640;
                compress_height = Math.round(compress_width * (float) videoSize[1] / videoSize[0]);
                compress_height = compress_height - compress_height % 8;

            }
            Log.e("PPPPP", "640P compress_width:" + compress_width + ",compress_height:" + compress_height);
        } else if (resolution.equalsIgnoreCase("720P")) {
            if (videoSize[0] > videoSize[1]) {
                compress_height = 720;
                compress_width = Math.round(compress_height * (float) videoSize[0] / videoSize[1]);
                compress_width = compress_width - compress_width % 8;

            } else {
                compress_width = 720;
                compress_height = Math.round(compress_width * (float) videoSize[1] / videoSize[0]);
                compress_height = compress_height - compress_height % 8;

            }
            Log.e("PPPPP", "720P compress_width:" + compress_width + ",compress_height:" + compress_height);
        } else if (resolution.equalsIgnoreCase("960P")) {
            if (videoSize[0] > videoSize[1]) {
                // Same adjustment as in the estimates: when the sides multiply to exactly 2088960,
                // the short side stored in videoSize becomes 1080 before scaling.
                if (videoSize[0] * videoSize[1] == 2088960) {
                    videoSize[1] = 1080;
                }
                compress_height = 960;
                compress_width = Math.round(compress_height * (float) videoSize[0] / videoSize[1]);
                compress_width = compress_width - compress_width % 8;

            } else {
                if (videoSize[0] * videoSize[1] == 2088960) {
                    videoSize[0] = 1080;
                }
                compress_width = 960;
                compress_height = Math.round(compress_width * (float) videoSize[1] / videoSize[0]);
                compress_height = compress_height - compress_height % 8;

            }
            Log.e("PPPPP", "960P compress_width:" + compress_width + ",compress_height:" + compress_height);
        } else if (resolution.equalsIgnoreCase("1080P")) {
            if (videoSize[0] > videoSize[1]) {
                compress_height = 1080;
                compress_width = Math.round(compress_height * (float) videoSize[0] / videoSize[1]);
                compress_width = compress_width - compress_width % 8;

            } else {
                compress_width = 1080;
                compress_height = Math.round(compress_width * (float) videoSize[1] / videoSize[0]);
                compress_height = compress_height - compress_height % 8;

            }
            Log.e("PPPPP", "1080P compress_width:" + compress_width + ",compress_height:" + compress_height);
        }

        // Space needed is output pixels × seconds × 1.2 bytes, then KB. Example: 1280×720 =
        // 921,600 over 40 s is 36,864,000, × 1.2 = 44,236,800 bytes, or 43,200 KB.
        long needSpace = (long) (compress_width * compress_height * ((trimEnd - trimStart) / 1000F) * 1.2D);
        needSpace /= 1024L;
        int path;
        if (VideoEditorApplication.isStoredOnSdCard()) {
            path = 2;
        } else {
            path = 1;
        }
        long freeSpace = Tools.getStorageFreeKb(path);
        Tools.showExportSpaceInfo(freeSpace, needSpace, compress_width, compress_height, 0L);
        // The same storage fallback as in prepareExport: stop with a toast, or offer the other
        // storage when it has strictly more room than needed.
        if (needSpace > freeSpace) {
            if (!VideoEditorApplication.sdCardWritable) {
                ToastUtil.show("Only one sd card~" + getResources().getString(R.string.noenough_space_ex) + "," + getResources().getString(R.string.noenough_space_ex_need) + " " + needSpace + " KB, " + getResources().getString(R.string.noenough_space_ex_cur) + " " + freeSpace + " KB ", -1, 6000);
                return;
            }
            long otherFreeSpace;
            int tipId, otherPathIndex;
            if (path == 1) {
                otherFreeSpace = Tools.getStorageFreeKb(2);
                tipId = R.string.export_not_enough_space_change_config_tip_sd_udisk;
                otherPathIndex = 1;
            } else {
                otherFreeSpace = Tools.getStorageFreeKb(1);
                tipId = R.string.export_not_enough_space_change_config_tip_udisk_sd;
                otherPathIndex = 0;
            }
            if (needSpace < otherFreeSpace) {
                StorageConfigDialog.show(this, tipId, otherPathIndex);
                return;
            } else {
                ToastUtil.show("Have two sd card~" + getResources().getString(R.string.noenough_space_ex) + "," + getResources().getString(R.string.noenough_space_ex_need) + " " + needSpace + " KB, " + getResources().getString(R.string.noenough_space_ex_cur) + " " + otherFreeSpace + " KB ", -1, 6000);

                return;
            }
        }

        this.outputDir = new File(FileManager.getDcimDirFor(3));
        if (!this.outputDir.exists()) {
            this.outputDir.mkdirs();
        }
        if (NameValidator.isValid(FileUtil.getBaseName(this.inputName))) {
            this.outputPath = (this.outputDir + "/" + FileManager.getTrimFileName(this.context, ".mp4", this.inputName, 0));
        } else {
            this.outputPath = (this.outputDir + "/" + FileManager.getOutputFileName(this.context, ".mp4", ""));
        }
        Logger.log("FileManager", "1069outFilePath = " + this.outputPath);

        if ((this.trimStart == 0)  && (this.trimEnd == 0)) {
            this.trimEnd = 0;
        }
        // A range covering the whole video goes out as end 0. trimEnd stays 0 afterwards, which
        // later code reads as the end of the media.
        if ((this.trimStart == 0)  && (this.trimEnd == mediaDuration)) {
            this.trimEnd = 0;
        }

        if (this.trimDuration == 0) {
            this.trimDuration = (this.trimEnd - this.trimStart);
        }

        if (this.startOffset < 0) {
            this.startOffset = 0;
        }

        Log.e("PPPPP", "gotoShareActivityToExport 111 compress_width:" + compress_width + ",compress_height:" + compress_height);
        // The output sides go with editTypeNew 1; the label text sent as "resolution" is read from
        // resolutionLabel by startShareActivity.
        startShareActivity(0, 1, compress_width, compress_height, trimStart, trimEnd);
    }

    /**
     * Builds a new popup on each call and shows it at the bottom, anchored to the resolution row.
     * A tap on an item goes to popupItemClickListener, which starts the compression.
     */
    private void showResolutionPopup(ArrayList<String> options, int[] size) {
        this.resolutionPopup = new ResolutionPopup<>(this, options, this.popupItemClickListener);
        this.resolutionPopup.setOnDismissListener(this.popupDismissListener);
        this.resolutionPopup.showAtLocation(this.resolutionLayout, Gravity.BOTTOM, 0, 0);
    }

    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Pauses the player when the screen is hidden. The timer keeps running, but its task only
     * reports while the player is playing.
     */
    @Override
    public void onStop(){
        super.onStop();
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            trimSeekBar.setTriming(true);
        }
    }

    /**
     * Resumes the banner and reports the resume to ActivityTracker and MainActivity.
     */
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
        ActivityTracker.onActivityResumed(this);
        ActivityTracker.reportActivity(this);
        MainActivity.resumed = true;
    }

    /**
     * When the surfaces were destroyed while the screen was stopped, surfaceDestroyed released the
     * player and mediaPlayer is null. Clearing playbackStarted lets the new player start the timer
     * again, and restartPending tells the handlers to keep the earlier state.
     */
    protected void onRestart() {
        super.onRestart();
        if (mediaPlayer == null) {
            playbackStarted = false;
            restartPending = true;
            initSurfaces();
            String uri = playlist.get(playlistIndex);
            Logger.log("cxs", "uri=" + uri);
            updateSurfaceVisibility(uri, false);
        }
    }

    protected void initPlayer(boolean useDefault, String path, SurfaceHolder holder) {

        // The listeners are registered before prepareAsync, so the prepared and error callbacks
        // reach this activity. The flag picks the default player (true) or the VLC-based one
        // (false).
        this.mediaPlayer = AbsMediaPlayer.getMediaPlayer(useDefault);
        this.mediaPlayer.setOnBufferingUpdateListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        this.mediaPlayer.setOnInfoListener(this);
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnProgressUpdateListener(this);
        this.mediaPlayer.setOnVideoSizeChangedListener(this);
        this.mediaPlayer.reset();
        this.mediaPlayer.setDisplay(holder);
        this.mediaPlayer.setDataSource(path);
        this.mediaPlayer.prepareAsync();
        this.mediaPlayer.setFrameGrabMode(0);
    }

    /**
     * Wires both surfaces. The VLC surface builds a VLC-based player when created, and the default
     * surface builds a default one. surfaceChanged assumes a player already exists. On
     * surfaceDestroyed, destroyMediaPlayer releases the player only if its kind matches that
     * surface.
     */
    protected void initSurfaces() {
        this.vlcSurface = (SurfaceView) findViewById(R.id.player_surface_vlc);
        this.vlcSurfaceHolder = this.vlcSurface.getHolder();
        this.vlcSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
        this.vlcSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                initPlayer(false, playlist.get(playlistIndex), vlcSurfaceHolder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (vlcSurface.getVisibility() == View.VISIBLE) {
                }
                mediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Logger.error("emmaplayer", "destroyMediaPlayer\n");
                destroyMediaPlayer(false);
            }
        });
        this.vlcSurface.setOnTouchListener(this);
        this.defaultSurface = (SurfaceView) findViewById(R.id.player_surface_def);
        this.defaultSurface.setOnTouchListener(this);
        this.defaultSurfaceHolder = this.defaultSurface.getHolder();
        this.defaultSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.defaultSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                initPlayer(true, playlist.get(playlistIndex), defaultSurfaceHolder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                mediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                destroyMediaPlayer(true);
            }
        });
    }

    /**
     * Looks up the labels and hooks the trim bar. Drags set trimStart or trimEnd from the thumb's
     * share of the length, and progress drags seek inside the range.
     */
    public void initViews() {
        this.bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom_compress);
        this.startTimeLabel = (TextView) findViewById(R.id.tx_trim_1);
        this.endTimeLabel = (TextView) findViewById(R.id.tx_trim_2);
        this.timeLabel = (TextView) findViewById(R.id.tv_touch_tip);
        this.trimSeekBar = (TrimToolSeekBar) findViewById(R.id.tool_video_seekbar);
        this.trimSeekBar.setSeekBarListener(new TrimToolSeekBar.SeekBarListener() {
            @Override
            public void onSeekProgress(TrimToolSeekBar trimToolSeekBar, float percent) {
                // The progress is a share of the selected range, not of the whole video. Example:
                // range 20,000–60,000 and 0.25 gives 20,000 + 10,000 = 30,000 ms.
                int position = (int) ((trimEnd - trimStart) * percent) + trimStart;
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(position);
                }
            }

            @Override
            public void onRangeChanged(TrimToolSeekBar trimToolSeekBar, float minValue, float maxValue, int thumbID, MotionEvent e) {
                final float lastRatio;
                if (mediaPlayer != null) {
                    // Any thumbID other than 0, including -1 for a touch off the thumbs, is
                    // handled as the end thumb. A move smaller than ratioEpsilon returns before
                    // the action switch, so a DOWN or UP without movement changes nothing.
                    if (thumbID == 0) {
                        lastRatio = lastTrimStartRatio;
                        if (Math.abs(lastRatio - minValue) < ratioEpsilon) {
                            return;
                        }
                        Logger.log(null, "TrimActivity.initTrim.onSeekBar minValueLast:" + lastRatio + " minValue:" + minValue);
                        lastTrimStartRatio = minValue;
                        // A ratio of 0.25 on a 120,000 ms video gives 30,000 ms, which is then
                        // moved to the closer key frame; the end edge is not snapped.
                        trimStart = (int) (mediaDuration * minValue);
                        trimStart = Tools.getKeyFrameTime(inputPath, trimStart, Tools.KeyFrameMode.mode_closer);
                    } else {
                        lastRatio = lastTrimEndRatio;
                        if (Math.abs(lastRatio - maxValue) < ratioEpsilon) {
                            return;
                        }
                        Logger.log(null, "TrimActivity.initTrim.onSeekBar maxValueLast:" + lastRatio + " maxValue:" + maxValue);
                        lastTrimEndRatio = maxValue;
                        trimEnd = (int) (mediaDuration * maxValue);
                    }
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            timeLabel.setText(SystemUtility.getTimeMinSecFormt(trimEnd - trimStart));
                            // Pressing a thumb pauses playback and resets progress, so the range
                            // can be changed while the video is stopped.
                            if (thumbID != -1) {
                                if (mediaPlayer.isPlaying()) {
                                    trimSeekBar.setProgress(0);
                                    mediaPlayer.pause();
                                    trimSeekBar.setTriming(true);
                                    playButton.setVisibility(View.VISIBLE);
                                    durationButton.setVisibility(View.VISIBLE);
                                }
                                touchedThumb = thumbID;
                                thumbTouched = true;
                            } else {
                                thumbTouched = false;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            timeLabel.setText(SystemUtility.getTimeMinSecFormt(trimEnd - trimStart));
                            // Seeks to the edge being dragged so the frame under the thumb is
                            // shown. The size estimate is redone on each move because it depends
                            // on the range length.
                            if (thumbID == 0) {
                                startTimeLabel.setText(SystemUtility.getTimeMinSecFormt(trimStart));
                                mediaPlayer.seekTo(trimStart);
                            } else if (thumbID == 1) {
                                endTimeLabel.setText(SystemUtility.getTimeMinSecFormt(trimEnd));
                                mediaPlayer.seekTo(trimEnd);
                            }
                            lastPosition = trimStart;
                            Logger.log("TRIM SEEK", "trim_start " + trimStart + ",trim_end " + trimEnd);
                            showResolutionInfo(computeResolutionInfo(resolutionLabel.getText().toString().trim()));
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Only a drag that began on a thumb gets a final seek to the released
                            // edge.
                            if (thumbTouched) {
                                timeLabel.setText(SystemUtility.getTimeMinSecFormt(trimEnd - trimStart));
                                if (touchedThumb == 0) {
                                    startTimeLabel.setText(SystemUtility.getTimeMinSecFormt(trimStart));
                                    mediaPlayer.seekTo(trimStart);
                                } else if (touchedThumb == 1) {
                                    endTimeLabel.setText(SystemUtility.getTimeMinSecFormt(trimEnd));
                                    mediaPlayer.seekTo(trimEnd);
                                }
                                Logger.log("TRIM_DEBUG", "Start mediaplayer play. to get real timestamp after seek");
                            }
                            break;
                    }
                }
            }
        });
        this.trimSeekBar.setProgress(0);
    }

    /**
     * Works only with a player and a known length; playback is paused first. The dialog gives the
     * new range as an int[2] in the tapped view's tag. A changed start is snapped to the closer
     * key frame. Any change resets the bar and rewinds to trimStart.
     */
    private void showTimeSelector() {
        if ((mediaPlayer != null) && (mediaDuration > 0)) {
            if (mediaPlayer.isPlaying()) {
                trimSeekBar.setProgress(0);
                mediaPlayer.pause();
                trimSeekBar.setTriming(true);
                playButton.setVisibility(View.VISIBLE);
                durationButton.setVisibility(View.VISIBLE);
            }
            View.OnClickListener onPositiveClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int[] range = (int[]) view.getTag();
                    boolean positionChanged = false;
                    if (range[0] != trimStart) {
                        trimStart = range[0];
                        trimStart = Tools.getKeyFrameTime(inputPath, trimStart, Tools.KeyFrameMode.mode_closer);
                        startTimeLabel.setText(SystemUtility.getTimeMinSecFormt(trimStart));
                        positionChanged = true;
                    }
                    if (range[1] != trimEnd) {
                        trimEnd = range[1];
                        endTimeLabel.setText(SystemUtility.getTimeMinSecFormt(trimEnd));
                        positionChanged = true;
                    }
                    if (positionChanged) {
                        timeLabel.setText(SystemUtility.getTimeMinSecFormt(trimEnd - trimStart));
                        trimSeekBar.setRange(trimStart, trimEnd, mediaDuration);
                        trimSeekBar.setProgress(0);
                        mediaPlayer.seekTo(trimStart);
                        touchedThumb = 0;
                    }
                }
            };
            DialogUtils.showDurationInputDialog(context, onPositiveClick, null, mediaDuration, lastPosition, trimStart, trimEnd);
        }
    }


    /**
     * A range covering the whole video (start 0 and end 0 or the full length) is refused with the
     * export_info toast, and one of 100 ms or less with invalid_param. Otherwise playback is
     * paused and the trim-mode dialog opens.
     */
    private void exportTrim() {
        if ((trimStart == 0) && ((trimEnd == 0) || (trimEnd == mediaDuration))) {
            ToastUtil.show(context.getResources().getString(R.string.export_info), -1, 1);
        } else if (trimEnd - trimStart <= 100) {
            ToastUtil.show(context.getResources().getString(R.string.invalid_param), -1, 1);
        } else {
            if ((mediaPlayer != null) && (mediaPlayer.isPlaying())) {
                mediaPlayer.pause();
                trimSeekBar.setTriming(true);
            }
            showTrimOptions();
        }
    }

    /**
     * Extracts the range as mp3 into the cache folder and calls Tools.startVideoExport directly,
     * without ShareActivity.
     */
    private void exportMusic() {
        Logger.debug("PPPPP", "onExportMusic");
        if ((mediaPlayer != null) && (mediaPlayer.isPlaying())) {
            mediaPlayer.pause();
            trimSeekBar.setTriming(true);
        }
        if (this.trimEnd == 0) {
            this.trimEnd = mediaDuration;
        }

        if (this.trimEnd - this.trimStart <= 100) {
            ToastUtil.show(context.getResources().getString(R.string.invalid_param), -1, 1);
        } else {
            // Needs 40,960 bytes per second of range. Example: 40 s is 1,638,400 bytes, or 1,600
            // KB.
            long needSpace = (long) (40960.0F * ((trimEnd - trimStart) / 1000F));
            needSpace /= 1024L;
            int path;
            if (VideoEditorApplication.isStoredOnSdCard()) {
                path = 2;
            } else {
                path = 1;
            }
            long freeSpace = Tools.getStorageFreeKb(path);
            Tools.showExportSpaceInfo(freeSpace, needSpace, 0, 0, 0L);
            if (needSpace > freeSpace) {
                if (!VideoEditorApplication.sdCardWritable) {
                    ToastUtil.show("Only one sd card~" + getResources().getString(R.string.noenough_space_ex) + "," + getResources().getString(R.string.noenough_space_ex_need) + " " + needSpace + " KB, " + getResources().getString(R.string.noenough_space_ex_cur) + " " + freeSpace + " KB ", -1, 6000);
                    return;
                }
                long otherFreeSpace;
                int tipId, otherPathIndex;
                if (path == 1) {
                    otherFreeSpace = Tools.getStorageFreeKb(2);
                    tipId = R.string.export_not_enough_space_change_config_tip_sd_udisk;
                    otherPathIndex = 1;
                } else {
                    otherFreeSpace = Tools.getStorageFreeKb(1);
                    tipId = R.string.export_not_enough_space_change_config_tip_udisk_sd;
                    otherPathIndex = 0;
                }
                if (needSpace < otherFreeSpace) {
                    StorageConfigDialog.show(this, tipId, otherPathIndex);
                    return;
                } else {
                    ToastUtil.show("Have two sd card~" + getResources().getString(R.string.noenough_space_ex) + "," + getResources().getString(R.string.noenough_space_ex_need) + " " + needSpace + " KB, " + getResources().getString(R.string.noenough_space_ex_cur) + " " + otherFreeSpace + " KB ", -1, 6000);
                    return;
                }
            }

            this.musicDir = new File(FileManager.getDcimCacheDir(3));
            if (!this.musicDir.exists()) {
                this.musicDir.mkdirs();
            }
            if (NameValidator.isValid(FileUtil.getBaseName(this.inputName))) {
                this.musicOutputPath = (this.musicDir + "/" + FileManager.getTrimFileName(this.context, ".mp3", this.inputName, 1));
            } else {
                this.musicOutputPath = (this.musicDir + "/" + FileManager.getOutputFileName(this.context, ".mp3", ""));
            }
            Logger.log("PPPPP", "music_outFilePath = " + this.musicOutputPath);

            // Taken before trimEnd may be zeroed below. A full 0–120,000 range therefore exports
            // with duration 120,000 while trimEnd goes out as 0.
            int exportDuration = trimEnd - trimStart;
            if (exportDuration < 0) {
                exportDuration = 0;
            }

            if ((trimStart == 0) && (trimEnd == mediaDuration)) {
                trimEnd = 0;
            }

            if (trimDuration == 0) {
                trimDuration = (trimEnd - trimStart);
            }

            if (startOffset < 0) {
                startOffset = 0;
            }

            Tools.startVideoExport(this, 0, this.inputPathList, this.musicOutputPath, "", trimStart, trimEnd, 0, 0, exportDuration, editorType);
        }
    }

    /**
     * The options are built from the smaller frame side; equal sides use entry 0.
     */
    private void initResolutions() {
        int shortLandSide;
        if (this.videoSize[0] > this.videoSize[1])
            shortLandSide = this.videoSize[1];
        else {
            shortLandSide = this.videoSize[0];
        }
        this.resolutionOptions = new ArrayList<String>();
        this.resolutionOptions.addAll(buildResolutionList(shortLandSide));
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Stops the player's timer and then releases it only if its kind matches the destroyed
     * surface, so destroying the hidden surface leaves the active player alone.
     */
    protected void destroyMediaPlayer(boolean isDefault) {
        Logger.log("TEST", "$$$ destroyMediaPlayer");
        if (this.mediaPlayer != null) {
            this.mediaPlayer.setTimerStop(true);
            if (isDefault == isDefMediaPlayer(mediaPlayer)) {
                this.mediaPlayer.setDisplay(null);
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
        }
    }

    /**
     * Compares exact class names, so a subclass of DefMediaPlayer does not count; the argument
     * must not be null.
     */
    private static boolean isDefMediaPlayer(Object player) {
        return player.getClass().getName().compareTo(DefMediaPlayer.class.getName()) == 0;
    }

    /**
     * True for either of the two VLC player classes, again by exact class name.
     */
    private static boolean isVlcPlayer(Object player) {
        return (player.getClass().getName().compareTo(VlcMediaPlayer.class.getName()) == 0) || (player.getClass().getName().compareTo(VlcMediaPlayerv6.class.getName()) == 0);
    }

    /**
     * An ACTION_VIEW intent plays its data URI as a one-entry playlist at index 0. Any other
     * intent supplies "playlist" and "selected". A missing or empty playlist finishes the screen,
     * which onCreate checks right after this call.
     */
    protected void readPlaylist() {
        Intent localIntent = getIntent();
        String action = localIntent.getAction();
        if ((action != null) && (action.equals(Intent.ACTION_VIEW))) {
            String uriString = localIntent.getDataString();
            this.playlistIndex = 0;
            this.playlist = new ArrayList<>();
            this.playlist.add(uriString);
        } else {
            this.playlistIndex = localIntent.getIntExtra("selected", 0);
            this.playlist = localIntent.getStringArrayListExtra("playlist");
        }
        if ((this.playlist == null) || (this.playlist.size() == 0)) {
            finish();
        }
    }

    /**
     * Runs on the Timer thread every positionToleranceMs while the player plays. It writes the
     * shared position fields and may fill in mediaDuration and trimEnd. The UI is updated only
     * through message 16390 with the position and length.
     */
    private class PositionTimerTask extends TimerTask {
        private PositionTimerTask() {
        }

        public void run() {
            try {
                boolean isReachTrimEnd = false;
                if ((TrimActivity.this.mediaPlayer != null) && (TrimActivity.this.mediaPlayer.isPlaying())) {
                    int currentPosition = TrimActivity.this.mediaPlayer.getCurrentPosition();
                    Logger.log("TrimActivity", "getCurrentPosition:" + currentPosition + " trim_start:" + trimStart + " trim_end:" + trimEnd);
                    if (TrimActivity.this.mediaDuration == 0) {
                        TrimActivity.this.mediaDuration = TrimActivity.this.mediaPlayer.getDuration();
                    }
                    // A negative position is replaced by trimStart, or by 0 when trimStart is
                    // negative as well.
                    if (currentPosition < 0) {
                        if (trimStart >= 0) {
                            currentPosition = trimStart;
                        } else {
                            currentPosition = 0;
                        }
                    }

                    currentPlayPosition = currentPosition;
                    lastPosition = currentPlayPosition;
                    Logger.log("TrimActivity", "VideoPlayerTimerTask time:" + currentPosition);
                    if (trimEnd <= 0) {
                        trimEnd = mediaDuration;
                        Logger.log("TrimActivity", "VideoPlayerTimerTask trim_end:" + trimEnd);
                    }
                    // Uses the same 50 ms margin as the play button. Example: trimEnd 60,000 and
                    // position 59,960 gives 60,010, which is at least 60,000, so playback rewinds
                    // to trimStart, pauses, and the message says the end was reached.
                    if (currentPosition + positionToleranceMs >= trimEnd) {
                        Logger.log("TrimActivity", "VideoPlayerTimerTask reach trim_end:" + trimEnd + " seekto trim_start:" + trimStart);
                        mediaPlayer.seekTo(trimStart);
                        mediaPlayer.pause();
                        isReachTrimEnd = true;
                    }
                    Message message = new Message();
                    message.obj = isReachTrimEnd;
                    message.what = 16390;
                    message.arg1 = currentPosition;
                    message.arg2 = TrimActivity.this.mediaDuration;
                    playbackHandler.sendMessage(message);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Releases the seek bar, player, task and timer inside one try, so a failure there still lets
     * the banner be destroyed and super.onDestroy run.
     */
    @Override
    protected void onDestroy() {
        try {
            if (trimSeekBar != null) {
                trimSeekBar.release();
            }
            if (this.mediaPlayer != null) {
                this.mediaPlayer.stop();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
            if (this.positionTask != null) {
                this.positionTask.cancel();
                this.positionTask = null;
            }
            if (this.positionTimer != null) {
                this.positionTimer.cancel();
                this.positionTimer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (adView != null) {
            adView.destroy();
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Reuses one Timer and cancels any earlier task, so only one task polls. purge drops cancelled
     * tasks from the queue. The new task runs at once and then 50 ms after each run ends.
     */
    private void startPositionTimer() {
        if (this.positionTimer != null) {
            this.positionTimer.purge();
        } else {
            this.positionTimer = new Timer(true);
        }

        if (this.positionTask != null) {
            try {
                this.positionTask.cancel();
                this.positionTask = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        this.positionTask = new PositionTimerTask();
        this.positionTimer.schedule(this.positionTask, 0L, this.positionToleranceMs);
    }

    /**
     * Message codes from the listeners: 16385 buffering, 16386 completion, 16387 error, 16388
     * info, 16389 prepared, 16390 timer tick, 16391 size change. 16388 falls through to default
     * with no effect, and 10 only redraws the seek bar.
     */
    protected void initPlaybackHandler() {
        this.playbackHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    default:
                        break;
                    case 16387:
                        // Any player error shows a toast and closes the screen.
                        ToastUtil.show(getResources().getString(R.string.openvideo_error), -1, 1);
                        finish();
                        break;
                    case 16389:
                        if ((TrimActivity.isDefMediaPlayer(message.obj)) || (TrimActivity.isVlcPlayer(message.obj))) {
                            mediaReady = true;
                        }
                        // The length comes in arg2, read when the player was prepared. Only the
                        // first positive length sets up the seek bar, trimEnd, the labels and the
                        // range.
                        int mediaLength = message.arg2;
                        if ((mediaDuration <= 0) && (mediaLength > 0)) {
                            trimSeekBar.initDuration(mediaLength, playbackHandler);
                            mediaDuration = mediaLength;
                            if (trimEnd == 0) {
                                trimEnd = mediaDuration;
                            }
                            if (!durationShown) {
                                endTimeLabel.setText(SystemUtility.getTimeMinSecFormt(mediaDuration));
                                durationShown = true;
                            }

                            timeLabel.setText(SystemUtility.getTimeMinSecFormt(mediaDuration));
                            trimSeekBar.setRange(trimStart, trimEnd, mediaDuration);
                        }
                        startPlaybackIfReady();
                        preparedFlag = true;
                        trimSeekBar.setTriming(false);
                        String[] videoResolutionInfo = null;
                        // The default label shown: after a restart the option already on the
                        // label, otherwise the fourth option (480P) when there are more than
                        // three, else the bucket for shortSide. Example: a 1080 side shows 480P,
                        // and a 400 side shows 360P.
                        if (restartPending) {
                            videoResolutionInfo = computeResolutionInfo(resolutionLabel.getText().toString().trim());
                            showResolutionInfo(videoResolutionInfo);
                        } else if (resolutionOptions != null && resolutionOptions.size() > 3) {
                            videoResolutionInfo = computeResolutionInfo(resolutionOptions.get(3));
                            showResolutionInfo(videoResolutionInfo);
                        } else {
                            videoResolutionInfo = resolutionForHeight(shortSide);
                            showResolutionInfo(videoResolutionInfo);
                        }
                        break;
                    case 16391:
                        AbsMediaPlayer player = (AbsMediaPlayer) message.obj;
                        SurfaceView surfaceView = isDefMediaPlayer(player) ? TrimActivity.this.defaultSurface : TrimActivity.this.vlcSurface;
                        adjustVideoSize(player, surfaceView, TrimActivity.this.displayMode);
                        break;
                    case 16385:
                        if (mediaReady) {
                            break;
                        }
                        break;
                    case 16386:
                        // When playback completes, the UI returns to the paused state at trimStart
                        // with the range length shown.
                        playButton.setVisibility(View.VISIBLE);
                        durationButton.setVisibility(View.VISIBLE);
                        timeLabel.setText(SystemUtility.getTimeMinSecFormt(trimEnd - trimStart));
                        if (mediaPlayer != null) {
                            mediaPlayer.seekTo(trimStart);
                        }
                        trimSeekBar.setProgress(0);
                        trimSeekBar.setTriming(true);
                        break;
                    case 16390:
                        // First tick after prepare: pause and rewind to trimStart. After a restart
                        // the old progress comes back, e.g. range 20,000–60,000 and position
                        // 30,000 gives 0.25. Otherwise progress goes to 0 and the full length is
                        // shown.
                        if (preparedFlag) {
                            preparedFlag = false;
                            playButton.setVisibility(View.VISIBLE);
                            durationButton.setVisibility(View.VISIBLE);
                            if (mediaPlayer != null) {
                                mediaPlayer.pause();
                                mediaPlayer.seekTo(trimStart);
                            }
                            if (restartPending) {
                                restartPending = false;
                                timeLabel.setText(SystemUtility.getTimeMinSecFormt(trimEnd - trimStart));
                                if ((currentPlayPosition - trimStart >= 0) && (trimEnd - trimStart > 0)) {
                                    trimSeekBar.setProgress((float) (currentPlayPosition - trimStart) / (trimEnd - trimStart));
                                }
                            } else {
                                timeLabel.setText(SystemUtility.getTimeMinSecFormt(mediaDuration));
                                trimSeekBar.setProgress(0);
                            }
                            trimSeekBar.setTriming(true);
                        } else {
                            if (!durationShown) {
                                endTimeLabel.setText(SystemUtility.getTimeMinSecFormt(mediaDuration));
                                trimSeekBar.setRange(trimStart, trimEnd, mediaDuration);
                                durationShown = true;
                            }
                            // Normal tick: progress is the position's share of the range, e.g.
                            // 45,000 in 20,000–60,000 gives 0.625. Positions before trimStart
                            // leave the bar unchanged.
                            if ((currentPlayPosition - trimStart >= 0) && (trimEnd - trimStart > 0)) {
                                if (!timeLabelFrozen) {
                                    timeLabel.setText(SystemUtility.getTimeMinSecFormt(currentPlayPosition));
                                }
                                trimSeekBar.setProgress((float) (currentPlayPosition - trimStart) / (trimEnd - trimStart));
                            }

                            // The task stored a Boolean in obj; true means it already rewound and
                            // paused, so only the UI is reset here.
                            boolean onComplete = (Boolean) message.obj;
                            if (onComplete) {
                                trimSeekBar.setTriming(true);
                                trimSeekBar.setProgress(0);
                                playButton.setVisibility(View.VISIBLE);
                                durationButton.setVisibility(View.VISIBLE);
                                timeLabel.setText(SystemUtility.getTimeMinSecFormt(trimEnd - trimStart));
                            }
                        }
                        break;
                    case 10:
                        trimSeekBar.invalidate();
                        break;
                }


            }

        };
    }

    // displayMode: 0 video size, 1 screen, 2 video size without scaling, 3 4:3, 4 16:9, 5 16:10
    protected void adjustVideoSize(AbsMediaPlayer player, SurfaceView surfaceView, int displayMode) {
        // Does nothing until the player reports a positive width and height. The box size starts
        // from the screen metrics.
        int videoW = player.getVideoWidth();
        int videoH = player.getVideoHeight();
        if (videoW > 0 && videoH > 0) {
            surfaceView.getHolder().setFixedSize(videoW, videoH);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int destW = dm.widthPixels;
            int destH = dm.heightPixels;
            int lp_w, lp_h;
            switch (displayMode) {
                case 0:
                    lp_w = videoW;
                    lp_h = videoH;
                    break;
                case 1:
                    lp_w = -1;
                    lp_h = -1;
                    break;
                case 2:
                    lp_w = -1;
                    lp_h = -1;
                    destW = videoW;
                    destH = videoH;
                    break;
                case 3:
                    lp_w = 4;
                    lp_h = 3;
                    break;
                case 4:
                    lp_w = 16;
                    lp_h = 9;
                    break;
                case 5:
                    lp_w = 16;
                    lp_h = 10;
                    break;
                default:
                    lp_w = -1;
                    lp_h = -1;
                    break;
            }
            // For modes with a ratio, the box is fitted inside the screen. Example: mode 0 with
            // 1920×1080 video on a 1080×2340 screen has screen ratio 0.46 < 1.78, so height
            // becomes 1080×1080/1920 = 607. Modes 1 and 2 skip this and keep the screen or the
            // video size.
            if (lp_w > 0 && lp_h > 0) {
                if ((double) destW / (double) destH > (double) lp_w
                        / lp_h) {
                    destW = destH * lp_w / lp_h;
                } else {
                    destH = destW * lp_h / lp_w;
                }
            }
            ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            int height = surfaceView.getBottom() - surfaceView.getTop();
            // When the surface's current height is smaller, both sides shrink to it. Example:
            // height 500 turns 1080×607 into 1080×500/607 = 889 by 500.
            if (height < destH) {
                destW = destW * height / destH;
                destH = height;
            }
            lp.width = destW;
            lp.height = destH;
            surfaceView.setLayoutParams(lp);
            surfaceView.invalidate();
        }
    }

    /**
     * Files ending in .flv, .hlv, .m3u8, .mkv, .rm or .rmvb, in any case, get the VLC surface, and
     * all others get the default one. The extension starts at the last dot, so "clip.MKV" gives
     * ".mkv". When forceDefault is true the VLC surface is shown whatever the extension.
     */
    protected void updateSurfaceVisibility(String videoPath, boolean forceDefault) {
        boolean useDefMedia = true;
        int dotIndex = videoPath.lastIndexOf('.');
        if (dotIndex != -1) {
            String fileExt = videoPath.substring(dotIndex).toLowerCase();
            if ((fileExt.compareTo(".flv") == 0) || (fileExt.compareTo(".hlv") == 0) || (fileExt.compareTo(".m3u8") == 0) || (fileExt.compareTo(".mkv") == 0) || (fileExt.compareTo(".rm") == 0) || (fileExt.compareTo(".rmvb") == 0)) {
                useDefMedia = false;
            }
        }
        if (forceDefault) {
            useDefMedia = false;
        }
        this.defaultSurface.setVisibility(useDefMedia ? View.VISIBLE : View.GONE);
        this.vlcSurface.setVisibility(useDefMedia ? View.GONE : View.VISIBLE);
    }

    /**
     * Starts the player and the position timer once per player, and only after the prepared
     * message has set mediaReady.
     */
    protected void startPlaybackIfReady() {
        if ((!playbackStarted) && (mediaReady) && (mediaPlayer != null)) {
            mediaPlayer.start();
            playbackStarted = true;
            startPositionTimer();
            playButton.setVisibility(View.GONE);
            durationButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only logs the path and times returned for request 1 with RESULT_OK.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((resultCode == RESULT_OK) && (1 == requestCode) && (data != null)) {
            Bundle localBundle = data.getExtras();
            if (localBundle != null) {
                Logger.log("cxs", "musicPath=" + localBundle.getString("path") + "---startTimeString=" + localBundle.getString("starttime") + "---endTimeString=" + localBundle.getString("endtime"));
            }
        }
    }

    /**
     * On the first focus change, the bottom panel gets the full width and 180 dp. The video area
     * gets what is left after the toolbar, that panel and the status bar. Example: density 3,
     * screen 2340, toolbar 168, status bar 72 gives a 540 px panel and 2340 - 168 - 540 - 72 =
     * 1560 px of video.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!this.layoutAdjusted) {
            this.layoutAdjusted = true;
            int screenH = VideoEditorApplication.getScreenSize(context, false);
            int bannerH = (int) (180.0F * VideoEditorApplication.screenDensity);
            int screenW = VideoEditorApplication.screenWidth;

            LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(screenW, bannerH);
            this.bottomLayout.setLayoutParams(bottomParams);

            int videoH = screenH - toolbar.getHeight() - bannerH - VideoEditorApplication.statusBarHeight;
            LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(VideoEditorApplication.screenWidth, videoH);
            playerContainer.setLayoutParams(videoParams);
        }
    }

    /**
     * Returns false, so touches on the surfaces go on to the views' own handling.
     */
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void onClick(View view) {
    }

    /**
     * Each player callback below wraps its arguments in a Message for playbackHandler, so any UI
     * change happens on the handler's thread.
     */
    public void onBufferingUpdate(AbsMediaPlayer player, int percent) {
        Message localMessage = new Message();
        localMessage.obj = player;
        localMessage.what = 16385;
        localMessage.arg1 = percent;
        this.playbackHandler.sendMessage(localMessage);
    }

    public void onCompletion(AbsMediaPlayer player) {
        Message localMessage = new Message();
        localMessage.obj = player;
        localMessage.what = 16386;
        this.playbackHandler.sendMessage(localMessage);
    }

    /**
     * Returns true after posting 16387, which shows a toast and closes the screen.
     */
    public boolean onError(AbsMediaPlayer player, int what, int extra) {
        Message localMessage = new Message();
        localMessage.obj = player;
        localMessage.what = 16387;
        localMessage.arg1 = what;
        localMessage.arg2 = extra;
        this.playbackHandler.sendMessage(localMessage);
        return true;
    }

    public boolean onInfo(AbsMediaPlayer player, int what, int extra) {
        Message localMessage = new Message();
        localMessage.obj = player;
        localMessage.what = 16388;
        localMessage.arg1 = what;
        localMessage.arg2 = extra;
        this.playbackHandler.sendMessage(localMessage);
        return true;
    }

    /**
     * The duration is read on the callback's thread and sent in arg2 for the prepared handler.
     */
    public void onPrepared(AbsMediaPlayer player) {
        Message localMessage = new Message();
        localMessage.obj = player;
        localMessage.what = 16389;
        localMessage.arg2 = player.getDuration();
        this.playbackHandler.sendMessage(localMessage);
    }

    /**
     * Only logs; the position is tracked by the timer task instead.
     */
    public void onProgressUpdate(AbsMediaPlayer player, int timeMs, int lengthMs) {
        Logger.log("TrimActivity", "onProgressUpdate time:" + timeMs + " length:" + lengthMs);
    }

    /**
     * The new size goes in arg1 and arg2, but the handler reads the size from the player itself
     * when resizing the surface.
     */
    public void onVideoSizeChangedListener(AbsMediaPlayer player, int width, int height) {
        Message localMessage = new Message();
        localMessage.obj = player;
        localMessage.what = 16391;
        localMessage.arg1 = width;
        localMessage.arg2 = height;
        this.playbackHandler.sendMessage(localMessage);
    }
}
