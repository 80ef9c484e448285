/*
 * Shows the list of cities and, when one is tapped, stores it as the current city and closes with
 * a slide transition. The activity registers itself as the city collection's load listener and
 * then starts LoadCities, which calls refreshInfo on a worker thread. doWhenLoadCities then fills
 * the list on the UI thread from getVector. A tap reads the same position back from getList, so
 * the two must hold the cities in the same order.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixrezo.RestaurantesBolivia.collections.CityCollection;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

public class ListCitiesPersonalInfo extends Activity implements CityCollection.FinishedLoadCities{

    private ListView listView;
    private int enterAnim = 0;
    private int exitAnim = 0;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_cities_personal_info);
        enterAnim = R.anim.slide_in_left;
        exitAnim = R.anim.slide_out_right;
        listView = (ListView)findViewById(R.id.list);
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                                // The tapped row's position indexes the collection's list
                                // directly, so row 2 selects getList().get(2), the entry shown
                                // third.
                                Utils.setCity(CityCollection.getInstance().getList().get(position));
                                finish();
                                overridePendingTransition(enterAnim, exitAnim);

                    }
                }
        );
        // The listener is registered before the loader thread starts, so the completion callback
        // cannot be missed when loading finishes quickly.
        CityCollection.getInstance().setFinishedLoadCities(this);
        new Thread(new LoadCities()).start();
    }

    @Override
    public void doWhenLoadCities(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This runs inside runOnUiThread because the callback arrives on the loader
                // thread, and only the UI thread may set the adapter.
                final String[] values = CityCollection.getInstance().getVector();
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(ListCitiesPersonalInfo.this, android.R.layout.simple_list_item_1, android.R.id.text1, values);
                listView.setAdapter(adapter);
            }
        });
    }

    @Override
    public void doWhenFailedLoad(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    public class LoadCities implements Runnable{

        @Override
        public void run() {
            CityCollection.getInstance().refreshInfo();
        }
    }

}
