/*
 * Runs a Bluetooth chat screen: it checks for an adapter, asks the user to turn Bluetooth on, then
 * builds a MyBtChatService that reports back through mHandler. Outgoing text is encoded as GBK
 * bytes, and files, folders and images are handed to the service, mostly from AsyncTask threads.
 * mHandler receives state, read, write, progress, toast and snackbar messages and updates the
 * message list, the action bar subtitle, one shared progress dialog and one snackbar. A received
 * file whose name ends in DLL_ZIP_BT is unzipped and imported into the database and the offline
 * folder. When the screen is opened from a share, the device picker opens at once, and doShare
 * packs and sends the shared data only after the connection is reported.
 */
package com.dalteria.mybtchat;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.ExpandGridView;
import com.dalteria.common.widgets.dirchooser.DirectoryChooserConfigCsv;
import com.dalteria.common.widgets.dirchooser.DirectoryChooserFragment;
import com.dalteria.common.widgets.filechooser.FileChooserConfigCsv;
import com.dalteria.common.widgets.filechooser.FileChooserFragment;
import com.dalteria.common.widgets.imageselector.utils.ImageSelectorUtils;
import com.dalteria.common.widgets.text.PasteEditText;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.Mr_Offline;
import com.dalteria.myreader.db.dao.Mr_TaskList;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.myreader.utils.ToastUtils;
import com.dalteria.myreader.utils.ZipUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 此类负责界面显示层、提供蓝牙开启和停止逻辑
 * 
 */
