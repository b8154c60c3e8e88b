/*
 * A bookmark panel for a page reader, laid out by hand: a rounded header holds the current-page
 * label, a text field and an add button, and below it a list shows one row per bookmark with a
 * thumbnail, label, one-based page number and delete icon. Inflation triggers initializeWidgets,
 * which finds the children and creates the backing list. The add and delete clicks go to a weakly
 * held callback; the shown list changes only through addFavorisViewAdapterToList and
 * removeFavorisViewAdapterAtIndex, and refreshListView redraws it. Tapping a row sends the reader
 * controller to that page and closes the parent menu.
 */
package com.melvarex.widget.readerMenu;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvarex.controllers.FCReadActivity;
import com.melvarex.homemagazine.R;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoReaderController;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FavorisMenuView extends ViewGroup {

    /**
     * One bookmark row's data; pageNumber is zero-based and is shown plus one.
     */
    public static class FavorisViewAdapter{
        public String label;
        public int pageNumber;
        public String iconURL;

    }

    /**
     * Caches a row's four child views in the row's tag so recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder {
        ImageView pageThumbImageView;
        TextView favoriTitleTextView;
        TextView pageNumberTextView;
        ImageView deleteFavoriImageView;
    }

    /**
     * Not assigned here; onItemClickListener calls get() on it, so it must be set before any row
     * is tapped.
     */
    public WeakReference<FCReaderMenuView> fCReaderMenuViewWeakReference;
    private MozzoReaderController mozzoReaderController;

    private FavorisMenuViewController favorisMenuViewController;

    private View topBack;

    private TextView pageNumberTextView;
    private EditText favorisEditText;
    private ImageView addFavorisButton;
    private ListView favorisListView;

    private FavorisListArrayAdapter favorisListArrayAdapter;
    private List<FavorisViewAdapter> favorisViewAdaptersList;

    /**
     * Both click listeners call get() on this reference, so setFavorisMenuViewCallback must run
     * before the first click; once the callback is collected, clicks do nothing.
     */
    private WeakReference<FavorisMenuViewCallback> favorisMenuViewCallbackWeakReference;

    public interface FavorisMenuViewCallback {
        public void onAddBookmarkButtonClicked(String label, int pageNumber);
        public void onRemoveBookmarkButtonClicked(int bookmarkPosition);
    }

    public void setFavorisMenuViewCallback(FavorisMenuViewCallback favorisMenuViewCallback) {
        this.favorisMenuViewCallbackWeakReference = new WeakReference<FavorisMenuViewCallback>(favorisMenuViewCallback);
    }

    public FavorisMenuView(Context context) {
        super(context);
    }

    public FavorisMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FavorisMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initializeWidgets();
    }

    private void initializeWidgets() {
        // The context is cast to FCReadActivity, so inflating this view in any other context
        // throws ClassCastException.
        mozzoReaderController = ((FCReadActivity) getContext()).controller;

        topBack = findViewById(R.id.favoris_menu_top_back);
        PaintDrawable roundedCornerBack = new PaintDrawable();
        roundedCornerBack.getPaint().setColor(getContext().getResources().getColor(R.color.PanelsColor));
        roundedCornerBack.setCornerRadius(6);
        topBack.setBackgroundDrawable(roundedCornerBack);

        pageNumberTextView = (TextView) findViewById(R.id.page_number_text_view);

        favorisEditText = (EditText) findViewById(R.id.favoris_edit_text);
        PaintDrawable editTextRoundedCornerBack = new PaintDrawable();
        editTextRoundedCornerBack.getPaint().setColor(getContext().getResources().getColor(android.R.color.white));
        editTextRoundedCornerBack.setCornerRadius(3);
        favorisEditText.setBackgroundDrawable(editTextRoundedCornerBack);
        favorisEditText.setHintTextColor(getResources().getColor(R.color.light_grey));

        addFavorisButton = (ImageView) findViewById(R.id.add_favoris_button);
        addFavorisButton.setOnClickListener(onClickListener);

        favorisListView = (ListView) findViewById(R.id.favoris_list_view);
        favorisListView.setOnItemClickListener(onItemClickListener);
        // The backing list exists only after inflation, so the add and remove methods must not be
        // called before onFinishInflate.
        favorisViewAdaptersList = new ArrayList<>();
        favorisMenuViewController = new FavorisMenuViewController(this);

    }

    /**
     * Creates and attaches the adapter; refreshListView uses this field, so this must be called
     * first.
     */
    public void fillListViewWithFavorisViewAdapter(){
        favorisListArrayAdapter = new FavorisListArrayAdapter();
        favorisListView.setAdapter(favorisListArrayAdapter);
    }

    OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The typed label is sent with the zero-based current page, and the field is cleared
            // only when the callback was still reachable, so a lost callback keeps the text.
            if (favorisMenuViewCallbackWeakReference.get() != null) {
                favorisMenuViewCallbackWeakReference.get().onAddBookmarkButtonClicked(favorisEditText.getText().toString(), mozzoReaderController.getCurrentPage());
                favorisEditText.setText("");
            }
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Every child size derives from 95% of the offered width; for 400 px: widgetWidth 380,
        // header 380x133, page label 285x53, text field 266x53, button 30x30, list height =
        // offered height minus 133.
        int widgetWidth = MeasureSpec.getSize(widthMeasureSpec) * 95 / 100;

        topBack.measure(MeasureSpec.makeMeasureSpec(widgetWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(widgetWidth * 35 / 100, MeasureSpec.EXACTLY));

        int textViewWidthSpec = MeasureSpec.makeMeasureSpec(widgetWidth * 75 / 100, MeasureSpec.EXACTLY);
        int textViewHeightSpec = MeasureSpec.makeMeasureSpec(widgetWidth * 14 / 100, MeasureSpec.EXACTLY);

        pageNumberTextView.measure(textViewWidthSpec, textViewHeightSpec);

        int editTextViewWidthSpec = MeasureSpec.makeMeasureSpec(widgetWidth * 70 / 100, MeasureSpec.EXACTLY);
        int editTextViewHeightSpec = MeasureSpec.makeMeasureSpec(widgetWidth * 14 / 100, MeasureSpec.EXACTLY);

        favorisEditText.measure(editTextViewWidthSpec, editTextViewHeightSpec);

        int addFavorisButtonWidthSpec = MeasureSpec.makeMeasureSpec(widgetWidth * 8 / 100, MeasureSpec.EXACTLY);
        addFavorisButton.measure(addFavorisButtonWidthSpec, addFavorisButtonWidthSpec);

        int favorisListViewWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widgetWidth, MeasureSpec.EXACTLY);
        int favorisListViewHeightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) - widgetWidth * 35 / 100, MeasureSpec.EXACTLY);

        favorisListView.measure(favorisListViewWidthMeasureSpec, favorisListViewHeightMeasureSpec);

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Refreshed on every layout pass so the label follows page changes; the controller's page
        // is zero-based, hence the plus one.
        pageNumberTextView.setText(String.format(getContext().getString(R.string.page_number), mozzoReaderController.getCurrentPage() + 1));

        // The margin is half of the 5% of width the children do not use, which centres them; 400
        // px gives 10.
        int topOffset = (int) (getMeasuredWidth() * 2.5 / 100);

        topBack.layout(topOffset, topOffset,
                topOffset + topBack.getMeasuredWidth(), topOffset + topBack.getMeasuredHeight());

        // Inner padding is 15% of header height, e.g. 133 gives 19; the label's top uses half of
        // it (9).
        int topBackContentOffset = topBack.getMeasuredHeight() * 15 / 100;

        pageNumberTextView.layout(topBack.getLeft() + topBackContentOffset, topBack.getTop() + topBackContentOffset / 2,
                topBack.getLeft() + topBackContentOffset + pageNumberTextView.getMeasuredWidth(),
                topBack.getTop() + topBackContentOffset + pageNumberTextView.getMeasuredHeight());

        // Left edge is padded; right edge is the header midpoint plus half the field width, e.g.
        // (10+390+266)/2 = 333. Vertically, with label bottom 82 and header bottom 143: top
        // (82+143-53)*2/5 = 68, bottom (82+143+53)*3/7 = 119.
        favorisEditText.layout(topBack.getLeft() + topBackContentOffset, (pageNumberTextView.getBottom() + topBack.getBottom() - favorisEditText.getMeasuredHeight()) * 2 / 5 ,
                (topBack.getLeft() + topBack.getRight() + favorisEditText.getMeasuredWidth()) / 2, (pageNumberTextView.getBottom() + topBack.getBottom() + favorisEditText.getMeasuredHeight()) * 3 / 7);

        // The button takes the field's vertical bounds and sits half the padding to its right,
        // e.g. from 342 to 372.
        addFavorisButton.layout(favorisEditText.getRight() + topBackContentOffset / 2, (pageNumberTextView.getBottom() + topBack.getBottom() - favorisEditText.getMeasuredHeight()) * 2 / 5,
                favorisEditText.getRight() + topBackContentOffset / 2 + addFavorisButton.getMeasuredWidth(), (pageNumberTextView.getBottom() + topBack.getBottom() + favorisEditText.getMeasuredHeight()) * 3 / 7);

        // The list starts one margin below the header at the same left margin as the header.
        favorisListView.layout(topOffset, topBack.getBottom() + topOffset,
                favorisListView.getMeasuredWidth() + topOffset, topBack.getBottom() + favorisListView.getMeasuredHeight() - topOffset * 2);

    }

    /**
     * Appends at the end, so the new row's index equals the old size.
     */
    public void addFavorisViewAdapterToList(String label, int pageNumber) {
        FavorisViewAdapter favorisViewAdapter = new FavorisViewAdapter();
        favorisViewAdapter.label = label;
        favorisViewAdapter.pageNumber = pageNumber;
        favorisViewAdaptersList.add(favorisViewAdapter);
    }

    /**
     * The index must be in range, or List.remove throws IndexOutOfBoundsException; later rows
     * shift down by one.
     */
    public void removeFavorisViewAdapterAtIndex(int index){
        favorisViewAdaptersList.remove(index);
    }

    /**
     * Only redraws; the list must already be changed, and the adapter must have been created by
     * fillListViewWithFavorisViewAdapter.
     */
    public void refreshListView(){
        favorisListArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the outer list directly, so its count always matches the list; since getItem gives
     * null and every id is 0, rows carry their data in view tags instead.
     */
    private class FavorisListArrayAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return favorisViewAdaptersList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A fresh row is inflated and its holder stored as the tag; a recycled row reuses the
            // holder.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.favoris_item_layout, null);
                viewHolder = new ViewHolder();
                viewHolder.pageThumbImageView = (ImageView) convertView.findViewById(R.id.favori_page_image_view);
                viewHolder.favoriTitleTextView = (TextView) convertView.findViewById(R.id.favoris_title_text_view);
                viewHolder.pageNumberTextView = (TextView) convertView.findViewById(R.id.page_number_text_view);
                viewHolder.deleteFavoriImageView = (ImageView) convertView.findViewById(R.id.delete_favoris_image_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The row's page number is stored under a key here because onItemClickListener reads
            // it back; it is set on every bind since recycled rows hold the previous row's value.
            convertView.setTag(R.string.page_number_tag, favorisViewAdaptersList.get(position).pageNumber);
            try {
                // The thumbnail comes from the controller's file for that page; on IOException the
                // trace is printed and the row is still filled.
                MozzoBitmap mozzoBitmap = mozzoReaderController.mzFile.getPage(favorisViewAdaptersList.get(position).pageNumber).getMiniThumb();
                if (mozzoBitmap != null)
                    viewHolder.pageThumbImageView.setImageBitmap(mozzoBitmap.bmp);

            } catch (IOException e) {
                e.printStackTrace();
            }

            viewHolder.favoriTitleTextView.setText(favorisViewAdaptersList.get(position).label);
            viewHolder.pageNumberTextView.setText(String.format(getContext().getString(R.string.page_number), favorisViewAdaptersList.get(position).pageNumber + 1));
            // Under the same key the delete icon stores the list position, not the page, so the
            // callback gets an index usable with removeFavorisViewAdapterAtIndex.
            viewHolder.deleteFavoriImageView.setTag(R.string.page_number_tag, position);
            viewHolder.deleteFavoriImageView.setOnClickListener(deleteBookmarkClickListener);

            return convertView;
        }
    }

    OnClickListener deleteBookmarkClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is a boxed Integer, turned back into an int via toString and parseInt.
            int bookmarkPosition = Integer.parseInt(view.getTag(R.string.page_number_tag).toString());
            if (favorisMenuViewCallbackWeakReference.get() != null) {
                favorisMenuViewCallbackWeakReference.get().onRemoveBookmarkButtonClicked(bookmarkPosition);
            }
        }
    };


    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads the zero-based page stored on the row at bind time rather than using position,
            // then jumps there before closing the menu if the parent is still alive.
            int pageNumber = Integer.parseInt(view.getTag(R.string.page_number_tag).toString());

            mozzoReaderController.goToPage(pageNumber,false);

            if (fCReaderMenuViewWeakReference.get() != null) {
                fCReaderMenuViewWeakReference.get().closeMenu();
            }

        }
    };

}
