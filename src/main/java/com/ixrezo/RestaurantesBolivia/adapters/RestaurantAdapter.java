/*
 * Binds a mixed list of restaurant entries and ad entries into one recycled row layout, showing
 * either the restaurant header or the ad body for each item. A removal mode runs on the shared
 * Utils checkbox flag. setVisibilityCheck turns the flag on and copies the list into the
 * collections array on a background thread. Checkbox clicks record row positions in removeCheck,
 * and removeItem deletes those restaurants locally and starts a RemoveOfFavorites task for each
 * one. cancelDeleted and hideCheckBox drop the selection and leave the mode, while ad rows choose
 * image, video or combo behavior from their Add subtype.
 */
package com.ixrezo.RestaurantesBolivia.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.FavoritesActivity;
import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.async.RemoveOfFavorites;
import com.ixrezo.RestaurantesBolivia.collections.AdsCollectionList;
import com.ixrezo.RestaurantesBolivia.collections.FavoriteCollection;
import com.ixrezo.RestaurantesBolivia.models.Add;
import com.ixrezo.RestaurantesBolivia.models.AddCombo;
import com.ixrezo.RestaurantesBolivia.models.AddImage;
import com.ixrezo.RestaurantesBolivia.models.AddVideo;
import com.ixrezo.RestaurantesBolivia.models.ObjectImage;
import com.ixrezo.RestaurantesBolivia.models.ObjectRestoAImage;
import com.ixrezo.RestaurantesBolivia.models.Restaurant;
import com.ixrezo.RestaurantesBolivia.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Items are ObjectRestoAImage entries: Restaurant entries get the header layout and every other
 * entry is handled as an ObjectImage ad.
 */
public class RestaurantAdapter extends ArrayAdapter<ObjectRestoAImage> {

    /*
     *  instance variables
     */

    private ArrayList<ObjectRestoAImage> restaurantList;
    /**
     * Held as an Activity rather than a plain Context because the code uses its fragment manager,
     * its shared preferences and its dialogs, and removeItem casts it to FavoritesActivity.
     */
    private Activity context;
    /**
     * Positions of checked rows, stored as decimal strings such as "3". A position appears at most
     * once because each click toggles it in or out.
     */
    private ArrayList<String> removeCheck;
    /**
     * Snapshot with the same indices as restaurantList, filled by pullCollection. Slots for
     * non-restaurant entries stay null, and removeItem looks up checked positions here.
     */
    private Restaurant[] collections;
    /**
     * Caches the child views found once per inflated row and is stored as the row's tag, so
     * recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView restaurantPicture;
        TextView restaurantName;
        TextView restaurantStockSummary;
        TextView restaurantDescription;
        RelativeLayout header;
        RelativeLayout body;
        ImageView row;
        CheckBox checkBox;
        ImageView add;
    }

    /*
     *  constructor
     */

    public RestaurantAdapter(Activity theContext, int layoutViewResourceId,
                             ArrayList<ObjectRestoAImage> restaurantListToUse) {
        // ArrayAdapter keeps this same list object, so removals from restaurantList change the
        // adapter's count once notifyDataSetChanged runs.
        super(theContext, layoutViewResourceId, restaurantListToUse);
        context = theContext;
        restaurantList = restaurantListToUse;
        removeCheck = new ArrayList<String>();
    }

