/*
 * Builds a header bar for a contents screen that swaps its title for a search field and toggles
 * two sort orders. initViewAfterInflation finds the child views and wires them up. Clicks from the
 * search button and the two sort buttons go through one listener, which tells them apart by tags;
 * edits in the search field go through a text watcher. Each action is reported to a weakly held
 * callback. The search flag and both sort flags live in this view and flip on every matching
 * click. onLayout re-places the title after the parent's layout.
 */
package com.melvarex.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.homemagazine.R;

import java.lang.ref.WeakReference;

public class CorporateContentsView extends MagContentsView {
    /**
     * These tags let the shared click listener tell which button was pressed;
     * initViewAfterInflation sets each one on its button.
     */
    private static final String SEARCH_BUTTON_TAG = "search_button";
    private static final String SORT_BY_DATE_BUTTON_TAG = "sort_by_date_button";
    private static final String SORT_BY_NAME_BUTTON_TAG = "sort_by_name_button";

    /**
     * The boolean passed to each sort method is the sort flag after the click has flipped it, so
     * the first click on either button sends true.
     */
    public interface CorporateContentsViewCallback {
        void onSearchActivated();

        void onSearchDesactivated();

        void onSearchTextChanged(String searchText);

        void onSortByDateButtonClicked(boolean shouldSortByOlderDrawableFirst);

        void onSortByNameButtonClicked(boolean shouldSortByZToA);
    }

    private TextView titleTextView;
    private Button searchButton;
    private InputMethodManager inputMethodManager;
    private boolean isSearchActivated;
    private EditText searchEditText;
    private View sortByDateButton;
    private ImageView sortByDateArrow;
    /**
     * Starts false, so the first date-sort click sends true and shows the up arrow, and the second
     * click sends false and shows the down arrow.
     */
    private boolean reverseSortByDateOrder;
    private View sortByNameButton;
    private ImageView sortByNameArrow;
    private boolean reverseSortByNameOrder;
    /**
     * Held weakly so this view does not keep the receiver alive. It must be set before any click
     * or text change, because the listeners call get() on it without checking that the field
     * itself is set.
     */
    private WeakReference<CorporateContentsViewCallback> corporateContentsViewCallbackWeakReference;

    public void setCorporateContentsViewCallback(CorporateContentsViewCallback corporateContentsViewCallback) {
        this.corporateContentsViewCallbackWeakReference = new WeakReference<>(corporateContentsViewCallback);
    }

    public CorporateContentsView(Context context) {
        super(context);
    }

