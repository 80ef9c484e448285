/*
 * Builds one page of an ad gallery. newInstance stores a position in the fragment arguments, and
 * onCreateView inflates custom_pager, takes the ad at that position from AddsCollection, loads its
 * image with Picasso and picks a play or lens overlay icon. Tapping the image or the overlay opens
 * the same preview, chosen by the ad's class: a video dialog for AddVideo, an image dialog for
 * AddImage, and for AddCombo an image dialog whose play button opens a video dialog on top. Video
 * dialogs pass their URL through Utils.setPath_video, and when dismissed they remove the
 * video_customize fragment if one is present.
 */
package com.ixrezo.RestaurantesBolivia.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.RestaurantCategoriesActivity;
import com.ixrezo.RestaurantesBolivia.collections.AddsCollection;
import com.ixrezo.RestaurantesBolivia.models.Add;
import com.ixrezo.RestaurantesBolivia.models.AddCombo;
import com.ixrezo.RestaurantesBolivia.models.AddImage;
import com.ixrezo.RestaurantesBolivia.models.AddVideo;
import com.ixrezo.RestaurantesBolivia.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MyFragment extends Fragment {
    public Activity context;

    /**
     * The context is used only to instantiate the fragment. The position goes into the pos
     * argument, which onCreateView reads, so a fragment created any other way has null arguments
     * and fails to build its view.
     */
    public static Fragment newInstance(RestaurantCategoriesActivity context, int pos) {
        Bundle b = new Bundle();
        b.putInt("pos", pos);
        return Fragment.instantiate(context, MyFragment.class.getName(), b);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container the fragment shows no view, and none of the listeners or image loads
        // below are set up.
        if (container == null) {
            return null;
        } else {
            // The 210 px height passes through Utils.pxToDp and then Utils.dpToPx. Only the second
            // result is applied, as the gallery image height, and dp is only logged.
            final int dp= Utils.pxToDp(210);
            final int px= Utils.dpToPx(dp);
            Log.w("ESTA ES LA PERRADA DE ALTO","-----"+(dp));

            // attachToRoot is false, so the container supplies the layout params and the fragment
            // framework adds the returned view itself.
            RelativeLayout l = (RelativeLayout) inflater.inflate(R.layout.custom_pager, container, false);

            // Must be a valid index into the AddsCollection list, because every later get in this
            // method and in the click handlers uses it.
            final int position = getArguments().getInt("pos");

            final ArrayList<Add> addToShow = AddsCollection.getInstance().getList();
            final ImageView gallery_imageView = (ImageView) l.findViewById(R.id.gallery_imageView);
            // Changing the existing layout params does not re-measure the view, so requestLayout
            // follows.
            gallery_imageView.getLayoutParams().height=px;
            gallery_imageView.requestLayout();
            ImageButton gallery_imageView_dsc = (ImageButton) l.findViewById(R.id.gallery_imageView_dsc);

            // Only AddVideo gets the play icon; AddImage, AddCombo and any other ad get the lens.
            if (addToShow.get(position) instanceof AddVideo){
                gallery_imageView_dsc.setBackgroundResource(R.drawable.play_small);
            }
            else {
                gallery_imageView_dsc.setBackgroundResource(R.drawable.lens);
            }

            // Tests the ad against AddVideo, AddImage and AddCombo in that order, and the first
            // match picks the dialog. An ad of none of these classes makes the tap do nothing. The
            // overlay button below repeats this logic, so a change to one handler needs the same
            // change in the other.
            gallery_imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (addToShow.get(position) instanceof AddVideo){

                        final Dialog d = new Dialog(getActivity(), R.style.CustomDialogTheme);
                        final AddVideo addVideo = (AddVideo)addToShow.get(position);
                        // A ? and Utils.generateNumber() are appended to this video URL, while the
                        // combo's play button passes its video URL unchanged. The path is set
                        // before the layout is inflated into the dialog.
                        Utils.setPath_video(addVideo.getUrl_video() + "?" + Utils.generateNumber());
                        d.setContentView(R.layout.preview_video_add);
                        d.show();

                        // Runs whenever the dialog is dismissed, including through the close
                        // button. The null check lets it pass when no video_customize fragment is
                        // present. This branch uses the activity's framework FragmentManager,
                        // while the same branch of the overlay handler uses
                        // Utils.getFragmentManager().
                        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (getActivity().getFragmentManager().findFragmentById(R.id.video_customize) != null) {
                                    getActivity().getFragmentManager().beginTransaction().remove(getActivity().getFragmentManager().findFragmentById(R.id.video_customize)).commit();
                                }
                            }
                        });

                        // close_button must exist in preview_video_add. The dialog is already
                        // showing when this listener is attached.
                        Button close_btn = (Button) d.findViewById(R.id.close_button);

                        close_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d.dismiss();
                                // Repeats the removal that the dismiss listener also performs, so
                                // the fragment is looked up again before each removal.
                                if (getActivity().getFragmentManager().findFragmentById(R.id.video_customize) != null) {
                                    getActivity().getFragmentManager().beginTransaction().remove(getActivity().getFragmentManager().findFragmentById(R.id.video_customize)).commit();
                                }
                            }
                        });
                    } else {
                        if (addToShow.get(position) instanceof AddImage){
                            final Dialog d = new Dialog(getActivity(), R.style.CustomDialogTheme);
                            AddImage addImage = (AddImage)addToShow.get(position);
                            d.setContentView(R.layout.preview_image_add);
                            ImageView imageView= (ImageView)d.findViewById(R.id.image_add);
                            // The image URL joins the fixed admin prefix, the ad's image path, and
                            // a ? followed by Utils.generateNumber(): path /img/a.jpg with number
                            // 7 ends in /admin/img/a.jpg?7. A new number gives Picasso a new cache
                            // key, so a cached copy is not reused. fit() waits until the ImageView
                            // has a measured size.
                            Picasso.with(getActivity())
                                    .load("http://www.menu-portal.example/admin" + addImage.getUrl_image()+"?"+ Utils.generateNumber())
                                    .fit()
                                    .centerCrop()
                                    .into(imageView);
                            d.show();

                            Button close_btn = (Button)d.findViewById(R.id.close_button);
                            // Tapping the picture closes the dialog.
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    d.dismiss();

                                }
                            });
                        } else{
                            // An AddCombo shows its image first, and its video can be opened only
                            // through the play button in this dialog.
                            if (addToShow.get(position) instanceof AddCombo){
                                final Dialog d = new Dialog(getActivity(), R.style.CustomDialogTheme);
                                final AddCombo addCombo= (AddCombo)addToShow.get(position);
                                d.setContentView(R.layout.preview_image_add_combo);
                                // image_add and button_play_video must exist in
                                // preview_image_add_combo, or the listener setup below fails on a
                                // null view.
                                final ImageView imageView= (ImageView)d.findViewById(R.id.image_add);
                                final ImageButton play_button = (ImageButton)d.findViewById(R.id.button_play_video);
                                Picasso.with(getActivity())
                                        .load("http://www.menu-portal.example/admin" + addCombo.getUrl_image()+"?"+ Utils.generateNumber())
                                        .fit()
                                        .centerCrop()
                                        .into(imageView, new Callback() {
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
                                        // This inner d shadows the combo dialog, so the close
                                        // button and dismiss listener below act only on the video
                                        // dialog. The combo image dialog stays open beneath it.
                                        final Dialog d = new Dialog(getActivity(), R.style.CustomDialogTheme);
                                        Utils.setPath_video(addCombo.getUrl_video());
                                        d.setContentView(R.layout.preview_video_add);
                                        d.show();

                                        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                // Uses Utils.getFragmentManager() here, whereas the
                                                // matching branch in the overlay handler uses the
                                                // activity's FragmentManager.
                                                if (Utils.getFragmentManager().findFragmentById(R.id.video_customize) != null) {
                                                    Utils.getFragmentManager().beginTransaction().remove(Utils.getFragmentManager().findFragmentById(R.id.video_customize)).commit();
                                                }
                                            }
                                        });

                                        Button close_btn = (Button) d.findViewById(R.id.close_button);

                                        close_btn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                d.dismiss();
                                                if (Utils.getFragmentManager().findFragmentById(R.id.video_customize) != null) {
                                                    Utils.getFragmentManager().beginTransaction().remove(Utils.getFragmentManager().findFragmentById(R.id.video_customize)).commit();
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                }

            });

            // Makes the same choice of dialog as the image click above. The branches differ only
            // in where the FragmentManager for the video_customize removal comes from.
            gallery_imageView_dsc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (addToShow.get(position) instanceof AddVideo){

                        final Dialog d = new Dialog(getActivity(), R.style.CustomDialogTheme);
                        final AddVideo addVideo = (AddVideo)addToShow.get(position);
                        Utils.setPath_video(addVideo.getUrl_video() + "?" + Utils.generateNumber());
                        d.setContentView(R.layout.preview_video_add);
                        d.show();

                        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (Utils.getFragmentManager().findFragmentById(R.id.video_customize) != null) {
                                    Utils.getFragmentManager().beginTransaction().remove(Utils.getFragmentManager().findFragmentById(R.id.video_customize)).commit();
                                }
                            }
                        });

                        Button close_btn = (Button) d.findViewById(R.id.close_button);

                        close_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d.dismiss();
                                if (Utils.getFragmentManager().findFragmentById(R.id.video_customize) != null) {
                                    Utils.getFragmentManager().beginTransaction().remove(Utils.getFragmentManager().findFragmentById(R.id.video_customize)).commit();
                                }
                            }
                        });
                    } else {
                        if (addToShow.get(position) instanceof AddImage){
                            final Dialog d = new Dialog(getActivity(), R.style.CustomDialogTheme);
                            AddImage addImage = (AddImage)addToShow.get(position);
                            d.setContentView(R.layout.preview_image_add);
                            ImageView imageView= (ImageView)d.findViewById(R.id.image_add);
                            Picasso.with(getActivity())
                                    .load("http://www.menu-portal.example/admin" + addImage.getUrl_image()+"?"+ Utils.generateNumber())
                                    .fit()
                                    .centerCrop()
                                    .into(imageView);
                            d.show();

                            Button close_btn = (Button)d.findViewById(R.id.close_button);
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    d.dismiss();

                                }
                            });
                        } else{
                            if (addToShow.get(position) instanceof AddCombo){
                                final Dialog d = new Dialog(getActivity(), R.style.CustomDialogTheme);
                                final AddCombo addCombo= (AddCombo)addToShow.get(position);
                                d.setContentView(R.layout.preview_image_add_combo);
                                final ImageView imageView= (ImageView)d.findViewById(R.id.image_add);
                                final ImageButton play_button = (ImageButton)d.findViewById(R.id.button_play_video);
                                Picasso.with(getActivity())
                                        .load("http://www.menu-portal.example/admin" + addCombo.getUrl_image()+"?"+ Utils.generateNumber())
                                        .fit()
                                        .centerCrop()
                                        .into(imageView, new Callback() {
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
                                        final Dialog d = new Dialog(getActivity(), R.style.CustomDialogTheme);
                                        Utils.setPath_video(addCombo.getUrl_video());
                                        d.setContentView(R.layout.preview_video_add);
                                        d.show();

                                        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                if (getActivity().getFragmentManager().findFragmentById(R.id.video_customize) != null) {
                                                    getActivity().getFragmentManager().beginTransaction().remove(getActivity().getFragmentManager().findFragmentById(R.id.video_customize)).commit();
                                                }
                                            }
                                        });

                                        Button close_btn = (Button) d.findViewById(R.id.close_button);

                                        close_btn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                d.dismiss();
                                                if (getActivity().getFragmentManager().findFragmentById(R.id.video_customize) != null) {
                                                    getActivity().getFragmentManager().beginTransaction().remove(getActivity().getFragmentManager().findFragmentById(R.id.video_customize)).commit();
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                }

            });

            // The page image uses the ad's general getUrl(), not getUrl_image(), with the same
            // prefix and ? number suffix. Picasso loads it asynchronously, so the view is returned
            // before the picture arrives.
            Picasso.with(getActivity())
                    .load("http://www.menu-portal.example/admin" + addToShow.get(position).getUrl()+"?"+ Utils.generateNumber())
                    .fit()
                    .centerCrop()
                    .into(gallery_imageView);
            // The logged URL has no number suffix, so it differs from the URL that is actually
            // requested.
            Log.w("esta imagen no le muestra a ana    ","http://www.menu-portal.example/admin" + addToShow.get(position).getUrl());

            return l;
        }
    }

}
