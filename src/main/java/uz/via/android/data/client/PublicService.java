/*
 * Calls the transit service's mobile endpoints over HTTPS and turns their JSON replies into
 * routes, stations, buses, news, messages, user records and an upload name. Most calls read the
 * stored user and language from PreferenceUtils and post them as form fields with a fixed service
 * key, so they depend on a user already stored there; login needs only a phone number. Replies
 * with status 103, or 101 from login, become a RequestException, while a non-OK HTTP reply usually
 * yields an empty list or null. Paged calls fill a PageIterator obtained from ViaService, and
 * getAllMessages walks getMessageList page by page; sendImage alone uses OkHttp instead of
 * HttpRequest.
 */
package uz.via.android.data.client;

import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import uz.via.android.data.Bus;
import uz.via.android.data.Item;
import uz.via.android.data.Message;
import uz.via.android.data.News;
import uz.via.android.data.Route;
import uz.via.android.data.SectionItem;
import uz.via.android.data.Station;
import uz.via.android.data.StationItem;
import uz.via.android.data.User;
import uz.via.android.utility.PreferenceUtils;

public class PublicService extends ViaService {

	/**
	 * The client goes to ViaService; only getNewsList and login pass their requests through its
	 * configureRequest, and every other call sets its own timeouts and headers.
	 */
	public PublicService(ViaClient client) {
		super(client);
	}

	/**
	 * Returns the routes as a list; it is empty when the HTTP reply is not OK or when the body is
	 * an object whose status is not 103.
	 */
	public List<Route> getRouteInfo() throws JSONException, RequestException {
		User user = PreferenceUtils.getUser();
		Map<String, String> data = new HashMap<String, String>();
		data.put("sid", user.getsId());
		data.put("uid", user.getUid());
		data.put("sk", "SERVICE_KEY_PLACEHOLDER");
		data.put("lan", PreferenceUtils.getLanguage());
		HttpRequest request = HttpRequest.post("https://api.transit.example/mobile/getRouteInfo");
		request.connectTimeout(60000).readTimeout(60000);
		request.contentType(HttpRequest.CONTENT_TYPE_FORM);
		request.accept(HttpRequest.CONTENT_TYPE_JSON);
		request.form(data);
		List<Route> routeInfo = new ArrayList<Route>();
		// On a non-OK reply the body is never read and the empty list is returned.
		if (request.ok()) {
			String body = request.body();
			// The body is inspected before parsing, because an error reply is a JSON object while
			// a good reply is an array of route objects.
			Object objResult = new JSONTokener(body).nextValue();
			if (objResult instanceof JSONObject) {
				int status = new JSONObject(body).optInt("status");
				if(status == 103){
					throw new RequestException("Session expired!", 103);
				}
			} else {
				JSONArray routeArray = new JSONArray(body);
				int len = routeArray.length();
				for (int i = 0; i < len; i++) {
					// getInt, getString and getDouble throw JSONException on a missing field, so
					// one bad route aborts the whole list instead of being skipped.
					JSONObject jRoute = routeArray.getJSONObject(i);
					Route route = new Route();
					route.setMid(jRoute.getInt("mid"));
					route.setMrname(jRoute.getString("mrname"));
					route.setStansbeginid(jRoute.getInt("stansbeginid"));
					route.setStansendid(jRoute.getInt("stansendid"));
					route.setStansbeginname(jRoute.getString("stansbeginname"));
					route.setStansendname(jRoute.getString("stansendname"));
					route.setStansenddistance(jRoute.getDouble("stansenddistance"));
					routeInfo.add(route);
				}
			}
		}
		return routeInfo;
	}

