/*
 * Builds, shows and returns the app's modal dialogs: tip and confirm boxes, a rate prompt, a text
 * input, a radio-option picker and two start/end time pickers, each inflated from its own layout.
 * Most of them put the layout in a FadeDialog styled fade_dialog_style and wire OK and Cancel
 * buttons that close the dialog before passing the click to an optional caller listener. Shorter
 * overloads pass fixed defaults to fuller ones, such as showTipsDialog to showTipsDialogWithCancel
 * to showTipsDialogWithKeyListener. The time pickers turn their text fields into milliseconds,
 * check them against the caller's limits, and hand the accepted range to okListener as an int[]
 * tag on the clicked view. Calls share no state; each dialog keeps its own views and listeners in
 * closures.
 */
package com.pelvarel.videoconverter.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.tool.FadeDialog;
import com.pelvarel.videoconverter.tool.ToastUtil;

import org.stagex.danmaku.helper.SystemUtility;

public class DialogUtils {
    public static String TAG = DialogUtils.class.getSimpleName();
    public static boolean sEnabled = false;
    
    /**
     * Single-button style call: the Cancel button stays visible but does nothing beyond closing,
     * and no key listener is given. OK always closes the dialog before okListener runs.
     */
    public static Dialog showTipsDialog(Context context, String title, String text, boolean isShowTitle,
            final View.OnClickListener okListener) {
        return showTipsDialogWithCancel(context, title, text, isShowTitle, false, okListener, null);
    }

    /**
     * Adds a null key listener and dismissOnOk = true. The back key is still swallowed by the
     * method called here, so this dialog closes only through its buttons.
     */
    public static Dialog showTipsDialogWithCancel(Context context, String title, String text, boolean isShowTitle,
            boolean isCancelHiden, final View.OnClickListener okListener, final View.OnClickListener cancelListener) {
        return showTipsDialogWithKeyListener(context, title, text, isShowTitle, isCancelHiden, okListener,
                cancelListener,
                null, true);
    }

    /**
     * Confirmation built on dialog_delete_old_video_success. Each button first closes the dialog
     * and then forwards its own view to the matching listener. A null listener leaves that button
     * as a plain close.
     */
    public static Dialog showDeleteOldVideoDialog(Context context, String text, final View.OnClickListener okListener,
            final View.OnClickListener cancelListener) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View sourcedialogView = inflater.inflate(R.layout.dialog_delete_old_video_success, null);
        // The dialog gets no key listener, so the default back-key cancel of an Android Dialog
        // still applies here.
        final Dialog dialog = new FadeDialog(context, R.style.fade_dialog_style);
        dialog.setContentView(sourcedialogView);

