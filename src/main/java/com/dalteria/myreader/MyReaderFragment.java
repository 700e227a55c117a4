/*
 * Base class for page fragments. Subclasses supply the layout id, an init step, a search refresh
 * and a two-part submit, while the final onCreateView fixes the order in which the view is built.
 * That order is beforeInit, whose returned view becomes host, then onInit, then afterInit, whose
 * exceptions are printed rather than thrown. The host view and the page title are the shared
 * state. getHostView and createCardView read host, so they work only after onCreateView has run.
 * Small helpers build result cards and spinner adapters, and the press hooks default to returning
 * true.
 */
package com.dalteria.myreader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalteria.myreader.utils.JavaUtils;

public abstract class MyReaderFragment extends Fragment {
    public static final int REQ_FOR_RESULT = 1024;
    public void setPageTitle(CharSequence title) {
        this.pageTitle = title;
    }

    public CharSequence getPageTitle() {
        return this.pageTitle;
    }

    /**
     * Returns an empty string, so a caller that appends it to another title adds nothing unless a
     * subclass overrides it.
     */
    public CharSequence getPageTitle2() {
        return "";
    }

    public String getPageSubTitle() {
        return "";
    }

    public abstract int getMainResourceId();

    public abstract OperationResult beforeSubmit() throws Exception;

    public abstract OperationResult onSubmit(OperationResult result) throws Exception;

    public View getHostView() {
        return this.host;
    }

    protected abstract void refreshAdapter(String searchText);

    /**
     * Inflates with attachToRoot false because the fragment system attaches the returned view
     * itself. A subclass overriding this may return any view, and that view becomes host.
     */
    public View beforeInit(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(this.getMainResourceId(), container, false);
    }

    public void afterInit() throws Exception {
    }

    public  abstract void onInit();

    /**
     * host is assigned before onInit runs, so onInit and afterInit can already use getHostView. A
     * failing afterInit still lets the view be returned.
     */
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.host = this.beforeInit(inflater, container, savedInstanceState);
        this.onInit();
        try {
            this.afterInit();
        } catch(Exception ef) {
            ef.printStackTrace();
        }
        return this.host;
    }

    /**
     * Does nothing when the fragment is detached, because getActivity is then null and the
     * instanceof test fails. It also does nothing when the activity is of another type.
     */
    public void refreshActionBarTitle() {
        if (this.getActivity() instanceof MyReaderActivity) {
            ((MyReaderActivity)this.getActivity()).refreshActionBarTitle();
        }
    }

    /**
     * Always returns false, whatever okPressed returns. An exception thrown by okPressed reaches
     * the caller.
     */
    public final boolean finishPressed() throws Exception {
        this.okPressed();
        return false;
    }

    public boolean onOptionsItemSelected(int itemId) {
        return false;
    }


    public void titleBarDoubleClick() {

    }

    public boolean okPressed() throws Exception {
        return true;
    }

    public boolean cancelPressed() {
        return true;
    }

    protected CharSequence pageTitle;

    protected View host;

    /**
     * Needs host to be set, so it may only be called after onCreateView. The padding and margin
     * values are in pixels. The title takes weight 0.618 and the content 0.382 in one horizontal
     * row.
     */
    protected CardView createCardView(String title, String content) {
        CardView cardView = new CardView(getHostView().getContext());
        cardView.setBackgroundColor(getResources().getColor(R.color.Result_Background));
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lParams.setMargins(0, 10, 0, 0);

        LinearLayout cardLayout1 = new LinearLayout(getHostView().getContext());
        cardLayout1.setOrientation(LinearLayout.HORIZONTAL);
        cardLayout1.setPadding(16, 24, 16, 24);
        cardLayout1.setBackgroundColor(getResources().getColor(R.color.Result_Background));
        cardView.addView(cardLayout1, lParams);
        TextView titleView = new TextView(getHostView().getContext());
        titleView.setTextDirection(View.TEXT_DIRECTION_RTL);
        titleView.setTextSize(18f);
        titleView.setText(title);
        titleView.setTextDirection(View.TEXT_DIRECTION_RTL);

        TextView contentView = new TextView(getHostView().getContext());
        contentView.setTextSize(18f);
        contentView.setText(content);

        cardLayout1.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.618f));
        cardLayout1.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.382f));
        return cardView;
    }


    /**
     * Shows the names that JavaUtils.getEnumNames gives for the items. Any exception is printed
     * and null is returned, so callers must check the result.
     */
    public ArrayAdapter<CharSequence> buildArrayAdapter(java.lang.Enum[] enumItems) {
        ArrayAdapter<CharSequence> adapter = null;
        try {
            adapter = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item, JavaUtils.getEnumNames(enumItems));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return adapter;
    }

    /**
     * Uses the same spinner layouts as the enum version and also returns null if building the
     * adapter throws.
     */
    public ArrayAdapter<CharSequence> buildArrayAdapter(String[] strings) {
        ArrayAdapter<CharSequence> adapter = null;
        try {
            adapter = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item, strings);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return adapter;
    }

}
