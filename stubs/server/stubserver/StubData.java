/*
 * Stands in for the database behind the app's web service: the catalogue (cities, categories,
 * restaurants, products, ads) loaded from stubs/server/seed.json, and the state the calls change
 * (users, favourites, shipping addresses, carts and purchase orders, reservations, devices).
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's whole state. Every field is public so that a test can check what the server now
 * holds; the server changes it only while holding this object's monitor.
 */
public final class StubData {

	/** The restaurants' clock: opening hours are wall-clock times in La Paz. */
	public static final ZoneId LA_PAZ = ZoneId.of("America/La_Paz");

	/** Order status of an open cart (a temporal purchase order). */
	public static final int STATUS_CART = 2;
	/** Order status given to a cart when it is bought. */
	public static final int STATUS_PENDING = 1;

	/** A city. */
	public static final class City {
		public int id;
		public String name;
		public double latitude, longitude;
	}

	/** A restaurant category; each belongs to one city. */
	public static final class RestaurantCategory {
		public int id, idCity;
		public String name;
	}

	/** An area of a restaurant that takes reservations, with its seats. */
	public static final class Area {
		public int id, capacity;
		public String name;
	}

	/** A restaurant. */
	public static final class Restaurant {
		public int id, idCity;
		public String name, description, whoWeAre, address, phone, cellPhone, termsOfService;
		public double latitude, longitude, shippingPrice;
		public boolean supportsDelivery, supportsReservations;
		public List<Integer> categories = new ArrayList<Integer>();
		/** Opening hours per day, Monday first: "HHMM-HHMM[,HHMM-HHMM...]", or null when closed. */
		public String[] schedule = new String[7];
		/** Picture paths; the first is the main one. */
		public List<String> pictures = new ArrayList<String>();
		public List<Area> areas = new ArrayList<Area>();
		/** Detail views reported by the app. */
		public int views;

		/** Today's hours in La Paz, or null when closed all day. */
		public String hoursToday() {
			return schedule[ZonedDateTime.now(LA_PAZ).getDayOfWeek().getValue() - 1];
		}

		/** Whether the restaurant is open now in La Paz. */
		public boolean isOpenNow() {
			ZonedDateTime now = ZonedDateTime.now(LA_PAZ);
			return isOpenAt(now.getDayOfWeek(), now.getHour() * 100 + now.getMinute());
		}

		/** Whether the day's hours include the time hhmm (e.g. 1930), both ends included. */
		public boolean isOpenAt(DayOfWeek day, int hhmm) {
			String hours = schedule[day.getValue() - 1];
			if (hours == null) {
				return false;
			}
			for (String range : hours.split(",")) {
				String[] ends = range.trim().split("-");
				if (Integer.parseInt(ends[0]) <= hhmm && hhmm <= Integer.parseInt(ends[1])) {
					return true;
				}
			}
			return false;
		}

		public Area area(int idArea) {
			for (Area a : areas) {
				if (a.id == idArea) {
					return a;
				}
			}
			return null;
		}
	}

	/** A menu section of one restaurant. */
	public static final class ProductCategory {
		public int id, idRestaurant;
		public String name;
	}

	/** A product; a price of -1 means "price not available". */
	public static final class Product {
		public int id, idProductCategory, idRestaurant;
		public String name, description;
		public double price;
		public List<String> pictures = new ArrayList<String>();
		/** Detail views reported by the app. */
		public int views;
	}

	/**
	 * An ad. Image ad: videoUrl "". Video ad: bigImageUrl "". Combo: all three.
	 * placements: "banner", "list", "confirm".
	 */
	public static final class Ad {
		public int id;
		public String imageUrl, bigImageUrl, videoUrl;
		public List<Integer> cities = new ArrayList<Integer>();
		public List<String> placements = new ArrayList<String>();
	}

	/** A mobile user. state: "active", "pending" or "blocked". password null: social login only. */
	public static final class User {
		public int id;
		public String email, password, state = "active";
		public String fullName = "", address = "", invoiceName = "", nit = "", phone = "";
		public int idCity = -1;
		/** "Y-M-D" unpadded, or "". */
		public String birthday = "";
		/** "M", "F" or "". */
		public String gender = "";
		public String idSocialNetwork = "";
		/** 1 = Facebook, 2 = e-mail account. */
		public int typeSocialNetwork = 2;
		/** Ids of the favourite restaurants. */
		public Set<Integer> favorites = new LinkedHashSet<Integer>();
		/** Password reset requests made with forgotMyPassword. */
		public int passwordResets;
	}

	/** A shipping address of a user. Text fields are stored decoded. */
	public static final class ShippingAddress {
		public int id, idUser, idCity;
		public String name, address, number, area, aditional, phone;
		public double latitude, longitude;
		public boolean preferred;
	}

