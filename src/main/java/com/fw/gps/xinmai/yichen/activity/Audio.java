/*
 * Shows a device's voice messages, pages older lists in from the server, and sends a record
 * command to the device, then waits for the device's answer behind a loading dialog. A thread
 * started in onResume posts to pollHandler every 5 seconds; each tick lowers the record cooldown
 * and, unless the model is 489, asks for voices according to currentVoiceId. Most server replies
 * come back through onResponse, keyed by the request code each ServerRequest was built with. The
 * record flow runs sendCommand, then GetResponse requests spaced 5 seconds apart alongside a
 * 5-second Timer. resultHandler and dismissLoadingHandler close the dialog on the main thread, and
 * loadingDialog being null marks the command as settled.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.audio.MListView;
import com.fw.gps.util.Application;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.util.VoiceListAdapter;
import com.fw.gps.util.model.VoiceItem;
import com.fw.gps.xinmai.yichen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself both as the ServerRequest listener, so replies are dispatched by the request
 * codes below, and as the click listener for the back, delete and record views.
 */
public class Audio extends BaseActivity implements ServerRequest.ResponseListener, View.OnClickListener {
    
    /**
     * Request codes echoed back to onResponse to pick its branch, so they must stay distinct. Code
     * 0 is also used by loadDeviceSetInfo, but that request has its own listener, so its reply
     * never reaches the requestVoiceList case.
     */
    private final int requestVoiceList = 0;
    private final int requestVoiceNew = 2;
    private final int requestSendCommand = 5;
    private final int requestResponse = 4;
    private final int requestDeleteVoice = 6;
    private final int requestDeleteAll = 7;
    
    /**
     * Taken from the DeviceID intent extra in onCreate, or the stored selected device when the
     * extra is absent and reads as -1.
     */
    private int deviceId;
    
    private Handler pollHandler;
    private Handler resultHandler;
    private Handler showLoadingHandler;
    private Handler dismissLoadingHandler;
    private Handler requestResponseHandler;
    
    private List voiceList = new ArrayList();
    private VoiceListAdapter adapter;
    private Button recordButton;
    /**
     * -1 means no list reply yet, so polling does nothing; 0 means the first load came back empty
     * or timed out, so polling reloads the list; any other value is the id of the bottom row, sent
     * to GetVoiceNew.
     */
    private int currentVoiceId = -1;
    private Thread pollThread = null;
    private MListView listView;
    /**
     * Page sent to GetVoiceList, 30 rows per page; each pull-to-refresh raises it before loading,
     * and the new page's rows are inserted above those already shown.
     */
    private int pageNo = 1;
    /**
     * True while a pull-to-refresh load is pending; the list reply then ends the refresh instead
     * of scrolling to the bottom.
     */
    private boolean refreshing = false;
    
    /**
     * Model of the selected device as read in onCreate, or 0 when the device list has no match. It
     * decides list loading, polling, the button label and which record command is sent.
     */
    private int deviceModel = 0;
    
    // number of 5-second poll ticks before another record command is allowed
    private int cooldownLimit = 6;
    /**
     * Set to cooldownLimit on each accepted record tap and lowered by every poll tick, so with the
     * limit of 6 another record is allowed after about 30 seconds. Ticks stop while paused, so the
     * cooldown stops counting too.
     */
    private int cooldownCounter = 0;
    
    /**
     * Armed for each accepted command; cancelled by whichever branch settles the command first,
     * and set to null by its own task after it fires.
     */
    Timer timeoutTimer;
    
    /**
     * GetResponse retries made for the current command; reset to 0 when a new command id arrives.
     */
    private int retryCount;
    private Dialog loadingDialog;
    
    /**
     * Id parsed from the SendCommandByAPP reply and sent as CommandID in every GetResponse
     * request.
     */
    private int commandId;
    /**
     * Row removed from voiceList when a requestDeleteVoice reply arrives; set to -1 afterwards.
     */
    private int selectedIndex;
    /**
     * Values of SLXKVOICEKG and SLXKVOICE from the last GetDeviceSetInfo reply with state 0; each
     * keeps its old value when the reply lacks that key.
     */
    private String voiceSwitch, voiceSetting;
    