	/**
	 * Builds a flat list for a sectioned view from a reply nested three levels deep: letter, then
	 * station name, then numeric id, then item fields.
	 */
	public LinkedList<Item> getStations() throws JSONException, RequestException {
		User user = PreferenceUtils.getUser();
		Map<String, String> data = new HashMap<String, String>();
		data.put("sid", user.getsId());
		data.put("uid", user.getUid());
		data.put("sk", "SERVICE_KEY_PLACEHOLDER");
		data.put("lan", PreferenceUtils.getLanguage());
		LinkedList<Item> stations = new LinkedList<Item>();
		HttpRequest request = HttpRequest.post("https://api.transit.example/mobile/getStations");
		request.connectTimeout(60000).readTimeout(60000);
		request.contentType(HttpRequest.CONTENT_TYPE_FORM);
		request.accept(HttpRequest.CONTENT_TYPE_JSON);
		request.form(data);
		if (request.ok()) {
			JSONObject response = new JSONObject(request.body());
			int status = response.optInt("status");
			if (status == 103)
				throw new RequestException("Session expired!", 103);
			// JSONObject keys come back in no set order, so the letters are copied into a TreeSet
			// to emit sections alphabetically; names and ids below keep the reply's own iteration
			// order.
			Iterator<String> letters = response.keys();
			SortedSet<String> sortedList = new TreeSet<String>();
			while (letters.hasNext()) {
				String letter = letters.next();
				sortedList.add(letter);
			}
			for (String letter : sortedList) {
				// Each letter adds one SectionItem header followed by one Station per name, so the
				// list reads header A, stations under A, header B, and so on.
				SectionItem section = new SectionItem(letter);
				stations.add(section);
				JSONObject objectLetter = response.getJSONObject(letter);
				Iterator<String> nameKeys = objectLetter.keys();
				while (nameKeys.hasNext()) {
					String name = nameKeys.next();
					Station stItem = new Station();
					stItem.setName(name);
					stItem.setLetter(letter);
					List<StationItem> items = new ArrayList<StationItem>();

					// Each name maps to an object keyed by id, and one StationItem is built per
					// key, so a station name can carry several items.
					JSONObject objectItems = objectLetter.getJSONObject(name);
					Iterator<String> uniqueKeys = objectItems.keys();
					while (uniqueKeys.hasNext()) {
						String key = uniqueKeys.next();
						JSONObject objectItem = objectItems.getJSONObject(key);
						StationItem item = new StationItem();
						item.setMid(objectItem.getInt("mid"));
						item.setD(objectItem.getDouble("d"));
						item.setId(objectItem.getInt("id"));
						item.setLat(objectItem.getDouble("lat"));
						item.setLng(objectItem.getDouble("lng"));
						item.setPid(objectItem.getLong("pid"));
						item.setName(name);
						item.setLetter(letter);
						// The key must parse as a long, or a NumberFormatException escapes the
						// method.
						item.setUniqueId(Long.valueOf(key));
						items.add(item);
					}
					stItem.setItems(items);
					stations.add(stItem);
				}
			}
		}
		return stations;
	}

