/*
 * Callback a module implements to receive a new city name.
 */
package com.ut.module.api;

public interface TrackerModule {

	public void onCityChanged(String city);

}
