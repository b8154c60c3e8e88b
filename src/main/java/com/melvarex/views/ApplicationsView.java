/*
 * Shows a titled grid of associated applications, with a menu toggle and a share button. Callers
 * set the title, add entries one at a time with addApplicationViewAdapterToList, then call
 * fillGridWithApplicationViewAdapters. That call attaches an adapter which reads the same list
 * each time the grid asks for data. A grid tap passes only the tapped position to an
 * ApplicationsViewCallback, and a share tap goes to a ShareButtonCallback. Both callbacks are held
 * weakly and are reached only after their setters have run.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.controllers.MainFragment;
import com.melvarex.homemagazine.MainActivity;
import com.melvarex.homemagazine.R;
import com.melvarex.utils.LazyImageLoader;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ApplicationsView extends LinearLayout{
		
	public ApplicationsView(Context context) {
		super(context);
	}
	
	public ApplicationsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ApplicationsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private TextView viewTitleTextView;
	/**
	 * Entries in the order they were added; grid positions index straight into this list.
	 */
	private List<ApplicationViewAdapter> applicationViewAdaptersList;
	private GridView appliactionGridView;
	
	/**
	 * Both callbacks are weak references, so the view does not keep their owners alive, and a tap
	 * does nothing once its callback has been collected.
	 */
	private WeakReference<ApplicationsViewCallback> applicationsViewCallbackWeakReference;
	private WeakReference<ShareButtonCallback> shareButtonCallbackWeakReference;
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}
	
	private void initView() {
		viewTitleTextView = (TextView) findViewById(R.id.title_text_view);
		applicationViewAdaptersList = new ArrayList<ApplicationViewAdapter>();
		appliactionGridView = (GridView) findViewById(R.id.applications_grid_view);
		appliactionGridView.setOnItemClickListener(onItemClickListener);
		
		ImageView openMenuButton = (ImageView) findViewById(R.id.open_menu_button);
		if(openMenuButton != null){
			openMenuButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					SlidingMenu slidingMenu = MainFragment.getSlidingMenu();
					if(slidingMenu.isMenuShowing()){
						slidingMenu.showContent();
					}
					else{
						slidingMenu.showMenu();
					}
				}
			});
		}
		// The share_button id names a LinearLayout in the tablet layout and an ImageView
		// otherwise, so the cast follows the device flag; either way the same listener is
		// attached.
		if(MainActivity.DEVICE_IS_A_TABLET){
			LinearLayout shareButtonLinearLayout = (LinearLayout) findViewById(R.id.share_button);
			shareButtonLinearLayout.setOnClickListener(shareButtonClickListener);
		}
		else{
			ImageView shareButtonImageView = (ImageView) findViewById(R.id.share_button);
			shareButtonImageView.setOnClickListener(shareButtonClickListener);
		}
		
	}
	
	public void setApplicationsViewCallback(ApplicationsViewCallback applicationsViewCallback) {
		this.applicationsViewCallbackWeakReference = new WeakReference<ApplicationsViewCallback>(applicationsViewCallback);
	}

	public void setShareButtonCallback(ShareButtonCallback shareButtonCallback) {
		this.shareButtonCallbackWeakReference = new WeakReference<ShareButtonCallback>(shareButtonCallback);
	}
		
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// The grid position is passed unchanged and matches the entry's index in
			// applicationViewAdaptersList.
			if(applicationsViewCallbackWeakReference.get() != null){
				applicationsViewCallbackWeakReference.get().onAssociatedApplicationClicked(position);
			}
		}
	};
	
	OnClickListener shareButtonClickListener = new OnClickListener() {
		
		public void onClick(View v) {
			if(shareButtonCallbackWeakReference.get() != null){
				shareButtonCallbackWeakReference.get().onShareButtonPressed();
			}
		}
	};
	
	public void setViewTitle(String viewTitle){
		viewTitleTextView.setText(viewTitle);
	}
	
	public void addApplicationViewAdapterToList(String label, String description, String iconURL){
		ApplicationViewAdapter applicationViewAdapter = new ApplicationViewAdapter();
		applicationViewAdapter.label = label;
		applicationViewAdapter.description = description;
		applicationViewAdapter.iconURL = iconURL;
		this.applicationViewAdaptersList.add(applicationViewAdapter);
	}
	
	public void fillGridWithApplicationViewAdapters(){
		appliactionGridView.setAdapter(new ApplicationGridArrayAdapter());
	}
	
	/**
	 * Takes its count and row contents directly from applicationViewAdaptersList; getItem returns
	 * null and getItemId returns 0, so users of the adapter work from the position alone.
	 */
	private class ApplicationGridArrayAdapter extends BaseAdapter{
	
		private LazyImageLoader lazyImageLoader;

		public ApplicationGridArrayAdapter() {
			// Gets the loader once, through its shared-instance accessor, when the adapter is
			// created.
			lazyImageLoader = LazyImageLoader.getLazyImageLoaderSharedInstance(ApplicationsView.this.getContext());
		}
		
		@Override
		public int getCount() {
			return applicationViewAdaptersList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder;
			View view;
			// Inflates a new item and stores its three child views in a ViewHolder tag only when
			// the grid offers no recycled view; a recycled view reuses the stored lookups.
			if(convertView == null){
				view = View.inflate(ApplicationsView.this.getContext(), R.layout.application_grid_item_layout, null);
				viewHolder = new ViewHolder();
				viewHolder.applicationImageView = (ImageView) view.findViewById(R.id.application_image_view);
				viewHolder.applicationLabelTextView = (TextView) view.findViewById(R.id.application_label_text_view);
				viewHolder.applicationDescriptionTextView = (TextView) view.findViewById(R.id.application_description_text_view);
				view.setTag(viewHolder);
			}
			else{
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}
			
			viewHolder.applicationLabelTextView.setText(applicationViewAdaptersList.get(position).label);
			viewHolder.applicationDescriptionTextView.setText(applicationViewAdaptersList.get(position).description);
			
			// Passes the icon URL, the image view and a drawable resource to the loader; the view
			// is rebound on every call, so a recycled view gets this position's icon request.
			lazyImageLoader.DisplayImage(applicationViewAdaptersList.get(position).iconURL, Long.MIN_VALUE , viewHolder.applicationImageView, R.drawable.assoc_app_cover);
			return view;
		}
		
	}
	
	static class ViewHolder{
		ImageView applicationImageView;
		TextView applicationLabelTextView;
		TextView applicationDescriptionTextView;
	}
	
	/**
	 * Plain data holder for one grid entry, filled one field at a time in
	 * addApplicationViewAdapterToList.
	 */
	public static class ApplicationViewAdapter{
		public String label;
		public String description;
		public String iconURL;
	}
	
	public interface ApplicationsViewCallback{
		void onAssociatedApplicationClicked(int position);
	}
	
}
