/*
 * Turns a list of chat message beans into list rows, building a fresh row layout on every getView
 * call according to the message's type and direction. getView looks up the row's views into a
 * ViewHolder and passes it to the text, image or file handler. Each handler binds the content, a
 * long-press action sheet and the sending-status indicators. While a sent image or file is in
 * progress, a Timer stored per message id polls its status every 500 ms on the UI thread. The
 * move, copy and unzip sheet items open a directory chooser held in mDialog, and the host must
 * pass the result to onSelectDirectory or onCancelChooser.
 */
package com.dalteria.mybtchat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.utils.ImageUtils;
import com.dalteria.common.utils.SmileUtils;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.ActionSheetDialog.OnSheetItemClickListener;
import com.dalteria.common.widgets.dialog.ActionSheetDialog.SheetItemColor;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.common.widgets.dirchooser.DirectoryChooserConfigCsv;
import com.dalteria.common.widgets.dirchooser.DirectoryChooserFragment;
import com.dalteria.mybtchat.WeChatBean.Direct;
import com.dalteria.mybtchat.WeChatBean.Status;
import com.dalteria.mybtchat.WeChatBean.Type;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.StringUtils;
import com.dalteria.myreader.utils.ToastUtils;
import com.dalteria.myreader.utils.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MessageAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * The chooser opened from a file row's action sheet. It carries the operation code, the source
	 * path and, for move and copy, the message bean until onSelectDirectory or onCancelChooser
	 * sets it back to null. Opening another chooser overwrites it.
	 */
	private DirectoryChooserFragment mDialog;
	/**
	 * handleImageMessage passes IMAGE_DIR to showImageView when a sent image's local file does not
	 * exist.
	 */
	public final static String IMAGE_DIR = "chat/image/";
	public final static String VOICE_DIR = "chat/audio/";
	public final static String VIDEO_DIR = "chat/video";

	/**
	 * View type codes. getItemViewType returns 0, 1, 10, 11 or -1.
	 */
	public static final int MESSAGE_TYPE_RECV_TXT = 0;
	public static final int MESSAGE_TYPE_SENT_TXT = 1;
	public static final int MESSAGE_TYPE_SENT_IMAGE = 2;
	public static final int MESSAGE_TYPE_SENT_LOCATION = 3;
	public static final int MESSAGE_TYPE_RECV_LOCATION = 4;
	public static final int MESSAGE_TYPE_RECV_IMAGE = 5;
	public static final int MESSAGE_TYPE_SENT_VOICE = 6;
	public static final int MESSAGE_TYPE_RECV_VOICE = 7;
	public static final int MESSAGE_TYPE_SENT_VIDEO = 8;
	public static final int MESSAGE_TYPE_RECV_VIDEO = 9;

	public static final int MESSAGE_TYPE_SENT_FILE = 10;
	public static final int MESSAGE_TYPE_RECV_FILE = 11;
	public static final int MESSAGE_TYPE_SENT_VOICE_CALL = 12;
	public static final int MESSAGE_TYPE_RECV_VOICE_CALL = 13;
	public static final int MESSAGE_TYPE_SENT_VIDEO_CALL = 14;
	public static final int MESSAGE_TYPE_RECV_VIDEO_CALL = 15;

	/**
	 * Both fields refer to the same object, because the constructor casts the context to Activity.
	 */
	public Context context;
	public Activity activity;

	/**
	 * Backing list in display order. add and clear change it without notifying the list view.
	 */
	private List<WeChatBean> wechatBeans = new ArrayList<WeChatBean>();
	public LayoutInflater inflater;

	/**
	 * Holds one polling Timer per in-progress sent message, keyed by message id. When getView
	 * rebuilds the same row, the earlier timer is cancelled and a new one drives the new views.
	 */
	private Map<String, Timer> timers = new Hashtable<String, Timer>();

	/**
	 * Per-row view references filled by getView for the row's type; fields not looked up for that
	 * type stay null. In file and image rows, tv_chatcontent holds the percentage text rather than
	 * the message body.
	 */
	public static class ViewHolder {
		ImageView head_iv;
		ImageView iv_read_status; // "已读" 状态显示控件
		TextView tv_ack;
		TextView tv_delivered;
		TextView tv_file_name;
		TextView tv_file_size;
		TextView tv_file_state;
		TextView tv_userId;
		TextView tv_chatcontent;
		ProgressBar pb_sending; // 发送状态
		ImageView iv_sendPicture, msg_status;
		LinearLayout ll_container;
		LinearLayout container_status_btn;
		ImageView playBtn;
		TextView timeLength;
		TextView size;
		RelativeLayout rl_picture;
	}

	/**
	 * Uses -1 as the append marker of the two-argument add.
	 */
	public void add(WeChatBean bean) {
		int index = -1;
		add(index, bean);
	}

	/**
	 * An index of -1 or one greater than the size appends; for example, with 3 items, add(5, b)
	 * puts b at position 3. An index from 0 to size inserts and shifts the later items down. Any
	 * other negative index reaches ArrayList.add and throws IndexOutOfBoundsException.
	 */
	public void add(int index, WeChatBean bean) {
		if (index > wechatBeans.size() || index == -1) {
			wechatBeans.add(bean);
		} else {
			wechatBeans.add(index, bean);
		}
	}

	/**
	 * Must follow add or clear for the list view to redraw, since those methods do not notify it.
	 */
	public void refresh() {
		notifyDataSetChanged();
	}

	public void clear() {
		wechatBeans.clear();
	}

	/**
	 * The cast throws ClassCastException unless the context is an Activity, which dialogs, intents
	 * and runOnUiThread all need.
	 */
	public MessageAdapter(Context context, String username, int chatType) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.activity = (Activity) context;
	}

	@Override
	public int getCount() {
		return wechatBeans.size();
	}

	/**
	 * Returns null for positions past the end instead of throwing. A negative position still
	 * throws from the list.
	 */
	@Override
	public WeChatBean getItem(int position) {
		if (position >= wechatBeans.size())
			return null;
		return this.wechatBeans.get(position);
	}

	/**
	 * The id is the position itself, so ids shift when an item is inserted before it.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * TXT and SHARE share codes 0 and 1, FILE and FOLDER share 11 and 10, and every other type,
	 * IMAGE included, yields -1.
	 */
	@Override
	public int getItemViewType(int position) {
		WeChatBean message = getItem(position);
		if (message.getType() == Type.TXT) {
			return message.getDirect() == Direct.RECEIVE ? MESSAGE_TYPE_RECV_TXT
					: MESSAGE_TYPE_SENT_TXT;
		}

		if (message.getType() == Type.SHARE) {
			return message.getDirect() == Direct.RECEIVE ? MESSAGE_TYPE_RECV_TXT
					: MESSAGE_TYPE_SENT_TXT;
		}

		if (message.getType() == Type.FILE) {
			return message.getDirect() == Direct.RECEIVE ? MESSAGE_TYPE_RECV_FILE
					: MESSAGE_TYPE_SENT_FILE;
		}

		if (message.getType() == Type.FOLDER) {
			return message.getDirect() == Direct.RECEIVE ? MESSAGE_TYPE_RECV_FILE
					: MESSAGE_TYPE_SENT_FILE;
		}
		return -1;// invalid
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final WeChatBean wchatBean = getItem(position);
		final ViewHolder holder = new ViewHolder();
		// 布局随消息类型和方向而不同, 每次都新建视图
		convertView = createViewByMessage(wchatBean, position);
		// The ids looked up follow the inflated layout. Image rows take their progress bar from
		// progressBar instead of pb_sending.
		if (wchatBean.getType() == Type.TXT
				|| wchatBean.getType() == Type.SHARE) {
			try {
				holder.pb_sending = (ProgressBar) convertView
						.findViewById(R.id.pb_sending);
				holder.msg_status = (ImageView) convertView
						.findViewById(R.id.msg_status);
				holder.head_iv = (ImageView) convertView
						.findViewById(R.id.iv_userhead);
				holder.tv_chatcontent = (TextView) convertView
						.findViewById(R.id.tv_chatcontent);
				holder.tv_userId = (TextView) convertView
						.findViewById(R.id.tv_userid);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (wchatBean.getType() == Type.FILE
				|| wchatBean.getType() == Type.FOLDER) {
			try {
				holder.head_iv = (ImageView) convertView
						.findViewById(R.id.iv_userhead);
				holder.tv_file_name = (TextView) convertView
						.findViewById(R.id.tv_file_name);
				holder.tv_file_size = (TextView) convertView
						.findViewById(R.id.tv_file_size);
				holder.pb_sending = (ProgressBar) convertView
						.findViewById(R.id.pb_sending);
				holder.msg_status = (ImageView) convertView
						.findViewById(R.id.msg_status);
				holder.tv_file_state = (TextView) convertView
						.findViewById(R.id.tv_file_state);
				holder.ll_container = (LinearLayout) convertView
						.findViewById(R.id.ll_file_container);
				holder.tv_chatcontent = (TextView) convertView
						.findViewById(R.id.percentage);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Looked up in its own try, so a failure here leaves only tv_userId null and keeps the
			// file fields found above.
			try {
				holder.tv_userId = (TextView) convertView
						.findViewById(R.id.tv_userid);
			} catch (Exception e) {
			}

		} else if (wchatBean.getType() == Type.IMAGE) {
			try {
				holder.iv_sendPicture = (ImageView) convertView
						.findViewById(R.id.iv_sendPicture);
				holder.head_iv = (ImageView) convertView
						.findViewById(R.id.iv_userhead);
				holder.tv_chatcontent = (TextView) convertView
						.findViewById(R.id.percentage);
				holder.pb_sending = (ProgressBar) convertView
						.findViewById(R.id.progressBar);
				holder.msg_status = (ImageView) convertView
						.findViewById(R.id.msg_status);
				holder.tv_userId = (TextView) convertView
						.findViewById(R.id.tv_userid);
				holder.rl_picture = (RelativeLayout) convertView
						.findViewById(R.id.rl_picture);
			} catch (Exception e) {
			}
		}
		// The tag is set before the handlers run, so it holds the same holder that the handlers'
		// listeners and timers capture.
		convertView.setTag(holder);

		// TXT and SHARE both go to the text handler, which renders SHARE differently. Other types
		// get no binding.
		switch (wchatBean.getType()) {
		case IMAGE:
			handleImageMessage(wchatBean, holder, position, convertView);
			break;

		case TXT:
		case SHARE:
			handleTextMessage(wchatBean, holder, position);
			break;
		case FILE:
		case FOLDER:
			handleFileMessage(wchatBean, holder, position, convertView);
			break;
		default:
			break;
		}

		// 时间戳不显示
		TextView textView = ((TextView) convertView
				.findViewById(R.id.timestamp));
		// The text is still set while hidden, so making the view visible would show
		// getCreateDateTime.
		textView.setText(wchatBean.getCreateDateTime());
		textView.setVisibility(View.GONE);

		return convertView;
	}

	private void handleTextMessage(final WeChatBean message,
			ViewHolder holder, final int position) {
		// For SHARE the body is CSV that csvToMap parses into keys; title and url are shown as the
		// title, a full-width comma, a newline and then the url.
		String msg = message.getMsg();
		if (message.getType() == Type.SHARE) {
			Map<String, String> shareMap = CsvUtil.csvToMap(message.getMsg());
			String title = shareMap.get("title");
			String url = shareMap.get("url");
			msg = title + "，\n" + url;
		}
		// SmileUtils turns the text into spans, so the TextView is given BufferType.SPANNABLE to
		// keep them.
		Spannable span = SmileUtils.getSmiledText(context, msg);
		holder.tv_chatcontent.setText(span, BufferType.SPANNABLE);

		// Every text row gets the copy item; the three share items are added only when the type is
		// SHARE.
		holder.tv_chatcontent.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				ActionSheetDialog dialog = new ActionSheetDialog(activity)
						.builder().setCancelable(true)
						.setCanceledOnTouchOutside(true)
						.addSheetItem("复制", SheetItemColor.Red,
								new OnSheetItemClickListener() {

									@Override
									public void onClick(int which) {
										// Copies the raw message, so for a share message the CSV
										// text is copied rather than the displayed title and url.
										MyReaderHelper.copyToClipboard(activity,
												message.getMsg());

									}
								});

				if (message.getType() == Type.SHARE) {
					dialog.addSheetItem("系统分享", SheetItemColor.Red,
							new OnSheetItemClickListener() {

								@Override
								public void onClick(int which) {
									Map<String, String> shareMap = CsvUtil
											.csvToMap(message.getMsg());
									String title = shareMap.get("title");
									String url = shareMap.get("url");
									String strFolderSize = shareMap
											.get("foldersize");
									// The size text stays "0 k" unless the foldersize value passes
									// StringUtils.isNumeric. Only then does
									// FileUtils.formatFileSize format it.
									String strSize = "0 k";
									if (StringUtils.isNumeric(strFolderSize)) {
										strSize = FileUtils
												.formatFileSize(Long
														.parseLong(strFolderSize));
									}
									Intent intent = new Intent(
											Intent.ACTION_SEND);
									intent.setType("text/plain");

									// The character class removes <, >, :, *, | and / from the
									// title. The doubled backslash only escapes the < inside the
									// regex.
									intent.putExtra(Intent.EXTRA_TITLE, title
											.replaceAll("[\\<>:*|/]", ""));
									intent.putExtra(
											Intent.EXTRA_TEXT,
											title
													+ ": "
													+ url
													+ " ["
													+ strSize
													+ "] (分享自@读乐乐App)");
									activity.startActivity(Intent.createChooser(
											intent, "分享链接"));
								}
							});
					dialog.addSheetItem("分享给微信好友", SheetItemColor.Blue,
							new OnSheetItemClickListener() {

								@Override
								public void onClick(int which) {
									Map<String, String> shareMap = CsvUtil
											.csvToMap(message.getMsg());
									String title = shareMap.get("title");
									String url = shareMap.get("url");
									String strFolderSize = shareMap
											.get("foldersize");
									String strSize = "0 k";
									if (StringUtils.isNumeric(strFolderSize)) {
										strSize = FileUtils
												.formatFileSize(Long
														.parseLong(strFolderSize));
									}
									// Builds the share title from the title followed by the
									// formatted approximate size.
									String tempTitle = String
											.format("%s (网页大小大约:%s", title,
													strSize);

									// 0: 微信好友会话
									MyReaderHelper.shareToWechat(activity,
											0,
											url, tempTitle);

								}
							});
					dialog.addSheetItem("分享到朋友圈", SheetItemColor.Blue,
							new OnSheetItemClickListener() {

								@Override
								public void onClick(int which) {
									Map<String, String> shareMap = CsvUtil
											.csvToMap(message.getMsg());
									String title = shareMap.get("title");
									String url = shareMap.get("url");
									String strFolderSize = shareMap
											.get("foldersize");
									String strSize = "0 k";
									if (StringUtils.isNumeric(strFolderSize)) {
										strSize = FileUtils
												.formatFileSize(Long
														.parseLong(strFolderSize));
									}
									String tempTitle = String
											.format("%s (网页大小大约:%s", title,
													strSize);
									// 1: 朋友圈
									MyReaderHelper.shareToWechat(activity,
											1,
											url, tempTitle);

								}
							});
				}
				dialog.show();
				return true;
			}
		});

		// Only sent messages update the indicators. Received text rows keep their layout's default
		// visibility.
		if (message.getDirect() == Direct.SEND) {

			switch (message.getStatus()) {
			case SUCCESS: // 发送成功
				holder.pb_sending.setVisibility(View.GONE);
				holder.msg_status.setVisibility(View.GONE);
				break;
			case FAIL: // 发送失败
				holder.pb_sending.setVisibility(View.GONE);
				holder.msg_status.setVisibility(View.VISIBLE);
				break;
			case INPROGRESS: // 发送中
				holder.pb_sending.setVisibility(View.VISIBLE);
				holder.msg_status.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	}

	private void handleImageMessage(final WeChatBean message,
			ViewHolder holder, final int position, View convertView) {
		// Tags the progress bar with the row position.
		holder.pb_sending.setTag(position);
		// Taps open the image at the message path, and only if that file exists. The same listener
		// is set on the picture and, when present, on its container.
		final OnClickListener viewPicListerner = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				File f = new File(message.getMsg());
				if (f.exists()) {
					FileUtils.openFile(f, (Activity) context);
				}
			}
		};
		holder.iv_sendPicture.setOnClickListener(viewPicListerner);
		if (holder.rl_picture != null)
			holder.rl_picture.setOnClickListener(viewPicListerner);
		holder.iv_sendPicture.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				new ActionSheetDialog(activity).builder().setCancelable(true)
						.setCanceledOnTouchOutside(true)
						.addSheetItem("打开", SheetItemColor.Red, new OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								File f = new File(message.getMsg());
								if (f.exists()) {
									FileUtils.openFile(f,
											(Activity) context);
								}
							}
						}).show();
				return true;
			}
		});

		// A received image that is not in progress hides the progress bar and percentage text and
		// returns early. An in-progress received image skips this block and the rest of the
		// method.
		if (message.getDirect() == Direct.RECEIVE) {
			if (message.getStatus() != Status.INPROGRESS) {
				holder.pb_sending.setVisibility(View.GONE);
				holder.tv_chatcontent.setVisibility(View.GONE);
				// The placeholder is set before decoding, so it stays when showImageView gets no
				// bitmap.
				holder.iv_sendPicture
						.setImageResource(R.drawable.default_image);

				if (message.getMsg() != null) {
					String thumbFile = message.getMsg();
					showImageView(thumbFile, holder.iv_sendPicture,
							thumbFile, "", message);
				}

				return;
			}
		} else {
			// A sent image is given IMAGE_DIR only when the message path is null or the file does
			// not exist; otherwise the dir argument is null.
			String thumbFile = message.getMsg();
			if (thumbFile != null && (new File(thumbFile)).exists()) {
				showImageView(thumbFile, holder.iv_sendPicture, thumbFile,
						null, message);
			} else {
				showImageView(thumbFile, holder.iv_sendPicture, thumbFile,
						IMAGE_DIR, message);
			}

			switch (message.getStatus()) {
			case SUCCESS: // 发送成功
				holder.pb_sending.setVisibility(View.GONE);
				holder.tv_chatcontent.setVisibility(View.GONE);
				holder.msg_status.setVisibility(View.GONE);
				break;
			case FAIL: // 发送失败
				holder.pb_sending.setVisibility(View.GONE);
				holder.tv_chatcontent.setVisibility(View.GONE);
				holder.msg_status.setVisibility(View.VISIBLE);
				break;
			case INPROGRESS: // 发送中
				holder.msg_status.setVisibility(View.GONE);
				holder.pb_sending.setVisibility(View.VISIBLE);
				holder.tv_chatcontent.setVisibility(View.VISIBLE);
				// A timer from an earlier row for this message is replaced, so only one runs.
				Timer oldTimer = timers.remove(message.getMsgId());
				if (oldTimer != null) {
					oldTimer.cancel();
				}
				// The task first runs at once, then every 500 ms on the Timer's thread. It posts
				// to the UI thread because views may only be changed there. It cancels itself on
				// SUCCESS or FAIL and keeps polling while the status is INPROGRESS. A cancelled
				// timer stays in the map until a later getView for the same id removes it.
				final Timer timer = new Timer();
				timers.put(message.getMsgId(), timer);
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (message.getStatus() == Status.SUCCESS) {
									holder.pb_sending.setVisibility(View.GONE);
									holder.tv_chatcontent.setVisibility(View.GONE);
									timer.cancel();
								} else if (message.getStatus() == Status.FAIL) {
									holder.pb_sending.setVisibility(View.GONE);
									holder.tv_chatcontent.setVisibility(View.GONE);
									holder.msg_status.setVisibility(View.VISIBLE);
									timer.cancel();
								}
							}
						});
					}
				}, 0, 500);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Decodes the local file through ImageUtils.decodeScaleImage with 160 by 160 as the size
	 * arguments. On success it sets the bitmap and a tap listener that opens the file. The result
	 * is true whether or not decoding succeeded.
	 */
	private boolean showImageView(String localUrl,
			final ImageView imageView, String remoteUrl,
			final String dir, final WeChatBean message) {
		Bitmap bitmap = null;

		bitmap = ImageUtils.decodeScaleImage(localUrl, 160, 160);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			imageView.setClickable(true);
			imageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					File f = new File(message.getMsg());
					if (f.exists()) {
						FileUtils.openFile(f, (Activity) context);
					}
				}
			});
			return true;
		}
		return true;
	}

	private void handleFileMessage(final WeChatBean message, ViewHolder holder,
			final int position, View convertView) {
		// The message body holds the file path. It is used for display, for opening the file and
		// as the source of every action below.
		final String filePath = message.getMsg();

		String file_prefex = Environment.getExternalStorageDirectory()
				.toString();
		// The external storage root is removed from the shown name; with root /sdcard, the path
		// /sdcard/Download/a.txt is shown as /Download/a.txt.
		holder.tv_file_name.setText(filePath.replace(file_prefex, ""));
		// The size text comes from getMsgLen rather than from the file on disk.
		holder.tv_file_size.setText(FileUtils.getFileSize(message.getMsgLen()));
		holder.ll_container.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				File f = new File(filePath);
				if (f.exists()) {
					FileUtils.openFile(f, (Activity) context);
				}
			}
		});

		// The long-press sheet offers move, copy, show path and delete, plus unzip for names
		// ending in .zip.
		holder.ll_container.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ActionSheetDialog dialog = new ActionSheetDialog(activity)
						.builder();
				dialog.setCancelable(true).setCanceledOnTouchOutside(true)
						.addSheetItem("移动到", SheetItemColor.Red,
								new OnSheetItemClickListener() {

									@Override
									public void onClick(int which) {
										final String file_prefex = Environment
												.getExternalStorageDirectory()
												.toString();

										// The move chooser starts in a fixed folder under external
										// storage. If getCanonicalPath throws, the read-only and
										// new-name options after it in the try are also not set.
										File chatDir = new File(file_prefex
												+ "/Pictures/dulele/btchat/");
										DirectoryChooserConfigCsv config = new DirectoryChooserConfigCsv();
										try {
											config.initialDirectory(chatDir
													.getCanonicalPath());
											config.allowReadOnlyDirectory(false);
											config.allowNewDirectoryNameModification(true);
										} catch (IOException e) {
											e.printStackTrace();
										}
										mDialog = DirectoryChooserFragment
												.newInstance(config);
										// 0 is FILE_MOVE, read back in onSelectDirectory. setData
										// hands over the bean so its path can be updated once the
										// move is done.
										mDialog.setOperType(0);
										mDialog.setSrcFile(filePath);
										mDialog.setData(message);
										mDialog.show(activity.getFragmentManager(), null);
									}
								});

				dialog.addSheetItem("复制到", SheetItemColor.Blue,
						new OnSheetItemClickListener() {

							@Override
							public void onClick(int which) {
								final String file_prefex = Environment
										.getExternalStorageDirectory()
										.toString();

								// The copy chooser starts in a different fixed folder than the
								// move chooser.
								File chatDir = new File(file_prefex
										+ "/AppData/dulele/btchat/");
								DirectoryChooserConfigCsv config = new DirectoryChooserConfigCsv();
								try {
									config.initialDirectory(chatDir
											.getCanonicalPath());
									config.allowReadOnlyDirectory(false);
									config.allowNewDirectoryNameModification(true);
								} catch (IOException e) {
									e.printStackTrace();
								}
								mDialog = DirectoryChooserFragment
										.newInstance(config);
								// 1 is FILE_COPY. The bean is attached, but only the move branch
								// reads it.
								mDialog.setOperType(1);
								mDialog.setSrcFile(filePath);
								mDialog.setData(message);
								mDialog.show(activity.getFragmentManager(), null);
							}
						});

				dialog.addSheetItem("提示文件路径", SheetItemColor.Blue,
						new OnSheetItemClickListener() {

							@Override
							public void onClick(int which) {
								// Shows the full stored path, which the row itself shows without
								// the storage root.
								ToastUtils.show(activity, message.getMsg());
							}
						});
				dialog.addSheetItem("删除本地文件", SheetItemColor.Blue,
						new OnSheetItemClickListener() {

							@Override
							public void onClick(int which) {
								// Deletion runs only after the positive button of the confirm
								// dialog. A failure is only printed. The bean and the row are left
								// unchanged either way.
								new AlertSheetDialog(context).builder().setTitle("是否删除本地文件")
										.setMsg(String.format("是否删除? [%s]", filePath))
										.setPositiveButton("狠心删除", new OnClickListener() {
											
											@Override
											public void onClick(View v) {
												try {
													FileUtils.forceDelete(new File(filePath));
												} catch (Exception e) {
													e.printStackTrace();
												}
												
											}
										}).setNegativeButton("取消", new OnClickListener() {
											
											@Override
											public void onClick(View v) {
												
											}
										}).show();
							}
						});
				// The .zip check ignores case under the default locale.
				if (filePath != null) {
					if (filePath.toLowerCase(Locale.getDefault()).endsWith(
							".zip")) {
						dialog.addSheetItem("解压到", SheetItemColor.Blue,
								new OnSheetItemClickListener() {

									@Override
									public void onClick(int which) {
										// Unzip starts in the backup folder and attaches no bean,
										// so a finished unzip leaves the message unchanged.
										File chatDir = new File(DirectoryHelper.getBackupFolder());
										DirectoryChooserConfigCsv config = new DirectoryChooserConfigCsv();
										try {
											config.initialDirectory(chatDir
													.getCanonicalPath());
											config.allowReadOnlyDirectory(false);
											config.allowNewDirectoryNameModification(true);
										} catch (IOException e) {
											e.printStackTrace();
										}
										mDialog = DirectoryChooserFragment
												.newInstance(config);
										mDialog.setOperType(2);
										mDialog.setSrcFile(filePath);
										mDialog.show(activity.getFragmentManager(), null);
									}
								});
					}
				}

				dialog.show();
				return true;
			}
		});

		// A received file row always shows the Have_downloaded text, whatever its status, and
		// starts no timer.
		if (message.getDirect() == Direct.RECEIVE) {
			// 接收的消息
			System.err.println("it is receive msg");
			String str = context.getResources().getString(
					R.string.Have_downloaded);
			holder.tv_file_state.setText(str);
			return;
		} else {
			// 发送的消息
			switch (message.getStatus()) {
			case SUCCESS: // 发送成功

				// File rows hide with INVISIBLE rather than GONE, so the hidden indicators keep
				// their space in the layout.
				holder.pb_sending.setVisibility(View.INVISIBLE);
				holder.tv_chatcontent.setVisibility(View.INVISIBLE);
				holder.msg_status.setVisibility(View.INVISIBLE);
				break;
			case FAIL: // 发送失败

				holder.pb_sending.setVisibility(View.INVISIBLE);
				holder.tv_chatcontent.setVisibility(View.INVISIBLE);
				holder.msg_status.setVisibility(View.VISIBLE);
				break;
			case INPROGRESS: // 发送中
				// As with images, a timer left from an earlier getView for this message id is
				// cancelled, so one timer per id drives the newest views.
				Timer oldTimer = timers.remove(message.getMsgId());
				if (oldTimer != null)
					oldTimer.cancel();
				// set a timer
				final Timer timer = new Timer();
				timers.put(message.getMsgId(), timer);
				timer.schedule(
						new TimerTask() {

							@Override
							public void run() {
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// Each tick shows the progress bar and percentage, then
										// hides them if the status is final. On failure the toast
										// appears once, because the timer is cancelled straight
										// after it.
										holder.pb_sending
												.setVisibility(View.VISIBLE);
										holder.tv_chatcontent
												.setVisibility(View.VISIBLE);

										if (message.getStatus() == Status.SUCCESS) {
											holder.pb_sending
													.setVisibility(View.INVISIBLE);
											holder.tv_chatcontent
													.setVisibility(View.INVISIBLE);
											timer.cancel();
										} else if (message.getStatus() == Status.FAIL) {
											holder.pb_sending
													.setVisibility(View.INVISIBLE);
											holder.tv_chatcontent
													.setVisibility(View.INVISIBLE);
											holder.msg_status
													.setVisibility(View.VISIBLE);
											ToastUtils
													.show(activity,
															activity.getString(R.string.send_fail)
																	+ activity
																			.getString(R.string.connect_failuer_toast));
											timer.cancel();
										}
									}
								});
							}
						}, 0, 500);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Operation codes stored on the chooser. FILE_MOVE, FILE_COPY and FILE_UNZIP match the 0, 1
	 * and 2 passed to setOperType. onSelectDirectory has no branch for FILE_DIR or FILE_FILES.
	 */
	public static final int	FILE_MOVE	= 0;
	public static final int	FILE_COPY	= 1;
	public static final int	FILE_UNZIP	= 2;
	public static final int	FILE_DIR	= 3;
	public static final int	FILE_FILES	= 4;

	/**
	 * Row clicks are handled by the listeners each handler sets, so this method does nothing.
	 */
	@Override
	public void onClick(View v) {

	}

	public void onSelectFiles(File[] files) {

	}

	/**
	 * Called by the host with the directory picked in mDialog. It dismisses the chooser, runs the
	 * stored operation and then sets mDialog to null. Nothing happens when no chooser is pending.
	 */
	public void onSelectDirectory(String dir) {
		if (mDialog != null) {
			mDialog.dismiss();
			if (mDialog.getOperType() == FILE_MOVE) {
				File f = new File(mDialog.getSrcFile());
				if (f.exists()) {
					// The target keeps the source's name inside the chosen directory; for example,
					// /x/a.txt chosen into /y becomes /y/a.txt. Choosing the source's own folder
					// returns without doing anything.
					File fTo = new File(dir, f.getName());
					if (fTo.equals(f)) {
						return;
					}
					// A file is moved with renameTo; if that returns false, no message is shown
					// and the file stays where it is. A folder is copied and its source is deleted
					// only if the target then exists as a directory.
					if (f.isFile()) {
						if (f.renameTo(fTo)) {
							ToastUtils.show(activity, "文件移动成功:" + fTo);
						}
					} else {
						try {
							FileUtils.copyDirectory(f, fTo);
							if (fTo.exists() && fTo.isDirectory()) {
								ToastUtils.show(activity, "文件移动成功:" + fTo);
								FileUtils.deleteDirectory(f);
							}
						} catch (IOException e) {
							ToastUtils.show(activity, "文件移动失败:" + e.getMessage());
						}
					}
					// Only move and copy set data. Once the source is gone, the bean's path is
					// pointed at the new location and the list is redrawn.
					if(!f.exists() && mDialog.getData() instanceof WeChatBean) {
						WeChatBean chatBean = (WeChatBean) mDialog.getData();
						try {
							chatBean.setMsg(fTo.getCanonicalPath());
							notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (mDialog.getOperType() == FILE_COPY) {
				File f = new File(mDialog.getSrcFile());
				if (f.exists()) {
					File fTo = new File(dir, f.getName());
					if (fTo.equals(f)) {
						return;
					}
					// The toast names the chosen directory, not the new path. An IOException shows
					// its message instead.
					try {
						if (f.isFile()) {
							FileUtils.copyFile(f, fTo);
							ToastUtils.show(activity, "文件复制成功:" + dir);
						} else {
							FileUtils.copyDirectory(f, fTo);
							ToastUtils.show(activity, "文件夹复制成功:" + dir);
						}
					} catch (IOException e) {
						ToastUtils.show(activity, "文件复制失败:" + e.getMessage());
					}

				}
			} else if (mDialog.getOperType() == FILE_UNZIP) {
				File f = new File(mDialog.getSrcFile());
				// Runs only for an existing regular file. The success toast is shown as soon as
				// unZip returns.
				if (f.exists() && f.isFile()) {
					ZipUtil.unZip(mDialog.getSrcFile(), dir);
					ToastUtils.show(activity, "文件解压成功:" + dir);
				}
			}

			mDialog = null;
		}
	}

	/**
	 * Called by the host when the chooser closes without a choice.
	 */
	public void onCancelChooser() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null; // a cancelled move/copy is not run on the next chooser's result
		}
	}

	/**
	 * Inflates with no parent. IMAGE and FILE/FOLDER get their own layouts; TXT, SHARE and every
	 * other type use the message layouts.
	 */
	private View createViewByMessage(WeChatBean message, int position) {
		switch (message.getType()) {
		case IMAGE:
			View gestureView = null;
			gestureView = message.getDirect() == Direct.RECEIVE ? inflater
					.inflate(R.layout.row_received_picture, null) : inflater
					.inflate(R.layout.row_sent_picture, null);
			return gestureView;
		case FILE:
		case FOLDER:
			return message.getDirect() == Direct.RECEIVE ? inflater.inflate(
					R.layout.chat_row_received_file, null) : inflater.inflate(
					R.layout.chat_row_sent_file, null);
		default:
			return message.getDirect() == Direct.RECEIVE ? inflater.inflate(
					R.layout.chat_row_received_message, null) : inflater
					.inflate(R.layout.chat_row_sent_message, null);
		}
	}

}
