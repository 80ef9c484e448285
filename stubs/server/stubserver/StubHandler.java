/*
 * Stands in for the app's web service: answers every /admin/Js<Controller>/<action>/... call the
 * app makes, the pictures and pages it loads, from the data in StubData.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubserver.StubData.Ad;
import stubserver.StubData.Area;
import stubserver.StubData.City;
import stubserver.StubData.OrderLine;
import stubserver.StubData.Product;
import stubserver.StubData.ProductCategory;
import stubserver.StubData.PurchaseOrder;
import stubserver.StubData.Reservation;
import stubserver.StubData.Restaurant;
import stubserver.StubData.RestaurantCategory;
import stubserver.StubData.ShippingAddress;
import stubserver.StubData.User;

/**
 * Routes a GET by its path after "/admin" (the host is ignored) and answers from the data.
 * Signed calls end in ".../{ts}/{signature}" and are checked first.
 */
final class StubHandler implements HttpHandler {

	/** Key of the request signatures, shared with the app's Utils. */
	private static final byte[] HMAC_KEY = "RestaurantesBolivia-ws-2014".getBytes(StandardCharsets.UTF_8);
	/** Largest accepted distance between a signed call's timestamp and the server clock. */
	private static final long MAX_SKEW_SECONDS = 300;
	private static final String BAD_REQUEST = "Bad request!";
	/** Reservations of one user closer than this are refused; it is also a sitting's length. */
	private static final long SITTING_MINUTES = 120;
	private static final DateTimeFormatter ORDER_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private static final byte[] PNG_LOGIN = png(0x2E, 0x7D, 0x32);
	private static final byte[] PNG_RESTAURANT = png(0xE6, 0x51, 0x00);
	private static final byte[] PNG_PRODUCT = png(0xF9, 0xA8, 0x25);
	private static final byte[] PNG_AD = png(0x15, 0x65, 0xC0);
	private static final byte[] PNG_OTHER = png(0x75, 0x75, 0x75);

