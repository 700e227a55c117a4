/*
 * Binds a list of string maps to timeline rows, one map per row, reading keys such as "url",
 * "title", "author", "foldersize", "updatetime" and "file_location". The add, set, update and
 * remove methods change the backing list in place, notify the RecyclerView, and then pass the
 * changed map to the item callback's update. Taps, long presses and the more button on each row go
 * through that callback. With the provider constructor, the callback toggles selection in action
 * mode, lets the provider handle the tap, or else opens the browser; a long press shows an action
 * sheet. A separate progress state marks one row as active and keeps a snackbar on screen.
 */
package com.dalteria.myreader.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.flowtag.FlowTagLayout;
import com.dalteria.myreader.IProtectedClass;
import com.dalteria.myreader.IconProvicer;
import com.dalteria.myreader.R;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.PatternUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TimelineRecyclerViewAdapter extends RecyclerView.Adapter<TimelineRecyclerViewAdapter.TimelineViewHolder>
		implements IViewAdapter, IProtectedClass {
	
	/**
	 * Used to build action sheets, open the browser, start share intents and look up cached icon
	 * files.
	 */
	protected Context context;
	
	public interface TimelineRecyclerItemCallBack {
		void update(Map<String, String> modifiedMap, int position);
		void onClick(View view, Map<String, String> value, TimelineViewHolder holder, int position);
		boolean onLongClick(View view, Map<String, String> value, TimelineViewHolder holder, int position);
	}
	
	/**
	 * Filled once in the constructor when the selectableItemBackground attribute is resolved. Its
	 * resource id is copied into mBackground, which highlight restores on unselected rows.
	 */
	protected final TypedValue mTypedValue = new TypedValue();
	protected int mBackground;
	protected TimelineRecyclerItemCallBack clickListener;
	/**
	 * Holds the caller's list as passed, by reference, so changes made here and changes made by
	 * the caller affect the same list.
	 */
	protected List<Map<String, String>> mValues;
	/**
	 * Replaced on every onCreateViewHolder, so it points at the most recently inflated row.
	 * updateProgress uses it as the snackbar anchor.
	 */
	protected View mainView;

	public class TimelineViewHolder extends RecyclerView.ViewHolder {
		public final View mView;
		public final ImageView mAvatarView;
		public final TextView mUserNameView;
		public final TextView mTimeSource;
		public final ImageButton mMoreBtn;
		public final TextView mContentView;
		public final FlowTagLayout mFlowTags;
		public final ProgressBar mProgressBar;
		public final ColorStateList color;
		public String mBoundString;

		public TimelineViewHolder(View view) {
			super(view);
			mView = view;
			mAvatarView = (ImageView) view.findViewById(R.id.iv_avatar);
			mUserNameView = (TextView) view.findViewById(R.id.tv_username);
			mTimeSource = (TextView) view.findViewById(R.id.tv_time_source);
			mMoreBtn = (ImageButton) view.findViewById(R.id.btn_more);
			mContentView = (TextView) view.findViewById(R.id.tv_content);
			mProgressBar = (ProgressBar) view.findViewById(R.id.tv_progress);
			mFlowTags  = (FlowTagLayout) view.findViewById(R.id.recycler_tags);
			
			// Saves the row's original text colors before highlight changes them, so rows that are
			// not active can be set back to the default color.
			color = mContentView.getTextColors();
		}
		
		public IViewAdapter getAdapter() {
			return TimelineRecyclerViewAdapter.this;
		}
		
	}
	
	/**
	 * The default callback gives action mode first priority. A tap then adds or removes the row
	 * from the selection instead of opening it. Otherwise the provider may handle the tap, and
	 * only when it returns false is the item's url and title opened in the browser. A long press
	 * first tries the doLongClick hook and then falls back to the default action sheet.
	 */
	public TimelineRecyclerViewAdapter(Context context, ITimelineProvider provider, List<Map<String, String>> values) {
		context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
		this.context = context;
	    this.provider = provider;
	    mBackground = mTypedValue.resourceId;
	    mHighlightColor = ContextCompat.getColor(context, R.color.H2_blue);
		mValues = values;
		clickListener = new TimelineRecyclerItemCallBack() {
			
			@Override
			public void update(Map<String, String> modifiedMap, int position) {
			}
			
			@Override
			public void onClick(View view, Map<String, String> value, TimelineViewHolder holder, int position) {
				if(provider.getActionMode() != null) {
					provider.addOrRemove(view, position);
					return;
				}
				if(!provider.onClick(view, value, holder, position)) {
					String url = value.get("url");
					String title = value.get("title");
					MyReaderHelper.openBrowserActivity(context, url, title);
				}
			}
			
			@Override
			public boolean onLongClick(View view, Map<String, String> value, TimelineViewHolder holder,
					int position) {
				
				if(doLongClick(value, position)) {
					return true;
				}
				
				boolean flag =false;
				ActionSheetDialog dialog = defaultActionSheetDialog(value, position);
				if(dialog != null) {
					dialog.show();
					flag = true;
				}
				return flag;
			}
		};
	}
	
	/**
	 * The caller supplies the callback here, and provider stays null, so isSelected returns false
	 * for every row and nothing is highlighted as selected.
	 */
	public TimelineRecyclerViewAdapter(Context context, List<Map<String, String>> values,
			TimelineRecyclerItemCallBack clickListener) {
		context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
		this.context = context;
		mBackground = mTypedValue.resourceId;
		mHighlightColor = ContextCompat.getColor(context, R.color.H2_blue);
		mValues = values;
		this.clickListener = clickListener;
	}
	
	@Override
	public String getValueAt(int position) {
		// The "url" value is the key that removeItem(String) matches on.
		return mValues.get(position).get("url");
	}
	
	@Override
	public boolean removeItem(String url) {
		if(url == null) return false;
		int delete = -1;
		for(int i=0; i<getItemCount(); i++) {
			if(url.equals(getValueAt(i))) {
				delete = i;
				break;
			}
		}
		
		if(delete >= 0 && getItemCount() > delete) {
			mValues.remove(delete);
			try {
				super.notifyItemRemoved(delete);
			}catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void removeItem(int position) {
		mValues.remove(position);
		try {
			super.notifyItemRemoved(position);
			super.notifyDataSetChanged();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Map<String, String> getData(int position) {
		return mValues.get(position);
	}

	@Override
	public List<Map<String, String>> getDataMaps() {
		return mValues;
	}
	
	@Override
	public void addItem(int position, Map<String, String> value) {
		// A position of -1 means append. For example, with 3 items the map is inserted at index 3.
		if(position == -1) position = mValues.size();
		mValues.add(position, value);
		try {
			notifyItemInserted(position);
		}catch (Exception e) {
		}
		
		if(clickListener != null)
			clickListener.update(value, position);
	}
	
	
	@Override
	public void setItem(int position, Map<String, String> value) {
		// Replaces the whole map. Compare updateItem, which merges into the existing map.
		mValues.set(position, value);
		try {
			notifyItemChanged(position);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		if(clickListener != null)
			clickListener.update(value, position);
	}
	
	@Override
	public void updateItem(int position, Map<String, String> value) {
		// Skips positions at or beyond the list size and rows whose map is null.
		if(mValues.size() <= position || mValues.get(position) == null) return;
		// Merges with putAll, so keys that are absent from value keep their old values.
		mValues.get(position).putAll(value);
		try {
			notifyItemChanged(position);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		if(clickListener != null)
			clickListener.update(value, position);
	}
	
	@Override
	public boolean hasItem(String key, String value) {
		// A null value never matches, because entries where the key is missing are skipped before
		// equals is called.
		for (int i=0; i<mValues.size();i++) {
			if(getData(i).get(key) != null && getData(i).get(key).equals(value)) {
				return true;
			}
		}
		return false;
	}
	
	public View getContentView() {
		return mainView;
	}
	
	
	
	/**
	 * Created lazily on the first progress update and reused after that.
	 */
	private Snackbar snackbar;
	/**
	 * Set to -1 when no row is marked active, which tells highlight to leave text colors alone.
	 */
	private int activePosition = -1;
	
	@Override
	public void updateProgress(int position, String message) {
		// The snackbar can appear only after at least one row has been inflated, because it
		// anchors on mainView.
		if(getContentView() != null && getContentView().getContext() != null) {
			if(snackbar == null) 
				snackbar = Snackbar.make(getContentView(), message, Snackbar.LENGTH_INDEFINITE);
			if(snackbar != null && !snackbar.isShown())
				snackbar.show();
			if(message != null)
				snackbar.setText(message);
		}
		// Only the new position is rebound here. Other rows take on the new active state the next
		// time they are bound.
		activePosition = position;
		try {
			notifyItemChanged(position);
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Callbacks receive a null map for progress updates and must allow for it.
		if(clickListener != null)
			clickListener.update(null, position);
	}
	
	@Override
	public void refreshItems() {
		try {
			super.notifyDataSetChanged();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public TimelineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The layout comes from getResourceId, so a subclass can swap the row layout. The white
		// background is replaced when highlight runs during binding.
		mainView = LayoutInflater.from(parent.getContext()).inflate(getResourceId(), parent, false);
		mainView.setBackgroundResource(R.color.white);
		TimelineViewHolder viewHolder = new TimelineViewHolder(mainView);
		return viewHolder;
	}
	
	/**
	 * The first item, in action mode with a non-empty selection, starts an offline task for every
	 * selected position. It reads each map from the adapter currently attached to the provider's
	 * RecyclerView, then ends action mode and refreshes. Without a selection, it handles only this
	 * item.
	 */
	protected ActionSheetDialog defaultActionSheetDialog(final Map<String, String> itemValueMap, final int position) {
		return new ActionSheetDialog(context).builder().setCancelable(true).setCanceledOnTouchOutside(true)
				.addSheetItem("离线保存", ActionSheetDialog.SheetItemColor.Green, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						if(provider.getActionMode() != null && provider.getPositionSet().size() > 0) {
							IViewAdapter adapter = (IViewAdapter) provider.getRecyclerView().getAdapter();
							for(int eachPosition : provider.getPositionSet()) {
								provider.startOfflineTask(adapter.getData(eachPosition), eachPosition);
							}
							provider.getActionMode().finish();
							provider.refreshAdapter("");
						}else {
							provider.startOfflineTask(itemValueMap, position);
						}
					}
				}).addSheetItem("打开网页", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						String url = itemValueMap.get("url");
						String title = itemValueMap.get("title");
						Map<String, String> extraHeaders = new HashMap<>();
						// The browser is opened with an extra header map containing "FeedNews" =
						// "true", unlike the plain tap path.
						extraHeaders.put("FeedNews", "true");
						MyReaderHelper.openBrowserActivity(context, url, title, extraHeaders);
					}
				}).addSheetItem("系统分享", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						String url = itemValueMap.get("url");
						String title = itemValueMap.get("title");
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						// The regex removes the characters < > : * | / from the title used as the
						// share title. The shared text keeps the full title.
						intent.putExtra(Intent.EXTRA_TITLE, title.replaceAll("[\\<>:*|/]", ""));
						intent.putExtra(Intent.EXTRA_TEXT, title + ": " + url + " (分享自@读乐乐App)");
						context.startActivity(Intent.createChooser(intent, "分享链接"));
					}
				}).addSheetItem("分享给微信好友", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						String url = itemValueMap.get("url");
						String title = itemValueMap.get("title");
						// 0: WeChat chat session
						MyReaderHelper.shareToWechat(context, 0, url, title);
					}
				}).addSheetItem("分享到朋友圈", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						String url = itemValueMap.get("url");
						String title = itemValueMap.get("title");
						// 1: WeChat moments timeline
						MyReaderHelper.shareToWechat(context, 1, url, title);
					}
				});
	
	}
	
	/**
	 * Added to the 1-based row number. For example, an offset of 20 at position 0 shows "[21] ".
	 */
	public int getItemOffset() { return 0; }
	
	/**
	 * Subclasses override this to inflate a different row layout.
	 */
	public int getResourceId() {
		return R.layout.recycler_list_timeline;
	}
	
	private int mHighlightColor;
	/**
	 * Every branch sets the background, because holders are recycled and would otherwise keep a
	 * previous row's state. When a row is active, for example activePosition 4, row 4's three text
	 * views take the highlight color and every other bound row goes back to its saved default
	 * color.
	 */
	protected void highlight(TimelineViewHolder holder, int position) {
		if(isSelected(position)) {
			holder.mView.setBackgroundColor(Color.parseColor("#FFC107"));
		}else {
			holder.mView.setBackgroundResource(mBackground);
		}
		
		// 正在加载单元高亮显示
		if(activePosition == -1) return;
		int textColor = mHighlightColor;
		if(activePosition != position && holder.color != null) {
			textColor = holder.color.getDefaultColor();
		}
		if(holder.mContentView != null)
			holder.mContentView.setTextColor(textColor);
		if(holder.mTimeSource != null)
			holder.mTimeSource.setTextColor(textColor);
		if(holder.mUserNameView != null)
			holder.mUserNameView.setTextColor(textColor);
	}
	
	private ITimelineProvider provider;
	public boolean isSelected(int position) {
		// A position counts as selected only when the provider's position set contains it.
		return provider != null && provider.getPositionSet().contains(position);
	}
	
	/**
	 * Returns defaultV for any parse failure, including null. For example, "abc" gives defaultV.
	 */
	protected long parseLong(String size, long defaultV) {
		try {
			return Long.parseLong(size);
		} catch (Exception e) {
		}
		return defaultV;
	}
	
	@Override
	public void onBindViewHolder(final TimelineViewHolder holder, final int position) {
		final Map<String, String> item = mValues.get(position);
		holder.mBoundString = item.get("title");

		
		if (holder.mUserNameView != null) {
			String queryA = item.get("author");
			// An author that is null or blank falls back to one derived from the whole item map by
			// PatternUtils.
			if (queryA != null && StringUtils.isNoneBlank(queryA.trim())) {
				holder.mUserNameView.setText(queryA);
			} else {
				String authorName = PatternUtils.getAuthor(item);
				holder.mUserNameView.setText(authorName.trim());
			}
		}
		
		if (holder.mContentView != null) {
			holder.mContentView.setText(item.get("title"));
		}

		highlight(holder, position);
		
		if (holder.mTimeSource != null) {
			// Builds "[n] size, fuzzy time, short url". For example, position 2 with offset 0 and
			// foldersize "2048" starts "[3] " followed by the formatted size. A foldersize of "0"
			// or a non-numeric value leaves the size part out.
			StringBuffer bf = new StringBuffer();
			bf.append("[");
			bf.append((getItemOffset() + position + 1));
			bf.append("] ");
			if(item.get("foldersize") != null) {
				String _filesize = item.get("foldersize");
				if(!"0".equals(_filesize) && StringUtils.isNumeric(_filesize)) {
					bf.append(FileUtils.getFileSize(Long.parseLong(_filesize)));
					bf.append(", ");
				}
			}
			bf.append(DateUtils.getFuzzy2(item.get("updatetime"))).append(", ")
					.append(MyReaderHelper.getShortUrl(item.get("url")));
			holder.mTimeSource.setText(bf.toString());
		}
		
		if(holder.mMoreBtn != null) {
			// The more button goes to onLongClick, so it opens the same action sheet as a long
			// press.
			holder.mMoreBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	// Reads the position when the click happens rather than the bound position,
	            	// because rows can shift after inserts or removals without being rebound.
	            	// NO_POSITION, such as during a pending removal, is ignored. The position is
	            	// written into the item map itself under "#EXTRA_POSITION".
	            	int current = holder.getAdapterPosition();
	            	if(clickListener != null && current != RecyclerView.NO_POSITION) {
	            		item.put("#EXTRA_POSITION", String.valueOf(current));
	                	clickListener.onLongClick(view, item, holder, current);
	            	}
	            }
	        });
		}
		
		View.OnClickListener clickListener_ = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	int current = holder.getAdapterPosition();
            	if(clickListener != null && current != RecyclerView.NO_POSITION) {
            		item.put("#EXTRA_POSITION", String.valueOf(current));
                	clickListener.onClick(view, item, holder, current);
            	}
            }
        };

        View.OnLongClickListener clickListener1_ = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
            	int current = holder.getAdapterPosition();
            	if(clickListener != null && current != RecyclerView.NO_POSITION) {
            		item.put("#EXTRA_POSITION", String.valueOf(current));
                	return clickListener.onLongClick(view, item, holder, current);
            	}
				return false;
            }
        };
        if(holder.itemView != null) {
        	holder.itemView.setOnClickListener(clickListener_);
        	holder.itemView.setOnLongClickListener(clickListener1_);
    	}
        
        // The saved-page lookup gets the first chance to load the icon. If it declines, the item's
        // url picks a built-in icon, then a cached icon file, then a fixed built-in icon. A blank
        // url loads the bundled asset icon instead.
        if(!onBindImageViewHolder(holder, item)) {
	        if(holder.mAvatarView != null) {
				String url = item.get("url");
				DrawableTypeRequest<?> drawableType = null;
				if(StringUtils.isNotBlank(url)) {
					Integer resId = IconProvicer.getIconResource(url);
					if(resId != null) { // 加载内置列表的网页图标
						drawableType = Glide.with(holder.mAvatarView.getContext()).load(resId);
					}else {
						File iconFile = MyReaderHelper.getIconFile(context, url.trim(), false);
						if(iconFile != null && iconFile.exists()) {
							drawableType = Glide.with(holder.mAvatarView.getContext()).load(iconFile);
						}else {
							resId = IconProvicer.getIconResource("http://www.dulele.com/myreader");
							drawableType = Glide.with(holder.mAvatarView.getContext()).load(resId);
						}
					}
				}else {
					drawableType = Glide.with(holder.mAvatarView.getContext())
						.load("file:///android_asset/icons/icon_website_large.png");
				}
				// If Glide fails to load the chosen source, it shows the large website drawable.
				drawableType.error(R.drawable.icon_website_large)
					.fitCenter()
					.into(holder.mAvatarView);
			}
        }
	}
	
	/**
	 * Looks in the parent directory of "file_location" in a set order. A missing directory gives
	 * the asset icon, then comes a non-empty favicon.ico, then a URL-based rule, then the .pngx
	 * icon and then the .png icon. It returns false, letting the caller's url lookup run, when
	 * there is no location or no file matches.
	 */
	public boolean onBindImageViewHolder(TimelineViewHolder holder, Map<String, String> item) {
		String favicon_ = item.get("file_location");
		if(favicon_ != null && favicon_.length() > 0) {
			if(!new File(favicon_).getParentFile().exists()) {
				Glide.with(holder.mAvatarView.getContext())
					.load("file:///android_asset/icons/icon_website_large.png")
					.error(R.drawable.icon_website_large)
					.fitCenter()
					.into(holder.mAvatarView);
				return true;
			}
			Integer resId = IconProvicer.getIconResource("http://www.dulele.com/myreader");
			File favicon = new File(new File(favicon_).getParentFile(), "favicon.ico");
			if(favicon.exists() && favicon.length()>0) {
				Glide.with(holder.mAvatarView.getContext())
			 			.load(favicon).error(resId)
						.fitCenter()
						.into(holder.mAvatarView);
			 	return true;
			 
			}
			
			// One host gets a bundled drawable. Two other URL patterns return false so that the
			// url-based icon is used instead of page files.
			if(item.get("url") != null) {
				if(item.get("url").contains("daily.zhihu.com")) {
					Glide.with(holder.mAvatarView.getContext())
						.load(R.drawable.icons_zhihudaily_96)
						.error(resId)
						.fitCenter()
						.into(holder.mAvatarView);
					return true;
				}
				if(PatternUtils.isStartWithOtherBaidu(item.get("url"))) {
					return false;
				}
				
				if(PatternUtils.isStartWithHost("m.ithome.com", item.get("url"))) {
					return false;
				}
			}
			
			File PageSaver_icons = new File(new File(favicon_).getParentFile(), "PageSaver_icons.pngx");
			if(PageSaver_icons.exists() && PageSaver_icons.length() > 0) {
				Glide.with(holder.mAvatarView.getContext())
						.load(PageSaver_icons).error(resId).fitCenter()
						.into(holder.mAvatarView);
				return true;
			}
			
			File iconsPng = new File(new File(favicon_).getParentFile(), "PageSaver_icons.png");
			if(iconsPng.exists() && iconsPng.length() > 0) {
				Glide.with(holder.mAvatarView.getContext()).load(iconsPng).error(resId).fitCenter().into(holder.mAvatarView);
			 	return true;
			}
			
		}
		return false;
	}
	
	@Override
	public int getItemCount() {
		return mValues.size();
	}
	
	/**
	 * Hook that is checked before the default action sheet. A subclass that returns true
	 * suppresses the sheet and reports the long press as handled.
	 */
	public boolean doLongClick(Map<String, String> item, int position) {
		return false;
	}
}