        TextView contentTip = dialog.findViewById(R.id.dialog_content_tip);
        contentTip.setText(text);
        Button okButton = dialog.findViewById(R.id.bt_dialog_ok);
        // The dialog is dismissed before okListener runs, so the listener sees it already closed
        // and can open another dialog in its place.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (okListener != null) {
                    okListener.onClick(v);
                }
            }
        });

        Button cancelButton = dialog.findViewById(R.id.bt_dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Rate prompt from dialog_vertical_button_tips_rate_us. Its OK and Cancel controls are
     * TextViews, not Buttons, found under the same ids the other layouts use.
     */
    public static Dialog showRateUsDialog(Context context, final View.OnClickListener okListener,
            final View.OnClickListener cancelListener) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View sourcedialogView = inflater.inflate(R.layout.dialog_vertical_button_tips_rate_us, null);
        LinearLayout rateUsLayout = sourcedialogView.findViewById(R.id.ln_dialog_rete_us);

        final Dialog dialog = new FadeDialog(context, R.style.fade_dialog_style);
        // A touch outside the window does not close this prompt. No key listener is set, so the
        // back key still cancels it without calling either listener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(sourcedialogView);

        TextView okButton = dialog.findViewById(R.id.bt_dialog_ok);
        // The underline is added to the paint's existing flags.
        okButton.getPaint().setFlags(okButton.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (okListener != null) {
                    okListener.onClick(v);
                }
            }
        });
        TextView cancelButton = dialog.findViewById(R.id.bt_dialog_cancel);
        // Like OK, Cancel closes first and then calls cancelListener if one was given.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Fullest tip dialog. isShowTitle toggles the title row, isCancelHiden removes the Cancel
     * button, dismissOnOk decides whether OK closes the dialog, and keyListener hears back-key
     * presses. The dialog is shown only when the context's activity is still alive, and is
     * returned either way.
     */
    public static Dialog showTipsDialogWithKeyListener(Context context, String title, String text, boolean isShowTitle,
            boolean isCancelHiden, final View.OnClickListener okListener, final View.OnClickListener cancelListener,
            final DialogInterface.OnKeyListener keyListener, final boolean dismissOnOk) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View sourcedialogView = inflater.inflate(R.layout.dialog_tips, null);
        final Dialog dialog = new FadeDialog(context, R.style.fade_dialog_style);
        dialog.setContentView(sourcedialogView);

        TextView titleTip = dialog.findViewById(R.id.dialog_title);
        // The title text is set even when the row is hidden below, so a later
        // setVisibility(VISIBLE) on that view would show it.
        titleTip.setText(title);
        if (isShowTitle) {
            titleTip.setVisibility(View.VISIBLE);
        } else {
            titleTip.setVisibility(View.GONE);
        }
        TextView contentTip = dialog.findViewById(R.id.dialog_content_tip);
        contentTip.setText(text);
        Button okButton = dialog.findViewById(R.id.bt_dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With dismissOnOk false the dialog stays open after OK. The caller must then
                // close the returned dialog itself, for example after validating something in
                // okListener.
                if (dismissOnOk) {
                    dialog.dismiss();
                }
                if (okListener != null) {
                    okListener.onClick(v);
                }
            }
        });

        Button cancelButton = dialog.findViewById(R.id.bt_dialog_cancel);
        // GONE takes the Cancel button out of the layout entirely. Its click listener is still
        // attached, but it cannot be reached while hidden.
        if (isCancelHiden) {
            cancelButton.setVisibility(View.GONE);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });
        // Takes over key handling for the whole dialog. Only the back key is handled; every other
        // key returns false and follows its normal path.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = false;
                // A repeat count of 0 skips auto-repeat events from a held key. The action is not
                // checked, so keyListener sees both the down and the up event of a single press.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    if (keyListener != null) {
                        keyListener.onKey(dialog, keyCode, event);
                    }
                    // Returning true consumes the back key, so the dialog is never cancelled by
                    // back. It must close through a button or through keyListener calling dismiss
                    // on the DialogInterface it receives.
                    result = true;
                }
                return result;
            }
        });
        // An Android window cannot be shown on an activity that is finishing or destroyed. In that
        // case the dialog is built but returned unshown. The context is cast to Activity here.
        if (context == null || ((Activity) context).isFinishing()
                || VideoEditorApplication.isActivityDestroyed((Activity) context)) {
            return dialog;
        }
        if (dialog != null) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * Same flow as showTipsDialogWithKeyListener, using the dialog_tips_gray layout. grayText
     * fills a second text view, dialog_content_tip_gray, below the main text.
     */
    public static Dialog showGrayTipsDialog(Context context, String title, String text, String grayText,
            boolean isShowTitle,
            boolean isCancelHiden, final View.OnClickListener okListener, final View.OnClickListener cancelListener,
            final DialogInterface.OnKeyListener keyListener, final boolean dismissOnOk) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View sourcedialogView = inflater.inflate(R.layout.dialog_tips_gray, null);
        final Dialog dialog = new FadeDialog(context, R.style.fade_dialog_style);
        dialog.setContentView(sourcedialogView);

        TextView titleTip = dialog.findViewById(R.id.dialog_title);
        titleTip.setText(title);
        // As in the plain tip dialog, the title is set first and then hidden or shown.
        if (isShowTitle) {
            titleTip.setVisibility(View.VISIBLE);
        } else {
            titleTip.setVisibility(View.GONE);
        }
        TextView contentTip = dialog.findViewById(R.id.dialog_content_tip);
        contentTip.setText(text);
        TextView contentTipGray = dialog.findViewById(R.id.dialog_content_tip_gray);
        // The gray text is always set; with null or empty grayText the view stays in the layout
        // with no visible text.
        contentTipGray.setText(grayText);
        Button okButton = dialog.findViewById(R.id.bt_dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With dismissOnOk false, OK leaves the dialog open and only calls okListener.
                if (dismissOnOk) {
                    dialog.dismiss();
                }
                if (okListener != null) {
                    okListener.onClick(v);
                }
            }
        });

        Button cancelButton = dialog.findViewById(R.id.bt_dialog_cancel);
        if (isCancelHiden) {
            cancelButton.setVisibility(View.GONE);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });
        // Same back-key rule as the plain tip dialog: the first press is consumed and passed to
        // keyListener, so back never closes the dialog directly.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = false;
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    if (keyListener != null) {
                        keyListener.onKey(dialog, keyCode, event);
                    }
                    result = true;
                }
                return result;
            }
        });
        // Skips show() on a finishing or destroyed activity and returns the dialog unshown.
        if (context == null || ((Activity) context).isFinishing()
                || VideoEditorApplication.isActivityDestroyed((Activity) context)) {
            return dialog;
        }
        if (dialog != null) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * Single-line text prompt with a title. Both buttons close the dialog. The listeners get only
     * the clicked button, so the typed text has to be read from the dialog_edit field of the
     * returned dialog.
     */
    public static Dialog showInputDialog(Context context, String title, String smText,
            final View.OnClickListener okListener,
            final View.OnClickListener cancelListener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_input_with_title, null);
        final Dialog dialog = new FadeDialog(context, R.style.fade_dialog_style);
        dialog.setContentView(view);
        TextView titleTip = dialog.findViewById(R.id.dialog_title);
        titleTip.setText(title);

        final EditText edit = dialog.findViewById(R.id.dialog_edit);
        // With null smText the field keeps the layout's initial text. Otherwise the text is filled
        // in and the cursor placed at its end, so typing appends.
        if (smText != null) {
            edit.setText(smText);
            edit.setSelection(edit.getText().length());
        }
        // Focus starts in the edit field so the user can type at once.
        edit.requestFocus();

        Button okButton = dialog.findViewById(R.id.bt_dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (okListener != null) {
                    okListener.onClick(v);
                }
            }
        });
        Button cancelButton = dialog.findViewById(R.id.bt_dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Same as the message variant with a null message.
     */
    public static Dialog showSingleOptionDialog(Context context, String title, String[] txts,
            int checked,
            final RadioGroup.OnCheckedChangeListener listener) {
        return showSingleOptionDialogWithMessage(context, title, null, txts, checked, listener);
    }

    /**
     * Radio picker with up to four options, rb_0 to rb_3, labelled from txts. checked preselects
     * an index, and choosing any different option reports it to listener and closes the dialog.
     */
    public static Dialog showSingleOptionDialogWithMessage(Context context, String title, String message,
            String[] txts,
            int checked, final RadioGroup.OnCheckedChangeListener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_single_option, null);
        final Dialog dialog = new FadeDialog(context, R.style.fade_dialog_style);
        // These views are looked up on the inflated view before setContentView, while the other
        // methods search the dialog after it has its content.
        TextView titleView = view.findViewById(R.id.dialog_title);
        RadioButton zero = view.findViewById(R.id.rb_0);
        RadioButton first = view.findViewById(R.id.rb_1);
        RadioButton second = view.findViewById(R.id.rb_2);
        RadioButton third = view.findViewById(R.id.rb_3);
        // The font is loaded from the APK assets on every call and applied to all four radio
        // buttons, including hidden ones.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Regular.ttf");
        zero.setTypeface(tf);
        first.setTypeface(tf);
        second.setTypeface(tf);
        third.setTypeface(tf);
        // txts[0] is read without a length check, so txts needs at least one entry.
        zero.setText(txts[0]);
        // The visible buttons follow txts.length. For 1 only rb_0 shows, for 2 rb_0 and rb_1, for
        // 3 rb_2 is forced visible, and for 4 rb_2 and rb_3 are forced visible. For other lengths
        // the layout's defaults are left unchanged.
        if (txts.length == 1) {
            first.setVisibility(View.GONE);
            second.setVisibility(View.GONE);
        } else if (txts.length == 2) {
            first.setText(txts[1]);
            second.setVisibility(View.GONE);
        } else if (txts.length == 3) {
            second.setVisibility(View.VISIBLE);
            first.setText(txts[1]);
            second.setText(txts[2]);
        } else if (txts.length == 4) {
            second.setVisibility(View.VISIBLE);
            third.setVisibility(View.VISIBLE);
            first.setText(txts[1]);
            second.setText(txts[2]);
            third.setText(txts[3]);
        }
        titleView.setText(title);
        // Only the exact empty string hides the title. A null title keeps the row visible with no
        // text.
        if ("".equals(title)) {
            titleView.setVisibility(View.GONE);
        }
        dialog.setContentView(view);
        Button cancelButton = dialog.findViewById(R.id.bt_dialog_cancel);

        // Cancel only closes; no callback tells the caller that nothing was picked.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        RadioGroup radioGroup = dialog.findViewById(R.id.rg_group);
        // A negative index clears rb_0 and matches no case below, so no option starts checked.
        // Indexes above 3 also match no case.
        if (checked < 0) {
            zero.setChecked(false);
        }
        // The preselection is made before the change listener is attached, so it neither calls
        // listener nor closes the dialog.
        switch (checked) {
            case 0:
                radioGroup.check(R.id.rb_0);
                break;
            case 1:
                radioGroup.check(R.id.rb_1);
                break;
            case 2:
                radioGroup.check(R.id.rb_2);
                break;
            case 3:
                radioGroup.check(R.id.rb_3);
                break;
        }
        // The caller's listener runs first with the group and the checked button id, then the
        // dialog closes. Tapping the option that is already checked changes nothing, so the dialog
        // stays open.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                listener.onCheckedChanged(radioGroup, id);
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Reorders the arguments into the limits variant. minTime becomes the value used by the adjust
     * buttons, lowestTime becomes 0, the end fields stay editable, and the end offset is 0.
     */
    public static Dialog showDurationInputDialog(final Context context, final View.OnClickListener okListener,
            final View.OnClickListener cancelListener, int maxTime, int minTime, int startTime, int endTime) {
        return showDurationInputDialogWithLimits(context, okListener, cancelListener, minTime, 0, maxTime, startTime,
                endTime, false, 0);
    }

    /**
     * Start/end picker working in milliseconds. Each time shows as minute, second and tenth
     * fields; OK turns them back into ms, checks lowestTime ≤ start < end ≤ maxTime, and passes
     * {start, end}. minTime only feeds the two adjust buttons. isEndEditDisabled locks the end
     * minute and second fields to start plus editSelectionTime.
     */
    public static Dialog showDurationInputDialogWithLimits(final Context context, final View.OnClickListener okListener,
            final View.OnClickListener cancelListener, int minTime, int lowestTime, int maxTime, int startTime,
            int endTime,
            boolean isEndEditDisabled, int editSelectionTime) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_duration_input, null);
        // A plain Dialog rather than FadeDialog; its window is pinned to the bottom edge at full
        // width and uses the sticker popup animation.
        final Dialog dialog = new Dialog(context, R.style.fade_dialog_style);
        dialog.setContentView(view);

        final Window window = dialog.getWindow();
        window.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM);
        window.setWindowAnimations(R.style.sticker_popup_animation);

        final EditText startTimeMinEdit = dialog.findViewById(R.id.et_duration_input_begin_min);
        final EditText startTimeSecEdit = dialog.findViewById(R.id.et_duration_input_begin_sec);
        final EditText startTimeMsEdit = dialog.findViewById(R.id.et_duration_input_begin_ms);
        final EditText endTimeMinEdit = dialog.findViewById(R.id.et_duration_input_end_min);
        final EditText endTimeSecEdit = dialog.findViewById(R.id.et_duration_input_end_sec);
        final EditText endTimeMsEdit = dialog.findViewById(R.id.et_duration_input_end_ms);
        TextView adjustHintView = dialog.findViewById(R.id.tv_adjust_hint);
        // Html.fromHtml calls this for each img tag, reading its src as an integer drawable
        // resource id. The bounds are set to the drawable's own size because a drawable with empty
        // bounds does not draw inside the text.
        Html.ImageGetter imageGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                int id = Integer.parseInt(source);
                Drawable drawable = context.getResources().getDrawable(id);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                return drawable;
            }
        };

        // The hint string resource gets an inline img tag as its format argument. fromHtml then
        // turns that tag into an image through imageGetter.
        String adjustHint = context.getString(R.string.dialog_duration_adjust_tips,
                "<img src='2130837807'/>");
        adjustHintView.setText(Html.fromHtml(adjustHint, imageGetter, null));

        final Button startTimeButton = dialog.findViewById(R.id.bt_adjust_start_time);
        final Button endTimeButton = dialog.findViewById(R.id.bt_adjust_end_time);

        // The minTime fields are computed once here and reused by both adjust buttons. The format
        // gives three colon-separated parts, so indexes 0, 1 and 2 exist.
        final String[] minSecMsFormtTime = SystemUtility.getTimeMinSecMsFormt(minTime, "%02d:%02d:%01d").split(":");
        // The start and end text arrays fill the fields and later serve as the unchanged baseline
        // in the OK handler, so they must match exactly what the fields were given.
        String[] startTimeMinSec = SystemUtility.getTimeMinSecMsFormt(startTime, "%02d:%02d:%01d").split(":");
        String[] endTimeMinSec = SystemUtility.getTimeMinSecMsFormt(endTime, "%02d:%02d:%01d").split(":");
        startTimeMinEdit.setText(startTimeMinSec[0]);
        startTimeSecEdit.setText(startTimeMinSec[1]);
        startTimeMsEdit.setText(startTimeMinSec[2]);
        endTimeMinEdit.setText(endTimeMinSec[0]);
        endTimeSecEdit.setText(endTimeMinSec[1]);
        endTimeMsEdit.setText(endTimeMinSec[2]);
        // Focus starts in the start-minute field with the cursor at its end.
        startTimeMinEdit.requestFocus();
        startTimeMinEdit.setSelection(startTimeMinEdit.getText().length());

        // Locks the end minute and second fields, leaving the end tenths field editable, and lets
        // a watcher on the start fields rewrite them.
        if (isEndEditDisabled) {
            endTimeMinEdit.setEnabled(false);
            endTimeSecEdit.setEnabled(false);

            // End time follows the start text plus the fixed offset (soft keyboards send no key events)
            TextWatcher startWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    int allSecond = 0;
                    int minute = 0;
                    int second = 0;
                    try {
                        // If the minute text fails to parse, minute stays 0. If the second text
                        // fails after a good minute, the minute part is kept and seconds count as
                        // 0. The watcher never throws for bad input.
                        minute = 0;
                        if (!TextUtils.isEmpty(startTimeMinEdit.getText())) {
                            minute = Integer.valueOf(startTimeMinEdit.getText().toString()) * 60;
                        }
                        second = 0;
                        if (!TextUtils.isEmpty(startTimeSecEdit.getText())) {
                            second = Integer.valueOf(startTimeSecEdit.getText().toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Worked case: start fields "01" and "30" give 60 + 30 = 90 s, and with
                    // editSelectionTime 5000 the formatter gets 90,000 + 5,000 = 95,000 ms for the
                    // end fields.
                    allSecond = minute + second;
                    String[] minSecFormtTime = SystemUtility
                            .getTimeMinSecFormt((allSecond * 1000) + editSelectionTime).split(":");
                    // Only parts 0 and 1 of the formatted end time are used; the end tenths field
                    // is not touched.
                    endTimeMinEdit.setText(minSecFormtTime[0]);
                    endTimeSecEdit.setText(minSecFormtTime[1]);
                }
            };
            // One watcher serves both start minute and start second, so an edit to either
            // recomputes the end. Edits to the start tenths field do not.
            startTimeMinEdit.addTextChangedListener(startWatcher);
            startTimeSecEdit.addTextChangedListener(startWatcher);
        }

        // Fills the start fields from minTime's formatted parts.
        startTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTimeMinEdit.setText(minSecMsFormtTime[0]);
                startTimeSecEdit.setText(minSecMsFormtTime[1]);
                startTimeMsEdit.setText(minSecMsFormtTime[2]);
            }
        });

        // The end adjust button also fills from minTime, not from maxTime.
        endTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endTimeMinEdit.setText(minSecMsFormtTime[0]);
                endTimeSecEdit.setText(minSecMsFormtTime[1]);
                endTimeMsEdit.setText(minSecMsFormtTime[2]);
            }
        });

        // Final copies for the click handler. Its own startTime and endTime locals shadow the
        // parameters, so the original values are reached through these names.
        final String[] finalStartTimeMinSec = startTimeMinSec;
        final String[] finalEndTimeMinSec = endTimeMinSec;
        final int finalStartTime = startTime;
        final int finalEndTime = endTime;
        Button okButton = dialog.findViewById(R.id.bt_dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty fields are checked in field order, start before end and minutes before
                // tenths. The first empty one gets a toast, a "00" or "0" default and focus, and
                // the click returns with the dialog still open.
                if (TextUtils.isEmpty(startTimeMinEdit.getText())) {
                    ToastUtil.show(R.string.input_cannot_empty);
                    startTimeMinEdit.requestFocus();
                    startTimeMinEdit.setText("00");
                    startTimeMinEdit.setSelection(startTimeMinEdit.getText().length());
                    return;
                }
                if (TextUtils.isEmpty(startTimeSecEdit.getText())) {
                    ToastUtil.show(R.string.input_cannot_empty);
                    startTimeSecEdit.setText("00");
                    startTimeSecEdit.setSelection(startTimeSecEdit.getText().length());
                    startTimeSecEdit.requestFocus();
                    return;
                }
                if (TextUtils.isEmpty(startTimeMsEdit.getText())) {
                    ToastUtil.show(R.string.input_cannot_empty);
                    startTimeMsEdit.setText("0");
                    startTimeMsEdit.setSelection(startTimeMsEdit.getText().length());
                    startTimeMsEdit.requestFocus();
                    return;
                }
                if (TextUtils.isEmpty(endTimeMinEdit.getText())) {
                    ToastUtil.show(R.string.input_cannot_empty);
                    endTimeMinEdit.setText("00");
                    endTimeMinEdit.setSelection(endTimeMinEdit.getText().length());
                    endTimeMinEdit.requestFocus();
                    return;
                }
                if (TextUtils.isEmpty(endTimeSecEdit.getText())) {
                    ToastUtil.show(R.string.input_cannot_empty);
                    endTimeSecEdit.setText("00");
                    endTimeSecEdit.setSelection(endTimeSecEdit.getText().length());
                    endTimeSecEdit.requestFocus();
                    return;
                }
                if (TextUtils.isEmpty(endTimeMsEdit.getText())) {
                    ToastUtil.show(R.string.input_cannot_empty);
                    endTimeMsEdit.setText("0");
                    endTimeMsEdit.setSelection(endTimeMsEdit.getText().length());
                    endTimeMsEdit.requestFocus();
                    return;
                }
                // Parse and range check run only after all six fields are non-empty.
                int startTime;
                int endTime;
                try {
                    // Nothing changed: treat as cancel
                    if (startTimeMinEdit.getText().toString().equals(finalStartTimeMinSec[0]) &&
                            startTimeSecEdit.getText().toString().equals(finalStartTimeMinSec[1]) &&
                            startTimeMsEdit.getText().toString().equals(finalStartTimeMinSec[2]) &&
                            endTimeMinEdit.getText().toString().equals(finalEndTimeMinSec[0]) &&
                            endTimeSecEdit.getText().toString().equals(finalEndTimeMinSec[1]) &&
                            endTimeMsEdit.getText().toString().equals(finalEndTimeMinSec[2])) {
                        dialog.dismiss();
                        if (cancelListener != null) {
                            cancelListener.onClick(v);
                        }
                        return;
                    }
                    // If the start fields still hold their initial text, the exact original
                    // startTime is kept. A re-parse always gives a multiple of 100 ms, so an
                    // original such as 12,345 would otherwise come back changed.
                    if (startTimeMinEdit.getText().toString().equals(finalStartTimeMinSec[0]) &&
                            startTimeSecEdit.getText().toString().equals(finalStartTimeMinSec[1]) &&
                            startTimeMsEdit.getText().toString().equals(finalStartTimeMinSec[2])) {
                        startTime = finalStartTime;
                        // Tenths count 100 ms each. Worked case: "02", "15", "7" gives (2*60 +
                        // 15)*1000 + 7*100 = 135,700 ms.
                        endTime = ((Integer.valueOf(endTimeMinEdit.getText().toString()) * 60) +
                                Integer.valueOf(endTimeSecEdit.getText().toString())) * 1000 +
                                Integer.valueOf(endTimeMsEdit.getText().toString()) * 100;
                    } else if (endTimeMinEdit.getText().toString().equals(finalEndTimeMinSec[0]) &&
                            endTimeSecEdit.getText().toString().equals(finalEndTimeMinSec[1]) &&
                            endTimeMsEdit.getText().toString().equals(finalEndTimeMinSec[2])) {
                        // Start changed but end untouched: only the start is re-parsed, and the
                        // end keeps its exact original value.
                        startTime = ((Integer.valueOf(startTimeMinEdit.getText().toString()) * 60) +
                                Integer.valueOf(startTimeSecEdit.getText().toString())) * 1000 +
                                Integer.valueOf(startTimeMsEdit.getText().toString()) * 100;
                        endTime = finalEndTime;
                    } else {
                        // Both sides changed, so both are re-parsed to whole tenths of a second.
                        startTime = ((Integer.valueOf(startTimeMinEdit.getText().toString()) * 60) +
                                Integer.valueOf(startTimeSecEdit.getText().toString())) * 1000 +
                                Integer.valueOf(startTimeMsEdit.getText().toString()) * 100;
                        endTime = ((Integer.valueOf(endTimeMinEdit.getText().toString()) * 60) +
                                Integer.valueOf(endTimeSecEdit.getText().toString())) * 1000 +
                                Integer.valueOf(endTimeMsEdit.getText().toString()) * 100;
                    }

                } catch (Exception e) {
                    // Non-numeric text, such as a stray symbol from the keyboard, makes
                    // Integer.valueOf throw. The user sees an invalid-input toast and the dialog
                    // stays open.
                    e.printStackTrace();
                    ToastUtil.show(R.string.input_invalid);
                    return;
                }
                // Checks run in this order and only the first failure is reported. Worked case
                // with lowestTime 0 and maxTime 60,000: start 10,000 and end 70,000 fails the max
                // check; start 30,000 and end 30,000 fails start ≥ end.
                if (startTime < lowestTime) {
                    ToastUtil.show(R.string.duration_input_starttimeout_errinfo);
                    startTimeMinEdit.requestFocus();
                    startTimeMinEdit.setSelection(startTimeMinEdit.getText().length());
                } else if (endTime > maxTime) {
                    ToastUtil.show(R.string.duration_input_endtimeout_errinfo);
                    endTimeMinEdit.requestFocus();
                    endTimeMinEdit.setSelection(endTimeMinEdit.getText().length());
                } else if (startTime >= endTime) {
                    ToastUtil.show(R.string.duration_input_startgtend_errinfo);
                    startTimeMinEdit.requestFocus();
                    startTimeMinEdit.setSelection(startTimeMinEdit.getText().length());
                } else {
                    // On success the dialog closes before okListener gets the range. With a null
                    // okListener it just closes and the chosen values are dropped.
                    dialog.dismiss();
                    if (okListener != null) {
                        // Pass the chosen range in ms as the view's tag
                        v.setTag(new int[]{startTime, endTime});
                        okListener.onClick(v);
                    }
                }
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Same argument reordering as showDurationInputDialog, for the whole-second variant.
     */
    public static Dialog showConvertDurationDialog(final Context context, final View.OnClickListener okListener,
            final View.OnClickListener cancelListener, int maxTime, int minTime, int startTime, int endTime) {
        return showConvertDurationDialogWithLimits(context, okListener, cancelListener, minTime, 0, maxTime, startTime,
                endTime, false, 0);
    }

    /**
     * Same flow as showDurationInputDialogWithLimits, with whole seconds only: no tenths fields
     * and no adjust buttons, so minTime is not read.
     */
    public static Dialog showConvertDurationDialogWithLimits(final Context context, final View.OnClickListener okListener,
            final View.OnClickListener cancelListener, int minTime, int lowestTime, int maxTime, int startTime,
            int endTime,
            boolean isEndEditDisabled, int editSelectionTime) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // A plain Dialog placed at the bottom like the other time picker.
        View view = inflater.inflate(R.layout.dialog_convert_duration_input, null);
        final Dialog dialog = new Dialog(context, R.style.fade_dialog_style);
        dialog.setContentView(view);

        final Window window = dialog.getWindow();
        window.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM);
        window.setWindowAnimations(R.style.sticker_popup_animation);

        final EditText startTimeMinEdit = dialog.findViewById(R.id.et_duration_input_begin_min);
        final EditText startTimeSecEdit = dialog.findViewById(R.id.et_duration_input_begin_sec);
        final EditText endTimeMinEdit = dialog.findViewById(R.id.et_duration_input_end_min);
        final EditText endTimeSecEdit = dialog.findViewById(R.id.et_duration_input_end_sec);

        TextView adjustHintView = dialog.findViewById(R.id.tv_adjust_hint);
        // The hint here is plain text with no inline image.
        adjustHintView.setText(context.getString(R.string.dialog_convert_duration_adjust_tips));

        // A two-part format, so each array holds only minute and second.
        String[] startTimeMinSec = SystemUtility.getTimeMinSecMsFormt(startTime, "%02d:%02d").split(":");
        String[] endTimeMinSec = SystemUtility.getTimeMinSecMsFormt(endTime, "%02d:%02d").split(":");
        startTimeMinEdit.setText(startTimeMinSec[0]);
        startTimeSecEdit.setText(startTimeMinSec[1]);
        endTimeMinEdit.setText(endTimeMinSec[0]);
        endTimeSecEdit.setText(endTimeMinSec[1]);
        startTimeMinEdit.requestFocus();
        startTimeMinEdit.setSelection(startTimeMinEdit.getText().length());

        // Locks both end fields and drives them from the start fields plus editSelectionTime, the
        // same way as the tenths variant.
        if (isEndEditDisabled) {
            endTimeMinEdit.setEnabled(false);
            endTimeSecEdit.setEnabled(false);

            // End time follows the start text plus the fixed offset (soft keyboards send no key events)
            TextWatcher startWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    int allSecond = 0;
                    int minute = 0;
                    int second = 0;
                    try {
                        // A parse failure leaves the minute or second part at 0 rather than
                        // throwing, as in the tenths variant.
                        minute = 0;
                        if (!TextUtils.isEmpty(startTimeMinEdit.getText())) {
                            minute = Integer.valueOf(startTimeMinEdit.getText().toString()) * 60;
                        }
                        second = 0;
                        if (!TextUtils.isEmpty(startTimeSecEdit.getText())) {
                            second = Integer.valueOf(startTimeSecEdit.getText().toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Worked case: start "00" and "45" with editSelectionTime 10,000 sends 45,000
                    // + 10,000 = 55,000 ms to the formatter for the end fields.
                    allSecond = minute + second;
                    String[] minSecFormtTime = SystemUtility
                            .getTimeMinSecFormt((allSecond * 1000) + editSelectionTime).split(":");
                    endTimeMinEdit.setText(minSecFormtTime[0]);
                    endTimeSecEdit.setText(minSecFormtTime[1]);
                }
            };
            startTimeMinEdit.addTextChangedListener(startWatcher);
            startTimeSecEdit.addTextChangedListener(startWatcher);
        }

        // Baselines and original values captured for the click handler, whose locals shadow
        // startTime and endTime.
        final String[] finalStartTimeMinSec = startTimeMinSec;
        final String[] finalEndTimeMinSec = endTimeMinSec;
        final int finalStartTime = startTime;
        final int finalEndTime = endTime;
        Button okButton = dialog.findViewById(R.id.bt_dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The four fields are checked in order. The first empty one is filled with "00",
                // focused and reported, and the click stops there.
                if (TextUtils.isEmpty(startTimeMinEdit.getText())) {
                    ToastUtil.show(R.string.input_cannot_empty);
                    startTimeMinEdit.requestFocus();
                    startTimeMinEdit.setText("00");
                    startTimeMinEdit.setSelection(startTimeMinEdit.getText().length());
                    return;
                }
                if (TextUtils.isEmpty(startTimeSecEdit.getText())) {
                    ToastUtil.show(R.string.input_cannot_empty);
                    startTimeSecEdit.setText("00");
                    startTimeSecEdit.setSelection(startTimeSecEdit.getText().length());
                    startTimeSecEdit.requestFocus();
                    return;
                }
                if (TextUtils.isEmpty(endTimeMinEdit.getText())) {
                    ToastUtil.show(R.string.input_cannot_empty);
                    endTimeMinEdit.setText("00");
                    endTimeMinEdit.setSelection(endTimeMinEdit.getText().length());
                    endTimeMinEdit.requestFocus();
                    return;
                }
                if (TextUtils.isEmpty(endTimeSecEdit.getText())) {
                    ToastUtil.show(R.string.input_cannot_empty);
                    endTimeSecEdit.setText("00");
                    endTimeSecEdit.setSelection(endTimeSecEdit.getText().length());
                    endTimeSecEdit.requestFocus();
                    return;
                }
                int startTime;
                int endTime;
                try {
                    // Nothing changed: treat as cancel
                    if (startTimeMinEdit.getText().toString().equals(finalStartTimeMinSec[0]) &&
                            startTimeSecEdit.getText().toString().equals(finalStartTimeMinSec[1]) &&
                            endTimeMinEdit.getText().toString().equals(finalEndTimeMinSec[0]) &&
                            endTimeSecEdit.getText().toString().equals(finalEndTimeMinSec[1])) {
                        dialog.dismiss();
                        if (cancelListener != null) {
                            cancelListener.onClick(v);
                        }
                        return;
                    }
                    // Start text unchanged: the exact original startTime is kept, since a re-parse
                    // gives whole seconds only (an original 12,500 would come back as 12,000).
                    if (startTimeMinEdit.getText().toString().equals(finalStartTimeMinSec[0]) &&
                            startTimeSecEdit.getText().toString().equals(finalStartTimeMinSec[1])) {
                        startTime = finalStartTime;
                        // Worked case: "02" and "10" gives (2*60 + 10)*1000 = 130,000 ms.
                        endTime = ((Integer.valueOf(endTimeMinEdit.getText().toString()) * 60) +
                                Integer.valueOf(endTimeSecEdit.getText().toString())) * 1000;
                    } else if (endTimeMinEdit.getText().toString().equals(finalEndTimeMinSec[0]) &&
                            endTimeSecEdit.getText().toString().equals(finalEndTimeMinSec[1])) {
                        // Only the end is untouched, so the start is re-parsed and the original
                        // end kept.
                        startTime = ((Integer.valueOf(startTimeMinEdit.getText().toString()) * 60) +
                                Integer.valueOf(startTimeSecEdit.getText().toString())) * 1000;
                        endTime = finalEndTime;
                    } else {
                        startTime = ((Integer.valueOf(startTimeMinEdit.getText().toString()) * 60) +
                                Integer.valueOf(startTimeSecEdit.getText().toString())) * 1000;
                        endTime = ((Integer.valueOf(endTimeMinEdit.getText().toString()) * 60) +
                                Integer.valueOf(endTimeSecEdit.getText().toString())) * 1000;
                    }
                } catch (Exception e) {
                    // Unparseable text gives an invalid-input toast and leaves the dialog open.
                    e.printStackTrace();
                    ToastUtil.show(R.string.input_invalid);
                    return;
                }
                // The same three ordered checks as the tenths variant, each moving focus to the
                // field to correct.
                if (startTime < lowestTime) {
                    ToastUtil.show(R.string.duration_input_starttimeout_errinfo);
                    startTimeMinEdit.requestFocus();
                    startTimeMinEdit.setSelection(startTimeMinEdit.getText().length());
                } else if (endTime > maxTime) {
                    ToastUtil.show(R.string.duration_input_endtimeout_errinfo);
                    endTimeMinEdit.requestFocus();
                    endTimeMinEdit.setSelection(endTimeMinEdit.getText().length());
                } else if (startTime >= endTime) {
                    ToastUtil.show(R.string.duration_input_startgtend_errinfo);
                    startTimeMinEdit.requestFocus();
                    startTimeMinEdit.setSelection(startTimeMinEdit.getText().length());
                } else {
                    // Accepted range, in ms, reaches okListener as an int[] {start, end} tag on
                    // the OK button.
                    dialog.dismiss();
                    if (okListener != null) {
                        // Pass the chosen range in ms as the view's tag
                        v.setTag(new int[]{startTime, endTime});
                        okListener.onClick(v);
                    }
                }
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Information-only tip with the permission title and message, shown through the full tip
     * dialog with Cancel hidden, no listeners and dismiss on OK. OK only closes it, and back does
     * nothing.
     */
    public static void showPermissionDialog(Context context) {
        String title = context.getString(R.string.user_permission_title_tip);
        String info = context.getString(R.string.user_permission_msg_tip);
        showTipsDialogWithKeyListener(context, title, info, true,
                true, null, null, null, true);
    }

    /**
     * Purchase prompt from dialog_tips_gp_purchase. Both buttons close and then forward to their
     * listeners, and back presses go to keyListener as in the tip dialogs. It is shown only when
     * the activity is alive.
     */
    public static Dialog showGpPurchaseDialog(Context context, String title, boolean remveTitle, String text,
            final View.OnClickListener okListener,
            final View.OnClickListener cancelListener, final DialogInterface.OnKeyListener keyListener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View sourcedialogView = inflater.inflate(R.layout.dialog_tips_gp_purchase, null);
        final Dialog dialog = new FadeDialog(context, R.style.fade_dialog_style);
        dialog.setContentView(sourcedialogView);

        TextView titleTip = (TextView) dialog.findViewById(R.id.dialog_title);
        // remveTitle true hides the title row. Its text is still set afterwards.
        if (remveTitle) {
            titleTip.setVisibility(View.GONE);
        }
        titleTip.setText(title);

        TextView contentTip = (TextView) dialog.findViewById(R.id.dialog_content_tip);
        contentTip.setText(text);
        Button okButton = (Button) dialog.findViewById(R.id.bt_dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (okListener != null) {
                    okListener.onClick(v);
                }
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.bt_dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });
        // The first back press is consumed and passed to keyListener, so back alone never closes
        // this prompt.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = false;
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    if (keyListener != null) {
                        keyListener.onKey(dialog, keyCode, event);
                    }
                    result = true;
                }
                return result;
            }
        });
        // A finishing or destroyed activity gets the built dialog back without show() being
        // called.
        if (context == null || ((Activity) context).isFinishing()
                || VideoEditorApplication.isActivityDestroyed(((Activity) context))) {
            return dialog;
        }
        if (dialog != null) {
            dialog.show();
        }
        return dialog;
    }
}