	/** An answer: status, content type and body. */
	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			if (!"GET".equals(exchange.getRequestMethod())) {
				reply = new Reply(405, "text/plain; charset=UTF-8", utf8("Method not allowed"));
			} else {
				reply = route(exchange.getRequestURI().getRawPath());
			}
		} catch (Exception e) {
			reply = new Reply(500, "text/plain; charset=UTF-8", utf8(String.valueOf(e)));
		}
		if (reply == null) {
			reply = new Reply(404, "text/plain; charset=UTF-8", utf8("Not found"));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	/** Static files, then the web service calls; null = unknown path. */
	private Reply route(String rawPath) throws Exception {
		if (rawPath == null || !rawPath.startsWith("/admin/")) {
			return null;
		}
		String path = rawPath.substring("/admin".length());
		// Every path under /img/ gets the same 16×16 single-colour picture for its kind, whatever
		// file the path names, while the real service returns the stored picture that the path
		// points to.
		if (path.startsWith("/img/")) {
			return new Reply(200, "image/png", picture(path));
		}
		if (path.equals("/privacy_policy.html")) {
			return new Reply(200, "text/html; charset=UTF-8", utf8("<html><head><meta charset=\"UTF-8\"><title>Política de privacidad</title></head>"
					+ "<body><h1>Política de privacidad</h1><p>Usamos su nombre, correo electrónico, teléfono y direcciones de envío solo "
					+ "para atender sus pedidos y reservas. No compartimos sus datos con terceros.</p></body></html>"));
		}
		// The body is a short line of text sent with the video/mp4 type, not a playable video file
		// such as the real service returns for this path.
		if (path.startsWith("/video/")) {
			return new Reply(200, "video/mp4", utf8("video de prueba " + path));
		}
		if (!path.startsWith("/Js")) {
			return null;
		}
		String[] parts = path.substring(1).split("/", -1);
		if (parts.length < 2) {
			return null;
		}
		String[] a = Arrays.copyOfRange(parts, 2, parts.length);
		StubData d = StubServer.data();
		synchronized (d) {
			return call(d, parts[0] + "/" + parts[1], a, path);
		}
	}

	/** A solid picture per kind: restaurants, products, ads, the login background, the rest. */
	private static byte[] picture(String path) {
		if (path.startsWith("/img/restaurants/")) {
			return PNG_RESTAURANT;
		} else if (path.startsWith("/img/products/")) {
			return PNG_PRODUCT;
		} else if (path.startsWith("/img/ads/")) {
			return PNG_AD;
		} else if (path.startsWith("/img/login")) {
			return PNG_LOGIN;
		}
		return PNG_OTHER;
	}

	/** The web service: route = "JsController/action", a = the segments after it. */
	private Reply call(StubData d, String route, String[] a, String path) throws Exception {
		switch (route) {
		// --- server (calls made by Utils) ---
		case "JsServer/getServerTime":
			return a.length == 0 ? text(String.valueOf(now())) : null;
		case "JsServer/getCurrency":
			return a.length == 0 ? text(d.currency) : null;
		// --- users ---
		case "JsMobileUser/signIn":
			return signIn(d, a, path);
		case "JsMobileUser/needsMoreData":
			return a.length == 1 ? needsMoreData(d, a) : null;
		case "JsMobileUser2/addAccountRequestComplete":
			return addAccount(d, a, path);
		case "JsMobileUser2/saveConfigurationComplete":
			return saveConfiguration(d, a, path);
		case "JsMobileUser2/changePassword":
			return changePassword(d, a, path);
		case "JsMobileUser2/forgotMyPassword":
			return a.length == 1 ? forgotMyPassword(d, a) : null;
		case "JsMobileUser2/fillBirthdayGender":
			return fillBirthdayGender(d, a, path);
		case "JsMobileUser2/registerUserDevice":
			return a.length == 3 ? registerUserDevice(d, a) : null;
		case "JsMobileUser2/registerSocialUser":
			return registerSocialUser(d, a, path);
		case "JsMobileUser2/getConfiguration":
			return getConfiguration(d, a, path);
		// --- cities and restaurant categories ---
		case "JsCities/getCities":
		case "JsCities/getAllCities":
		case "JsCities/getCitiesForShippingRestos":
			return a.length == 0 ? cities(d, route.substring("JsCities/".length())) : null;
		case "JsRestaurantCategories/getCategoriesAll":
		case "JsRestaurantCategories/getCategoriesDelivery":
		case "JsRestaurantCategories/getRestosCategoriesOpen":
			return a.length == 1 ? restaurantCategories(d, route.substring("JsRestaurantCategories/".length()), a) : null;
		// --- restaurants ---
		case "JsRestaurants/getRestaurantsByCity":
		case "JsRestaurants/getRestaurantsInCategoryAll":
		case "JsRestaurants/getRestaurantsInCategoryDelivery":
		case "JsRestaurants/getOpenRestaurants":
			return a.length == 2 ? restaurantList(d, route.substring("JsRestaurants/".length()), a) : null;
		case "JsRestaurants/getSpecificResto":
			return a.length == 2 ? specificRestaurant(d, a) : null;
		case "JsRestaurants/searchForAndroid":
			return a.length == 3 ? search(d, a) : null;
		case "JsRestaurants/getRestaurantPictures":
			return a.length == 1 ? restaurantPictures(d, a) : null;
		case "JsRestaurants/getRestaurantAreas":
			return a.length == 1 ? restaurantAreas(d, a) : null;
		case "JsRestaurants/placeReservation":
			return placeReservation(d, a, path);
		case "JsRestaurants/isOpen":
			return a.length == 1 ? isOpen(d, a) : null;
		case "JsRestaurants/restaurantLoaded":
			return a.length == 1 ? restaurantLoaded(d, a) : null;
		// --- favourites ---
		case "JsFavorites/favoriteList":
			return a.length == 2 ? favoriteList(d, a) : null;
		case "JsFavorites/addFavorite":
			return addFavorite(d, a, path);
		case "JsFavorites/removeFavorite":
			return removeFavorite(d, a, path);
		// --- products ---
		case "JsProductCategories/getProductCategories":
			return a.length == 1 ? productCategories(d, a) : null;
		case "JsProducts/getProductsPaginate":
			return a.length == 3 ? productPage(d, a) : null;
		case "JsProducts/getSpecificProduct":
			return a.length == 1 ? specificProduct(d, a) : null;
		case "JsProducts/getProductPictures":
			return a.length == 1 ? productPictures(d, a) : null;
		case "JsProducts/productLoaded":
			return a.length == 1 ? productLoaded(d, a) : null;
		// --- cart and orders ---
		case "JsShoppingCart/isProductInCart":
			return a.length == 2 ? isProductInCart(d, a) : null;
		case "JsShoppingCart/addToCart":
			return addToCart(d, a, path);
		case "JsShoppingCart/removeFromCart":
			return removeFromCart(d, a, path);
		case "JsShoppingCart/emptyCart":
			return emptyCart(d, a, path);
		case "JsShoppingCart/purchaseShoppingCart2":
			return purchaseCart(d, a, path);
		case "JsShoppingCart/temporalPurchaseOrder":
			return a.length == 1 ? temporalPurchaseOrder(d, a) : null;
		case "JsShoppingCart/getPurchaseOrderRestaurantList":
			return a.length == 1 ? orderRestaurants(d, a) : null;
		case "JsShoppingCart/getOrderDetailsForRestaurant":
			return a.length == 2 ? orderDetails(d, a) : null;
		case "JsShoppingCart/purchaseOrderList":
			return a.length == 1 ? orderList(d, a, false) : null;
		case "JsShoppingCart/completePurchaseOrderList":
			return a.length == 1 ? orderList(d, a, true) : null;
		// --- shipping addresses ---
		case "JsShipping2/shippingList":
			return a.length == 1 ? shippingList(d, a) : null;
		case "JsShipping2/addShipping":
			return saveShipping(d, a, path, false);
		case "JsShipping2/editShipping":
			return saveShipping(d, a, path, true);
		case "JsShipping2/removeShipping":
			return a.length == 1 ? removeShipping(d, a) : null;
		case "JsShipping2/getShippingToBuy":
			return a.length == 1 ? shippingToBuy(d, a) : null;
		// --- ads ---
		case "JsAdvertising/getAdsForBanner":
			return a.length == 2 ? adList(d, "banner", intOr(a[1], -1), Integer.MAX_VALUE) : null;
		case "JsAdvertising/getAdsForList":
			return a.length == 3 ? adList(d, "list", intOr(a[1], -1), intOr(a[2], 0)) : null;
		case "JsAdvertising/getAddForConfirmView":
			return a.length == 2 ? confirmViewAd(d, a) : null;
		default:
			return null;
		}
	}

	// ------------------------------------------------------------------ users

	/** signIn/{b64u email}/{b64u password}/{ts}/{sig} → OK|Error|Pending|Blocked "/" id. */
	private Reply signIn(StubData d, String[] a, String path) {
		if (!signed(path, a, 4)) {
			return text(BAD_REQUEST);
		}
		User u = d.userByEmail(b64(a[0]));
		if (u == null || u.password == null || !u.password.equals(b64(a[1]))) {
			return text("Error/-1");
		}
		return text(stateToken(u, "OK") + "/" + u.id);
	}

	/** needsMoreData/{user} → YES while the birthday or the gender is missing, else NO. */
	private Reply needsMoreData(StubData d, String[] a) {
		User u = user(d, a[0]);
		if (u == null) {
			return text("Error");
		}
		return text(u.birthday.isEmpty() || u.gender.isEmpty() ? "YES" : "NO");
	}

	/**
	 * addAccountRequestComplete/{name}/{address}/{invoiceName}/{nit}/{phone}/{email}/{idCity}/{type}/1/
	 * {password}/{Y-M-D}/{M|F}/{ts}/{sig} (texts b64u). New e-mail → Added/id (active account);
	 * a known one → OK, Pending or Blocked by that account's state, "/" its id.
	 */
	private Reply addAccount(StubData d, String[] a, String path) {
		if (!signed(path, a, 14)) {
			return text(BAD_REQUEST);
		}
		String email = b64(a[5]);
		String password = b64(a[9]);
		if (email.isEmpty() || password.isEmpty()) {
			return text("Error/-1");
		}
		User known = d.userByEmail(email);
		if (known != null) {
			return text(stateToken(known, "OK") + "/" + known.id);
		}
		User u = new User();
		u.id = d.nextUserId++;
		u.email = email;
		u.password = password;
		u.fullName = b64(a[0]);
		u.address = b64(a[1]);
		u.invoiceName = b64(a[2]);
		u.nit = plain(a[3]);
		u.phone = plain(a[4]);
		u.idCity = cityOr(d, a[6]);
		u.typeSocialNetwork = intOr(a[7], 2);
		u.idSocialNetwork = "mail" + u.id;
		u.birthday = date(a[10]);
		u.gender = gender(a[11]);
		d.users.put(u.id, u);
		return text("Added/" + u.id);
	}

	/**
	 * saveConfigurationComplete/{user}/{b64u fullName}/{b64u address|+}/{b64u invoiceName|+}/{nit|+}/
	 * {phone|+}/{b64u email|+}/{idCity}/{socialId}/{type}/1/{Y-M-D}/{M|F}/{ts}/{sig} → Saved.
	 */
	private Reply saveConfiguration(StubData d, String[] a, String path) {
		if (!signed(path, a, 15)) {
			return text(BAD_REQUEST);
		}
		User u = user(d, a[0]);
		if (u == null) {
			return text("Error");
		}
		String email = b64(a[6]);
		User other = d.userByEmail(email);
		if (other != null && other != u) {
			return text("EmailExists");
		}
		u.fullName = b64(a[1]);
		u.address = b64(a[2]);
		u.invoiceName = b64(a[3]);
		u.nit = plain(a[4]);
		u.phone = plain(a[5]);
		if (!email.isEmpty()) {
			u.email = email;
		}
		u.idCity = cityOr(d, a[7]);
		if (!date(a[11]).isEmpty()) {
			u.birthday = date(a[11]);
		}
		if (!gender(a[12]).isEmpty()) {
			u.gender = gender(a[12]);
		}
		return text("Saved");
	}

	/** changePassword/{user}/{b64u old}/{b64u new}/{ts}/{sig} → OK or wrongPassword. */
	private Reply changePassword(StubData d, String[] a, String path) {
		if (!signed(path, a, 5)) {
			return text(BAD_REQUEST);
		}
		User u = user(d, a[0]);
		String newPassword = b64(a[2]);
		if (u == null || newPassword.isEmpty()) {
			return text("Error");
		}
		if (u.password == null || !u.password.equals(b64(a[1]))) {
			return text("wrongPassword");
		}
		u.password = newPassword;
		return text("OK");
	}

	/** forgotMyPassword/{b64u email} → OK|Pending|Blocked "/" id, or NotUser/-1. */
	private Reply forgotMyPassword(StubData d, String[] a) {
		User u = d.userByEmail(b64(a[0]));
		if (u == null) {
			return text("NotUser/-1");
		}
		if (u.state.equals("active")) {
			u.passwordResets++;
		}
		return text(stateToken(u, "OK") + "/" + u.id);
	}

	/** fillBirthdayGender/{user}/{Y-M-D}/{M|F}/{ts}/{sig} → OK. */
	private Reply fillBirthdayGender(StubData d, String[] a, String path) {
		if (!signed(path, a, 5)) {
			return text(BAD_REQUEST);
		}
		User u = user(d, a[0]);
		String birthday = date(a[1]);
		String gender = gender(a[2]);
		if (u == null || birthday.isEmpty() || gender.isEmpty()) {
			return text("Error");
		}
		u.birthday = birthday;
		u.gender = gender;
		return text("OK");
	}

	/** registerUserDevice/{regid}/1/{user} → Added, or Duplicated when already kept for that user. */
	private Reply registerUserDevice(StubData d, String[] a) {
		String regid = plain(a[0]);
		if (regid.isEmpty()) {
			return text("Error");
		}
		int idUser = intOr(a[2], -1);
		Integer known = d.devices.get(regid);
		if (known != null && known == idUser) {
			return text("Duplicated");
		}
		d.devices.put(regid, idUser);
		return text("Added");
	}

	/**
	 * registerSocialUser/{type}/{b64u socialId}/{b64u fullName}/{b64u email}/{ts}/{sig} →
	 * Exists/id for a known social id (or a known e-mail, which gets linked), else Added/id.
	 */
	private Reply registerSocialUser(StubData d, String[] a, String path) {
		if (!signed(path, a, 6)) {
			return text(BAD_REQUEST);
		}
		int type = intOr(a[0], -1);
		String socialId = b64(a[1]);
		String email = b64(a[3]);
		if (type < 0 || socialId.isEmpty()) {
			return text("Error");
		}
		for (User u : d.users.values()) {
			if (u.typeSocialNetwork == type && u.idSocialNetwork.equals(socialId)) {
				return text("Exists/" + u.id);
			}
		}
		User u = d.userByEmail(email);
		if (u != null) {
			u.idSocialNetwork = socialId;
			u.typeSocialNetwork = type;
			return text("Exists/" + u.id);
		}
		u = new User();
		u.id = d.nextUserId++;
		u.email = email;
		u.password = null;
		u.fullName = b64(a[2]);
		u.idSocialNetwork = socialId;
		u.typeSocialNetwork = type;
		d.users.put(u.id, u);
		return text("Added/" + u.id);
	}

	/** getConfiguration/{user}/{ts}/{sig} → {"configuration":{"MobileUser":{...}}}; {} for an unknown user. */
	private Reply getConfiguration(StubData d, String[] a, String path) throws JSONException {
		if (!signed(path, a, 3)) {
			return text(BAD_REQUEST);
		}
		User u = user(d, a[0]);
		if (u == null) {
			return json(new JSONObject());
		}
		ShippingAddress s = preferredAddress(d, u.id);
		JSONObject m = new JSONObject()
				.put("idMobileUser", str(u.id))
				.put("fullName", u.fullName)
				.put("email", u.email)
				.put("address", u.address)
				.put("idCity", str(u.idCity))
				.put("invoiceName", u.invoiceName)
				.put("nit", u.nit)
				.put("phone", u.phone)
				.put("birthday", u.birthday)
				.put("gender", u.gender)
				.put("idSocialNetwork", u.idSocialNetwork)
				.put("typeSocialNetwork", str(u.typeSocialNetwork))
				.put("shippingAddress", s == null ? "" : s.address + " " + s.number)
				.put("idShippingCity", str(s == null ? -1 : s.idCity))
				.put("shippingObservation", s == null || s.aditional.equals("null") ? "" : s.aditional)
				.put("shippingPhone", s == null ? "" : s.phone);
		return json(new JSONObject().put("configuration", new JSONObject().put("MobileUser", m)));
	}

	/** The token for an account's state: Pending, Blocked, or the given one for an active account. */
	private static String stateToken(User u, String active) {
		if (u.state.equals("pending")) {
			return "Pending";
		} else if (u.state.equals("blocked")) {
			return "Blocked";
		}
		return active;
	}

	// ------------------------------------------------------------------ cities, categories

	/** getCities: cities with restaurants; getAllCities: all; getCitiesForShippingRestos: cities with delivery. */
	private Reply cities(StubData d, String action) throws JSONException {
		JSONArray list = new JSONArray();
		for (City c : d.cities.values()) {
			boolean hasRestaurants = false, hasDelivery = false;
			for (Restaurant r : d.restaurants.values()) {
				if (r.idCity == c.id) {
					hasRestaurants = true;
					hasDelivery |= r.supportsDelivery;
				}
			}
			if (action.equals("getAllCities") || action.equals("getCities") && hasRestaurants
					|| action.equals("getCitiesForShippingRestos") && hasDelivery) {
				list.put(new JSONObject().put("City", new JSONObject()
						.put("idCity", str(c.id))
						.put("name", c.name)
						.put("latitude", num(c.latitude))
						.put("longitude", num(c.longitude))));
			}
		}
		return json(new JSONObject().put("cities", list));
	}

	/** The city's categories with their count of restaurants: all, delivering, or open now. */
	private Reply restaurantCategories(StubData d, String action, String[] a) throws JSONException {
		int idCity = intOr(a[0], -1);
		JSONArray list = new JSONArray();
		for (RestaurantCategory c : d.restaurantCategories.values()) {
			if (c.idCity != idCity) {
				continue;
			}
			int count = 0;
			for (Restaurant r : d.restaurants.values()) {
				if (r.categories.contains(c.id) && (action.equals("getCategoriesAll")
						|| action.equals("getCategoriesDelivery") && r.supportsDelivery
						|| action.equals("getRestosCategoriesOpen") && r.isOpenNow())) {
					count++;
				}
			}
			if (count > 0 || action.equals("getCategoriesAll")) {
				list.put(new JSONObject()
						.put("RestaurantCategory", new JSONObject().put("idRestaurantCategory", str(c.id)).put("name", c.name))
						.put("0", new JSONObject().put("totalRestaurants", str(count))));
			}
		}
		return json(new JSONObject().put("categories", list));
	}

	// ------------------------------------------------------------------ restaurants

	/** {user}/{city} or {user}/{category}: the restaurants of a city, or of a category (all, delivering, open now). */
	private Reply restaurantList(StubData d, String action, String[] a) throws JSONException {
		int idUser = intOr(a[0], -1);
		int id = intOr(a[1], -1);
		JSONArray list = new JSONArray();
		for (Restaurant r : d.restaurants.values()) {
			boolean wanted;
			if (action.equals("getRestaurantsByCity")) {
				wanted = r.idCity == id;
			} else {
				wanted = r.categories.contains(id)
						&& (action.equals("getRestaurantsInCategoryAll")
						|| action.equals("getRestaurantsInCategoryDelivery") && r.supportsDelivery
						|| action.equals("getOpenRestaurants") && r.isOpenNow());
			}
			if (wanted) {
				list.put(new JSONArray().put(restaurantJson(d, r, idUser)));
			}
		}
		return json(new JSONObject().put("restaurants", list));
	}

	/** getSpecificResto/{id}/{user}: that restaurant in the list wrapper; an empty list if unknown. */
	private Reply specificRestaurant(StubData d, String[] a) throws JSONException {
		Restaurant r = d.restaurants.get(intOr(a[0], -1));
		JSONArray list = new JSONArray();
		if (r != null) {
			list.put(new JSONArray().put(restaurantJson(d, r, intOr(a[1], -1))));
		}
		return json(new JSONObject().put("restaurants", list));
	}

	/** The restaurant object of every list, with __isFavorite for the user. */
	private static JSONObject restaurantJson(StubData d, Restaurant r, int idUser) throws JSONException {
		double[] range = priceRange(d, r);
		User u = d.users.get(idUser);
		String hours = r.hoursToday();
		return new JSONObject()
				.put("__idRestaurant", str(r.id))
				.put("__name", r.name)
				.put("__description", r.description)
				.put("__whoWeAre", r.whoWeAre)
				.put("__address", r.address)
				.put("__phone", r.phone)
				.put("__cellPhone", r.cellPhone)
				.put("__latitude", num(r.latitude))
				.put("__longitude", num(r.longitude))
				.put("__supportsDelivery", r.supportsDelivery ? "1" : "0")
				.put("__shippingPrice", num(r.supportsDelivery ? r.shippingPrice : 0))
				.put("__supportsReservations", r.supportsReservations ? "1" : "0")
				.put("__isFavorite", u != null && u.favorites.contains(r.id) ? "1" : "0")
				.put("__totalProducts", str((int) range[2]))
				.put("__minPrice", num(range[0]))
				.put("__maxPrice", num(range[1]))
				.put("__imageURL", r.pictures.isEmpty() ? "" : r.pictures.get(0))
				.put("hourAttention", hours == null ? JSONObject.NULL : hours)
				.put("__termsOfService", r.termsOfService);
	}

	/** {lowest price, highest price, number of products}; prices of -1 are left out, 0 if none. */
	private static double[] priceRange(StubData d, Restaurant r) {
		double min = Double.MAX_VALUE, max = 0;
		int count = 0;
		for (Product p : d.products.values()) {
			if (p.idRestaurant == r.id) {
				count++;
				if (p.price >= 0) {
					min = Math.min(min, p.price);
					max = Math.max(max, p.price);
				}
			}
		}
		return new double[] {min == Double.MAX_VALUE ? 0 : min, max, count};
	}

	/**
	 * searchForAndroid/{b64u text}/{city}/{user}: the city's restaurants (type 1) whose name or
	 * category contains the text, and its products (type 2) whose name does; case and accents
	 * ignored.
	 */
	private Reply search(StubData d, String[] a) throws JSONException {
		String text = fold(b64(a[0]));
		int idCity = intOr(a[1], -1);
		JSONArray list = new JSONArray();
		if (text.isEmpty()) {
			return json(new JSONObject().put("restaurants", list));
		}
		for (Restaurant r : d.restaurants.values()) {
			boolean hit = fold(r.name).contains(text);
			for (int idCategory : r.categories) {
				hit |= fold(d.restaurantCategories.get(idCategory).name).contains(text);
			}
			if (r.idCity == idCity && hit) {
				double[] range = priceRange(d, r);
				list.put(new JSONArray().put(new JSONObject()
						.put("id", str(r.id))
						.put("type", "1")
						.put("restoName", r.name)
						.put("name", "")
						.put("price", "")
						.put("totalProducts", str((int) range[2]))
						.put("minPrice", num(range[0]))
						.put("maxPrice", num(range[1]))
						.put("hourAttention", nullable(r.hoursToday()))));
			}
		}
		for (Product p : d.products.values()) {
			Restaurant r = d.restaurantOf(p);
			if (r.idCity == idCity && fold(p.name).contains(text)) {
				list.put(new JSONArray().put(new JSONObject()
						.put("id", str(p.id))
						.put("type", "2")
						.put("name", p.name)
						.put("restoName", r.name)
						.put("price", p.price < 0 ? "-1.00" : String.format(Locale.US, "%.2f", p.price))
						.put("totalProducts", JSONObject.NULL)
						.put("minPrice", JSONObject.NULL)
						.put("maxPrice", JSONObject.NULL)
						.put("hourAttention", nullable(r.hoursToday()))));
			}
		}
		return json(new JSONObject().put("restaurants", list));
	}

	/** getRestaurantPictures/{id}: every picture, the main one first. */
	private Reply restaurantPictures(StubData d, String[] a) throws JSONException {
		Restaurant r = d.restaurants.get(intOr(a[0], -1));
		JSONArray list = new JSONArray();
		for (String picture : r == null ? new ArrayList<String>() : r.pictures) {
			list.put(new JSONObject().put("RestaurantPictures", new JSONObject().put("imageURL", picture)));
		}
		return json(list);
	}

	/** getRestaurantAreas/{id}: the areas that take reservations. */
	private Reply restaurantAreas(StubData d, String[] a) throws JSONException {
		Restaurant r = d.restaurants.get(intOr(a[0], -1));
		JSONArray list = new JSONArray();
		for (Area area : r == null ? new ArrayList<Area>() : r.areas) {
			list.put(new JSONObject().put("RestaurantArea", new JSONObject().put("idRestaurantArea", str(area.id)).put("name", area.name)));
		}
		return json(list);
	}

	/**
	 * placeReservation/{user}/{restaurant}/{area}/{people}/{y}/{m}/{d}/{h}/{min}/{ts}/{sig}.
	 * BadDateOrTime: no such date, in the past (JVM clock, as the app's own check) or outside the
	 * day's hours; TooCloseToOtherReservation: the user has one there within a sitting;
	 * RestaurantFull: the area's seats overlapping that sitting run out; else Reserved.
	 */
	private Reply placeReservation(StubData d, String[] a, String path) {
		if (!signed(path, a, 11)) {
			return text(BAD_REQUEST);
		}
		User u = user(d, a[0]);
		Restaurant r = d.restaurants.get(intOr(a[1], -1));
		Area area = r == null ? null : r.area(intOr(a[2], -1));
		int people = intOr(a[3], 0);
		if (u == null || r == null || !r.supportsReservations || area == null || people < 1) {
			return text("Error");
		}
		LocalDateTime when;
		try {
			when = LocalDateTime.of(intOr(a[4], -1), intOr(a[5], -1), intOr(a[6], -1), intOr(a[7], -1), intOr(a[8], -1));
		} catch (DateTimeException e) {
			return text("BadDateOrTime");
		}
		if (when.isBefore(LocalDateTime.now().minusMinutes(1))
				|| !r.isOpenAt(when.getDayOfWeek(), when.getHour() * 100 + when.getMinute())) {
			return text("BadDateOrTime");
		}
		int seated = 0;
		for (Reservation other : d.reservations) {
			long apart = Math.abs(ChronoUnit.MINUTES.between(other.when, when));
			if (other.idRestaurant == r.id && apart < SITTING_MINUTES) {
				if (other.idUser == u.id) {
					return text("TooCloseToOtherReservation");
				}
				if (other.idArea == area.id) {
					seated += other.people;
				}
			}
		}
		if (seated + people > area.capacity) {
			return text("RestaurantFull");
		}
		Reservation res = new Reservation();
		res.id = d.nextReservationId++;
		res.idUser = u.id;
		res.idRestaurant = r.id;
		res.idArea = area.id;
		res.people = people;
		res.when = when;
		d.reservations.add(res);
		return text("Reserved");
	}

	/** isOpen/{id} → OPEN or CLOSE (La Paz time). */
	private Reply isOpen(StubData d, String[] a) {
		Restaurant r = d.restaurants.get(intOr(a[0], -1));
		if (r == null) {
			return text("NotFound");
		}
		return text(r.isOpenNow() ? "OPEN" : "CLOSE");
	}

	/** restaurantLoaded/{id} → Reg, counting one view. */
	private Reply restaurantLoaded(StubData d, String[] a) {
		Restaurant r = d.restaurants.get(intOr(a[0], -1));
		if (r == null) {
			return text("NotFound");
		}
		r.views++;
		return text("Reg");
	}

	// ------------------------------------------------------------------ favourites

	/** favoriteList/{user}/{city}: the user's favourite restaurants in that city. */
	private Reply favoriteList(StubData d, String[] a) throws JSONException {
		User u = user(d, a[0]);
		int idCity = intOr(a[1], -1);
		JSONArray list = new JSONArray();
		if (u != null) {
			for (int id : u.favorites) {
				Restaurant r = d.restaurants.get(id);
				if (r != null && r.idCity == idCity) {
					list.put(new JSONArray().put(restaurantJson(d, r, u.id)));
				}
			}
		}
		return json(new JSONObject().put("restaurants", list));
	}

	/** addFavorite/{user}/{restaurant}/{ts}/{sig} → Added or ExistsNotAdded. */
	private Reply addFavorite(StubData d, String[] a, String path) {
		if (!signed(path, a, 4)) {
			return text(BAD_REQUEST);
		}
		User u = user(d, a[0]);
		Restaurant r = d.restaurants.get(intOr(a[1], -1));
		if (u == null || r == null) {
			return text("Error");
		}
		return text(u.favorites.add(r.id) ? "Added" : "ExistsNotAdded");
	}

	/** removeFavorite/{user}/{restaurant}/{ts}/{sig} → Deleted or NotFound. */
	private Reply removeFavorite(StubData d, String[] a, String path) {
		if (!signed(path, a, 4)) {
			return text(BAD_REQUEST);
		}
		User u = user(d, a[0]);
		if (u == null) {
			return text("Error");
		}
		return text(u.favorites.remove(intOr(a[1], -1)) ? "Deleted" : "NotFound");
	}

	// ------------------------------------------------------------------ products

	/** getProductCategories/{restaurant}: its menu sections with their product counts. */
	private Reply productCategories(StubData d, String[] a) throws JSONException {
		int idRestaurant = intOr(a[0], -1);
		JSONArray list = new JSONArray();
		for (ProductCategory c : d.productCategories.values()) {
			if (c.idRestaurant == idRestaurant) {
				int count = 0;
				for (Product p : d.products.values()) {
					if (p.idProductCategory == c.id) {
						count++;
					}
				}
				list.put(new JSONObject()
						.put("ProductCategory", new JSONObject().put("idProductCategory", str(c.id)).put("name", c.name))
						.put("0", new JSONObject().put("totalProducts", str(count))));
			}
		}
		return json(new JSONObject().put("categories", list));
	}

	/** getProductsPaginate/{category}/{page}/{size}: that page of the section's products (empty past the end). */
	private Reply productPage(StubData d, String[] a) throws JSONException {
		int idCategory = intOr(a[0], -1);
		int page = intOr(a[1], -1);
		int size = intOr(a[2], 0);
		List<Product> all = new ArrayList<Product>();
		for (Product p : d.products.values()) {
			if (p.idProductCategory == idCategory) {
				all.add(p);
			}
		}
		JSONArray list = new JSONArray();
		long first = (long) page * size;
		for (long i = first; page >= 0 && size > 0 && i < all.size() && i < first + size; i++) {
			Product p = all.get((int) i);
			Restaurant r = d.restaurantOf(p);
			list.put(new JSONObject().put("Product", productJson(p)
					.put("shippingPrice", num(r.supportsDelivery ? r.shippingPrice : 0))));
		}
		return json(new JSONObject().put("products", list));
	}

	/** getSpecificProduct/{id}: the product with its restaurant; an empty list if unknown. */
	private Reply specificProduct(StubData d, String[] a) throws JSONException {
		Product p = d.products.get(intOr(a[0], -1));
		JSONArray list = new JSONArray();
		if (p != null) {
			Restaurant r = d.restaurantOf(p);
			list.put(new JSONObject()
					.put("Product", productJson(p))
					.put("0", new JSONObject()
							.put("hourAttention", nullable(r.hoursToday()))
							.put("shippingPrice", num(r.supportsDelivery ? r.shippingPrice : 0)))
					.put("Restaurant", new JSONObject()
							.put("restoName", r.name)
							.put("supportsDelivery", r.supportsDelivery ? "1" : "0")
							.put("restoPhone", r.phone)
							.put("cellPhone", r.cellPhone)
							.put("address", r.address)));
		}
		return json(new JSONObject().put("products", list));
	}

	private static JSONObject productJson(Product p) throws JSONException {
		return new JSONObject()
				.put("idProduct", str(p.id))
				.put("idRestaurant", str(p.idRestaurant))
				.put("name", p.name)
				.put("description", p.description)
				.put("imageUrl", p.pictures.isEmpty() ? "" : p.pictures.get(0))
				.put("price", num(p.price));
	}

	/** getProductPictures/{id}: every picture of the product. */
	private Reply productPictures(StubData d, String[] a) throws JSONException {
		Product p = d.products.get(intOr(a[0], -1));
		JSONArray list = new JSONArray();
		for (String picture : p == null ? new ArrayList<String>() : p.pictures) {
			list.put(new JSONObject().put("ProductPictures", new JSONObject().put("picture", picture)));
		}
		return json(list);
	}

	/** productLoaded/{id} → Reg, counting one view. */
	private Reply productLoaded(StubData d, String[] a) {
		Product p = d.products.get(intOr(a[0], -1));
		if (p == null) {
			return text("NotFound");
		}
		p.views++;
		return text("Reg");
	}

	// ------------------------------------------------------------------ cart and orders

	/** isProductInCart/{user}/{product} → Found or NotFound. */
	private Reply isProductInCart(StubData d, String[] a) {
		User u = user(d, a[0]);
		if (u == null) {
			return text("Error");
		}
		PurchaseOrder cart = d.cartOf(u.id);
		return text(cart != null && cart.line(intOr(a[1], -1)) != null ? "Found" : "NotFound");
	}

	/**
	 * addToCart/{user}/{product}/{quantity}/{b64u preferences|+}/{ts}/{sig}: a new line → Added; a
	 * line already in the cart gets this quantity and these preferences → Edited. Only priced
	 * products of delivering restaurants are sold.
	 */
	private Reply addToCart(StubData d, String[] a, String path) {
		if (!signed(path, a, 6)) {
			return text(BAD_REQUEST);
		}
		User u = user(d, a[0]);
		Product p = d.products.get(intOr(a[1], -1));
		int quantity = intOr(a[2], 0);
		if (u == null || p == null || quantity < 1) {
			return text("Error");
		}
		if (p.price < 0) {
			return text("PriceNotAvailable");
		}
		if (!d.restaurantOf(p).supportsDelivery) {
			return text("NoDelivery");
		}
		PurchaseOrder cart = d.cartOf(u.id);
		if (cart == null) {
			cart = new PurchaseOrder();
			cart.id = d.nextOrderId++;
			cart.idUser = u.id;
			cart.status = StubData.STATUS_CART;
			cart.date = ZonedDateTime.now(StubData.LA_PAZ).format(ORDER_DATE);
			d.purchaseOrders.put(cart.id, cart);
		}
		OrderLine line = cart.line(p.id);
		boolean added = line == null;
		if (added) {
			line = new OrderLine();
			line.idProduct = p.id;
			cart.lines.add(line);
		}
		line.quantity = quantity;
		line.unitPrice = p.price;
		line.preferences = b64(a[3]);
		return text(added ? "Added" : "Edited");
	}

	/** removeFromCart/{user}/{product}/{ts}/{sig} → Deleted or NotFound. */
	private Reply removeFromCart(StubData d, String[] a, String path) {
		if (!signed(path, a, 4)) {
			return text(BAD_REQUEST);
		}
		User u = user(d, a[0]);
		if (u == null) {
			return text("Error");
		}
		PurchaseOrder cart = d.cartOf(u.id);
		OrderLine line = cart == null ? null : cart.line(intOr(a[1], -1));
		if (line == null) {
			return text("NotFound");
		}
		cart.lines.remove(line);
		return text("Deleted");
	}

	/** emptyCart/{user}/{ts}/{sig} → Deleted (the open cart is dropped) or NotFound. */
	private Reply emptyCart(StubData d, String[] a, String path) {
		if (!signed(path, a, 3)) {
			return text(BAD_REQUEST);
		}
		User u = user(d, a[0]);
		if (u == null) {
			return text("Error");
		}
		PurchaseOrder cart = d.cartOf(u.id);
		if (cart == null || cart.lines.isEmpty()) {
			return text("NotFound");
		}
		d.purchaseOrders.remove(cart.id);
		return text("Deleted");
	}

	/**
	 * purchaseShoppingCart2/{order}/{shipping}/{ts}/{sig}: an open, non-empty cart becomes a
	 * pending order (status 1) shipped to the cart owner's address → Purchased; no such cart →
	 * NotFound.
	 */
	private Reply purchaseCart(StubData d, String[] a, String path) {
		if (!signed(path, a, 4)) {
			return text(BAD_REQUEST);
		}
		PurchaseOrder cart = d.purchaseOrders.get(intOr(a[0], -1));
		if (cart == null || cart.status != StubData.STATUS_CART || cart.lines.isEmpty()) {
			return text("NotFound");
		}
		ShippingAddress s = d.shippingAddresses.get(intOr(a[1], -1));
		if (s == null || s.idUser != cart.idUser) {
			return text("Error");
		}
		cart.status = StubData.STATUS_PENDING;
		cart.idShipping = s.id;
		cart.date = ZonedDateTime.now(StubData.LA_PAZ).format(ORDER_DATE);
		return text("Purchased");
	}

	/** temporalPurchaseOrder/{user}: {"PurchaseOrder":{...}} for an open cart with lines, else {}. */
	private Reply temporalPurchaseOrder(StubData d, String[] a) throws JSONException {
		User u = user(d, a[0]);
		PurchaseOrder cart = u == null ? null : d.cartOf(u.id);
		if (cart == null || cart.lines.isEmpty()) {
			return json(new JSONObject());
		}
		return json(new JSONObject().put("PurchaseOrder", orderJson(d, cart)));
	}

	/** The order summary: units, restaurants, subtotal and shipping. */
	private static JSONObject orderJson(StubData d, PurchaseOrder o) throws JSONException {
		int units = 0;
		double subtotal = 0, shipping = 0;
		for (OrderLine l : o.lines) {
			units += l.quantity;
			subtotal += l.quantity * l.unitPrice;
		}
		Set<Integer> restaurants = restaurantsOf(d, o);
		for (int id : restaurants) {
			shipping += shippingOf(d.restaurants.get(id));
		}
		return new JSONObject()
				.put("idPurchaseOrder", str(o.id))
				.put("date", o.date)
				.put("numProducts", str(units))
				.put("numRestaurants", str(restaurants.size()))
				.put("subtotal", num(subtotal))
				.put("totalShipping", num(shipping))
				.put("orderStatus", str(o.status));
	}

	/** getPurchaseOrderRestaurantList/{order}: one row per restaurant of the order. */
	private Reply orderRestaurants(StubData d, String[] a) throws JSONException {
		PurchaseOrder o = d.purchaseOrders.get(intOr(a[0], -1));
		JSONArray list = new JSONArray();
		if (o != null) {
			for (int id : restaurantsOf(d, o)) {
				Restaurant r = d.restaurants.get(id);
				int lines = 0, units = 0;
				double subtotal = 0;
				for (OrderLine l : o.lines) {
					if (d.products.get(l.idProduct).idRestaurant == id) {
						lines++;
						units += l.quantity;
						subtotal += l.quantity * l.unitPrice;
					}
				}
				list.put(new JSONObject().put("Restaurant", new JSONObject()
						.put("idRestaurant", str(id))
						.put("restaurantName", r.name)
						.put("imageURL", r.pictures.isEmpty() ? "" : r.pictures.get(0))
						.put("numProducts", str(lines))
						.put("quantity", str(units))
						.put("subtotal", num(subtotal))
						.put("shippingPrice", num(shippingOf(r)))
						.put("orderStatus", str(o.status))));
			}
		}
		return json(list);
	}

	/** getOrderDetailsForRestaurant/{order}/{restaurant}: the order's lines of that restaurant. */
	private Reply orderDetails(StubData d, String[] a) throws JSONException {
		PurchaseOrder o = d.purchaseOrders.get(intOr(a[0], -1));
		int idRestaurant = intOr(a[1], -1);
		JSONArray list = new JSONArray();
		for (OrderLine l : o == null ? new ArrayList<OrderLine>() : o.lines) {
			Product p = d.products.get(l.idProduct);
			if (p.idRestaurant == idRestaurant) {
				list.put(new JSONObject().put("OrderDetail", new JSONObject()
						.put("idProduct", str(p.id))
						.put("productName", p.name)
						.put("quantity", str(l.quantity))
						.put("unitPrice", num(l.unitPrice))
						.put("shippingPrice", num(shippingOf(d.restaurants.get(idRestaurant))))
						.put("orderStatus", str(o.status))
						.put("preferences", l.preferences)));
			}
		}
		return json(list);
	}

	/** purchaseOrderList/{user}: orders still open (status 1 and 3); complete: every bought order. Newest first. */
	private Reply orderList(StubData d, String[] a, boolean complete) throws JSONException {
		User u = user(d, a[0]);
		List<PurchaseOrder> orders = new ArrayList<PurchaseOrder>();
		for (PurchaseOrder o : d.purchaseOrders.values()) {
			if (u != null && o.idUser == u.id && o.status != StubData.STATUS_CART
					&& (complete || o.status == 1 || o.status == 3)) {
				orders.add(0, o);
			}
		}
		JSONArray list = new JSONArray();
		for (PurchaseOrder o : orders) {
			list.put(new JSONObject().put("PurchaseOrder", orderJson(d, o)));
		}
		return json(list);
	}

	private static Set<Integer> restaurantsOf(StubData d, PurchaseOrder o) {
		Set<Integer> ids = new LinkedHashSet<Integer>();
		for (OrderLine l : o.lines) {
			ids.add(d.products.get(l.idProduct).idRestaurant);
		}
		return ids;
	}

	private static double shippingOf(Restaurant r) {
		return r.supportsDelivery ? r.shippingPrice : 0;
	}

	// ------------------------------------------------------------------ shipping addresses

	/** shippingList/{user}: {"shipping":[S...]}, or {} when the user has none. */
	private Reply shippingList(StubData d, String[] a) throws JSONException {
		User u = user(d, a[0]);
		JSONArray list = new JSONArray();
		for (ShippingAddress s : d.shippingAddresses.values()) {
			if (u != null && s.idUser == u.id) {
				list.put(shippingJson(d, s));
			}
		}
		return json(list.length() == 0 ? new JSONObject() : new JSONObject().put("shipping", list));
	}

	/**
	 * addShipping/{user}/{name}/{street}/{number}/{zone}/{additional}/{phone}/{preferred}/{city}/{lat}/{lng}/{ts}/{sig}
	 * (texts b64u) → Added/id; editShipping/{id}/... the same → Edited/id. A name the user already
	 * gave another address → NameExists/thatId. preferred=1 makes it the only preferred one.
	 */
	private Reply saveShipping(StubData d, String[] a, String path, boolean edit) {
		if (!signed(path, a, edit ? 14 : 13)) {
			return text(BAD_REQUEST);
		}
		ShippingAddress s = edit ? d.shippingAddresses.get(intOr(a[0], -1)) : new ShippingAddress();
		String[] f = edit ? Arrays.copyOfRange(a, 1, a.length) : a;
		User u = user(d, f[0]);
		String name = b64(f[1]);
		String number = b64(f[3]);
		double latitude, longitude;
		try {
			latitude = Double.parseDouble(f[9]);
			longitude = Double.parseDouble(f[10]);
		} catch (NumberFormatException e) {
			return text("Error/-1");
		}
		if (u == null || s == null || (edit && s.idUser != u.id) || name.isEmpty() || !number.matches("[0-9]{1,9}")) {
			return text("Error/-1");
		}
		for (ShippingAddress other : d.shippingAddresses.values()) {
			if (other.idUser == u.id && other != s && other.name.equalsIgnoreCase(name)) {
				return text("NameExists/" + other.id);
			}
		}
		if (!edit) {
			s.id = d.nextShippingId++;
			s.idUser = u.id;
			d.shippingAddresses.put(s.id, s);
		}
		s.name = name;
		s.address = b64(f[2]);
		s.number = number;
		s.area = b64(f[4]);
		s.aditional = b64(f[5]);
		s.phone = plain(f[6]);
		s.preferred = intOr(f[7], 0) == 1;
		s.idCity = intOr(f[8], -1);
		s.latitude = latitude;
		s.longitude = longitude;
		if (s.preferred) {
			for (ShippingAddress other : d.shippingAddresses.values()) {
				if (other.idUser == u.id && other != s) {
					other.preferred = false;
				}
			}
		}
		return text((edit ? "Edited/" : "Added/") + s.id);
	}

	/** removeShipping/{id} → Removed or NotFound. */
	private Reply removeShipping(StubData d, String[] a) {
		return text(d.shippingAddresses.remove(intOr(a[0], -1)) != null ? "Removed" : "NotFound");
	}

	/** getShippingToBuy/{user}: {"shipping":S} with the preferred address, else {}. */
	private Reply shippingToBuy(StubData d, String[] a) throws JSONException {
		User u = user(d, a[0]);
		ShippingAddress s = u == null ? null : preferredAddress(d, u.id);
		return json(s == null ? new JSONObject() : new JSONObject().put("shipping", shippingJson(d, s)));
	}

	private static ShippingAddress preferredAddress(StubData d, int idUser) {
		for (ShippingAddress s : d.shippingAddresses.values()) {
			if (s.idUser == idUser && s.preferred) {
				return s;
			}
		}
		return null;
	}

	private static JSONObject shippingJson(StubData d, ShippingAddress s) throws JSONException {
		City c = d.cities.get(s.idCity);
		User u = d.users.get(s.idUser);
		return new JSONObject()
				.put("Shipping", new JSONObject()
						.put("idShipping", str(s.id))
						.put("idMobileUser", str(s.idUser))
						.put("name", s.name)
						.put("address", s.address)
						.put("number", s.number)
						.put("area", s.area)
						.put("aditional", s.aditional)
						.put("phone", s.phone)
						.put("latitude", num(s.latitude))
						.put("longitude", num(s.longitude))
						.put("preferred", s.preferred ? "1" : "0")
						.put("contactName", u == null ? "" : u.fullName)
						.put("idCity", str(s.idCity)))
				.put("City", new JSONObject().put("cityName", c == null ? "" : c.name));
	}

	// ------------------------------------------------------------------ ads

	/** {"ads":[A...]}: at most max ads of that placement shown in the city. */
	private Reply adList(StubData d, String placement, int idCity, int max) throws JSONException {
		JSONArray list = new JSONArray();
		for (Ad ad : d.ads.values()) {
			if (list.length() < max && ad.placements.contains(placement) && ad.cities.contains(idCity)) {
				list.put(new JSONObject().put("Advertising", adJson(ad)));
			}
		}
		return json(new JSONObject().put("ads", list));
	}

	/** getAddForConfirmView/{user}/{city}: {"ads":{"Advertising":A}} with the city's first after-purchase ad, else {}. */
	private Reply confirmViewAd(StubData d, String[] a) throws JSONException {
		int idCity = intOr(a[1], -1);
		for (Ad ad : d.ads.values()) {
			if (ad.placements.contains("confirm") && ad.cities.contains(idCity)) {
				return json(new JSONObject().put("ads", new JSONObject().put("Advertising", adJson(ad))));
			}
		}
		return json(new JSONObject());
	}

	private static JSONObject adJson(Ad ad) throws JSONException {
		return new JSONObject()
				.put("idAdvertising", str(ad.id))
				.put("imageUrl", ad.imageUrl)
				.put("bigImageUrl", ad.bigImageUrl)
				.put("videoUrl", ad.videoUrl);
	}

	// ------------------------------------------------------------------ request helpers

	/**
	 * Checks a signed call of n segments (the last two are {ts}/{sig}): the signature must be the
	 * lowercase hex HmacSHA256 of the path up to the timestamp, and the timestamp within
	 * MAX_SKEW_SECONDS of the server clock.
	 */
	private static boolean signed(String path, String[] a, int n) {
		if (a.length != n) {
			return false;
		}
		long ts;
		try {
			ts = Long.parseLong(a[n - 2]);
		} catch (NumberFormatException e) {
			return false;
		}
		if (Math.abs(ts - now()) > MAX_SKEW_SECONDS) {
			return false;
		}
		String signedPart = path.substring(0, path.lastIndexOf('/'));
		return MessageDigest.isEqual(hmac(signedPart).getBytes(StandardCharsets.US_ASCII),
				a[n - 1].toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII));
	}

	private static String hmac(String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(HMAC_KEY, "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static long now() {
		return System.currentTimeMillis() / 1000 + StubServer.data().clockOffset;
	}

	/** The user named by a path segment, or null ("+", "-1", "null" or unknown). */
	private static User user(StubData d, String segment) {
		return d.users.get(intOr(segment, -1));
	}

	private static int intOr(String segment, int otherwise) {
		try {
			return Integer.parseInt(plain(segment));
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** A known city id, else -1. */
	private static int cityOr(StubData d, String segment) {
		int id = intOr(segment, -1);
		return d.cities.containsKey(id) ? id : -1;
	}

	/** A URL-encoded segment decoded and trimmed; "+" (the app's "empty") gives "". */
	private static String plain(String segment) {
		try {
			return URLDecoder.decode(segment, "UTF-8").trim();
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return segment.trim();
		}
	}

	/** A Base64 URL-safe segment decoded and trimmed; "+" or "" gives "". */
	private static String b64(String segment) {
		if (segment.isEmpty() || segment.equals("+")) {
			return "";
		}
		try {
			return new String(Base64.getUrlDecoder().decode(segment), StandardCharsets.UTF_8).trim();
		} catch (IllegalArgumentException e) {
			return plain(segment);
		}
	}

	/** A "Y-M-D" date segment as the app writes it (unpadded), or "" when it is not a real past date. */
	private static String date(String segment) {
		String[] ymd = plain(segment).split("-");
		try {
			LocalDate day = LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
			if (ymd.length != 3 || day.isAfter(LocalDate.now())) {
				return "";
			}
			return day.getYear() + "-" + day.getMonthValue() + "-" + day.getDayOfMonth();
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** "M" or "F", else "". */
	private static String gender(String segment) {
		String g = plain(segment).toUpperCase(Locale.ROOT);
		return g.equals("M") || g.equals("F") ? g : "";
	}

	/** Lower case without accents, for searching. */
	private static String fold(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
	}

	// ------------------------------------------------------------------ answer helpers

	private static Reply text(String token) {
		return new Reply(200, "text/plain; charset=UTF-8", utf8(token));
	}

	private static Reply json(Object value) {
		return new Reply(200, "application/json; charset=UTF-8", utf8(value.toString()));
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static String str(int i) {
		return String.valueOf(i);
	}

	/** A number as the app parses it: "10", "45.5", "-1". */
	private static String num(double x) {
		return BigDecimal.valueOf(x).stripTrailingZeros().toPlainString();
	}

	private static Object nullable(String s) {
		return s == null ? JSONObject.NULL : s;
	}

	/** A 16×16 PNG of one colour. */
	private static byte[] png(int red, int green, int blue) {
		int side = 16;
		byte[] raw = new byte[side * (1 + side * 3)];
		for (int y = 0, i = 0; y < side; y++) {
			raw[i++] = 0; // filter: none
			for (int x = 0; x < side; x++) {
				raw[i++] = (byte) red;
				raw[i++] = (byte) green;
				raw[i++] = (byte) blue;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		while (!deflater.finished()) {
			idat.write(buf, 0, deflater.deflate(buf));
		}
		deflater.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
		chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) side, 0, 0, 0, (byte) side, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		writeInt(out, body.length);
		out.write(name, 0, 4);
		out.write(body, 0, body.length);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(body);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}
}
