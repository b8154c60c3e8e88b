/*
 * Connects FavorisMenuView to the shared BookmarksManager. Construction registers the callback on
 * the view and copies every stored bookmark into the view's list, then attaches the adapter.
 * Adding or removing changes the manager's bookmarksList first and then the view's list at the
 * same position, and then refreshes. Both lists are appended in the same order, so one index names
 * the same bookmark in each.
 */
package com.melvarex.widget.readerMenu;

import com.melvarex.homemagazine.R;
import com.melvarex.model.Bookmark;
import com.melvarex.utils.BookmarksManager;

import java.lang.ref.WeakReference;

public class FavorisMenuViewController {

    private FavorisMenuView favorisMenuView;

    private BookmarksManager bookmarksManager;

    private WeakReference<FavorisMenuView> favorisMenuViewWeakReference;

    FavorisMenuView.FavorisMenuViewCallback favorisMenuViewCallback = new FavorisMenuView.FavorisMenuViewCallback() {
        @Override
        public void onAddBookmarkButtonClicked(String label, int pageNumber) {
            if (label.isEmpty()) {
                // An empty label is replaced by the new_bookmark string, so the stored bookmark
                // and the shown row carry the same text.
                label = favorisMenuView.getContext().getString(R.string.new_bookmark);
            }
            Bookmark bookmark = new Bookmark(bookmarksManager.getCurrentIssueContentId(), label, pageNumber);
            bookmarksManager.bookmarksList.add(bookmark);

            favorisMenuView.addFavorisViewAdapterToList(label, pageNumber);
            favorisMenuView.refreshListView();
        }

        @Override
        public void onRemoveBookmarkButtonClicked(int bookmarkPosition) {
            // The position comes from the row's delete icon, so it is valid in both lists only
            // while they stay in step.
            bookmarksManager.bookmarksList.remove(bookmarkPosition);
            favorisMenuView.removeFavorisViewAdapterAtIndex(bookmarkPosition);
            favorisMenuView.refreshListView();
        }
    };

    public FavorisMenuViewController(FavorisMenuView favorisMenuView) {
        this.favorisMenuView = favorisMenuView;
        this.favorisMenuViewWeakReference = new WeakReference<FavorisMenuView>(this.favorisMenuView);
        this.bookmarksManager = BookmarksManager.getBookmarksManager();
        this.favorisMenuView.setFavorisMenuViewCallback(favorisMenuViewCallback);

        fillFavoriViewAdaptersFromModel();
    }

    protected void fillFavoriViewAdaptersFromModel(){
        if (favorisMenuViewWeakReference.get() != null) {
          for(Bookmark bookmark : this.bookmarksManager.bookmarksList){
            favorisMenuViewWeakReference.get().addFavorisViewAdapterToList(bookmark.label, bookmark.pageNumber);
          }
            favorisMenuViewWeakReference.get().fillListViewWithFavorisViewAdapter();
        }

    }
}
