/*
 * Feeds a ViewPager with ad pages built from a list of Add objects, and repeats that list so the
 * user can keep swiping past its end. getCount reports PAGES times LOOPS positions, and
 * instantiateItem folds each position back into the list with a modulo, inflates a page, loads the
 * ad's picture with Picasso and wires two tap targets. Both targets open a dialog chosen by the
 * ad's runtime type: a video player for AddVideo, an enlarged picture for AddImage, and a picture
 * with a play button for AddCombo. Video dialogs pass their path through the static
 * Utils.setPath_video before their layout is set, and remove the fragment found under
 * video_customize when they close.
 */
package com.ixrezo.RestaurantesBolivia.widget;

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
import com.ixrezo.RestaurantesBolivia.RestaurantCategoriesActivity;
import com.ixrezo.RestaurantesBolivia.models.Add;
import com.ixrezo.RestaurantesBolivia.models.AddCombo;
import com.ixrezo.RestaurantesBolivia.models.AddImage;
import com.ixrezo.RestaurantesBolivia.models.AddVideo;
import com.ixrezo.RestaurantesBolivia.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Pages are keyed by their own root View. instantiateItem returns the inflated view and
 * isViewFromObject compares by identity, so destroyItem can cast the key straight back to a View.
 */
public class MyPagerAdapter extends PagerAdapter {
    private ImageView imageView;
    /**
     * Held as an Activity rather than a plain Context because the dialogs are built on it and the
     * video cleanup reaches its FragmentManager through getFragmentManager.
     */
    private Activity context;
    /**
     * The caller's list itself is stored, not a copy, and it is read by index position modulo
     * PAGES. It must hold at least PAGES entries, or get(pos) has no element for the higher
     * indices.
     */
    private ArrayList<Add> addToShow;
    public MyPagerAdapter(Activity context, ArrayList<Add> addToShow) {
        this.context = context;
        this.addToShow = addToShow;
        imageView = new ImageView(this.context);
    }


