/*
 * Shows the signed-in user's tracked devices as a list with All, Online and Offline tabs, and lets
 * the user open, unbind or refresh a device. The device list cached in SettingsStore is the source
 * of truth: filterDevices reads it, counts online and offline units and copies the matching
 * entries into the adapter's list. loadDevices asks the server for the whole list, and onResponse
 * rebuilds the cache, keeping each device's selection flag, then posts to the handler so
 * filterDevices repaints. Unbind replies come back through the same onResponse under request code
 * 10 and trigger a fresh load on success.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.R;
import com.fw.gps.xinmai.yichen.service.Alert;
import device.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives its own tab clicks and every ServerRequest reply, telling them apart by the request
 * code passed when each request was built.
 */
public class DeviceList extends BaseActivity implements View.OnClickListener,ServerRequest.ResponseListener{
	private ListView deviceListView;
	/**
	 * Filtered subset that the adapter draws; row positions index into this list, not into
	 * allDevices.
	 */
	private List devices;
	/**
	 * Set by filterDevices to the whole cached list, so its elements are the same objects that
	 * devices holds.
	 */
	private List allDevices;
	private DeviceAdapter adapter;
	private Button btnAll,btnOnline,btnOffline;
	private ImageButton addButton,searchButton;
	ImageButton refreshButton;
	private int currentUserId;
	int totalCount = 0;
	int onlineCount = 0,offlineCount = 0;

	/**
	 * 0 shows every device, 1 online only, 2 offline only; replies reuse it so a refresh keeps the
	 * current tab.
	 */
	private int filterMode = 0;
	private boolean listReplied = false;
	/**
	 * A no-argument Handler binds to the thread that builds the activity, so the repaint runs on
	 * the UI thread after each list reply.
	 */
	private Handler handler = new Handler(){  
        @Override  
        public void handleMessage(Message msg)  
        {  
            try{
            super.handleMessage(msg);
            	filterDevices(filterMode);
            }catch(Exception e){
            	e.printStackTrace();
            }
        }
    };
    /**
     * Request code 1 sends the reply to the list branch of onResponse; progress chooses whether a
     * progress indicator shows.
     */
    private void loadDevices(boolean progress){
		ServerRequest s = new ServerRequest(this,1,progress,"GetDeviceList");
		Map maps = new HashMap ();
		maps.put("ID", SettingsStore.getInstance(this).getUserId());
		maps.put("PageNo", 1);
		// Page 1 with a page size of 10000 asks for the whole list in one reply.
		maps.put("PageCount", 10000);
		maps.put("TypeID", 0);
		maps.put("IsAll", true);
		maps.put("Language", getResources().getConfiguration().locale.getLanguage());
		s.setResponseListener(this);
		s.execute(maps);
	}
    /**
     * Rebuilds devices from the cache for the given mode and updates the three tab styles and the
     * three counters.
     */
    private void filterDevices(int type){
    	devices.clear();
    	filterMode = type;
    	// All tabs are reset first, so only the one matching filterMode ends up highlighted.
    	btnAll.setBackgroundResource(R.drawable.tab_bg);
    	btnOnline.setBackgroundResource(R.drawable.tab_bg);
    	btnOffline.setBackgroundResource(R.drawable.tab_bg);
    	btnAll.setTextColor(Color.rgb(0,0,0));
    	btnOnline.setTextColor(Color.rgb(0,0,0));
    	btnOffline.setTextColor(Color.rgb(0,0,0));
    	switch(filterMode){
    	case 0:
    		btnAll.setBackgroundResource(R.drawable.tab_bg_sel);
    		btnAll.setTextColor(Color.rgb(255,255,255));
    		break;
    	case 1:
    		btnOnline.setBackgroundResource(R.drawable.tab_bg_sel);
    		btnOnline.setTextColor(Color.rgb(255,255,255));
    		break;
    	case 2:
    		btnOffline.setBackgroundResource(R.drawable.tab_bg_sel);
    		btnOffline.setTextColor(Color.rgb(255,255,255));
    		break;
    	}
    	try {
    		// The cache is reread on every call, so the view always reflects the last list written
    		// by onResponse or by a row click.
    		List tmp = SettingsStore.getInstance(this).getDeviceList();
    		allDevices = tmp;
    		totalCount = tmp.size();
    		onlineCount = 0;
    		offlineCount = 0;
    		int status = 0;
			if(tmp.size() > 0){
				for(int i = 0; i < tmp.size(); i ++){
					DeviceInfo d = (DeviceInfo)tmp.get(i);
					// A status is either a plain number or a number, a hyphen and detail text; for
					// example "1-text" yields 1 and "0" yields 0.
					if(d.getStatus().indexOf("-")>=0){
						status = Integer.parseInt(d.getStatus().split("-")[0]);
					}else{
						status = Integer.parseInt(d.getStatus());
					}
					// Only codes 1 and 2 count as online; every other code, including 3 to 6 shown
					// by the adapter, counts as offline.
					if(status == 1 || status == 2)
						onlineCount++;
					else
						offlineCount++;
					switch(type){
					case 0:
	        			devices.add(d);
	        			break;
					case 1:
	        			if(status == 1 || status == 2)
	        				devices.add(d);
	        			break;
					case 2:
						if(status != 1 && status != 2)
							devices.add(d);
						
						break;
	        		
					}
				}
			}else if(!listReplied){
				// An empty cache triggers a fetch; a successful reply rewrites the cache and runs
				// this filter again through the handler. Once the server has replied, an empty
				// list asks no more.
				loadDevices(false);
			}
			
		} catch (Exception e) {
			// A non-numeric status or a failed cache read ends the loop here, leaving devices and
			// the counters holding only the entries processed so far.
			e.printStackTrace();
		}
    	// Runs even after an exception, so the list shows whatever was added.
    	adapter.notifyDataSetChanged();
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, which installs the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicelist);
		
