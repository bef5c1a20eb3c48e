package com.google.android.gms.common;

/** Stand-in for Google Play services' exception of that name (see AdvertisingIdClient). */
public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