    /*
     *  interface methods
     */

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row already carries its ViewHolder tag, so inflation and view lookup only
        // happen when convertView is null.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.preview_restaurant, null);
            ViewHolder viewHolderTemp = new ViewHolder();
            viewHolderTemp.restaurantPicture = (ImageView) v.findViewById(R.id.imgRestaurantPicture);
            viewHolderTemp.restaurantName = (TextView) v.findViewById(R.id.txtRestaurantName);
            viewHolderTemp.restaurantStockSummary = (TextView) v.findViewById(R.id.txtRestaurantMenuSummary);
            viewHolderTemp.restaurantDescription = (TextView) v.findViewById(R.id.txtRestaurantDescription);
            viewHolderTemp.header = (RelativeLayout) v.findViewById(R.id.header);
            viewHolderTemp.body = (RelativeLayout) v.findViewById(R.id.body);
            viewHolderTemp.add = (ImageView) v.findViewById(R.id.gallery_imageView);
            viewHolderTemp.row = (ImageView) v.findViewById(R.id.red_row);
            viewHolderTemp.checkBox = (CheckBox) v.findViewById(R.id.favoriteRemove);
            // The ad image height is set once per inflated row: 210 goes through pxToDp and back
            // through dpToPx, so the final pixel value depends on those Utils conversions, and
            // reused rows keep it.
            int dp = Utils.pxToDp(210);
            ImageView iv = (ImageView) v.findViewById(R.id.gallery_imageView);
            int px = Utils.dpToPx(dp);
            iv.getLayoutParams().height = px;
            iv.requestLayout();
            v.setTag(viewHolderTemp);
        }

        // A null entry leaves the recycled row showing whatever it displayed before.
        if (restaurantList != null) {
            final ObjectRestoAImage entry = restaurantList.get(position);

            if (entry != null) {
                final ViewHolder holder = (ViewHolder) v.getTag();

                // Check data type (Object Image or Restaurant).
                if (entry instanceof Restaurant) {

                    // Both sections get their visibility set on every bind because a recycled row
                    // may last have been shown as an ad.
                    final Restaurant restaurant = (Restaurant) entry;

                    // Pull views.
                    RelativeLayout header = holder.header;
                    RelativeLayout body = holder.body;

                    // Hide and show views.
                    header.setVisibility(View.VISIBLE);
                    body.setVisibility(View.GONE);

                    // Pull views.
                    ImageView restaurantPicture = holder.restaurantPicture;
                    TextView restaurantName = holder.restaurantName;
                    TextView restaurantStockSummary = holder.restaurantStockSummary;
                    TextView restaurantDescription = holder.restaurantDescription;

                    restaurantName.setText(restaurant.getRestaurantName());
                    restaurantStockSummary.setText(restaurant.getStockSummary());
                    restaurantDescription.setText(restaurant.getDescription());

                    // The flag lives in Utils and is not per row, so after notifyDataSetChanged
                    // every restaurant row shows or hides its checkbox together.
                    if(Utils.getShowCheckBox()){
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.row.setVisibility(View.INVISIBLE);
                    }else{
                        // This runs on every restaurant row bind while the mode is off, so leaving
                        // removal mode throws away the pending positions.
                        removeCheck.clear();
                        holder.checkBox.setVisibility(View.INVISIBLE);
                        holder.row.setVisibility(View.VISIBLE);

                    }

                    // The listener is replaced on each bind so it captures the current position
                    // and restaurant. For example, a first click on row 2 adds "2" and marks the
                    // restaurant selected, and a second click removes "2" and clears the mark.
                    holder.checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if(!removeCheck.contains(String.valueOf(position))){
                                restaurant.setSelected(true);
                                removeCheck.add(String.valueOf(position));
                            }else{
                                restaurant.setSelected(false);
                                removeCheck.remove(String.valueOf(position));
                            }
                        }
                    });

                    // A recycled checkbox still holds the previous row's state, so it is reset
                    // from the model. setChecked does not fire the OnClickListener, so removeCheck
                    // is not changed here.
                    holder.checkBox.setChecked(restaurant.isSelected());

                    // Update image.
                    try {
                        // The random 1 to 100 suffix from generateNumber changes the request URL
                        // between binds. Any exception from the load is printed and the row is
                        // still returned.
                        Picasso.with(context)
                                .load(restaurant.getPictureURL() + "?" + generateNumber())
                                .fit()
                                .centerInside()
                                .into(restaurantPicture);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Pull views.
                    final RelativeLayout header = holder.header;
                    final RelativeLayout body = holder.body;

                    // Hide and show views.
                    header.setVisibility(View.GONE);
                    // Ad rows reuse the same row layout with the header hidden and the body shown.
                    body.setVisibility(View.VISIBLE);
                    //GALLERY ADD*********************************************************************
                    //se instancia AdsCollectionList y se verifica que existan elementos
                    if (AdsCollectionList.getInstance() != null && AdsCollectionList.getInstance().getList().size() > 0) {
                        // The cast relies on every non-Restaurant entry being an ObjectImage. If
                        // the Add is none of the three handled subtypes, the image and button keep
                        // their previous binding.
                        ObjectImage objectImage = (ObjectImage) entry;
                        final Add add = objectImage.getAdd();
                        // The image button is looked up on each bind instead of coming from the
                        // ViewHolder.
                        ImageButton imageButton = (ImageButton) v.findViewById(R.id.gallery_imageView_dsc);
                        ImageView imageView = holder.add;

                        if (add instanceof AddImage) {
                            final AddImage addImage = (AddImage) add;

                            //Se verifica que contenga imagen y si la tiene se dibuja un boton
                            if (!addImage.getUrl_image().equals("void")) {

                                // Any url_image other than the literal "void" counts as a
                                // full-size image, so the lens button is shown. The thumbnail
                                // comes from getUrl and the enlarged view from getUrl_image, both
                                // appended to the same admin base path.
                                imageButton.setBackgroundResource(R.drawable.lens);
                                imageButton.setVisibility(View.VISIBLE);

                                Picasso.with(context)
                                        .load("http://www.dinerguide.example/admin" + addImage.getUrl() + "?" + generateNumber())
                                        .fit()
                                        .centerCrop()
                                        .into(imageView);

                                // Tapping the thumbnail builds a new dialog each time that loads
                                // the full image with centerInside. Tapping the image inside the
                                // dialog dismisses it.
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final Dialog d = new Dialog(context, R.style.CustomDialogTheme);
                                        d.setContentView(R.layout.preview_image_add);

                                        final ImageView imageView = (ImageView) d.findViewById(R.id.image_add);
                                        Picasso.with(context)
                                                .load("http://www.dinerguide.example/admin" + addImage.getUrl_image() + "?" + Utils.generateNumber())
                                                .fit()
                                                .centerInside()
                                                .into(imageView);

                                        d.show();
                                        Button button = (Button) d.findViewById(R.id.close_button);


                                        imageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                d.dismiss();
                                            }
                                        });
                                    }
                                });

                                // The lens button opens the same kind of dialog as the thumbnail,
                                // but scales the image with centerCrop instead of centerInside.
                                imageButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final Dialog d = new Dialog(context, R.style.CustomDialogTheme);
                                        d.setContentView(R.layout.preview_image_add);

                                        final ImageView imageView = (ImageView) d.findViewById(R.id.image_add);
                                        Picasso.with(context)
                                                .load("http://www.dinerguide.example/admin" + addImage.getUrl_image() + "?" + Utils.generateNumber())
                                                .fit()
                                                .centerCrop()
                                                .into(imageView);

                                        d.show();
                                        Button button = (Button) d.findViewById(R.id.close_button);

                                        imageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                d.dismiss();
                                            }
                                        });
                                    }
                                });
                                //else del if que verifica que contenga una imagen
                            } else {
                                // With no full-size image, the button is hidden and the default
                                // banner is shown instead.
                                imageButton.setVisibility(View.INVISIBLE);
                                Picasso.with(context)
                                        .load(R.drawable.defaultbanner)
                                        .fit()
                                        .centerCrop()
                                        .into(imageView);
                                // Empty listeners overwrite any listener left by an earlier
                                // binding of this recycled row, so taps here do nothing.
                                imageButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                });
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                });

                            }
                            //Se cierra "add instaceof AddImage"
                            //Si no es una imagen de tipo AddImage se verifica si es de tipo addVideo
                        } else if (add instanceof AddVideo) {
                            // For video ads only a still from getUrl is loaded into the row, and
                            // the play icon marks the button.
                            final AddVideo addVideo = (AddVideo) add;

                            //Se coloca el recurso no el video para mostrarlo en una imageview
                            Picasso.with(context)
                                    .load("http://www.dinerguide.example/admin" + addVideo.getUrl() + "?" + generateNumber())
                                    .fit()
                                    .centerCrop()
                                    .into(imageView);
                            imageButton.setBackgroundResource(R.drawable.play_small);
                            imageButton.setVisibility(View.VISIBLE);
                            //Se colocan los dos listener uno para la imagen y otro para el boton
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Each tap builds a fresh dialog. The video path is stored in
                                    // shared Utils state before the video layout is set and shown,
                                    // and a later tap overwrites it.
                                    final Dialog d = new Dialog(context, R.style.CustomDialogTheme);

                                    Utils.setPath_video(addVideo.getUrl_video() + "?" + Utils.generateNumber());
                                    /**
                                     * Colocando el 2do diseño en la activity imagen y videp
                                     */
                                    d.setContentView(R.layout.preview_video_add);

                                    /**
                                     * Cuando se presiona el boton atras si hay un frangmento del video se destruye y se regresa al
                                     * fragmento anterior
                                     */
                                    d.show();
                                    // Dismissal by any route, including the back button, removes
                                    // any fragment at video_customize from the Activity's fragment
                                    // manager, so the next dialog does not find the previous video
                                    // fragment there.
                                    d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            if (context.getFragmentManager().findFragmentById(R.id.video_customize) != null) {
                                                context.getFragmentManager().beginTransaction().remove(
                                                        context.getFragmentManager().findFragmentById(R.id.video_customize)).commit();
                                            }
                                        }
                                    });
                                    /**
                                     * se hace referencia al boton de la 2da escena
                                     */
                                    Button close_btn = (Button) d.findViewById(R.id.close_button);

                                    /**
                                     * se pone el evento clickListener para cerrar el dialog
                                     */
                                    close_btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // The close button also removes the fragment after
                                            // dismissing, and the dismiss listener registered
                                            // above runs on the same dismissal.
                                            d.dismiss();
                                            if (context.getFragmentManager().findFragmentById(R.id.video_customize) != null) {
                                                context.getFragmentManager().beginTransaction().remove(
                                                        context.getFragmentManager().findFragmentById(R.id.video_customize)).commit();
                                            }
                                        }
                                    });
                                }
                            });

                            // The play button repeats the thumbnail's behavior, so both targets
                            // open the same video dialog.
                            imageButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    final Dialog d = new Dialog(context, R.style.CustomDialogTheme);
                                    Utils.setPath_video(addVideo.getUrl_video() + "?" + Utils.generateNumber());
                                    d.setContentView(R.layout.preview_video_add);

                                    d.show();
                                    d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            if (context.getFragmentManager().findFragmentById(R.id.video_customize) != null) {
                                                context.getFragmentManager().beginTransaction().remove(
                                                        context.getFragmentManager().findFragmentById(R.id.video_customize)).commit();
                                            }
                                        }
                                    });

                                    Button close_btn = (Button) d.findViewById(R.id.close_button);


                                    close_btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            d.dismiss();
                                            if (context.getFragmentManager().findFragmentById(R.id.video_customize) != null) {
                                                context.getFragmentManager().beginTransaction().remove(
                                                        context.getFragmentManager().findFragmentById(R.id.video_customize)).commit();
                                            }
                                        }
                                    });
                                }
                            });
                            //se cierra "add instanceof AddVideo"
                            //si no es ni tipo de addimage ni addvideo es de tipo AddCombo
                        } else if (add instanceof AddCombo) {
                            // Combo ads show a thumbnail in the row and open an image dialog that
                            // can launch a second, video dialog.
                            final AddCombo addCombo = (AddCombo) add;

                            Picasso.with(context)
                                    .load("http://www.dinerguide.example/admin" + addCombo.getUrl() + "?" + generateNumber())
                                    .fit()
                                    .centerCrop()
                                    .into(imageView);
                            imageButton.setBackgroundResource(R.drawable.lens);
                            imageButton.setVisibility(View.VISIBLE);

                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int dp = Utils.pxToDp(590);

                                    final Dialog d = new Dialog(context, R.style.CustomDialogTheme);
                                    // The combo layout adds a play button on top of the enlarged
                                    // image.
                                    d.setContentView(R.layout.preview_image_add_combo);

                                    final ImageView imageView = (ImageView) d.findViewById(R.id.image_add);
                                    ImageButton play_button = (ImageButton) d.findViewById(R.id.button_play_video);

                                   // The callback bodies are empty, so load success and failure
                                   // have no effect beyond what Picasso does to the view.
                                   Picasso.with(context)
                                           .load("http://www.dinerguide.example/admin" + addCombo.getUrl_image() + "?" + Utils.generateNumber())
                                           .fit()
                                           .centerInside()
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

                                    // The play button opens a second dialog over the image dialog.
                                    // Unlike the video branch, the path from getUrl_video is
                                    // stored without a random suffix.
                                    play_button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // This new dialog shadows the outer one, so closing it
                                            // leaves the image dialog open.
                                            final Dialog d = new Dialog(context, R.style.CustomDialogTheme);
                                            Utils.setPath_video(addCombo.getUrl_video());

                                            d.setContentView(R.layout.preview_video_add);
                                            d.show();
                                            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    if (context.getFragmentManager().findFragmentById(R.id.video_customize) != null) {
                                                        context.getFragmentManager().beginTransaction().remove(
                                                                context.getFragmentManager().findFragmentById(R.id.video_customize)).commit();
                                                    }
                                                }
                                            });

                                            Button close_btn = (Button) d.findViewById(R.id.close_button);

                                            close_btn.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    d.dismiss();
                                                    if (context.getFragmentManager().findFragmentById(R.id.video_customize) != null) {
                                                        context.getFragmentManager().beginTransaction().remove(
                                                                context.getFragmentManager().findFragmentById(R.id.video_customize)).commit();
                                                    }
                                                }
                                            });

                                        }
                                    });
                                }
                            });
                        }
                    } else {
                        //////////sino hay elementos en el add list esconde y manda una imagen por default
                        ImageButton imageButton = (ImageButton) v.findViewById(R.id.gallery_imageView_dsc);

                        // This path is taken when AdsCollectionList has no instance or its list is
                        // empty: the button is hidden and the default banner is shown.
                        imageButton.setVisibility(View.INVISIBLE);

                        ImageView imageView = holder.add;
                        Picasso.with(context)
                                .load(R.drawable.defaultbanner)
                                .fit()
                                .centerCrop()
                                .into(imageView);

                        // No-op listeners replace any left from a recycled ad row.
                        imageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                    }
                }

            }
        }
        return v;
    }

    /**
     * Turns on removal mode: the shared flag is set, the rows are refreshed so they show their
     * checkboxes, and a new snapshot of the list is started. The view and itemsRemoved arguments
     * are not read.
     */
    public void setVisibilityCheck(View view, ArrayList<String> itemsRemoved) {
        Utils.setShowCheckBox(true);
        notifyDataSetChanged();
        // The array has the same length as the list, so a list of 5 entries gets 5 slots and the
        // Restaurant at index i lands at index i.
        collections = new Restaurant[restaurantList.size()];
        // The copy runs on a separate thread and the method returns without waiting; removeItem
        // reads the array later.
        Thread pull = new Thread(new pullCollection(restaurantList, collections));
        pull.start();
    }

    /**
     * Removes every checked restaurant. Each one is looked up in the collections snapshot rather
     * than in restaurantList, because restaurantList shrinks during the loop and its indices
     * shift. For example, with positions "1" and "3" checked in a list of 5, collections[3] still
     * gives the restaurant that was at position 3 after index 1 has been removed. The context must
     * be a FavoritesActivity because it is cast to call RefreshView.
     */
    public void removeItem(ArrayList<String> itemsToRemove) {
        boolean removed = false;
        ArrayList<Integer> numeros = new ArrayList<Integer>();
        for (int i = 0; i < removeCheck.size(); i++){
            Restaurant restaurant = collections[Integer.valueOf(removeCheck.get(i))];
            // The user id is read from the app's private preferences with "-1" as the default.
            // Integer.valueOf throws NumberFormatException if the stored value is not numeric.
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    context.getString(R.string.config_access_key), Context.MODE_PRIVATE);
            final String idMobile =  sharedPreferences.getString("ID_MOBILE_USER_KEY", "-1");
            // The server removal runs on its own thread for each restaurant and is not awaited, so
            // the local list changes before any result comes back.
            Thread remove = new Thread(new RemoveOfFavorites(context, Integer.valueOf(idMobile), restaurant.getRestaurantID()));
            remove.start();
            // remove(Object) drops the first entry equal to this restaurant, not the entry at the
            // checked index.
            restaurantList.remove(restaurant);
            /**
             * se guarda  el valor que se va a borrar de la varible removeCheck para luego desocuparla
             * ya que sino asumiria la posicion en el array de otro objeto se esa va a borrar
             */
            numeros.add(Integer.valueOf(removeCheck.get(i)));
            // The shared FavoriteCollection singleton is updated as well, so other screens stop
            // seeing the favorite.
            FavoriteCollection.getInstance().removeFavorite(restaurant.getRestaurantID());
            notifyDataSetChanged();
            removed = true;
        }

        /**
         * se libera el array de removeCheckdata
         */
        for(int j= 0; j<numeros.size(); j++){
            // Removal is by string value, which matches how getView stored each position. Any
            // exception is ignored, and after the loop every processed position is gone from
            // removeCheck.
            try{
                removeCheck.remove(String.valueOf(numeros.get(j)));
            }catch (Exception e){

            }
        }

        ((FavoritesActivity)context).RefreshView();

        notifyDataSetChanged();
        // The confirmation dialog only appears when at least one position was checked.
        if(removed){
            final Dialog customDialog = new Dialog(context, R.style.CustomDialogTheme);
            customDialog.setContentView(R.layout.stupid_message);
            TextView title = (TextView) customDialog.findViewById(R.id.title_add);
            title.setText(context.getResources().getString(R.string.lbl_information));
            final LinearLayout ll = (LinearLayout) customDialog.findViewById(R.id.main_container);
            // Drawable alpha runs from 0 to 255, so 17 makes the container background almost fully
            // transparent.
            ll.getBackground().setAlpha(17);
            TextView message = (TextView) customDialog.findViewById(R.id.lbl_message);
            message.setText(R.string.lbl_favorite_removed);

            final Button accept = (Button) customDialog.findViewById(R.id.button_accept);
            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                }
            });
            customDialog.show();
        }
    }

    /**
     * Clears both the position list and each restaurant's selected flag, but does not refresh the
     * rows itself. The checkboxes update on the next bind.
     */
    public void cancelDeleted() {
        removeCheck.clear();
        for(int i =0; i<restaurantList.size(); i++){
            if(restaurantList.get(i) instanceof Restaurant){
                ((Restaurant)restaurantList.get(i)).setSelected(false);
            }
        }
    }

    /**
     * After the refresh, restaurant rows bind with the flag off, which hides their checkboxes and
     * also clears removeCheck.
     */
    public void hideCheckBox() {
        Utils.setShowCheckBox(false);
        notifyDataSetChanged();
    }

    /**
     * Counts distinct checked positions, since each click toggles a position in or out of
     * removeCheck.
     */
    public int getCheckedCount() {
        return removeCheck.size();
    }

    /*
     *  auxiliary classes
     */
    public class pullCollection implements Runnable{

        /*
         *  instance variables
         */

        private ArrayList<ObjectRestoAImage> restaurants;
        /**
         * This is the array from setVisibilityCheck, filled in place, so the adapter sees the
         * writes through its collections field.
         */
        private Restaurant[] collection;

        /*
         *  constructor
         */

        public pullCollection(ArrayList<ObjectRestoAImage> restaurants,Restaurant[] collection){
            this.collection = collection;
            this.restaurants = restaurants;
        }

        /*
         *  interface methods
         */

        @Override
        public void run() {
            // Copies each Restaurant into the same index of collection and leaves other slots
            // untouched. collection must be at least as long as restaurants.
            for(int i = 0; i<restaurants.size(); i++){

                if (restaurants.get(i) instanceof Restaurant ){
                    collection[i] = (Restaurant) restaurants.get(i);
                }

            }
        }

    }

    /**
     * Runnable that loads a restaurant's picture into a given view with centerCrop and no random
     * suffix, ignoring any exception.
     */
    public class painter implements Runnable{

        /*
         *  instance variables
         */
        Restaurant restaurant;
        ImageView imageView;

        /*
         *  constructor
         */

        public painter(Restaurant restaurant, ImageView imageView){
            this.restaurant = restaurant;
            this.imageView = imageView;
        }

        /*
         *  interface methods
         */

        @Override
        public void run() {
            try {
                Picasso.with(context)
                        .load(restaurant.getPictureURL())
                        .fit()
                        .centerCrop()
                        .into(imageView);
            }catch (Exception e){

            }

        }

    }
    /**
     * Math.random gives a value in [0, 1), so the result runs from 1 to 100. For example, 0.4237
     * becomes 43.37 and is truncated to 43.
     */
    public int generateNumber(){
        return (int) ((Math.random() * 100) + 1);
    }
}