    public CorporateContentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void initViewAfterInflation() {
        // All children are looked up before the superclass step at the end of this method runs.
        titleTextView = (TextView) findViewById(R.id.title_text_view);

        searchButton = (Button) findViewById(R.id.search_button);
        searchButton.setTag(SEARCH_BUTTON_TAG);
        searchButton.setOnClickListener(onClickListener);

        sortByDateButton = findViewById(R.id.sort_by_date_button);
        sortByDateButton.setTag(SORT_BY_DATE_BUTTON_TAG);
        sortByDateButton.setOnClickListener(onClickListener);
        // The arrow is searched inside the sort button. If the layout has none it stays null, and
        // the click handler shows the order through the button's selected state instead.
        sortByDateArrow = (ImageView) sortByDateButton.findViewById(R.id.sort_by_date_arrow);

        sortByNameButton = findViewById(R.id.sort_by_name_button);
        sortByNameButton.setTag(SORT_BY_NAME_BUTTON_TAG);
        sortByNameButton.setOnClickListener(onClickListener);
        sortByNameArrow = (ImageView) sortByNameButton.findViewById(R.id.sort_by_name_arrow);

        searchEditText = (EditText) findViewById(R.id.search_edit_text);
        searchEditText.addTextChangedListener(searchEditTextWatcher);

        // Used to open the keyboard when search starts and to close it when search ends.
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        super.initViewAfterInflation();
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Once the receiver has been collected, clicks do nothing at all: search is not
            // toggled and no sort flag flips.
            if (corporateContentsViewCallbackWeakReference.get() != null) {
                // A view with no tag would throw here, so only views given a tag in
                // initViewAfterInflation can use this listener.
                String buttonTag = view.getTag().toString();
                if (TextUtils.equals(buttonTag, SEARCH_BUTTON_TAG)) {
                    if (!isSearchActivated) {
                        activateSearchMode();
                    } else {
                        disableSearchMode();
                    }
                } else if (TextUtils.equals(buttonTag, SORT_BY_DATE_BUTTON_TAG)) {
                    // The flag is flipped before the callback so the receiver gets the new order.
                    reverseSortByDateOrder = !reverseSortByDateOrder;

                    corporateContentsViewCallbackWeakReference.get().onSortByDateButtonClicked(reverseSortByDateOrder);

                    // When there is no arrow image, the button's selected state shows the order
                    // instead.
                    if (sortByDateArrow == null) {
                        sortByDateButton.setSelected(reverseSortByDateOrder);
                    } else {
                        if (reverseSortByDateOrder) {
                            sortByDateArrow.setImageResource(R.drawable.corporate_tri_arrow_up);
                        } else {
                            sortByDateArrow.setImageResource(R.drawable.corporate_tri_arrow_down);
                        }
                    }
                } else if (TextUtils.equals(buttonTag, SORT_BY_NAME_BUTTON_TAG)) {
                    // Same toggle-then-report steps as the date sort, with a separate flag so the
                    // two orders change independently.
                    reverseSortByNameOrder = !reverseSortByNameOrder;

                    corporateContentsViewCallbackWeakReference.get().onSortByNameButtonClicked(reverseSortByNameOrder);

                    if (sortByDateArrow == null) {
                        sortByNameButton.setSelected(reverseSortByNameOrder);
                    } else {
                        if (reverseSortByNameOrder) {
                            sortByNameArrow.setImageResource(R.drawable.corporate_tri_arrow_up);
                        } else {
                            sortByNameArrow.setImageResource(R.drawable.corporate_tri_arrow_down);
                        }
                    }
                }
            }
        }
    };

    TextWatcher searchEditTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit reports the full current text, including the clear done in
            // disableSearchMode.
            if (corporateContentsViewCallbackWeakReference.get() != null) {
                corporateContentsViewCallbackWeakReference.get().onSearchTextChanged(s.toString());
            }
        }
    };

    public boolean isSearchActivated() {
        return isSearchActivated;
    }

    /**
     * Reached only from the click handler after it has checked that the callback is alive. The
     * button gets the cancel background and the edit field takes the title's place.
     */
    private void activateSearchMode() {
        searchButton.setBackgroundResource(R.drawable.corporate_annuler);
        titleTextView.setVisibility(View.GONE);
        searchEditText.setVisibility(View.VISIBLE);
        searchEditText.requestFocus();

        // Focus is requested first so the keyboard opens for the search field.
        inputMethodManager.showSoftInput(searchEditText, 0);

        corporateContentsViewCallbackWeakReference.get().onSearchActivated();

        // This method is only called while the flag is false, so the toggle sets it to true.
        isSearchActivated = !isSearchActivated;
    }

    /**
     * Public so the owner can end search mode itself. The callback must be set and still alive
     * here, because it is used without a check. Clearing the text fires the watcher with an empty
     * string before the field is hidden.
     */
    public void disableSearchMode() {
        searchButton.setBackgroundResource(R.drawable.search_btn_selector);
        titleTextView.setVisibility(View.VISIBLE);
        searchEditText.setText("");
        searchEditText.setVisibility(View.GONE);

        inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);

        corporateContentsViewCallbackWeakReference.get().onSearchDesactivated();

        // The flag is toggled, not assigned; when called from the click handler it is true here
        // and becomes false.
        isSearchActivated = !isSearchActivated;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Width comes from the bounds given to this view.
        int width = r - l;

        // The parent places the children first, and the title is then re-placed using their
        // positions.
        super.onLayout(changed, l, t, r, b);

        // Centers the title across the full width. For example, with width 1000 and a measured
        // title of 400, the left edge is l + 300.
        int titleTextViewLeft = l + (width - titleTextView.getMeasuredWidth()) / 2;
        int titleTextViewTop = titleTextView.getTop();
        // The right edge stops half a button width left of the search button, so a long title is
        // cut off there. Top and bottom stay where the parent placed them.
        int titleTextViewRight = searchButton.getLeft() - searchButton.getMeasuredWidth() / 2;
        int titleTextViewBottom = titleTextView.getBottom();
        titleTextView.layout(titleTextViewLeft, titleTextViewTop, titleTextViewRight, titleTextViewBottom);
        // Marks the title as selected, which a TextView needs before a marquee ellipsize will
        // scroll.
        titleTextView.setSelected(true);
    }
}