    @Override
    public int getCount() {
        // With PAGES of 3 and LOOPS of 100, for example, the pager reports 300 positions, and
        // positions 0, 3, 6 and so on all show the first ad.
        return RestaurantCategoriesActivity.PAGES * RestaurantCategoriesActivity.LOOPS;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        return view == object;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        LayoutInflater inflater = (LayoutInflater) container.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's layout attributes are not resolved against the
        // pager, and the view stays detached until it is added to the container at the end of this
        // method.
        View view = inflater.inflate(R.layout.custom_pager,null);
        // Maps the pager position to a list index: position 7 with PAGES of 3 gives 7 % 3 = 1, the
        // second ad. It is final so that the click listeners below can read the same index later.
        final int pos = position % RestaurantCategoriesActivity.PAGES;
        // This local shadows the field of the same name. All the page setup below works on the
        // view inside the inflated custom_pager layout.
        ImageView imageView = (ImageView) view.findViewById(R.id.gallery_imageView_ad);
        ImageButton imageButtonDsc = (ImageButton) view.findViewById(R.id.gallery_imageView_dsc_ad);

        // The small button's background marks the ad type: play_small for video ads, and lens for
        // every other type.
        if (addToShow.get(pos) instanceof AddVideo){
            imageButtonDsc.setBackgroundResource(R.drawable.play_small);
        }
        else{
            imageButtonDsc.setBackgroundResource(R.drawable.lens);
        }

        // Tapping the picture and tapping the small button run the same type switch. The ad is
        // fetched again from addToShow at click time, so the list's content at that moment decides
        // which dialog opens.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addToShow.get(pos) instanceof AddVideo){
                    final Dialog d = new Dialog(context, R.style.CustomDialogTheme);
                    final AddVideo addVideo = (AddVideo) addToShow.get(pos);
                    // The path is stored through the static Utils setter before setContentView
                    // inflates preview_video_add, so it is already set when that layout is built.
                    // A '?' and Utils.generateNumber() are appended as a query part.
                    Utils.setPath_video(addVideo.getUrl_video() + '?' + Utils.generateNumber());
                    d.setContentView(R.layout.preview_video_add);
                    d.show();

                    // However the dialog is closed, any fragment still registered under
                    // video_customize is removed from the activity's FragmentManager, so it does
                    // not outlive the dialog that showed it.
                    d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (context.getFragmentManager().findFragmentById(R.id.video_customize) != null)
                                context.getFragmentManager().beginTransaction().remove(context.getFragmentManager().findFragmentById(R.id.video_customize)).commit();
                        }
                    });

                    final Button close_btn = (Button) d.findViewById(R.id.close_button);
                    close_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Calling dismiss also fires the dismiss listener above. Each removal
                            // runs only when findFragmentById returns a fragment.
                            d.dismiss();
                            if (context.getFragmentManager().findFragmentById(R.id.video_customize) != null)
                                context.getFragmentManager().beginTransaction().remove(context.getFragmentManager().findFragmentById(R.id.video_customize)).commit();
                        }
                    });
                }
		/*
		 * Dialog for Add Image
		 */
                else if (addToShow.get(pos) instanceof AddImage){
                    final Dialog d = new Dialog(context, R.style.CustomDialogTheme);
                    final AddImage addImage = (AddImage) addToShow.get(pos);
                    d.setContentView(R.layout.preview_image_add);
                    final ImageView imageView = (ImageView) d.findViewById(R.id.image_add);
                    // The picture's address is the fixed admin base with the ad's image path
                    // appended, plus the same '?' and generated-number suffix used for video
                    // paths. fit and centerCrop scale it to fill the dialog's image view.
                    Picasso.with(context)
                            .load("http://www.dining-guide.example/admin" + addImage.getUrl_image() + '?'+ Utils.generateNumber())
                            .fit()
                            .centerCrop()
                            .into(imageView);
                    d.show();
                    final Button button = (Button) d.findViewById(R.id.close_button);
                    // Tapping the enlarged picture closes the dialog.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                        }
                    });
                }
		/*
		 * Dialog for Add Combo
		 */
                else if (addToShow.get(pos) instanceof AddCombo){
                    final Dialog d = new Dialog(context, R.style.CustomDialogTheme);
                    final AddCombo addCombo = (AddCombo) addToShow.get(pos);
                    d.setContentView(R.layout.preview_image_add_combo);
                    final ImageView imageView = (ImageView) d.findViewById(R.id.image_add);
                    // A combo ad has both a picture and a video. The play button opens a second
                    // dialog on top of this one.
                    final ImageButton play_button = (ImageButton) d.findViewById(R.id.button_play_video);
                    Picasso.with(context)
                            .load("http://www.dining-guide.example/admin" + addCombo.getUrl_image() + '?'+ Utils.generateNumber())
                            .fit()
                            .centerCrop()
                            .into(imageView, new Callback(){
                                // Both callbacks are empty, so a successful load and a failed load
                                // are handled the same way here.
                                @Override
                                public void onSuccess() {

                                }
                                @Override
                                public void onError() {

                                }
                            });
                    d.show();
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                        }
                    });
                    play_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This dialog shadows the outer d, so the close handlers below dismiss
                            // only the video dialog, and the combo picture dialog stays open
                            // beneath it.
                            final Dialog d = new Dialog(context, R.style.CustomDialogTheme);
                            // Unlike the AddVideo branch, the combo's video path is passed on
                            // without a query suffix.
                            Utils.setPath_video(addCombo.getUrl_video());
                            d.setContentView(R.layout.preview_video_add);
                            d.show();

                            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // This nested cleanup looks the fragment up through
                                    // Utils.getFragmentManager() rather than through the activity
                                    // held in context.
                                    if (Utils.getFragmentManager().findFragmentById(R.id.video_customize) != null)
                                        Utils.getFragmentManager().beginTransaction().remove(Utils.getFragmentManager().findFragmentById(R.id.video_customize)).commit();
                                }
                            });

                            final Button close_btn = (Button) d.findViewById(R.id.close_button);
                            close_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    d.dismiss();
                                    if (Utils.getFragmentManager().findFragmentById(R.id.video_customize) != null)
                                        Utils.getFragmentManager().beginTransaction().remove(Utils.getFragmentManager().findFragmentById(R.id.video_customize)).commit();
                                }
                            });
                        }
                    });
                }
            }
        });
        // This follows the same switch as the picture listener, with the fragment managers
        // swapped. Here the AddVideo cleanup uses Utils.getFragmentManager(), while the nested
        // combo video cleanup uses context.getFragmentManager().
        imageButtonDsc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addToShow.get(pos) instanceof AddVideo){
                    final Dialog d = new Dialog(context, R.style.CustomDialogTheme);
                    final AddVideo addVideo = (AddVideo) addToShow.get(pos);
                    Utils.setPath_video(addVideo.getUrl_video()+ '?' + Utils.generateNumber());
                    d.setContentView(R.layout.preview_video_add);
                    d.show();

                    d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (Utils.getFragmentManager().findFragmentById(R.id.video_customize) != null)
                                Utils.getFragmentManager().beginTransaction().remove(Utils.getFragmentManager().findFragmentById(R.id.video_customize)).commit();
                        }
                    });

                    final Button close_btn = (Button) d.findViewById(R.id.close_button);
                    close_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                            if (Utils.getFragmentManager().findFragmentById(R.id.video_customize) != null)
                                Utils.getFragmentManager().beginTransaction().remove(Utils.getFragmentManager().findFragmentById(R.id.video_customize)).commit();
                        }
                    });
                }
		/*
		 * Dialog for Add Image
		 */
                else if (addToShow.get(pos) instanceof AddImage){
                    final Dialog d = new Dialog(context, R.style.CustomDialogTheme);
                    final AddImage addImage = (AddImage) addToShow.get(pos);
                    d.setContentView(R.layout.preview_image_add);
                    final ImageView imageView = (ImageView) d.findViewById(R.id.image_add);
                    Picasso.with(context)
                            .load("http://www.dining-guide.example/admin" + addImage.getUrl_image() + '?'+ Utils.generateNumber())
                            .fit()
                            .centerCrop()
                            .into(imageView);
                    d.show();
                    final Button button = (Button) d.findViewById(R.id.close_button);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                        }
                    });
                }
		/*
		 * Dialog for Add Combo
		 */
                else if (addToShow.get(pos) instanceof AddCombo){
                    final Dialog d = new Dialog(context, R.style.CustomDialogTheme);
                    final AddCombo addCombo = (AddCombo) addToShow.get(pos);
                    d.setContentView(R.layout.preview_image_add_combo);
                    final ImageView imageView = (ImageView) d.findViewById(R.id.image_add);
                    final ImageButton play_button = (ImageButton) d.findViewById(R.id.button_play_video);
                    Picasso.with(context)
                            .load("http://www.dining-guide.example/admin" + addCombo.getUrl_image() + '?'+ Utils.generateNumber())
                            .fit()
                            .centerCrop()
                            .into(imageView, new Callback(){
                                @Override
                                public void onSuccess() {

                                }
                                @Override
                                public void onError() {

                                }
                            });
                    d.show();
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                        }
                    });
                    play_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Dialog d = new Dialog(context, R.style.CustomDialogTheme);
                            Utils.setPath_video(addCombo.getUrl_video());
                            d.setContentView(R.layout.preview_video_add);
                            d.show();

                            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (context.getFragmentManager().findFragmentById(R.id.video_customize) != null)
                                        context.getFragmentManager().beginTransaction().remove(context.getFragmentManager().findFragmentById(R.id.video_customize)).commit();
                                }
                            });

                            final Button close_btn = (Button) d.findViewById(R.id.close_button);
                            close_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    d.dismiss();
                                    if (context.getFragmentManager().findFragmentById(R.id.video_customize) != null)
                                        context.getFragmentManager().beginTransaction().remove(context.getFragmentManager().findFragmentById(R.id.video_customize)).commit();
                                }
                            });
                        }
                    });
                }
            }
        });

        // For every ad type, the page thumbnail comes from getUrl(), not from the type-specific
        // image or video URLs. It is loaded with the same query suffix, fitted and center-cropped
        // into the page's image view.
        imageView.setVisibility(View.VISIBLE);
        Picasso.with(context)
                .load("http://www.dining-guide.example/admin" + addToShow.get(pos).getUrl() + '?'+ Utils.generateNumber())
                .fit()
                .centerCrop()
                .into(imageView);



        ((ViewPager)container).addView(view, 0);
        // The view was just added to the container at index 0, and the same view is returned as
        // the page key. The cast means the container passed in must be a ViewPager.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key from instantiateItem is the page view itself, so it can be removed directly.
        container.removeView((View)object);
        // The pager writes nothing of its own into the app's cache directory: its pictures go to
        // Picasso's cache, which every screen shares. So dropping a page deletes nothing there.
        System.gc();
        // These calls only request a garbage collection, which the runtime may ignore. They run on
        // every page removal.
        Runtime.getRuntime().gc();

    }
    /**
     * Deletes a file, or a whole directory tree depth first. Children go before their parent
     * because File.delete removes a directory only when it is empty. For a directory a holding
     * b/c.txt, the order is c.txt, then b, then a.
     */
    public static void deleteDirectoryTree(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteDirectoryTree(child);

        // The boolean result of delete is not checked. A file that cannot be removed is passed
        // over silently, and its directory, still not empty, then also stays in place.
        fileOrDirectory.delete();
    }
}
