/*
 * Represents one restaurant row in a mixed Item list and builds its display strings. The
 * constructor sets the name, price-range text, schedule and id. The product count and prices come
 * later through setters, and getStockSummary combines them into a count with either one price or a
 * min–max range. For range lines the currency is read from SharedPreferences, and an empty value
 * starts Utils.fetchServerCurrency on a new thread. analizeStringR turns a comma-separated list of
 * start-end times into readable text, using analizeTimesR to place a colon in each time.
 */
package com.ixrezo.RestaurantesBolivia.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

public class RestaurantSection extends Item {
	/**
	 * Returned by getType; SectionItemRestaurant uses 0 and SectionItemProduct 3, so a list can
	 * tell a restaurant row from those entries.
	 */
	public final static int type=2;
    private String nameRestaurant;
    private String rangePrice;
    private String schedule;
    private int id;
    private int numProducts;

    /**
     * Both stay 0.0 until set. getStockSummary treats -1 in either one as no price, and then
     * prints only the count and a label.
     */
    private double maxPrice;
    private double minPrice;


    public RestaurantSection(int id, String nameRestaurant, String rangePrice, String schedule){
        this.nameRestaurant=nameRestaurant;
        this.rangePrice=rangePrice;
        this.schedule=schedule;
        this.id=id;
    }

	public void setMaxPrice(double maxPrice) {
		this.maxPrice = maxPrice;
	}

	public void setMinPrice(double minPrice) {
		this.minPrice = minPrice;
	}

	public void setNumProducts(int numProducts) {
		this.numProducts = numProducts;
	}

	public String getStockSummary() {
		String s="";
		// With no products the stored prices are ignored, and the line always reads the count 0,
		// the range label, the currency and 0.00 — 0.00.
		if (numProducts==0) {
			Context context = Utils.appContext;
			String configKey = context.getString(R.string.config_access_key);
			SharedPreferences configInfo = context.getSharedPreferences(configKey, Context.MODE_PRIVATE);
			String currency = configInfo.getString("CURRENCY_KEY", "");
			// An empty currency starts a background fetch, but this call does not wait for it, so
			// the text built here still carries the empty currency.
			if (currency.isEmpty()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Utils.fetchServerCurrency();
					}
				}).start();
			}
			s = numProducts + " " + context.getString(R.string.label_product_price_range) + " " + currency + " " + String.format("%.2f", 0.0) + " \u2014 " + String.format("%.2f", 0.0);
		} else {
			if (numProducts == 1) {
				StringBuilder restaurantStockSummaryBuilder = new StringBuilder();
				restaurantStockSummaryBuilder.append(numProducts).append(" ").append(Utils.appContext.getString(R.string.label_product).toLowerCase());
				// With one product only minPrice is shown, rounded to a whole number first: 12.6
				// becomes 13 before Utils.printAsCurrency formats it.
				if (minPrice != -1 && maxPrice != -1) {
					restaurantStockSummaryBuilder.append(" ").append(Utils.appContext.getString(R.string.label_price_for_product)).append(" ").append(Utils.printAsCurrency(Math.round(minPrice)));
				}
				s = restaurantStockSummaryBuilder.toString();
			} else {
				StringBuilder restaurantStockSummaryBuilder = new StringBuilder(35);
				restaurantStockSummaryBuilder.append(numProducts).append(" ");

				if (minPrice != -1 && maxPrice != -1) {
					// Math.round yields a long that is widened back to double, so 9.5 and 10.4
					// both become 10.0, and the comparison below then takes the single-price
					// wording.
					double iMinPrice = Math.round(minPrice);
					double iMaxPrice = Math.round(maxPrice);


					if (iMinPrice == iMaxPrice) {
						restaurantStockSummaryBuilder.append(Utils.appContext.getString(R.string.label_products).toLowerCase()).append(" ").append(Utils.appContext.getString(R.string.label_price_for_product)).append(" ").append(Utils.printAsCurrency(iMaxPrice));
					} else {

						Context context = Utils.appContext;
						String configKey = context.getString(R.string.config_access_key);
						SharedPreferences configInfo = context.getSharedPreferences(configKey, Context.MODE_PRIVATE);
						String currency = configInfo.getString("CURRENCY_KEY", "");
						if (currency.isEmpty()) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									Utils.fetchServerCurrency();
								}
							}).start();
						}
						// Both prices are whole numbers by now and always print with .00: min 15.2
						// and max 42.7 give 15.00 — 43.00 after the currency. String.format uses
						// the default locale, so the separator may be a comma.
						restaurantStockSummaryBuilder.append(context.getString(R.string.label_product_price_range)).append(" ").append(" ").append(currency).append(" ").append(String.format("%.2f", iMinPrice)).append(" \u2014 ").append(String.format("%.2f", iMaxPrice));
					}
				} else {
					restaurantStockSummaryBuilder.append(Utils.appContext.getString(R.string.label_products).toLowerCase());
				}
				s = restaurantStockSummaryBuilder.toString();
			}
		}
		return s;
	}

    /**
     * Expects pairs such as 0800-1200,1400-2200, which give 08:00-12:00 | 14:00-22:00 | with the
     * separator after every pair, the last included. The literal text null yields the fixed
     * no-service message. A pair without a dash, or a null argument, throws inside the try, and
     * the text built so far is returned.
     */
    public String analizeStringR(String date) {
        StringBuilder times= new StringBuilder();
        String[]schedules;

        try {
            if (!date.equals("null")) {
                schedules = date.split(",");
                for(int i=0;i<schedules.length;i++){
                    String[]time= schedules[i].split("-");
                    times.append(analizeTimesR(time[0]) + "-" + analizeTimesR(time[1]));
                    times.append(" | ");
                }
                times.toString();
            }else{
                times.append("El día de hoy no hay atención.");
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        return times.toString();

    }

    /**
     * Puts a colon before the character at index 2, so 0830 becomes 08:30. Input of two characters
     * or fewer comes back unchanged, and 830 would become 83:0, so hours need two digits.
     */
    public String analizeTimesR(String times) {
        String time="";

        for(int j=0;j<times.length();j++){
            if(j==2){
                time+=":";
            }

            time+=times.charAt(j);
        }

        return time;


    }


    public void setNameRestaurant(String nameRestaurant){
        this.nameRestaurant=nameRestaurant;
    }
    public String getNameRestaurant(){
        return this.nameRestaurant;
    }

    public void setRangePrice(String rangePrice){
        this.rangePrice=rangePrice;
    }
    public String getRangePrice(){
        return this.rangePrice;
    }


    public void setSchedule(String schedule){
        this.schedule=schedule;
    }
    public String getSchedule(){
        return this.schedule;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public int getId() {
        return this.id;
    }
}
