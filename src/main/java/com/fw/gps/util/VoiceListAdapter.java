/*
 * Feeds a list view with VoiceItem rows, where flag "1" marks a voice clip and any other flag a
 * photo, laid out left or right by isOwn. Tapping a clip downloads it on a worker thread into
 * TestRecord under the app's files directory. It then posts a Message to handler, which finds the
 * row through viewHolders, starts its animation and plays the file on the one shared MediaPlayer.
 * Tapping a photo opens ImageShow, and long presses confirm deletion, send a ServerRequest and
 * drop the row on a "1" reply. Checkbox state is stored on each item, where the selection methods
 * read it.
 */
package com.fw.gps.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.model.VoiceItem;
import com.fw.gps.xinmai.yichen.activity.ImageShow;
import com.nostra13.universalimageloader.core.ImageLoader;

import ui.TipDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.fw.gps.xinmai.yichen.R;

public class VoiceListAdapter extends BaseAdapter {
	/**
	 * Raw list, cast to VoiceItem everywhere. It is the caller's own list, so removals here change
	 * it too.
	 */
	private List items;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * One player serves all rows, so starting any clip stops the one before. release frees it.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();
	/**
	 * The last delete menu shown, cancelled before showDeleteMenu opens another.
	 */
	TipDialog dialog;

	public VoiceListAdapter(Context context, List items) {
		super();
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {

		// Matches getItemViewType: 0 for own items, 1 for the rest.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		if (((VoiceItem) items.get(position)).isOwn()) {
			return 0;
		} else {
			return 1;
		}

	}

