/*
 * Home screen for the selected device. onResume rebuilds a menu grid, three cells per row, over
 * one or two ViewFlipper pages that horizontal flings switch between. onResume also starts a
 * thread that pings refreshHandler every ten seconds; the handler sends a status request, and the
 * reply comes back through onResponse. onResponse dispatches on the request code: 0 updates the
 * status and warning lines, 1 and 2 handle command replies, and 103 handles the password-reset
 * reply. onPause interrupts the poller that onResume started.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fw.gps.util.Application;
import com.fw.gps.util.ItemData;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.R;
import com.fw.gps.xinmai.yichen.service.Alert;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.O)
public class Home extends BaseActivity implements ServerRequest.ResponseListener, GestureDetector.OnGestureListener{
	
	/**
	 * buildMenu captures the track and switch button/label pairs when a cell's label resource is
	 * home_track or home_switch; request code 1 in onResponse restyles the switch pair.
	 */
	private Button trackButton;
	private Button switchButton;
    private TextView trackLabel;
    private TextView switchLabel;
	
	/**
	 * Refilled on every buildMenu call. An item whose textRes is 0 is a blank padding cell.
	 */
	private List<ItemData> menuItems;
	
	/**
	 * Always holds page1 after buildMenu; page2 is added only when there are more than nine cells.
	 */
	private ViewFlipper flipper;
	
	/**
	 * onTouchEvent feeds this detector, and this activity is its listener, so onFling drives page
	 * changes.
	 */
	private GestureDetector gestureDetector;
	
	TextView statusText;
	
	/**
	 * Set from the status reply's yinshen field, where "0" means false. A request-code-2 reply of
	 * "1" inverts it.
	 */
	private boolean concealed;
	
	/**
	 * Model of the selected device, read in buildMenu from the cached device list (login type 0)
	 * or from stored settings otherwise.
	 */
	private int model;
	
	/**
	 * Poller created in onResume and interrupted in onPause.
	 */
	private Thread refreshThread = null;
	
	LinearLayout page1;
	LinearLayout page2;
	
	/**
	 * Warning row: hidden in onCreate and shown only while a status reply carries a non-empty
	 * warnTxt.
	 */
	LinearLayout warnLayout;
	TextView warnText;
	/**
	 * Cells appear in call order, left to right and row by row, so the order of addMenuItem calls
	 * in buildMenu is the on-screen order.
	 */
	private void addMenuItem(int iconRes,int textRes,android.view.View.OnClickListener onClickListener)
	{
		ItemData item = new ItemData();
		item.iconRes=iconRes;
		item.textRes=textRes;
		item.onClickListener=onClickListener;
		menuItems.add(item);
	}
	/**
	 * Adds 0.5 before truncating, which rounds to the nearest pixel; for example, 10 dp at density
	 * 2.75 gives 27.5 + 0.5 = 28.0, cast to 28.
	 */
	public static int dpToPx(Context context, float dp)
	{
		return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5F);
	}
	  /**
	   * Rebuilds the menu from scratch on each resume. Which cells appear depends on login type,
	   * map type and the stored user name, so settings changed on other screens show up when the
	   * user returns.
	   */
	  private void buildMenu()
	  {
		menuItems.clear();
	    
	    // For login type 0 it scans the cached device list for the selected id. A JSON error on
	    // one entry is logged and the scan moves to the next entry; if no id matches, model keeps
	    // its previous value.
	    if(SettingsStore.getInstance(this).getLoginType() == 0)
	      for (int i = 0; i < Application.getDeviceList().length(); i++){
			    try {
					JSONObject localJSONObject = Application.getDeviceList().getJSONObject(i);
					if (SettingsStore.getInstance(this).getSelectedDevice() != localJSONObject
							.getInt("id"))
						continue;
					this.model = localJSONObject.getInt("model");
					break;
				} catch (JSONException e) {
					e.printStackTrace();
				}
		      }
		    else
		    {
		      this.model = SettingsStore.getInstance(this).getSelectedDeviceModel();
		    }
	    
	    // The history cell exists only for login type 1, while the password and message cells
	    // below exist only for login type 0.
	    if(SettingsStore.getInstance(this).getLoginType() == 1){
	    	addMenuItem(R.drawable.btn_history, R.string.home_history, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(Home.this, DeviceHistory.class);
					startActivity(intent);
				}
			});
	    }
	    
	    addMenuItem(R.mipmap.btn_info, R.string.home_alarm, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home.this, AlarmSet.class);
				startActivity(intent);
			}
		});
		// The offline map cell is added only when map type is 2.
		if(SettingsStore.getInstance(this).getMapType() == 2){
			addMenuItem(R.drawable.btn_map, R.string.home_map, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(Home.this, OfflineMap.class);
					startActivity(intent);
				}
			});
		}
	     if(SettingsStore.getInstance(this).getLoginType() == 0){ 
	    	addMenuItem(R.mipmap.btn_password, R.string.home_password, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// Password receives isuser "0" as a string extra.
					intent.putExtra("isuser", "0");
					intent.setClass(Home.this, Password.class);
					startActivity(intent);
				}
			});
	     }
	     if(SettingsStore.getInstance(this).getLoginType() == 0){
	    		addMenuItem(R.mipmap.btn_message, R.string.home_message, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Home.this, Messagecenter.class);
						startActivity(intent);
					}
				});
	     }
	    // This extra cell is added only for one exact stored user name.
	    if (SettingsStore.getInstance(this).getUserName().equals("000test")){

	    	addMenuItem(R.drawable.btn_map, R.string.user_default_password, new View.OnClickListener()
				    {
				      public void onClick(View paramView)
				      {
				        AlertDialog.Builder localBuilder = new AlertDialog.Builder(Home.this);
				        localBuilder.setMessage(R.string.alert_message_default_password_syn);
				        localBuilder.setTitle(R.string.prompt);
				        // The positive button only closes the dialog; the negative one, labelled
				        // set, sends the reset request.
				        localBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss(); 
								
							}
						});
				        localBuilder.setNegativeButton(R.string.set, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Request code 103. onResponse finishes this screen when the
								// reply parses to 1.
								ServerRequest localServerRequest = new ServerRequest(Home.this, 103, true, "UpdateUserPass");
				                HashMap localHashMap = new HashMap<String, String>();
				                localHashMap.put("UserID", SettingsStore.getInstance(Home.this).getUserId());
				                localHashMap.put("OldPass", SettingsStore.getInstance(Home.this).getUserPass());
				                localHashMap.put("NewPass", "123123");
				                localServerRequest.setResponseListener(Home.this);
				                localServerRequest.execute(localHashMap);
								
							}
						});
				        localBuilder.create().show();
				      }
				    });
	    }
	    // Logout is added unconditionally after every conditional cell. Its positive button signs
	    // out through logout(), and its negative button only dismisses.
	    addMenuItem(R.drawable.btn_exit, R.string.home_logout, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder localBuilder = new AlertDialog.Builder(Home.this);
		        localBuilder.setMessage(R.string.active_logout);
		        localBuilder.setTitle(R.string.prompt);
		        localBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
				});
		        localBuilder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss(); 
					}
				});
		        localBuilder.create().show();
			}
		});
	    
	    // pad the menu with empty cells until every row holds three items
	    TableLayout localTableLayout;
	    while(true)
	    {
	      // Example: four real cells give size 4, so two blanks are appended to reach 6. The loop
	      // then exits with page1's table emptied and the flipper holding only page1.
	      if(menuItems.size() % 3 == 0)
	      {
	        
	        localTableLayout = (TableLayout)page1.findViewById(R.id.table_menu1);
	        localTableLayout.removeAllViews();
    
	        // Emptying the flipper drops any page2 left from an earlier build, so page2 is
	        // re-added below only if it is still needed.
	        flipper.removeAllViews();
	        flipper.addView(page1);
	        break;
	      }  	      
	      menuItems.add(new ItemData());
	    }

	        // The loop starts at index 0, which is divisible by 3, so a row exists before the
	        // first cell is added to it.
	        TableRow localTableRow = null;
    
	        // the first nine items go on page one, the rest on page two
	        for(int i = 0;;i++)
	        {    
	          if(i >= menuItems.size())
	            break;
	          
	          if((i == 9) )
	          {
		        
		        // From index 9 on, rows go into page2's table, which is cleared first so repeated
		        // builds do not stack rows.
		        localTableLayout = (TableLayout)page2.findViewById(R.id.table_menu2);
		        localTableLayout.removeAllViews();
	          }
	          if(i % 3 == 0)
	          {
	            localTableRow = new TableRow(this);
	            TableLayout.LayoutParams localLayoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	            localLayoutParams.weight = 1;
	            // A 10 dp top margin goes on every row except the first of each page: indices 3
	            // and 6 get it on page one, 9 does not, and 12 does.
	            if((i / 3 > 0) && (i != 9))
	            {
	            	localLayoutParams.setMargins(0, dpToPx(this, 10), 0, 0);
	            }
	            localTableRow.setLayoutParams(localLayoutParams);
	            localTableLayout.addView(localTableRow);
	          }
	          
	          	// Each cell is a vertical column with weight 1, so the three cells of a row share
	          	// its width equally.
	          	LinearLayout localLinearLayout = new LinearLayout(this);
	          	localLinearLayout.setOrientation(LinearLayout.VERTICAL);
	            TableRow.LayoutParams localLayoutParams1 = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	            localLayoutParams1.weight = 1;
	            localLinearLayout.setLayoutParams(localLayoutParams1);        
		        // A padding cell gets only an empty text view of the same size, so short rows
		        // still have three equal columns.
		        if(menuItems.get(i).textRes != 0)
		        {
		            Button localImageButton = new Button(this);
		            LinearLayout.LayoutParams localLayoutParams2 = new LinearLayout.LayoutParams(dpToPx(this, 60), dpToPx(this, 60));
		            localLayoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
		            localImageButton.setLayoutParams(localLayoutParams2);
		            localImageButton.setBackgroundResource(menuItems.get(i).iconRes);
		            // The icon and the label share one listener, so tapping either opens the same
		            // action.
		            if(menuItems.get(i).onClickListener != null){localImageButton.setOnClickListener(menuItems.get(i).onClickListener);}
		            localLinearLayout.addView(localImageButton);
		            
		            
		            TextView tx = new TextView(this);
		            LinearLayout.LayoutParams localLayoutParams21 = new LinearLayout.LayoutParams(dpToPx(this, 70), dpToPx(this, 20));
		            localLayoutParams21.gravity = Gravity.CENTER_HORIZONTAL;
		            localLayoutParams21.setMargins(0, dpToPx(this, 5), 0, 0);
		            tx.setLayoutParams(localLayoutParams21);
		            tx.setGravity(Gravity.CENTER_HORIZONTAL);
		            tx.setTextColor(Color.WHITE);
		            tx.setText(menuItems.get(i).textRes);
		            if(menuItems.get(i).onClickListener != null){tx.setOnClickListener(menuItems.get(i).onClickListener);}
		          
		            if(menuItems.get(i).textRes == R.string.home_track) {
		    	      	trackButton = localImageButton;
		    	      	trackLabel = tx;
		            }else if(menuItems.get(i).textRes == R.string.home_switch){
		            	switchButton = localImageButton;
		            	switchLabel = tx;
		            }
		            localLinearLayout.addView(tx);
		            
		        }else{
		        	TextView tx = new TextView(this);
		            LinearLayout.LayoutParams localLayoutParams2 = new LinearLayout.LayoutParams(dpToPx(this, 70), dpToPx(this, 20));
		            localLayoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
		            localLayoutParams2.setMargins(0, dpToPx(this, 5), 0, 0);
		            tx.setLayoutParams(localLayoutParams2);
		            tx.setGravity(Gravity.CENTER_HORIZONTAL);
		            localLinearLayout.addView(tx);		            
		        }
		        localTableRow.addView(localLinearLayout);
	        }
	        
	        // Because the list was padded to a multiple of three, this holds only for twelve or
	        // more cells.
	        if(menuItems.size() > 9)
	        {
	        	flipper.addView(page2);
	        }
	  }

	  /**
	   * Turns off auto-login and stops the Alert service in this package, then replaces this
	   * screen with Login.
	   */
	  private void logout()
	  {
	    SettingsStore.getInstance(this).setAutoLogin(false);
	    Intent localIntent = new Intent(this, Alert.class);
	    localIntent.setPackage(getPackageName());
	    stopService(localIntent);
	    Intent localIntent2 = new Intent();
	    localIntent2.setClass(this, Login.class);
	    startActivity(localIntent2);
	    finish();
	  }

	  /**
	   * A JSONException from a status reply is logged and leaves the rest of that reply unapplied.
	   * Replies for request codes 1 and 2 are compared as plain strings, and 103 is parsed as an
	   * integer.
	   */
	  @Override
	  public void onResponse(String method, int requestCode, String result)
	  {
	    try
	    {
	      if (requestCode == 0)
	      {
	    	  JSONObject localJSONObject = new JSONObject(result);
	          // State 0 is a normal status and 3001 forces logout; any other state changes nothing
	          // on screen.
	          int state = localJSONObject.getInt("state");
	          String str = "";
	          if (state == 0)
	          {
	            {
	              
	              String ss= "";
	              int status=0;
	              // status comes either as "code-text" or as a plain code
	              if(localJSONObject.getString("status").indexOf("-")>=0){
	              // Example: "3-text" gives status 3 and suffix "text", so the line shows the ACC
	              // label followed by text. A plain value such as 1 leaves the suffix empty.
	              String parts[] = localJSONObject.getString("status").split("-");
	              status=Integer.parseInt(parts[0]);
	              if(parts.length>1){
	            	  ss=parts[1];
	              }
	              // Two fixed fragments are removed from the suffix; the one with a trailing comma
	              // goes first, so no stray comma is left.
	              ss = ss.replace("撤防,", "");
	              ss = ss.replace("撤防", "");
	              }else{
	            	  status=localJSONObject.getInt("status");
	            	  ss="";
	              }
                  // Status 2 shows only the suffix. Codes outside 0 to 6 leave str empty, so only
                  // the device name is shown.
                  switch (status)
                  {
                      default:
                          break;
                    case 0:
                    	ss = this.getResources().getString(R.string.home_offline)+" "+ss;
                    	str=ss;
                    	break;
                    case 1:
                    	ss = this.getResources().getString(R.string.home_static)+" "+ss;
                    	str=ss;
                        break;
                      case 2:
                    	  str=ss;
                    	  break;
                      case 3:
                    	  ss = this.getResources().getString(R.string.home_acc)+" "+ss;
                    	  str=ss;
                    	  break;
                      case 4:
                    	  ss = this.getResources().getString(R.string.home_knock)+" "+ss;
                    	  str=ss;
                    	  break;
                      case 5:
                    	  ss = this.getResources().getString(R.string.home_inactive)+" "+ss;
                    	  str=ss;
                    	  break;
                      case 6:
                    	  ss = this.getResources().getString(R.string.home_shutdown)+" "+ss;
                    	  str=ss;
                    	  break;
                  }
	            }
	            
	            // A reply without yinshen leaves the flag unchanged.
	            if(localJSONObject.has("yinshen")){
	        	      this.concealed = !localJSONObject.getString("yinshen").equals("0");
	        	    }
	            
	        	    // The device name is always shown, followed by the status text, which may be
	        	    // empty.
	        	    this.statusText.setText(SettingsStore.getInstance(this).getSelectedDeviceName() + " " + str);
	        	    
	        	    // getString throws if warnTxt or warnTime is absent. That exception is caught
	        	    // below, after the status line has already been updated.
	        	    if(localJSONObject.getString("warnTxt") != null && localJSONObject.getString("warnTxt").length() > 0){
	        	      this.warnLayout.setVisibility(View.VISIBLE);
	        	      // The warning line reads warnTime, a space, then warnTxt.
	        	      this.warnText.setText(new StringBuilder(String.valueOf(localJSONObject.getString("warnTime"))).append(" ")
	        	        .append(localJSONObject.getString("warnTxt")).toString());
	        	    }else{
	        	    	this.warnLayout.setVisibility(View.GONE);
	        	    }
	      }  else   if (state == 3001){
	          // A 3001 reply signs out the same way as confirming the logout cell.
	          logout();
	            }
	      }else if (requestCode == 2){
	    	  // Only a reply of exactly "1" flips the flag; anything else leaves it.
	    	  if (result.equals("1"))
	              this.concealed = !this.concealed;  
	      }else if (requestCode == 1){
	    	  // Codes -1 to -5 show a long toast. Any other reply counts as success
	    	  // and toggles the switch cell.
	    	  if (result.equals("-1"))
	          {
	            Toast.makeText(this, R.string.home_command_nonsupport, Toast.LENGTH_LONG).show();
	          }
	          else if (result.equals("-2"))
	          {
	            Toast.makeText(this, R.string.home_command_overflow, Toast.LENGTH_LONG).show();
	          }
	          else if (result.equals("-3"))
	          {
	            Toast.makeText(this, R.string.home_clt_out, Toast.LENGTH_LONG).show();
	          }
	          else if (result.equals("-4"))
	          {
	            Toast.makeText(this, R.string.home_clt_fail, Toast.LENGTH_LONG).show();
	          }
	          else if (result.equals("-5"))
	          {
	            Toast.makeText(this, R.string.home_clt_unkown, Toast.LENGTH_LONG).show();
	          }
	          else{
	            if(this.switchButton.getText().toString().equals(getString(R.string.home_switch))){
	              this.switchButton.setBackgroundResource(R.drawable.btn_open);
	              this.switchLabel.setText(R.string.home_close);
	            }else{
	              this.switchButton.setBackgroundResource(R.drawable.btn_switch);
	              this.switchLabel.setText(R.string.home_switch);
	            }
	          }
	      } else if(requestCode == 103){
			if (Integer.parseInt(result) == 1) {
				finish();
			}
	    	  
	      }	    	  
	    }
	    catch (JSONException localJSONException)
	    {
	      localJSONException.printStackTrace();
	    }
	  }

	  /**
	   * Confirm ends the whole process through ExitListener; the negative button only closes the
	   * dialog.
	   */
	  protected void showExitDialog()
	  {
	    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
	    localBuilder.setMessage(R.string.active_exit);
	    localBuilder.setTitle(R.string.prompt);
	    localBuilder.setPositiveButton(R.string.confirm, new ExitListener());
	    localBuilder.setNegativeButton(R.string.ok, new CancelListener());
	    localBuilder.create().show();
	  }
	  
	  /**
	   * Only finds views and inflates the two menu pages. The menu is built later, in onResume,
	   * once these views exist.
	   */
	  protected void onCreate(Bundle paramBundle)
	  {
	    super.onCreate(paramBundle);
	    // It must be requested before setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_home);
	  
	    // This constructor takes the activity as the gesture listener, so the onDown and onFling
	    // below receive its events.
	    gestureDetector = new GestureDetector(this);
	    
	    this.flipper = ((ViewFlipper)findViewById(R.id.flipper));
	    // Inflated without a parent so that buildMenu can attach them to the flipper itself.
	    this.page1 = ((LinearLayout)getLayoutInflater().inflate(R.layout.home_menu_page1, null));
	    this.page2 = ((LinearLayout)getLayoutInflater().inflate(R.layout.home_menu_page2, null));
	    this.menuItems = new LinkedList<ItemData>();
	    this.statusText = ((TextView)findViewById(R.id.statusText));
	    this.warnLayout = ((LinearLayout)findViewById(R.id.rows3));
	    this.warnLayout.setVisibility(View.GONE);
	    this.warnText = ((TextView)findViewById(R.id.warnText));
	    
	    
	    findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener()
	    {
	      public void onClick(View paramView)
	      {
	        finish();
	      }
	    });
	    
		     TextView tv_title = (TextView) findViewById(R.id.tv_title);
	    TextView tv_call = (TextView) findViewById(R.id.tv_call);
	    // Default locale strings such as zh_CN contain "zh". Only in that case is the call line
	    // shown as red HTML with clickable links; the title line is hidden in every locale.
	    final String language = Locale.getDefault().toString().toLowerCase();
	    if (language.contains("zh")) {
		      tv_call.setMovementMethod(LinkMovementMethod.getInstance());
		      tv_call.setText(Html.fromHtml("<font color=\"#DF5A60\">" + getResources().getString(R.string.tx_call) + "</font>"));
		      tv_title.setVisibility(View.GONE);
		      tv_title.setMovementMethod(LinkMovementMethod.getInstance());
		      tv_title.setText(Html
			    		.fromHtml("<font color=\"#DF5A60\">"+getResources().getString(R.string.tx_title)+"</font>"));
		    } else {
		    	tv_call.setVisibility(View.GONE);
		    	tv_title.setVisibility(View.GONE);
		    }
	  }

	  /**
	   * Returning true claims the gesture, so the detector keeps tracking it and can report
	   * onFling.
	   */
	  public boolean onDown(MotionEvent paramMotionEvent)
	  {
	    return true;
	  }

	  /**
	   * Only horizontal distance decides, not velocity. Example: down at x 400 and up at x 250
	   * gives 150 > 100, so the next page is shown with the left-push animations; a move of 100 px
	   * or less does nothing.
	   */
	  public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY)
	  {
	    if (down.getX() - up.getX() > 100.0F)
	    {
	      this.flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
	      this.flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
	      this.flipper.showNext();
	      return true;
	    }
	    if (down.getX() - up.getX() < -100.0F)
	    {
	      this.flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
	      this.flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
	      this.flipper.showPrevious();
	      return true;
	    }
	    return false;
	  }

	  /**
	   * Long press, scroll, show-press and tap-up are unused; the boolean ones return false to
	   * leave the event unconsumed.
	   */
	  public void onLongPress(MotionEvent paramMotionEvent)
	  {
	  }

	  public boolean onScroll(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2)
	  {
	    return false;
	  }

	  public void onShowPress(MotionEvent paramMotionEvent)
	  {
	  }

	  public boolean onSingleTapUp(MotionEvent paramMotionEvent)
	  {
	    return false;
	  }

	  /**
	   * Back is consumed; other keys get their default handling. Back opens the exit dialog only on
	   * its first event, so holding the key shows it once.
	   */
	  public boolean onKeyDown(int keyCode, KeyEvent event)
	  {
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
	      showExitDialog();
	    return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	  }

	  /**
	   * Interrupting the poller ends its sleep with InterruptedException, which exits its loop.
	   */
	  protected void onPause()
	  {
	    super.onPause();
	    if (this.refreshThread != null)
	      this.refreshThread.interrupt();
	  }

	  /**
	   * Rebuilds the menu and resets the status line to the bare device name before the first
	   * status reply arrives.
	   */
	  protected void onResume()
	  {
	    super.onResume();
	    buildMenu();
	    this.statusText.setText(SettingsStore.getInstance(this).getSelectedDeviceName());
	    // poll the device status every ten seconds until interrupted in onPause
	    this.refreshThread = new Thread(new Runnable()
	    {
	      public void run()
	      {
	          try
	          {
	            while (true)
	            {
	              // While no device is selected (id 0 or below), no request is sent, but the
	              // thread keeps checking every ten seconds.
	              if (SettingsStore.getInstance(Home.this).getSelectedDevice() > 0)
	                Home.this.refreshHandler.sendEmptyMessage(0);
	              Thread.sleep(10000L);
	            }
	          }
	          catch (InterruptedException localInterruptedException)
	          {
	        	  localInterruptedException.printStackTrace();
	          }
	      }
	    });
	    this.refreshThread.start();
	  }

	  /**
	   * Every touch on the activity goes to the gesture detector, and the detector's result is
	   * returned.
	   */
	  public boolean onTouchEvent(MotionEvent paramMotionEvent)
	  {
	    return this.gestureDetector.onTouchEvent(paramMotionEvent);
	  }

	  /**
	   * Created when the activity is constructed on the main thread, so messages from the poller
	   * are handled and requests started on the main thread.
	   */
	  private Handler refreshHandler = new Handler()
	  {
	    public void handleMessage(android.os.Message paramMessage)
	    {
	      try
	      {
	        super.handleMessage(paramMessage);
	        // Request code 0 matches the status branch in onResponse.
	        ServerRequest localServerRequest = new ServerRequest(Home.this, 0, null, "GetDeviceStatus");
	        HashMap localHashMap = new HashMap<String, String>();
	        // Sends the selected device id, stored time zone, alarm filter setting and the UI
	        // language code, such as "en".
	        localHashMap.put("DeviceID", SettingsStore.getInstance(Home.this).getSelectedDevice());
	        localHashMap.put("TimeZones", SettingsStore.getInstance(Home.this).getTimeZone());
	        localHashMap.put("FilterWarn", SettingsStore.getInstance(Home.this).getAlarmSet());
	        localHashMap.put("Language", getResources().getConfiguration().locale.getLanguage());
	        localServerRequest.setResponseListener(Home.this);
	        localServerRequest.execute(localHashMap);
	        return;
	      }
	      catch (Exception localException)
	      {
	    	  localException.printStackTrace();
	      }
	    }
	  };	      
	  
	    /**
	     * Stops the Alert service, then ends the whole app process rather than only finishing this
	     * activity.
	     */
	    private class ExitListener
	  implements android.content.DialogInterface.OnClickListener
	{
		 public void onClick(DialogInterface dialog, int which){
			dialog.dismiss();
			Intent localIntent = new Intent(Home.this, Alert.class);
			localIntent.setPackage(getPackageName());
			Home.this.stopService(localIntent);
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		 }
	}
	private class CancelListener implements android.content.DialogInterface.OnClickListener{
		 public void onClick(DialogInterface dialog, int which){
			dialog.dismiss();
		}
    }
	  
}