public class MyBtChatFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = "MyBtChatFragment";

	// 缓存文件后缀，用于区分用户直接上传的文件
	private static final String DLL_ZIP_BT = ".dll.zip.bt";
	// Intent request codes
	private static final int REQ_CONNECT_DEVICE_SECURE = 111;
	/**
	 * These request codes return to onActivityResult, which tests MyBtChat's request codes before
	 * its own switch, so they must not collide with those values.
	 */
	private static final int REQ_CONNECT_DEVICE_INSECURE = 112;
	private static final int REQ_ENABLE_BLUETOOTH = 113;
	/**
	 * Started by a long press on the compose field; the picked URI is turned into a path, shown in
	 * that field and then sent as a file.
	 */
	private static final int REQ_BROWSER_FILE = 114; // 长按发送文件

	// Layout Views
	private ListView mMsgListView;
	private EditText mMsgInputText;
	private Button mSendMsgButton;
	private Button mSendFileButton;
	/**
	 * Created once in onCreate; mHandler reuses it for both receive and send progress and resets
	 * it to 0 when a transfer reaches 100.
	 */
	private ProgressDialog sendProgressDialog;
    private PasteEditText mETContent;
    private Button btnMore;
    private Button buttonSend;
    /**
     * Fetched lazily by the first hideKeyboard call, then kept.
     */
    private InputMethodManager manager;
    /**
     * Panel below the input bar, toggled by more(), editClick, the mETContent click listener and
     * sendPicture.
     */
    private View more;
    private RelativeLayout edittext_layout;
    private ImageView iv_emoticons_normal;
    private ImageView iv_emoticons_checked;
    private LinearLayout emojiIconContainer;
    private LinearLayout btnContainer;
    private ViewPager expressionViewpager;
    /**
     * Must be filled by getExpressionRes before getGridChildView runs, because each page is a
     * slice of this list.
     */
    private List<String> reslist;
    
    // 展示相对隐蔽的信息、同时不阻扰用户操作
    protected Snackbar snackbar;

	// 文件选择
	private DirectoryChooserFragment mDialog;
	/**
	 * Set by selectFileFromLocal and cleared by onSelectFiles or onCancelChooser, so it is
	 * non-null only while that chooser is open.
	 */
	private FileChooserFragment mFileDialog;

	// Name of the connected device
	private String mConnectedDeviceName = null;
	// Array adapter for the conversation thread
	private MessageAdapter mMsgListArrayAdapter;
	// String buffer for outgoing messages
	private StringBuffer mOutStringBuffer;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the services
	private MyBtChatService mChatService = null;

	// 是否来源于分享
	private boolean isSharedFromBluetooth = false;
	/**
	 * All three flags come from "true" string extras on the launching Intent; doShare tests the
	 * URL flag first, then the image flag, then the plain shared flag.
	 */
	private boolean isSharedUrlFromBluetooth = false;
	private boolean isSharedImageFromBluetooth = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// used.
		setHasOptionsMenu(true);
		// Get the local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			FragmentActivity activity = getActivity();
			ToastUtils.showLong(getActivity(), "蓝牙设备不可用！");
			activity.finish();
		}
		// One dialog for the fragment's whole life; mHandler only updates its text and progress.
		sendProgressDialog = new ProgressDialog(getActivity());

		// Comparing "true" against the extra means an absent extra gives false instead of
		// throwing, because "true".equals(null) is false.
		isSharedFromBluetooth = "true".equals(getActivity().getIntent().getStringExtra("EXTRA_SHARED_FROM_BT"));
		isSharedUrlFromBluetooth = "true".equals(getActivity().getIntent().getStringExtra("EXTRA_SHARED_URL_FROM_BT"));
		isSharedImageFromBluetooth = "true".equals(getActivity().getIntent().getStringExtra("EXTRA_SHARED_IMAGE_FROM_BT"));

		// The picker opens here, but nothing is shared yet: doShare runs only when mHandler later
		// sees STATE_CONNECTED.
		if (isSharedFromBluetooth) {
			// Launch the DeviceListActivity to see devices and do scan
			Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
			// The chosen device comes back to onActivityResult under REQ_CONNECT_DEVICE_SECURE,
			// which calls connectDevice(data, true).
			startActivityForResult(serverIntent, REQ_CONNECT_DEVICE_SECURE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// If BT is not on, request that it be enabled.
		// setupChat() will then be called during onActivityResult
		if (mBluetoothAdapter == null) { // no adapter: onCreate is closing the screen
			return;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQ_ENABLE_BLUETOOTH);
			// Otherwise, setup the chat session
		} else {
			// onStart runs again on every return to the screen, so the null test keeps setupChat
			// from running twice; setupChat builds mChatService with mHandler, so all service
			// events reach that handler.
			if (mChatService == null)
				setupChat();
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		return inflater.inflate(R.layout.fragment_bluetooth_chat, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		// These lookups must happen before setupChat, which sets listeners on the same fields; the
		// fragment lifecycle calls onViewCreated before onStart.
		mMsgListView = (ListView) view.findViewById(R.id.list_msg);
		mMsgInputText = (EditText) view.findViewById(R.id.edit_text_out);
		mSendMsgButton = (Button) view.findViewById(R.id.button_send);
		mSendFileButton = (Button) view.findViewById(R.id.button_sendfile);
		
		
        edittext_layout = (RelativeLayout) view.findViewById(R.id.edittext_layout);
        buttonSend = (Button) view.findViewById(R.id.btn_send);
        iv_emoticons_normal = (ImageView) view.findViewById(R.id.iv_emoticons_normal);
        iv_emoticons_checked = (ImageView) view.findViewById(R.id.iv_emoticons_checked);
        btnMore = (Button) view.findViewById(R.id.btn_more);
        more = view.findViewById(R.id.more);
        emojiIconContainer = (LinearLayout) view.findViewById(R.id.ll_face_container);
        btnContainer = (LinearLayout) view.findViewById(R.id.ll_btn_container);
        mETContent = (PasteEditText) view.findViewById(R.id.et_sendmessage);
        expressionViewpager = (ViewPager) view.findViewById(R.id.vPager);
        // With 62 as the bound the list holds 63 names, f_static_00 through f_static_062.
        reslist = getExpressionRes(62);
        List<View> list = new ArrayList<View>();
        // Three pages: getGridChildView slices reslist by the page number passed here.
        View gv1 = getGridChildView(1);
        View gv2 = getGridChildView(2);
        View gv3 = getGridChildView(3);
        list.add(gv1);
        list.add(gv2);
        list.add(gv3); 
        // The ViewPager shows the three grid views in the order they were added.
        expressionViewpager.setAdapter(new ExpressionPagerAdapter(list));
        // The panel entries all report to this fragment's onClick.
        addListeners(view);
        
        // 不支持的功能
        view.findViewById(R.id.view_video).setEnabled(false);
        // A disabled view does not deliver clicks, so these four stay inert even though
        // addListeners gives them a listener.
        view.findViewById(R.id.view_location).setEnabled(false);
        view.findViewById(R.id.view_audio).setEnabled(false);
        view.findViewById(R.id.view_camera).setEnabled(false);
        
	}

	/**
     * 监听事件
     */
    protected void addListeners(View view) {
        // Camera, video, location and audio have no case in onClick, so a click on them only runs
        // hideKeyboard.
        view.findViewById(R.id.view_camera).setOnClickListener(this);
        view.findViewById(R.id.view_file).setOnClickListener(this);
        view.findViewById(R.id.view_folder).setOnClickListener(this);
        view.findViewById(R.id.view_video).setOnClickListener(this);
        view.findViewById(R.id.view_photo).setOnClickListener(this);
        view.findViewById(R.id.view_location).setOnClickListener(this);
        view.findViewById(R.id.view_audio).setOnClickListener(this);
    }
	
	/**
	 * Set up the UI and background operations for chat.
	 */
	private void setupChat() {
		// Initialize the array adapter for the conversation thread
		mMsgListArrayAdapter = new MessageAdapter(getActivity(), "", 0);
		// The adapter starts empty; mHandler adds a bean for every read or written message and
		// clears the list on each new connection.
		mMsgListView.setAdapter(mMsgListArrayAdapter);
		// A null divider removes the separator line drawn between list rows.
		mMsgListView.setDivider(null);

		// Initialize the compose field with a listener for the return key
		mMsgInputText.setOnEditorActionListener(mWriteListener);

		// Initialize the send button with a listener that for click events
		mSendMsgButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Send a message using content of the edit text widget
				View view = getView();
				// getView returns null once the view is destroyed, so the send is skipped in that
				// case.
				if (null != view) {
					TextView textView = (TextView) view.findViewById(R.id.edit_text_out);
					// R.id.edit_text_out is the same view held in mMsgInputText, so this reads the
					// compose field.
					String message = textView.getText().toString();
                    sendMessage(message);
					// Emptying the buffer and setting it clears the input; this happens even when
					// sendMessage refused because no device is connected.
					mOutStringBuffer.setLength(0);
					mMsgInputText.setText(mOutStringBuffer);
				}
			}
		});

		mMsgInputText.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, REQ_BROWSER_FILE);
				return true;
			}
		});
		
		btnMore.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                more(more);
            }
        });
        btnMore.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
              // Returning true consumes the long press, so no click and no panel toggle follow it.
              return true;
          }
      });
        mSendFileButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                View view = getView();
                if (null != view) {
                    TextView textView = (TextView) view.findViewById(R.id.edit_text_out);
                    // The text of the compose field is taken as a file path, not as a chat
                    // message.
                    String filename = textView.getText().toString();
                    if(mChatService.getState() != 3){ // 未处于已连接状态
                        ToastUtils.show(getActivity(), "蓝牙设备未连接");
                        return;
                    }
                    
                    // asynSendFile ignores an empty name and does the send on a background thread,
                    // then clears the input on the main thread.
                    asynSendFile(filename, WeChatBean.Type.FILE);
                }
            }
        });
        
		
		mETContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	          @Override
	          public void onFocusChange(View v, boolean hasFocus) {
	              if (hasFocus) {
	                  edittext_layout.setBackgroundResource(R.drawable.input_bar_bg_active);
	              } else {
	                  edittext_layout.setBackgroundResource(R.drawable.input_bar_bg_normal);
	              }

	          }
	      });

	  	mETContent.setOnClickListener(new OnClickListener() {

	  		@Override
	  		public void onClick(View v) {
	  			// Tapping the field closes the more panel and the emoji and button grids, and
	  			// shows the normal emoji icon.
	  			edittext_layout.setBackgroundResource(R.drawable.input_bar_bg_active);
	  			more.setVisibility(View.GONE);
	  			iv_emoticons_normal.setVisibility(View.VISIBLE);
	  			iv_emoticons_checked.setVisibility(View.INVISIBLE);
	  			emojiIconContainer.setVisibility(View.GONE);
	  			btnContainer.setVisibility(View.GONE);
	  		}
	  	});
	  	mETContent.addTextChangedListener(new TextWatcher() {
	  		public void onTextChanged(CharSequence s, int start, int before, int count) {
	  			// The send button replaces the more button only while there is text; typing "a"
	  			// shows send, deleting it brings more back.
	  			if (!TextUtils.isEmpty(s)) {
	  				btnMore.setVisibility(View.GONE);
	  				buttonSend.setVisibility(View.VISIBLE);
	  			} else {
	  				btnMore.setVisibility(View.VISIBLE);
	  				buttonSend.setVisibility(View.GONE);
	  			}
	  		}

	  		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	  		}

	  		public void afterTextChanged(Editable s) {
	  		}
	  	});
		// Initialize the BluetoothChatService to perform bluetooth connections
		mChatService = new MyBtChatService(getActivity(), mHandler);

		// Initialize the buffer for outgoing messages
		mOutStringBuffer = new StringBuffer("");
	}

	/**
	 * The bound is inclusive, and the number is appended to "f_static_0" without padding: x = 5
	 * gives f_static_05, x = 12 gives f_static_012.
	 */
	public List<String> getExpressionRes(int getSum){
        List<String> reslist = new ArrayList<String>();
        for(int x=0 ;x<=getSum;x++){
            String filename = "f_static_0"+x;
              reslist.add(filename);

        }
        return reslist;

    }
    /**
     * A page number other than 1, 2 or 3 yields a grid holding only the delete cell.
     */
    private View getGridChildView(int i) {
        View view = View.inflate(getContext(), R.layout.expression_gridview, null);
        ExpandGridView gv = (ExpandGridView) view.findViewById(R.id.gridview);
        List<String> list = new ArrayList<String>();
        
        // Page 1 takes indices 0 to 20 (21 faces), page 2 21 to 41 and page 3 42 to the end; every
        // page ends with a delete cell.
        if(i==1){
            // subList is a view of reslist; addAll copies it into list, so adding the delete entry
            // below does not change reslist.
            List<String> list1 = reslist.subList(0, 21);
              list.addAll(list1);
          }else if(i==2){
              list.addAll(reslist.subList(21, 42));
          }else if(i==3){
              // With the 63 names of onViewCreated, page 3 gets indices 42 to 62, which is 21
              // names like the other pages.
              list.addAll(reslist.subList(42, reslist.size()));
          }
        // The delete cell is therefore at position 21 on each full page.
        list.add("delete_expression");
        final ExpressionAdapter expressionAdapter = new 
        		ExpressionAdapter(getContext(), 1, list);
        gv.setAdapter(expressionAdapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        return view;
    }
	private void hideKeyboard() {
		if (manager == null) {
			// getContext().INPUT_METHOD_SERVICE reads the static Context constant through an
			// instance.
			manager = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
		}
		// When the window's soft input mode is already SOFT_INPUT_STATE_HIDDEN nothing is done.
		if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			// hideSoftInputFromWindow needs the window token of the focused view, so with no focus
			// there is nothing to hide.
			if (getActivity().getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	/**
	 * Three states: panel gone opens it on the button grid; panel open on the emoji grid switches
	 * to the button grid; panel open on the button grid closes it.
	 */
	public void more(View more) {
        if (more.getVisibility() == View.GONE) {
        	System.out.println("more gone");
        	hideKeyboard();
        	more.setVisibility(View.VISIBLE);
        	btnContainer.setVisibility(View.VISIBLE);
        	emojiIconContainer.setVisibility(View.GONE);
        } else {
        	if (emojiIconContainer.getVisibility() == View.VISIBLE) {
        		emojiIconContainer.setVisibility(View.GONE);
        		btnContainer.setVisibility(View.VISIBLE);
        		iv_emoticons_normal.setVisibility(View.VISIBLE);
    			iv_emoticons_checked.setVisibility(View.INVISIBLE);
            } else {
            	more.setVisibility(View.GONE);
            }
            
        }

    }
	/**
	 * Scrolls the list to its last row and closes the more panel if it was open.
	 */
	public void editClick(View view) {
		mMsgListView.setSelection(mMsgListView.getCount() - 1);
		if (more.getVisibility() == View.VISIBLE) {
			more.setVisibility(View.GONE);
			iv_emoticons_normal.setVisibility(View.VISIBLE);
			iv_emoticons_checked.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onClick(View view) {
		// The keyboard is hidden for every click routed here, before the switch, including views
		// with no case.
		hideKeyboard();
		switch (view.getId()) {
	    // Sends the text of mETContent, the field whose text watcher shows btn_send, and clears it
	    // the same way the other send paths do.
	    case R.id.btn_send:
	    	sendMessage(mETContent.getText().toString());
			mOutStringBuffer.setLength(0);
			mETContent.setText(mOutStringBuffer);
			break;
	    case R.id.view_photo:
	        selectPicFromLocal();
	        break;
	    case R.id.view_file:
	        selectFileFromLocal();
	        break;
	    case R.id.view_folder:
	    	selectFolderFromLocal();
	        break;
		}
	}
	/**
     * 从图库获取图片
     */
    public void selectPicFromLocal() {
        // Opens the photo picker library with the request code MyBtChat.REQUEST_CODE_SEND_IMAGE.
        ImageSelectorUtils.openPhoto(getActivity(), MyBtChat.REQUEST_CODE_SEND_IMAGE,false,99);
    }
	
    /**
     * Starts the file chooser in the app data folder returned by
     * DirectoryHelper.getAppDataDllDir(true).
     */
    private void selectFileFromLocal() {
        File externalRootDir = DirectoryHelper.getAppDataDllDir(true);

        FileChooserConfigCsv config = new FileChooserConfigCsv();
        
        try {
            // If getCanonicalPath throws, the stack trace is printed and the settings after it are
            // skipped, but the chooser is still shown.
            config.initialDirectory(externalRootDir.getCanonicalPath());
            config.allowReadOnlyDirectory(false);
            config.allowDisplaySystemFile(false);
            config.allowNewDirectoryNameModification(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        mFileDialog = FileChooserFragment.newInstance(config);
        // onSelectFiles sends the chosen files only when the operation type is 4, so this value
        // and that check must match.
        mFileDialog.setOperType(4);

        // The chooser is shown through the platform FragmentManager of the activity, not the
        // androidx one.
        android.app.FragmentManager fm = getActivity().getFragmentManager();
        mFileDialog.show(fm, null);

    }
    
	/**
     * 从文件列表中选择目录
     */
    private void selectFolderFromLocal() {
        // The folder chooser starts in AppData under the external storage root.
        String path = Environment.getExternalStorageDirectory().toString();
        File externalRootDir = new File(path + "/AppData/");

        DirectoryChooserConfigCsv config = new DirectoryChooserConfigCsv();
        
        try {
            config.initialDirectory(externalRootDir.getCanonicalPath());
            config.allowReadOnlyDirectory(false);
            config.allowDisplaySystemFile(false);
            config.allowNewDirectoryNameModification(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        mDialog = DirectoryChooserFragment.newInstance(config);
        // onSelectDirectory sends the folder only when the operation type is 3.
        mDialog.setOperType(3);

        android.app.FragmentManager fm = getActivity().getFragmentManager();
        mDialog.show(fm, null);

    }
    
	
	@Override
	public void onResume() {
		super.onResume();
		// Performing this check in onResume() covers the case in which BT was
		// not enabled during onStart(), so we were paused to enable it...
		// onResume() will be called when ACTION_REQUEST_ENABLE activity
		// returns.
		if (mChatService != null) {
			// Only if the state is STATE_NONE, do we know that we haven't
			// started already
			if (mChatService.getState() == 0) {
				// Start the Bluetooth chat services
				mChatService.start();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop the Bluetooth chat services
		if (mChatService != null)
			mChatService.stop();
	}

	/**
	 * Sets the subtitle on the support action bar for an AppCompatActivity, else on the platform
	 * action bar; it returns quietly when the fragment is detached or there is no bar.
	 */
	protected void setStatus(int resId) {
		FragmentActivity activity = getActivity();
		if (null == activity) {
			return;
		}
		if (activity instanceof AppCompatActivity) {
			androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
			if (null == actionBar) {
				return;
			}
			((AppCompatActivity) activity).getSupportActionBar().setSubtitle(resId);
		} else {
			ActionBar actionBar = activity.getActionBar();
			if (null == actionBar) {
				return;
			}
			actionBar.setSubtitle(resId);
		}
	}

	/**
	 * Same logic as the resource-id overload; mHandler uses this text form for the connection
	 * state.
	 */
	protected void setStatus(CharSequence subTitle) {
		FragmentActivity activity = getActivity();
		if (null == activity) {
			return;
		}
		if (activity instanceof AppCompatActivity) {
			androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
			if (null == actionBar) {
				return;
			}
			((AppCompatActivity) activity).getSupportActionBar().setSubtitle(subTitle);
		} else {
			ActionBar actionBar = activity.getActionBar();
			if (null == actionBar) {
				return;
			}
			actionBar.setSubtitle(subTitle);
		}
	}

	/**
	 * Text goes out as GBK bytes and mHandler decodes both directions with GBK, so both ends must
	 * use it: "你好" becomes 4 bytes. An empty message sends nothing, and any exception is only
	 * printed.
	 */
	private void sendMessage(String message) {
		// Check that we're actually connected before trying anything
		if (mChatService.getState() != 3) {
			ToastUtils.show(getActivity(), "蓝牙设备未连接");
			return;
		}

		// Check that there's actually something to send
		if (message.length() > 0) {
			try {
				// Get the message bytes and tell the BluetoothChatService to
				// write
				byte[] send = message.getBytes("GBK");
				// The service reports the written bytes back as MESSAGE_WRITE, which is how sent
				// text appears in the list.
				mChatService.write(send);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 收到消息后触发此操作，比如导入离线缓存数据
	 * 
	 * @param bean
	 */
	protected void afterMessageRead(final WeChatBean bean) {
	    // Called from mHandler for each received bean, on the handler's thread, so unzip, database
	    // and file work happen there.
	    try{
            // The bean's message is used as the path of the received archive; only files with the
            // DLL_ZIP_BT suffix are imported.
            if (bean.getType() == WeChatBean.Type.FILE && bean.getMsg().endsWith(DLL_ZIP_BT)) {
                File unzipFolder = new File(DirectoryHelper.getBackupTmpFolder());
                // The temporary folder is emptied first so the one-entry check below sees only
                // this archive's content.
                FileUtils.cleanDirectory(unzipFolder);
                
                //  对压缩文件进行解压
                if(!isZipEntriesWithin(bean.getMsg(), unzipFolder)){
                    return;
                }
                // Unzipping happens only after isZipEntriesWithin has checked every entry; a
                // failed unzip stops the import.
                if(!ZipUtil.unZip(bean.getMsg(), unzipFolder.getCanonicalPath())){
                    return;
                }
                
                // Exactly one top-level item is accepted as offline data; an empty result or two
                // or more items end the import.
                if(unzipFolder.list() == null || unzipFolder.list().length != 1){// 排除非离线缓存数据
                    return;
                }
                
                final File offlineFolder = new File(DirectoryHelper.getOfflineFolder());
                // That single item is the folder whose name is kept as the destination folder name
                // in step 1 and step 3.
                final File sourceFolder = unzipFolder.listFiles()[0];
                File offlineDbFile = new File(sourceFolder, "dll_offline.sql");
                if(!offlineDbFile.exists()){
                    FileUtils.deleteDirectory(sourceFolder);
                    return ;
                }
                // The file holds Base64 text of a CSV, written by doShare with Base64.NO_WRAP, so
                // the same flag is used to decode it.
                String csv = FileUtils.readFileToString(offlineDbFile);
                byte[] byteData = Base64.decode(csv, Base64.NO_WRAP);
                // Decoded with the platform default charset, as doShare encodes with
                // csv.getBytes() and no charset.
                csv = new String(byteData);
                Map<String, String> map = CsvUtil.csvToMap(csv);
                // The record is built from the CSV map; a record without title or location is not
                // imported.
                Mr_Offline offline = new Mr_Offline(map);
                // 不处理不完整数据(至少要统一传递title、location字段)
                if (StringUtils.isEmpty(offline.getTitle()) || StringUtils.isEmpty(offline.getLocation())) {
                    return;
                }
                
                // 1. 写入数据库, pointing at the folder that step 3 puts it in
                File destFolder = new File(offlineFolder, sourceFolder.getName());
                // Paths are rewritten to point inside the offline folder: a location
                // "/x/abc/index.html" from source folder "abc" becomes
                // offlineFolder/abc/index.html.
                offline.setBaseDir(destFolder.getPath());
                offline.setLocation(new File(destFolder, new File(offline.getLocation()).getName()).getPath());
                // The saved reading position from the sender is dropped before the record is
                // stored.
                offline.getAttributeMap().remove("myreader.EXTRA_POSITION");
                // Clearing _id and updatetime keeps the sender's values out of the row written by
                // dbReplace.
                offline.put("_id", null);
                offline.put("updatetime", null);
                Map<String,String> replaceSelectionMap = new HashMap<String,String>();
                replaceSelectionMap.put("url", offline.getUrl());
                replaceSelectionMap.put("title", offline.getTitle());
                DataBaseProxy.getInstance(getContext()).dbReplace(offline, replaceSelectionMap);
                
                // The task list file is optional; doShare writes it only when a task list row
                // exists for the shared URL.
                File tasklistFile = new File(sourceFolder, "dll_tasklist.sql");
                
                // 2. 写入数据库(附带已点缓存链接)
                if(tasklistFile.exists()){
                    csv = FileUtils.readFileToString(tasklistFile);
                    byteData = Base64.decode(csv, Base64.NO_WRAP);
                    csv = new String(byteData);
                    map = CsvUtil.csvToMap(csv);
                    Mr_TaskList tasklist = new Mr_TaskList(map);
                    // 不处理不完整数据(至少要统一传递title、url字段)
                    if (!StringUtils.isEmpty(tasklist.getUrl()) && !StringUtils.isEmpty(tasklist.getTitle())) {
                    tasklist.put("_id", null);
                    tasklist.put("updatetime", null);
                    replaceSelectionMap = new HashMap<String,String>();
                    replaceSelectionMap.put("url", offline.getUrl());
                    replaceSelectionMap.put("title", offline.getTitle());
                    DataBaseProxy.getInstance(getContext()).dbReplace(tasklist, replaceSelectionMap);
                    }
                }
                
                
                // 3. 文件拷贝到离线缓存
                try{
                    // An existing destination is merged by copy and then the source is deleted;
                    // otherwise the folder is moved. A failure here is only printed and the
                    // database rows already written stay.
                    if(destFolder.exists()){
                        FileUtils.copyDirectory(sourceFolder, destFolder);
                        FileUtils.deleteDirectory(sourceFolder);
                    }else{
                        FileUtils.moveDirectory(sourceFolder, destFolder);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }catch(Exception e){
            // Any other failure ends the import with only a stack trace; the received bean is
            // already in the list.
            e.printStackTrace();
        }
	}
	
	/**
	 * Returns false if any entry would resolve outside baseDir. Example with base /tmp/bk: entry
	 * "a/b.txt" gives /tmp/bk/a/b.txt and passes, entry "../x" gives /tmp/x and fails.
	 */
	private static boolean isZipEntriesWithin(String zipPath, File baseDir) throws IOException {
	    String basePath = baseDir.getCanonicalPath();
	    ZipFile zipFile = new ZipFile(zipPath);
	    try {
	        Enumeration<? extends ZipEntry> entries = zipFile.entries();
	        while (entries.hasMoreElements()) {
	            // getCanonicalPath resolves ".." and links, so the comparison works on the real
	            // target path.
	            String target = new File(baseDir, entries.nextElement().getName()).getCanonicalPath();
	            // The added separator stops a sibling such as /tmp/bk2 from passing as inside
	            // /tmp/bk; an entry resolving to the base itself is allowed.
	            if (!target.equals(basePath) && !target.startsWith(basePath + File.separator)) {
	                return false;
	            }
	        }
	    } finally {
	        // The ZipFile is closed in finally, which also covers the early return false.
	        zipFile.close();
	    }
	    return true;
	}

	/**
	 * Called by mHandler after each sent message is added to the list; empty here, so a subclass
	 * can override it.
	 */
	protected void afterMessageWrite(final WeChatBean bean){
	}
	

	/**
	 * Images and files share the private sendFile path; only the type tag passed to the service
	 * differs.
	 */
	public void sendImage(String filename) {
        sendFile(filename, WeChatBean.Type.IMAGE);
    }

    /**
     * The canonical path is sent; if it cannot be resolved the stack trace is printed and nothing
     * is sent.
     */
    public void sendFile(File file) {
        try {
            sendFile(file.getCanonicalPath(), WeChatBean.Type.FILE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void sendFile(String filename) {
        sendFile(filename, WeChatBean.Type.FILE);
    }

	/**
	 * An empty path is ignored; the service's writeFolder receives the folder as a File.
	 */
	public void sendFolder(String path) {
		// Check that we're actually connected before trying anything
		if (mChatService.getState() != 3) {
			ToastUtils.show(getActivity(), "蓝牙设备未连接");
			return;
		}

		// Check that there's actually something to send
		if (path.length() > 0) {
			try {
				// Get the message bytes and tell the BluetoothChatService to
				// write
				File folder = new File(path);
				mChatService.writeFolder(folder);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called from onSelectDirectory's background task; a null or missing folder is ignored.
	 */
	private void sendFolder(File filename){
        // Check that we're actually connected before trying anything
        if (mChatService.getState() != 3) {
            ToastUtils.show(getActivity(), "未连接蓝牙设备");
            return;
        }

        // Check that there's actually something to send
        if (filename != null && filename.exists()) {
            try {
                // Get the message bytes and tell the BluetoothChatService to
                // write
                mChatService.writeFolder(filename);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

	/**
	 * Runs on the AsyncTask threads of asynSendFile and onSelectFiles, or from doShare; an empty
	 * name is ignored and exceptions are only printed.
	 */
	private void sendFile(String filename, WeChatBean.Type type) {
		// Check that we're actually connected before trying anything
		if (mChatService.getState() != 3) {
			ToastUtils.show(getActivity(), "未连接蓝牙设备");
			return;
		}

		// Check that there's actually something to send
		if (filename.length() > 0) {
			try {
				// Get the message bytes and tell the BluetoothChatService to
				// write
				File file = new File(filename);
				mChatService.sendFile(file, type);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a CSV of URL, title and folder size from doShare, tagged SHARE so the receiver can
	 * tell it from chat text.
	 */
	private void sendShare(String message) {
		// Check that we're actually connected before trying anything
		if (mChatService.getState() != 3) {
			ToastUtils.show(getActivity(), "未连接蓝牙设备");
			return;
		}

		// Check that there's actually something to send
		if (message.length() > 0) {
			try {
				// Get the message bytes and tell the BluetoothChatService to
				// write
				byte[] send = message.getBytes("GBK");// 这里需要和服务端保持一致
				mChatService.write(send, WeChatBean.Type.SHARE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * After the send the activity result is set to RESULT_OK and more() is toggled, which closes
	 * the panel when it shows the button grid; when not connected it returns before both.
	 */
	private void sendPicture(String filepath) {
		// Check that we're actually connected before trying anything
		if (mChatService.getState() != 3) {
			ToastUtils.show(getActivity(), "蓝牙设备未连接");
			return;
		}

		// Check that there's actually something to send
		if (filepath.length() > 0) {
			try {
				// Get the message bytes and tell the BluetoothChatService to
				// write
				File file = new File(filepath);
				mChatService.sendFile(file, WeChatBean.Type.IMAGE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Runs after the send attempt even if the path was empty.
		getActivity().setResult(Activity.RESULT_OK);
		more(more);
	}

	/**
	 * Returns false and shows a toast when anything throws, such as missing extras, a bad address
	 * or a failing connect.
	 */
	private boolean connectDevice(Intent data, boolean secure) {
		try { // 防止对方蓝牙设备未完成初始化，导致连接失败
			// Get the device MAC address
			String address = data.getExtras().getString(MyBtChat.EXTRA_DEVICE_ADDRESS);
			// Get the BluetoothDevice object
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			// Attempt to connect to the device
			mChatService.connect(device, secure);
			return true;
		} catch (Exception e) {
		    ToastUtils.show(getContext(), "连接失败!对方蓝牙设备正在初始化,请重试");
			return false;
		}
	}

	/**
	 * Only asks when the adapter is not yet both connectable and discoverable.
	 */
	private void ensureDiscoverable() {
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			// Asks the system to keep this device discoverable for 300 seconds.
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}

	// The action listener for the EditText widget, to listen for the return
	// key
	private TextView.OnEditorActionListener mWriteListener = new TextView.OnEditorActionListener() {
		// Only a hardware Enter key release (IME_NULL with ACTION_UP) sends; the actionId test
		// comes first, so a null event from soft keyboard actions is never read. Returning true
		// consumes every editor action.
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// If the action is a key-up event on the return key, send the
			// message
			if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
				String message = view.getText().toString();
				sendMessage(message);
				mOutStringBuffer.setLength(0);
				mMsgInputText.setText(mOutStringBuffer);
			}
			return true;
		}
	};

	// The Handler that gets information back from the BluetoothChatService
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			FragmentActivity activity = getActivity();

			// The Handler is made with no explicit looper, so messages are handled on the looper
			// of the thread that creates the fragment; msg.what selects the event kind.
			switch (msg.what) {
			case MyBtChat.MESSAGE_STATE_CHANGE: // 连接状态变化
				switch (msg.arg1) {
				case MyBtChatService.STATE_CONNECTED: // 已连接
					// The subtitle uses the name saved by MESSAGE_DEVICE_NAME.
					setStatus("当前已连接:" + mConnectedDeviceName);
					// The list is cleared on every new connection, so earlier messages are not
					// shown again.
					mMsgListArrayAdapter.clear();
					if (isSharedFromBluetooth) {
						try {
							// When the screen was opened by a share, the connection triggers the
							// share on a background thread.
							asynShareFile();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case MyBtChatService.STATE_CONNECTING: // 正在连接
					setStatus("正在连接蓝牙设备...");
					break;
				case MyBtChatService.STATE_LISTEN:
				case MyBtChatService.STATE_NONE:
					setStatus("设备未连接");
					break;
				}
				break;

			case MyBtChat.MESSAGE_READ: // 收到消息
				// obj carries the bytes, arg1 the ordinal of the message type and arg2 the length;
				// arg1 = 0 selects the first enum constant.
				byte[] readBuf = (byte[]) msg.obj;
				// construct a string from the valid bytes in the buffer
				try {
					WeChatBean bean = new WeChatBean();
					bean.setDirect(WeChatBean.Direct.RECEIVE);
					bean.setMsg(new String(readBuf, "GBK"));
					bean.setMsgLen(msg.arg2);
					// An arg1 outside the enum's range throws ArrayIndexOutOfBoundsException,
					// which the catch below does not handle.
					bean.setType(WeChatBean.Type.values()[msg.arg1]);
					bean.setStatus(WeChatBean.Status.SUCCESS);
					mMsgListArrayAdapter.add(bean);
					mMsgListArrayAdapter.refresh();

					// Runs after the bean is shown, so an imported file appears in the list before
					// import starts.
					afterMessageRead(bean);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;

			case MyBtChat.MESSAGE_WRITE: // 已发送消息
				// Same decoding as MESSAGE_READ, with the direction set to SEND.
				byte[] writeBuf = (byte[]) msg.obj;
				try {
					WeChatBean bean = new WeChatBean();
					bean.setDirect(WeChatBean.Direct.SEND);
					bean.setMsg(new String(writeBuf, "GBK"));
					bean.setMsgLen(msg.arg2);
					bean.setType(WeChatBean.Type.values()[msg.arg1]);
					bean.setStatus(WeChatBean.Status.SUCCESS);
					mMsgListArrayAdapter.add(bean);
					mMsgListArrayAdapter.refresh();
					// Runs after the sent message is listed.
					afterMessageWrite(bean);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				break;

			case MyBtChat.MESSAGE_DEVICE_NAME: // 设备名称
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString("device_name");
				if (null != activity) {
					ToastUtils.show(activity, "已连接 " + mConnectedDeviceName);
				}
				break;
				
			case MyBtChatService.MESSAGE_RECEIVE_PROGRESS: // 接收进度
			    // The dialog text prefers the progress string; otherwise it shows the speed unless
			    // that is "0", and else keeps its previous text.
			    WeChatBean bean = (WeChatBean) msg.obj;
                sendProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                sendProgressDialog.setTitle("正在接收文件");
                sendProgressDialog.setIcon(R.drawable.ic_launcher);
                if(!StringUtils.isBlank(bean.getProgress())){
                sendProgressDialog.setMessage(bean.getProgress());
                }else{
                    if(!"0".equals(bean.getTransSpeed())){
                        sendProgressDialog.setMessage("文件接收速度:"+ bean.getTransSpeed() + "k/s");
                    }
                }
                sendProgressDialog.setMax(100);
                // getUpPercent must be a decimal string; "45" sets the bar to 45 of 100.
                sendProgressDialog.setProgress(Integer.valueOf(bean.getUpPercent()));
                sendProgressDialog.setIndeterminate(false);
                sendProgressDialog.setCancelable(true);
                sendProgressDialog.show();
                // At "100" the dialog is dismissed and reset to 0 so the next transfer starts from
                // an empty bar.
                if(Integer.valueOf(bean.getUpPercent())==100){
                    sendProgressDialog.dismiss();
                    sendProgressDialog.setProgress(0); 
                }
			    break;
			case MyBtChatService.MESSAGE_SEND_PROGRESS: // 发送进度
				// Same handling as the receive case, with a send title and send speed text.
				WeChatBean weChatBean = (WeChatBean) msg.obj;
				sendProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				sendProgressDialog.setTitle("正在发送文件");
                sendProgressDialog.setIcon(R.drawable.ic_launcher);
				if(!StringUtils.isBlank(weChatBean.getProgress())){
	                sendProgressDialog.setMessage(weChatBean.getProgress());
				}else{
				    if(!"0".equals(weChatBean.getTransSpeed())){
				        sendProgressDialog.setMessage("文件发送速度:"+ weChatBean.getTransSpeed() + "k/s");
				    }
				}
        		sendProgressDialog.setMax(100);
        		sendProgressDialog.setProgress(Integer.valueOf(weChatBean.getUpPercent()));
        		sendProgressDialog.setIndeterminate(false);
        		sendProgressDialog.setCancelable(true);
        		sendProgressDialog.show();
        		if(Integer.valueOf(weChatBean.getUpPercent())==100){
        			sendProgressDialog.dismiss();
        			sendProgressDialog.setProgress(0);  
                }
				break;

			case MyBtChat.MESSAGE_TOAST: // 提示消息
				if (null != activity) {
					// A message with no "toast" string shows nothing.
					if (msg.getData().getString("toast") != null)
						ToastUtils.show(activity, msg.getData().getString("toast"));
				}
				break;
			case MyBtChat.MESSAGE_SNACKBAR: // Snackbar 消息，内容为空时关闭
			    if(null != activity){
		            String content = msg.getData().getString("snackbar");
		            if(!StringUtils.isBlank(content)){
    		            // One snackbar is reused, anchored to the list and shown until dismissed;
    		            // its text is replaced on each message.
    		            if(snackbar == null){
    		                snackbar = Snackbar.make(mMsgListView, content, Snackbar.LENGTH_INDEFINITE);
    		            }
    		            snackbar.setText(content);
    		            snackbar.show();
                    }else{
                        // Blank content dismisses and drops a showing snackbar, so the next
                        // message builds a new one; a snackbar that is not showing is kept.
                        if (snackbar != null && snackbar.isShown()) {
                            snackbar.dismiss();
                            snackbar = null;
                        }
                    }
		        }
			}
		}
	};


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Entries come from R.menu.bluetooth_chat; onOptionsItemSelected handles them.
		inflater.inflate(R.menu.bluetooth_chat, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Two menu ids share the secure scan; the device picker result returns to
		// onActivityResult.
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			return true;
		case R.id.secure_connect_scan:
		case R.id.secure_connect_scan2:
			// Launch the DeviceListActivity to see devices and do scan
			Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
			startActivityForResult(serverIntent, REQ_CONNECT_DEVICE_SECURE);
			return true;
		case R.id.insecure_connect_scan:
			// Launch the DeviceListActivity to see devices and do scan
			serverIntent = new Intent(getActivity(), DeviceListActivity.class);
			startActivityForResult(serverIntent, REQ_CONNECT_DEVICE_INSECURE);
			return true;
		case R.id.discoverable:
			// Ensure this device is discoverable by others
			ensureDiscoverable();
			return true;
		case R.id.ble_setting:
			Intent intent = new Intent();
			intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
			// FLAG_ACTIVITY_NEW_TASK opens the system Bluetooth settings in its own task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		}
		// Unhandled ids return false so other handlers may take them.
		return false;
	}

	/**
	 * Context-menu results are handled first and return, so they never reach the blocks below.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if(requestCode == MyBtChat.REQUEST_CODE_CONTEXT_MENU){
			if(resultCode == MyBtChat.RESULT_CODE_COPY){//选择菜单功能：复制消息
	    		// The "position" extra indexes the message adapter; the bean's message text is
	    		// copied to the clipboard.
	    		WeChatBean bean = mMsgListArrayAdapter.getItem(data.getIntExtra("position", -1));
	    		MyReaderHelper.copyToClipboard(getContext(), bean.getMsg());
			}
			return ;
		}
	    
	    // These three request codes are handled here; the switch below then runs for every result
	    // as well.
	    if (resultCode == Activity.RESULT_OK) {
            // 发送拍摄的图片
            if (requestCode == MyBtChat.REQUEST_CODE_CAMERA) {
                if (cameraFile != null && cameraFile.exists()) {
                        sendPicture(cameraFile.getAbsolutePath());
                }
            } else if (requestCode == MyBtChat.REQUEST_CODE_LOCAL) { // 发送本地图片
                if (data != null) {
                    Uri selectedImage = data.getData();
                    if (selectedImage != null) {
                        sendPicByUri(selectedImage);
                    }
                }
            } else if (requestCode == MyBtChat.REQUEST_CODE_SELECT_FILE) { // 发送选中的文件
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        sendFile(uri);
                    }
                }
            } 
	    }
		// Request codes from this fragment: device pickers, enabling Bluetooth and the long-press
		// file browser.
		switch (requestCode) {
		case REQ_CONNECT_DEVICE_SECURE:
			if (resultCode == Activity.RESULT_OK) {
				connectDevice(data, true);
			}
			break;
		case REQ_CONNECT_DEVICE_INSECURE:
			if (resultCode == Activity.RESULT_OK) {
				connectDevice(data, false);
			}
			break;
		case REQ_ENABLE_BLUETOOTH:
			if (resultCode == Activity.RESULT_OK) {
				// The chat is set up only after Bluetooth is switched on; a refusal closes the
				// activity.
				setupChat();
			} else {
			    ToastUtils.show(getActivity(), "蓝牙设备不可用，退出");
				getActivity().finish();
			}
			break;
			
		case REQ_BROWSER_FILE:
		    // A cancelled pick or missing data does nothing.
		    if (resultCode != Activity.RESULT_OK || data == null) {
		        break;
		    }
		    View view = getView();
		    TextView textView = (TextView) view.findViewById(R.id.edit_text_out);
		    // The converted path is shown in the compose field and then read back from it as the
		    // file to send.
		    textView.setText(MyBtChat.convertFilePath(getContext(), data.getData()));
		    asynSendFile(textView.getText().toString(), WeChatBean.Type.FILE);
			break;
		}
	}
    private File cameraFile;
    /**
     * Resolves a gallery URI to a path through the "_data" column; if the query returns no cursor,
     * the URI path is taken as a file path.
     */
    private void sendPicByUri(Uri selectedImage) {
        Cursor cursor = getActivity().getContentResolver().query(selectedImage, null, null, null, null);
        String st8 = getResources().getString(R.string.cant_find_pictures);
        if (cursor != null) {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex("_data");
            String picturePath = cursor.getString(columnIndex);
            cursor.close();
            // A null path or the text "null" counts as not found and shows a centered toast.
            if (picturePath == null || picturePath.equals("null")) {
                Toast toast = Toast.makeText(getContext(), st8, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            asynSendFile(picturePath, WeChatBean.Type.IMAGE);
        } else {

            // With no cursor the URI's own path must point to an existing file, otherwise the same
            // toast is shown.
            File file = new File(selectedImage.getPath());
            if (!file.exists()) {
                Toast toast = Toast.makeText(getContext(), st8, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;

            }
            asynSendFile(file.getAbsolutePath(), WeChatBean.Type.IMAGE);
        }
    }
    /**
     * content URIs are resolved through the "_data" column, file URIs use their path, and any
     * other scheme sends nothing.
     */
    private void sendFile(Uri fileUri) {

        String filePath = null;
        // Query errors, such as a missing "_data" column, are printed and leave filePath null,
        // which ends the send.
        if ("content".equalsIgnoreCase(fileUri.getScheme())) {
            String[] projection = { "_data" };
            Cursor cursor = null;

            try {
                cursor = getContext().getContentResolver().query(fileUri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(column_index);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else if ("file".equalsIgnoreCase(fileUri.getScheme())) {
            filePath = fileUri.getPath();
        }
        if (filePath == null) {
            return;
        }
        File file = new File(filePath);
        // A path that does not exist is dropped without a message.
        if (!file.exists()) {
            return;
        }
        asynSendFile(filePath, WeChatBean.Type.FILE);

    }

    /**
     * doShare reads files, writes files and zips, so it runs on an AsyncTask thread instead of the
     * handler.
     */
    private void asynShareFile(){
        new AsyncTask<String, Integer, String>() {
            // 执行后台耗时操作
            @Override
            protected String doInBackground(String... params) {
                try {
                    doShare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return "";
            }
            // 执行完毕后，执行此方法
            @Override
            protected void onPostExecute(String result) {
            }
        }.execute("");
    }
    
    
    
    /**
     * A null or empty name returns before any task is made; the file type is captured for the
     * background send.
     */
    public void asynSendFile(final String fileName, final WeChatBean.Type type) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        new AsyncTask<String, Integer, String>() {
            // 执行后台耗时操作
            @Override
            protected String doInBackground(String... params) {
                sendFile(params[0], type);
                return "";
            }
            // 执行完毕后，执行此方法
            @Override
            protected void onPostExecute(String result) {
                // onPostExecute runs on the main thread, so the compose field is cleared there
                // after the send attempt.
                mOutStringBuffer.setLength(0);
                mMsgInputText.setText(mOutStringBuffer);
            }
        }.execute(fileName);
    }
    /**
     * The adapter is told about the selection first; the files are sent only for a chooser opened
     * by selectFileFromLocal.
     */
    public void onSelectFiles(final File[] files) {
        if (null != mMsgListArrayAdapter) {
            mMsgListArrayAdapter.onSelectFiles(files);
        }
        if (null != mFileDialog) {
            mFileDialog.dismiss();
            // Operation type 4 is the value set in selectFileFromLocal.
            if (mFileDialog.getOperType() == 4) {
                new AsyncTask<String, Integer, String>() {
                    // 执行后台耗时操作
                    @Override
                    protected String doInBackground(String... params) {
                        // Files are sent one after another in a single background task, in array
                        // order.
                        for(File file : files){
                            sendFile(file);
                        }
                        return "";
                    }
                    // 执行完毕后，执行此方法
                    @Override
                    protected void onPostExecute(String result) {
                    }
                }.execute("");

            }
            // Cleared so a later selection does not send through this chooser again.
            mFileDialog = null;
            
        }
    }
    
    /**
     * Mirrors onSelectFiles for the folder chooser; the folder is sent only when the type is 3.
     */
    public void onSelectDirectory(final String path) {
        if (null != mMsgListArrayAdapter) {
            mMsgListArrayAdapter.onSelectDirectory(path);
        }
        if (null != mDialog) {
            mDialog.dismiss();
            // Operation type 3 is the value set in selectFolderFromLocal.
            if (mDialog.getOperType() == 3) {
                new AsyncTask<String, Integer, String>() {
                    // 执行后台耗时操作
                    @Override
                    protected String doInBackground(String... params) {
                        sendFolder(new File(path));
                        return "";
                    }
                    // 执行完毕后，执行此方法
                    @Override
                    protected void onPostExecute(String result) {
                    }
                }.execute("");

            }
            mDialog = null; // done: a later chooser of the rows must not send this folder choice again
            
        }
    }
    
    /**
     * Closes and forgets whichever chooser is open, after telling the adapter.
     */
    public void onCancelChooser() {
        if (null != mMsgListArrayAdapter) {
            mMsgListArrayAdapter.onCancelChooser();
        }
        if (null != mDialog) {
            mDialog.dismiss();
            mDialog = null;
        }
        if(null != mFileDialog){
            mFileDialog.dismiss();
            mFileDialog = null;
        }
    }
    /**
     * Runs on a background thread from asynShareFile and chooses one share kind from the flags
     * read in onCreate.
     */
    private void doShare() throws IOException{
        // 处理分享
        Intent intent = getActivity().getIntent();
        // URL shares send a CSV map of url, title and foldersize as one SHARE message.
        if (isSharedUrlFromBluetooth) {// 共享网址、标题、文件大小
            String url = intent.getStringExtra("url");
            String title = intent.getStringExtra("title");
            String foldersize = intent.getStringExtra("foldersize");
            Map<String, String> map = new HashMap<String, String>();
            map.put("url", url);
            map.put("title", title);
            map.put("foldersize", foldersize);
            // CsvUtil turns the map into the CSV text sent by sendShare.
            String csv = CsvUtil.mapToCsv(map);
            sendShare(csv);
        } else if (isSharedImageFromBluetooth) {//共享图片路径
            String filename = intent.getStringExtra("file_location");
            File file = new File(filename);
            // The image's canonical path is sent as an IMAGE file.
            filename = file.getCanonicalPath();
            sendImage(filename);
        } else if (isSharedFromBluetooth) { // 共享离线数据
            String filename = intent.getStringExtra("file_location");
            // For offline data the parent folder of file_location is what gets zipped and sent.
            File sourceDir = new File(filename).getParentFile();
            
            // 添加离线缓存数据
            FileWriter fileWriter = new FileWriter(new File(sourceDir, "dll_offline.sql"));
            // The offline file holds the Base64 of the EXTRA_CSV_DATA extra, as afterMessageRead
            // expects to read back.
            String csv;
            try {
                csv = intent.getStringExtra("EXTRA_CSV_DATA");
                // NO_WRAP keeps the Base64 on one line; afterMessageRead decodes with the same
                // flag.
                csv = Base64.encodeToString(csv.getBytes(), Base64.NO_WRAP);
                fileWriter.write(csv);
            } finally {
                IOUtils.closeQuietly(fileWriter);
            }
            
            // 添加已点缓存链接数据
            String url = intent.getStringExtra("url");// 附加一份已点缓存链接
            Mr_TaskList tasklist = MyReaderHelper.findTaskListByUrl(getContext(), url);
            // With no task list row for the URL no file is written, and the receiver skips its
            // step 2.
            if(tasklist != null){
                fileWriter = new FileWriter(new File(sourceDir, "dll_tasklist.sql"));
                try {
                    csv = CsvUtil.mapToCsv(tasklist.getAttributeMap());
                    csv = Base64.encodeToString(csv.getBytes(), Base64.NO_WRAP);
                    fileWriter.write(csv);
                } finally {
                    IOUtils.closeQuietly(fileWriter);
                }
            }
            
            // 特定后缀表示需要自动导入离线缓存数据
            String foldername = PatternUtils.replaceInvalidPath(sourceDir.getName(), " ");
            // The DLL_ZIP_BT suffix is what afterMessageRead checks to start the import on the
            // other device.
            File targetFile = new File(DirectoryHelper.getBackupTmpFolder(), foldername + DLL_ZIP_BT);
            // The whole source folder, including the two files written above, goes into the
            // archive.
            ZipUtil.zip(sourceDir.getCanonicalPath(), targetFile.getCanonicalPath());
            // The archive is only marked for deletion when the VM exits, so it stays during the
            // send.
            targetFile.deleteOnExit();
            // sendFile(String) tags it as a FILE and sends it from this background thread.
            sendFile(targetFile.getCanonicalPath());
        }
        // Removing the extras means that an onCreate reading this Intent again sees all three
        // flags as false and starts no second share.
        intent.removeExtra("EXTRA_SHARED_FROM_BT");
        intent.removeExtra("EXTRA_SHARED_IMAGE_FROM_BT");
        intent.removeExtra("EXTRA_SHARED_URL_FROM_BT");
    }
    
}
