/*
 * Shows the settings screen for the selected tracking device. The screen lists setting keys chosen
 * by device model, and each key opens a dialog that sends a command through SendCommandByAPP,
 * opens another screen, or queries data. Server replies registered with this activity come back to
 * onResponse, which dispatches on the request code: 0 loads stored settings into fields, 3 loads
 * name and serial, 1 starts polling GetResponse under code 2, 10 only reports a result code, and
 * 13 feeds the sleep schedule dialog. The settings load started at the end of onCreate chains into
 * the detail load. An answered command reloads settings, so the dialogs and switch rows, which
 * read those fields, show the device's new values.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.util.InputDialog;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.SettingsStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.fw.gps.xinmai.yichen.R;

/**
 * Every request registered with setResponseListener(this) reports back through onResponse, and the
 * request code given to each ServerRequest picks the branch there. The activity keeps the device's
 * last loaded settings in plain fields and reads them whenever it builds a dialog or redraws a
 * switch row, so those fields are the only link between a load and the prompts that follow it.
 */
public class Setting extends BaseActivity implements ServerRequest.ResponseListener {

    /**
     * String resource ids of the rows, in display order, built once in onCreate from deviceModel.
     * A row's id is both its label and the key that openSettingItem and SettingAdapter compare
     * against. A key added here therefore needs a matching branch in both places, or a click on it
     * opens nothing and its row draws as plain text.
     */
    private List<Integer> commandList;
    private ListView settingList;
    private SettingAdapter settingAdapter;
    /**
     * Filled from the sos1, sos2 and centerPhone fields of the settings reply. They prefill the
     * S7102 and S7101 dialogs and stay null until a reply carries them, in which case those
     * dialogs open with empty fields.
     */
    private String sosPhone1;
    private String sosPhone2;
    private String centerPhone;
    /**
     * Shown in both header panels and in the option dialog header. They stay null until a
     * successful detail reply arrives.
     */
    private String deviceName;
    private String deviceSn;
    /**
     * Numeric model of the selected device, read once in onCreate. It stays 0 if no device list
     * entry matches the selected id. It picks the row list, the header panel, the branch of
     * openSettingItem a key goes to, and which command each switch button sends.
     */
    private int deviceModel;
    /**
     * Starts at 30 and is replaced only by a non-empty uploadTime field in the settings reply.
     */
    private int uploadTime = 30;
    /**
     * Raw strings from the TIM, VOX, D1, SPOF, LPER and SWIT fields of the settings reply, kept as
     * received. Each is null until a reply includes its field, and the dialogs and switch rows
     * treat null and empty alike as no value.
     */
    private String timSetting, voxSetting, d1Setting, spofSetting, lperSetting, switSetting;
    /**
     * Starts empty rather than null, so the equals call in the voice recording dialog works before
     * any reply. A value of "1" preselects the second spinner entry there.
     */
    private String voiceSwitch = "";

    /**
     * Header views of the panel shown when deviceModel is 496. onCreate hides the panel for other
     * models, but the settings and detail replies still write to these views.
     */
    TextView nameLabel;
    TextView snText;
    TextView levelText;
    LinearLayout panel496;

    /**
     * Header views of the panel shown when deviceModel is 488. Besides the plus, minus, send and
     * SLXKLS buttons, this panel also has the button that sends SLXKZDXG.
     */
    TextView nameLabelAlt;
    TextView snTextAlt;
    TextView levelTextAlt;
    LinearLayout panel488;

    /**
     * Scratch copy of the level parsed from the visible text by the plus and minus buttons. The
     * text view, not this field, holds the level that the send buttons put into SLXKDJ.
     */
    private int levelValue = 1; //初始等级1级

    /**
     * The wait dialog that is up, or null. showWaitHandler sets it and dismissWaitHandler clears
     * it, and nothing else in this class touches it.
     */
    private Dialog waitDialog;

