/*
 * Declares only a private log tag constant and no methods.
 */
package com.dorlevo.searchjobs.helper;

public class NotificationHelper {

	private static final String TAG = "NotificationHelper";
}