	/**
	 * Animation of the row now playing. It is stopped before another row starts, on completion, on
	 * error and in stopPlaying.
	 */
	AnimationDrawable playingAnimation;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		final VoiceItem item = (VoiceItem) items.get(position);
		boolean own = item.isOwn();
		// The layout depends on flag and owner: an own voice item gets item_voice_right, and a
		// photo that is not own gets item_photo_left. convertView is not reused, so each call
		// inflates a fresh row.
		if (item.getFlag().equals("1")) {
			if (!own) {
				view = inflater.inflate(R.layout.item_voice_left, null);
			} else {
				view = inflater
						.inflate(R.layout.item_voice_right, null);

			}
		} else {
			if (!own) {
				view = inflater.inflate(R.layout.item_photo_left, null);
			} else {
				view = inflater.inflate(R.layout.item_photo_right, null);

			}
		}
		// A new holder is made on each call and stored under this position at the end, replacing
		// any older one. The handler later finds the row's image through it.
		ViewHolder holder = new ViewHolder();
		holder.nameView = view.findViewById(R.id.voice_name);
		holder.checkBox = view.findViewById(R.id.voice_check);
		holder.imageView = view.findViewById(R.id.voice_image);
		holder.timeView = view.findViewById(R.id.voice_time);
		holder.own = own;
		holder.nameView.setText(item.getName());
		// Read on every bind. setSelectionMode triggers a rebind, so all rows pick up the change.
		if (selectionMode) {
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		// The box shows the item's checked state, and changes are written back to the item, where
		// getSelectedIds and deleteSelected read it.
		holder.checkBox.setChecked(item.checked);
		holder.checkBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						item.checked = isChecked;
					}
				});
		if (item.getFlag().equals("1")) {
			if (!own) {
				// The handler casts this drawable to AnimationDrawable, so both voice drawables
				// must be animation lists.
				holder.imageView.setImageResource(R.drawable.voice_anim_left);
			} else {
				holder.imageView.setImageResource(R.drawable.voice_anim_right);
			}

			holder.timeView.setText(item.getTime());
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The download runs off the UI thread because it opens a network connection.
					// The handler brings the result back to the thread that created the adapter.
					new Thread(new Runnable() {
						@Override
						public void run() {
							Message message = new Message();

							String[] urlParts = ((VoiceItem) items.get(position))
									.getUrl().split("/");
							// The file name is the last URL segment, so a URL ending in
							// /rec/12.amr is saved as TestRecord/12.amr. Two URLs with the same
							// last segment map to one file.
							String filename = urlParts[urlParts.length - 1];
							int result = FileDownloader.downloadFile(
									((VoiceItem) items.get(position)).getUrl(),
									"TestRecord/", filename);
							// Only -1 counts as failure, so -2, an already stored file, plays like
							// a fresh download. The item id must parse with Integer.valueOf
							// because it becomes message.what.
							if (result == -1) {
								message.what = result;
							} else {
								message.what = Integer
										.valueOf(((VoiceItem) items
												.get(position)).getId());
								Bundle bundle = new Bundle();
								bundle.putString("name", filename);
								bundle.putInt("position", position);
								message.setData(bundle);
							}
							handler.sendMessage(message);
						}
					}).start();
				}
			});
			holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					confirmDeleteVoice(position);
					return false;
				}
			});
		} else {
			// Photos load asynchronously through the shared ImageLoader, with ImageFadeListener
			// passed as the loading listener.
			ImageLoader.getInstance().displayImage(((VoiceItem) items.get(position)).getUrl(),
					holder.imageView, new ImageFadeListener());
			holder.imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ImageShow.class);
					intent.putExtra("url", ((VoiceItem) items.get(position))
							.getUrl());
					context.startActivity(intent);
				}
			});
			holder.imageView
					.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							showDeleteMenu(position);
							return false;
						}
					});
		}
		viewHolders.put(position, holder);
		return view;

	}

	/**
	 * Offers deleting this photo (left button) or every photo (right button). Each choice asks
	 * again in an AlertDialog before sending DelVoiceImg with the selected device under the
	 * DevieID key.
	 */
	private void showDeleteMenu(final int position) {
		if (dialog != null) {
			dialog.cancel();
		}
		dialog = new TipDialog((Activity) context, context.getString(R.string.select_photo));
		dialog.show();

		dialog.leftButton.setText(R.string.delete_a_img);
		dialog.rightButton.setText(R.string.delete_all_img);
		dialog.closeButton.setText(R.string.cancel);
		dialog.leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(R.string.del_sel_photo_sure);
				builder.setTitle(R.string.notice);
				builder.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								ServerRequest request = new ServerRequest(
										context, 0, true,
										"DelVoiceImg", true);
								HashMap<String, Object> paramsHashMap = new HashMap<String, Object>();
								paramsHashMap.put("DevieID",
										SettingsStore.getInstance(context)
												.getSelectedDevice());
								paramsHashMap.put(
										"ImgID",
										((VoiceItem) items.get(position))
												.getId());
								request.setResponseListener(new ServerRequest.ResponseListener() {

									@Override
									public void onResponse(String taskName,
											int requestCode, String response) {
										// A reply of "1" means success. The row removed is the one
										// at the position captured when this view was bound.
										if (response.equals("1")) {
											items.remove(position);
											notifyDataSetChanged();
											Toast.makeText(
													context,
													R.string.del_suc,
													Toast.LENGTH_LONG).show();
										} else {
											Toast.makeText(context,
													R.string.del_failed,
													Toast.LENGTH_LONG).show();

										}
									}
								});
								request.execute(paramsHashMap);
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();

			}
		});
		dialog.rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(R.string.del_all_photo_sure);
				builder.setTitle(R.string.notice);
				builder.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								ServerRequest request = new ServerRequest(
										context, 0, true,
										"DelVoiceImg", true);
								HashMap<String, Object> paramsHashMap = new HashMap<String, Object>();
								paramsHashMap.put("DevieID",
										SettingsStore.getInstance(context)
												.getSelectedDevice());
								// The delete-all request sends ImgID 0 rather than one item's id.
								paramsHashMap.put("ImgID", 0);
								request.setResponseListener(new ServerRequest.ResponseListener() {

									@Override
									public void onResponse(String taskName,
											int requestCode, String response) {
										if (response.equals("1")) {
											// On success every non-voice item is removed locally
											// and voice clips stay. i-- re-checks the index the
											// next item shifted into, so [photo, photo, voice]
											// loses both photos.
											for (int i = 0; i < items.size(); i++) {
												if (!((VoiceItem) items.get(i))
														.getFlag().equals("1")) {
													items.remove(i);
													i--;
												}
											}
											notifyDataSetChanged();
											Toast.makeText(
													context,
													R.string.del_suc,
													Toast.LENGTH_LONG).show();
										} else {
											Toast.makeText(context,
													R.string.del_failed,
													Toast.LENGTH_LONG).show();

										}
									}
								});
								request.execute(paramsHashMap);
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});
	}

	/**
	 * Asks before deleting a voice clip, then sends DelDeviceVoice with the item's id. The row is
	 * removed only on a "1" reply.
	 */
	private void confirmDeleteVoice(final int position) {
		// 定义AlertDialog.Builder对象，当长按列表项的时候弹出确认删除对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(R.string.notice)
				.setMessage(context.getString(R.string.sure_to_delete))
				.setNegativeButton(context.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(context.getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								ServerRequest request = new ServerRequest(
										context, 1, true,
										"DelDeviceVoice");
								HashMap<String, Object> paramsHashMap = new HashMap<String, Object>();
								paramsHashMap.put("VoiceID", ((VoiceItem) items
										.get(position)).getId());
								request.setResponseListener(new ServerRequest.ResponseListener() {

									@Override
									public void onResponse(String taskName,
											int requestCode, String response) {
										if (response.equals("1")) {
											items.remove(position);
											notifyDataSetChanged();
											Toast.makeText(context,
													R.string.deleteSuccess,
													Toast.LENGTH_LONG).show();
										} else {
											Toast.makeText(context,
													R.string.deleteFailed,
													Toast.LENGTH_LONG).show();

										}
									}
								});
								request.execute(paramsHashMap);
							}
						});
		builder.create();
		builder.show();

	}

	/**
	 * Maps a position to its most recent ViewHolder. getView fills it, and handler reads it using
	 * the position carried in the message.
	 */
	Map viewHolders = new HashMap();

	static class ViewHolder {
		public TextView nameView;
		public ImageView imageView;// 语音和图片播放View
		public boolean own = false;
		public TextView timeView;// 时间
		public CheckBox checkBox;
	}

	/**
	 * Path of the clip now playing, or empty when none. playVoice compares against it to toggle
	 * playback.
	 */
	String playingPath = "";
	/**
	 * Created without a Looper argument, so it binds to the thread that constructs the adapter.
	 * That must be the UI thread for the animation and player calls to run there.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// what is -1 only for a failed download, which plays nothing and shows no message.
			if (msg.what != -1) {
				if (playingAnimation != null) {
					playingAnimation.stop();
				}
				// The previous row's animation is stopped above, so only the tapped row animates.
				ViewHolder holder = (ViewHolder) viewHolders
						.get(msg.getData().getInt("position"));
				playingAnimation = (AnimationDrawable) holder.imageView
						.getDrawable();
				playingAnimation.start();
				// Uses the same files directory and TestRecord/ folder that downloadFile wrote to
				// through FileStorage, plus the name from the bundle.
				playVoice(Application.getInstance().getContext()
						.getFilesDir().getAbsolutePath()
						+ "/TestRecord/"
						+ msg.getData().getString("name"));
			}
		}
	};

	/**
	 * Tapping the clip that is already playing stops it and clears playingPath, so taps toggle
	 * playback. An error is printed, clears playingPath and stops the row's animation.
	 */
	private void playVoice(String path) {
		try {
			// Whatever is playing stops first, so tapping any clip ends the current one.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			if (playingPath.equals(path)) {
				playingPath = "";
				playingAnimation.stop();
				return;
			}
			// reset returns the player to idle so a new source can be set after a stop or a
			// finished clip. prepare blocks until the file is ready.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			mediaPlayer.start();
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							if (playingAnimation != null) {
								playingAnimation.stop();
							}
							playingPath = "";
						}
					});
			// Set only after start succeeds. If any step throws, the catch leaves playingPath
			// empty.
			playingPath = path;
		} catch (Exception e) {
			e.printStackTrace();
			playingPath = "";
			playingAnimation.stop();
		}
	}

	boolean selectionMode;

	/**
	 * Joins the ids of checked items in list order with commas; for example, checked ids 3 and 7
	 * give "3,7". With no checked item the result is an empty string.
	 */
	public String getSelectedIds() {
		String ids = "";
		for (int i = 0; i < items.size(); i++) {
			if (((VoiceItem) items.get(i)).checked) {
				if (ids.length() == 0) {
					ids = ((VoiceItem) items.get(i)).getId();
				} else {
					ids = ids + "," + ((VoiceItem) items.get(i)).getId();
				}
			}
		}
		return ids;
	}

	/**
	 * Removes checked items locally only, with no server request. i-- re-checks the index the
	 * following item moved into.
	 */
	public void deleteSelected() {
		for (int i = 0; i < items.size(); i++) {
			if (((VoiceItem) items.get(i)).checked) {
				items.remove(i);
				i--;
			}
		}
		notifyDataSetChanged();
	}

	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
		// Rebinding every row makes the checkboxes appear or hide at once.
		notifyDataSetChanged();
	}

	public void stopPlaying() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		// The next tap on the stopped clip plays it again.
		playingPath = "";
		if (playingAnimation != null) {
			playingAnimation.stop();
		}
	}

	/** Frees the player; the owning screen calls this when it is destroyed. */
	public void release() {
		mediaPlayer.release();
	}
}
