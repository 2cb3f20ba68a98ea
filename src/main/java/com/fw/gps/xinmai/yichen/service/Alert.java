/*
 * Runs as a foreground service that polls a server for new device warnings and posts each one as a
 * notification. A repeating AlarmManager alarm broadcasts a package-scoped action, and the
 * registered receiver passes it to a Handler, which sends a GetNewWarn request carrying the id of
 * the last warning seen. onResponse either builds a notification on a channel chosen from the
 * sound and vibration settings and the warning text, or, on state 3001, logs in again so a new key
 * is stored. onCreate sets up the alarm manager, the broadcast PendingIntent and the receiver,
 * which the start calls and onDestroy then use.
 */
package com.fw.gps.xinmai.yichen.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.fw.gps.util.Application;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.xinmai.yichen.R;
import com.fw.gps.xinmai.yichen.activity.DeviceMessage;
import com.fw.gps.xinmai.yichen.activity.Main;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import compat.ChannelFactory;
import compat.ChannelInit;

/**
 * Polls for warnings while started and raises one notification per warning. It also answers its
 * own requests as their ResponseListener, telling warning replies from login replies by request
 * type.
 */
@TargetApi(26)
public class Alert extends Service implements ServerRequest.ResponseListener {
    /**
     * This is never assigned, so it stays 0. onResponse tells warning replies from login
     * replies (100) by this value, so the two must stay different.
     */
    static private int warnRequestType;
    /**
     * Request type that onResponse uses to route replies to the login branch.
     */
    static private int loginRequestType = 100;
    /**
     * Id of the newest warning received in this service instance. It starts at 0 and is sent as
     * LastID on each poll. It is updated from state 0 replies and from any other state whose reply
     * carries an id.
     */
    private int lastWarnId;
    /**
     * Text of the newest warning. It is matched against fixed phrases to pick the sound channel.
     */
    private String warnText;
    /**
     * Set in onCreate and used in onStartCommand to register channels. onResponse and onDestroy
     * look up their own manager instead.
     */
    private NotificationManager notificationManager;
    /**
     * Rebuilt for each warning notification. It is kept in a field only between steps of
     * onResponse.
     */
    private Notification.Builder notificationBuilder = null;
    AlarmManager alarmManager;
    PendingIntent alarmIntent;
    /**
     * Fired by the repeating alarm's broadcast. It only queues a message, so the request is
     * started from the Handler rather than inside onReceive.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshHandler.sendEmptyMessage(0);
        }
    };
    /**
     * Incremented before each warning notification. It serves as both the notification id and the
     * PendingIntent request code, so warnings do not replace one another and their intents do not
     * merge under FLAG_UPDATE_CURRENT.
     */
    private int notificationId;
    /**
     * Base channel ids. The others extend soundChannelName with "_alarmN" and "_Vibration".
     * onResponse rebuilds the same strings, so any rename must stay in step on both sides.
     */
    private String defaultChannelName = "Notification";
    private String soundChannelName = "Notification_Sound";
    private String vibrationChannelName = "Notification_Vibration";
    private String soundVibrationChannelName = "Notification_Sound_Vibration";

