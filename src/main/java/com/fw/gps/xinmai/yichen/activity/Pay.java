/*
 * Shows the SIM data packages for one device, fetched from the pay service, and starts a WeChat
 * payment for the package the user picks. onCreate resolves the device id, registers a
 * payment-result receiver and sends request 0. Its reply builds one radio button per package in
 * three tables and selects the first one. Selecting a package copies its price, code and type into
 * fields, which the pay button sends as request 1. The reply to request 1 becomes a WeChat PayReq,
 * and a later "com.yw.acsh.ats.pay" broadcast enables or disables the pay button.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.R;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import device.FlowUsage;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pay extends BaseActivity implements ServerRequest.ResponseListener {
    private TextView simText;
    private TextView infoText;
    private TextView descText;
    private Button payButton;

    /**
     * Price in yuan, taken from renewals_price. It is only sent as fen, rounded, so 19.9 becomes
     * "1990".
     */
    private double price;
    private String mealCode;
    private int mealType;

    /**
     * Parallel lists: packages.get(i) is the data for the button at packageButtons.get(i), and
     * each button's tag holds that i.
     */
    private List packages;
    private List packageButtons;
    private TableLayout renewalTable;
    private TableLayout comeonTable;
    private TableLayout addoptionalTable;

    private int deviceId;

    /**
     * Created in onCreate with the stored WeChat app id, and used both to check that WeChat is
     * installed and to send the PayReq.
     */
    IWXAPI wxApi = null;

    /**
     * A Result of 1 disables the pay button and swaps its background. Any other value, including a
     * missing extra (which defaults to 0), re-enables the button after it was disabled in
     * onResponse.
     */
    private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.yw.acsh.ats.pay")) {
                int result = intent.getIntExtra("Result", 0);
                if(result == 1) {
                    payButton.setEnabled(false);
                    payButton.setBackgroundResource(R.drawable.bg_btn_512);
                } else {
                    payButton.setEnabled(true);
                }
            }
        }
    };

    /**
     * The buttons sit in separate rows and tables rather than one RadioGroup, so exclusivity is
     * done here by unchecking every other button. Those uncheck calls re-enter this listener with
     * isChecked false, which does nothing.
     */
    private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                for(int i = 0; i < packageButtons.size(); i++)
                    if(packageButtons.get(i) != buttonView)
                        ((RadioButton) packageButtons.get(i)).setChecked(false);

                // The tag is the index given in addPackageButton. Because packages and buttons are
                // added together, it matches the position in packages.
                int id = (int) buttonView.getTag();
                // FlowUsage serves as a plain holder here: usedFlow is the price, remark the
                // package code, remainDays the package type and cycleEnd the description text.
                price = ((FlowUsage) packages.get(id)).getUsedFlow();
                mealCode = ((FlowUsage) packages.get(id)).getRemark();
                mealType = ((FlowUsage) packages.get(id)).getRemainDays();
                descText.setText(((FlowUsage) packages.get(id)).getCycleEnd());
            }
        }
    };

    private void loadSimMeals() {
        // Request id 0 routes the reply to the package-list branch of onResponse.
        ServerRequest req = new ServerRequest(this, SettingsStore.getInstance(this).getPayServiceUrl(), 0, true, "GetSIMMeal");
        HashMap<String, Object> param = new HashMap<>();
        param.put("LoginName", SettingsStore.getInstance(this).getUserName());
        param.put("Password", SettingsStore.getInstance(this).getUserPass());
        param.put("DeviceID", deviceId);
        req.setResponseListener(this);
        req.execute(param);
    }

    private void addPackageButton(JSONObject package_jsonobj, TableRow row) {
        try {
            TableRow.LayoutParams layouPrams = new TableRow.LayoutParams(dpToPx(this, 150), dpToPx(this, 50));
            layouPrams.setMargins(dpToPx(this, 10), 0, 0, 0);

            RadioButton radiobutton = new RadioButton(Pay.this);
            radiobutton.setLayoutParams(layouPrams);
            radiobutton.setBackgroundResource(R.drawable.bg_switch_256);
            radiobutton.setButtonDrawable(null);
            radiobutton.setGravity(Gravity.CENTER);
            radiobutton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            radiobutton.setTextColor(getResources().getColorStateList(R.color.selector_switch_text));

            // Every JSON read happens before either list is touched. A missing key therefore
            // throws before packages.add, so no button is added and the two lists stay the same
            // length.
            FlowUsage p = new FlowUsage();
            JSONObject info_jsonobj = package_jsonobj.getJSONObject("package_info");
            // The index is the list size before adding, so the third package parsed gets 2.
            p.setCycleDays(packages.size());
            p.setCycleStart(info_jsonobj.getString("name"));
            // The server's HTML line breaks are turned into newlines for the TextView.
            p.setCycleEnd(info_jsonobj.getString("remark").replace("</br>", "\n"));
            p.setRemark(package_jsonobj.getString("package_no"));
            p.setRemainDays(package_jsonobj.getInt("package_type"));
            p.setUsedFlow(package_jsonobj.getDouble("renewals_price"));

            packages.add(p);
            packageButtons.add(radiobutton);

            // The label is the name, a newline, then the price to two decimals plus the yuan
            // string, for example "Basic\n19.90" followed by that string.
            radiobutton.setText(p.getCycleStart()+"\n"+String.format("%.2f", p.getUsedFlow())+getResources().getString(R.string.yuan));
            radiobutton.setTag(p.getCycleDays());
            radiobutton.setOnCheckedChangeListener(checkListener);

            row.addView(radiobutton);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 150 dp at density
     * 1.5 gives 225.5, which becomes 225.
     */
    public static int dpToPx(Context context, float value) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (value * metrics.density + 0.5f);
    }

    /**
     * Any exception is swallowed, so calling this when nothing is registered has no effect.
     */
    private void unregisterPayReceiver() {
        try {
            unregisterReceiver(payResultReceiver);
        } catch (Exception ex) { }
    }

    /**
     * The two replies use different status keys: request 0 expects "code" equal to 10000, and
     * request 1 expects "Code" equal to 0. A JSONException at any point abandons the rest of the
     * handling.
     */
    @Override
    public void onResponse(String url, int requestId, String result) {
        try {
            JSONObject jsonobj = new JSONObject(result);

            if(requestId == 0) {
                if(jsonobj.getInt("code") == 10000) {
                    // The lists are reset so that package indices start again at 0.
                    packages.clear();
                    packageButtons.clear();
                    jsonobj = jsonobj.getJSONObject("data");
                    JSONArray renwable_jsonarr = jsonobj.getJSONArray("renewal");
                    JSONArray comeon_jsonarr = jsonobj.getJSONArray("comeon");
                    JSONArray addoptional_jsonarr = jsonobj.getJSONArray("addoptional");
                    // Two package buttons per table row
                    TableRow currentRow = null;
                    TableLayout.LayoutParams layouPrams;
                    // An even i starts a new row, so 5 packages give rows at i = 0, 2 and 4, with
                    // one button in the last row. Each loop starts at i = 0, so no table ever
                    // reuses the previous table's row.
                    for(int i = 0; i<renwable_jsonarr.length(); i++) {
                        if(i % 2 == 0) {
                            currentRow = new TableRow(this);
                            layouPrams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                            layouPrams.weight=1;
                            layouPrams.setMargins(0,dpToPx(this, 5),0,0);
                            currentRow.setLayoutParams(layouPrams);
                            renewalTable.addView(currentRow);
                        }
                        addPackageButton((JSONObject)renwable_jsonarr.get(i), currentRow);
                    }
                    for(int i = 0; i<comeon_jsonarr.length(); i++) {
                        if(i % 2 == 0) {
                            currentRow = new TableRow(this);
                            layouPrams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                            layouPrams.weight=1;
                            layouPrams.setMargins(0,dpToPx(this, 5),0,0);
                            currentRow.setLayoutParams(layouPrams);
                            comeonTable.addView(currentRow);
                        }
                        addPackageButton((JSONObject)comeon_jsonarr.get(i), currentRow);
                    }
                    for(int i = 0; i<addoptional_jsonarr.length(); i++) {
                        if(i % 2 == 0) {
                            currentRow = new TableRow(this);
                            layouPrams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                            layouPrams.weight=1;
                            layouPrams.setMargins(0,dpToPx(this, 5),0,0);
                            currentRow.setLayoutParams(layouPrams);
                            addoptionalTable.addView(currentRow);
                        }
                        addPackageButton((JSONObject)addoptional_jsonarr.get(i), currentRow);
                    }
                    // Checking the first button fires checkListener, which fills price, mealCode
                    // and mealType before the user taps pay. With no packages, those fields keep
                    // 0.0, null and 0.
                    if(packageButtons.size() > 0)
                        ((RadioButton) packageButtons.get(0)).setChecked(true);
                }
            } else if(requestId == 1) {
                if(jsonobj.getInt("Code") == 0) {
                    PayReq req = new PayReq();
                    req.appId = SettingsStore.wxAppId;
                    req.partnerId = jsonobj.getString("partnerid");
                    req.prepayId = jsonobj.getString("prepay_id");
                    req.nonceStr = jsonobj.getString("nonce_str");
                    req.timeStamp = jsonobj.getString("timestamp");
                    req.packageValue = jsonobj.getString("package");
                    req.sign = jsonobj.getString("sign");

                    // The pay button is only disabled, and the request only sent, when
                    // registration with WeChat succeeds.
                    if(wxApi.registerApp(SettingsStore.wxAppId)) {
                        payButton.setEnabled(false);
                        wxApi.sendReq(req);
                    }
                } else {
                    // A failed payment order shows the server's Message text.
                    Toast.makeText(this, jsonobj.getString("Message"), Toast.LENGTH_LONG).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pay);

        // -1 marks a missing extra, and in that case the stored selected device is used instead.
        deviceId = getIntent().getIntExtra("DeviceID", -1);

        if(deviceId == -1)
            deviceId = SettingsStore.getInstance(this).getSelectedDevice();

        wxApi = WXAPIFactory.createWXAPI(this, SettingsStore.wxAppId);
        packages = new LinkedList();
        packageButtons = new LinkedList();
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        payButton = findViewById(R.id.btn_recharge);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without WeChat installed, the click does nothing.
                if(wxApi.isWXAppInstalled()) {
                    // Request id 1 routes the reply to the PayReq branch of onResponse.
                    ServerRequest req = new ServerRequest(Pay.this, SettingsStore.getInstance(Pay.this).getPayServiceUrl(), 1, true, "WxPay");
                    HashMap<String, Object> param = new HashMap<>();
                    param.put("LoginName", SettingsStore.getInstance(Pay.this).getUserName());
                    param.put("Password", SettingsStore.getInstance(Pay.this).getUserPass());
                    param.put("LoginType", SettingsStore.getInstance(Pay.this).getLoginType());
                    param.put("ObjType", "1");
                    param.put("DeviceID", deviceId);
                    // The price is converted to fen and sent as a string.
                    param.put("TotalFee", String.valueOf(Math.round(price * 100)));
                    param.put("MealCode", mealCode);
                    param.put("MealType", mealType);
                    req.setResponseListener(Pay.this);
                    req.execute(param);
                }
            }
        });

        IntentFilter iFilter = new IntentFilter();
        // This action must match the one compared in payResultReceiver.onReceive.
        iFilter.addAction("com.yw.acsh.ats.pay");
        // The API 26+ branch registers with RECEIVER_EXPORTED, so broadcasts sent from outside
        // this app can also reach the receiver.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(payResultReceiver, iFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(payResultReceiver, iFilter);
        }

        simText = findViewById(R.id.text_sim);
        // The SIM text comes only from the launching intent and is never changed afterwards.
        simText.setText(getIntent().getStringExtra("SIM"));

        infoText = findViewById(R.id.text_pay_info);
        descText = findViewById(R.id.text_pay_desc);

        renewalTable = findViewById(R.id.table_renewal);
        comeonTable = findViewById(R.id.table_comeon);
        addoptionalTable = findViewById(R.id.table_addoptional);

        // This call comes last because its reply adds rows to the three tables looked up just
        // above.
        loadSimMeals();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration done in onCreate.
        unregisterPayReceiver();
    }
}
