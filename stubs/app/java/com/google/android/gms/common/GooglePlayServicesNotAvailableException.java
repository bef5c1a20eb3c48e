package com.google.android.gms.common;

/** Stand-in for Google Play services' exception of that name (see AdvertisingIdClient). */
public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(String message) {
        super(message);
    }
}