    /**
     * Creating the handlers here binds them to the thread that builds the activity, the main
     * thread, so their code may touch views, toasts and dialogs even when posted from the poll or
     * timer threads.
     */
    public Audio() {
        pollHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                    
                    // Runs before the model check so the record cooldown still counts down for
                    // model 489, which never polls.
                    cooldownCounter--;
                    
                    if (deviceModel == 489) { return; }
                    
                    // With currentVoiceId still -1 this sends nothing, so polling cannot overlap
                    // the first list load.
                    refreshVoices();
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        
        resultHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                    dismissLoadingHandler.sendEmptyMessage(0);
                    // what 1 means the device answered; 0 comes from the timeout task or from the
                    // retries running out.
                    if (msg.what == 1) {
                        Toast.makeText(Audio.this, R.string.device_wake_success, Toast.LENGTH_LONG).show();
                        
                        // Cancelling stops a pending timeout so it cannot report a second result
                        // for the same command.
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                            timeoutTimer.purge();
                        }
                    } else {
                        Toast.makeText(Audio.this, R.string.device_wake_failed, Toast.LENGTH_LONG).show();
                        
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
        
        showLoadingHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                    
                    // A fresh dialog with the command_sending text is built for each command and
                    // kept so the dismiss and timeout paths can find it.
                    loadingDialog = createLoadingDialog(Audio.this, getResources().getString(R.string.command_sending));
                    loadingDialog.show();
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        
        dismissLoadingHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                    
                    // This reference is set to null only here. The timeout task and the
                    // GetResponse reply read null as "already dismissed".
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        
        requestResponseHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                    // Queries the state of commandId; the reply returns to onResponse under
                    // requestResponse, which may post here again after 5 seconds to retry.
                    ServerRequest serverRequest = new ServerRequest(Audio.this, requestResponse, false, "GetResponse");
                    Map < String, Object > params = new HashMap < String, Object >();

                    params.put("CommandID", commandId);
                    params.put("TimeZones", SettingsStore.getInstance(Audio.this).getTimeZone());

                    serverRequest.setResponseListener(Audio.this);
                    serverRequest.execute(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }
    
    /**
     * Asks GetVoiceList for page pageNo of this device, 30 rows per page; the requestVoiceList
     * case turns the reply into rows.
     */
    private void loadVoiceList() {
        ServerRequest serverRequest = new ServerRequest(this, requestVoiceList, null, "GetVoiceList");
        Map < String, Object > map = new HashMap < String, Object >();

        map.put("DeviceID", deviceId);
        map.put("PageNo", pageNo);
        map.put("PageCount", 30);

        serverRequest.setResponseListener(this);
        serverRequest.execute(map);
    }
    
    /**
     * Called on each poll tick. currentVoiceId picks the request: -1 sends nothing, 0 reloads the
     * list, and any other id goes to GetVoiceNew, whose rows the requestVoiceNew case appends.
     */
    private void refreshVoices() {
        if (currentVoiceId == -1) { return; }
        
        if (currentVoiceId == 0) {
            loadVoiceList();
            return;
        }
        
        ServerRequest serverRequest = new ServerRequest(this, requestVoiceNew, false, "GetVoiceNew");
        Map < String, Object > map = new HashMap < String, Object >();

        map.put("DeviceID", deviceId);
        map.put("VoiceId", currentVoiceId);

        serverRequest.setResponseListener(this);
        serverRequest.execute(map);
    }
    
    /**
     * Posts a device command with type and description as CommandType and Paramter, an empty SN
     * and Model 0. The reply is a plain string handled in the requestSendCommand case.
     */
    private void sendCommand(String type, String description) {
        ServerRequest serverRequest = new ServerRequest(this, requestSendCommand, true, "SendCommandByAPP");
        Map < String, Object > map = new HashMap < String, Object >();

        map.put("SN", "");
        map.put("DeviceID", deviceId);
        map.put("CommandType", type);
        map.put("Model", 0);
        map.put("Paramter", description);

        serverRequest.setResponseListener(this);
        serverRequest.execute(map);
    }
    
    /**
     * Builds, but does not show, a dialog from view_loading_dialog with a rotating image and the
     * given text. Because it is not cancelable, back does not close it; only the response and
     * timeout paths do.
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.view_loading_dialog, null);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.loading_layout);
        ImageView loadingImage = (ImageView) v.findViewById(R.id.loading_imageview);
        TextView tipTextView = (TextView) v.findViewById(R.id.loading_textView);
        
        Animation rotation = AnimationUtils.loadAnimation(context, R.anim.rotate_animation);
        loadingImage.startAnimation(rotation);
        
        tipTextView.setText(msg);
        
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
        loadingDialog.setCancelable(false);
        // Only the loading_layout child becomes the content, stretched to fill the dialog window.
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        
        return loadingDialog;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_audio);
        
        // Login type 0 finds the model in the cached device list by matching the selected device
        // id; other login types read the stored model directly. With no match deviceModel stays 0.
        if (SettingsStore.getInstance(this).getLoginType() == 0) {
            for (int i = 0; i < Application.getDeviceList().length(); i++) {
                try {
                    JSONObject json = Application.getDeviceList().getJSONObject(i);
                    if (SettingsStore.getInstance(this).getSelectedDevice() == json.getInt("id")) {
                        deviceModel = json.getInt("model");
                        break;
                    }
                } catch (JSONException e) {
                    // A malformed entry is logged, and the search goes on with the next one.
                    e.printStackTrace();
                }
            }
        } else {
            deviceModel = SettingsStore.getInstance(this).getSelectedDeviceModel();
        }
        
        findViewById(R.id.back_imageview).setOnClickListener(this);
        findViewById(R.id.delete_imageview).setOnClickListener(this);
        recordButton = (Button) findViewById(R.id.record_button);
        recordButton.setOnClickListener(this);
        
        deviceId = getIntent().getIntExtra("DeviceID", -1);
        if (deviceId == -1) { deviceId = SettingsStore.getInstance(this).getSelectedDevice(); }
        
        // Model 489 shows no list, so its currentVoiceId stays -1.
        if (deviceModel != 489) {
            loadVoiceList();
        }
        
        listView = (MListView) findViewById(R.id.voice_listView);
        adapter = new VoiceListAdapter(this, voiceList);
        listView.setAdapter(adapter);
        // The list is still empty here; each list reply repeats this scroll once rows arrive.
        listView.setSelection(listView.getCount() - 1);
        listView.setOnRefreshListener(new MListView.OnRefreshListener() {
            public void onRefresh() {
                pageNo++;
                if (deviceModel != 489) {
                    loadVoiceList();
                } else {
                    // Model 489 loads no list, so no reply would end this refresh.
                    listView.onRefreshComplete();
                    return;
                }
                // Marks the pending load as a refresh, so its reply calls onRefreshComplete rather
                // than scrolling to the last row.
                refreshing = true;
            }
        });
        
        // For this model group the device settings are fetched at start and the button gets the
        // button_seek_smart_aspect label; model 489 gets button_seek_pop_aspect and a disabled
        // button, so it cannot send a record command.
        if (deviceModel == 492 || deviceModel == 495 || deviceModel == 496 || deviceModel == 488 || deviceModel == 487) {
            loadDeviceSetInfo();
            recordButton.setText(getResources().getString(R.string.button_seek_smart_aspect));
        } else if (deviceModel == 489) {
            recordButton.setText(getResources().getString(R.string.button_seek_pop_aspect));
            recordButton.setEnabled(false);
        }
    }
    
    @Override
    protected void onDestroy() {
        adapter.release();
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        // Interrupting wakes the poll thread from its sleep, and the catch outside the loop ends
        // it, so no ticks run while paused. Playback is stopped too.
        if (pollThread != null) { pollThread.interrupt(); }
        adapter.stopPlaying();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        // A new poll thread is started on every resume, paired with the interrupt in onPause. The
        // first tick is posted at once, then one every 5 seconds.
        pollThread = new Thread(new Runnable() {
            public void run() {
                try {
                    //noinspection InfiniteLoopStatement
                    while (true) {
                        pollHandler.sendEmptyMessage(0);
                        Thread.sleep(5000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        pollThread.start();
        super.onResume();
    }
    
    /**
     * Asks for confirmation before DelDeviceAllVoice; the requestDeleteAll case clears the list
     * only when the server replies "1".
     */
    private void showDeleteAllDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.button_delete_all)
            .setMessage(R.string.delete_all_dialog)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            })
            .create();
        // The positive button sends the request and closes the dialog without waiting for the
        // reply.
        dialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ServerRequest serverRequest = new ServerRequest(Audio.this, requestDeleteAll, true, "DelDeviceAllVoice");
                Map < String, Object > map = new HashMap < String, Object >();
    
                map.put("DeviceID", deviceId);
    
                serverRequest.setResponseListener(Audio.this);
                serverRequest.execute(map);
    
                dialog.dismiss();
            }
        });
        dialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    
    /**
     * Fetches the stored selected device's settings with a listener of its own, so the reply
     * bypasses onResponse and only sets voiceSwitch and voiceSetting when state is 0. Called at
     * start for the model group and again after such a device answers a command.
     */
    private void loadDeviceSetInfo() {
        ServerRequest serverRequest = new ServerRequest(this, 0, (String) getResources().getText(R.string.loading), "GetDeviceSetInfo");
        Map < String, Object > map = new HashMap < String, Object >();
        
        map.put("DeviceID", SettingsStore.getInstance(this).getSelectedDevice());
        
        serverRequest.setResponseListener(new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(String method, int requestCode, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    int status = json.getInt("state");
    
                    if (status == 0) {
                        if (json.has("SLXKVOICEKG")) {
                            voiceSwitch = json.getString("SLXKVOICEKG");
                        }
    
                        if (json.has("SLXKVOICE")) {
                            voiceSetting = json.getString("SLXKVOICE");
                        }
                    }
                } catch (Exception e) {
                    // Any parse error, including a missing state, is logged and both fields keep
                    // their values.
                    e.printStackTrace();
                }
            }
        });
        serverRequest.execute(map);
    }
    
    @Override
    public void onResponse(String method, int requestCode, String response) {
        try {
            switch (requestCode) {
                case requestVoiceList: {
                    JSONObject json = new JSONObject(response);
                    
                    int status = json.getInt("state");
                    
                    // State 0 carries rows in arr; 2002 shows command_absolute_timeout and ends
                    // any refresh; other states change nothing.
                    if (status == 0) {
                        JSONArray arr = json.getJSONArray("arr");
                        
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject data = arr.getJSONObject(i);
                            VoiceItem voiceItem = new VoiceItem();
                            
                            voiceItem.setId(data.getString("VoiceId"));
                            // The first row added to an empty list stays at the bottom, since
                            // later rows go in at index 0, so its id becomes the id that polling
                            // continues from.
                            if (voiceList.size() == 0) {
                                currentVoiceId = Integer.parseInt(voiceItem.getId());
                            }
                            voiceItem.setPath(data.getString("Path"));
                            voiceItem.setCreateTime(data.getString("CreateTime"));
                            voiceItem.setLength(data.getString("Length"));
                            
                            // Source "1" marks an incoming voice; any other Source value is
                            // treated as outgoing.
                            if (data.getString("Source").equals("1")) {
                                voiceItem.setOutgoing(false);
                            } else {
                                voiceItem.setOutgoing(true);
                            }
    
                            if (voiceList.size() == 0) {
                                currentVoiceId = Integer.parseInt(voiceItem.getId());
                            }
    
                            // Inserting at index 0 reverses the array on screen: arr [A, B, C]
                            // shows C, B, A from top to bottom, and each later page lands above
                            // the rows already there.
                            voiceList.add(0, voiceItem);
                        }
                        // An empty first page leaves no id, so the poll retries the full list.
                        if (currentVoiceId == -1) { currentVoiceId = 0; }
                        
                        adapter.notifyDataSetChanged();
                        
                        // A refresh load only ends the refresh; a normal load scrolls to the last
                        // row.
                        if (refreshing) {
                            listView.onRefreshComplete();
                            refreshing = false;
                        } else {
                            listView.setSelection(listView.getCount() - 1);
                        }
                    } else if (status == 2002) {
                        Toast.makeText(this, R.string.command_absolute_timeout, Toast.LENGTH_LONG).show();
                        if (refreshing) {
                            listView.onRefreshComplete();
                            refreshing = false;
                        }
                        // A timed-out first load also moves the state from -1 to 0, so polling
                        // starts reloading the list.
                        if (currentVoiceId == -1) { currentVoiceId = 0; }
                    }
                    break;
                }
                case requestVoiceNew: {
                    JSONObject json = new JSONObject(response);
                    
                    int status = json.getInt("state");
                    
                    if (status == 0) {
                        JSONArray arr = json.getJSONArray("arr");
                        
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject data = arr.getJSONObject(i);
                            VoiceItem voiceItem = new VoiceItem();
                            
                            voiceItem.setId(data.getString("VoiceId"));
                            voiceItem.setPath(data.getString("Path"));
                            voiceItem.setCreateTime(data.getString("CreateTime"));
                            
                            if (data.getString("Source").equals("1")) {
                                voiceItem.setOutgoing(false);
                            } else {
                                voiceItem.setOutgoing(true);
                            }
                            
                            // Length is not read from GetVoiceNew rows; every new row gets "60".
                            voiceItem.setLength("60");
                            // Rows are appended in array order, so the last row's id drives the
                            // next poll; e.g. rows 12 then 13 leave currentVoiceId at 13.
                            currentVoiceId = Integer.parseInt(voiceItem.getId());
                            
                            voiceList.add(voiceItem);
                        }
                        
                        adapter.notifyDataSetChanged();
                        listView.setSelection(listView.getCount() - 1);
                    }
                    break;
                }
                case requestSendCommand: {
                    
                    // "-1" to "-5" are error replies and an empty one a failed request. Any other
                    // reply is parsed as the command id to poll.
                    if (response.equals("-1")) {
                        Toast.makeText(this, R.string.reset_send_failed_busy, Toast.LENGTH_LONG).show();
                    } else if (response.equals("-2")) {
                        Toast.makeText(this, R.string.reset_send_failed_pending, Toast.LENGTH_LONG).show();
                    } else if (response.equals("-3")) {
                        Toast.makeText(this, R.string.failed_device_not_turn_on, Toast.LENGTH_LONG).show();
                    } else if (response.equals("-4")) {
                        Toast.makeText(this, R.string.failed_device_not_online, Toast.LENGTH_LONG).show();
                    } else if (response.equals("-5")) {
                        Toast.makeText(this, R.string.failed_mobile_not_online, Toast.LENGTH_LONG).show();
                    } else if (response.isEmpty()) {
                        // An empty reply is a request that failed; there is no command id to poll.
                        Toast.makeText(this, R.string.command_failed, Toast.LENGTH_LONG).show();
                    } else {
                        // The dialog is requested before the timer is armed and before the first
                        // GetResponse is posted.
                        showLoadingHandler.sendEmptyMessage(0);
                        
                        // A previous command's timer is stopped so that only this command's
                        // timeout can fire.
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                            timeoutTimer.purge();
                        }
                        
                        timeoutTimer = new Timer();
                        timeoutTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // TimerTask runs on the Timer's own thread, so the failure toast
                                // and the dismissal are left to resultHandler on the main thread.
                                // The timeout and resultHandler race to close the dialog. A null
                                // loadingDialog tells this task that a response already dismissed
                                // it, so no second failure toast is shown.
                                if (loadingDialog != null) {
                                    resultHandler.sendEmptyMessage(0);
                                }
                                timeoutTimer.cancel();
                                timeoutTimer.purge();
                                timeoutTimer = null;
                            }
                        }, 5000);
                        
                        retryCount = 0;
                        // The numeric reply is kept as commandId, and the first GetResponse is
                        // posted straight away with the retry count at 0.
                        commandId = Integer.parseInt(response);
                        requestResponseHandler.sendEmptyMessage(0);
                    }
                    break;
                }
                case requestResponse: {
                    // Once the dialog is closed the command is settled, so a later reply is dropped.
                    if (loadingDialog == null) { break; }
                    JSONObject json = new JSONObject(response);
                    
                    int status = json.getInt("state");
                    
                    if (status == 0) {
                        // isResponse 0 means the device has not answered yet.
                        if (json.getInt("isResponse") == 0) {
                            // The first GetResponse is sent straight from requestSendCommand, so a
                            // silent device gets 4 requests in total, 5 seconds apart, unless the
                            // timeout settles the command first.
                            if (retryCount < 3) {
                                retryCount++;
                                requestResponseHandler.sendEmptyMessageDelayed(0, 5000);
                            } else {
                                // Counts: the first reply raises retryCount to 1, the second to 2,
                                // the third to 3, and the fourth unanswered reply reports failure,
                                // which closes the dialog.
                                resultHandler.sendEmptyMessage(0);
                            }
                        } else {
                            resultHandler.sendEmptyMessage(1);
                            // After an answer, settings are fetched again for these models,
                            // including 489, so voiceSwitch and voiceSetting follow the device.
                            if (deviceModel == 492 || deviceModel == 495 || deviceModel == 496 || deviceModel == 489 || deviceModel == 488 || deviceModel == 487) {
                                loadDeviceSetInfo();
                            }
                        }
                        
                    } else if (status == 2002) {
                        // State 2002 settles the command at once: the timeout is stopped so it
                        // cannot report a later failure, and the dialog closes.
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                            timeoutTimer.purge();
                        }
                        dismissLoadingHandler.sendEmptyMessage(0);
                        
                        Toast.makeText(this, R.string.command_absolute_timeout, Toast.LENGTH_LONG).show();
                    } else {
                        // Any other state settles the command as failed in the same way.
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                            timeoutTimer.purge();
                        }
                        dismissLoadingHandler.sendEmptyMessage(0);
                        Toast.makeText(this, R.string.command_failed, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case requestDeleteVoice: {
                    // selectedIndex must point at a row still in voiceList; the reply body is not
                    // checked.
                    voiceList.remove(selectedIndex);
                    selectedIndex = -1;
                    adapter.notifyDataSetChanged();
                    
                    break;
                }
                case requestDeleteAll: {
                    // Only the exact reply "1" counts as success; the list is then cleared locally
                    // without a reload.
                    if (response.equals("1")) {
                        Toast.makeText(this, R.string.delete_all_success, Toast.LENGTH_LONG).show();
                        voiceList.clear();
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.delete_all_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        
        switch (id) {
            case R.id.back_imageview: {
                finish();
                
                break;
            }
            case R.id.delete_imageview: {
                showDeleteAllDialog();
                break;
            }
            case R.id.record_button: {
                // A tap during the cooldown only shows voice_cooldown; an accepted tap restarts
                // it.
                if (cooldownCounter <= 0) {
                    // Model 182 sends REC with no parameter, the model group sends SLXKVOICE with
                    // 30, and every other model asks for a length first.
                    if (deviceModel == 182) {
                        sendCommand("REC", "");
                    }
                    else if (deviceModel == 492 || deviceModel == 495 || deviceModel == 496 || deviceModel == 489 || deviceModel == 488 || deviceModel == 487) {
                        sendCommand("SLXKVOICE", "30");
                    } else {
                        LinearLayout layout = new LinearLayout(Audio.this);
                        layout.setOrientation(LinearLayout.VERTICAL);
						layout.setPadding(50,20,50,0);

                        String[] choice;
                        String unit = getString(R.string.second);
                        // Spinner position 0 maps to "15" and any other position to "30", matching
                        // these labels; the unit text is shown but only the number is sent.
                        choice = new String[]{"15" + unit, "30" + unit};
				
                        ArrayAdapter<String> choiceAdapter = new ArrayAdapter<String>(Audio.this, R.layout.simple_dropdown_item_singlechoice, choice);

                        final Spinner spinner = new Spinner(Audio.this);
                        spinner.setAdapter(choiceAdapter);
                        layout.addView(spinner);
                        AlertDialog.Builder dialog = new AlertDialog.Builder(Audio.this);

                        dialog.setTitle(R.string.command_input_record_time_length).setView(layout).setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();

                                    }
                                })
                                .setPositiveButton(getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which)  {

                                                String time;
                                                if (spinner.getSelectedItemPosition() == 0) {
                                                    time = "15";
                                                    
                                                } else {
                                                    time = "30";
                                                }
											
                                                sendCommand("SREC", time);
                                            }

                                        });

                        dialog.create();
                        dialog.show();
                    }

                    // The cooldown starts as soon as the tap is accepted, even if the length
                    // dialog is then cancelled or the command fails.
                    cooldownCounter = cooldownLimit;
                } else {
                    Toast.makeText(this, R.string.voice_cooldown, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