		btnAll = (Button)findViewById(R.id.btnAllDevice);
		btnOnline = (Button)findViewById(R.id.btnOnlineDevice);
		btnOffline = (Button)findViewById(R.id.btnOfflineDevice);
		searchButton = (ImageButton) findViewById(R.id.btnSearch);
		addButton = (ImageButton)findViewById(R.id.btnAddDevice);
		refreshButton = (ImageButton)findViewById(R.id.btnRefresh);
		// The add button is shown only for user type "1".
		if(SettingsStore.getInstance(this).getUserType().equals("1"))
			addButton.setVisibility(View.VISIBLE);
		else
			addButton.setVisibility(View.GONE);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(DeviceList.this, AddDevice.class));
			}
		});
		// With the new flag set, search opens SearchDevice, the more-info button opens UserList
		// and a separate refresh button reloads; otherwise the search button itself reloads and
		// more-info is hidden.
		if(SettingsStore.getInstance(this).getNewFlag() == 1){
			searchButton.setImageResource(R.drawable.icon10);
			searchButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					startActivity(new Intent(DeviceList.this, SearchDevice.class));
				}
			});
			findViewById(R.id.btnMoreInfo).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					startActivity(new Intent(DeviceList.this, UserList.class));
				}
			});

			refreshButton.setVisibility(View.VISIBLE);
			refreshButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					loadDevices(true);
				}
			});
		

		}else{
			searchButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					loadDevices(true);
				}
			});
			findViewById(R.id.btnMoreInfo).setVisibility(View.GONE);

		}
		btnAll.setOnClickListener(this);
		btnOnline.setOnClickListener(this);
		btnOffline.setOnClickListener(this);
		
		// devices must exist before the adapter and filterDevices use it, because getCount reads
		// its size.
		devices = new ArrayList();
		deviceListView = (ListView)findViewById(R.id.lvDeviceList);
		adapter = new DeviceAdapter(this);
		deviceListView.setAdapter(adapter);
		deviceListView.setCacheColorHint(Color.TRANSPARENT);
		deviceListView.setTextFilterEnabled(true);
		deviceListView.setCacheColorHint(Color.TRANSPARENT);
		// Saves the tapped device's id, name, command and model as the current selection, marks it
		// selected and then opens the tracking screen.
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try{
					// The id and model are parsed to int; a non-numeric value throws, is caught
					// below and leaves the screen unchanged, though setters that already ran keep
					// their values.
					SettingsStore.getInstance(DeviceList.this).setSelectedDevice(Integer.parseInt(((DeviceInfo)devices.get(position)).getId()));
					SettingsStore.getInstance(DeviceList.this).setSelectedDeviceName(((DeviceInfo)devices.get(position)).getName());
					SettingsStore.getInstance(DeviceList.this).setCommand(((DeviceInfo)devices.get(position)).getSendCommand());
					SettingsStore.getInstance(DeviceList.this).setSelectedDeviceModel(Integer.parseInt(((DeviceInfo)devices.get(position)).getModel()));
						((DeviceInfo)devices.get(position)).setSelect(true);
						// Writing allDevices back persists the selection flag, since the tapped
						// entry is the same object held in allDevices.
						SettingsStore.getInstance(DeviceList.this).setDeviceList(allDevices);
						adapter.notifyDataSetChanged();
					startActivity(new Intent(DeviceList.this, DeviceTracking.class));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		// A long press marks the device as selected and asks for confirmation before unbinding it.
		deviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				SettingsStore.getInstance(DeviceList.this).setSelectedDevice(Integer.parseInt(((DeviceInfo)devices.get(position)).getId()));
				LinearLayout layout = new LinearLayout(DeviceList.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				final EditText edittext = new EditText(DeviceList.this);
				edittext.setHint(getResources().getString(R.string.pwd));
				edittext.setFocusable(true);
				layout.addView(edittext);
				final AlertDialog dialog = new AlertDialog.Builder(DeviceList.this)
		    	.setTitle(R.string.unbindDevice)
		    	.setMessage(R.string.deviceunbindinfo)
		    	.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    		// 对话框关闭时调用
		    		public void onCancel(DialogInterface dialog) {
		    			dialog.dismiss();
		    		}
		    	})
		    	.create();
				dialog.setButton(DeviceList.this.getResources().getString(R.string.ok), new AlertDialog.OnClickListener(){
				    	public void onClick(DialogInterface dialog, int id) {
				    		// Request code 10 routes the reply to the unbind branch of onResponse;
				    		// no progress indicator is shown.
				    		ServerRequest s = new ServerRequest(DeviceList.this,10,false,"SINMAODelDevice");
							Map maps = new HashMap ();
							maps.put("UserID", SettingsStore.getInstance(DeviceList.this).getUserId());
							maps.put("DeviceID", Integer.parseInt(((DeviceInfo)devices.get(position)).getId()));
							// The password sent is the one kept in SettingsStore.
							maps.put("UserPass", SettingsStore.getInstance(DeviceList.this).getUserPass());
							s.setResponseListener(DeviceList.this);
							s.execute(maps);
				    	}
				    });
				dialog.setButton2(DeviceList.this.getResources().getString(R.string.btnCancel), new AlertDialog.OnClickListener(){
				    public void onClick(DialogInterface dialog, int id) {
				      	dialog.dismiss();
				    }
				    });
				dialog.show();
				// Returning true consumes the long press, so the normal item click does not also
				// fire.
				return true;
			}
			
		});
		// The first paint comes from the cache; an empty cache makes filterDevices start a fetch.
		filterDevices(filterMode);
	}
	@Override
	public void onResponse(String method, int requestCode, String body) {
		// Code 10 is the unbind reply; state 1 means success and the negative states pick a
		// message, while any other state shows nothing.
		if(requestCode == 10){
			try {
				JSONObject json = new JSONObject(body);
				int state = json.getInt("state");
				if(state == 1)
				{
					Toast.makeText(this, R.string.action_ok, 3000).show();
				    // The unbound device can no longer be the selected one, so the selection is
				    // reset to 0 before the list reloads.
				    SettingsStore.getInstance(this).setSelectedDevice(0);
					loadDevices(false);
				}
				else if(state == -3)
				{
					Toast.makeText(this, R.string.device_tooltip, 3000).show();
				}
				else if(state == -2)
				{
					Toast.makeText(this, R.string.region_null, 3000).show();
				}
				else if(state == -1)
				{
					Toast.makeText(this, R.string.region_exist, 3000).show();
				}else if(state == -4)
				{
					Toast.makeText(this, R.string.lockerror, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			// Every other request code, in practice 1 from loadDevices, is handled as a device
			// list reply.
			try {
				JSONObject json = new JSONObject(body);
				int status = json.getInt("state");
				if(status == 0)
				{
					((Application)getApplication()).cacheDevices(json.getJSONArray("arr"), body);
					// The old cache is read before it is overwritten so that the selection flags
					// can be carried over.
					List tmp = SettingsStore.getInstance(this).getDeviceList();
					List tmpList = new ArrayList();
					JSONArray arr = json.getJSONArray("arr");
					for(int i = 0; i < arr.length(); i ++){
						DeviceInfo d = new DeviceInfo();
						JSONObject obj = arr.getJSONObject(i);
						d.setId(obj.getString("id"));
						d.setSn(obj.getString("sn"));
						d.setModel(obj.getString("model"));
						d.setIsXm(obj.getString("isXm"));
						d.setIcon(obj.getString("icon"));
						d.setIcon2(obj.getString("icon2"));
						d.setSendCommand(obj.getString("sendCommand"));
						d.setName(obj.getString("name"));
						d.setStatus(obj.getString("status"));
						d.setVIPAddress(obj.getString("VIPAddress"));
						d.setVIPUpload(obj.getString("VIPUpload"));
						d.setIsVIP(obj.getString("IsVIP"));
						// keep the selection state of devices already known locally
						boolean selected = true;
						for(int j = 0; j < tmp.size(); j ++){
							if(((DeviceInfo)tmp.get(j)).getId().equals(obj.getString("id")))
								selected = ((DeviceInfo)tmp.get(j)).getSelect();
						}
						d.setSelect(selected);
						tmpList.add(d);
					}
					// A missing JSON key throws before this line, so the SettingsStore list stays
					// as it was and no repaint is posted.
					SettingsStore.getInstance(this).setDeviceList(tmpList);
					listReplied = true;
					handler.sendEmptyMessage(0);
				}else if(status == 2002)
				{
					Intent service = new Intent(this,Alert.class);  
                    service.setPackage(this.getPackageName());  
                    this.stopService(service);  
            		android.os.Process.killProcess(android.os.Process.myPid());
            		System.exit(0);
				}
				else{
				Toast.makeText(this, R.string.error_msg, Toast.LENGTH_LONG).show();				
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
	}
	/**
	 * Confirming stops the Alert service and kills the process instead of just finishing the
	 * activity; cancelling only closes the dialog.
	 */
	protected void showExitDialog() {  			           
        AlertDialog.Builder exitBuilder = new AlertDialog.Builder(this);  
        exitBuilder.setMessage(R.string.quit);  
        exitBuilder.setTitle(R.string.alert);  
        exitBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {  
                dialog.dismiss();
                Intent service = new Intent(DeviceList.this,Alert.class);  
                service.setPackage(getPackageName());  
                stopService(service);  
        		android.os.Process.killProcess(android.os.Process.myPid());
        		System.exit(0);
            }                  
        });  
        exitBuilder.setNegativeButton(R.string.btnCancel,new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {  
                dialog.dismiss();                 
            }  
        });  
        exitBuilder.create().show();  
	} 
	/**
	 * Holds the row's child views so they are looked up only once per inflated row.
	 */
	class ViewHolder {
		RelativeLayout layout;
		CheckBox checkBox;
		TextView nameText;
		TextView statusText;
	}
	/**
	 * Reads the activity's devices list directly, so notifyDataSetChanged must follow any change
	 * to it.
	 */
	private class DeviceAdapter extends BaseAdapter {
		private Context context;
		public DeviceAdapter(Context context) {
			this.context = context;
		}
		public int getCount() {
			return devices.size();
		}

		/**
		 * Returns the position, not the DeviceInfo; callers index devices themselves.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row already carries its holder as a tag; only a new row is inflated and
			// searched.
			if(convertView == null){
					holder = new ViewHolder();
					convertView = LayoutInflater.from(context).inflate(R.layout.deviceitem, parent, false);
					holder.layout = ((RelativeLayout)convertView.findViewById(R.id.device_layout));
					holder.checkBox = ((CheckBox)convertView.findViewById(R.id.checkBox));
					holder.nameText = ((TextView)convertView.findViewById(R.id.deviceTextView));
					holder.statusText = ((TextView)convertView.findViewById(R.id.deviceStatusText));
					convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			try{
				
				holder.nameText.setText(((DeviceInfo)devices.get(position)).getName());
	    		String statusText = "";
	    		int status = 0;
	    		if(((DeviceInfo)devices.get(position)).getStatus().indexOf("-")>=0){
	    			// The text after the hyphen becomes the detail; "3-" splits to a single
	    			// element, so the detail stays empty.
	    			String st[] = ((DeviceInfo)devices.get(position)).getStatus().split("-");
	    			status = Integer.parseInt(st[0]);
	    			if(st.length > 1)
	    				statusText = st[1];
	    			// Removes the literal 撤防 entry, with or without a trailing comma, from the
	    			// detail.
	    			statusText = statusText.replace("撤防,", "").replace("撤防", "");
	    		}else{
	    			status = Integer.parseInt(((DeviceInfo)devices.get(position)).getStatus());
	    		}
	    		// A known code puts a localized label before the detail, so "1-text" shows the
	    		// online label, a space and "text"; code 2 and unknown codes show only the detail.
	    		switch(status){
	    		case 0:
	    			statusText =  getResources().getString(R.string.offline) + " " + statusText;
	    			break;
	    		case 1:
	    			statusText =  getResources().getString(R.string.online) + " " + statusText;
	    			break;
	    		case 3:
	    			statusText = getResources().getString(R.string.sleeping) + " " + statusText;
	    			break;
	    		case 4:
	    			statusText =  getResources().getString(R.string.runing) + " " + statusText;
	    			break;
	    		case 5:
	    			statusText = getResources().getString(R.string.offon) + " " + statusText;
	    			break;
	    		case 6:
	    			statusText = getResources().getString(R.string.outline) + " " + statusText;
	    			break;
	    		}
	    		holder.statusText.setText(statusText);
	    		// Colour follows the same online rule as filterDevices: green for 1 or 2, grey
	    		// otherwise.
	    		if(status == 1 || status == 2){
	    			holder.nameText.setTextColor(Color.GREEN);
	    			holder.statusText.setTextColor(Color.GREEN);
	    		}else{
	    			holder.nameText.setTextColor(Color.GRAY);
	    			holder.statusText.setTextColor(Color.GRAY);
	    		}
	    		// The selection flag is shown through the checkbox's selected state, not its
	    		// checked state.
	    		if(((DeviceInfo)devices.get(position)).getSelect()){
	    			holder.checkBox.setSelected(true);
	    		}else{
	    			holder.checkBox.setSelected(false);
	    		}
			}catch(Exception e){
				e.printStackTrace();
			}
			return convertView;
		}
	}
	/**
	 * The three tabs map to filter modes 0, 1 and 2.
	 */
	public void onClick(View view) {
		if(view == btnAll){
			filterDevices(0);
		}else if(view == btnOnline){
			filterDevices(1);
		}else if(view == btnOffline){
			filterDevices(2);
		}		
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only the first back event opens the exit dialog; repeats from a held key show
			// nothing.
			if (event.getRepeatCount() == 0) {
				showExitDialog();  
				return true;
			}
		}
		// Back is consumed here, so the system never handles it on this screen; other keys get
		// their default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	/**
	 * Both branches reload without a progress indicator, so every return to this screen fetches a
	 * fresh list; a changed user id is also recorded.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(currentUserId != SettingsStore.getInstance(this).getUserId()){
			currentUserId = SettingsStore.getInstance(this).getUserId();
			loadDevices(false);
		}else{
			loadDevices(false);
		}
	}
}
