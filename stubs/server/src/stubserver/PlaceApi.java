/*
 * Part of the stand-in for the app's backend (stubs/server): place categories, the regions that
 * have places of a category, the places of a region, and the places near a point (haversine
 * distance from the point, nearest first).
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PlaceApi {
    /** How far from the given point a place still counts as nearby. */
    static final double NEARBY_KM = 25;
    private static final double EARTH_RADIUS_KM = 6371;

    static void register(StubServer server) {
        server.route("GET", "/api/place-categories", true, ex -> server.list("placeCategories"));
        server.route("GET", "/api/regions", true, ex -> {
            List<Map<String, Object>> regions = new ArrayList<>();
            for (Map<String, Object> region : server.list("regions")) {
                for (Map<String, Object> place : places(server, ex.text("placeCategoryId"))) {
                    if (same(place.get("regionId"), region.get("id"))) {
                        regions.add(region);
                        break;
                    }
                }
            }
            return regions;
        });
        server.route("GET", "/api/places", true, ex -> {
            List<Map<String, Object>> places = new ArrayList<>();
            for (Map<String, Object> place : places(server, ex.text("placeCategoryId"))) {
                if (same(place.get("regionId"), ex.text("regionId"))) places.add(place);
            }
            return places;
        });
        server.route("GET", "/api/places/nearby", true, ex -> {
            double latitude = number(ex.text("latitude"), "latitude");
            double longitude = number(ex.text("longitude"), "longitude");
            List<Map<String, Object>> nearby = new ArrayList<>();
            for (Map<String, Object> place : places(server, ex.text("placeCategoryId"))) {
                double km = distanceKm(latitude, longitude,
                        ((Number) place.get("latitude")).doubleValue(), ((Number) place.get("longitude")).doubleValue());
                if (km > NEARBY_KM) continue;
                Map<String, Object> answer = new LinkedHashMap<>(place);
                answer.put("distanceInKm", Math.round(km * 100) / 100.0);
                nearby.add(answer);
            }
            nearby.sort((a, b) -> Double.compare((Double) a.get("distanceInKm"), (Double) b.get("distanceInKm")));
            return nearby;
        });
    }

    /** The places of a category; every place when the category is absent or 0 (the categories screen's map). */
    private static List<Map<String, Object>> places(StubServer server, String placeCategoryId) {
        if (placeCategoryId.isEmpty() || placeCategoryId.equals("0")) return server.list("places");
        return server.findAll("places", "placeCategoryId", placeCategoryId);
    }

    private static boolean same(Object a, Object b) {
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private static double number(String text, String name) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new StubServer.ApiError(400, "Parameter " + name + " tidak valid");
        }
    }

    /** Great-circle distance by the haversine formula. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(h));
    }
}
