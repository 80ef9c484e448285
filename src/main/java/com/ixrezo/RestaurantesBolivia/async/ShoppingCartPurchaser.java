/*
 * Builds a signed purchase request for one order and shipping address, sends it, and reports the
 * text reply on the UI thread. The HMAC signature is computed over the relative path first, and
 * only then is the host prefix inserted, so the host is not part of the signed text. Results are
 * posted with runOnUiThread, so run() is expected to execute on a worker thread while the Toasts
 * and the listener run on the main thread. A "Bad request!" reply also makes Utils recalculate the
 * server time delta, so later requests carry a corrected timestamp.
 */
package com.ixrezo.RestaurantesBolivia.async;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

/**
 * Tarea asincrónica que compra un shopping cart.
 *
 */
public class ShoppingCartPurchaser implements Runnable {

	/**
	 * Used both to post each outcome to the UI thread and as the context for the Toast messages.
	 */
	private Activity context;
	private int purchaseOrderID;
	private int idShippingAddress;
	private ShoppingCartPurchasedListener listener;
	
	/**
	 * Crea un purchaser de shopping cart a partir de un contexto.
	 * @param context contexto de la llamada.
	 * @param purchaseOrderID orden de compra para la compra.
	 * @param idShippingAddress id de la dirección de envío.
	 * @param listener listener para ejecutar el código cuando el carrito de compras haya sido comprado.
	 */
	public ShoppingCartPurchaser(Activity context, int purchaseOrderID, int idShippingAddress, ShoppingCartPurchasedListener listener) {
		super();
		this.context = context;
		this.purchaseOrderID = purchaseOrderID;
		this.idShippingAddress = idShippingAddress;
		this.listener = listener;
	}

	@Override
	public void run() {
		
		StringBuilder purchaseRequestURL = new StringBuilder();
		// Segments in order are order id, shipping address id and current server timestamp; for
		// example, order 12 and address 3 give
		// "/JsShoppingCart/purchaseShoppingCart2/12/3/<timestamp>".
		purchaseRequestURL.append("/JsShoppingCart/purchaseShoppingCart2/").append(purchaseOrderID).append("/").append(idShippingAddress).append("/").append(Utils.getCurrentServerTimestamp());
		// Signs the path without the host; the signature becomes the last path segment on the next
		// line.
		String hmacSignature = Utils.calculateHMACSignature(purchaseRequestURL.toString());
		purchaseRequestURL.append("/").append(hmacSignature);
		// Inserting at index 0 after signing keeps the host out of the signed text.
		purchaseRequestURL.insert(0, "https://www.dining-guide.example/admin");
		//Saber si entra a este metodo con este string imprimido
		Log.w("URL PARA COMPRAR Y VER SI ENTRA AL METODO",""+purchaseRequestURL.toString());
		
		// A null reply means the fetch produced no text and is treated as an error.
		String response = Utils.fetchStringFromWS(purchaseRequestURL.toString());
		
		if(response == null){
			context.runOnUiThread(new ErrorPurchasingCartNotifier());
		}
		else{
			
			// Only the exact, case-sensitive text "Purchased" counts as success.
			if(response.equals("Purchased")){
				context.runOnUiThread(new ListenerExecutor());
			}
			else if(response.equals("NotFound")){
				// A "NotFound" reply is shown to the user as a cart that was already purchased.
				context.runOnUiThread(new CartAlreadyPurchasedNotifier());
			}
			else{
				// Any other text, including "Bad request!", shows the generic purchase error.
				context.runOnUiThread(new ErrorPurchasingCartNotifier());
			}
			
			//Si obtuvimos bad request significa que tenemos porbemas con la fecha, y por ende debemos
			//actualizar la diferencia entre la fecha del server y la fecha del usuario.
			if(response.equals("Bad request!")){
				// Runs on this worker thread after the error toast has been posted; it only
				// corrects the timestamp of later requests and does not retry this one.
				Utils.calculateServerTimeDelta();
			}
		}
	}
	
	/**
	 * Interface que debe ser implementada por las clases que estan escuchando sobre 
	 * el evento de compra realizada.
	 *
	 */
	public interface ShoppingCartPurchasedListener{
		
		/**
		 * Se ejecuta cuando el carrito de compras ha sido comprado.
		 */
		public void doWhenShoppingCartPurchased();
	}
	
	/**
	 * Corredor del listener.
	 *
	 */
	private class ListenerExecutor implements Runnable{

		@Override
		public void run() {
			// The listener may be null, and in that case a successful purchase produces no visible
			// action.
			if(ShoppingCartPurchaser.this.listener != null){
				ShoppingCartPurchaser.this.listener.doWhenShoppingCartPurchased();
			}
		}
		
	}
	
	/**
	 * Clase que notifica cuando el carro ya ha sido comprado.
	 *
	 */
	private class CartAlreadyPurchasedNotifier implements Runnable{

		@Override
		public void run() {
			// Reads the message from resources at show time, on the UI thread.
			Toast toast = Toast.makeText(ShoppingCartPurchaser.this.context, ShoppingCartPurchaser.this.context.getString(R.string.cart_already_purchased), Toast.LENGTH_SHORT);
			toast.show();
		}
		
	}
	
	/**
	 * Notifica que ha ocurrido un error cuando el carrito va a ser comprado.
	 *
	 */
	private class ErrorPurchasingCartNotifier implements Runnable{

		@Override
		public void run() {
			// This toast is posted for a null reply, for "Bad request!" and for any other
			// unrecognised reply.
			Toast toast = Toast.makeText(ShoppingCartPurchaser.this.context, ShoppingCartPurchaser.this.context.getString(R.string.error_purchasing_cart), Toast.LENGTH_SHORT);
			toast.show();
		}
		
	}
}