    /**
     * Created with the no-argument constructor when the service object is built, so it binds to
     * the thread that constructs the service.
     */
    private Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // When alarm alerts are turned off, the tick is dropped and no request is sent,
                // but the alarm keeps firing.
                if (!SettingsStore.getInstance(Alert.this).isAlarmAlert()) return;
                ServerRequest request = new ServerRequest(Alert.this, warnRequestType, false, "GetNewWarn");
                HashMap<String, Object> params = new HashMap<String, Object>();
                // Login type 0 polls by user id. Any other type polls by the selected device.
                if (SettingsStore.getInstance(Alert.this).getLoginType() == 0) {
                    params.put("ID", SettingsStore.getInstance(Alert.this).getUserId());
                } else {
                    params.put("ID", SettingsStore.getInstance(Alert.this).getSelectedDevice());
                }
                params.put("TypeID", SettingsStore.getInstance(Alert.this).getLoginType());
                // Sends the last seen warning id so the reply can be compared against it. It is 0
                // until the first reply in this service instance.
                params.put("LastID", lastWarnId);
                params.put("TimeZones", SettingsStore.getInstance(Alert.this).getTimeZone());
                // The two-letter language code of the current locale, for example "en".
                params.put("Language", getResources().getConfiguration().locale.getLanguage());
                request.setResponseListener(Alert.this);
                request.execute(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends a login with the stored name and password (a device login's for login type other than
     * 0). Its reply is handled under loginRequestType, where a new key2018 is stored.
     */
    private void login() {
        // Sum of the raw zone offset and the daylight-saving offset of the default calendar, in
        // milliseconds.
        int zoneMs = Calendar.getInstance().get(Calendar.DST_OFFSET) + Calendar.getInstance().get(Calendar.ZONE_OFFSET);
        // zoneHour holds minutes, not hours. For UTC+8: 28,800,000 ms / 60,000 = 480, which gives
        // "8:00". For UTC+5:30: 330 gives "5:30", and for UTC-3:30 -210 gives "-3:30".
        int zoneHour = zoneMs / (60 * 1000);
        String zoneValue = "" + (zoneHour / 60) + ":" + String.format("%02d", Math.abs(zoneHour - (zoneHour / 60) * 60));
        ServerRequest request = new ServerRequest(this, loginRequestType, false, "LoginByAndroidALL");
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Name and password come from the same source: user credentials for login type 0, device
        // credentials otherwise.
        params.put("Name", SettingsStore.getInstance(this).getLoginType() == 0 ? SettingsStore.getInstance(this).getUserName() : SettingsStore.getInstance(this).getDeviceLogin());
        params.put("Pass", SettingsStore.getInstance(this).getLoginType() == 0 ? SettingsStore.getInstance(this).getUserPass() : SettingsStore.getInstance(this).getDevicePass());
        params.put("GMT", zoneValue);
        params.put("LoginAPP", SettingsStore.appTag);
        params.put("LoginType", 1);
        params.put("AppID", "");
        params.put("ChannelType", "");
        request.setResponseListener(this);
        request.execute(params);
    }

    @Override
    public void onResponse(String method, int requestType, String data) {
        JSONObject responseJs;
        try {
            responseJs = new JSONObject(data);
            // warnRequestType is 0 and loginRequestType is 100, so a reply with any other type
            // falls through both branches and is ignored.
            if (requestType == warnRequestType) {//warn
                int state = responseJs.getInt("state");
                // State 0 means a new warning was found. Its id is stored first, so the next poll
                // moves past it even if building the notification fails later.
                if (state == 0) {
                    lastWarnId = responseJs.getInt("id");
                    warnText = responseJs.getString("warnTxt");
                    Intent intent = new Intent();
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationBuilder = new Notification.Builder(this);
                    notificationBuilder.setSmallIcon(R.drawable.logo)
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true);
                    // From Android 8 on, sound and vibration come from the channel, so the channel
                    // id is assembled from settings. Example: with sound and vibration on, and
                    // text containing the first phrase, the id becomes "Notification" + "_Sound" +
                    // "_alarm1" + "_Vibration", which is the id of soundVibrationChannel1.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String channelId = defaultChannelName;
                        if (SettingsStore.getInstance(this).isAlertSound()) {
                            // The first of the five fixed phrases found in the warning text picks
                            // the tone suffix. Text with none of them stays on the plain
                            // "Notification_Sound" channel.
                            channelId += "_Sound";
                            if (warnText.indexOf("低电报警") >= 0) {
                                channelId += "_alarm1";
                            } else if (warnText.indexOf("出电子栅栏") >= 0) {
                                channelId += "_alarm2";
                            } else if (warnText.indexOf("进电子栅栏") >= 0) {
                                channelId += "_alarm3";
                            } else if (warnText.indexOf("求救报警") >= 0) {
                                channelId += "_alarm4";
                            } else if (warnText.indexOf("犬吠报警") >= 0) {
                                channelId += "_alarm5";
                            }
                        }
                        // With vibration on and sound off, the id becomes
                        // "Notification_Vibration". With both off, it stays "Notification", the
                        // silent channel.
                        if (SettingsStore.getInstance(this).isAlertVibration()) {
                            channelId += "_Vibration";
                        }
                        notificationBuilder.setChannelId(channelId);
                    }
                    String name = "";
                    // For a user login, tapping opens Main and the title is prefixed with the
                    // device's name. The name is found by matching deviceID against the cached
                    // device list. It stays empty if no record matches, and records that fail to
                    // parse are skipped.
                    if (SettingsStore.getInstance(this).getLoginType() == 0) {
                        intent.setClass(this, Main.class);

                        for (int i = 0; i < Application.getDeviceList().length(); i++) {
                            try {
                                JSONObject record = Application.getDeviceList().getJSONObject(i);
                                if (responseJs.getInt("deviceID") == record.getInt("id")) {
                                    name = record.getString("name");
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // For a device login, tapping opens DeviceMessage and the title has no
                        // name prefix.
                        intent.setClass(this, DeviceMessage.class);
                    }
                    notificationId++;
                    // NEW_TASK is needed because a Service has no task of its own to start an
                    // activity into.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    PendingIntent pendingNotifyIntent = PendingIntent.getActivity(this, notificationId, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder.setContentIntent(pendingNotifyIntent);
                    // Name and text are joined with no separator, for example "Car1" + the warning
                    // text.
                    notificationBuilder.setContentTitle(name + responseJs.getString("warnTxt"));
                    notificationBuilder.setContentText(responseJs.getString("warnTime"));
                    notificationBuilder.setFullScreenIntent(pendingNotifyIntent, false);
                    Notification notification = notificationBuilder.getNotification();
                    // Before Android 8 there are no channels, so sound and vibration are added as
                    // notification defaults from the same settings.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        if (SettingsStore.getInstance(this).isAlertVibration()) {
                            notification.defaults |= Notification.DEFAULT_VIBRATE;
                        }
                        if (SettingsStore.getInstance(this).isAlertSound()) {
                            notification.defaults |= Notification.DEFAULT_SOUND;
                        }
                    }
                    notificationManager.notify(notificationId, notification);
                } else if (state == 3001) {//key2018
                    if (SettingsStore.getInstance(this).getApiKey() != null && SettingsStore.getInstance(this).getApiKey().length() > 0) {
                        login();
                    }
                } else {
                    // Other states still record the latest warning, ignoring missing fields
                    try {
                        lastWarnId = responseJs.getInt("id");
                        warnText = responseJs.getString("warnTxt");
                    } catch (JSONException e) {
                    }
                }
            } else {
                if (requestType == loginRequestType) {
                    // A successful login stores key2018 from userInfo or deviceInfo, depending on
                    // the login type. Both arrive as a JSON string nested inside the reply, so
                    // they are parsed a second time. A missing key stores an empty string, which
                    // stops later 3001 replies from starting another login.
                    if (responseJs.getInt("state") == 0) {
                        if (SettingsStore.getInstance(this).getLoginType() == 0) {
                            try {
                                JSONObject userInfo = new JSONObject(responseJs.getString("userInfo"));
                                if (userInfo.has("key2018")) {
                                    SettingsStore.getInstance(this).setApiKey(userInfo.getString("key2018"));
                                } else {
                                    SettingsStore.getInstance(this).setApiKey("");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                JSONObject deviceInfo = new JSONObject(responseJs.getString("deviceInfo"));
                                if (deviceInfo.has("key2018")) {
                                    SettingsStore.getInstance(this).setApiKey(deviceInfo.getString("key2018"));
                                } else {
                                    SettingsStore.getInstance(this).setApiKey("");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Any non-zero login state ends the whole app process, not only this
                        // service.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        // The same action string names both the alarm's broadcast and the receiver's filter, which
        // is how alarm ticks reach refreshReceiver. The intent has no component or package, so it
        // is delivered by action match alone.
        String REFRESH_ACTION = this.getPackageName() + ".MService";
        intent.setAction(REFRESH_ACTION);
        // Request code 0 with FLAG_UPDATE_CURRENT gives one PendingIntent per service. Each
        // setRepeating call with it replaces the earlier alarm, and onDestroy cancels it with the
        // same object.
        alarmIntent = PendingIntent.getBroadcast(Alert.this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction(REFRESH_ACTION);
        // Newer Android versions expect an export flag when a receiver is registered at runtime.
        // EXPORTED lets the system-sent alarm broadcast through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(refreshReceiver, refreshFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(refreshReceiver, refreshFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Removes every notification this app posted, warnings and the foreground one alike.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        alarmManager.cancel(alarmIntent);
        // Pairs with the register in onCreate. Unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Uses the same PendingIntent as onStartCommand, so this 10 s schedule replaces any
        // earlier one. The default Service.onStartCommand calls onStart, so it runs after the 20 s
        // alarm set below and takes its place.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 10 * 1000, alarmIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Channels are recreated on every start. Android ignores later sound and vibration changes
        // for an existing channel id, so each channel keeps the settings it had when first
        // created.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            ChannelInit.init();
            // The plain channel has no sound and no vibration.
            NotificationChannel defaultChannel = ChannelFactory.create(defaultChannelName, defaultChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            defaultChannel.enableLights(false);
            defaultChannel.setShowBadge(false);
            defaultChannel.enableVibration(false);
            defaultChannel.setSound(null, null);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(defaultChannel);

            ChannelInit.init();
            // setSound is not called, so this channel keeps the system default notification sound.
            NotificationChannel soundChannel = ChannelFactory.create(soundChannelName, soundChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            soundChannel.enableLights(false);
            soundChannel.setShowBadge(false);
            soundChannel.enableVibration(false);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(soundChannel);

            ChannelInit.init();
            // Vibrates but has its sound cleared.
            NotificationChannel vibrationChannel = ChannelFactory.create(vibrationChannelName, vibrationChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            vibrationChannel.enableLights(false);
            vibrationChannel.setShowBadge(false);
            vibrationChannel.enableVibration(true);
            vibrationChannel.setSound(null, null);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(vibrationChannel);

            ChannelInit.init();
            // Keeps the default sound and also vibrates.
            NotificationChannel soundVibrationChannel = ChannelFactory.create(soundVibrationChannelName, soundVibrationChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            soundVibrationChannel.enableLights(false);
            soundVibrationChannel.setShowBadge(false);
            soundVibrationChannel.enableVibration(true);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(soundVibrationChannel);

            // Each of the five tones gets a sound-only channel and a sound-plus-vibration channel.
            // Their ids follow the suffix scheme used in onResponse.
            ChannelInit.init();
            NotificationChannel soundChannel1 = ChannelFactory.create(soundChannelName + "_alarm1", soundChannelName + "_alarm1", NotificationManager.IMPORTANCE_DEFAULT);
            soundChannel1.enableLights(false);
            soundChannel1.setShowBadge(false);
            soundChannel1.enableVibration(false);
            // Sound is the bundled raw resource, addressed by package name and resource id.
            soundChannel1.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.warsign1), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(soundChannel1);

            NotificationChannel soundVibrationChannel1 = ChannelFactory.create(soundChannelName + "_alarm1" + "_Vibration", soundChannelName + "_alarm1" + "_Vibration", NotificationManager.IMPORTANCE_DEFAULT);
            soundVibrationChannel1.enableLights(false);
            soundVibrationChannel1.setShowBadge(false);
            soundVibrationChannel1.enableVibration(true);
            soundVibrationChannel1.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.warsign1), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(soundVibrationChannel1);

            ChannelInit.init();
            NotificationChannel soundChannel2 = ChannelFactory.create(soundChannelName + "_alarm2", soundChannelName + "_alarm2", NotificationManager.IMPORTANCE_DEFAULT);
            soundChannel2.enableLights(false);
            soundChannel2.setShowBadge(false);
            soundChannel2.enableVibration(false);
            soundChannel2.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.warsign2), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(soundChannel2);

            NotificationChannel soundVibrationChannel2 = ChannelFactory.create(soundChannelName + "_alarm2" + "_Vibration", soundChannelName + "_alarm2" + "_Vibration", NotificationManager.IMPORTANCE_DEFAULT);
            soundVibrationChannel2.enableLights(false);
            soundVibrationChannel2.setShowBadge(false);
            soundVibrationChannel2.enableVibration(true);
            soundVibrationChannel2.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.warsign2), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(soundVibrationChannel2);

            ChannelInit.init();
            NotificationChannel soundChannel3 = ChannelFactory.create(soundChannelName + "_alarm3", soundChannelName + "_alarm3", NotificationManager.IMPORTANCE_DEFAULT);
            soundChannel3.enableLights(false);
            soundChannel3.setShowBadge(false);
            soundChannel3.enableVibration(false);
            soundChannel3.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.warsign3), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(soundChannel3);

            NotificationChannel soundVibrationChannel3 = ChannelFactory.create(soundChannelName + "_alarm3" + "_Vibration", soundChannelName + "_alarm3" + "_Vibration", NotificationManager.IMPORTANCE_DEFAULT);
            soundVibrationChannel3.enableLights(false);
            soundVibrationChannel3.setShowBadge(false);
            soundVibrationChannel3.enableVibration(true);
            soundVibrationChannel3.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.warsign3), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(soundVibrationChannel3);

            ChannelInit.init();
            NotificationChannel soundChannel4 = ChannelFactory.create(soundChannelName + "_alarm4", soundChannelName + "_alarm4", NotificationManager.IMPORTANCE_DEFAULT);
            soundChannel4.enableLights(false);
            soundChannel4.setShowBadge(false);
            soundChannel4.enableVibration(false);
            soundChannel4.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.warsign4), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(soundChannel4);

            NotificationChannel soundVibrationChannel4 = ChannelFactory.create(soundChannelName + "_alarm4" + "_Vibration", soundChannelName + "_alarm4" + "_Vibration", NotificationManager.IMPORTANCE_DEFAULT);
            soundVibrationChannel4.enableLights(false);
            soundVibrationChannel4.setShowBadge(false);
            soundVibrationChannel4.enableVibration(true);
            soundVibrationChannel4.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.warsign4), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(soundVibrationChannel4);

            ChannelInit.init();
            NotificationChannel soundChannel5 = ChannelFactory.create(soundChannelName + "_alarm5", soundChannelName + "_alarm5", NotificationManager.IMPORTANCE_DEFAULT);
            soundChannel5.enableLights(false);
            soundChannel5.setShowBadge(false);
            soundChannel5.enableVibration(false);
            soundChannel5.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.warsign5), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(soundChannel5);

            NotificationChannel soundVibrationChannel5 = ChannelFactory.create(soundChannelName + "_alarm5" + "_Vibration", soundChannelName + "_alarm5" + "_Vibration", NotificationManager.IMPORTANCE_DEFAULT);
            soundVibrationChannel5.enableLights(false);
            soundVibrationChannel5.setShowBadge(false);
            soundVibrationChannel5.enableVibration(true);
            soundVibrationChannel5.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.warsign5), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(soundVibrationChannel5);

        }
        Intent notificationIntent = new Intent(this, Main.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this).setChannelId(defaultChannelName).setAutoCancel(true).setContentIntent(pendingIntent).setWhen(System.currentTimeMillis()).build();
        } else {
            notification = new Notification.Builder(this).setAutoCancel(true).setContentIntent(pendingIntent).setWhen(System.currentTimeMillis()).build();
        }
        // Only applies before Android 8. From then on, the default channel, which does not
        // vibrate, decides.
        notification.defaults = Notification.DEFAULT_VIBRATE;

        // Android 14 requires the foreground service type, and it must match one declared for this
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The service must enter the foreground soon after being started this way. Id 1 marks
            // its ongoing notification.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(1, notification);
        }
        if (alarmManager != null)
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 20 * 1000, alarmIntent);
        // The default implementation calls onStart and returns a sticky start mode, so the system
        // may restart the service after it is killed.
        return super.onStartCommand(intent, flags, startId);
    }

}
