package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.FavoritesActivity;
import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.collections.ModelCollection;

import java.util.ArrayList;

/**
 * Same loading, retry and scroll behaviour as ListFragment, without ActionBar tab support. Item
 * clicks go to onClickProduct. Its ScrollNearEndOfList is a separate nested type, so the Activity
 * must implement this one for this Fragment.
 */
public class ProductListFragment<Model> extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	
	public interface ItemClickListenerProduct {
		void onClickProduct(int position);
	}
	
	public interface ScrollNearEndOfList {
		void doOnScrollNearEndOfList();
	}
	
	// Declare all member variables
	private Activity context = null;
	private View listFragmentView;
	private ArrayAdapter<Model> listAdapter;
	private ModelCollection<Model> modelCollection;
	private ListView listView;
	private ItemClickListenerProduct clickListener;
	private ScrollNearEndOfList endScrollListener;
	private OnFinishedLoadingListener finishedLoadingListener = null;
	private Thread infoFetcher;
	private int lastPositionThatTriggeredReload = 0;
	
	
	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them.
	 */
	public ProductListFragment() {
		super();
	}
	
	public void initialize(ArrayAdapter<Model> listAdapter, 
			ModelCollection<Model> modelCollection,
			ItemClickListenerProduct listener) {
		// Save the adapter information
		this.listAdapter = listAdapter;
		// Register the ClickListener
		clickListener = listener;
		this.modelCollection = modelCollection;
		this.context = getActivity();
		// Both the inflated view and the attachment are required, because InformationFetcher does
		// nothing unless context and listFragmentView are set.
		if(listFragmentView != null && isAdded()){
			// It's already been inflated
			listView.setAdapter(listAdapter);
			// Fetch the information from the adapter
			infoFetcher = new Thread(new InformationFetcher());
			infoFetcher.start();
		}
		else{
			// Use another thread to wait until Fragment has been attached to an Activity
			(new Thread(new ListInflationWaiter())).start();
		}	
	}
	
	public void refresh(){
		if(listFragmentView != null && isAdded()){
			// It's already been inflated
			// Fetch the information from the adapter
			infoFetcher = new Thread(new InformationFetcher());
			infoFetcher.start();
		}else{
			// Use another thread to wait until Fragment has been attached to an Activity
			(new Thread(new ListInflationWaiter())).start();
		}	
	}
	
	public void refreshLocal(){
		listAdapter.notifyDataSetChanged();
	}
	
	public void removeFromVisibleList(Model toRemove){
		listAdapter.remove(toRemove);
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		listFragmentView = inflater.inflate(R.layout.fragment_list, container, false);
		listView = (ListView) listFragmentView.findViewById(R.id.fragment_list_view);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		return listFragmentView;	
	}
	
	/**
	 * Stops the <code>infoFetcher</code> thread when the Fragment is no longer being displayed
	 * and, therefore, no more information about the Restaurants and Reservations needs to 
	 * be fetched.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if(infoFetcher != null){
			infoFetcher.interrupt();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(clickListener != null)clickListener.onClickProduct(position);	

	}
	
	public void setFinishedLoadingListener(OnFinishedLoadingListener finishedLoadingListener){
		this.finishedLoadingListener = finishedLoadingListener;
	}
	
	public interface OnFinishedLoadingListener{
		void onFinishedLoading();
	}
	
	/**
	 * Runs on the UI thread because it touches listView. The fetch then runs on its own thread.
	 */
	public class ListInitializer implements Runnable{
		@Override
		public void run() {
			listView.setAdapter(listAdapter);
			// Fetch the information from the adapter
			infoFetcher = new Thread(new InformationFetcher());
			infoFetcher.start();
		}	
	}
	
	/**
	 * This class waits until a given ListFragment has been attached to an Activity,
	 * and if so, sets the ListAdapter associated with its ListView.
	 *
	 */
	public class ListInflationWaiter implements Runnable{
		
		@Override
		public void run() {
			// Polls every 300 ms for at most 10 tries, about 3 seconds. After that the list is
			// left uninitialized.
			int numTries = 10;
			int currentTries = 0;
			while(currentTries < numTries){
				 try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					// Failed to sleep. Return to avoid indefinitely locking up this thread.
					return;
				}
				 context = getActivity();
				 if(context != null && listView != null){
					// The Activity has finally been loaded.
					 context.runOnUiThread(new ListInitializer());
					 break;
				 }
				 currentTries++;
			}
		}			
	}
	
	/**
	 * Must run on the UI thread. A null list means a connection error with a retry button, and
	 * finishedLoadingListener is not called. An empty or filled list does call it.
	 */
	public class ListRefresher implements Runnable{

		@Override
		public void run() {
			// The user may have left the screen after the fetch posted this.
			if(!isAdded()) return;
			listAdapter.clear();
			// Get a reference to the TextView that holds any errors
			TextView listError = (TextView) listFragmentView.findViewById(R.id.txtListError);	
			ImageButton btnRetry = (ImageButton) listFragmentView.findViewById(R.id.btnRetry);
			ProgressBar loadingAnimation = (ProgressBar) listFragmentView.findViewById(R.id.loadingAnimation);
			if(listError != null && loadingAnimation != null){
				// View is still active.
				loadingAnimation.setVisibility(View.GONE);
				// Get the items to display.
				ArrayList<Model> displayedItems = modelCollection.getList();
				if(displayedItems == null){
					// Indicate a connection error
					listError.setText(getString(R.string.connection_error));
					listError.setVisibility(View.VISIBLE);	
					btnRetry.setVisibility(View.VISIBLE);
					btnRetry.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Stored in the field so onStop can interrupt the retried fetch.
							infoFetcher = new Thread(new InformationFetcher());
							infoFetcher.start();
						}
					});
					listAdapter.notifyDataSetChanged();
				}
				else if(displayedItems.isEmpty()){
					// The list of items is empty. Indicate this to the user
					if(getActivity() instanceof FavoritesActivity){
						listError.setText(R.string.empty_favorite_list);
					}else{
						listError.setText(getString(modelCollection.getEmptyListMessageID()));
					}
					listError.setVisibility(View.VISIBLE);
					listAdapter.notifyDataSetChanged();
					if(finishedLoadingListener != null)finishedLoadingListener.onFinishedLoading();
				}
				else{
					listError.setVisibility(View.GONE);
					listAdapter.addAll(displayedItems);
					listAdapter.notifyDataSetChanged();
					if(finishedLoadingListener != null)finishedLoadingListener.onFinishedLoading();
				}
			}
		}	
	}
	
	/**
	 * This class fetches the most recent information about the Restaurants 
	 * and the personal Reservations that are to be displayed in the application.
	 *
	 */
	public class InformationFetcher implements Runnable{
		
		/**
		 * refreshInfo() blocks this background thread. The result is posted only while the
		 * Fragment is added, since ListRefresher calls getString().
		 */
		@Override
		public void run() {
			if(context != null && listFragmentView != null){
				context.runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						ProgressBar loadingAnimation = (ProgressBar) listFragmentView.findViewById(R.id.loadingAnimation);
						TextView listError = (TextView) listFragmentView.findViewById(R.id.txtListError);
						ImageButton btnRetry = (ImageButton) listFragmentView.findViewById(R.id.btnRetry);
						// Initialize the views
						if(loadingAnimation != null){
							loadingAnimation.setVisibility(View.VISIBLE);
						}
						if(listError != null) listError.setVisibility(View.GONE);
						if(btnRetry != null) btnRetry.setVisibility(View.GONE);
						
					}
				});
				// Fetch the information in the streams
				modelCollection.refreshInfo();
				if(isAdded()){
					context.runOnUiThread(new ListRefresher());
				}
				
			}
		}
	}

	public void setEndScrollListener(ScrollNearEndOfList endScrollListener) {
		this.endScrollListener = endScrollListener;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
			
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// For example, 15 first, 5 visible and 20 total give lastItem 20, so it fires and the
		// threshold becomes 22. It fires again only once the end passes 22 after more items load.
		final int lastItem = firstVisibleItem + visibleItemCount;
		if (visibleItemCount < totalItemCount
				&& lastItem > lastPositionThatTriggeredReload
				&& totalItemCount - lastItem < 1) {
			lastPositionThatTriggeredReload = lastItem + 2;
			if(endScrollListener != null)endScrollListener.doOnScrollNearEndOfList();
		}
	}	
}
