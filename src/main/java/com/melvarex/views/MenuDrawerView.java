/*
 * Builds a side menu as a custom ViewGroup: a logo scaled from the screen width, a list of
 * text-and-icon entries, and an optional login area pinned to the bottom. Children come from the
 * inflated XML and are looked up once in onFinishInflate. Callers then add entries with
 * addMenuViewEntry, attach them with fillViewWithData, and switch the bottom area between its two
 * states with showLoginKiosque and showLogoutKiosque. Taps on list rows and on the login text are
 * forwarded to a weakly held MenuViewCallback. onMeasure sizes each child it keeps a field for,
 * and onLayout places them using the same gaps, so the two must stay in step.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvarex.homemagazine.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MenuDrawerView extends ViewGroup {
    /**
     * Receiver for the two kinds of tap; positionClicked is the row index, in the order the
     * entries were added.
     */
    public static interface MenuViewCallback {
        void onMenuItemClicked(int positionClicked);
        void onCorporateLoginButtonClicked();
    }
    /**
     * Holds one menu row's data and is not an Android adapter; an icon value of -1 means the row
     * shows no icon.
     */
    private class MenuViewAdapter {
        MenuViewAdapter (String pEntryName, int pEntryIconResource) {
            entryName = pEntryName;
            entryIconResource = pEntryIconResource;
        }
        String entryName;
        int entryIconResource;
    }
    /**
     * Reads straight from menuViewAdaptersList on every call, so the ListView sees whatever the
     * list holds when it asks; nothing here calls notifyDataSetChanged.
     */
    private class MenuListArrayAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return menuViewAdaptersList.size();
        }
        @Override
        public MenuViewAdapter getItem(int pPosition) {
            return menuViewAdaptersList.get(pPosition);
        }
        @Override
        public long getItemId(int pPosition) {
            // Every row reports id 0, so click handling uses the position argument instead.
            return 0;
        }
        @Override
        public View getView(int pPosition, View pReuseView, ViewGroup pParent) {
            // A recycled row already holds both child views; only a fresh row is inflated, without
            // a parent, and the ListView attaches it.
            if (pReuseView == null)
                pReuseView = View.inflate(getContext(), R.layout.menu_drawer_layout_cell, null);

            MenuViewAdapter menuViewAdapter = getItem(pPosition);
            //set list element title
            TextView menuTitleTextView = (TextView) pReuseView.findViewById(R.id.menu_title_text_view);
            menuTitleTextView.setText(menuViewAdapter.entryName);

            //set the entry icon, hidden when the entry has none (-1)
            ImageView iconImageView = (ImageView) pReuseView.findViewById(R.id.icon_image_view);
            // Both branches set visibility because a recycled row may still carry the previous
            // entry's state; INVISIBLE rather than GONE keeps the icon's space in the row.
            if (menuViewAdapter.entryIconResource == -1) {
                iconImageView.setVisibility(View.INVISIBLE);
            } else {
                iconImageView.setVisibility(View.VISIBLE);
                iconImageView.setImageResource(menuViewAdapter.entryIconResource);
            }

            return pReuseView;
        }
    }

    private ImageView menuLogoImageView;
    private ListView menuListView;
    private View corporateAccessLoginBackground;
    private ImageView corporateAccessLoginImageView;
    private TextView privateAccessTextView;
    private TextView loginTextView;

    private MenuListArrayAdapter adapter;
    /**
     * Held weakly so this view does not keep the receiver alive; once the receiver is collected,
     * taps are dropped.
     */
    private WeakReference<MenuViewCallback> menuViewCallbackWeakReference;
    /**
     * Menu entries in display order; the list is created in initView, so entries can only be added
     * after inflation finishes.
     */
    private List<MenuViewAdapter> menuViewAdaptersList;

    public void setMenuViewCallback(MenuViewCallback pMenuViewCallback) {
        menuViewCallbackWeakReference = new WeakReference<MenuViewCallback>(pMenuViewCallback);
    }

    public MenuDrawerView(Context pContext) {
        super(pContext);
    }

    public MenuDrawerView(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    public MenuDrawerView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
        super(pContext, pAttrs, pDefStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    /**
     * Runs once, after inflation has added the children; every other method relies on the fields
     * set here.
     */
    private void initView() {
        menuLogoImageView = (ImageView) findViewById(R.id.menu_logo);
        menuListView = (ListView) findViewById(R.id.menu_view_list_view);
        corporateAccessLoginBackground = findViewById(R.id.corporate_access_login_background);
        corporateAccessLoginImageView = (ImageView) findViewById(R.id.corporate_access_login_image_view);
        privateAccessTextView = (TextView) findViewById(R.id.private_access_text_view);
        loginTextView = (TextView) findViewById(R.id.login_text_view);
        // The listener field is already set here, because field initializers run during
        // construction, before onFinishInflate.
        loginTextView.setOnClickListener(onCorporateLoginButtonClickListener);

        menuViewAdaptersList = new ArrayList<MenuViewAdapter>();
    }

    /**
     * Empties only the backing list; the shown list picks this up when it re-reads its adapter,
     * for example after fillViewWithData.
     */
    public void clearMenuViewEntriesMap() {
        menuViewAdaptersList.clear();
    }

    public void addMenuViewEntry(String pEntryName, int pEntryIcon) {
        menuViewAdaptersList.add(new MenuViewAdapter(pEntryName, pEntryIcon));
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> pAdapterView, View pView, int pPosition, long pLong) {
            // Marks the row view itself, which is separate from the list's checked state that
            // setMenuItemSelectedAtIndex sets.
            pView.setSelected(true);

            if (menuViewCallbackWeakReference.get() != null)
                menuViewCallbackWeakReference.get().onMenuItemClicked(pPosition);
        }
    };

    /**
     * Installs a new adapter over the current entries and hooks row clicks; call it after adding
     * entries, and again after changing them so the list reloads.
     */
    public void fillViewWithData() {
        adapter = new MenuListArrayAdapter();
        menuListView.setAdapter(adapter);
        menuListView.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Shows only the background, the icon and the login text; the private-access label is switched
     * by showLoginKiosque and showLogoutKiosque.
     */
    public void showKiosqueLoginButton() {
        corporateAccessLoginBackground.setVisibility(VISIBLE);
        corporateAccessLoginImageView.setVisibility(VISIBLE);
        loginTextView.setVisibility(VISIBLE);
    }

    public void setMenuItemSelectedAtIndex(int pMenuPosition) {
        menuListView.setItemChecked(pMenuPosition, true);
    }

    /**
     * Two-line state: with the label visible, onLayout puts the label beside the icon and drops
     * the login text below it.
     */
    public void showLoginKiosque() {
        privateAccessTextView.setVisibility(View.VISIBLE);
        corporateAccessLoginImageView.setImageResource(R.drawable.subscription_menu_btn_selector);
        privateAccessTextView.setText(R.string.private_access);
        loginTextView.setText(R.string.corporate_connect);
    }

    /**
     * One-line state: with the label gone, onLayout centres the logout text beside the icon
     * instead.
     */
    public void showLogoutKiosque() {
        privateAccessTextView.setVisibility(View.GONE);
        corporateAccessLoginImageView.setImageResource(R.drawable.and_corporate_retour);
        privateAccessTextView.setText(R.string.return_home);
        loginTextView.setText(R.string.logout);
    }

    @Override
    protected void onMeasure(int pWidthSpecification, int pHeightSpecification) {
        int screenViewWidth = MeasureSpec.getSize(pWidthSpecification);
        int screenViewHeight = MeasureSpec.getSize(pHeightSpecification);

        // logo width is the screen width divided by the golden ratio
        int menuLogoImageViewWidth;
        // Example: a 1080 px width gives 1080 / 1.6180339887 = 667.47, truncated to 667.
        menuLogoImageViewWidth = (int) (screenViewWidth / 1.6180339887);

        // The height keeps the drawable's aspect: a 400 × 200 drawable gives a ratio of 2.0, so a
        // 667 px width becomes 333 px. The logo must already have a drawable here.
        float menuLogoImageSideRatio = ((float) menuLogoImageView.getDrawable().getIntrinsicWidth()) / menuLogoImageView.getDrawable().getIntrinsicHeight();
        int menuLogoImageViewHeight = (int)(menuLogoImageViewWidth / menuLogoImageSideRatio);

        menuLogoImageView.measure(MeasureSpec.makeMeasureSpec(menuLogoImageViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(menuLogoImageViewHeight, MeasureSpec.EXACTLY));
        // The icon is fixed at 20 dp square, and both text views take their natural size.
        corporateAccessLoginImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 20), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 20), MeasureSpec.EXACTLY));
        privateAccessTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        loginTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The background gets the full width but no fixed height; onLayout gives it three
        // login-text heights.
        corporateAccessLoginBackground.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The list gets what remains after the logo and two gaps. The width left beside the logo
        // (1080 - 667 = 413) equals the gap above plus the gap below the logo in onLayout, each
        // 206. With a 1920 px height: 1920 - (333 + 413) = 1174.
        int menuListViewHeight = screenViewHeight - (menuLogoImageView.getMeasuredHeight() + (screenViewWidth - menuLogoImageView.getMeasuredWidth()));
        // When the login area is shown, four login-text heights are reserved, one more than the
        // three the background covers in onLayout.
        if (corporateAccessLoginBackground.getVisibility() == VISIBLE)
            menuListViewHeight -= loginTextView.getMeasuredHeight() * 4;

        menuListView.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(menuListViewHeight, MeasureSpec.EXACTLY));

        this.setMeasuredDimension(pWidthSpecification, pHeightSpecification);
    }


    @Override
    protected void onLayout(boolean pChanged, int pLeftPosition, int pTopPosition, int pRightPosition, int pBottomPosition) {
        int viewWidth = pRightPosition - pLeftPosition;
        int viewHeight = pBottomPosition - pTopPosition;

        // The same gap serves as the logo's top margin and as the space between logo and list:
        // (1080 - 667) / 2 = 206.
        int spaceBetweenCellsADN = (viewWidth - menuLogoImageView.getMeasuredWidth()) / 2;

        int menuLogoImageViewLeft = (viewWidth - menuLogoImageView.getMeasuredWidth()) / 2;
        int menuLogoImageViewTop = spaceBetweenCellsADN;
        int menuLogoImageViewRight = menuLogoImageViewLeft + menuLogoImageView.getMeasuredWidth();
        int menuLogoImageViewBottom = menuLogoImageViewTop + menuLogoImageView.getMeasuredHeight();
        menuLogoImageView.layout(menuLogoImageViewLeft, menuLogoImageViewTop, menuLogoImageViewRight, menuLogoImageViewBottom);

        int menuListViewLeft = 0;
        // Logo bottom plus the same gap: 206 + 333 + 206 = 745 in the running example.
        int menuListViewTop = menuLogoImageView.getBottom() + menuLogoImageViewTop;
        int menuListViewRight = viewWidth;
        int menuListViewBottom = menuListViewTop + menuListView.getMeasuredHeight();
        menuListView.layout(menuListViewLeft, menuListViewTop, menuListViewRight, menuListViewBottom);

        // From here on the variable is reused as half a login-text height, which is the padding
        // under the login text.
        spaceBetweenCellsADN = loginTextView.getMeasuredHeight() / 2;
        // The background covers the bottom three login-text heights; with a 40 px text and a 1920
        // px height it spans 1800 to 1920.
        int corporateAccessLoginBackgroundTop = (viewHeight - (loginTextView.getMeasuredHeight() * 3)) ;
        corporateAccessLoginBackground.layout(0, corporateAccessLoginBackgroundTop, viewWidth, viewHeight);

        // Height to centre inside the background. In the two-line state it is the login text, a
        // half-line gap and the icon stacked; with the label gone it is the login text line alone.
        int totalHeightOfConnectionViews = loginTextView.getMeasuredHeight() + spaceBetweenCellsADN + corporateAccessLoginImageView.getMeasuredHeight();
        if (privateAccessTextView.getVisibility() == GONE)
            totalHeightOfConnectionViews = loginTextView.getMeasuredHeight();

        int corporateAccessLoginImageViewLeft = Utils.convertDpIntoItsEquivalentPx(getContext(), 20);
        // Example: the background is 120 px tall. With the label gone the total is 40, so the icon
        // top is 1800 + (120 - 40) / 2 = 1840. With a 60 px icon in the two-line state the total
        // is 40 + 20 + 60 = 120, so the icon sits at 1800.
        int corporateAccessLoginImageViewTop = corporateAccessLoginBackground.getTop() + (corporateAccessLoginBackground.getBottom() - corporateAccessLoginBackground.getTop() - totalHeightOfConnectionViews) / 2;
        int corporateAccessLoginImageViewRight = corporateAccessLoginImageViewLeft + corporateAccessLoginImageView.getMeasuredWidth();
        int corporateAccessLoginImageViewBottom = corporateAccessLoginImageViewTop + corporateAccessLoginImageView.getMeasuredHeight();
        corporateAccessLoginImageView.layout(corporateAccessLoginImageViewLeft, corporateAccessLoginImageViewTop, corporateAccessLoginImageViewRight, corporateAccessLoginImageViewBottom);

        int loginTextViewLeft;
        int loginTextViewRight;
        int loginTextViewBottom;
        int loginTextViewTop;
        // Two-line state: the label is centred on the icon, 10 dp to its right. The login text
        // lines up with the icon's left edge and ends half a line above the bottom.
        if (privateAccessTextView.getVisibility() == VISIBLE) {
            int privateAccessTextViewLeft = corporateAccessLoginImageView.getRight() + Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
            int privateAccessTextViewTop = corporateAccessLoginImageView.getTop() + (corporateAccessLoginImageView.getMeasuredHeight() - privateAccessTextView.getMeasuredHeight()) / 2;
            int privateAccessTextViewRight = privateAccessTextViewLeft + privateAccessTextView.getMeasuredWidth();
            int privateAccessTextViewBottom = privateAccessTextViewTop + privateAccessTextView.getMeasuredHeight();
            privateAccessTextView.layout(privateAccessTextViewLeft, privateAccessTextViewTop, privateAccessTextViewRight, privateAccessTextViewBottom);

            loginTextViewLeft = corporateAccessLoginImageView.getLeft();
            loginTextViewRight = loginTextViewLeft + loginTextView.getMeasuredWidth();
            loginTextViewBottom = viewHeight - spaceBetweenCellsADN;
            loginTextViewTop = loginTextViewBottom - loginTextView.getMeasuredHeight();
        } else {
            // One-line state: the login text takes the label's place, 10 dp right of the icon and
            // centred on it.
            loginTextViewLeft = corporateAccessLoginImageView.getRight() + Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
            loginTextViewTop = corporateAccessLoginImageView.getTop() + (corporateAccessLoginImageView.getMeasuredHeight() - loginTextView.getMeasuredHeight()) / 2;
            loginTextViewRight = loginTextViewLeft + loginTextView.getMeasuredWidth();
            loginTextViewBottom = loginTextViewTop + loginTextView.getMeasuredHeight();
        }

        loginTextView.layout(loginTextViewLeft, loginTextViewTop, loginTextViewRight, loginTextViewBottom);
    }

    /**
     * Set during construction, so it exists when initView attaches it; the weak reference is read
     * again on each tap.
     */
    View.OnClickListener onCorporateLoginButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (menuViewCallbackWeakReference.get() != null)
                menuViewCallbackWeakReference.get().onCorporateLoginButtonClicked();
        }
    };
}
