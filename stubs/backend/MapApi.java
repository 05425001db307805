// Stand-in for the map services: http://api.map.example/ (geocoder, poi, route).
package backend;

public class MapApi {

    /** The reply text, or null for 404. Not served yet. */
    static String handle(Request r) throws Exception {
        return null;
    }
}
