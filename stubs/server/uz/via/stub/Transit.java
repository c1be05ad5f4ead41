// Stand-in for the app's server: the transit data (routes, stations, live buses, news) from stubs/data/transit.json.
package uz.via.stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A route runs out from its first stop to its end stop (d = stansenddistance, km) and back. Stops
 * of the way back are the other side of the street: same name, id + 1000, position shifted a bit.
 * The way back starts at the end stop's other side, d a hair past stansenddistance (same at two
 * decimals): the app's return leg keeps stops from that distance on and drops the first (the end
 * stop itself).
 */
class Transit {
    final JSONObject data;
    final List<Route> routes = new ArrayList<>();

    static class Stop {
        int id;
        long key;
        String name, latin;
        double lat, lng, d;
    }

    static class Route {
        int mid;
        String mrname;
        double end;
        Stop endStop;
        List<Stop> stops = new ArrayList<>();
        JSONArray buses;
    }

    Transit(Path file) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        JSONObject stops = data.getJSONObject("stops");
        JSONArray rs = data.getJSONArray("routes");
        for (int i = 0; i < rs.length(); i++) {
            JSONObject r = rs.getJSONObject(i);
            Route route = new Route();
            route.mid = r.getInt("mid");
            route.mrname = r.getString("mrname");
            route.buses = r.getJSONArray("buses");
            for (String leg : new String[] {"out", "back"}) {
                JSONArray list = r.getJSONArray(leg);
                for (int j = 0; j < list.length(); j++) {
                    int id = list.getJSONArray(j).getInt(0);
                    JSONArray s = stops.getJSONArray(String.valueOf(id));
                    Stop stop = new Stop();
                    double shift = leg.equals("back") ? 0.0003 : 0;
                    stop.id = leg.equals("back") ? id + 1000 : id;
                    stop.key = route.mid * 100L + route.stops.size();
                    stop.name = s.getString(0);
                    stop.latin = s.getString(1);
                    stop.lat = Math.round((s.getDouble(2) + shift) * 1e6) / 1e6;
                    stop.lng = Math.round((s.getDouble(3) + shift) * 1e6) / 1e6;
                    stop.d = list.getJSONArray(j).getDouble(1);
                    route.stops.add(stop);
                }
                if (leg.equals("out")) {
                    route.endStop = route.stops.get(route.stops.size() - 1);
                    route.end = route.endStop.d;
                }
            }
            routes.add(route);
        }
    }

    String version() {
        return data.optString("version");
    }

    String greeting() {
        return data.optString("greeting", null);
    }

    JSONArray routeInfo() throws Exception {
        JSONArray out = new JSONArray();
        for (Route r : routes) {
            Stop begin = r.stops.get(0);
            Stop end = r.endStop;
            out.put(new JSONObject().put("mid", r.mid).put("mrname", r.mrname)
                    .put("stansbeginid", begin.id).put("stansendid", end.id)
                    .put("stansbeginname", begin.name).put("stansendname", end.name)
                    .put("stansenddistance", r.end));
        }
        return out;
    }

    /** letter -> station name -> unique key -> {mid, d, id, lat, lng, pid} */
    JSONObject stations() throws Exception {
        JSONObject out = new JSONObject();
        for (Route r : routes) {
            for (Stop s : r.stops) {
                String letter = s.name.substring(0, 1).toUpperCase();
                JSONObject byName = out.optJSONObject(letter);
                if (byName == null) {
                    out.put(letter, byName = new JSONObject());
                }
                JSONObject entries = byName.optJSONObject(s.name);
                if (entries == null) {
                    byName.put(s.name, entries = new JSONObject());
                }
                entries.put(String.valueOf(s.key), new JSONObject().put("mid", r.mid).put("d", s.d)
                        .put("id", s.id).put("lat", s.lat).put("lng", s.lng).put("pid", 500000L + s.id));
            }
        }
        return out;
    }

    /**
     * Buses of route mid that have not yet passed stop id, nearest first, grouped by the leg they
     * are on ("1" out, "2" back): b, g, m/m_uz (stop they are at), d (m), t (s), s (km/h), onOff.
     */
    JSONObject via(int mid, int id) throws Exception {
        JSONObject out = new JSONObject();
        Route r = routes.stream().filter(x -> x.mid == mid).findFirst().orElse(null);
        Stop stop = r == null ? null : r.stops.stream().filter(s -> s.id == id).findFirst().orElse(null);
        if (stop == null) {
            return out;
        }
        List<JSONObject> coming = new ArrayList<>();
        for (int i = 0; i < r.buses.length(); i++) {
            JSONArray b = r.buses.getJSONArray(i);
            double p = b.getDouble(2);
            if (p > stop.d) {
                continue;
            }
            Stop at = r.stops.get(0);
            for (Stop s : r.stops) {
                if (s.d <= p) {
                    at = s;
                }
            }
            int metres = (int) Math.round((stop.d - p) * 1000);
            int speed = b.getInt(3);
            coming.add(new JSONObject().put("b", b.getString(0)).put("g", b.getString(1))
                    .put("m", at.name).put("m_uz", at.latin).put("d", metres)
                    .put("t", (int) Math.round(metres / ((speed > 0 ? speed : 20) / 3.6)))
                    .put("s", speed).put("onOff", b.getInt(4)).put("leg", p <= r.end ? "1" : "2"));
        }
        coming.sort(Comparator.comparingInt(o -> o.optInt("d")));
        for (JSONObject bus : coming) {
            String leg = (String) bus.remove("leg");
            if (!out.has(leg)) {
                out.put(leg, new JSONArray());
            }
            out.getJSONArray(leg).put(bus);
        }
        return out;
    }

    /** news items offset..offset+limit in the language lan (uz when missing) */
    JSONArray news(int offset, int limit, String lan) throws Exception {
        JSONArray all = data.getJSONArray("news");
        JSONArray out = new JSONArray();
        for (int i = Math.max(offset, 0); i < Math.min(all.length(), offset + limit); i++) {
            JSONObject n = all.getJSONObject(i);
            JSONArray t = n.optJSONArray(lan) != null ? n.getJSONArray(lan) : n.getJSONArray("uz");
            out.put(new JSONObject().put("id", all.length() - i).put("date", n.getString("date"))
                    .put("title", t.getString(0)).put("text", t.getString(1)));
        }
        return out;
    }
}
