/*
 * Removes one product from the user's server-side cart. The user id is read from private
 * SharedPreferences, and a path is built from that id, the product id and the server timestamp.
 * The path is signed with an HMAC before the host is prefixed, and the request is sent. The text
 * reply is mapped to either the listener or an error toast, both posted with runOnUiThread. A "Bad
 * request!" reply also recalculates the server time delta for later requests.
 */
package com.ixrezo.RestaurantesBolivia.async;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

/**
 * Tarea asincrónica que remueve un producto del shopping cart.
 *
 */
public class ShoppingCartRemover implements Runnable {

	/**
	 * Supplies the SharedPreferences and string resources, and runs the result handlers on its UI
	 * thread.
	 */
	private Activity context;
	private int idProduct;
	private RemovedFromShoppingCartListener listener;
	
	/**
	 * Crea un remover de shopping cart a partir de un contexto.
	 * @param context contexto de la llamada.
	 * @param idProduct id del producto que se va a remover.
	 * @param listener listener para ejecutar el código cuando el producto haya sido removido.
	 */
	public ShoppingCartRemover(Activity context, int idProduct, RemovedFromShoppingCartListener listener) {
		super();
		this.context = context;
		this.idProduct = idProduct;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		
		//Obtenemos el ID que representa al usuario
		SharedPreferences accessKeys = context.getSharedPreferences(context.getString(R.string.config_access_key),Activity.MODE_PRIVATE);
		// If no user id has been stored, the fallback " " ends up as the user segment of the path.
		String idMobileUser = accessKeys.getString("ID_MOBILE_USER_KEY", " ");
		
		StringBuilder removeFromCartRequestURL = new StringBuilder();
		// Segments in order are user id, product id and timestamp; for example, user "7" and
		// product 40 give "/JsShoppingCart/removeFromCart/7/40/<timestamp>".
		removeFromCartRequestURL.append("/JsShoppingCart/removeFromCart/").append(idMobileUser).append("/").append(idProduct).append("/").append(Utils.getCurrentServerTimestamp());
		// The signature covers only the relative path; the host is inserted afterwards at index 0.
		String hmacSignature = Utils.calculateHMACSignature(removeFromCartRequestURL.toString());
		removeFromCartRequestURL.append("/").append(hmacSignature);
		removeFromCartRequestURL.insert(0, "http://www.dining-guide.example/admin");
		
		// A null reply is reported with the same error toast as a rejected removal.
		String response = Utils.fetchStringFromWS(removeFromCartRequestURL.toString());
		
		if(response == null){			
			context.runOnUiThread(new ErrorRemovingFromCartNotifier());
		}
		else{
			
			// Only the exact text "Deleted" counts as success; every other reply shows the error
			// toast.
			if(response.equals("Deleted")){
				context.runOnUiThread(new RemoveFromShoppingCartListenerExecutor());
			}
			else{
				context.runOnUiThread(new ErrorRemovingFromCartNotifier());
			}
			
			//Si obtuvimos bad request significa que tenemos porbemas con la fecha, y por ende debemos
			//actualizar la diferencia entre la fecha del server y la fecha del usuario.
			if(response.equals("Bad request!")){
				
				// Runs after the error toast has been posted; it affects only the timestamps of
				// later requests.
				Utils.calculateServerTimeDelta();
			}
		}
	}
	
	
	/**
	 * Interface que debe ser implementada por las clases que estan escuchando sobre 
	 * el evento de removimeinto de producto.
	 *
	 */
	public interface RemovedFromShoppingCartListener{
		
		/**
		 * Se ejecuta cuando el producto ha sido removido del carrito.
		 */
		public void doWhenRemovedFromShoppingCart();
	}
	
	public interface RemoveFromCartFailedListener{
		/**
		 * Método que se ejecuta cuando la remoción falla.
		 */
		public void doWhenRemoveFails();
	}
	
	/**
	 * Corredor del listener.
	 *
	 */
	private class RemoveFromShoppingCartListenerExecutor implements Runnable{

		@Override
		public void run() {
			// With a null listener, a successful removal produces no visible action.
			if(ShoppingCartRemover.this.listener != null){
				ShoppingCartRemover.this.listener.doWhenRemovedFromShoppingCart();
			}
		}
		
	}
	
	/**
	 * Notifica que ha ocurrido un error al remover el producto del carrito.
	 *
	 */
	private class ErrorRemovingFromCartNotifier implements Runnable{

		@Override
		public void run() {
			// Posted for a null reply and for any reply other than "Deleted".
			Toast toast = Toast.makeText(ShoppingCartRemover.this.context, ShoppingCartRemover.this.context.getString(R.string.error_adding_to_cart), Toast.LENGTH_SHORT);
			toast.show();
		}
		
	}
}
