package com.tallevik;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The phone's geocoding service (the address a test puts in, for any place) and where the phone stands. */
@Implements(Geocoder.class)
public class Places {
    public static List<Address> addresses = Collections.emptyList();
    static final Map<String, List<Address>> places = new HashMap<>();
    /** Till the next know, the geocoding service is out of reach (no network): each lookup throws this. */
    public static IOException unreachable;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int max) throws IOException {
        if (unreachable != null) throw unreachable;
        return places.getOrDefault(String.format(Locale.ROOT, "%.3f,%.3f", latitude, longitude), addresses);
    }

    /** The geocoder knows this city and street (one address line, as a geocoder gives it) for every place. */
    public static void know(String city, String street) {
        addresses = address(city, street);
        places.clear();
        unreachable = null;
    }

    /** Till the next know, the geocoder knows another city and street at this one place. */
    public static void knowAt(double latitude, double longitude, String city, String street) {
        places.put(String.format(Locale.ROOT, "%.3f,%.3f", latitude, longitude), address(city, street));
    }

    static List<Address> address(String city, String street) {
        Address address = new Address(Locale.ROOT);
        address.setLocality(city);
        address.setAddressLine(0, street);
        return Collections.singletonList(address);
    }

    /** The phone's GPS gives this fix, at a place the geocoder knows. */
    public static void standAt(Context context, double latitude, double longitude, String city, String street) {
        LocationManager manager = context.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(8);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
        know(city, street);
    }
}
