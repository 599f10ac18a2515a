/*
 * Runs a studio screen with a toolbar, a two-button radio nav bar with a sliding indicator, and a
 * ViewPager whose adapter supplies one ListRefresher page. Checking a radio button moves the pager
 * (onCheckedChanged), and selecting a page checks the matching button (onPageSelected). A
 * batch-delete mode is driven by EventCenter messages 24 and 25, which SelectionListener turns
 * into shared fields (selection, normalMode, hasSelectedItems). The options menu, back key and
 * home button read those fields and reply with events 26 to 29. onCreate also reacts to intent
 * extras left by an export: it scans the file, may offer a rating dialog, and shows a repeated
 * toast. The listeners registered in onCreate are removed in onDestroy, which also clears the
 * static instance.
 */
package com.pelvarel.videoconverter.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.event.EventCenter;
import com.pelvarel.videoconverter.event.EventListener;
import com.pelvarel.videoconverter.event.EventMessage;
import com.pelvarel.videoconverter.fragment.ListRefresher;
import com.pelvarel.videoconverter.imagecache.MediaScanner;
import com.pelvarel.videoconverter.model.Size;
import com.pelvarel.videoconverter.ads.ActivityTracker;
import com.pelvarel.videoconverter.tool.ActivityHelper;
import com.pelvarel.videoconverter.util.DeviceInfo;
import com.pelvarel.videoconverter.util.DialogUtils;
import com.obsavel.videoeditor.activity.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyStudioActivity extends BaseActivity implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {
    private Toolbar toolbar;
    private Context activityContext;
    private Context appContext;
    private ViewPager viewPager;
    private ImageView navIndicator;
    private RadioGroup navBar;
    /**
     * Pixel x position the indicator animation starts from; after each tab change it holds the
     * left edge of the button just checked.
     */
    private int indicatorOffset = 0;
    /**
     * Initial tab, read from the "REQUEST_CODE" extra with 0 as default; 1 makes initViews check
     * the second button and push the indicator one button width right.
     */
    private int startTab = 0;
    private LayoutInflater inflater;
    private ViewGroup.MarginLayoutParams indicatorParams;
    /**
     * Static handle set in onCreate; onDestroy clears it only while it still points at this
     * object, so a newer instance's handle survives an older one being destroyed.
     */
    public static MyStudioActivity instance;

    /**
     * When true at onStart, the activity relaunches itself and finishes; onCreate and onStart both
     * reset it to false.
     */
    public static boolean restartPending = false;
    /**
     * True until the first onCheckedChanged, which uses it to drop the leftMargin set for startTab
     * 1 before animations take over the indicator position.
     */
    private boolean firstSelection;
    public int requestCode = 101;

    private String settingValue;
    private int shareChannel;
    private String exportPath;
    int counter = 0;
    
    private SelectionListener selectionListener = new SelectionListener();
    /**
     * Set by message 24, cleared when batch delete is chosen or the tab changes.
     */
    private boolean selectionActive = false;
    /**
     * Copy of selection's width: 0 pairs with events 26/27, 1 pairs with 28/29.
     */
    private int selectionType = 0;
    /**
     * False while batch-delete mode is shown; message 24 clears it, message 25 and a tab change
     * set it again.
     */
    private boolean normalMode = true;
    private Size selection;
    /**
     * True when the last message 24 carried a height above 0; enables the delete menu item.
     */
    private boolean hasSelectedItems = false;

    private RadioButton myVideoButton;
    private RadioButton draftButton;
    private String[] tabTitles;
    private List<Fragment> fragments;

    private Handler handler = new Handler();
    private WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();

    /**
     * Shows the toast at once and again every 3000 ms until delay ms have passed, then cancels
     * both the toast and the repeating timer. With delay 6000 it is shown at 0 and 3000 ms, and
     * possibly once more near 6000 ms, depending on which task runs first.
     */
    private void showToastRepeatedly(final Toast toast, final int delay) {
        // Repeat period in ms for re-showing the toast.
        final int pace = 3000;

        final Timer showTimer = new Timer();
        showTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.show();
            }
        }, 0, pace);

        // One-shot task at delay ms that cancels the toast and the timer, which also stops the
        // repeating task.
        showTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.cancel();
                showTimer.cancel();
            }
        }, delay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("PPPPP","MyStudioActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_mystudio);
        activityContext = this;
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Falls back to the current startTab (0) when the extra is missing.
        startTab = getIntent().getIntExtra("REQUEST_CODE", startTab);
        initViews();
        registerEvents();
        // Clearing the flag here keeps this fresh instance's onStart from relaunching once more.
        MyStudioActivity.restartPending = false;
        appContext = this;
        instance = this;
        firstSelection = true;

        settingValue = DeviceInfo.getSettingValue(appContext);
        shareChannel = getIntent().getIntExtra("shareChannel", 0);
        boolean export2share = getIntent().getBooleanExtra("export2share",false);
        exportPath = getIntent().getStringExtra("path");
        // Export-to-share path: any exception from onExportFinished is printed and does not stop
        // onCreate.
        if(export2share)
        {
            try {
                onExportFinished(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        boolean exportok = getIntent().getBooleanExtra("exportok",false);
        Log.e("PPPPP","exportok:"+exportok);
        // A successful export shows the success string followed by exportPath, repeated for 6000
        // ms.
        if(exportok)
        {
            String s = appContext.getResources().getString(R.string.export_success_new);
            String r = s + exportPath;
            Toast toast1 = Toast.makeText(MyStudioActivity.this, r, Toast.LENGTH_LONG);
            showToastRepeatedly(toast1,6000);
        }
        VideoEditorApplication.initShareUrls();
    }

    /**
     * Hands the exported file to MediaScanner only when both appContext and exportPath are set,
     * then resets MainActivity's static load fields and may show the rating prompt; the result
     * argument is not read.
     */
    private void onExportFinished(Boolean result) {
        if (appContext != null && exportPath != null) {
            new MediaScanner(appContext, new File(exportPath));
        }
        MainActivity.loadTypeChanged = true;
        MainActivity.loadType = "";
        showRatingPrompt();
    }

    private void initViews() {
        tabTitles = getResources().getStringArray(R.array.studio_tab_title);
        fragments = new ArrayList<>();

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getText(R.string.homepage_myvideos));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_back_white);

        navIndicator = (ImageView) findViewById(R.id.studio_nav_indicator);
        navBar = (RadioGroup) findViewById(R.id.studio_nav_bar);
        myVideoButton = (RadioButton) findViewById(R.id.studio_nav_myvideo);
        draftButton = (RadioButton) findViewById(R.id.studio_nav_draft);
        // Button texts come from the studio_tab_title array in swapped order (index 1, then 0), so
        // the array needs at least two entries.
        myVideoButton.setText(tabTitles[1]);
        draftButton.setText(tabTitles[0]);

        // Both checks happen before the listener is attached below, so they do not run
        // onCheckedChanged.
        if (startTab == 1) {
            navBar.check(R.id.main_nav_featured);
            draftButton.setChecked(true);
        }
        navBar.setOnCheckedChangeListener(this);
        // only do this for large screens
        if (DeviceInfo.isLargeScreen(this)) {
            // scale the nav bar and its text up by 20%
            LinearLayout.LayoutParams navLP = (LinearLayout.LayoutParams) navBar.getLayoutParams();
            navLP.height = (int) (navLP.height * 1.2f);
            navBar.setLayoutParams(navLP);
            // text size
            float textSize = (myVideoButton.getTextSize() * 1.2f) / getResources().getDisplayMetrics().density;
            myVideoButton.setTextSize(textSize);
            draftButton.setTextSize(textSize);
            LinearLayout.LayoutParams indLP = (LinearLayout.LayoutParams) navIndicator.getLayoutParams();
            // The indicator bar grows by 50% in height, more than the 20% used for the nav bar.
            indLP.height = (int) (indLP.height * 1.5f);
            navIndicator.setLayoutParams(indLP);
        }

        // One indicator width per nav button; e.g. a 1080 px wide screen with 2 buttons gives 540
        // px.
        int navWidth = (int) Tools.getScreenMetrics(this)[0] / navBar.getChildCount();
        indicatorParams = (ViewGroup.MarginLayoutParams) navIndicator.getLayoutParams();
        indicatorParams.width = navWidth;
        StudioPagerAdapter adapter = new StudioPagerAdapter(getSupportFragmentManager());
        fragments = new ArrayList<Fragment>();
        viewPager.setAdapter(adapter);
        if (startTab == 0) {
            viewPager.setCurrentItem(0);
        } else if(startTab == 1) {
            viewPager.setCurrentItem(1);
            // Starting on the second tab shifts the indicator by one button width through its
            // margin; onCheckedChanged removes that margin on the first selection.
            indicatorParams.leftMargin = navWidth;
        }
        navIndicator.setLayoutParams(indicatorParams);

        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_mystudio_activity, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Normal mode hides the delete item and shows the back icon and normal title; batch mode
        // shows the batch title, a cross icon, and the delete item, enabled only while items are
        // selected.
        if (normalMode) {
            menu.findItem(R.id.action_batch_delte).setVisible(false);
            toolbar.setNavigationIcon(R.drawable.ic_back_white);
            toolbar.setTitle(getResources().getText(R.string.homepage_myvideos));

        } else {
            toolbar.setTitle(getResources().getText(R.string.mystudio_batch_delete));
            menu.findItem(R.id.action_batch_delte).setVisible(true);
            toolbar.setNavigationIcon(R.drawable.ic_cross_white);
            
            if (hasSelectedItems) {
                menu.findItem(R.id.action_batch_delte).setEnabled(true);
            } else {
                menu.findItem(R.id.action_batch_delte).setEnabled(false);
            }
            

        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // In batch mode, back only sends 27 (width 0) or 29 (width 1) and keeps the activity open;
        // this method leaves normalMode unchanged.
        if(!normalMode){
            if (selection != null) {
                if (selection.getWidth() == 0) {
                    EventCenter.getInstance().send(27, null);
                } else if (selection.getWidth() == 1){
                    EventCenter.getInstance().send(29, null);
                }
            }
        }else {
			// In normal mode, back finishes the other two activities through their static handles
			// when set, then exits the app and finishes this one.
			if(ConvertChooseActivity.currentActivity2!=null){
				ConvertChooseActivity.currentActivity2.finish();
		    }
			if(EditorChooseBatchCompress.instance!=null){
				EditorChooseBatchCompress.instance.finish();
		    }
            VideoEditorApplication.exitApp(this);
            finish();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int i = item.getItemId();
        // Home acts like back in normal mode; in batch mode it sends the same 27/29 event and also
        // refreshes the menu.
        if (i == android.R.id.home) {
            if (normalMode) {
                onBackPressed();
            } else {
                if (selection != null) {
                    if (selection.getWidth() == 0) {
                        EventCenter.getInstance().send(27, null);
                    } else if (selection.getWidth() == 1){
                        EventCenter.getInstance().send(29, null);
                    }
                }
                invalidateOptionsMenu();
            }
        } else if(i == R.id.action_batch_delte) {
            
            // The delete item is only visible after message 24 has set selection, so selection is
            // non-null here; width 0 sends 26, width 1 sends 28.
            selectionActive = false;
            if (selection.getWidth() == 0) {
                EventCenter.getInstance().send(26, null);
            } else if (selection.getWidth() == 1){
                EventCenter.getInstance().send(28, null);
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        // Mirrors the pager onto the radio group; the check then runs onCheckedChanged, whose
        // setCurrentItem targets the page already shown.
        switch (position) {
        case 0:
            navBar.check(R.id.studio_nav_myvideo);
            
            break;
        case 1:
            navBar.check(R.id.studio_nav_draft);
            
            break;

        default:
            break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Stays 0 for any checked id other than the two nav buttons.
        int index = 0;
        switch (checkedId) {
        case R.id.studio_nav_myvideo:
            index = 0;
            break;
        case R.id.studio_nav_draft:
            index = 1;
            break;
        }
        // Changing tabs during a selection leaves batch mode: flags reset, menu refreshed, and 27
        // or 29 sent according to selectionType.
        if (selectionActive) {
            selectionActive = false;
            normalMode = true;
            this.invalidateOptionsMenu();
            if (selectionType == 0)
                EventCenter.getInstance().send(27, null);
            else if (selectionType == 1)
                EventCenter.getInstance().send(29, null);
        }
        viewPager.setCurrentItem(index, true);
        // Slides from the last offset to the target button's left edge; e.g. with two 540 px
        // buttons, moving to the second goes from 0 to 540. fillAfter keeps the indicator at the
        // end point.
        TranslateAnimation anim = new TranslateAnimation(indicatorOffset, navBar.getChildAt(index).getLeft(), 0f, 0f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(getResources().getInteger(R.integer.slider_anim_duration));
        anim.setFillAfter(true);
        // For startTab 1 the indicator sat at leftMargin navWidth while indicatorOffset was still
        // 0; clearing the margin makes both animation coordinates measured from the bar's left
        // edge.
        if (firstSelection && startTab == 1) {
            indicatorParams.leftMargin = 0;
            navIndicator.setLayoutParams(indicatorParams);
        }
        firstSelection = false;
        navIndicator.startAnimation(anim);
        // Remembered so the next animation starts where this one ends.
        indicatorOffset = navBar.getChildAt(index).getLeft();
    }

    /**
     * getCount always returns 1, so getItem is only asked for position 0 and returns a new
     * ListRefresher; any other position would get null.
     */
    class StudioPagerAdapter extends FragmentPagerAdapter {
        public StudioPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result = null;
            switch (position) {
                case 0:
                    result = new ListRefresher();
                    break;
                default:
                    result = null;
            }
            return result;
        }

        @Override
         public int getCount() {
             int result = 0;
             switch (1) {
                 case 1:
                     result = 1;
                    break;
    
                 default:
                     break;
             }
             return result;
         }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onStart() {
        // Relaunches this activity with fixed extras, finishes the current one, then clears the
        // flag so the new instance does not loop.
        if (restartPending && activityContext != null) {
            Intent intent = new Intent();
            intent.setClass(activityContext, MyStudioActivity.class);
            intent.putExtra("type", "input");
            intent.putExtra("load_type", "image/video");
            intent.putExtra("bottom_show", "true");
            intent.putExtra("editortype", "editor");
            activityContext.startActivity(intent);
            finish();
            restartPending = false;
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume is reported to ActivityTracker, and MainActivity.resumed is set to true.
        ActivityTracker.onActivityResumed(this);
        ActivityTracker.reportActivity(this);
        MainActivity.resumed = true;
    }
    
    private void showRatingPrompt() {
        // Shows the dialog only when ActivityHelper allows it; the first button's click does
        // nothing.
        if (ActivityHelper.shouldShowRateDialog(this)) {
            DialogUtils.showRateUsDialog(this,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The click is recorded before the store is opened. If the market link
                            // cannot be handled, the intent falls back to detailsUrl.
                            ActivityHelper.setRateState(MyStudioActivity.this, -1);
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);

                            // With a Play Store present, the intent targets its component with
                            // detailsUrl; otherwise it uses a market URI built from the package
                            // name.
                            if (VideoEditorApplication.hasPlayStore()) {
                                intent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
                                intent.setData(Uri.parse(VideoEditorApplication.detailsUrl));
                            } else {
                                intent.setData(Uri.parse("market://details?id=" +
                                        VideoEditorApplication.getInstance().getApplicationContext().getPackageName()));
                            }

                            // Check we can actually launch an intent, if not
                            // fall back to the web address
                            if (intent.resolveActivity(getPackageManager()) == null) {
                                intent.setData(Uri.parse(VideoEditorApplication.detailsUrl));
                            }
                            startActivity(intent);
                        }
                    });
        }
    }

    /**
     * Message 24 carries a Size: width picks the list type (0 or 1) and a height above 0 means
     * items are selected. Message 25 returns to normal mode.
     */
    private class SelectionListener implements EventListener {

        @Override
        public void onMessage(EventMessage message) {
            switch (message.getType()) {
            case 24:
                selection = (Size) message.getData();
                selectionActive = true;
                selectionType = selection.getWidth();
                normalMode = false;
                MyStudioActivity.this.invalidateOptionsMenu();
                if (selection.getHeight() > 0) {
                    
                    hasSelectedItems = true;
                    MyStudioActivity.this.invalidateOptionsMenu();
                } else {
                    hasSelectedItems = false;
                    MyStudioActivity.this.invalidateOptionsMenu();
                }
                break;
            case 25:
                normalMode = true;
                MyStudioActivity.this.invalidateOptionsMenu();
                break;
            default:
                break;
            }
        }
    
    }
    
    /**
     * Registers the single selectionListener field for both types; unregisterEvents must pass the
     * same object so the registrations match.
     */
    private void registerEvents() {
        EventCenter.getInstance().register(24, selectionListener);
        EventCenter.getInstance().register(25, selectionListener);
    }
    
    private void unregisterEvents() {
        EventCenter.getInstance().unregister(24, selectionListener);
        EventCenter.getInstance().unregister(25, selectionListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering in onDestroy stops events sent after destruction from reaching this
        // activity.
        unregisterEvents();
        if (instance == this) {
            instance = null;
        }
    }
}
