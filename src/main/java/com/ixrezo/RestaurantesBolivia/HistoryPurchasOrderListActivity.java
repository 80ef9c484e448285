package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.adapters.PurchaseOrderAdapter;
import com.ixrezo.RestaurantesBolivia.collections.PurchaseOrderCollection;
import com.ixrezo.RestaurantesBolivia.fragments.ListFragment;
import com.ixrezo.RestaurantesBolivia.models.PurchaseOrder;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;

/**
 * Activity historial de las ordenes de compra del usuario
 */
public class HistoryPurchasOrderListActivity extends Activity implements ListFragment.ItemClickListener,
        ListFragment.OnFinishedLoadingListener{


    private Button actionRight;
    /**
     * Starts false, so the first onResume only sets it. Later resumes reload the orders.
     */
    private boolean resumedOnce;

    /**
     * Metodo llamado al crearse el Activity
     * @param savedInstanceState
     */
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        // Establecemos el layout para el Activity
        setContentView(R.layout.activity_list_purchase_orders);
        actionRight = (Button) findViewById(R.id.btnActionRight);
        // The right button is hidden when the history flag is already set on entry. The flag is
        // then set to true.
        if(Utils.getHistory())
            actionRight.setVisibility(View.INVISIBLE);
        else
            actionRight.setVisibility(View.VISIBLE);
        Utils.setHistory(true);
        //Cargamos la lista de ordenes de compra
        new Thread(new LoadPurchase()).start();
    }
    /**
     * Only posts the fragment setup to the UI thread. It runs once from onCreate and again on
     * every later resume.
     */
    public class LoadPurchase implements Runnable {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {

                    // Obtenemos una instancia del FragmentManager
                    FragmentManager fragmentManager = getFragmentManager();
                    // Verificamos que la actividad este utilizando fragmentos
                    if (fragmentManager != null) {


                        // Obtenemos una referencia al ListFragment de la lista de ordenes de compra
                        ListFragment<PurchaseOrder> purchaseOrderListFragment = (ListFragment)
                                fragmentManager.findFragmentById(R.id.purchaseOrderListFragment);
                        // Nos aseguramos de que el fragmento exista en el layout
                        if (purchaseOrderListFragment != null) {

                            // Creamos un nuevo PurchaseOrderAdapter
                            PurchaseOrderAdapter purchaseOrderAdapter = new PurchaseOrderAdapter(
                                    HistoryPurchasOrderListActivity.this, R.layout.preview_purchase_order,
                                    new ArrayList<PurchaseOrder>());
                            // Inicializamos el fragmento
                            purchaseOrderListFragment.initialize(purchaseOrderAdapter, PurchaseOrderCollection.getInstance(), HistoryPurchasOrderListActivity.this);
                            // Establecer el listener para cuando la información
                            // se haya cargado completamente
                            purchaseOrderListFragment.setFinishedLoadingListener(HistoryPurchasOrderListActivity.this);

                        }

                    }
                }
            });
        }
    }
    /**
     * Metodo que sustituye al metodo manejador de onResume()
     */
    protected  void onResume() {
        super.onResume();
        if(Utils.appContext == null)
            Utils.appContext = getApplicationContext();
        // The history flag is cleared in onPause, so it is set again before each reload.
        if(resumedOnce) {
            Utils.setHistory(true);

            new Thread(new LoadPurchase()).start();
        } else
            resumedOnce = true;
    }

    /**
     * Metodo cuando el activity se este destruyendo
     */
    public void onDestroy(){
        super.onDestroy();
        // The flag is cleared on both pause and destroy, so it is true only while this screen is
        // in front.
        Utils.setHistory(false);
    }

    /**
     * Metodo cuando el activity pase a estado de pausa
     */
    public void onPause(){
        super.onPause();
        Utils.setHistory(false);
    }

	/**
	 * Metodo llamado cuando la carga de la lista donde se muestran las ordenes
     * de compra haya terminado. Acualiza el TextView con el número de ordenes
	 */
    public void onFinishedLoading(){
        // Obtenemos una referencia al TextView que contiene el número de ordenes
        TextView txtNumOrders= (TextView)
                findViewById(R.id.txtNumberPurchaseOrders);
        // Validamos que el control haya sido encontrado antes
        // de intentar actualizarlo
        if(txtNumOrders != null){
            // Preparamos una cadena con el número de ordenes encontradas
            StringBuilder numOrdersBuilder = new StringBuilder();
            // The count is the current size of the shared collection when loading finishes.
            numOrdersBuilder.append(PurchaseOrderCollection.getInstance().getList().size());
            numOrdersBuilder.append(" ");
            numOrdersBuilder.append(getString(R.string.label_orders));
            // Actualizamos el contenido del TextView
            txtNumOrders.setText(numOrdersBuilder.toString());
        }
    }

    /**
     * Metodo para abrir la activiti de la lista de ordenes de compra
     */
    public void showHistory(){
        // Agregando el valor que indica si queremos cargar el historial de ordenes o no
        PurchaseOrderCollection.getInstance().setHistory(false);
        // The collection is a singleton, so its mode and list are reset here before the other list
        // activity opens.
        PurchaseOrderCollection.getInstance().destroyList();
        Utils.setHistory(true);
        // Creamos el Intent para cargar el Activity de la lista
        // de ordenes de compra
        Intent purchaseOrderListIntent = new Intent(HistoryPurchasOrderListActivity.this,
                PurchaseOrderListActivity.class);
        startActivity(purchaseOrderListIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
	 * Metodo manejador del evento onClick en la ListView
     * @param position
	 */
    public void onClick(int position){
        // The list may be null before loading. The position must be within the loaded list.
        ArrayList<PurchaseOrder> purchaseOrderList = PurchaseOrderCollection.getInstance().getList();
        // Verifiamos que la colección no sea nula
        if(purchaseOrderList != null){
            // Obtenemos de nuestra colección de datos la orden
            PurchaseOrder selectedPurchaseOrder = purchaseOrderList.get(position);
            // Verifiamos que tengamos una orden seleccionada antes
            // de intentar acceder a sus datos
            if(selectedPurchaseOrder != null){
                // Obtenemos su ID
                int purchaseOrderID = selectedPurchaseOrder.getPurchaseOrderID();
                // Creamos el Intent para cargar el Activity del detallado
                // de la orden
                Intent purchaseOrderDetailIntent = new Intent(HistoryPurchasOrderListActivity.this,
                        PurchaseOrderDetailActivity.class);
                purchaseOrderDetailIntent.putExtra("ID_PURCHASE_ORDER_TO_SHOW", purchaseOrderID);
                startActivity(purchaseOrderDetailIntent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }
    }

}
