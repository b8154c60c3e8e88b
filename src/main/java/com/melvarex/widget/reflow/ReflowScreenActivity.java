/*
 * Shows a magazine issue's articles as a list beside their HTML pages, with a picture gallery per
 * article, all read from a reflow folder on external storage. onCreate reads the intent extras,
 * builds the folder path, opens a preferences editor and starts a background task that parses
 * reflow.json into articlesList. When parsing ends, the articles become list adapters and the
 * starting article is picked: either a restored index or the article nearest the requested page. A
 * saved gallery picture also reopens the gallery. Callbacks from the view handle clicks, paging,
 * text zoom and the gallery. On leaving, the first page of the current article is returned to the
 * caller and stored under the issue id.
 */
package com.melvarex.widget.reflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import com.melvarex.homemagazine.R;
import com.melvarex.model.ReflowArticle;
import com.melvarex.model.ReflowArticle.AssociatedImage;
import com.melvarex.utils.FileProxy;
import com.melvarex.widget.reflow.ReflowGalleryPopupView.ReflowGalleryPopupViewCallback;
import com.melvarex.widget.reflow.ReflowView.ReflowArticleAdapter;
import com.melvarex.widget.reflow.ReflowView.ReflowViewCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ReflowScreenActivity extends Activity {

	private String		       issueContentId;
	/**
	 * Root folder holding reflow.json, the html subfolder with one page per article id, and the
	 * img subfolder with gallery images.
	 */
	private String		       filesPath;
	private int			       intialPageNumber;
	/**
	 * Stays -1 unless onRestoreInstanceState set it; -1 makes loading look up the article from
	 * intialPageNumber instead.
	 */
	private int			       intialArticleIndex = -1;
	/**
	 * -1 means no gallery is open; otherwise it is the picture being shown, kept so a recreated
	 * activity can reopen the gallery there.
	 */
	private int			       galleryPictureIndex = -1;
	/**
	 * Text zoom percent for the web views, changed in steps of 10 and never lowered below 100.
	 */
	private int			       reflowTextZoomFactor;
	private ReflowView	       reflowView;
	private List<ReflowArticle>	articlesList;
	private Editor			   editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.reflow_layout);
		overridePendingTransition(R.anim.open_translate, R.anim.close_scale);

		reflowView = (ReflowView) this.findViewById(R.id.reflow_layout);
		articlesList = new ArrayList<ReflowArticle>();
		Bundle extras = this.getIntent().getExtras();
		issueContentId = extras.getString("CONTENT_ID");
		String documentRootDir = extras.getString("REFLOW_ROOTDIR");	
		// No separator is added between the storage path and documentRootDir, so the root dir
		// carries its own leading slash; for example "/sdcard", "/issues" and id "42" give
		// "/sdcard/issues/42_reflow".
		filesPath = String.format("%s%s/%s_reflow",
								  Environment.getExternalStorageDirectory().getPath(),
								  documentRootDir, issueContentId);
		// Zero-based page index; getArticleIndexForPageNumber adds 1 to compare it with the
		// one-based page numbers stored in articles.
		intialPageNumber = extras.getInt("CURRENT_PAGE");

		reflowView.setReflowViewCallback(reflowViewCallback);
		reflowTextZoomFactor = 100; // current zoom % in web views, 100% at start
		reflowView.showArticleListFollowingOrientation();

		// The editor stores the last page under the issue content id when the activity finishes
		// with a loaded article.
		SharedPreferences pref = getSharedPreferences("MOZZOREADERPAGES", Context.MODE_PRIVATE);
		editor = pref.edit();

		// A task instance can be executed only once, which holds here because each activity
		// instance creates its own task field.
		readReflowJsonTask.execute();
	}

	private void fillReflowViewAdaptersFromModel() {

		// transform model to adatpters
		List<ReflowArticleAdapter> reflowArticlesAdaptersList = new ArrayList<ReflowArticleAdapter>();

		for (ReflowArticle reflowArticle : articlesList) {

			ReflowArticleAdapter reflowArticleAdapter = new ReflowArticleAdapter();
			reflowArticleAdapter.title = reflowArticle.title;
			reflowArticleAdapter.subtitle = reflowArticle.subtitle;
			// Collections.min and max throw NoSuchElementException if an article has no page
			// numbers; pages {5, 6, 7} fill the range string with 5 and 7.
			reflowArticleAdapter.pages = String.format(	getString(R.string.article_pages_range),
														Collections.min(reflowArticle.getAccociatedPagesNumbers()),
														Collections.max(reflowArticle.getAccociatedPagesNumbers()));
			// Converts the lowest one-based page to a zero-based index, so pages {5, 6, 7} give 4.
			reflowArticleAdapter.firstPageIndex = Collections.min(reflowArticle.getAccociatedPagesNumbers())
					- 1;
			reflowArticleAdapter.htmlPath = String.format("file://%s/html/%s.html",
														  filesPath, reflowArticle.id);
			reflowArticlesAdaptersList.add(reflowArticleAdapter);
		}

		reflowView.fillListViewWithAdapters(reflowArticlesAdaptersList);

		// A restored index skips the page lookup, so rotation keeps the article the user was on.
		if (intialArticleIndex == -1) {
			intialArticleIndex = getArticleIndexForPageNumber(intialPageNumber);

			if (intialArticleIndex == -1) {
				intialArticleIndex = 0;
			}
		}
		// The list selection and the displayed HTML page are both moved to the same article index.
		reflowView.showListElementAtIndex(intialArticleIndex);
		reflowView.showHtmlPageAtIndex(intialArticleIndex);

		// A gallery that was open before recreation is refilled from the current article and
		// reopened at the saved picture.
		if (galleryPictureIndex != -1) {
			fillReflowGalleryFromArticleAtIndex(intialArticleIndex);
			reflowView.getReflowGalleryPopupView().showGalleryPopupAtIndex(galleryPictureIndex);
		}
	}

	/**
	 * Picks the article with any page closest to the given zero-based page by absolute difference.
	 * Ties keep the earlier article because the comparison is strict, and an empty list returns 0.
	 * For example, pageNumber 9 becomes 10; an article with pages 1–4 differs by 6 and one with
	 * pages {12, 13} by 2, so the second wins.
	 */
	private int getArticleIndexForPageNumber(int pageNumber) {

		// init with 1st index as default
		int closestArticleIndex = 0;
		int minDifferenceBetweenIndexes = Integer.MAX_VALUE; // init with
														     // infinity

		// check for each article for a better match
		for (int i = 0; i < articlesList.size(); i++) {
			for (int associatedPageNumber : articlesList.get(i).getAccociatedPagesNumbers()) {
				int differenceBetweenIndexes = Math.abs(pageNumber + 1 - associatedPageNumber);
				if (differenceBetweenIndexes < minDifferenceBetweenIndexes) {
					minDifferenceBetweenIndexes = differenceBetweenIndexes;
					closestArticleIndex = i;
				}
			}
		}
		return closestArticleIndex;
	}

	private void fillReflowGalleryFromArticleAtIndex(int articleIndex) {
		
		// get , adjust & prepare gallery
		ReflowGalleryPopupView reflowGalleryPopupView = reflowView.getReflowGalleryPopupView();
		// The callback and the back button handler are attached again on every fill; the back
		// button clears galleryPictureIndex so a closed gallery is not reopened after recreation.
		reflowGalleryPopupView.setReflowGalleryPopupViewCallback(reflowGalleryPopupViewCallback);
		reflowGalleryPopupView.getGoBackButtonView().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				galleryPictureIndex = -1;
				reflowView.getReflowGalleryPopupView().hideGalleryPopup();
				
			}
		});
		// Cleared first so images from the previously shown article do not remain in the gallery.
		reflowGalleryPopupView.clearGalleryView();

		for (AssociatedImage associatedImage : articlesList.get(articleIndex).getAccociatedImages()) {
			String imagePath = String.format("%s/img/%s",
											 filesPath, associatedImage.imageName);
			reflowGalleryPopupView.fillGalleryAdapterFromModel(imagePath,
															   associatedImage.imageCaption);
		}
		// Runs once, after every image of the article has been added to the adapter.
		reflowGalleryPopupView.fillGalleryWithData();
		
	}

	// return the index of the 1st page belonging to selected article
	private int getFirstPageIndexForArticle(int articleIndex) {
		// Uses the same formula as firstPageIndex in the adapters, so pages 5–7 give 4.
		return Collections.min(articlesList.get(articleIndex).getAccociatedPagesNumbers()) - 1;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The view's current page index is used as an article index, here and in finish, because
		// each article has one HTML page.
		outState.putInt("CURRENT_ARTICLE_INDEX", reflowView.getCurrentPageIndex());
		outState.putInt("CURRENT_GALLERY_PICTURE_INDEX", galleryPictureIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Read when loading completes, in fillReflowViewAdaptersFromModel.
		intialArticleIndex = savedInstanceState.getInt("CURRENT_ARTICLE_INDEX");
		galleryPictureIndex = savedInstanceState.getInt("CURRENT_GALLERY_PICTURE_INDEX");
	}

	@Override
	public void onBackPressed() {
		// Routes back through finish so an open gallery is closed instead of leaving the screen.
		finish();
	}

	@Override
	public void finish() {
		// an open gallery is closed first; otherwise the last page, if any, is saved and returned
		if (reflowView.getReflowGalleryPopupView().getVisibility() == View.VISIBLE) {
			galleryPictureIndex = -1;
			reflowView.getReflowGalleryPopupView().hideGalleryPopup();
		} else if (readReflowJsonTask.getStatus() != AsyncTask.Status.FINISHED || articlesList.isEmpty()) {
			// Leaves without a result while loading is unfinished or nothing was parsed, because
			// getFirstPageIndexForArticle needs an existing article.
			super.finish();

			// Applied after super.finish, with the reverse of the animations used when opening.
			overridePendingTransition(R.anim.open_scale, R.anim.close_translate);
		} else {
			Intent returnIntent = new Intent();
			int firstPageIndexForCurrentArticle = getFirstPageIndexForArticle(reflowView.getCurrentPageIndex());
			returnIntent.putExtra("LAST_SELECTED_PAGE", firstPageIndexForCurrentArticle);
			setResult(RESULT_OK, returnIntent);

			// commit writes synchronously, so the page is stored before the activity goes away.
			editor.putInt(issueContentId, firstPageIndexForCurrentArticle);
			editor.commit();

			super.finish();

			overridePendingTransition(R.anim.open_scale, R.anim.close_translate);
		}
	}

	/**
	 * Task to read reflow.json file
	 * building the list of articles with the
	 * data referred on it.
	 */
	private AsyncTask<Void, Void, Void> readReflowJsonTask = new AsyncTask<Void, Void, Void>() {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				
				String reflowJsonContent = FileProxy.readClearDataFromLocalFile(filesPath,
																				"reflow.json");
				JSONArray reflowJsonArray = new JSONArray(reflowJsonContent);

				for (int i = 0; i < reflowJsonArray.length(); i++) {
					ReflowArticle reflowArticle = new ReflowArticle();
					reflowArticle.fillObjectFromJSON(reflowJsonArray.getJSONObject(i));
					articlesList.add(reflowArticle);
				}
			} catch (JSONException e) {
				// On a read or parse failure, any articles added before the error stay in the
				// list, and onPostExecute still runs with them.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// have view put articles & start web view
			fillReflowViewAdaptersFromModel();
		};
	};

	private ReflowViewCallback	reflowViewCallback	= new ReflowViewCallback() {

														@Override
														public void onArticleClicked(int position) {

															reflowView.showHtmlPageAtIndex(position);

															// The view decides whether the list stays visible
															// beside the page after a click.
															if (!reflowView.listMustStayVisible()) {
																reflowView.hideArticlesListView();
															}
														}

														@Override
														public void onArticlePageChanged(int position) {
															reflowView.showListElementAtIndexAnimated(position);
															// Reapplies the zoom so the newly shown page uses
															// the current factor.
															reflowView.setTextZoomInWebView(reflowTextZoomFactor);
														}

														@Override
														public void onZoomIn() {
															// No upper bound is applied when zooming in.
															reflowTextZoomFactor += 10;
															reflowView.setTextZoomInWebView(reflowTextZoomFactor);
														}

														@Override
														public void onZoomOut() {
															reflowTextZoomFactor -= 10;
															// Clamped at 100, so zooming out from 100 gives 90
															// and is reset to 100.
															if (reflowTextZoomFactor < 100) {
																reflowTextZoomFactor = 100;
															}
															reflowView.setTextZoomInWebView(reflowTextZoomFactor);
														}

														@Override
														public void onClose() {
															finish();
														}

														@Override
														public void onOpenGalleryClicked(int position) {
															fillReflowGalleryFromArticleAtIndex(position);
															// Opening from the article starts the gallery at its
															// first picture, which also marks the gallery as
															// open for state saving.
															galleryPictureIndex = 0;
															reflowView.getReflowGalleryPopupView().showGalleryPopup();
														}
													};

	private ReflowGalleryPopupViewCallback	reflowGalleryPopupViewCallback	= new ReflowGalleryPopupViewCallback() {

																				@Override
																				public void onGalleryPageChanged(int position) {
																					// Tracked so onSaveInstanceState can store the
																					// picture currently shown.
																					galleryPictureIndex = position;
																				}
																			};

}
