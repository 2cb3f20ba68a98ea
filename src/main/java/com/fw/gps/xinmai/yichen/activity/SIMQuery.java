/*
 * Shows the SIM card data plan of one device and leads on to paying for it. Each onResume posts a
 * "GetSIMInfoNew" request to the SIM pay service, and onResponse handles the JSON reply by its
 * code. Code 10000 fills a SimCardInfo, picks the operator logo, fills the labels and animates the
 * flow ring with the remaining flow. Code 50000 opens Web at the returned url and closes this
 * screen, and any other code shows the server message and hides the content. The pay button opens
 * Pay only while simInfo holds a parsed card.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.R;
import com.fw.gps.xinmai.yichen.view.CircleBar;

import device.SimCardInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SIMQuery extends BaseActivity implements View.OnClickListener,
        ServerRequest.ResponseListener {
    /**
     * Action code handed to ServerRequest; it is the only request kind this screen sends.
     */
    private final int ACTION_QUERY = 0;
    /**
     * Passed to ServerRequest as its progress flag; requestSimInfo clears it after the first call,
     * so only the first request of this activity passes true.
     */
    private boolean showProgress = true;
    /**
     * Ring view bound in onCreate; its maximum is the total flow and its progress is the remaining
     * flow.
     */
    private CircleBar flowCircle;
    /**
     * Set on a code 10000 reply and cleared on codes other than 10000 and 50000; onClick opens Pay
     * only while it is non-null.
     */
    SimCardInfo simInfo;

    /**
     * Sends the stored login and password with deviceId, the device whose card Pay is later given.
     */
    private void requestSimInfo() {
        ServerRequest request = new ServerRequest(this,
                SettingsStore.getInstance(this).getSimPayServiceUrl(), ACTION_QUERY,
                showProgress, "GetSIMInfoNew");

        // Keys and values are the request parameters; DeviceID is the resolved id from onCreate.
        HashMap params = new HashMap<>();
        params.put("loginName", SettingsStore.getInstance(this).getUserName());
        params.put("password", SettingsStore.getInstance(this).getUserPass());
        params.put("DeviceID", deviceId);
        // The listener is set before execute so the reply is delivered to onResponse.
        request.setResponseListener(this);
        request.execute(params);
        showProgress = false;
    }

    /**
     * Replies with a state other than 0 are ignored, leaving the views as they were.
     */
    @Override
    public void onResponse(String action, int state,
            String responseString) {
        try {
            // The body is parsed before the state is checked, so a non-JSON body lands in the
            // JSONException handler whatever the state.
            JSONObject object = new JSONObject(responseString);
            if (state == 0) {

                int code = object.getInt("code");
                if (code == 10000) {
                    JSONObject data = object.getJSONObject("data");

                    // simInfo is assigned before the fields are read, so a missing required key
                    // throws with simInfo set but only partly filled, and no view is updated.
                    simInfo = new SimCardInfo();
                    simInfo.cNo = data.getString("cNo");
                    simInfo.iccid = data.getString("iccid");
                    simInfo.imsi = data.getString("imsi");
                    simInfo.imei = data.getString("imei");
                    simInfo.soDate = data.getString("soDate");
                    simInfo.cState = data.getString("cState");
                    simInfo.lCycle = data.getString("lCycle");
                    simInfo.mState = data.getString("mState");
                    simInfo.rFlow = data.getDouble("rFlow");
                    simInfo.oType = data.getString("oType");
                    simInfo.tFlow = data.getDouble("tFlow");
                    simInfo.sPName = data.getString("sPName");
                    // sPeriod, ePeriod and silEDate are optional; when absent the field keeps its
                    // SimCardInfo default, which the cycle block tests with TextUtils.isEmpty.
                    if (data.has("sPeriod"))
                        simInfo.sPeriod = data.getString("sPeriod");
                    if (data.has("ePeriod"))
                        simInfo.ePeriod = data.getString("ePeriod");
                    if (data.has("silEDate"))
                        simInfo.silEDate = data.getString("silEDate");
                    simInfo.rDate = data.getString("rDate");
                    simInfo.suspend = data.getString("suspend");
                    simInfo.uFlow = data.getDouble("uFlow");
                    simInfo.fPeriod = data.getString("fPeriod");
                    simInfo.bOState = data.getString("bOState");
                    simInfo.sPDate = data.getString("sPDate");
                    simInfo.oRDate = data.getString("oRDate");
                    simInfo.ntReason = data.getString("ntReason");
                    simInfo.cNetNoRN = data.getString("cNetNoRN");
                    simInfo.authState = data.getString("authState");
                    simInfo.pASms = data.getInt("pASms");
                    simInfo.pUSms = data.getInt("pUSms");
                    simInfo.sPCode = data.getString("sPCode");
                    simInfo.pULbs = data.getString("pULbs");
                    simInfo.bNo = data.getString("bNo");
                    simInfo.tEDate = data.getString("tEDate");
                    simInfo.pALbs = data.getString("pALbs");
                    simInfo.authType = data.getString("authType");
                    // oType is compared with three string resources; no match leaves the logo and
                    // card type label as they were.
                    if (simInfo.oType.equals(getString(R.string.sim_oType_bigTel))) {
                        ((ImageView) findViewById(R.id.logo)).setImageResource(R.drawable.img_sim_cmc);
                        ((TextView) findViewById(R.id.cardType)).setText(R.string.sim_oType_bigTel_name);
                    } else if (simInfo.oType.equals(getString(R.string.sim_oType_uni))) {
                        ((ImageView) findViewById(R.id.logo)).setImageResource(R.drawable.img_sim_unicom);
                        ((TextView) findViewById(R.id.cardType)).setText(R.string.sim_oType_uni_name);
                    } else if (simInfo.oType.equals(getString(R.string.sim_oType_smCmc))) {
                        ((ImageView) findViewById(R.id.logo)).setImageResource(R.drawable.img_sim_tel);
                        ((TextView) findViewById(R.id.cardType)).setText(R.string.sim_oType_smCmc_name);
                    }
                    ((TextView) findViewById(R.id.lastPeriod))
                            .setText(simInfo.cNo);
                    ((TextView) findViewById(R.id.lCycle))
                            .setText(simInfo.cState);
                    ((TextView) findViewById(R.id.cState))
                            .setText(simInfo.bOState);
                    ((TextView) findViewById(R.id.planStart))
                            .setText(simInfo.sPName);
                    ((TextView) findViewById(R.id.totalFlow)).setText((int) simInfo.tFlow + "MB");
                    ((TextView) findViewById(R.id.currentFlow)).setText(String.format("%.2f", simInfo.uFlow) + "MB");
                    // The maximum is set before animating so progress is measured against the
                    // total. Example: tFlow 1024 and uFlow 300.5 animate to 723.5 of 1024 over
                    // 1500 ms, while the labels show "1024MB" (int cast truncates) and "300.50MB".
                    flowCircle.setMax(simInfo.tFlow);
                    // animate the remaining flow over 1.5 seconds
                    flowCircle.animateProgress(simInfo.tFlow- simInfo.uFlow,1500);
                    ((TextView) findViewById(R.id.nextCycleDate)).setText(simInfo.lCycle);
                    // Both period ends give a "start\t~end" range; otherwise silEDate alone is
                    // shown under the duringDate label; with neither the row is hidden.
                    if (!TextUtils.isEmpty(simInfo.sPeriod) && !TextUtils.isEmpty(simInfo.ePeriod)) {
                        ((TextView) findViewById(R.id.cycleStart)).setText(simInfo.sPeriod + "\t~" + simInfo.ePeriod);
                        ((TextView) findViewById(R.id.startEndLabel)).setText(R.string.str_cycle_starttime);
                        findViewById(R.id.layoutCycle).setVisibility(View.VISIBLE);
                    } else if (!TextUtils.isEmpty(simInfo.silEDate)) {
                        ((TextView) findViewById(R.id.cycleStart)).setText(simInfo.silEDate);
                        ((TextView) findViewById(R.id.startEndLabel)).setText(R.string.duringDate);
                        findViewById(R.id.layoutCycle).setVisibility(View.VISIBLE);
                    } else
                        findViewById(R.id.layoutCycle).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.cycleEnd)).setText(simInfo.rDate);
                    ((TextView) findViewById(R.id.totalPrice)).setText(String.valueOf(simInfo.pASms - simInfo.pUSms));
                    ((TextView) findViewById(R.id.arrears)).setText(simInfo.oRDate);
                    ((TextView) findViewById(R.id.simCardNumber)).setText(simInfo.authState);
                    ((TextView) findViewById(R.id.flowEndTime)).setText(simInfo.imsi);
                    ((TextView) findViewById(R.id.cardTypeCode)).setText(simInfo.iccid);

                    ((TextView) findViewById(R.id.chargePrompt)).setVisibility(View.GONE);
                    // Content and pay button become visible only after a code 10000 reply has been
                    // fully shown.
                    findViewById(R.id.content_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.pay).setVisibility(View.VISIBLE);
                } else if (code == 50000) {
                    // the card has to be recharged through the returned web page
                    Intent intent = new Intent();
                    intent.setClass(this, Web.class);
                    // The url comes from the top-level object, not from "data".
                    intent.putExtra("url", object.getString("url"));
                    intent.putExtra("title", getResources().getString(R.string.str_pay_SIM));
                    startActivity(intent);
                    // Closing here means leaving Web does not come back to this query screen.
                    finish();
                } else {
                    // Clearing simInfo makes the pay click do nothing even if the button were
                    // still reachable.
                    simInfo = null;
                    ((TextView) findViewById(R.id.chargePrompt)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.chargePrompt)).setText(object.getString("msg"));
                    findViewById(R.id.content_view).setVisibility(View.GONE);
                    findViewById(R.id.pay).setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            // Errors are only printed; the screen keeps whatever it showed before.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Device id queried and handed to Pay. It comes from the "DeviceID" extra, or from the
     * selected device when that extra is absent.
     */
    int deviceId;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.pay:
                // Guards against a tap before a successful reply; Pay gets the device id and the
                // card number cNo as "SIM".
                if (simInfo != null) {
                    Intent intent = new Intent(this, com.fw.gps.xinmai.yichen.activity.Pay.class);
                    intent.putExtra("DeviceID", deviceId);
                    intent.putExtra("SIM", simInfo.cNo);
                    startActivity(intent);
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sim_info);
        // -1 marks an absent extra, in which case the selected device from SettingsStore is used.
        deviceId = getIntent().getIntExtra("DeviceID", -1);
        if (deviceId == -1)
            deviceId = SettingsStore.getInstance(this).getSelectedDevice();
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.pay).setOnClickListener(this);
        // Bound here, before onResume first sends the request that uses it.
        flowCircle = (CircleBar) findViewById(R.id.flowCircle);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key press closes the activity and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests on every resume, so returning from Pay or from the background reloads the card
        // data.
        requestSimInfo();
    }
}
