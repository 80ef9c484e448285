/*
 * Pages a ViewPager through ads, one page per entry of the supplied list. instantiateItem inflates
 * a thumbnail and a badge button, loads the ad's thumbnail with Picasso and attaches the page to
 * the pager. The page view itself is the key that isViewFromObject and destroyItem work with.
 * Tapping either the thumbnail or the badge opens a full-screen dialog chosen by the ad's runtime
 * type. Video ads store their path in Utils and show the video layout; image ads show a larger
 * image that closes on tap; combo ads show an image whose play button stacks a video dialog, and
 * closing any video dialog removes the activity's video_customize fragment if present.
 */
package com.ixrezo.RestaurantesBolivia.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.Add;
import com.ixrezo.RestaurantesBolivia.models.AddCombo;
import com.ixrezo.RestaurantesBolivia.models.AddImage;
import com.ixrezo.RestaurantesBolivia.models.AddVideo;
import com.ixrezo.RestaurantesBolivia.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AddPageAdapter extends PagerAdapter{

	private Activity context;
	/**
	 * Held by reference and not copied. getCount and every click read it live, so the pager only
	 * picks up changes to its size after notifyDataSetChanged.
	 */
	private ArrayList<Add> addToShow; 
	public AddPageAdapter(Activity context, ArrayList<Add> addToShow){
		this.addToShow = addToShow;
		this.context = context;
	}
	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// instantiateItem returns the page view itself as its key, so object identity is the
		// match.
		return view == obj;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		// This local shadows the activity field and is used only to get the inflater; dialogs and
		// Picasso use the activity field.
		Context context = container.getContext();
		Activity activity = AddPageAdapter.this.context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; the view is added to the container by hand near the end.
		View customLayout = inflater.inflate(R.layout.custom_pager, null);
		ImageView imageView = (ImageView) customLayout.findViewById(R.id.gallery_imageView);
		final ImageButton imageButton = (ImageButton) customLayout.findViewById(R.id.gallery_imageView_dsc);
		// The badge reflects the type when the page is built: play icon for videos, lens for image
		// and combo ads.
		if(addToShow.get(position) instanceof AddVideo){
			imageButton.setBackgroundResource(R.drawable.play_small);
		}else{
			imageButton.setBackgroundResource(R.drawable.lens);
		}
		
		// Listeners capture position and re-read the list on each tap, so they act on whatever
		// entry sits at that index when clicked.
		imageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//We will show the real image/video add
				
				//We create a dialog and will set it on a layout
				if(addToShow.get(position) instanceof AddVideo){
					final Dialog d = new Dialog(AddPageAdapter.this.context, R.style.CustomDialogTheme);
					AddVideo addVideo = (AddVideo) addToShow.get(position);

					// The path is stored in Utils before setContentView inflates the video layout.
					// The query suffix from Utils.generateNumber varies the URL between loads.
					Utils.setPath_video(addVideo.getUrl_video()+"?"+Utils.generateNumber());
					d.setContentView(R.layout.preview_video_add);
					d.show();
					
					
					// Added after show, so the listener fires on any later dismissal, whether by
					// back press or by the close button.
					d.setOnDismissListener(new DialogInterface.OnDismissListener(){

						@Override
						public void onDismiss(DialogInterface dialog) {
							// Removes the video_customize fragment from the activity's manager.
							// This commit only schedules the removal and does not run it at once.
							if(AddPageAdapter.this.context.getFragmentManager().findFragmentById(R.id.video_customize)!=null)
							     AddPageAdapter.this.context.getFragmentManager()
							     .beginTransaction()
							     .remove(AddPageAdapter.this.context.getFragmentManager().findFragmentById(R.id.video_customize))
							     .commit();
						}
	        	   });
					
					Button close_btn = (Button) d.findViewById(R.id.close_button);
					close_btn.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {

							d.dismiss();
							if(AddPageAdapter.this.context.getFragmentManager().findFragmentById(R.id.video_customize)!=null)
							     AddPageAdapter.this.context.getFragmentManager()
							     .beginTransaction()
							     .remove(AddPageAdapter.this.context.getFragmentManager().findFragmentById(R.id.video_customize))
							     .commit();
						}	            			
	        	   });
					  
				}else if(addToShow.get(position) instanceof AddImage){
					final Dialog d = new Dialog(AddPageAdapter.this.context, R.style.CustomDialogTheme);
					AddImage addImage = (AddImage) addToShow.get(position);
					
					d.setContentView(R.layout.preview_image_add);
					// Looked up in the dialog's layout; it shadows the page thumbnail variable
					// inside this branch.
					ImageView imageView = (ImageView) d.findViewById(R.id.image_add);
					
					
					// The ad's image path is appended to the admin host, followed by a varying
					// query suffix.
					Picasso.with(AddPageAdapter.this.context)
															.load("http://www.dining-guide.example/admin"+addImage.getUrl_image()+"?"+Utils.generateNumber())
														 .into(imageView);
					d.show();
	            	final Button button = (Button) d.findViewById(R.id.close_button);
	            	// Tapping the large image is what closes this dialog.
	            	imageView.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								d.dismiss();
							}	            			
	            	});
				}else if(addToShow.get(position) instanceof AddCombo){
					final Dialog d = new Dialog(AddPageAdapter.this.context, R.style.CustomDialogTheme);
					final AddCombo addCombo = (AddCombo) addToShow.get(position);


					d.setContentView(R.layout.preview_image_add_combo);

					final ImageView imageView = (ImageView) d.findViewById(R.id.image_add);
					ImageButton play_button = (ImageButton) d.findViewById(R.id.button_play_video);
					
				
					// Both callback hooks are empty, so a load success or failure triggers nothing
					// here.
					Picasso.with(AddPageAdapter.this.context)
															.load("http://www.dining-guide.example/admin"+addCombo.getUrl_image()+"?"+Utils.generateNumber())
														 .into(imageView, new Callback(){

															@Override
															public void onError() {
																
															}

															@Override
															public void onSuccess() {
																
															}});
					
					d.show();
					imageView.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								d.dismiss();
							}	            			
	            	});
	            	// Opens a second dialog over the combo dialog, which stays open underneath.
	            	play_button.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							final Dialog dialog = new Dialog(AddPageAdapter.this.context, R.style.CustomDialogTheme);
							// The combo's video URL is stored as it is, with no generated query
							// suffix, unlike plain video ads.
							Utils.setPath_video(addCombo.getUrl_video());
							dialog.setContentView(R.layout.preview_video_add);
							dialog.show();
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

								@Override
								public void onDismiss(DialogInterface dialog) {
									if(AddPageAdapter.this.context.getFragmentManager().findFragmentById(R.id.video_customize)!=null)
									     AddPageAdapter.this.context.getFragmentManager()
									     .beginTransaction()
									     .remove(AddPageAdapter.this.context.getFragmentManager().findFragmentById(R.id.video_customize))
									     .commit();
								}
			        	   });
							
							Button close_btn = (Button) dialog.findViewById(R.id.close_button);
							close_btn.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {

									dialog.dismiss();
									if(AddPageAdapter.this.context.getFragmentManager().findFragmentById(R.id.video_customize)!=null)
									     AddPageAdapter.this.context.getFragmentManager()
									     .beginTransaction()
									     .remove(AddPageAdapter.this.context.getFragmentManager().findFragmentById(R.id.video_customize))
									     .commit();
								}	            			
			        	   });
							
						}	            			
	            	});
				}
			}
		});
		
		// The badge repeats the thumbnail's actions, with one added step in the video case below.
		imageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//We will show the real image/video add
				
				//We create a dialog and will set it on a layout
				if(addToShow.get(position) instanceof AddVideo){
					final Dialog d = new Dialog(AddPageAdapter.this.context, R.style.CustomDialogTheme);
				     // Before a new video dialog, any leftover video_customize fragment is
				     // removed. executePendingTransactions makes that removal finish now, since
				     // commit alone only schedules it.
				     if(AddPageAdapter.this.context.getFragmentManager().findFragmentById(R.id.video_customize)!=null){
					     AddPageAdapter.this.context.getFragmentManager()
					     .beginTransaction()
					     .remove(AddPageAdapter.this.context.getFragmentManager().findFragmentById(R.id.video_customize))
					     .commit();
					     AddPageAdapter.this.context.getFragmentManager().executePendingTransactions();
				     }
					 AddVideo addVideo = (AddVideo) addToShow.get(position);
					 
					 Utils.setPath_video(addVideo.getUrl_video()+"?"+Utils.generateNumber());
					 d.setContentView(R.layout.preview_video_add);
					 d.show();
					
					
					 d.setOnDismissListener(new DialogInterface.OnDismissListener(){

						@Override
						public void onDismiss(DialogInterface dialog) {
							if(AddPageAdapter.this.context.getFragmentManager().findFragmentById(R.id.video_customize)!=null)
							     AddPageAdapter.this.context.getFragmentManager()
							     .beginTransaction()
							     .remove(AddPageAdapter.this.context.getFragmentManager().findFragmentById(R.id.video_customize))
							     .commit();
						}
	        	   });
					
					 Button close_btn = (Button) d.findViewById(R.id.close_button);
					 close_btn.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {

							d.dismiss();
							if(AddPageAdapter.this.context.getFragmentManager().findFragmentById(R.id.video_customize)!=null)
							     AddPageAdapter.this.context.getFragmentManager()
							     .beginTransaction()
							     .remove(AddPageAdapter.this.context.getFragmentManager().findFragmentById(R.id.video_customize))
							     .commit();

						}	            			
	        	   });
					  
				}else if(addToShow.get(position) instanceof AddImage){
					final Dialog d = new Dialog(AddPageAdapter.this.context, R.style.CustomDialogTheme);
					AddImage addImage = (AddImage) addToShow.get(position);
					
					d.setContentView(R.layout.preview_image_add);
					ImageView imageView = (ImageView) d.findViewById(R.id.image_add);
				
					Picasso.with(AddPageAdapter.this.context)
															.load("http://www.dining-guide.example/admin"+addImage.getUrl_image()+"?"+Utils.generateNumber())
														 .into(imageView);
					d.show();
	            	final Button button = (Button) d.findViewById(R.id.close_button);
	            	imageView.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								d.dismiss();
							}	            			
	            	});
				}else if(addToShow.get(position) instanceof AddCombo){
					final Dialog d = new Dialog(AddPageAdapter.this.context, R.style.CustomDialogTheme);
					final AddCombo addCombo = (AddCombo) addToShow.get(position);
					d.setContentView(R.layout.preview_image_add_combo);
					ImageView imageView = (ImageView) d.findViewById(R.id.image_add);
					ImageButton play_button = (ImageButton) d.findViewById(R.id.button_play_video);
				
					Picasso.with(AddPageAdapter.this.context)
															.load("http://www.dining-guide.example/admin"+addCombo.getUrl_image()+"?"+Utils.generateNumber())
														 .into(imageView, new Callback(){

															@Override
															public void onError() {
																
															}

															@Override
															public void onSuccess() {
																
															}});
					
					d.show();
					imageView.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								d.dismiss();
							}	            			
	            	});
	            	play_button.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							final Dialog dialog = new Dialog(AddPageAdapter.this.context, R.style.CustomDialogTheme);
							Utils.setPath_video(addCombo.getUrl_video());
							dialog.setContentView(R.layout.preview_video_add);
							dialog.show();
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

								@Override
								public void onDismiss(DialogInterface dialog) {
									if(AddPageAdapter.this.context.getFragmentManager().findFragmentById(R.id.video_customize)!=null)
									     AddPageAdapter.this.context.getFragmentManager()
									     .beginTransaction()
									     .remove(AddPageAdapter.this.context.getFragmentManager().findFragmentById(R.id.video_customize))
									     .commit();
								}
			        	   });
							
							Button close_btn = (Button) dialog.findViewById(R.id.close_button);
							close_btn.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {

									dialog.dismiss();
									if(AddPageAdapter.this.context.getFragmentManager().findFragmentById(R.id.video_customize)!=null)
									     AddPageAdapter.this.context.getFragmentManager()
									     .beginTransaction()
									     .remove(AddPageAdapter.this.context.getFragmentManager().findFragmentById(R.id.video_customize))
									     .commit();
								}	            			
			        	   });
							
						}	            			
	            	});
				}
			}
		});
		
		
		// The page thumbnail comes from the base Add URL. fit and centerCrop scale it to fill the
		// view, and fit delays the load until the view has been measured.
		Picasso.with(AddPageAdapter.this.context)
			.load("http://www.dining-guide.example/admin"+addToShow.get(position).getUrl()+"?"+Utils.generateNumber())
			.fit()
			.centerCrop()
			.into(imageView);
		
		((ViewPager) container)
			.addView(customLayout, 0);
		
		
		// The view added at index 0 just above is returned, so destroyItem later removes this same
		// reference.
		return customLayout;
	}
	@Override
	public int getCount() {
		// The page count follows the list size at each call.
		return addToShow.size();
	}
	/**
	 * Uses the View-based overload; the object removed is the view that instantiateItem returned.
	 */
	@Override
	public void destroyItem(View view, int position, Object object) {
		((ViewPager) view).removeView((View) object);
	}

	
}