	/** One product line of an order. */
	public static final class OrderLine {
		public int idProduct, quantity;
		public double unitPrice;
		public String preferences = "";
	}

	/** A purchase order; status 2 is the user's open cart. */
	public static final class PurchaseOrder {
		public int id, idUser, status;
		/** "yyyy-MM-dd HH:mm:ss", La Paz time. */
		public String date;
		/** Shipping address of a bought order, -1 for a cart. */
		public int idShipping = -1;
		public List<OrderLine> lines = new ArrayList<OrderLine>();

		public OrderLine line(int idProduct) {
			for (OrderLine l : lines) {
				if (l.idProduct == idProduct) {
					return l;
				}
			}
			return null;
		}
	}

	/** A reservation. when is the wall-clock time the app sent. */
	public static final class Reservation {
		public int id, idUser, idRestaurant, idArea, people;
		public LocalDateTime when;
	}

	public String currency;
	public final Map<Integer, City> cities = new LinkedHashMap<Integer, City>();
	public final Map<Integer, RestaurantCategory> restaurantCategories = new LinkedHashMap<Integer, RestaurantCategory>();
	public final Map<Integer, Restaurant> restaurants = new LinkedHashMap<Integer, Restaurant>();
	public final Map<Integer, ProductCategory> productCategories = new LinkedHashMap<Integer, ProductCategory>();
	public final Map<Integer, Product> products = new LinkedHashMap<Integer, Product>();
	public final Map<Integer, Ad> ads = new LinkedHashMap<Integer, Ad>();
	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	public final Map<Integer, ShippingAddress> shippingAddresses = new LinkedHashMap<Integer, ShippingAddress>();
	/** Carts (status 2) and bought orders. */
	public final Map<Integer, PurchaseOrder> purchaseOrders = new LinkedHashMap<Integer, PurchaseOrder>();
	public final List<Reservation> reservations = new ArrayList<Reservation>();
	/** Push registration id -> user id, as registered with registerUserDevice. */
	public final Map<String, Integer> devices = new LinkedHashMap<String, Integer>();
	/** Seconds the server's clock (getServerTime, the check of signed calls) is ahead of the JVM's. */
	public long clockOffset;

	int nextUserId, nextShippingId, nextOrderId, nextReservationId;