    /**
     * Builds a dialog from dialog_wait without showing it. Its image spins with rotate_wait and
     * its text is progressMsg. It cannot be closed with the back key, so it stays up until dismiss
     * is called, which in this class happens only through dismissWaitHandler.
     */
    public static Dialog createWaitDialog(Context context, String progressMsg) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_wait, null);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.wait_layout);
        ImageView hourGlass = (ImageView) v.findViewById(R.id.wait_image);
        TextView tvMsg = (TextView) v.findViewById(R.id.wait_text);// 提示信息
        Animation rotation = AnimationUtils.loadAnimation(context, R.anim.rotate_wait);
        hourGlass.startAnimation(rotation);
        tvMsg.setText(progressMsg);// 设置加载信息
        Dialog dialog = new Dialog(context, R.style.wait_dialog);// 创建自定义样式dialog
        dialog.setCancelable(false);// 不可以用“返回键”取消
        // The inflated wait_layout becomes the content view at match-parent size, so it fills the
        // window that the wait_dialog style gives the dialog.
        dialog.setContentView(
                layout,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
        return dialog;
    }

    /**
     * Ends a command poll. A what of 1 means the device answered: the success toast shows and
     * settings reload so the fields carry the new values. Any other what, sent after the third
     * unanswered poll, shows the timeout toast. Like the other handlers here, it is created with
     * the no-argument constructor while the activity is built, so it runs its messages on the main
     * thread's looper.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // The wait dialog is dismissed by a message to dismissWaitHandler rather than
                // directly, so the dismiss and the clearing of waitDialog stay in one place.
                dismissWaitHandler.sendEmptyMessage(0);
                if (msg.what == 1) {
                    Toast.makeText(Setting.this, R.string.commandsendsuccess, Toast.LENGTH_LONG).show();
                    // The null check is needed because the timer's own task sets the field back to
                    // null after 50 000 ms, and cancel then has nothing to act on.
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                    // A full settings reload also ends in a detail reload, because a successful
                    // requestCode 0 reply calls loadDeviceDetail.
                    loadDeviceSetInfo();
                } else {
                    Toast.makeText(Setting.this, R.string.commandsendtimeout, Toast.LENGTH_LONG).show();
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds and shows a fresh wait dialog for each message and stores it in waitDialog, which is
     * the one dismissWaitHandler will close. The text is the commandsendwaitresponse string.
     */
    private Handler showWaitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                String waitString = getResources().getString(R.string.commandsendwaitresponse);
                waitDialog = Setting.createWaitDialog(Setting.this, waitString);
                waitDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Closes the current wait dialog and clears the field. Later dismiss messages, such as one
     * from resultHandler after a failure branch already closed it, then find null and do nothing.
     */
    private Handler dismissWaitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                if (waitDialog != null) {
                    waitDialog.dismiss();
                    waitDialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Reloads the device's settings for each message it receives, through the same path as
     * onCreate.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                loadDeviceSetInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Each message sends one GetResponse poll for the command id stored by the requestCode 1
     * branch. It keeps no count itself. The requestCode 2 branch decides whether to post another
     * message here or to end with resultHandler.
     */
    private Handler queryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);

                // Tag 2 routes the reply to the requestCode == 2 branch of onResponse. CommandID is the
                // id taken from the SendCommandByAPP reply.
                ServerRequest serverRequest = new ServerRequest(Setting.this, 2, false, "GetResponse");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("CommandID", commandId);
                // The time zone from SettingsStore goes with each poll, as it does with the detail
                // and command list requests.
                params.put("TimeZones", SettingsStore.getInstance(Setting.this).getTimeZone());

                serverRequest.setResponseListener(Setting.this);
                serverRequest.execute(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /*Setting筛选*/
    private void showOptionDialog() {
        // Opens a dialog of 21 radio buttons split over three groups, plus an on/off pair, all
        // stored per device in SettingsStore under deviceSn. Choosing a button saves its index, 0
        // to 20, at once. The dialog has no confirm button and sends nothing to the device.
        LinearLayout optionLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_option, null, false);
        final RadioGroup gpsGrp = (RadioGroup) optionLayout.findViewById(R.id.opt_group_a);
        final RadioGroup lbsGrp = (RadioGroup) optionLayout.findViewById(R.id.opt_group_b);
        final RadioGroup wifiGrp = (RadioGroup) optionLayout.findViewById(R.id.opt_group_c);
        final RadioButton defaultopt = (RadioButton) optionLayout.findViewById(R.id.opt_0);
        final RadioButton gpsonlyopt = (RadioButton) optionLayout.findViewById(R.id.opt_1);
        final RadioButton gpslbsopt = (RadioButton) optionLayout.findViewById(R.id.opt_2);
        final RadioButton wifionlyopt = (RadioButton) optionLayout.findViewById(R.id.opt_3);
        final RadioButton wifilbsopt = (RadioButton) optionLayout.findViewById(R.id.opt_4);
        final RadioButton wifiglbsopt = (RadioButton) optionLayout.findViewById(R.id.opt_5);
        final RadioButton opt6 = (RadioButton) optionLayout.findViewById(R.id.opt_6);
        final RadioButton opt7 = (RadioButton) optionLayout.findViewById(R.id.opt_7);
        final RadioButton opt8 = (RadioButton) optionLayout.findViewById(R.id.opt_8);
        final RadioButton opt9 = (RadioButton) optionLayout.findViewById(R.id.opt_9);
        final RadioButton opt10 = (RadioButton) optionLayout.findViewById(R.id.opt_10);
        final RadioButton opt11 = (RadioButton) optionLayout.findViewById(R.id.opt_11);
        final RadioButton opt12 = (RadioButton) optionLayout.findViewById(R.id.opt_12);
        final RadioButton opt13 = (RadioButton) optionLayout.findViewById(R.id.opt_13);
        final RadioButton opt14 = (RadioButton) optionLayout.findViewById(R.id.opt_14);
        final RadioButton opt15 = (RadioButton) optionLayout.findViewById(R.id.opt_15);
        final RadioButton opt16 = (RadioButton) optionLayout.findViewById(R.id.opt_16);
        final RadioButton opt17 = (RadioButton) optionLayout.findViewById(R.id.opt_17);
        final RadioButton opt18 = (RadioButton) optionLayout.findViewById(R.id.opt_18);
        final RadioButton opt19 = (RadioButton) optionLayout.findViewById(R.id.opt_19);
        final RadioButton opt20 = (RadioButton) optionLayout.findViewById(R.id.opt_20);
        RadioGroup onOffGroup = (RadioGroup) optionLayout.findViewById(R.id.opt_group_onoff);
        final RadioButton onBtn = (RadioButton) optionLayout.findViewById(R.id.opt_on);
        final RadioButton offBtn = (RadioButton) optionLayout.findViewById(R.id.opt_off);
        final TextView deviceSnText = (TextView) optionLayout.findViewById(R.id.option_sn);
        final TextView cancelOperationText = (TextView) optionLayout.findViewById(R.id.option_cancel);
        final TextView deviceNameText = (TextView) optionLayout.findViewById(R.id.option_name);

        // selectedIndex is read once here, before any listener is attached, and is used only to
        // pick the button checked further down.
        selectedIndex = SettingsStore.getInstance(this).getIntValue(deviceSn);
        deviceSnText.setText(deviceSn);
        deviceNameText.setText(deviceName);
        // gpsGrp holds indices 0 to 6. Checking one clears the other two groups, so at most one of
        // the three groups has a check. Each clearCheck reports -1 to that group's listener, which
        // falls to default and stores nothing, so the index just saved is not overwritten.
        gpsGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.opt_0:
                        if (defaultopt.isChecked()) {
                            lbsGrp.clearCheck();
                            wifiGrp.clearCheck();
                        }
                        SettingsStore.getInstance(Setting.this).setIntValue(deviceSn, 0);
                        break;

                    case R.id.opt_1:
                        if (gpsonlyopt.isChecked()) {
                            lbsGrp.clearCheck();
                            wifiGrp.clearCheck();
                        }
                        SettingsStore.getInstance(Setting.this).setIntValue(deviceSn, 1);
                        break;

                    case R.id.opt_2:
                        if (gpslbsopt.isChecked()) {
                            lbsGrp.clearCheck();
                            wifiGrp.clearCheck();
                        }
                        SettingsStore.getInstance(Setting.this).setIntValue(deviceSn, 2);
                        break;

                    // Example: tapping opt_3 stores 3 under deviceSn and clears any check in
                    // lbsGrp and wifiGrp.
                    case R.id.opt_3:
                        if (wifionlyopt.isChecked()) {
                            lbsGrp.clearCheck();
                            wifiGrp.clearCheck();
                        }
                        SettingsStore.getInstance(Setting.this).setIntValue(deviceSn, 3);
                        break;

                    case R.id.opt_4:
                        if (wifilbsopt.isChecked()) {
                            lbsGrp.clearCheck();
                            wifiGrp.clearCheck();
                        }
                        SettingsStore.getInstance(Setting.this).setIntValue(deviceSn, 4);
                        break;

                    case R.id.opt_5:
                        if (wifiglbsopt.isChecked()) {
                            lbsGrp.clearCheck();
                            wifiGrp.clearCheck();
                        }
                        SettingsStore.getInstance(Setting.this).setIntValue(deviceSn, 5);
                        break;

                    case R.id.opt_6:
                        if (opt6.isChecked()) {
                            lbsGrp.clearCheck();
                            wifiGrp.clearCheck();
                        }
                        SettingsStore.getInstance(Setting.this).setIntValue(deviceSn, 6);
                        break;

                    default:
                        break;
                }
            }
        });

        // lbsGrp holds indices 7 to 13. Its cases are not in id order, but each case still stores
        // the number of its own id.
        lbsGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.opt_10:
                        if (opt10.isChecked()) {
                            gpsGrp.clearCheck();
                            wifiGrp.clearCheck();
                        }
                        SettingsStore.getInstance(Setting.this).setIntValue(deviceSn, 10);
                        break;

                    case R.id.opt_11:
                        if (opt11.isChecked()) {
                            gpsGrp.clearCheck();
                            wifiGrp.clearCheck();
                        }
                        SettingsStore.getInstance(Setting.this).setIntValue(deviceSn, 11);
                        break;

                    case R.id.opt_12:
                        if (opt12.isChecked()) {
                            gpsGrp.clearCheck();
                            wifiGrp.clearCheck();
                        }
                        SettingsStore.getInstance(Setting.this).setIntValue(deviceSn, 12);
                        break;

                    case R.id.opt_13:
                        if (opt13.isChecked()) {
                            gpsGrp.clearCheck();
                            wifiGrp.clearCheck();
                        }
                        SettingsStore.getInstance(Setting.this).setIntValue(deviceSn, 13);
                        break;

                    case R.id.opt_7:
                        if (opt7.isChecked()) {
                            gpsGrp.clearCheck();
                            wifiGrp.clearCheck();
                        }
                        SettingsStore.getInstance(Setting.this).setIntValue(deviceSn, 7);
                        break;

                    case R.id.opt_8:
                        if (opt8.isChecked()) {
                            gpsGrp.clearCheck();
                            wifiGrp.clearCheck();
                        }
                        SettingsStore.getInstance(Setting.this).setIntValue(deviceSn, 8);
                        break;

                    case R.id.opt_9:
                        if (opt9.isChecked()) {
                            gpsGrp.clearCheck();
                            wifiGrp.clearCheck();
                        }
                        SettingsStore.getInstance(Setting.this).setIntValue(deviceSn, 9);
                        break;

                    default:
                        break;
                }
            }
        });

        // wifiGrp holds indices 14 to 20 and clears gpsGrp and lbsGrp the same way.
        wifiGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.opt_14:
                        if (opt14.isChecked()) {
                            gpsGrp.clearCheck();
                            lbsGrp.clearCheck();
                        }
                        SettingsStore.getInstance(Setting.this).setIntValue(deviceSn, 14);
                        break;

                    case R.id.opt_15:
                        if (opt15.isChecked()) {
                            gpsGrp.clearCheck();
                            lbsGrp.clearCheck();
                        }
                        SettingsStore.getInstance(Setting.this).setIntValue(deviceSn, 15);
                        break;

                    case R.id.opt_16:
                        if (opt16.isChecked()) {
                            gpsGrp.clearCheck();
                            lbsGrp.clearCheck();
                        }
                        SettingsStore.getInstance(Setting.this).setIntValue(deviceSn, 16);
                        break;

                    case R.id.opt_17:
                        if (opt17.isChecked()) {
                            gpsGrp.clearCheck();
                            lbsGrp.clearCheck();
                        }
                        SettingsStore.getInstance(Setting.this).setIntValue(deviceSn, 17);
                        break;

                    case R.id.opt_18:
                        if (opt18.isChecked()) {
                            gpsGrp.clearCheck();
                            lbsGrp.clearCheck();
                        }
                        SettingsStore.getInstance(Setting.this).setIntValue(deviceSn, 18);
                        break;

                    case R.id.opt_19:
                        if (opt19.isChecked()) {
                            gpsGrp.clearCheck();
                            lbsGrp.clearCheck();
                        }
                        SettingsStore.getInstance(Setting.this).setIntValue(deviceSn, 19);
                        break;

                    case R.id.opt_20:
                        if (opt20.isChecked()) {
                            gpsGrp.clearCheck();
                            lbsGrp.clearCheck();
                        }
                        SettingsStore.getInstance(Setting.this).setIntValue(deviceSn, 20);
                        break;

                    default:
                        break;
                }
            }
        });


        // The on/off pair is set from the stored boolean before its listener is attached further
        // down, so this first check neither writes nor closes the dialog.
        if (SettingsStore.getInstance(this).getBooleanValue(deviceSn)) {
            onOffGroup.check(R.id.opt_on);
        } else {
            onOffGroup.check(R.id.opt_off);
        }

        // The index listeners are already attached, so checking the stored index fires one of them
        // and stores the same value again. An index outside 0 to 20 checks nothing. Example: a
        // stored 15 checks opt_15 in wifiGrp, which clears the other two groups.
        switch (selectedIndex) {
            case 0:
                gpsGrp.check(R.id.opt_0);
                break;
            case 1:
                gpsGrp.check(R.id.opt_1);
                break;
            case 2:
                gpsGrp.check(R.id.opt_2);
                break;
            case 3:
                gpsGrp.check(R.id.opt_3);
                break;
            case 4:
                gpsGrp.check(R.id.opt_4);
                break;
            case 5:
                gpsGrp.check(R.id.opt_5);
                break;
            case 6:
                gpsGrp.check(R.id.opt_6);
                break;
            case 7:
                lbsGrp.check(R.id.opt_7);
                break;
            case 8:
                lbsGrp.check(R.id.opt_8);
                break;
            case 9:
                lbsGrp.check(R.id.opt_9);
                break;
            case 10:
                lbsGrp.check(R.id.opt_10);
                break;
            case 11:
                lbsGrp.check(R.id.opt_11);
                break;
            case 12:
                lbsGrp.check(R.id.opt_12);
                break;
            case 13:
                lbsGrp.check(R.id.opt_13);
                break;
            case 14:
                wifiGrp.check(R.id.opt_14);
                break;
            case 15:
                wifiGrp.check(R.id.opt_15);
                break;
            case 16:
                wifiGrp.check(R.id.opt_16);
                break;
            case 17:
                wifiGrp.check(R.id.opt_17);
                break;
            case 18:
                wifiGrp.check(R.id.opt_18);
                break;
            case 19:
                wifiGrp.check(R.id.opt_19);
                break;
            case 20:
                wifiGrp.check(R.id.opt_20);
                break;
            default:
                break;
        }

        // The dialog is created before the on/off and cancel listeners because both need it in
        // order to dismiss it.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(optionLayout);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // Picking on or off saves the flag and closes the dialog at once. The index groups save
        // without closing, so several index taps can be made before the dialog is left.
        onOffGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.opt_off:
                        if (offBtn.isChecked()) {
                            SettingsStore.getInstance(Setting.this).setBooleanValue(deviceSn, false);
                        }
                        dialog.dismiss();
                        break;
                    case R.id.opt_on:
                        if (onBtn.isChecked()) {
                            SettingsStore.getInstance(Setting.this).setBooleanValue(deviceSn, true);
                        }
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });

        // Closing does not undo anything, because each radio tap has already been saved.
        cancelOperationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /*查询SIM*/
    private void querySimInfo() {
        // Asks GetSimInfoBySeeworld for the selected device's SIM card data and shows it in a
        // dialog. The listener is set inline instead of this activity, so the reply is read here
        // with its Status and Data fields, not by onResponse, even though the request is built
        // with code 0.
        ServerRequest request = new ServerRequest(this, 0, null, "GetSimInfoBySeeworld");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", SettingsStore.getInstance(this).getSelectedDevice());
        request.setResponseListener(new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(String method, int requestCode, String result) {
                try {
                    // Every backslash is removed before parsing, so escaped quotes become plain
                    // ones. Example: a reply of {\"Status\":1} is parsed as {"Status":1}.
                    result = result.replace("\\", "");
                    JSONObject jsonObject = new JSONObject(result);
                    // Status 0 and -1 only show a toast, status 1 builds the dialog, and any other
                    // status does nothing. A reply that fails to parse is printed and nothing is
                    // shown.
                    int status = jsonObject.getInt("Status");
                    if (status == 0) {
                        Toast.makeText(Setting.this, R.string.sim_no_iccid, Toast.LENGTH_LONG).show();
                    } else if (status == -1) {
                        Toast.makeText(Setting.this, R.string.sim_query_error, Toast.LENGTH_LONG).show();
                    } else if (status == 1) {
                        JSONObject obj = jsonObject.getJSONObject("Data");

                        LayoutInflater inflater = LayoutInflater.from(Setting.this);
                        View simView = inflater.inflate(R.layout.dialog_sim_info, null);
                        final TextView cardNoText = (TextView) simView.findViewById(R.id.sim_card_number);
                        final TextView corText = (TextView) simView.findViewById(R.id.sim_corresponding);
                        TextView expireText = (TextView) simView.findViewById(R.id.sim_expire);
                        TextView statusText = (TextView) simView.findViewById(R.id.sim_status);

                        cardNoText.setText(obj.getString("CardNo"));
                        corText.setText(obj.getString("Corresponding"));
                        expireText.setText(obj.getString("ExpireTime"));
                        // Abnormal values other than 0, 2 and 3 leave the status view as inflated
                        // from the layout.
                        int abnormal = obj.getInt("Abnormal");
                        switch (abnormal) {
                            case 0:
                                statusText.setText(R.string.sim_card_status_0);
                                break;
                            case 2:
                                statusText.setText(R.string.sim_card_status_2);
                                break;
                            case 3:
                                statusText.setText(R.string.sim_card_status_3);
                                break;
                        }

                        // The copy button puts only the card number on the clipboard, read from
                        // its view at the moment of the tap.
                        simView.findViewById(R.id.sim_copy).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ClipboardManager clipboard = (ClipboardManager) Setting.this.getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setPrimaryClip(ClipData.newPlainText("text", cardNoText.getText().toString()));
                                Toast.makeText(Setting.this, R.string.copy_successed, Toast.LENGTH_LONG).show();
                            }
                        });

                        AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
                        builder.setTitle(R.string.sim_card)
                                .setView(simView)
                                .setPositiveButton(Setting.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        builder.create();
                        builder.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        request.execute(params);
    }

    /*查询命令列表*/
    private void loadCommandList() {
        // Requests the first page of up to 30 sent commands for the selected device with request
        // code 13. The reply keeps only SLXKDSXM records and opens showTimePeriodDialog. The
        // language code of the current locale goes with the request.
        ServerRequest request = new ServerRequest(this, 13, true, "GetCommandList");
        HashMap<String, Object> params = new HashMap<String, Object>();
        // SN is sent empty and DeviceID carries the selected device, as in sendCommandWithType.
        params.put("SN", "");
        params.put("DeviceID", SettingsStore.getInstance(this).getSelectedDevice());
        params.put("PageNo", 1);
        params.put("PageCount", 30);
        params.put("TimeZones", SettingsStore.getInstance(this).getTimeZone());
        params.put("Language", getResources().getConfiguration().locale.getLanguage());//当前语言

        request.setResponseListener(this);
        request.execute(params);
    }

    /*查询设备设置信息*/
    private void loadDeviceSetInfo() {
        // Fetches the stored settings of the selected device with request code 0, passing the
        // loading text to ServerRequest. It is called from onCreate and after each answered
        // command, and its successful reply chains into loadDeviceDetail.
        ServerRequest request = new ServerRequest(this, 0, (String) getResources().getText(R.string.loading), "GetDeviceSetInfo");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", SettingsStore.getInstance(this).getSelectedDevice());
        request.setResponseListener(this);
        request.execute(params);
    }

    /*查询设备详情*/
    private void loadDeviceDetail() {
        // Fetches the device's name and serial with request code 3. The only caller is the
        // requestCode 0 branch, after a settings reply with state 0.
        ServerRequest request = new ServerRequest(this, 3, (String) getResources().getText(R.string.loading), "GetDeviceDetail");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", SettingsStore.getInstance(this).getSelectedDevice());
        params.put("TimeZones", SettingsStore.getInstance(this).getTimeZone());
        request.setResponseListener(this);
        request.execute(params);
    }

    /**
     * Sends a command with type 1, the path that shows the wait dialog and polls for the device's
     * answer. Every plain command on this screen goes through here.
     */
    private void sendCommand(String commandType, String commandParam) {
        sendCommandWithType(commandType, commandParam, 1);
    }

    /**
     * Every command on this screen goes through here. Type 1 routes the reply to the requestCode == 1
     * branch, which starts polling for the device's answer. Type 10 routes it to requestCode == 10, which
     * only shows a toast for the result code.
     */
    private void sendCommandWithType(String commandType, String commandParam, int type) {
        ServerRequest request = new ServerRequest(this, type, true, "SendCommandByAPP");
        HashMap<String, Object> params = new HashMap<String, Object>();
        // SN is always empty and Model always 0. Only the device id, the command type and the
        // parameter change between commands.
        params.put("SN", "");
        params.put("DeviceID", SettingsStore.getInstance(this).getSelectedDevice());
        params.put("CommandType", commandType);
        params.put("Model", 0);
        params.put("Paramter", commandParam);
        request.setResponseListener(this);
        request.execute(params);
    }

    /*点击设置项*/
    private void openSettingItem(final int position) {
        // Handles a tap on a row. Keys that open other screens or local dialogs come first. After
        // them, models outside 492, 495, 496, 489, 488 and 487 take the first large block and the
        // others take the later branches. A key that matches no branch for the current model does
        // nothing. A dialog that rejects its input calls this method again with the same position,
        // which rebuilds the dialog from scratch.
        final int settingKey = commandList.get(position);
        if (settingKey == R.string.change_device_password) {
            Intent intent = new Intent();
            intent.putExtra("isuser", "1");
            intent.setClass(this, Password.class);
            startActivity(intent);
        } else if (settingKey == R.string.AlarmSetting) {
            startActivity(new Intent(this, AlarmSet.class));
        } else if (settingKey == R.string.Electronic) {
            startActivity(new Intent(this, DeviceZone.class));
        } else if (settingKey == R.string.DeviceMessage) {
            startActivity(new Intent(this, DeviceMessage.class));
        } else if (settingKey == R.string.DeviceInfo) {
            startActivity(new Intent(this, DeviceInfo.class));
        } else if (settingKey == R.string.long_audio) {
            startActivity(new Intent(this, Audio.class));
        } else if (settingKey == R.string.line_mode_setting) {
            showOptionDialog();
        } else if (settingKey == R.string.SIM_card_query) {
            // Model 106 queries in the app, the models listed go to the SIMQuery screen, and any
            // other model also queries in the app. The first test therefore gives the same result
            // the second would give.
            if (deviceModel == 106) {
                querySimInfo();
            } else if (deviceModel != 109 && deviceModel != 492 && deviceModel != 495 && deviceModel != 496
                    && deviceModel != 489 && deviceModel != 488 && deviceModel != 487) {
                querySimInfo();
            } else {
                startActivity(new Intent(this, SIMQuery.class));
            }
        } else if (deviceModel != 492 && deviceModel != 495 && deviceModel != 496 && deviceModel != 489
                && deviceModel != 488 && deviceModel != 487) {
            // A stored permission string of 10 or more characters is split on '-', and flag 1 must
            // be 1 for this key. If it is not, the method returns without any message. Shorter
            // strings skip the check. Example: with "1-0-1-1-1-1", flag 1 is 0, so nothing opens.
            if (settingKey == R.string.oilon) {
                if (SettingsStore.getInstance(this).getCommandPermission().length() >= 10) {
                    String[] flags = SettingsStore.getInstance(this).getCommandPermission().split("-");
                    if (flags.length >= 4 && Integer.parseInt(flags[1]) != 1) {
                        return;
                    }
                }
                // The command is sent only after the user confirms, and cancel just closes. As a
                // type 1 command, it then shows the wait dialog and polls for the answer.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setMessage(R.string.sure_send_command)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                sendCommand("HFY", "");
                            }
                        });
                builder.create();
                builder.show();
            } else if (settingKey == R.string.oiloff) {
                if (SettingsStore.getInstance(this).getCommandPermission().length() >= 10) {
                    String[] flags = SettingsStore.getInstance(this).getCommandPermission().split("-");
                    if (flags.length >= 4 && Integer.parseInt(flags[0]) != 1) {
                        return;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setMessage(R.string.sure_send_command)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                sendCommand("DY", "");
                            }
                        });
                builder.create();
                builder.show();
            } else if (settingKey == R.string.setfence || settingKey == R.string.open_shock_alarm) {
                if (SettingsStore.getInstance(this).getCommandPermission().length() >= 10) {
                    String[] flags = SettingsStore.getInstance(this).getCommandPermission().split("-");
                    if (flags.length >= 4 && Integer.parseInt(flags[2]) != 1) {
                        return;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setMessage(R.string.sure_send_command)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                sendCommand("SF", "");
                            }
                        });
                builder.create();
                builder.show();
            } else if (settingKey == R.string.removefence || settingKey == R.string.close_shock_alarm) {
                if (SettingsStore.getInstance(this).getCommandPermission().length() >= 10) {
                    String[] flags = SettingsStore.getInstance(this).getCommandPermission().split("-");
                    if (flags.length >= 4 && Integer.parseInt(flags[3]) != 1) {
                        return;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setMessage(R.string.sure_send_command)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                sendCommand("CF", "");
                            }
                        });
                builder.create();
                builder.show();
            } else if (settingKey == R.string.centernumber) {
                if (SettingsStore.getInstance(this).getCommandPermission().length() >= 10) {
                    String[] flags = SettingsStore.getInstance(this).getCommandPermission().split("-");
                    if (flags.length >= 4 && Integer.parseInt(flags[8]) != 1) {
                        return;
                    }
                }
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(50, 20, 50, 0);
                final EditText input = new EditText(this);
                input.setHint(R.string.centernumber);
                input.setFocusable(true);
                input.setText(centerPhone);
                input.setInputType(InputType.TYPE_CLASS_PHONE);
                layout.addView(input);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setView(layout)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String value = input.getText().toString();
                                if (value.length() == 0) {
                                    openSettingItem(position);
                                    return;
                                }
                                sendCommand("S7101", value);
                            }
                        });
                builder.create();
                builder.show();
            } else if (settingKey == R.string.sosnumber) {
                if (SettingsStore.getInstance(this).getCommandPermission().length() >= 10) {
                    String[] flags = SettingsStore.getInstance(this).getCommandPermission().split("-");
                    if (flags.length >= 4 && Integer.parseInt(flags[9]) != 1) {
                        return;
                    }
                }
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(50, 20, 50, 0);
                final EditText input = new EditText(this);
                input.setHint(R.string.sosnumber + "1");
                input.setFocusable(true);
                input.setText(sosPhone1);
                input.setInputType(InputType.TYPE_CLASS_PHONE);
                layout.addView(input);
                final EditText input2 = new EditText(this);
                input2.setHint(R.string.sosnumber + "2");
                input2.setFocusable(true);
                input2.setText(sosPhone2);
                input2.setInputType(InputType.TYPE_CLASS_PHONE);
                layout.addView(input2);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setView(layout)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String value = input.getText().toString();
                                String value2 = input2.getText().toString();
                                if (value.length() == 0) {
                                    openSettingItem(position);
                                    return;
                                }
                                sendCommand("S7102", value + "-" + value2);
                            }
                        });
                builder.create();
                builder.show();
            } else if (settingKey == R.string.penetrate) {
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(50, 20, 50, 0);
                final EditText input = new EditText(this);
                input.setHint(R.string.penetrate);
                input.setFocusable(true);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                layout.addView(input);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setView(layout)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String value = input.getText().toString();
                                if (value.length() == 0) {
                                    openSettingItem(position);
                                    return;
                                }
                                sendCommand("TOUCHUAN", value);
                            }
                        });
                builder.create();
                builder.show();
            } else if (settingKey == R.string.single_job_setting) {
                // Only whole numbers from 0 to 300 go out with TOUCHUAN1. Anything else, including
                // an empty field, reopens the dialog. Example: 120 sends "120", and 301 reopens.
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(50, 20, 50, 0);
                final EditText input = new EditText(this);
                input.setHint(R.string.single_job_setting_hint);
                input.setFocusable(true);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                layout.addView(input);
                TextView tip = new TextView(this);
                tip.setText(R.string.single_job_setting_desc);
                layout.addView(tip);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setView(layout)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String value = input.getText().toString();
                                // The length test comes first, so parseInt never sees an empty
                                // string.
                                if (value.length() != 0 && Integer.parseInt(value) >= 0 && Integer.parseInt(value) <= 300) {
                                    sendCommand("TOUCHUAN1", value);
                                    return;
                                }
                                openSettingItem(position);
                            }
                        });
                builder.create();
                builder.show();
            } else if (settingKey == R.string.boot_interval_setting) {
                // Accepts 1 to 99 and sends the value with TOUCHUAN2. Example: 0 or 100 reopens
                // the dialog, and 45 sends "45".
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(50, 20, 50, 0);
                final EditText input = new EditText(this);
                input.setHint(R.string.boot_interval_setting_hint);
                input.setFocusable(true);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                layout.addView(input);
                TextView tip = new TextView(this);
                tip.setText(R.string.boot_interval_setting_desc);
                layout.addView(tip);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setView(layout)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String value = input.getText().toString();
                                if (value.length() != 0 && Integer.parseInt(value) >= 1 && Integer.parseInt(value) <= 99) {
                                    sendCommand("TOUCHUAN2", value);
                                    return;
                                }
                                openSettingItem(position);
                            }
                        });
                builder.create();
                builder.show();
            } else if (settingKey == R.string.slope_angel_setting) {
                // Accepts 1 to 100 and sends the value with ANGLE. An empty field and an
                // out-of-range value both reopen the dialog.
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(50, 20, 50, 0);
                final EditText input = new EditText(this);
                input.setHint(R.string.slope_angel_setting_hint);
                input.setFocusable(true);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                layout.addView(input);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setView(layout)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String value = input.getText().toString();
                                if (TextUtils.isEmpty(value)) {
                                    openSettingItem(position);
                                    return;
                                }
                                int intValue = Integer.valueOf(value);
                                if (intValue >= 1 && intValue <= 100) {
                                    sendCommand("ANGLE", value);
                                    return;
                                }
                                openSettingItem(position);
                            }
                        });
                builder.create();
                builder.show();
            } else if (settingKey == R.string.intelligent_mode || settingKey == R.string.timer_mode) {
                // Both keys share this dialog. Only the timer key adds its note text, and each key
                // gets its own hint.
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(50, 20, 50, 0);
                final EditText input = new EditText(this);
                input.setFocusable(true);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setText(timSetting);
                layout.addView(input);
                if (settingKey == R.string.timer_mode) {
                    TextView tip = new TextView(this);
                    tip.setText(R.string.timer_mode_PS);
                    layout.addView(tip);
                    input.setHint(R.string.timer_mode_hint);
                } else {
                    input.setHint(R.string.intelligent_mode_hint);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setView(layout)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String value = input.getText().toString();
                                if (TextUtils.isEmpty(value)) {
                                    openSettingItem(position);
                                    return;
                                }
                                int intValue = Integer.valueOf(value);
                                // Both keys send TIM but check different ranges. R.string.timer_mode takes
                                // 5 to 1440 and R.string.intelligent_mode takes 3 to 720. Both prefill the last
                                // TIM value from the server, so a rejected value is replaced by
                                // that value on reopening.
                                if (settingKey == R.string.timer_mode) {
                                    if (intValue < 5 || intValue > 1440) {
                                        openSettingItem(position);
                                        return;
                                    }
                                } else if (intValue < 3 || intValue > 720) {
                                    openSettingItem(position);
                                    return;
                                }
                                sendCommand("TIM", value);
                            }
                        });
                builder.create();
                builder.show();
            } else if (settingKey == R.string.normal_mode || settingKey == R.string.realtime_mode) {
                // Both keys send NOR with no parameter after confirmation.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setMessage(R.string.sure_send_command)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                sendCommand("NOR", "");
                            }
                        });
                builder.create();
                builder.show();
            } else if (settingKey == R.string.lspk) {
                // Sends LSPK with an empty parameter after confirmation. The six listed models
                // send SLXKZXZD for the same key in a later branch.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setMessage(R.string.sure_send_command)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                sendCommand("LSPK", "");
                            }
                        });
                builder.create();
                builder.show();
            } else if (settingKey == R.string.power_saving_mode) {
                // Sends SAV with an empty parameter after confirmation.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setMessage(R.string.sure_send_command)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                sendCommand("SAV", "");
                            }
                        });
                builder.create();
                builder.show();
            } else if (settingKey == R.string.VOX) {
                // Spinner position 0 is close and 1 is open, and the position itself is sent, so
                // close sends "0" and open sends "1". The spinner starts on open only when the
                // last VOX value is exactly "1".
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(50, 20, 50, 0);
                String[] items = {getResources().getString(R.string.close), getResources().getString(R.string.open)};
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, items);
                final Spinner spinner = new Spinner(this);
                spinner.setAdapter(adapter);
                if (!TextUtils.isEmpty(voxSetting)) {
                    spinner.setSelection(voxSetting.equals("1") ? 1 : 0);
                }
                layout.addView(spinner);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setView(layout)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                sendCommand("VOX", String.valueOf(spinner.getSelectedItemPosition()));
                            }
                        });
                builder.create();
                builder.show();
            } else if (settingKey == R.string.upload_frequency) {
                // Accepts 5 to 300. The value goes out with TOUCHUAN after the fixed
                // comma-separated prefix in the call, so 60 makes the parameter end in ",60".
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(50, 20, 50, 0);
                final EditText input = new EditText(this);
                input.setHint(R.string.upload_frequency_hint);
                input.setFocusable(true);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                layout.addView(input);
                TextView tip = new TextView(this);
                tip.setText(R.string.upload_frequency_PS);
                layout.addView(tip);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setView(layout)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String value = input.getText().toString();
                                if (TextUtils.isEmpty(value)) {
                                    openSettingItem(position);
                                    return;
                                }
                                int intValue = Integer.valueOf(value);
                                if (intValue >= 5 && intValue <= 300) {
                                    sendCommand("TOUCHUAN", "freq,123456," + value);
                                    return;
                                }
                                openSettingItem(position);
                            }
                        });
                builder.create();
                builder.show();
            } else if (settingKey == R.string.remote_reboot) {
                // Sends TOUCHUAN with the fixed parameter CQ after confirmation.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setMessage(R.string.sure_send_command)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                sendCommand("TOUCHUAN", "CQ");
                            }
                        });
                builder.create();
                builder.show();
            } else if (settingKey == R.string.restore_factory_settings) {
                // Sends TOUCHUAN with the fixed parameter FORMAT after confirmation.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setMessage(R.string.sure_send_command)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                sendCommand("TOUCHUAN", "FORMAT");
                            }
                        });
                builder.create();
                builder.show();
            } else if (settingKey == R.string.positioning_mode_setting) {
                // Seven choices: six fixed intervals in seconds, and a custom entry at position 6
                // whose number field stays hidden unless that position is selected.
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                String[] items = {getResources().getString(R.string.second_positioning_10),
                        getResources().getString(R.string.second_positioning_30), getResources().getString(R.string.minutes_positioning_5),
                        getResources().getString(R.string.minute_positioning_30), getResources().getString(R.string.hour_positioning_1),
                        getResources().getString(R.string.hour_positioning_12), getResources().getString(R.string.custom_interval)};
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
                final Spinner spinner = new Spinner(this);
                spinner.setAdapter(adapter);
                layout.addView(spinner);
                final EditText input = new EditText(this);
                input.setHint(R.string.unit_second);
                // The custom field starts with the last D1 value, so picking the custom entry
                // shows the current interval.
                input.setText(TextUtils.isEmpty(d1Setting) ? "" : d1Setting);
                input.setFocusable(true);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setVisibility(View.GONE);
                layout.addView(input);
                // The last D1 value picks the starting position. Example: "1800" selects position
                // 3, and "45" selects the custom position with 45 already in the field.
                if (!TextUtils.isEmpty(d1Setting)) {
                    if (Integer.parseInt(d1Setting) == 10) {
                        spinner.setSelection(0);
                    } else if (Integer.parseInt(d1Setting) == 30) {
                        spinner.setSelection(1);
                    } else if (Integer.parseInt(d1Setting) == 300) {
                        spinner.setSelection(2);
                    } else if (Integer.parseInt(d1Setting) == 1800) {
                        spinner.setSelection(3);
                    } else if (Integer.parseInt(d1Setting) == 3600) {
                        spinner.setSelection(4);
                    } else if (Integer.parseInt(d1Setting) == 43200) {
                        spinner.setSelection(5);
                    } else {
                        spinner.setSelection(6);
                    }
                }
                // AdapterView reports the initial selection once the spinner is laid out. The
                // custom field therefore appears for a preselected position 6, even though this
                // listener is attached after setSelection.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        if (pos == 6) {
                            input.setVisibility(View.VISIBLE);
                        } else {
                            input.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setView(layout)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Positions 0 to 5 send 10, 30, 300, 1800, 3600 and 43200.
                                // Position 6 sends the typed number; an empty field reopens the
                                // dialog.
                                int selectedItemPosition = spinner.getSelectedItemPosition();
                                if (selectedItemPosition == 6 && TextUtils.isEmpty(input.getText().toString().trim())) {
                                    openSettingItem(position);
                                    return;
                                }
                                // Starting at 10 lets position 0 go without a branch of its own.
                                int interval = 10;
                                if (selectedItemPosition != 0) {
                                    if (selectedItemPosition == 1) {
                                        interval = 30;
                                    } else if (selectedItemPosition == 2) {
                                        interval = 300;
                                    } else if (selectedItemPosition == 3) {
                                        interval = 1800;
                                    } else if (selectedItemPosition == 4) {
                                        interval = 3600;
                                    } else if (selectedItemPosition == 5) {
                                        interval = 43200;
                                    } else if (selectedItemPosition == 6) {
                                        interval = Integer.parseInt(input.getText().toString().trim());
                                    }
                                }
                                sendCommand("D1", String.valueOf(interval));
                            }
                        });
                builder.create();
                builder.show();
            } else if (settingKey == R.string.timing_on_or_off_settings) {
                // A stored SPOF value longer than 4 characters is split on commas: the first part
                // fills the boot time and the second the off time. Example: "07:00,23:00" fills
                // 07:00 and 23:00.
                String[] times;
                if (spofSetting != null && spofSetting.length() > 4) {
                    times = spofSetting.split(",");
                } else {
                    times = null;
                }
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER);
                ViewGroup.MarginLayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                labelParams.setMargins(20, 0, 0, 0);
                ViewGroup.MarginLayoutParams inputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                inputParams.setMargins(20, 0, 0, 0);
                ViewGroup.MarginLayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                titleParams.setMargins(15, 0, 10, 0);
                TextView title = new TextView(this);
                title.setText(R.string.on_or_off_prompt);
                layout.addView(title, titleParams);
                LinearLayout startRow = new LinearLayout(this);
                startRow.setOrientation(LinearLayout.HORIZONTAL);
                ViewGroup.MarginLayoutParams startRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                startRowParams.setMargins(0, 5, 0, 0);
                TextView startLabel = new TextView(this);
                startLabel.setText(R.string.boot_time);
                startRow.addView(startLabel, labelParams);
                final EditText startInput = new EditText(this);
                startInput.setHint(R.string.boot_time);
                startInput.setCursorVisible(false);
                // The time fields take no keyboard input. They are set only through the time
                // picker that opens on tap.
                startInput.setFocusable(false);
                startInput.setFocusableInTouchMode(false);
                if (times != null && times.length >= 1) {
                    startInput.setText(times[0]);
                }
                startRow.addView(startInput, inputParams);
                layout.addView(startRow, startRowParams);
                LinearLayout endRow = new LinearLayout(this);
                endRow.setOrientation(LinearLayout.HORIZONTAL);
                ViewGroup.MarginLayoutParams endRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                endRowParams.setMargins(0, 5, 0, 0);
                TextView endLabel = new TextView(this);
                endLabel.setText(R.string.off_time);
                endRow.addView(endLabel, labelParams);
                final EditText endInput = new EditText(this);
                endInput.setHint(R.string.off_time);
                endInput.setCursorVisible(false);
                endInput.setFocusable(false);
                endInput.setFocusableInTouchMode(false);
                if (times != null && times.length >= 2) {
                    endInput.setText(times[1]);
                }
                endRow.addView(endInput, inputParams);
                layout.addView(endRow, endRowParams);
                // Shared by both fields. The tapped field's text is parsed as HH:mm into the
                // shared calendar, and text that does not parse, such as an empty field, starts
                // the picker at midnight. Example: "07:30" opens the picker at 7:30, and picking
                // 21:05 writes "21:05".
                View.OnClickListener timeClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final EditText inputText = (EditText) v;
                        try {
                            calendar.setTime(timeFormat.parse(inputText.getText().toString()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                            Date date = new Date();
                            date.setHours(0);
                            date.setMinutes(0);
                            date.setSeconds(0);
                            calendar.setTime(date);
                        }
                        new TimePickerDialog(Setting.this,
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        view.clearFocus();
                                        calendar.set(Calendar.HOUR_OF_DAY, view.getCurrentHour());
                                        calendar.set(Calendar.MINUTE, view.getCurrentMinute());
                                        inputText.setText(timeFormat.format(calendar.getTime()));
                                    }
                                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true)
                                .show();
                    }
                };
                startInput.setOnClickListener(timeClickListener);
                endInput.setOnClickListener(timeClickListener);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.timing_on_or_off_settings).setView(layout)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both times must be set. Otherwise the press just closes the
                                // dialog and nothing is sent.
                                if (!TextUtils.isEmpty(startInput.getText().toString())
                                        && !TextUtils.isEmpty(endInput.getText().toString())) {
                                    // A second InputDialog asks for confirmation. Its text is only
                                    // checked for being non-empty. The parameter sent is the two
                                    // times joined by a comma, such as "07:00,23:00".
                                    InputDialog inputDialog = new InputDialog(Setting.this, 1,
                                            getResources().getString(settingKey),
                                            getResources().getString(R.string.timing_shutdown_prompt));
                                    inputDialog.setOnOKClickListener(new InputDialog.OnOKClickListener() {
                                        @Override
                                        public void onOKClick(String text) {
                                            if (!TextUtils.isEmpty(text)) {
                                                String param = startInput.getText().toString() + ","
                                                        + endInput.getText().toString();
                                                sendCommand("SPOF", param);
                                            }
                                        }
                                    });
                                    inputDialog.show();
                                }
                            }
                        });
                builder.create();
                builder.show();
            }
        } else if (settingKey == R.string.location_search) {
            // From here on, keys are reached only by the six listed models, because the branch
            // above takes every other model whatever the key.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(settingKey).setMessage(R.string.sure_send_command)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // SLXKDM goes out with no parameter after confirmation, then waits and
                            // polls like any type 1 command.
                            sendCommand("SLXKDM", "");
                        }
                    });
            builder.create();
            builder.show();
        } else if (settingKey == R.string.upload_bsd) {
            // SLXKBSD goes out with no parameter after confirmation. Only models 495, 496, 488 and
            // 487 get this row.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(settingKey).setMessage(R.string.sure_send_command)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            sendCommand("SLXKBSD", "");
                        }
                    });
            builder.create();
            builder.show();
        } else if (settingKey == R.string.location_model) {
            // Spinner positions map to the values 1, 7 and 8, and the last SLXKDWMS value maps
            // back to a position. Any other stored value leaves position 0. Example: choosing the
            // second entry sends "7".
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            String[] items = {getResources().getString(R.string.location_model_normal), getResources().getString(R.string.power_saving),
                    getResources().getString(R.string.location_model_super_level)};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
            final Spinner spinner = new Spinner(this);
            spinner.setAdapter(adapter);
            if (dwmsSetting == 1) {
                spinner.setSelection(0);
            } else if (dwmsSetting == 7) {
                spinner.setSelection(1);
            } else if (dwmsSetting == 8) {
                spinner.setSelection(2);
            }
            layout.addView(spinner);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(settingKey).setView(layout)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            int selectedItemPosition = spinner.getSelectedItemPosition();
                            if (selectedItemPosition == 0) {
                                selectedItemPosition = 1;
                            } else if (selectedItemPosition == 1) {
                                selectedItemPosition = 7;
                            } else if (selectedItemPosition == 2) {
                                selectedItemPosition = 8;
                            }
                            sendCommand("SLXKDWMS", String.valueOf(selectedItemPosition));
                        }
                    });
            builder.create();
            builder.show();
        } else if (settingKey == R.string.long_Remote_boot) {
            // Sent with type 10, so the reply only shows a toast and no wait dialog or polling
            // starts. Codes -10, -11 and -12 have their own toasts there.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(settingKey).setMessage(R.string.sure_send_command)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            sendCommandWithType("SLXKSMSKJ", "", 10);
                        }
                    });
            builder.create();
            builder.show();
        } else if (settingKey == R.string.timer_switch) {
            // Models 488, 487 and 489 take this key to the sleep schedule flow instead: the
            // command list is loaded, and its reply opens showTimePeriodDialog.
            if (deviceModel != 488 && deviceModel != 487 && deviceModel != 489) {
                String[] times;
                // The stored SLXKDSKGJ value prefills the fields only if splitting it on '#' gives
                // exactly two parts. Example: "08:00#20:00" fills both fields.
                if (dsKgjSetting != null && dsKgjSetting.length() > 0) {
                    times = dsKgjSetting.split("#");
                } else {
                    times = null;
                }
                LinearLayout layout = new LinearLayout(this);
                LinearLayout timeRow = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                timeRow.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
                // Parses the field the same way as the other time pickers. This picker's negative
                // button is replaced by a clear button that empties the field, so a time can be
                // removed.
                View.OnClickListener startTimeListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final EditText inputText = (EditText) v;
                        try {
                            calendar.setTime(timeFormat.parse(inputText.getText().toString()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                            Date date = new Date();
                            date.setHours(0);
                            date.setMinutes(0);
                            date.setSeconds(0);
                            calendar.setTime(date);
                        }
                        TimePickerDialog pickerDialog = new TimePickerDialog(Setting.this,
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                        calendar.set(Calendar.MINUTE, minute);
                                        inputText.setText(timeFormat.format(calendar.getTime()));
                                    }
                                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                        pickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.clean),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                                            inputText.setText("");
                                        }
                                    }
                                });
                        pickerDialog.show();
                    }
                };
                // Same behavior as startTimeListener, for the shutdown time field.
                View.OnClickListener endTimeListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final EditText inputText = (EditText) v;
                        try {
                            calendar.setTime(timeFormat.parse(inputText.getText().toString()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                            Date date = new Date();
                            date.setHours(0);
                            date.setMinutes(0);
                            date.setSeconds(0);
                            calendar.setTime(date);
                        }
                        TimePickerDialog pickerDialog = new TimePickerDialog(Setting.this,
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                        calendar.set(Calendar.MINUTE, minute);
                                        inputText.setText(timeFormat.format(calendar.getTime()));
                                    }
                                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                        pickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.clean),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                                            inputText.setText("");
                                        }
                                    }
                                });
                        pickerDialog.show();
                    }
                };
                TextView tip = new TextView(this);
                tip.setText(getResources().getString(R.string.timer_switch_tips));
                tip.setTextColor(getResources().getColor(R.color.tip_red));
                layout.addView(tip);
                final EditText startInput = new EditText(this);
                startInput.setHint(getResources().getString(R.string.boot_time));
                startInput.setCursorVisible(false);
                startInput.setFocusable(false);
                startInput.setFocusableInTouchMode(false);
                // Both fields share the same weighted params, so they split the row evenly.
                timeRow.addView(startInput, params);
                final EditText endInput = new EditText(this);
                endInput.setHint(getResources().getString(R.string.shutdown_time));
                endInput.setCursorVisible(false);
                endInput.setFocusable(false);
                endInput.setFocusableInTouchMode(false);
                timeRow.addView(endInput, params);
                if (times != null && times.length == 2) {
                    startInput.setText(times[0]);
                    endInput.setText(times[1]);
                }
                startInput.setOnClickListener(startTimeListener);
                endInput.setOnClickListener(endTimeListener);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                layout.addView(timeRow);
                builder.setTitle(settingKey).setView(layout)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // One time set without the other closes the dialog with nothing
                                // sent, and two equal non-empty times show a toast. Both empty is
                                // allowed and sends "#-#-#". Otherwise the two times are joined by
                                // '#' and followed by "-#-#", so 08:00 and 20:00 send
                                // "08:00#20:00-#-#".
                                if (TextUtils.isEmpty(startInput.getText().toString())
                                        && !TextUtils.isEmpty(endInput.getText().toString())) {
                                    return;
                                }
                                if (TextUtils.isEmpty(endInput.getText().toString())
                                        && !TextUtils.isEmpty(startInput.getText().toString())) {
                                    return;
                                }
                                if (startInput.getText().toString().equals(endInput.getText().toString())
                                        && !TextUtils.isEmpty(startInput.getText().toString())
                                        && !TextUtils.isEmpty(endInput.getText().toString())) {
                                    Toast.makeText(Setting.this, R.string.switches_cannot_same, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                sendCommandWithType("SLXKDSKGJ",
                                        startInput.getText().toString() + "#" + endInput.getText().toString() + "-#-#", 1);
                            }
                        });
                builder.create();
                builder.show();
            } else {
                loadCommandList();
            }
        } else if (settingKey == R.string.voice_recording) {
            // When the last SLXKVOICE value is "0", only a toast shows. Otherwise the spinner
            // position goes out as 0 or 1, and the spinner starts on open when SLXKVOICEKG was
            // "1".
            if ("0".equals(voiceSetting)) {
                Toast.makeText(this, getResources().getString(R.string.turn_off_continuous_recording), Toast.LENGTH_SHORT).show();
                return;
            }
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            String[] items = {getResources().getString(R.string.close), getResources().getString(R.string.open)};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
            final Spinner spinner = new Spinner(this);
            spinner.setAdapter(adapter);
            if (voiceSwitch.equals("1")) {
                spinner.setSelection(1);
            }
            layout.addView(spinner);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(settingKey).setView(layout)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            sendCommandWithType("SLXKVOICEKG", String.valueOf(spinner.getSelectedItemPosition()), 1);
                        }
                    });
            builder.create();
            builder.show();
        } else if (settingKey == R.string.penetrate) {
            // For the six models, free text goes out with X11TOUCHUAN, and an empty entry reopens
            // the dialog. Other models reach the TOUCHUAN version of this key in the first block.
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            final EditText input = new EditText(this);
            input.setHint(getResources().getString(R.string.penetrate));
            input.setFocusable(true);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            layout.addView(input);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(settingKey).setView(layout)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            String value = input.getText().toString();
                            if (value.length() == 0) {
                                openSettingItem(position);
                                return;
                            }
                            sendCommandWithType("X11TOUCHUAN", value, 1);
                        }
                    });
            builder.create();
            builder.show();
        } else if (settingKey != R.string.upload_interval && settingKey != R.string.positioning_mode_setting) {
            if (settingKey == R.string.devicerestart) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setMessage(R.string.sure_send_command)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Sent with type 10, so only a result toast follows and no polling
                                // starts.
                                sendCommandWithType("SLXKCQ", "", 10);
                            }
                        });
                builder.create();
                builder.show();
            } else if (settingKey == R.string.lspk) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setMessage(R.string.sure_send_command)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // For the six models, this key sends SLXKZXZD instead of LSPK.
                                sendCommand("SLXKZXZD", "");
                            }
                        });
                builder.create();
                builder.show();
            } else if (settingKey == R.string.shutdown) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setMessage(R.string.sure_send_command)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Sent with type 10, like the restart key.
                                sendCommandWithType("SLXKSMSGJ", "", 10);
                            }
                        });
                builder.create();
                builder.show();
            } else if (settingKey == R.string.centernumber) {
                // Same flag 8 gate as the other center number dialog, but prefilled from SLXKDHB
                // and sent with SLXKDHB.
                if (SettingsStore.getInstance(this).getCommandPermission().length() >= 10) {
                    String[] flags = SettingsStore.getInstance(this).getCommandPermission().split("-");
                    if (flags.length >= 4 && Integer.parseInt(flags[8]) != 1) {
                        return;
                    }
                }
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(50, 20, 50, 0);
                final EditText input = new EditText(this);
                input.setHint(R.string.centernumber);
                input.setFocusable(true);
                input.setText(dhbSetting);
                input.setInputType(InputType.TYPE_CLASS_PHONE);
                layout.addView(input);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setView(layout)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String value = input.getText().toString();
                                if (value.length() == 0) {
                                    openSettingItem(position);
                                    return;
                                }
                                sendCommand("SLXKDHB", value);
                            }
                        });
                builder.create();
                builder.show();
            } else if (settingKey == R.string.restore_factory_settings) {
                // For the six models, factory reset sends SLXKHFCC rather than TOUCHUAN with
                // FORMAT.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(settingKey).setMessage(R.string.sure_send_command)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                sendCommand("SLXKHFCC", "");
                            }
                        });
                builder.create();
                builder.show();
            }
        } else if (deviceModel == 489) {
            // Model 489 gets six choices, without the 5 and 10 second entries. The custom field is
            // prefilled with the last SLXKSCJG interval.
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            String[] items = {getResources().getString(R.string.second_positioning_30), getResources().getString(R.string.minutes_positioning_5),
                    getResources().getString(R.string.minute_positioning_30), getResources().getString(R.string.hour_positioning_1),
                    getResources().getString(R.string.hour_positioning_12), getResources().getString(R.string.custom_interval)};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
            final Spinner spinner = new Spinner(this);
            spinner.setAdapter(adapter);
            layout.addView(spinner);
            final EditText input = new EditText(this);
            input.setHint(R.string.unit_second);
            input.setText(reportInterval == 0 ? "" : String.valueOf(reportInterval));
            input.setFocusable(true);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setVisibility(View.GONE);
            layout.addView(input);
            // A reportInterval of 0 means no value was loaded, so the spinner stays on position 0.
            // A stored 5 or 10, which this list does not offer, selects the custom position with
            // that number filled in.
            if (reportInterval != 0) {
                if (reportInterval == 30) {
                    spinner.setSelection(0);
                } else if (reportInterval == 300) {
                    spinner.setSelection(1);
                } else if (reportInterval == 1800) {
                    spinner.setSelection(2);
                } else if (reportInterval == 3600) {
                    spinner.setSelection(3);
                } else if (reportInterval == 43200) {
                    spinner.setSelection(4);
                } else {
                    spinner.setSelection(5);
                }
            }
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos == 5) {
                        input.setVisibility(View.VISIBLE);
                    } else {
                        input.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(settingKey).setView(layout)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            int selectedItemPosition = spinner.getSelectedItemPosition();
                            // Positions 0 to 4 send 30, 300, 1800, 3600 and 43200, and 5 sends the
                            // typed number; an empty field reopens the dialog. The trailing 10 is
                            // reached only for a position outside 0 to 5.
                            if (selectedItemPosition == 5 && TextUtils.isEmpty(input.getText().toString().trim())) {
                                openSettingItem(position);
                                return;
                            }
                            int interval = selectedItemPosition == 0 ? 30
                                    : selectedItemPosition == 1 ? 300
                                    : selectedItemPosition == 2 ? 1800
                                    : selectedItemPosition == 3 ? 3600
                                    : selectedItemPosition == 4 ? 43200
                                    : selectedItemPosition == 5 ? Integer.parseInt(input.getText().toString().trim()) : 10;
                            sendCommand("SLXKSCJG", String.valueOf(interval));
                        }
                    });
            builder.create();
            builder.show();
        } else {
            // The other five models get eight choices, from 5 seconds up to the custom entry at
            // position 7.
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            String[] items = {getResources().getString(R.string.second_positioning_5), getResources().getString(R.string.second_positioning_10),
                    getResources().getString(R.string.second_positioning_30), getResources().getString(R.string.minutes_positioning_5),
                    getResources().getString(R.string.minute_positioning_30), getResources().getString(R.string.hour_positioning_1),
                    getResources().getString(R.string.hour_positioning_12), getResources().getString(R.string.custom_interval)};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
            final Spinner spinner = new Spinner(this);
            spinner.setAdapter(adapter);
            layout.addView(spinner);
            final EditText input = new EditText(this);
            input.setHint(R.string.unit_second);
            input.setText(reportInterval == 0 ? "" : String.valueOf(reportInterval));
            input.setFocusable(true);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setVisibility(View.GONE);
            layout.addView(input);
            // Maps the last interval back to a position. A stored 5 is tested last but still
            // selects position 0. An unlisted value, such as 90, selects the custom entry with 90
            // already typed.
            if (reportInterval != 0) {
                if (reportInterval == 10) {
                    spinner.setSelection(1);
                } else if (reportInterval == 30) {
                    spinner.setSelection(2);
                } else if (reportInterval == 300) {
                    spinner.setSelection(3);
                } else if (reportInterval == 1800) {
                    spinner.setSelection(4);
                } else if (reportInterval == 3600) {
                    spinner.setSelection(5);
                } else if (reportInterval == 43200) {
                    spinner.setSelection(6);
                } else if (reportInterval == 5) {
                    spinner.setSelection(0);
                } else {
                    spinner.setSelection(7);
                }
            }
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos == 7) {
                        input.setVisibility(View.VISIBLE);
                    } else {
                        input.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(settingKey).setView(layout)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            int selectedItemPosition = spinner.getSelectedItemPosition();
                            // Positions 0 to 6 send 5, 10, 30, 300, 1800, 3600 and 43200, and
                            // position 7 sends the typed number; an empty field reopens the dialog.
                            // Position 3, for example, sends "300".
                            if (selectedItemPosition == 7 && TextUtils.isEmpty(input.getText().toString().trim())) {
                                openSettingItem(position);
                                return;
                            }
                            // interval starts at 5 for position 0. The final fallback of 10
                            // applies only to a position past 7.
                            int interval = 5;
                            if (selectedItemPosition != 0) {
                                if (selectedItemPosition != 1) {
                                    if (selectedItemPosition == 2) {
                                        interval = 30;
                                    } else if (selectedItemPosition == 3) {
                                        interval = 300;
                                    } else if (selectedItemPosition == 4) {
                                        interval = 1800;
                                    } else if (selectedItemPosition == 5) {
                                        interval = 3600;
                                    } else if (selectedItemPosition == 6) {
                                        interval = 43200;
                                    } else if (selectedItemPosition == 7) {
                                        interval = Integer.parseInt(input.getText().toString().trim());
                                    } else {
                                        interval = 10;
                                    }
                                } else {
                                    interval = 10;
                                }
                            }
                            sendCommand("SLXKSCJG", String.valueOf(interval));
                        }
                    });
            builder.create();
            builder.show();
        }
    }

    /*响应*/
    @Override
    public void onResponse(String method, int requestCode, String result) {
        // Dispatches every reply sent to this listener by its request code. Codes 0 and 3 parse
        // settings and details, 1 and 10 read a SendCommandByAPP result code, 2 is one poll
        // answer, and 13 is the command list. Any other code is ignored.
        if (requestCode == 0) {
            try {
                JSONObject jsonObj = new JSONObject(result);
                int state = jsonObj.getInt("state");
                // A state other than 0 changes nothing. Each field is updated only when its key is
                // present, so a reply without a key keeps the value from the previous load.
                if (state == 0) {
                    if (jsonObj.has("sos1")) {
                        sosPhone1 = jsonObj.getString("sos1");
                    }
                    if (jsonObj.has("sos2")) {
                        sosPhone2 = jsonObj.getString("sos2");
                    }
                    if (jsonObj.has("centerPhone")) {
                        centerPhone = jsonObj.getString("centerPhone");
                    }
                    // uploadTime and the int fields below also need a non-empty value, so an empty
                    // string keeps the previous value instead of being parsed.
                    if (jsonObj.has("uploadTime") && !TextUtils.isEmpty(jsonObj.getString("uploadTime"))) {
                        uploadTime = Integer.parseInt(jsonObj.getString("uploadTime"));
                    }
                    if (jsonObj.has("TIM")) {
                        timSetting = jsonObj.getString("TIM");
                    }
                    if (jsonObj.has("VOX")) {
                        voxSetting = jsonObj.getString("VOX");
                    }
                    if (jsonObj.has("D1")) {
                        d1Setting = jsonObj.getString("D1");
                    }
                    if (jsonObj.has("SPOF")) {
                        spofSetting = jsonObj.getString("SPOF");
                    }
                    if (jsonObj.has("LPER")) {
                        lperSetting = jsonObj.getString("LPER");
                    }
                    if (jsonObj.has("SWIT")) {
                        switSetting = jsonObj.getString("SWIT");
                    }

                    if (jsonObj.has("SLXKVOICEKG")) {
                        voiceSwitch = jsonObj.getString("SLXKVOICEKG");
                    }
                    if (jsonObj.has("SLXKDSKGJ")) {
                        dsKgjSetting = jsonObj.getString("SLXKDSKGJ");
                    }
                    if (jsonObj.has("SLXKDSXM")) {
                        dsxmSetting = jsonObj.getString("SLXKDSXM");
                    }
                    if (jsonObj.has("SLXKVOICE")) {
                        voiceSetting = jsonObj.getString("SLXKVOICE");
                    }

                    // getInt throws JSONException on a value that is not a number. The catch then
                    // skips every later field, the list refresh and the detail load.
                    if (jsonObj.has("SLXKDWMS") && !TextUtils.isEmpty(jsonObj.getString("SLXKDWMS"))) {
                        dwmsSetting = jsonObj.getInt("SLXKDWMS");
                    }
                    if (jsonObj.has("SLXKSYKG") && !TextUtils.isEmpty(jsonObj.getString("SLXKSYKG"))) {
                        syKgSetting = jsonObj.getInt("SLXKSYKG");
                    }
                    if (jsonObj.has("SLXKDDMSKG") && !TextUtils.isEmpty(jsonObj.getString("SLXKDDMSKG"))) {
                        ddmsKgSetting = jsonObj.getInt("SLXKDDMSKG");
                    }
                    if (jsonObj.has("SLXKGJSKG") && !TextUtils.isEmpty(jsonObj.getString("SLXKGJSKG"))) {
                        gjsSwitch = jsonObj.getInt("SLXKGJSKG");
                    }
                    if (jsonObj.has("SLXKQFKG") && !TextUtils.isEmpty(jsonObj.getString("SLXKQFKG"))) {
                        cutOffSwitch = jsonObj.getInt("SLXKQFKG");
                    }
                    if (jsonObj.has("SLXKSCJG") && !TextUtils.isEmpty(jsonObj.getString("SLXKSCJG"))) {
                        reportInterval = jsonObj.getInt("SLXKSCJG");
                    }
                    // The level is the one field with a default. A missing or empty SLXKDJ shows
                    // "1" in both panels, and later plus and minus presses start from what is
                    // shown.
                    if (jsonObj.has("SLXKDJ") && !TextUtils.isEmpty(jsonObj.getString("SLXKDJ"))) {
                        levelText.setText(jsonObj.getString("SLXKDJ"));
                        levelTextAlt.setText(jsonObj.getString("SLXKDJ"));
                    } else {
                        levelText.setText("1");
                        levelTextAlt.setText("1");
                    }
                    if (jsonObj.has("SLXKDHB") && !TextUtils.isEmpty(jsonObj.getString("SLXKDHB"))) {
                        dhbSetting = jsonObj.getString("SLXKDHB");
                    }
                    // notifyDataSetChanged runs on the UI thread, so each row redraws its switch
                    // backgrounds from the fields just set.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            settingAdapter.notifyDataSetChanged();
                        }
                    });

                    // The detail request starts only after a settings reply with state 0. Its
                    // reply (requestCode == 3) fills deviceName and deviceSn, which the option dialog
                    // uses as its storage key. A non-zero state leaves both unloaded.
                    loadDeviceDetail();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 1) {
            // Codes -1 to -5 each map to one toast and start no polling and no wait dialog.
            if (result.equals("-1")) {
                Toast.makeText(this, R.string.device_notexist, Toast.LENGTH_LONG).show();
            } else if (result.equals("-2")) {
                Toast.makeText(this, R.string.device_offline, Toast.LENGTH_LONG).show();
            } else if (result.equals("-3")) {
                Toast.makeText(this, R.string.command_send_failed, Toast.LENGTH_LONG).show();
            } else if (result.equals("-4")) {
                Toast.makeText(this, R.string.command_invalid, Toast.LENGTH_LONG).show();
            } else if (result.equals("-5")) {
                Toast.makeText(this, R.string.commandsave, Toast.LENGTH_LONG).show();
            } else if (result.isEmpty()) {
                // An empty result is a request that failed; there is no command id to poll.
                Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
            } else {
                // Any other result is taken as the id of the queued command. The wait dialog goes
                // up, any earlier timer is dropped, and polling for the answer starts.
                showWaitHandler.sendEmptyMessage(0);

                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer.purge();
                }
                // The new timer's task only sets timeoutTimer back to null after 50 000 ms. The
                // wait dialog is closed by resultHandler or by the failure branches of the poll
                // reply, not by this timer.
                timeoutTimer = new Timer();
                timeoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timeoutTimer = null;
                    }
                }, 50000);

                // retryCount starts at 1, so the requestCode == 2 branch polls for the device's answer at
                // most three times. The first poll is queued here and two more follow, each after
                // a 5 000 ms pause. If the third poll is still unanswered, resultHandler shows the
                // failure toast.
                retryCount = 1;
                // parseInt is reached only for a result that is neither one of the listed codes
                // nor empty.
                commandId = Integer.parseInt(result);
                queryHandler.sendEmptyMessage(0);
            }
        } else if (requestCode == 10) {
            // Uses the same codes as type 1, plus -10, -11 and -12. Any other result, including a
            // command id, shows commandsending, and nothing waits for the device's answer.
            if (result.equals("-1")) {
                Toast.makeText(this, R.string.device_notexist, Toast.LENGTH_LONG).show();
            } else if (result.equals("-2")) {
                Toast.makeText(this, R.string.device_offline, Toast.LENGTH_LONG).show();
            } else if (result.equals("-3")) {
                Toast.makeText(this, R.string.command_send_failed, Toast.LENGTH_LONG).show();
            } else if (result.equals("-4")) {
                Toast.makeText(this, R.string.command_invalid, Toast.LENGTH_LONG).show();
            } else if (result.equals("-5")) {
                Toast.makeText(this, R.string.commandsave, Toast.LENGTH_LONG).show();
            } else if (result.equals("-10")) {
                Toast.makeText(this, R.string.sms_send_succeed, Toast.LENGTH_LONG).show();
            } else if (result.equals("-11")) {
                Toast.makeText(this, R.string.sms_send_fail, Toast.LENGTH_LONG).show();
            } else if (result.equals("-12")) {
                Toast.makeText(this, R.string.card_not_support, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.commandsending, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 2) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int state = jsonObject.getInt("state");
                if (state == 0) {
                    // isResponse 0 means the device has not answered yet. Any other value counts
                    // as answered and ends polling through the success path.
                    if (jsonObject.getInt("isResponse") == 0) {
                        if (retryCount < 3) {
                            retryCount++;
                            // The next poll is queued 5 seconds on, without holding up this thread.
                            queryHandler.sendEmptyMessageDelayed(0, 5000);
                        } else {
                            resultHandler.sendEmptyMessage(0);
                        }
                    } else {
                        resultHandler.sendEmptyMessage(1);
                    }
                } else if (state == 2002) {
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                    dismissWaitHandler.sendEmptyMessage(0);
                    Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG).show();
                } else {
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                    dismissWaitHandler.sendEmptyMessage(0);
                    Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // An unreadable reply, such as the empty one of a network error, ends polling as
                // a failing state does.
                e.printStackTrace();
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer.purge();
                }
                dismissWaitHandler.sendEmptyMessage(0);
                Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 3) {
            try {
                JSONObject jsonObj = new JSONObject(result);
                int state = jsonObj.getInt("state");
                // Only state 0 updates the name and serial. The sn value goes to deviceSn and to
                // both serial views.
                if (state == 0) {
                    deviceName = jsonObj.getString("name");
                    nameLabel.setText(deviceName);
                    nameLabelAlt.setText(deviceName);
                    deviceSn = jsonObj.getString("sn");
                    snText.setText(jsonObj.getString("sn"));
                    snTextAlt.setText(jsonObj.getString("sn"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 13) {
            try {
                JSONObject jsonObj = new JSONObject(result);
                int state = jsonObj.getInt("state");
                // recordList is emptied before it is refilled, so it holds only this page's
                // matching records. Only records with a non-empty responseDate whose commandName
                // is SLXKDSXM or the other listed name are kept.
                if (state == 0) {
                    recordList.clear();
                    JSONArray infos = jsonObj.getJSONArray("commandArr");
                    int resultSize = jsonObj.getInt("resSize");
                    // pageCount is the number of 30-record pages, rounded up. Example: a resSize
                    // of 61 gives (61 + 29) / 30 = 3.
                    pageCount = (resultSize + 30 - 1) / 30;
                    int len = infos.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject obj = infos.getJSONObject(i);
                        if (obj.getString("responseDate") != null && obj.getString("responseDate").length() > 0) {
                            if (obj.getString("commandName").equals("SLXKDSXM") || obj.getString("commandName").equals("定时休眠")) {
                                recordList.add(obj);
                            }
                        }
                    }
                } else if (state == 2002) {
                    recordList.clear();
                } else {
                    recordList.clear();
                }
                // The dialog opens for every reply that parses, even when the list is empty. Only
                // a parse failure skips it.
                showTimePeriodDialog();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /*定时休眠对话框*/
    private void showTimePeriodDialog() {
        // Shows the sleep schedule dialog with the on or off state and two times from the last
        // SLXKDSXM value, plus the history list. Choosing on or off sends the state and both times
        // after a confirmation, then closes the dialog.
        LayoutInflater inflater = LayoutInflater.from(this);
        RelativeLayout scheduleLayout = (RelativeLayout) inflater.inflate(R.layout.dialog_sleep_schedule, null, false);
        final RadioGroup sleepGroup = (RadioGroup) scheduleLayout.findViewById(R.id.sleep_group);
        RadioButton sleepBtn = (RadioButton) scheduleLayout.findViewById(R.id.rb_sleep_on);
        RadioButton disableSleepBtn = (RadioButton) scheduleLayout.findViewById(R.id.rb_sleep_off);
        ImageView closeButton = (ImageView) scheduleLayout.findViewById(R.id.sleep_close);
        ImageView swapBtn = (ImageView) scheduleLayout.findViewById(R.id.sleep_swap);
        final EditText endTimeTxt = (EditText) scheduleLayout.findViewById(R.id.sleep_end);
        final EditText startTimeTxt = (EditText) scheduleLayout.findViewById(R.id.sleep_start);
        ListView listView = (ListView) scheduleLayout.findViewById(R.id.sleep_records);
        // The history list shows recordList, which the requestCode == 13 reply fills just before this
        // dialog opens.
        recordAdapter = new RecordAdapter(this);
        listView.setAdapter(recordAdapter);
        listView.setTextFilterEnabled(true);

        // Both times default to 00:00 and are replaced from a stored value shaped flag,start,end.
        // Example: "1,22:00,06:00" checks on, sets the start to 22:00 and sets the end to 06:00.
        endTimeTxt.setText("00:00");
        startTimeTxt.setText("00:00");
        String sleepString = dsxmSetting;
        String[] sleepStrings = null;
        if (sleepString != null && sleepString.length() > 0) {
            sleepStrings = sleepString.split(",");
        }
        if (sleepStrings != null && sleepStrings.length > 1) {
            String startTime = sleepStrings[1];
            if (startTime != "" && startTime.length() > 0) {
                startTimeTxt.setText(sleepStrings[1]);
            }
        }
        if (sleepStrings != null && sleepStrings.length > 2) {
            String endTime = sleepStrings[2];
            if (endTime != "" && endTime.length() > 0) {
                endTimeTxt.setText(sleepStrings[2]);
            }
        }
        // With no stored value, the off button is checked.
        if (sleepStrings != null && sleepStrings[0].equals("1")) {
            sleepGroup.check(R.id.rb_sleep_on);
        } else {
            sleepGroup.check(R.id.rb_sleep_off);
        }

        endTimeTxt.setCursorVisible(false);//设置输入框中的光标不可见
        endTimeTxt.setFocusable(false);//无焦点
        endTimeTxt.setFocusableInTouchMode(false);//触摸时也得不到焦点
        startTimeTxt.setCursorVisible(false);//设置输入框中的光标不可见
        startTimeTxt.setFocusable(false);//无焦点
        startTimeTxt.setFocusableInTouchMode(false);//触摸时也得不到焦点

        // Parses the field and falls back to midnight the same way as the timing dialogs, then
        // writes HH:mm back into the tapped field.
        View.OnClickListener timeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText inputText = (EditText) v;
                try {
                    calendar.setTime(timeFormat.parse(inputText.getText().toString()));
                } catch (ParseException e) {
                    e.printStackTrace();
                    Date date = new Date();
                    date.setHours(0);
                    date.setMinutes(0);
                    date.setSeconds(0);
                    calendar.setTime(date);
                }
                new TimePickerDialog(Setting.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                view.clearFocus();
                                calendar.set(Calendar.HOUR_OF_DAY, view.getCurrentHour());
                                calendar.set(Calendar.MINUTE, view.getCurrentMinute());
                                inputText.setText(timeFormat.format(calendar.getTime()));
                            }
                        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true)
                        .show();
            }
        };
        endTimeTxt.setOnClickListener(timeClickListener);
        startTimeTxt.setOnClickListener(timeClickListener);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(scheduleLayout);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // The radio is checked before the confirmation appears, so cancelling leaves it checked
        // while nothing is sent.
        sleepBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sleepGroup.check(R.id.rb_sleep_on);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Setting.this);
                dialogBuilder.setMessage(R.string.sure_send_command)
                        .setNegativeButton(Setting.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface confirmDialog, int which) {
                                confirmDialog.dismiss();
                            }
                        })
                        .setPositiveButton(Setting.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface confirmDialog, int which) {
                                // Example: a start of 22:00 and an end of 06:00 send
                                // "1,22:00,06:00".
                                String newParam = "1" + "," + startTimeTxt.getText().toString() + "," + endTimeTxt.getText().toString();
                                sendCommand("SLXKDSXM", newParam);
                                dialog.dismiss();
                            }
                        });
                dialogBuilder.create();
                dialogBuilder.show();
            }
        });

        disableSleepBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sleepGroup.check(R.id.rb_sleep_off);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Setting.this);
                dialogBuilder.setMessage(R.string.sure_send_command)
                        .setNegativeButton(Setting.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface confirmDialog, int which) {
                                confirmDialog.dismiss();
                            }
                        })
                        .setPositiveButton(Setting.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface confirmDialog, int which) {
                                // Off sends the same shape with a leading 0, so the current times
                                // go out with it.
                                String newParam = "0" + "," + startTimeTxt.getText().toString() + "," + endTimeTxt.getText().toString();
                                sendCommand("SLXKDSXM", newParam);
                                dialog.dismiss();
                            }
                        });
                dialogBuilder.create();
                dialogBuilder.show();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        /*单击交换结束时间和开始时间*/
        swapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the field texts swap. Nothing is sent until on or off is confirmed.
                String end = endTimeTxt.getText().toString();
                String start = startTimeTxt.getText().toString();

                startTimeTxt.setText(end);
                endTimeTxt.setText(start);
            }
        });

    }

    /*onCreate初始化*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Finds the model, shows the header panel for it, wires the level buttons, builds the row
        // list, and starts the settings load that fills everything else.
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);

        // With login type 0, the model comes from the entry in Application's device list whose id
        // matches the selected device. An entry that fails to parse is skipped and the search goes
        // on. Other login types read the stored model of the selected device.
        if (SettingsStore.getInstance(this).getLoginType() == 0) {
            for (int i = 0; i < Application.getDeviceList().length(); i++) {
                try {
                    JSONObject jsonObj = Application.getDeviceList().getJSONObject(i);
                    if (SettingsStore.getInstance(this).getSelectedDevice() == jsonObj.getInt("id")) {
                        deviceModel = jsonObj.getInt("model");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            deviceModel = SettingsStore.getInstance(this).getSelectedDeviceModel();
        }

        nameLabel = (TextView) findViewById(R.id.setting_name);
        snText = (TextView) findViewById(R.id.sn_a);
        levelText = (TextView) findViewById(R.id.level_a);
        panel496 = (LinearLayout) findViewById(R.id.panel_a);

        nameLabelAlt = (TextView) findViewById(R.id.name_b);
        snTextAlt = (TextView) findViewById(R.id.sn_b);
        levelTextAlt = (TextView) findViewById(R.id.level_b);
        panel488 = (LinearLayout) findViewById(R.id.panel_b);
        // Only models 496 and 488 get a header panel, each its own. Every other model shows
        // neither panel.
        if (deviceModel == 496) {
            panel496.setVisibility(View.VISIBLE);
            panel488.setVisibility(View.GONE);
        } else if (deviceModel == 488) {
            panel496.setVisibility(View.GONE);
            panel488.setVisibility(View.VISIBLE);
        } else {
            panel496.setVisibility(View.GONE);
            panel488.setVisibility(View.GONE);
        }

        ImageButton lsButton = (ImageButton) findViewById(R.id.level_ls_a);
        lsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Setting.this);
                dialogBuilder.setTitle(R.string.upload_lsxg).setMessage(R.string.sure_send_command)
                        .setNegativeButton(Setting.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(Setting.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // SLXKLS goes out with no parameter after confirmation.
                                sendCommand("SLXKLS", "");
                            }
                        });
                dialogBuilder.create();
                dialogBuilder.show();
            }
        });

        ImageButton levelConfirm = (ImageButton) findViewById(R.id.level_ok_a);
        levelConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Setting.this);
                dialogBuilder.setTitle(R.string.upload_djxg).setMessage(R.string.sure_send_command)
                        .setNegativeButton(Setting.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(Setting.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Sends the level as shown in the text view, for example "4" after
                                // three plus presses from 1.
                                sendCommand("SLXKDJ", levelText.getText().toString());
                            }
                        });
                dialogBuilder.create();
                dialogBuilder.show();
            }
        });

        ImageButton levelMinus = (ImageButton) findViewById(R.id.level_minus_a);
        levelMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The level is read back from the text on every press, so it follows both the
                // loaded value and earlier presses. It goes no lower than 1, and at 1 a toast
                // shows instead.
                levelValue = Integer.valueOf(levelText.getText().toString());
                if (levelValue > 1) {
                    levelText.setText(String.valueOf(levelValue - 1));
                } else {
                    Toast.makeText(Setting.this, R.string.upload_djqdmin, Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageButton levelPlus = (ImageButton) findViewById(R.id.level_plus_a);
        levelPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                levelValue = Integer.valueOf(levelText.getText().toString());
                // Capped at 9. A press at 9 shows the max toast and leaves the text as it is.
                if (levelValue < 9) {
                    levelText.setText(String.valueOf(levelValue + 1));
                } else {
                    Toast.makeText(Setting.this, R.string.upload_djqdmax, Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageButton levelMinusAlt = (ImageButton) findViewById(R.id.level_minus_b);
        levelMinusAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Panel b keeps its own level in levelTextAlt, with the same 1 to 9 limits.
                levelValue = Integer.valueOf(levelTextAlt.getText().toString());
                if (levelValue > 1) {
                    levelTextAlt.setText(String.valueOf(levelValue - 1));
                } else {
                    Toast.makeText(Setting.this, R.string.upload_djqdmin, Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageButton levelPlusAlt = (ImageButton) findViewById(R.id.level_plus_b);
        levelPlusAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same cap of 9 for panel b.
                levelValue = Integer.valueOf(levelTextAlt.getText().toString());
                if (levelValue < 9) {
                    levelTextAlt.setText(String.valueOf(levelValue + 1));
                } else {
                    Toast.makeText(Setting.this, R.string.upload_djqdmax, Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageButton lsButtonAlt = (ImageButton) findViewById(R.id.level_ls_b);
        lsButtonAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Setting.this);
                dialogBuilder.setTitle(R.string.upload_lsxg).setMessage(R.string.sure_send_command)
                        .setNegativeButton(Setting.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(Setting.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                sendCommand("SLXKLS", "");
                            }
                        });
                dialogBuilder.create();
                dialogBuilder.show();
            }
        });

        ImageButton levelConfirmAlt = (ImageButton) findViewById(R.id.level_ok_b);
        levelConfirmAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Setting.this);
                dialogBuilder.setTitle(R.string.upload_djxg).setMessage(R.string.sure_send_command)
                        .setNegativeButton(Setting.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(Setting.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                sendCommand("SLXKDJ", levelTextAlt.getText().toString());
                            }
                        });
                dialogBuilder.create();
                dialogBuilder.show();
            }
        });

        ImageButton levelCorrectAlt = (ImageButton) findViewById(R.id.level_auto_b);
        levelCorrectAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Setting.this);
                dialogBuilder.setTitle(R.string.upload_zdxg).setMessage(R.string.sure_send_command)
                        .setNegativeButton(Setting.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(Setting.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Panel b's extra button sends SLXKZDXG with the level shown in
                                // panel b.
                                sendCommand("SLXKZDXG", levelTextAlt.getText().toString());
                            }
                        });
                dialogBuilder.create();
                dialogBuilder.show();
            }
        });

        View backButton = findViewById(R.id.setting_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // recordList is created here, so the command list reply and RecordAdapter never see null.
        commandList = new LinkedList<>();
        recordList = new LinkedList<>();
        // Four row sets: model 109, model 106, any other model outside the six listed, and those
        // six. Model 109 alone has the lspk2, low_power_mode and shutdown_lock switch keys. Model
        // 106 differs from the general set only by SIM_card_query.
        if (deviceModel == 109) {
            commandList.add(R.string.DeviceInfo);
            commandList.add(R.string.positioning_mode_setting);
            commandList.add(R.string.timing_on_or_off_settings);
            commandList.add(R.string.centernumber);
            commandList.add(R.string.penetrate);
            commandList.add(R.string.lspk2);
            commandList.add(R.string.remote_reboot);
            commandList.add(R.string.low_power_mode);
            commandList.add(R.string.shutdown_lock);
            commandList.add(R.string.change_device_password);
            commandList.add(R.string.Electronic);
            commandList.add(R.string.DeviceMessage);
            commandList.add(R.string.SIM_card_query);
            commandList.add(R.string.restore_factory_settings);
        } else if (deviceModel == 106) {
            commandList.add(R.string.DeviceInfo);
            commandList.add(R.string.realtime_mode);
            commandList.add(R.string.timer_mode);
            commandList.add(R.string.upload_frequency);
            commandList.add(R.string.centernumber);
            commandList.add(R.string.penetrate);
            commandList.add(R.string.lspk);
            commandList.add(R.string.remote_reboot);
            commandList.add(R.string.change_device_password);
            commandList.add(R.string.Electronic);
            commandList.add(R.string.DeviceMessage);
            commandList.add(R.string.SIM_card_query);
            commandList.add(R.string.restore_factory_settings);
        } else if (deviceModel != 492 && deviceModel != 495 && deviceModel != 496 && deviceModel != 489
                && deviceModel != 488 && deviceModel != 487) {
            commandList.add(R.string.DeviceInfo);
            commandList.add(R.string.realtime_mode);
            commandList.add(R.string.timer_mode);
            commandList.add(R.string.upload_frequency);
            commandList.add(R.string.centernumber);
            commandList.add(R.string.penetrate);
            commandList.add(R.string.lspk);
            commandList.add(R.string.remote_reboot);
            commandList.add(R.string.change_device_password);
            commandList.add(R.string.Electronic);
            commandList.add(R.string.DeviceMessage);
            commandList.add(R.string.restore_factory_settings);
        } else {
            // For the six models, the SLX keys are handled in the later branches of
            // openSettingItem. line_mode_setting, the local option dialog, appears only for login
            // type 0. upload_bsd appears only for 495, 496, 488 and 487, and qjzc_switch only for
            // 488 and 487.
            commandList.add(R.string.DeviceInfo);
            commandList.add(R.string.positioning_mode_setting);
            if (SettingsStore.getInstance(this).getLoginType() == 0) {
                commandList.add(R.string.line_mode_setting);
            }
            commandList.add(R.string.lspk);
            if (deviceModel == 495 || deviceModel == 496 || deviceModel == 488 || deviceModel == 487) {
                commandList.add(R.string.upload_bsd);
            }
            commandList.add(R.string.devicerestart);
            commandList.add(R.string.low_power_mode_switch);
            commandList.add(R.string.device_shutdown_lock_switch);
            if (deviceModel == 488 || deviceModel == 487) {
                commandList.add(R.string.qjzc_switch);
            }
            commandList.add(R.string.SIM_card_query);
            commandList.add(R.string.change_device_password);
            commandList.add(R.string.restore_factory_settings);
            commandList.add(R.string.centernumber);
            commandList.add(R.string.timer_switch);
            commandList.add(R.string.Electronic);
            commandList.add(R.string.DeviceMessage);
            commandList.add(R.string.penetrate);
        }
        settingList = (ListView) findViewById(R.id.setting_list);

        settingAdapter = new SettingAdapter(this);
        settingList.setAdapter(settingAdapter);
        settingList.setCacheColorHint(Color.TRANSPARENT); // 防止拖动背景变黑
        settingList.setTextFilterEnabled(true);
        // A tap passes the position to openSettingItem, which reads the key back from commandList.
        settingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openSettingItem(position);
            }
        });

        //下发命令操作日志
        View record = findViewById(R.id.setting_record);
        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(Setting.this, SettingRecord.class);
                startActivity(intent);
            }
        });
        // Started last, after every view the reply writes to has been found.
        loadDeviceSetInfo();
    }

    /**
     * Draws each key in commandList either as a plain text row or as a switch row with start and
     * stop buttons, chosen by key and model. Switch backgrounds come from the loaded settings
     * fields, so notifyDataSetChanged after a settings reply redraws them.
     */
    private class SettingAdapter extends BaseAdapter {

        /**
         * Caches the views of one inflated item_setting row. The row holds both the plain and the
         * switch layout, and one of them is hidden for each key.
         */
        class SettingViewHolder {

            RelativeLayout normalRow;
            RelativeLayout switchRow;
            TextView settingName;
            TextView switchName;
            Button startBtn;
            Button stopBtn;

        }

        private Context context;

        public SettingAdapter(Context myContext) {
            super();
            this.context = myContext;
        }

        @Override
        public int getCount() {
            return commandList.size();
        }

        /**
         * Returns the position itself. Callers use commandList to get the key.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SettingViewHolder holder;

            // Rows are recycled, so each bind below resets the visibility, text, listeners and
            // backgrounds a key uses, and a new key must do the same.
            if (convertView == null) {
                holder = new SettingViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_setting, parent, false);
                holder.normalRow = (RelativeLayout) convertView.findViewById(R.id.row_normal);
                holder.switchRow = (RelativeLayout) convertView.findViewById(R.id.row_switch);
                holder.settingName = (TextView) convertView.findViewById(R.id.setting_name);
                holder.switchName = (TextView) convertView.findViewById(R.id.switch_name);
                holder.startBtn = (Button) convertView.findViewById(R.id.btn_switch_on);
                holder.stopBtn = (Button) convertView.findViewById(R.id.btn_switch_off);
                convertView.setTag(holder);
            } else {
                holder = (SettingViewHolder) convertView.getTag();
            }

            final int settingKey = commandList.get(position);
            // && binds tighter than ||. The row is a switch for key R.string.lspk2 only on model 109,
            // and for R.string.low_power_mode, R.string.shutdown_lock and R.string.qjzc_switch on any model. It is a switch for
            // R.string.sound_notification_switch, R.string.low_power_mode_switch and R.string.device_shutdown_lock_switch only on the six listed models.
            if (settingKey == R.string.lspk2 && deviceModel == 109 || settingKey == R.string.low_power_mode || settingKey == R.string.shutdown_lock
                    || settingKey == R.string.qjzc_switch
                    || (deviceModel == 492 || deviceModel == 495 || deviceModel == 496
                    || deviceModel == 489 || deviceModel == 488 || deviceModel == 487)
                    && (settingKey == R.string.sound_notification_switch || settingKey == R.string.low_power_mode_switch || settingKey == R.string.device_shutdown_lock_switch)) {
                holder.normalRow.setVisibility(View.GONE);
                holder.switchRow.setVisibility(View.VISIBLE);
                holder.switchName.setText(settingKey);
            } else {
                holder.normalRow.setVisibility(View.VISIBLE);
                holder.switchRow.setVisibility(View.GONE);
                holder.settingName.setText(settingKey);
            }

            // The click listeners are replaced on every bind and capture this row's settingKey, so
            // a recycled row never sends the command of the key it showed before.
            holder.startBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For models outside the six, start sends LSPK, LPER 1, or SWIT 1 after a
                    // prompt. For the six, it sends the SLX command with 1, prompting first for
                    // the shutdown lock switch.
                    if (deviceModel != 492 && deviceModel != 495 && deviceModel != 496 && deviceModel != 489
                            && deviceModel != 488 && deviceModel != 487) {
                        if (settingKey == R.string.lspk2 && deviceModel == 109) {
                            sendCommand("LSPK", "");
                        } else if (settingKey == R.string.low_power_mode) {
                            sendCommand("LPER", "1");
                        } else if (settingKey == R.string.shutdown_lock) {
                            // Uses the activity-wide dialogBuilder field instead of a local
                            // builder. It is only read right after being set.
                            dialogBuilder = new AlertDialog.Builder(Setting.this);
                            dialogBuilder.setTitle(settingKey).setMessage(Setting.this.getResources().getString(R.string.shutdown_lock_prompt))
                                    .setNegativeButton(Setting.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton(Setting.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            sendCommand("SWIT", "1");
                                        }
                                    });
                            dialogBuilder.create();
                            dialogBuilder.show();
                        }
                    } else {
                        if (settingKey == R.string.sound_notification_switch) {
                            sendCommand("SLXKSYKG", "1");
                        } else if (settingKey == R.string.low_power_mode_switch) {
                            sendCommand("SLXKDDMSKG", "1");
                        } else if (settingKey == R.string.qjzc_switch) {
                            sendCommand("SLXKQFKG", "1");
                        } else if (settingKey == R.string.device_shutdown_lock_switch) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
                            builder.setMessage(R.string.device_shutdown_lock_switch_tips)
                                    .setNegativeButton(Setting.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton(Setting.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            sendCommand("SLXKGJSKG", "1");
                                        }
                                    });
                            builder.create();
                            builder.show();
                        }
                    }
                }
            });
            holder.stopBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stop mirrors start with 0, or sends LSPKOFF, and never asks for
                    // confirmation.
                    if (deviceModel != 492 && deviceModel != 495 && deviceModel != 496 && deviceModel != 489
                            && deviceModel != 488 && deviceModel != 487) {
                        if (settingKey == R.string.lspk2 && deviceModel == 109) {
                            sendCommand("LSPKOFF", "");
                        } else if (settingKey == R.string.low_power_mode) {
                            sendCommand("LPER", "0");
                        } else if (settingKey == R.string.shutdown_lock) {
                            sendCommand("SWIT", "0");
                        }
                    } else {
                        if (settingKey == R.string.sound_notification_switch) {
                            sendCommand("SLXKSYKG", "0");
                        } else if (settingKey == R.string.low_power_mode_switch) {
                            sendCommand("SLXKDDMSKG", "0");
                        } else if (settingKey == R.string.qjzc_switch) {
                            sendCommand("SLXKQFKG", "0");
                        } else if (settingKey == R.string.device_shutdown_lock_switch) {
                            sendCommand("SLXKGJSKG", "0");
                        }
                    }
                }
            });

            // Button backgrounds follow the loaded state. A setting of 1 gives start one
            // background and stop the other. Any other value, including empty or not yet loaded,
            // gives the reverse. Key R.string.lspk2 on model 109 has no stored state, so both buttons
            // get the same background.
            if (deviceModel != 492 && deviceModel != 495 && deviceModel != 496 && deviceModel != 489
                    && deviceModel != 488 && deviceModel != 487) {
                if (settingKey == R.string.lspk2 && deviceModel == 109) {
                    holder.startBtn.setBackgroundResource(R.drawable.switch_on_bg);
                    holder.stopBtn.setBackgroundResource(R.drawable.switch_on_bg);
                }

                if (settingKey == R.string.low_power_mode) {
                    // TextUtils.isEmpty guards parseInt, so null, empty and any value but 1 draw
                    // the off state.
                    if (!TextUtils.isEmpty(lperSetting) && Integer.parseInt(lperSetting) == 1) {
                        holder.startBtn.setBackgroundResource(R.drawable.switch_on_bg);
                        holder.stopBtn.setBackgroundResource(R.drawable.switch_off_bg);
                    } else {
                        holder.startBtn.setBackgroundResource(R.drawable.switch_off_bg);
                        holder.stopBtn.setBackgroundResource(R.drawable.switch_on_bg);
                    }
                }

                if (settingKey == R.string.shutdown_lock) {
                    if (!TextUtils.isEmpty(switSetting) && Integer.parseInt(switSetting) == 1) {
                        holder.startBtn.setBackgroundResource(R.drawable.switch_on_bg);
                        holder.stopBtn.setBackgroundResource(R.drawable.switch_off_bg);
                    } else {
                        holder.startBtn.setBackgroundResource(R.drawable.switch_off_bg);
                        holder.stopBtn.setBackgroundResource(R.drawable.switch_on_bg);
                    }
                }
            } else if (settingKey == R.string.sound_notification_switch) {
                // The int fields start at 0, so before a load these switches draw as off.
                if (syKgSetting == 1) {
                    holder.startBtn.setBackgroundResource(R.drawable.switch_on_bg);
                    holder.stopBtn.setBackgroundResource(R.drawable.switch_off_bg);
                } else {
                    holder.startBtn.setBackgroundResource(R.drawable.switch_off_bg);
                    holder.stopBtn.setBackgroundResource(R.drawable.switch_on_bg);
                }
            } else if (settingKey == R.string.low_power_mode_switch) {
                if (ddmsKgSetting == 1) {
                    holder.startBtn.setBackgroundResource(R.drawable.switch_on_bg);
                    holder.stopBtn.setBackgroundResource(R.drawable.switch_off_bg);
                } else {
                    holder.startBtn.setBackgroundResource(R.drawable.switch_off_bg);
                    holder.stopBtn.setBackgroundResource(R.drawable.switch_on_bg);
                }
            } else if (settingKey == R.string.device_shutdown_lock_switch) {
                if (gjsSwitch == 1) {
                    holder.startBtn.setBackgroundResource(R.drawable.switch_on_bg);
                    holder.stopBtn.setBackgroundResource(R.drawable.switch_off_bg);
                } else {
                    holder.startBtn.setBackgroundResource(R.drawable.switch_off_bg);
                    holder.stopBtn.setBackgroundResource(R.drawable.switch_on_bg);
                }
            } else if (settingKey == R.string.qjzc_switch) {
                if (cutOffSwitch == 1) {
                    holder.startBtn.setBackgroundResource(R.drawable.switch_on_bg);
                    holder.stopBtn.setBackgroundResource(R.drawable.switch_off_bg);
                } else {
                    holder.startBtn.setBackgroundResource(R.drawable.switch_off_bg);
                    holder.stopBtn.setBackgroundResource(R.drawable.switch_on_bg);
                }
            }
            return convertView;
        }

    }

    /**
     * Lists the filtered SLXKDSXM records in the sleep schedule dialog, one line each, reading
     * recordList directly.
     */
    private class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return recordList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RecordViewHolder holder;

            if (convertView == null) {
                holder = new RecordViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_record, parent, false);
                holder.textView = (TextView) convertView.findViewById(R.id.record_text);
                convertView.setTag(holder);
            } else {
                holder = (RecordViewHolder) convertView.getTag();
            }
            // Each line is the response date, the on or off word from the first sendInfos part,
            // then the end time with the close word and the start time with the open word.
            // Example: sendInfos "1,22:00,06:00" adds the on word, then 06:00 with the close word,
            // then /22:00 with the open word.
            try {
                JSONObject record = recordList.get(position);
                String text = record.getString("responseDate");
                String[] info = null;
                if (record.getString("sendInfos") != "" && record.getString("sendInfos").length() > 0) {
                    info = record.getString("sendInfos").split(",");
                }

                if (info[0].equals("1")) {
                    text = text + "  " + Setting.this.getResources().getString(R.string.xiumianon);
                } else {
                    text = text + "  " + Setting.this.getResources().getString(R.string.xiumianoff);
                }
                String endTime = info[2];
                if (endTime != "" && endTime.length() > 0) {
                    text = text + "  " + info[2] + Setting.this.getResources().getString(R.string.close);
                }
                String startTime = info[1];
                if (startTime != "" && startTime.length() > 0) {
                    text = text + "/" + info[1] + Setting.this.getResources().getString(R.string.open);
                }
                holder.textView.setText(text);
            } catch (JSONException e) {
                // A JSON error while binding is rethrown unchecked instead of leaving a partial
                // row.
                throw new RuntimeException(e);
            }
            return convertView;
        }

        /**
         * Used only to inflate item_record rows.
         */
        private Context context;

        public RecordAdapter(Context myContext) {
            super();
            this.context = myContext;
        }

        class RecordViewHolder {
            TextView textView;
        }
    }


    /**
     * Builder for the shutdown lock prompt opened from SettingAdapter.
     */
    private AlertDialog.Builder dialogBuilder;

    /**
     * Id of the command being polled. It is set from the SendCommandByAPP reply and read by
     * queryHandler.
     */
    private int commandId;
    /**
     * Command list records for RecordAdapter, replaced on each requestCode 13 reply.
     */
    private List<JSONObject> recordList;
    /**
     * Number of 30-record pages reported by the last command list reply.
     */
    private int pageCount;
    /**
     * Number of GetResponse polls sent for the current command.
     */
    private int retryCount;
    /**
     * Timer for the current command. It is null when none has started or after its 50 000 ms task
     * has run.
     */
    Timer timeoutTimer;
    private RecordAdapter recordAdapter;
    /**
     * 24-hour hours:minutes format shared by every time field. It parses a field's text before the
     * picker opens and writes the picked time back.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * One calendar shared by every time picker. Each tap resets it from the tapped field before
     * the picker opens, so a value left by another field does not carry over.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Last SLXKSCJG interval in seconds. It is 0 until loaded, which the interval dialogs treat as
     * no value.
     */
    private int reportInterval;
    /**
     * Last SLXKQFKG value. A value of 1 draws the qjzc switch as on.
     */
    private int cutOffSwitch;
    /**
     * Option index stored under deviceSn, read when the option dialog opens.
     */
    int selectedIndex = 0;
    /**
     * Raw SLXKDSKGJ string for the timer switch dialog. It is null until loaded.
     */
    private String dsKgjSetting;
    /**
     * Raw SLXKDSXM string shaped flag,start,end, read by showTimePeriodDialog.
     */
    private String dsxmSetting;
    /**
     * Raw SLXKVOICE string. A value of "0" blocks the voice recording dialog.
     */
    private String voiceSetting;
    /**
     * Last SLXKDWMS value. Values 1, 7 and 8 pick spinner positions 0, 1 and 2 in the location
     * model dialog.
     */
    private int dwmsSetting;
    /**
     * Last SLXKSYKG and SLXKDDMSKG values. A value of 1 draws the matching switch as on.
     */
    private int syKgSetting, ddmsKgSetting;
    /**
     * Last non-empty SLXKDHB value, used to prefill the center number dialog for the six models.
     */
    private String dhbSetting;
    /**
     * Last SLXKGJSKG value. A value of 1 draws the device shutdown lock switch as on.
     */
    private int gjsSwitch;
    int pendingIndex = -1;


}
