package com.dalteria.common.widgets.flowtag;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.dalteria.myreader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the tags shown by FlowTagLayout; with canAdd(true) a last cell holds an EditText
 * (R.id.tv_tag) where a new tag is typed.
 */
public class TagAdapter<T> extends BaseAdapter {
    protected Context context;
    private final int itemLayoutRes;
    private final List<T> mDataList = new ArrayList<>();
    private boolean canAdd = false;
    private View addBtn;

    public TagAdapter(Context context) {
        this(context, R.layout.flowtag_item);
    }

    public TagAdapter(Context context, int itemLayoutRes) {
        this.context = context;
        this.itemLayoutRes = itemLayoutRes;
    }

    @Override
    public int getCount() {
        return mDataList.size() + (canAdd ? 1 : 0);
    }

    @Override
    public T getItem(int position) {
        if (position < 0 || position >= mDataList.size()) {
            return null;
        }
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only the tags take clicks; the add cell handles its own input.
     */
    @Override
    public boolean isEnabled(int position) {
        return position < mDataList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position >= mDataList.size()) {
            if (addBtn == null) {
                addBtn = buildAddBtn();
            }
            return addBtn;
        }
        View view = LayoutInflater.from(context).inflate(itemLayoutRes, parent, false);
        TextView textView = view.findViewById(R.id.tv_tag);
        textView.setText(String.valueOf(mDataList.get(position)));
        return view;
    }

    public void onItemClick(View v, int position) {
    }

    public void onLongClick(View v, int position) {
    }

    /**
     * Called with the text typed into the add cell; adds it as a tag.
     */
    @SuppressWarnings("unchecked")
    public void notifyItemAdd(View v, String msg) {
        add((T) msg);
    }

    protected View buildAddBtn() {
        final View view = LayoutInflater.from(context).inflate(R.layout.flowtag_add_item, null, false);
        final EditText editText = view.findViewById(R.id.tv_tag);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId != EditorInfo.IME_ACTION_DONE && !enter) {
                    return false;
                }
                String text = editText.getText().toString().trim();
                if (text.length() > 0) {
                    editText.setText("");
                    notifyItemAdd(view, text);
                }
                return true;
            }
        });
        return view;
    }

    public void canAdd(boolean canAdd) {
        this.canAdd = canAdd;
        notifyDataSetChanged();
    }

    public void onlyAddAll(List<T> datas) {
        mDataList.addAll(datas);
        notifyDataSetChanged();
    }

    public void clearAndAddAll(List<T> datas) {
        mDataList.clear();
        mDataList.addAll(datas);
        notifyDataSetChanged();
    }

    /**
     * A tag already in the list is not added twice.
     */
    public void add(T item) {
        if (item == null || mDataList.contains(item)) {
            return;
        }
        mDataList.add(item);
        notifyDataSetChanged();
    }

    public void remove(T item) {
        if (mDataList.remove(item)) {
            notifyDataSetChanged();
        }
    }

    public List<T> getDataList() {
        return mDataList;
    }
}
