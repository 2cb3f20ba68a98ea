/*
 * Keeps the chat entries in voiceList, which is filled by three requests that onResponse tells
 * apart by their request codes. loadVoiceList fetches a page and prepends it. The poll runnable
 * calls refreshVoices every 5 seconds between onResume and onPause to append entries newer than
 * currentVoiceId, and a sent clip triggers an immediate refresh. onTouch drives the recorder from
 * the talk button, and sendVoice reads the finished clip, encodes it as Base64 and posts it.
 * onPause stops polling, playback and any recording in progress, discarding that clip.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.fw.audio.MListView;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.util.VoiceListAdapter;
import com.fw.gps.util.VoiceRecorder;
import com.fw.gps.util.model.VoiceItem;
import com.fw.gps.xinmai.yichen.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voice and picture chat with the selected device (models 487 and 488). The list comes from
 * GetVoiceList and grows with GetVoiceNew every 5 seconds while the screen is shown; pulling it
 * down loads the next, older page. Holding the talk button records a clip, releasing sends it
 * with SendVoice; releasing above the button drops it.
 */
public class VoiceComm extends BaseActivity implements ServerRequest.ResponseListener, View.OnTouchListener {

    /**
     * Request codes echoed back to onResponse to pick the parsing branch. They must stay distinct.
     */
    private final int requestVoiceList = 0;
    private final int requestVoiceNew = 1;
    private final int requestSendVoice = 2;

    private int deviceId;
    /**
     * Shared with the adapter. Entries are added in place, so notifyDataSetChanged is enough to
     * show them.
     */
    private List voiceList = new ArrayList();
    private VoiceListAdapter adapter;
    private MListView listView;
    private Button talkButton;
    private VoiceRecorder recorder;
    /**
     * True only between an accepted press and its release or cancel. A move or up without it is
     * ignored.
     */
    private boolean talking = false;
    /**
     * Press time in milliseconds, used for both the length check and the rounded seconds sent.
     */
    private long talkStart;
    // -1: no list reply yet; 0: the list was empty, so it is loaded again; else the newest id.
    private int currentVoiceId = -1;
    private int pageNo = 1;
    /**
     * Set while a pull-down load is out. That reply keeps the list position instead of jumping to
     * the bottom, and it closes the pull-down indicator.
     */
    private boolean refreshing = false;

