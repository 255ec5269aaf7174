/*
 * Stand-in for Google Play services' exception (an ad service, not rebuilt).
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
