/*
 * Shows a paged list of warnings fetched from the server, 30 per page, for either the user or the
 * selected device depending on the login type. loadWarnList sends GetWarnList, and onResponse
 * appends the parsed items to warnItems, which MessageAdapter renders. Scrolling to the end while
 * idle fetches the next page, and the reload button clears the list and starts again at page 1. A
 * long press stores the row in selectedPosition and, once confirmed, sends
 * ClearExceptionMessageByID; onResponse drops that row when the server reports state 0. The back
 * key offers to stop the Alert service and end the process.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.R;
import com.fw.gps.xinmai.yichen.service.Alert;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message extends BaseActivity implements ServerRequest.ResponseListener {
	private ListView listView;
	/**
	 * 1-based page that loadWarnList requests next; the scroll listener raises it and reload
	 * resets it to 1.
	 */
	private int pageNo = 1;
	/**
	 * Raw list of WarnList.WarnItem objects shared by onResponse, the delete dialog and the
	 * adapter; it is created in onCreate.
	 */
	private List warnItems;
	private MessageAdapter adapter;
	/**
	 * Index one past the last visible row, updated on every scroll.
	 */
	private int lastVisibleIndex;
	/**
	 * Page count from the last list response. It is 0 until a response arrives, which blocks
	 * paging before then.
	 */
	private int totalPages;
	/**
	 * Row chosen by the last long press; -1 when no delete is pending.
	 */
	private int selectedPosition = -1;
	/**
	 * True from sending a list request until a response of either kind arrives.
	 */
	private boolean loading=false;
	
	/**
	 * The list's TypeID: the login type, so a user account lists all its devices' warnings.
	 */
	protected int typeId() {
		return SettingsStore.getInstance(this).getLoginType();
	}

	private void loadWarnList(){
		loading=true;
		// Request code 0 marks a list fetch. The delete request uses 1, and onResponse
		// branches on this.
		ServerRequest req = new ServerRequest(this, 0, true, "GetWarnList");

		HashMap<String, Object> params = new HashMap<String, Object>();
		// As the delete: type 0 lists the user's warnings, any other type the selected
		// device's. TypeID carries the type itself.
		if(typeId() == 0){
			params.put("ID", SettingsStore.getInstance(this).getUserId());
		}else{
			params.put("ID", SettingsStore.getInstance(this).getSelectedDevice());
		}
		params.put("PageNo", pageNo);
		// Must stay 30 to match the page arithmetic in onResponse.
		params.put("PageCount", 30);
		params.put("TypeID", typeId());
		params.put("TimeZones", SettingsStore.getInstance(this).getTimeZone());
		params.put("Language", getResources().getConfiguration().locale.getLanguage());

		req.setResponseListener(Message.this);
		req.execute(params);
	}

	@Override
	public void onResponse(String requestFunc, int requestCode, String response) {
		 // Cleared for either request code and before parsing, so a bad response does not block
		 // later page loads.
		 loading=false;
		if (requestCode == 0) {
			try {
				JSONObject jsonObject = new JSONObject(response);

				int state = jsonObject.getInt("state");
				if (state == 0) { // succeed
					JSONArray arrayItems = jsonObject.getJSONArray("arr");

					// Rounds up to whole pages of 30: resSize 61 gives 90/30 = 3 pages, 60 gives
					// 89/30 = 2, and 0 gives 0.
					totalPages = ((jsonObject.getInt("resSize") + 29) / 30);

					int totalItemCount = arrayItems.length();
					// Items are appended, so earlier pages stay in the list; the reload button
					// clears it first.
					for (int i = 0; i < totalItemCount; ++i) {
						JSONObject item = arrayItems.getJSONObject(i);

						WarnList.WarnItem warnItem = new WarnList.WarnItem();

						warnItem.id = item.getInt("id");
						warnItem.createDate = item.getString("createDate");
						warnItem.deviceDate = item.getString("deviceDate");
						warnItem.name = item.getString("name");
						warnItem.warn = item.getString("warn");

						warnItems.add(warnItem);
					}

					adapter.notifyDataSetChanged();
				} else if (state == 2002) {
					Toast.makeText(this, R.string.login_tip, 3 * 1000).show();
				} else {
					Toast.makeText(this, R.string.app_error_data, 3 * 1000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// delete request finished: drop the selected item from the list if the server deleted it
			try {
				if (new JSONObject(response).getInt("state") == 0) {
					// Removes by index, so this relies on the list not having changed since the
					// long press.
					warnItems.remove(selectedPosition);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reset even when the delete failed, so a later response cannot remove a stale index.
			selectedPosition=-1;
			adapter.notifyDataSetChanged();
			
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.message);

		warnItems = new LinkedList();
		listView = (ListView) findViewById(R.id.list);
		adapter = new MessageAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
	    
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// The list is at the bottom when the one-past-last visible index equals the item
				// count, e.g. first visible 20, 10 visible, 30 items. Only then, once scrolling
				// stops, is a next page considered.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex == adapter.getCount()){
					// Stops after the last page, and skips while a fetch is still pending so the
					// same page is not requested twice.
					if (pageNo < totalPages ){
						if(!loading){
							pageNo++;
							loadWarnList();
						}	
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}
		});
		
		findViewById(R.id.btnReload).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing before the fetch keeps page 1 from being appended onto the old list.
				warnItems.clear();
				adapter.notifyDataSetChanged();
				pageNo=1;
				loadWarnList();
				
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
				// Kept for the OK handler and for onResponse, which removes this index after a
				// successful delete.
				selectedPosition=position;
				final AlertDialog dialog = new AlertDialog.Builder(Message.this).setTitle(R.string.app_hint).setMessage(R.string.tip_delete_message)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						}).create();
				
				dialog.setButton(getResources().getString(R.string.app_ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Request code 1 sends the reply down onResponse's delete branch.
						ServerRequest req = new ServerRequest(Message.this, 1, true, "ClearExceptionMessageByID");

						HashMap<String, Object> params = new HashMap<String, Object>();
						// Type 0 sends the user id, any other type sends the device id.
						// TypeID carries the type itself.
						if(typeId() == 0){
							params.put("ID", SettingsStore.getInstance(Message.this).getUserId());
						}else{
							params.put("ID", SettingsStore.getInstance(Message.this).getSelectedDevice());
						}
						params.put("TypeID", typeId());
						// The server deletes by the item's id, not by its list position.
						params.put("ExceptionID", ((WarnList.WarnItem) warnItems.get(selectedPosition)).id);

						req.setResponseListener(Message.this);
						req.execute(params);
						dialog.dismiss();
					}
				});

				dialog.setButton2(getResources().getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.show();
				return false;
			}
		});
		
		loadWarnList();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key opens the dialog; back is always consumed below,
		// so it never finishes this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			showQuitDialog();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	protected void showQuitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.app_exit_tip);
		builder.setTitle(R.string.app_hint);
		builder.setPositiveButton(R.string.app_ok, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// stop service
				Intent intent = new Intent(Message.this, Alert.class);
				intent.setPackage(getPackageName());
				stopService(intent);

				// end application
				Process.killProcess(Process.myPid());
				System.exit(0);
			}
		});
		builder.setNegativeButton(R.string.app_cancel, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	private class MessageAdapter extends BaseAdapter {
		private Context context;

		public MessageAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			 // The row count reads warnItems directly, so each change to that list is followed by
			 // notifyDataSetChanged.
			 return warnItems.size();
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
			RelativeLayout itemRow = null;

			// A recycled row is reused when the list offers one. Otherwise the row is inflated
			// with the parent for its layout params but left unattached, because the ListView adds
			// it itself.
			if(convertView == null){
				itemRow = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.message_item, parent, false);
			}else{
				itemRow = (RelativeLayout) convertView;
			}

			TextView tmpText = null;
			tmpText = (TextView) itemRow.findViewById(R.id.txtDeviceName);
			tmpText.setText(((WarnList.WarnItem)warnItems.get(position)).name);
			// Read warnings are drawn grey (0x606060) and unread ones black, and the same rule
			// applies to all three text fields.
			if (((WarnList.WarnItem) warnItems.get(position)).read) {
				tmpText.setTextColor(Color.rgb(0x60, 0x60, 0x60));
			} else {
				tmpText.setTextColor(Color.rgb(0x00, 0x00, 0x00));
			}

			tmpText = (TextView) itemRow.findViewById(R.id.txtWarnMessage);
			tmpText.setText(((WarnList.WarnItem)warnItems.get(position)).warn);
			if (((WarnList.WarnItem) warnItems.get(position)).read) {
				tmpText.setTextColor(Color.rgb(0x60, 0x60, 0x60));
			} else {
				tmpText.setTextColor(Color.rgb(0x00, 0x00, 0x00));
			}

			tmpText = (TextView) itemRow.findViewById(R.id.txtWarnTime);
			tmpText.setText(((WarnList.WarnItem)warnItems.get(position)).createDate);
			if (((WarnList.WarnItem) warnItems.get(position)).read) {
				tmpText.setTextColor(Color.rgb(0x60, 0x60, 0x60));
			} else {
				tmpText.setTextColor(Color.rgb(0x00, 0x00, 0x00));
			}
			
			return itemRow;
		}

	}

}
