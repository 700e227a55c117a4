package com.dalteria.myreader.func.search;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalteria.myreader.R;

/**
 * A search box that shows a hint bar when collapsed; a tap expands it to an input line with a
 * fragment below it and hides the toolbar, the search button or the keyboard's search key hands
 * the text to the SearchListener.
 */
public class SearchViewLayout extends FrameLayout {
    private static final int ANIMATION_DURATION = 300;

    private final View collapsedView;
    private final TextView collapsedHint;
    private final View expandedView;
    private final EditText expandedEdit;
    private boolean expanded;
    private int collapsedHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    private Toolbar toolbar;
    private TransitionDrawable transitionDrawable;
    private SearchListener searchListener;
    private OnToggleAnimationListener toggleListener;
    private SearchBoxListener searchBoxListener;

    public SearchViewLayout(Context context) {
        this(context, null);
    }

    public SearchViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_search_layout, this, true);
        collapsedView = findViewById(R.id.search_layout_collapsed);
        collapsedHint = findViewById(R.id.search_layout_collapsed_hint);
        expandedView = findViewById(R.id.search_layout_expanded);
        expandedEdit = findViewById(R.id.search_layout_edit);

        collapsedView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expand();
            }
        });
        findViewById(R.id.search_layout_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                collapse();
            }
        });
        findViewById(R.id.search_layout_search).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callSearchBtnClick();
            }
        });
        expandedEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    callSearchBtnClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Shows the fragment under the input line while the box is expanded.
     */
    public void setExpandedContentSupportFragment(FragmentActivity activity, Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.search_layout_content, fragment)
                .commit();
    }

    /**
     * The toolbar is hidden while the box is expanded.
     */
    public void handleToolbarAnimation(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    public void setCollapsedHint(String hint) {
        collapsedHint.setText(hint);
    }

    public void setExpandedHint(String hint) {
        expandedEdit.setHint(hint);
    }

    /**
     * The background fades from the first colour to the second on expanding, and back on collapsing.
     */
    public void setTransitionDrawables(ColorDrawable collapsedDrawable, ColorDrawable expandedDrawable) {
        transitionDrawable = new TransitionDrawable(new Drawable[]{collapsedDrawable, expandedDrawable});
        transitionDrawable.setCrossFadeEnabled(true);
        setBackground(transitionDrawable);
        if (expanded) {
            transitionDrawable.startTransition(0);
        }
    }

    public void setSearchListener(SearchListener listener) {
        this.searchListener = listener;
    }

    public void setOnToggleAnimationListener(OnToggleAnimationListener listener) {
        this.toggleListener = listener;
    }

    public void setSearchBoxListener(SearchBoxListener listener) {
        if (searchBoxListener != null) {
            expandedEdit.removeTextChangedListener(searchBoxListener);
        }
        searchBoxListener = listener;
        if (listener != null) {
            expandedEdit.addTextChangedListener(listener);
        }
    }

    public void setExpandedText(String text) {
        expandedEdit.setText(text);
        expandedEdit.setSelection(expandedEdit.getText().length());
    }

    /**
     * Hands the trimmed input to the SearchListener; empty input is ignored.
     */
    public void callSearchBtnClick() {
        String text = expandedEdit.getText().toString().trim();
        if (text.length() > 0 && searchListener != null) {
            searchListener.onFinished(text);
        }
    }

    private void expand() {
        if (expanded) {
            return;
        }
        expanded = true;
        toggle();
        expandedEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(expandedEdit, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Back to the hint bar; the input is cleared and the keyboard hidden.
     */
    public void collapse() {
        if (!expanded) {
            return;
        }
        expanded = false;
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(expandedEdit.getWindowToken(), 0);
        }
        expandedEdit.setText("");
        toggle();
    }

    private void toggle() {
        final boolean state = expanded;
        if (toggleListener != null) {
            toggleListener.onStart(state);
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            if (state) {
                collapsedHeight = params.height;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                params.height = collapsedHeight;
            }
            setLayoutParams(params);
        }
        collapsedView.setVisibility(state ? GONE : VISIBLE);
        expandedView.setVisibility(state ? VISIBLE : GONE);
        if (toolbar != null) {
            toolbar.setVisibility(state ? GONE : VISIBLE);
        }
        if (transitionDrawable != null) {
            if (state) {
                transitionDrawable.startTransition(ANIMATION_DURATION);
            } else {
                transitionDrawable.reverseTransition(ANIMATION_DURATION);
            }
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (toggleListener != null) {
                    toggleListener.onFinish(state);
                }
            }
        }, ANIMATION_DURATION);
    }

    public interface SearchListener {
        void onFinished(String searchKeyword);
    }

    public interface OnToggleAnimationListener {
        void onStart(boolean expanded);

        void onFinish(boolean expanded);
    }

    /**
     * Watches the text typed into the expanded box.
     */
    public interface SearchBoxListener extends TextWatcher {
    }
}
