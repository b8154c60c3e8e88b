/*
 * Shows a list of subscription offers and reports taps on enabled ones. Callers add rows with
 * addSubscriptionModelAdapterToList, then call fillListViewWithSubscriptionViewAdapters, which
 * attaches an adapter over that same list. Only taps on enabled rows are forwarded, by position,
 * to the registered callback. The list is created in initView, which runs from onFinishInflate, so
 * rows can be added only after inflation.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvarex.homemagazine.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StoreSubscriptionView extends LinearLayout {

    private ListView subscriptionsListView;
    private List<SubscriptionModelAdapter> subscriptionModelAdapterList;
    /**
     * Weak, so the callback is notified only while something else still holds it.
     */
    private WeakReference<StoreSubscriptionViewCallback> storeSubscriptionViewCallbackWeakReference;

    public StoreSubscriptionView(Context context) {
        super(context);
    }

    public StoreSubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreSubscriptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setStoreSubscriptionViewCallback(StoreSubscriptionViewCallback storeSubscriptionViewCallback)
    {
        storeSubscriptionViewCallbackWeakReference = new WeakReference<>(storeSubscriptionViewCallback);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        initView();
    }

    public void initView()
    {
        subscriptionsListView = (ListView) findViewById(R.id.subscriptions_list_view);
        subscriptionsListView.setOnItemClickListener(onItemClickListener);
        subscriptionModelAdapterList = new ArrayList<>();

    }

    public void addSubscriptionModelAdapterToList(String name, String price, boolean isEnabled)
    {
        SubscriptionModelAdapter subscriptionModelAdapter = new SubscriptionModelAdapter();
        subscriptionModelAdapter.name = name;
        subscriptionModelAdapter.price = price;
        subscriptionModelAdapter.isEnabled = isEnabled;
        // Rows keep insertion order, and that index is the position reported on click.
        subscriptionModelAdapterList.add(subscriptionModelAdapter);
    }

    public void fillListViewWithSubscriptionViewAdapters() {
        // The adapter reads subscriptionModelAdapterList directly, so its row count and contents
        // follow that list.
        subscriptionsListView.setAdapter(new SubscriptionsListViewAdapter());
    }

    public static class SubscriptionModelAdapter
    {
        public String name;
        public String price;
        public boolean isEnabled;
    }

    private class SubscriptionsListViewAdapter extends BaseAdapter
    {

        @Override
        public int getCount() {
            // An empty list gives zero rows.
            return subscriptionModelAdapterList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // Recycled rows are reused, so the text and background below are set on every call,
            // overwriting the previous row's values.
            if(rowView == null)
            {
                rowView = inflate(getContext(), R.layout.store_subscription_item_layout, null);
            }
            TextView subscriptionNameTextView = (TextView) rowView.findViewById(R.id.subscription_name_text_view);
            subscriptionNameTextView.setText(subscriptionModelAdapterList.get(position).name);
            TextView subscriptionPriceTextView = (TextView) rowView.findViewById(R.id.subscription_price_text_view);
            subscriptionPriceTextView.setText(subscriptionModelAdapterList.get(position).price);
            // Enabled rows get the selector background and disabled rows get the hover one, so
            // disabled rows look different from enabled ones.
            if(subscriptionModelAdapterList.get(position).isEnabled)
            {
                rowView.setBackgroundResource(R.drawable.rounded_corners_rectangle_primary_color_selector);

            }
            else
            {
                rowView.setBackgroundResource(R.drawable.rounded_corners_rectangle_primary_color_hover);
            }

            return rowView;
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps on disabled rows are ignored, as is any tap when no live callback exists.
            if(subscriptionModelAdapterList.get(position).isEnabled)
            {
                if(storeSubscriptionViewCallbackWeakReference.get() != null)
                {
                    storeSubscriptionViewCallbackWeakReference.get().onSubscribeButtonClicked(position);
                }
            }
        }
    };

    public interface StoreSubscriptionViewCallback
    {
        void onSubscribeButtonClicked(int position);
    }
}