	/**
	 * Returns buses for a route and station pair; when either id is 0 no request is made and the
	 * empty list comes back. This call sets no timeouts or content headers of its own.
	 */
	public List<Bus> getBusList(Integer route, Integer station) throws JSONException, RequestException {
		LinkedList<Bus> buses = new LinkedList<Bus>();
		if (route != 0 && station != 0) {
			User user = PreferenceUtils.getUser();
			Map<String, String> data = new HashMap<String, String>();
			data.put("sid", user.getsId());
			data.put("uid", user.getUid());
			data.put("sk", "SERVICE_KEY_PLACEHOLDER");
			data.put("lan", PreferenceUtils.getLanguage());
			data.put("r", String.valueOf(route));
			data.put("s", String.valueOf(station));
			HttpRequest request = HttpRequest.post("https://api.transit.example/mobile/via");
			request.form(data);
			if (request.ok()) {
				JSONObject jResponse = new JSONObject(request.body());
				int status = jResponse.optInt("status");
				if (status == 103)
					throw new RequestException("Session expired!", 103);
				// Every top-level key is expected to map to an array; each entry becomes a Bus
				// that also receives the key it was found under.
				Iterator<String> keys = jResponse.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					JSONArray jVias = jResponse.getJSONArray(key);
					int vsize = jVias.length();
					for (int j = 0; j < vsize; j++) {
						JSONObject jVia = jVias.getJSONObject(j);
						Bus bus = new Bus(jVia, key);
						buses.add(bus);
					}
				}
			}
		}
		return buses;
	}

	/**
	 * Fetches one page of up to ten news items from offset, using the client's shared settings;
	 * the reply is parsed straight as an array with no status check, and null is returned on a
	 * non-OK reply.
	 */
	public PageIterator<News> getNewsList(int offset) throws JSONException {
		PageIterator<News> iterator = createPageIterator();
		User user = PreferenceUtils.getUser();
		Map<String, String> data = new HashMap<String, String>();
		data.put("sid", user.getsId());
		data.put("uid", user.getUid());
		data.put("sk", "SERVICE_KEY_PLACEHOLDER");
		data.put("lan", PreferenceUtils.getLanguage());
		data.put("offset", String.valueOf(offset));
		data.put("limit", "10");
		HttpRequest request = HttpRequest.post("https://api.transit.example/mobile/news");
		client.configureRequest(request);
		request.form(data);
		if (request.ok()) {
			List<News> items = new ArrayList<News>();
			JSONArray jItems = new JSONArray(request.body());
			int len = jItems.length();
			for (int i = 0; i < len; i++) {
				items.add(new News(jItems.getJSONObject(i)));
			}
			// A full page sets the total one past the items seen so the iterator may ask for more,
			// while a short page fixes the exact total. Example: offset 20 with 10 items gives 31,
			// with 4 items gives 24.
			int max = offset + 11;
			if (items.size() < 10) {
				max = offset + items.size();
			}
			iterator.setItems(items);
			iterator.setTotal(max);
		} else {
			iterator = null;
		}
		return iterator;
	}

	/**
	 * Posts the phone number; on status 100 it returns a new User filled with the code, uid and
	 * session id from the reply plus the number. Status 101 throws RequestException, and any other
	 * status or a non-OK reply returns null. The user is not stored here.
	 */
	public User login(String number) throws IOException, JSONException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sk", "SERVICE_KEY_PLACEHOLDER");
		params.put("tel", number);
		HttpRequest request = HttpRequest.post("https://api.transit.example/mobile/login");
		client.configureRequest(request);
		request.connectTimeout(60000).readTimeout(60000);
		request.contentType(HttpRequest.CONTENT_TYPE_FORM);
		request.accept(HttpRequest.CONTENT_TYPE_JSON);
		request.form(params);
		if (request.ok()) {
			JSONObject json = new JSONObject(request.body());
			int status = json.getInt("status");
			if (100 == status) {
				String code = json.getString("code");
				String uid = json.getString("uid");
				String sId = json.getString("sid");
				User user = new User();
				user.setsId(sId);
				user.setCode(code);
				user.setPhoneNumber(number);
				user.setUid(uid);
				return user;
			} else {
				if(101 == status){
					throw new RequestException("Session expired!", 101);
				}
			}
		}
		return null;
	}

	/**
	 * Sends the code and phone number held by the user, as produced by login, and returns true
	 * only for status 100. The language travels in the query string rather than in the form.
	 */
	public boolean activate(User user) throws IOException, JSONException {
		boolean respond = false;
		Map<String, String> params = new HashMap<String, String>();
		params.put("sk", "SERVICE_KEY_PLACEHOLDER");
		params.put("code", user.getCode());
		params.put("tel", user.getPhoneNumber());
		HttpRequest request = HttpRequest.post("https://api.transit.example/mobile/activate" + "?lan=" + PreferenceUtils.getLanguage());
		request.connectTimeout(60000).readTimeout(60000);
		request.contentType(HttpRequest.CONTENT_TYPE_FORM);
		request.accept(HttpRequest.CONTENT_TYPE_JSON);
		request.form(params);
		if (request.ok()) {
			JSONObject json = new JSONObject(request.body());
			int status = json.getInt("status");
			if (100 == status) {
				respond = true;
			}
		}
		return respond;
	}

	/**
	 * Returns the same Message it was given; only status 100 stamps it with the current time and
	 * marks it sent, status 103 throws, and any other outcome leaves it unchanged.
	 */
	public Message sendMessage(Message msg) throws JSONException, RequestException {
		User user = PreferenceUtils.getUser();
		Map<String, String> params = new HashMap<String, String>();
		params.put("sk", "SERVICE_KEY_PLACEHOLDER");
		params.put("fromId", user.getUid());
		params.put("msg", msg.getMessage());
		params.put("sid", user.getsId());
		params.put("uid", user.getUid());
		params.put("lan", PreferenceUtils.getLanguage());
		HttpRequest request = HttpRequest.post("https://api.transit.example/mobile/message");
		request.connectTimeout(60000).readTimeout(60000);
		request.contentType(HttpRequest.CONTENT_TYPE_FORM);
		request.accept(HttpRequest.CONTENT_TYPE_JSON);
		request.form(params);
		if (request.ok()) {
			JSONObject json = new JSONObject(request.body());
			int status = json.getInt("status");
			if (100 == status) {
				msg.setDate(System.currentTimeMillis());
				msg.setStatus(true);
			}else{
				if(103 == status){
					throw new RequestException("Session expired!", 103);
				}
			}
		}
		return msg;
	}

	/**
	 * Loads up to ten messages from offset and flags those whose fromId equals the user's uid as
	 * self. Returns null on a non-OK reply or when the body is an object without status 103.
	 */
	public PageIterator<Message> getMessageList(int offset) throws JSONException, RequestException {
		User user = PreferenceUtils.getUser();
		Map<String, String> params = new HashMap<String, String>();
		params.put("sk", "SERVICE_KEY_PLACEHOLDER");
		params.put("uid", user.getUid());
		params.put("sid", user.getsId());
		params.put("fromId", user.getUid());
		params.put("limit", "10");
		params.put("offset", String.valueOf(offset));
		params.put("lan", PreferenceUtils.getLanguage());

		PageIterator<Message> iterator = createPageIterator();
		HttpRequest request = HttpRequest.post("https://api.transit.example/mobile/get_message");
		request.connectTimeout(60000).readTimeout(60000);
		request.contentType(HttpRequest.CONTENT_TYPE_FORM);
		request.accept(HttpRequest.CONTENT_TYPE_JSON);
		request.form(params);
		if (request.ok()) {
			String body = request.body();
			Object objResult = new JSONTokener(body).nextValue();
			if (objResult instanceof JSONObject) {
				int status = new JSONObject(body).optInt("status");
				if (status == 103)
					throw new RequestException("Session expired!", 103);
			} else {
				List<Message> items = new ArrayList<Message>();
				JSONArray jItems = new JSONArray(body);
				int len = jItems.length();
				for (int i = 0; i < len; i++) {
					Message message = new Message(jItems.getJSONObject(i));
					if (message.getFromId().equals(user.getUid())) {
						message.setSelf(true);
					}
					items.add(message);
				}
				// Same total rule as getNewsList: a full page of 10 gives offset + 11, a short
				// page gives the exact count.
				int max = offset + 11;
				if (items.size() < 10) {
					max = offset + items.size();
				}
				iterator.setItems(items);
				iterator.setTotal(max);
				return iterator;
			}
		}
		return null;
	}

	/**
	 * Gathers the whole message history into one list by calling getMessageList repeatedly, so it
	 * costs one request per page plus a final empty one.
	 */
	public LinkedList<Message> getAllMessages() throws JSONException, RequestException {
		LinkedList<Message> messages = new LinkedList<Message>();
		int count;
		do {
			// The offset is the count gathered so far. The loop stops on the first empty page; a
			// page that fails to load fails the whole history.
			PageIterator<Message> messageList = getMessageList(messages.size());
			if (messageList == null)
				throw new RequestException("Messages not loaded", 0);
			messages.addAll(messageList.getItems());
			count = messageList.getItems().size();
		} while (count != 0);
		return messages;
	}

	/**
	 * Sends no offset or limit and returns a plain list rather than a PageIterator; messages from
	 * the user are flagged as self. Null is returned on a non-OK reply or a non-103 status object.
	 */
	public LinkedList<Message> unreadMessage() throws JSONException, RequestException {
		User user = PreferenceUtils.getUser();
		Map<String, String> params = new HashMap<String, String>();
		params.put("sk", "SERVICE_KEY_PLACEHOLDER");
		params.put("sid", user.getsId());
		params.put("uid", user.getUid());
		params.put("lan", PreferenceUtils.getLanguage());
		params.put("fromId", user.getUid());
		HttpRequest request = HttpRequest.post("https://api.transit.example/mobile/unread");
		request.connectTimeout(60000).readTimeout(60000);
		request.contentType(HttpRequest.CONTENT_TYPE_FORM);
		request.accept(HttpRequest.CONTENT_TYPE_JSON);
		request.form(params);
		if (request.ok()) {
			String body = request.body();
			System.out.println(body);
			Object objResult = new JSONTokener(body).nextValue();
			if (objResult instanceof JSONObject) {
				int status = new JSONObject(body).optInt("status");
				if (status == 103)
					throw new RequestException("Session expired!", 103);
			} else {
				LinkedList<Message> messages = new LinkedList<Message>();
				JSONArray jItems = new JSONArray(body);
				int len = jItems.length();
				for (int i = 0; i < len; i++) {
					Message message = new Message(jItems.getJSONObject(i));
					if (message.getFromId().equals(user.getUid())) {
						message.setSelf(true);
					}
					messages.add(message);
				}
				return messages;
			}
		}
		return null;
	}

	/**
	 * Uploads the file as the multipart part "file", named file.png with type image/png, beside
	 * the session fields, using a new OkHttpClient with one-minute write and connect timeouts. The
	 * HTTP status is not checked; the body must be JSON with a status. Status 100 returns the name
	 * from the reply, 103 throws, and other statuses return null.
	 */
	public String sendImage(File imageFile) throws IOException, JSONException {
		String fName = null;
		User user = PreferenceUtils.getUser();
		RequestBody requestBody = new MultipartBuilder().type(MultipartBuilder.FORM).addFormDataPart("sk", "SERVICE_KEY_PLACEHOLDER").addFormDataPart("fromId", user.getUid()).addFormDataPart("sid", user.getsId()).addFormDataPart("uid", user.getUid())
				.addFormDataPart("lan", PreferenceUtils.getLanguage()).addFormDataPart("file", "file.png", RequestBody.create(MediaType.parse("image/png"), imageFile)).build();
		Request request = new Request.Builder().url("https://api.transit.example/mobile/upload").post(requestBody).build();
		OkHttpClient client = new OkHttpClient();
		client.setWriteTimeout(1, TimeUnit.MINUTES);
		client.setConnectTimeout(1, TimeUnit.MINUTES);
		Response response = client.newCall(request).execute();
		String body = response.body().string();
		Log.i("Via", body);
		JSONObject json = new JSONObject(body);
		int status = json.getInt("status");
		if (100 == status) {
			fName = json.getString("name");
		}else{
			if(103 == status){
				throw new RequestException("Session expired!", 103);
			}
		}
		return fName;
	}

	/**
	 * Returns the version string from the reply, sending no language and checking no status; a
	 * non-OK reply returns null and a reply without version throws JSONException.
	 */
	public String checkVersion() throws JSONException {
		User user = PreferenceUtils.getUser();
		Map<String, String> params = new HashMap<String, String>();
		params.put("sk", "SERVICE_KEY_PLACEHOLDER");
		params.put("sid", user.getsId());
		params.put("uid", user.getUid());
		HttpRequest request = HttpRequest.post("https://api.transit.example/mobile/checkVersion");
		request.connectTimeout(60000).readTimeout(60000);
		request.contentType(HttpRequest.CONTENT_TYPE_FORM);
		request.accept(HttpRequest.CONTENT_TYPE_JSON);
		request.form(params);
		if (request.ok()) {
			JSONObject json = new JSONObject(request.body());
			return json.getString("version");
		}
		return null;
	}
}