    private Handler pollHandler = new Handler();
    /**
     * The runnable reposts itself, so it runs until removeCallbacks in onPause. onResume posts it
     * with no delay, so a refresh happens as soon as the screen shows.
     */
    private Runnable poll = new Runnable() {
        public void run() {
            refreshVoices();
            pollHandler.postDelayed(this, 5000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_voice_comm);

        deviceId = SettingsStore.getInstance(this).getSelectedDevice();
        recorder = new VoiceRecorder();

        findViewById(R.id.back_imageview).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        talkButton = (Button) findViewById(R.id.record_button);
        talkButton.setOnTouchListener(this);

        listView = (MListView) findViewById(R.id.voice_listView);
        adapter = new VoiceListAdapter(this, voiceList);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new MListView.OnRefreshListener() {
            public void onRefresh() {
                // Higher page numbers hold older entries, which the list branch of onResponse
                // prepends above the current ones.
                pageNo++;
                refreshing = true;
                loadVoiceList();
            }
        });

        // Asked up front so the first press can record. onTouch checks again because the user may
        // have refused.
        if (!micGranted()) {
            requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 0);
        }
        // The first list reply sets currentVoiceId, which the poll waits for before sending
        // anything.
        loadVoiceList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        pollHandler.post(poll);
    }

    @Override
    protected void onPause() {
        pollHandler.removeCallbacks(poll);
        adapter.stopPlaying();
        // A clip still being held when the screen leaves is deleted, never sent.
        if (talking) {
            talking = false;
            recorder.stopRecording();
            recorder.deleteRecordFile();
            talkButton.setText(R.string.hold_and_spreak);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adapter.release();
        super.onDestroy();
    }

    private boolean micGranted() {
        return checkPermission(Manifest.permission.RECORD_AUDIO, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private void loadVoiceList() {
        ServerRequest serverRequest = new ServerRequest(this, requestVoiceList, null, "GetVoiceList");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("DeviceID", deviceId);
        map.put("PageNo", pageNo);
        map.put("PageCount", 30);
        serverRequest.setResponseListener(this);
        serverRequest.execute(map);
    }

    /**
     * Called by the poll and after a successful send. Once an id is known, it asks only for
     * entries after that id instead of reloading a page.
     */
    private void refreshVoices() {
        if (currentVoiceId == -1) { return; }
        if (currentVoiceId == 0) {
            loadVoiceList();
            return;
        }
        ServerRequest serverRequest = new ServerRequest(this, requestVoiceNew, false, "GetVoiceNew");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("DeviceID", deviceId);
        map.put("VoiceId", currentVoiceId);
        serverRequest.setResponseListener(this);
        serverRequest.execute(map);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Without the mic permission, a press only asks again and leaves talking false, so
                // the move and up that follow do nothing.
                if (!micGranted()) {
                    requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 0);
                    break;
                }
                recorder.prepareRecorder();
                recorder.startRecording();
                talking = true;
                talkStart = System.currentTimeMillis();
                talkButton.setText(R.string.slide_cancel);
                break;
            case MotionEvent.ACTION_MOVE:
                if (talking) {
                    // A y below 0 is above the button's top edge. Releasing there cancels the
                    // clip, and this label warns of that.
                    talkButton.setText(event.getY() < 0 ? R.string.release_canceled : R.string.slide_cancel);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!talking) { break; }
                talking = false;
                recorder.stopRecording();
                talkButton.setText(R.string.hold_and_spreak);
                long millis = System.currentTimeMillis() - talkStart;
                // A cancel, or a release above the button, drops the clip. A release on or below
                // the button goes on to the length check.
                if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getY() < 0) {
                    recorder.deleteRecordFile();
                } else if (millis < 1000) {
                    recorder.deleteRecordFile();
                    Toast.makeText(this, R.string.record_too_short, Toast.LENGTH_SHORT).show();
                } else {
                    // Rounded to the nearest second: 1,499 ms sends 1, and 1,500 ms sends 2.
                    sendVoice((int) ((millis + 500) / 1000));
                }
                break;
        }
        // Consuming every event keeps the move and up of the gesture coming to this button.
        return true;
    }

    private void sendVoice(int seconds) {
        try {
            // Reads back the recorder's file by its name from the app's TestRecord folder and
            // loads the whole file into one array before encoding.
            File file = new File(getFilesDir(), "TestRecord/" + recorder.getFileNameWithExt());
            byte[] data = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            in.readFully(data);
            in.close();

            ServerRequest serverRequest = new ServerRequest(this, requestSendVoice, true, "SendVoice");
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("DeviceID", deviceId);
            // NO_WRAP keeps the Base64 text on a single line, with no line breaks inside the
            // parameter.
            map.put("Voice", Base64.encodeToString(data, Base64.NO_WRAP));
            map.put("Length", seconds);
            serverRequest.setResponseListener(this);
            serverRequest.execute(map);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private VoiceItem toVoiceItem(JSONObject data) throws JSONException {
        VoiceItem voiceItem = new VoiceItem();
        voiceItem.setId(data.getString("VoiceId"));
        voiceItem.setPath(data.getString("Path"));
        voiceItem.setCreateTime(data.getString("CreateTime"));
        // Source "1" marks an entry from the device; Flag other than "1" marks a picture.
        voiceItem.setOutgoing(!data.getString("Source").equals("1"));
        // A missing Flag defaults to "1", so such an entry is treated as voice.
        voiceItem.setFlag(data.optString("Flag", "1"));
        if (!voiceItem.isOwn()) {
            // Entries not marked as own get the selected device's name as their sender.
            voiceItem.setName(SettingsStore.getInstance(this).getSelectedDeviceName());
        }
        return voiceItem;
    }

    @Override
    public void onResponse(String method, int requestCode, String response) {
        try {
            switch (requestCode) {
                case requestVoiceList: {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("state") == 0) {
                        JSONArray arr = json.getJSONArray("arr");
                        // The page comes newest first: each entry goes to the top, and the first
                        // entry of the first page is the newest id.
                        for (int i = 0; i < arr.length(); i++) {
                            VoiceItem voiceItem = toVoiceItem(arr.getJSONObject(i));
                            // Once the list holds any entry this no longer fires, so a later,
                            // older page never moves the newest id.
                            if (voiceList.size() == 0) {
                                currentVoiceId = Integer.parseInt(voiceItem.getId());
                            }
                            voiceList.add(0, voiceItem);
                        }
                        adapter.notifyDataSetChanged();
                        if (!refreshing) {
                            // Jumps to the newest entry at the bottom, except after a pull-down,
                            // where the older rows were added above.
                            listView.setSelection(listView.getCount() - 1);
                        }
                    } else if (currentVoiceId == -1) {
                        currentVoiceId = 0;
                    }
                    if (refreshing) {
                        listView.onRefreshComplete();
                        refreshing = false;
                    }
                    break;
                }
                case requestVoiceNew: {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("state") == 0) {
                        JSONArray arr = json.getJSONArray("arr");
                        for (int i = 0; i < arr.length(); i++) {
                            VoiceItem voiceItem = toVoiceItem(arr.getJSONObject(i));
                            // Each entry overwrites the id, so the last entry in the array becomes
                            // the cursor for the next poll. Entries are appended, so the array is
                            // taken as oldest first.
                            currentVoiceId = Integer.parseInt(voiceItem.getId());
                            voiceList.add(voiceItem);
                        }
                        adapter.notifyDataSetChanged();
                        listView.setSelection(listView.getCount() - 1);
                    }
                    break;
                }
                case requestSendVoice: {
                    // SendVoice answers with a bare "1" on success, not JSON. The refresh lets the
                    // sent clip appear without waiting for the next poll.
                    if ("1".equals(response)) {
                        refreshVoices();
                    } else {
                        Toast.makeText(this, R.string.voice_send_failed, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
