/*
 * Base fragment for the app that fixes the order of view creation and supplies default handlers.
 * onCreateView is final: it inflates through beforeInit, which by default uses the layout from
 * getMainResourceId, stores the result as host, then calls onInit and afterInit. Exceptions from
 * afterInit are printed and not rethrown. Subclasses supply the layout, onInit, submit handling
 * and refreshAdapter, while the button, menu, chooser and result hooks do nothing by default. The
 * tab name helpers read and write the title of the current page in the hosting MyReaderActivity's
 * ViewPager adapter.
 */
package com.dalteria.myreader.core;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalteria.common.widgets.filechooser.OnFragmentInteractionListener;
import com.dalteria.myreader.OperationResult;
import com.dalteria.myreader.R;
import com.dalteria.myreader.utils.JavaUtils;

import java.io.File;

/**
 * MyReader基础Fragment
 * 
 */
public abstract class MyReaderFragment extends Fragment implements OnFragmentInteractionListener {
	public static final int REQ_FOR_RESULT = 1024;
	private boolean active;
	protected CharSequence pageTitle;
	protected View host;

	public void setPageTitle(CharSequence pageTitle) {
		this.pageTitle = pageTitle;
	}

	public CharSequence getPageTitle() {
		return this.pageTitle;
	}

	/**
	 * Inflates without attaching to the container, which supplies only layout parameters; the
	 * fragment framework attaches the returned view.
	 */
	public View beforeInit(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(this.getMainResourceId(), container, false);
	}

	public View getHostView() {
		return this.host;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// host is set before onInit so that getHostView already works in onInit and afterInit.
		this.host = beforeInit(inflater, container, savedInstanceState);
		this.onInit();
		// 初始化数据
		try {
			this.afterInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this.host;
	}

	public void refreshActionBarTitle() {
		if (getActivity() instanceof MyReaderActivity) {
			((MyReaderActivity) getActivity()).refreshActionBarTitle();
		}
	}

	/**
	 * Ignores okPressed's result and always returns false, but any exception from okPressed
	 * propagates.
	 */
	public final boolean finishPressed() throws Exception {
		okPressed();
		return false;
	}

	/**
	 * Returns dkPressed's result, which is false unless a subclass overrides it.
	 */
	public final boolean applyPressed() throws Exception {
		return dkPressed();
	}

	public boolean onPageSelected() {
		return false;
	}

	/**
	 * Forwards the menu item by id, so subclasses override the int version.
	 */
	public boolean onOptionsItemClick(MenuItem menuItem) {
		return this.onOptionsItemClick(menuItem.getItemId());
	}

	public boolean onOptionsItemClick(int itemId) {
		return false;
	}

	@Override
	public void onSelectFiles(File[] f) {
	}

	@Override
	public void onSelectDirectory(String f) {
	}

	@Override
	public void onCancelChooser() {
	}

	public boolean onFragmentResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public abstract int getMainResourceId();

	public abstract OperationResult beforeSubmit() throws Exception;

	public abstract void onInit();

	public void afterInit() throws Exception {
	}

	public boolean cancelPressed() {
		return true;
	}

	public void titleBarDoubleClick() {
	}

	public void handleMessage(Message msg) {
	};

	/**
	 * 确定键
	 * 
	 * @throws Exception
	 */
	public boolean okPressed() throws Exception {
		return true;
	}

	/**
	 * 应用：重载这个方法，实现应用事件
	 * 
	 * @throws Exception
	 */
	public boolean dkPressed() throws Exception {
		return false;
	}

	public String getPageSubTitle() {
		return "";
	}

	public CharSequence getPageTitle2() {
		return "";
	}

	/**
	 * Does nothing when the activity is not a MyReaderActivity, the pager is null, or there is no
	 * current item (-1). Otherwise it renames the current page's tab; name must not be null
	 * because toString is called on it.
	 */
	public void setTabName(CharSequence name) {
		if (this.getActivity() instanceof MyReaderActivity) {
			ViewPager pager = ((MyReaderActivity) this.getActivity()).viewPager;
			if (pager == null) {
				return;
			}
			// 改变TabName
			int index = pager.getCurrentItem();
			if (index == -1) {
				return;
			}
			MyReaderActivity.MyReaderAdapter pagerAdapter = (MyReaderActivity.MyReaderAdapter) pager.getAdapter();
			pagerAdapter.setPageTitle(index, name.toString());
		}
	}

	/**
	 * Returns "" in the same cases where setTabName does nothing; otherwise returns the title the
	 * adapter holds for the current page.
	 */
	public CharSequence getTabName() {
		if (this.getActivity() instanceof MyReaderActivity) {
			ViewPager pager = ((MyReaderActivity) this.getActivity()).viewPager;
			if (pager == null) {
				return "";
			}
			// 获取TabName
			int index = pager.getCurrentItem();
			if (index == -1) {
				return "";
			}
			MyReaderActivity.MyReaderAdapter pagerAdapter = (MyReaderActivity.MyReaderAdapter) pager.getAdapter();
			return pagerAdapter.getPageTitle(index);
		}
		return "";
	}

	/**
	 * 一条结果
	 * 
	 * @param paramId
	 * @param value
	 * @return
	 */
	protected CardView createCardView(String paramId, String value) {
		// Builds one result row: the label takes 0.618 and the value 0.382 of the width, so the
		// label gets about 62%. Padding and margins are raw pixels, and the label uses
		// right-to-left text direction on API 17 and later. It needs the host view, so it can run
		// only after onCreateView.
		CardView cardView = new CardView(this.getHostView().getContext());
		cardView.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.Result_Background));
		LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp0.setMargins(0, 10, 0, 0);

		LinearLayout linearLayout = new LinearLayout(this.getHostView().getContext());
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setPadding(16, 24, 16, 24);
		linearLayout.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.Result_Background));
		cardView.addView(linearLayout, lp0);

		TextView t1 = new TextView(this.getHostView().getContext());
		if (Build.VERSION.SDK_INT >= 17) {
			t1.setTextDirection(View.TEXT_DIRECTION_RTL);
		}
		t1.setTextSize(18);
		t1.setText(paramId);
		if (Build.VERSION.SDK_INT >= 17) {
			t1.setTextDirection(View.TEXT_DIRECTION_RTL);
		}
		TextView t2 = new TextView(this.getHostView().getContext());
		t2.setTextSize(18);
		t2.setText(value);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.618F);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.382F);
		linearLayout.addView(t1, lp1);
		linearLayout.addView(t2, lp2);
		return cardView;
	}

	/**
	 * Spinner adapter over the enum names from JavaUtils.getEnumNames; returns null if building it
	 * throws, so callers must check for null.
	 */
	public ArrayAdapter<CharSequence> buildArrayAdapter(Enum[] values) {
		try {
			ArrayAdapter<CharSequence> sp = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item, JavaUtils.getEnumNames(values));
			sp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			return sp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same as the enum version but uses the given strings directly; also returns null on failure.
	 */
	public ArrayAdapter<CharSequence> buildArrayAdapter(String[] values) {
		try {
			ArrayAdapter<CharSequence> sp = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item, values);
			sp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			return sp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public abstract OperationResult onSubmit(OperationResult result) throws Exception;

	protected abstract void refreshAdapter(String query);

	/**
	 * Plain flag that this class only stores and returns.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return this.active;
	}
}