	/** The user with this e-mail (case-insensitive), or null. */
	public User userByEmail(String email) {
		for (User u : users.values()) {
			if (u.email != null && !email.isEmpty() && u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	/** The user's open cart, or null. */
	public PurchaseOrder cartOf(int idUser) {
		for (PurchaseOrder o : purchaseOrders.values()) {
			if (o.idUser == idUser && o.status == STATUS_CART) {
				return o;
			}
		}
		return null;
	}

	/** The restaurant that sells the product. */
	public Restaurant restaurantOf(Product p) {
		return restaurants.get(p.idRestaurant);
	}

	/** Reads the seed file. */
	static StubData load(String file) throws IOException, JSONException {
		JSONObject s = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		StubData d = new StubData();
		d.currency = s.getString("currency");
		for (JSONObject o : objects(s, "cities")) {
			City c = new City();
			c.id = o.getInt("id");
			c.name = o.getString("name");
			c.latitude = o.getDouble("latitude");
			c.longitude = o.getDouble("longitude");
			d.cities.put(c.id, c);
		}
		for (JSONObject o : objects(s, "restaurantCategories")) {
			RestaurantCategory c = new RestaurantCategory();
			c.id = o.getInt("id");
			c.idCity = o.getInt("idCity");
			c.name = o.getString("name");
			d.restaurantCategories.put(c.id, c);
		}
		for (JSONObject o : objects(s, "restaurants")) {
			Restaurant r = new Restaurant();
			r.id = o.getInt("id");
			r.idCity = o.getInt("idCity");
			r.name = o.getString("name");
			r.description = o.optString("description", "");
			r.whoWeAre = o.optString("whoWeAre", "");
			r.address = o.optString("address", "");
			r.phone = o.optString("phone", "");
			r.cellPhone = o.optString("cellPhone", "");
			r.termsOfService = o.optString("termsOfService", "");
			r.latitude = o.getDouble("latitude");
			r.longitude = o.getDouble("longitude");
			r.supportsDelivery = o.getBoolean("supportsDelivery");
			r.shippingPrice = o.optDouble("shippingPrice", 0);
			r.supportsReservations = o.getBoolean("supportsReservations");
			JSONArray cats = o.getJSONArray("categories");
			for (int i = 0; i < cats.length(); i++) {
				r.categories.add(cats.getInt(i));
			}
			JSONArray days = o.getJSONArray("schedule");
			for (int i = 0; i < 7; i++) {
				r.schedule[i] = days.isNull(i) ? null : days.getString(i);
			}
			r.pictures.addAll(strings(o.getJSONArray("pictures")));
			for (JSONObject a : objects(o, "areas")) {
				Area area = new Area();
				area.id = a.getInt("id");
				area.name = a.getString("name");
				area.capacity = a.getInt("capacity");
				r.areas.add(area);
			}
			d.restaurants.put(r.id, r);
		}
		for (JSONObject o : objects(s, "productCategories")) {
			ProductCategory c = new ProductCategory();
			c.id = o.getInt("id");
			c.idRestaurant = o.getInt("idRestaurant");
			c.name = o.getString("name");
			d.productCategories.put(c.id, c);
		}
		for (JSONObject o : objects(s, "products")) {
			Product p = new Product();
			p.id = o.getInt("id");
			p.idProductCategory = o.getInt("idProductCategory");
			p.idRestaurant = d.productCategories.get(p.idProductCategory).idRestaurant;
			p.name = o.getString("name");
			p.description = o.optString("description", "");
			p.price = o.getDouble("price");
			p.pictures.addAll(strings(o.getJSONArray("pictures")));
			d.products.put(p.id, p);
		}
		for (JSONObject o : objects(s, "ads")) {
			Ad a = new Ad();
			a.id = o.getInt("id");
			a.imageUrl = o.getString("imageUrl");
			a.bigImageUrl = o.optString("bigImageUrl", "");
			a.videoUrl = o.optString("videoUrl", "");
			JSONArray cs = o.getJSONArray("cities");
			for (int i = 0; i < cs.length(); i++) {
				a.cities.add(cs.getInt(i));
			}
			a.placements.addAll(strings(o.getJSONArray("placements")));
			d.ads.put(a.id, a);
		}
		for (JSONObject o : objects(s, "users")) {
			User u = new User();
			u.id = o.getInt("id");
			u.email = o.optString("email", "");
			u.password = o.isNull("password") ? null : o.getString("password");
			u.state = o.getString("state");
			u.fullName = o.optString("fullName", "");
			u.address = o.optString("address", "");
			u.invoiceName = o.optString("invoiceName", "");
			u.nit = o.optString("nit", "");
			u.phone = o.optString("phone", "");
			u.idCity = o.optInt("idCity", -1);
			u.birthday = o.optString("birthday", "");
			u.gender = o.optString("gender", "");
			u.idSocialNetwork = o.optString("idSocialNetwork", "");
			u.typeSocialNetwork = o.optInt("typeSocialNetwork", 2);
			JSONArray fav = o.optJSONArray("favorites");
			for (int i = 0; fav != null && i < fav.length(); i++) {
				u.favorites.add(fav.getInt(i));
			}
			d.users.put(u.id, u);
		}
		for (JSONObject o : objects(s, "shippingAddresses")) {
			ShippingAddress a = new ShippingAddress();
			a.id = o.getInt("id");
			a.idUser = o.getInt("idUser");
			a.name = o.getString("name");
			a.address = o.getString("address");
			a.number = o.getString("number");
			a.area = o.getString("area");
			a.aditional = o.getString("aditional");
			a.phone = o.getString("phone");
			a.idCity = o.getInt("idCity");
			a.latitude = o.getDouble("latitude");
			a.longitude = o.getDouble("longitude");
			a.preferred = o.getBoolean("preferred");
			d.shippingAddresses.put(a.id, a);
		}
		for (JSONObject o : objects(s, "purchaseOrders")) {
			PurchaseOrder po = new PurchaseOrder();
			po.id = o.getInt("id");
			po.idUser = o.getInt("idUser");
			po.status = o.getInt("status");
			po.date = o.getString("date");
			po.idShipping = o.optInt("idShipping", -1);
			for (JSONObject l : objects(o, "lines")) {
				OrderLine line = new OrderLine();
				line.idProduct = l.getInt("idProduct");
				line.quantity = l.getInt("quantity");
				line.unitPrice = l.getDouble("unitPrice");
				line.preferences = l.optString("preferences", "");
				po.lines.add(line);
			}
			d.purchaseOrders.put(po.id, po);
		}
		d.nextUserId = nextId(d.users.keySet());
		d.nextShippingId = nextId(d.shippingAddresses.keySet());
		d.nextOrderId = nextId(d.purchaseOrders.keySet());
		d.nextReservationId = 1;
		return d;
	}

	private static int nextId(Set<Integer> ids) {
		int max = 0;
		for (int id : ids) {
			max = Math.max(max, id);
		}
		return max + 1;
	}

	private static List<JSONObject> objects(JSONObject o, String key) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray a = o.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++) {
			list.add(a.getJSONObject(i));
		}
		return list;
	}

	private static List<String> strings(JSONArray a) throws JSONException {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++) {
			list.add(a.getString(i));
		}
		return list;
	}
}
