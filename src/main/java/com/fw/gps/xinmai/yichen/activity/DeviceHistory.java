/*
 * Lets the user choose a time window and fetches the selected device's track for it. The Today and
 * Yesterday buttons compute their own window on each tap, while Query uses startTime and endTime,
 * which the pickers change in place. Every path goes through loadHistory: it checks the window,
 * sends GetDevicesHistory and, on a state-0 reply, stores the raw JSON in a static field before it
 * starts the viewer.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.map.BaseMapFragment;

/**
 * Picks a period for the selected device (today, yesterday, or a start and an end), asks the
 * server for its track and hands the reply to DeviceHistoryView through SettingsStore.historyReply.
 */
public class DeviceHistory extends BaseActivity implements ServerRequest.ResponseListener {
	/**
	 * One format serves both the labels and the request, so the server gets exactly the text the
	 * user sees.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	private Calendar startTime, endTime;
	private TextView startText, endText;
	private CheckBox drawDotBox;

	private void loadHistory(Calendar start, Calendar end) {
		// The start must be strictly earlier than the end; equal times, such as 08:00 for both,
		// are rejected too.
		if (!start.before(end)) {
			Toast.makeText(this, R.string.waring_start_time_is_after_end, 3000).show();
			return;
		}
		// Request code 0 with the loading dialog; this screen sends only one kind of request, so
		// onResponse does not look at the code.
		ServerRequest request = new ServerRequest(this, 0, true, "GetDevicesHistory");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", SettingsStore.getInstance(this).getSelectedDevice());
		params.put("StartTime", format.format(start.getTime()));
		params.put("EndTime", format.format(end.getTime()));
		params.put("TimeZones", SettingsStore.getInstance(this).getTimeZone());
		params.put("MapType", BaseMapFragment.getMapTypeName());
		request.setResponseListener(this);
		request.execute(params);
	}

	@Override
	public void onResponse(String method, int requestCode, String result) {
		try {
			int state = new JSONObject(result).getInt("state");
			if (state == 0) {
				// Stored before startActivity, so the viewer finds the reply when it starts.
				SettingsStore.historyReply = result;
				Intent intent = new Intent(this, DeviceHistoryView.class);
				// Read when the reply arrives, so the box's state at that moment is what counts.
				intent.putExtra("isDrawDot", drawDotBox.isChecked());
				startActivity(intent);
			} else if (state == 2002) {
				Toast.makeText(this, R.string.device_point_not_found, 3000).show();
			} else {
				Toast.makeText(this, R.string.app_error_data, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Midnight of the day that is days away from today. */
	private static Calendar dayStart(int days) {
		Calendar c = Calendar.getInstance();
		// add rolls over months and years: dayStart(-1) on the first of a month gives the last day
		// of the previous month at 00:00:00.000.
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/** A date, then a time of day, for one end of the period. */
	private void pickTime(final Calendar time, final TextView text) {
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// The date is written into the shared Calendar at once, and the time dialog then
				// opens preset to its current hour and minute.
				time.set(year, month, day);
				new TimePickerDialog(DeviceHistory.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						// Seconds are zeroed, and the label is refreshed from the Calendar, so it
						// shows exactly what Query will send.
						time.set(Calendar.HOUR_OF_DAY, hour);
						time.set(Calendar.MINUTE, minute);
						time.set(Calendar.SECOND, 0);
						text.setText(format.format(time.getTime()));
					}
				}, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true).show();
			}
		}, time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_history);

		drawDotBox = (CheckBox) findViewById(R.id.cbDrawDot);
		startText = (TextView) findViewById(R.id.txtStartTime);
		endText = (TextView) findViewById(R.id.txtEndTime);
		// The chosen period starts as today up to now.
		startTime = dayStart(0);
		endTime = Calendar.getInstance();
		startText.setText(format.format(startTime.getTime()));
		endText.setText(format.format(endTime.getTime()));

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btnToday).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds new calendars on each tap: midnight up to this moment. startTime and
				// endTime are left unchanged.
				loadHistory(dayStart(0), Calendar.getInstance());
			}
		});
		findViewById(R.id.btnYesterday).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs from yesterday 00:00:00 to today 00:00:00.
				loadHistory(dayStart(-1), dayStart(0));
			}
		});
		startText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickTime(startTime, startText);
			}
		});
		endText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickTime(endTime, endText);
			}
		});
		findViewById(R.id.btnQuery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadHistory(startTime, endTime);
			}
		});
	}
}
