/*
 * Keeps one shared set of filters for the measurement list and for the charts, as two maps from
 * filter key to an id, where -1 means no filter. getInstance makes the single instance lazily. The
 * constructor and the reset methods fill the measurement map with all five keys and the graphics
 * map with four, leaving out the user key. The two isActive checks report whether any of those
 * keys holds a value other than -1.
 */
package de.nordezo.lovibond.constants;

import java.util.HashMap;

public class FilterSingleton {
	private static FilterSingleton instance;

	HashMap<String, Long> filterMeasurements = new HashMap<>();
	HashMap<String, Long> filterGraphics = new HashMap<>();

	private FilterSingleton() {
		filterMeasurements.put(Constants.FILTER_CITY, -1l);
		filterMeasurements.put(Constants.FILTER_CUSTOMER, -1l);
		filterMeasurements.put(Constants.FILTER_LOCATION, -1l);
		filterMeasurements.put(Constants.FILTER_METHOD, -1l);
		filterMeasurements.put(Constants.FILTER_USER, -1l);

		filterGraphics.put(Constants.FILTER_CITY, -1l);
		filterGraphics.put(Constants.FILTER_CUSTOMER, -1l);
		filterGraphics.put(Constants.FILTER_LOCATION, -1l);
		filterGraphics.put(Constants.FILTER_METHOD, -1l);
	}

	/**
	 * Creates the instance on the first call, and later calls return the same object, so filter
	 * values set anywhere are seen everywhere.
	 */
	public static FilterSingleton getInstance() {
		if (instance == null)
			instance = new FilterSingleton();

		return instance;
	}

	public void setGraphFilterValue(String key, long value) {
		filterGraphics.put(key, value);
	}

	public void setMeasurementFilterValue(String key, long value) {
		filterMeasurements.put(key, value);
	}

	/**
	 * Returns the live map, not a copy, so a caller's changes alter the shared filter.
	 */
	public HashMap<String, Long> getFilterMeasurements() {
		return filterMeasurements;
	}

	/**
	 * Replaces the map wholesale. isMeasurementFilterActive then reads its five keys; a missing
	 * key makes get return null, and unboxing that null throws a NullPointerException.
	 */
	public void setFilterMeasurements(HashMap<String, Long> filterMeasurements) {
		this.filterMeasurements = filterMeasurements;
	}

	public HashMap<String, Long> getFilterGraphics() {
		return filterGraphics;
	}

	public void setFilterGraphics(HashMap<String, Long> filterGraphics) {
		this.filterGraphics = filterGraphics;
	}

	public void resetGraphicFilter() {
		filterGraphics.put(Constants.FILTER_CITY, -1l);
		filterGraphics.put(Constants.FILTER_CUSTOMER, -1l);
		filterGraphics.put(Constants.FILTER_LOCATION, -1l);
		filterGraphics.put(Constants.FILTER_METHOD, -1l);
	}

	public void resetMeasurementFilter() {
		filterMeasurements.put(Constants.FILTER_CITY, -1l);
		filterMeasurements.put(Constants.FILTER_CUSTOMER, -1l);
		filterMeasurements.put(Constants.FILTER_LOCATION, -1l);
		filterMeasurements.put(Constants.FILTER_METHOD, -1l);
		filterMeasurements.put(Constants.FILTER_USER, -1l);
	}

	public boolean isMeasurementFilterActive() {
		// Each Long is unboxed for the comparison with the long -1, so values are compared, not
		// references. For example, a customer id of 7 makes this true.
		if (filterMeasurements.get(Constants.FILTER_CITY) != -1l || filterMeasurements.get(Constants.FILTER_CUSTOMER) != -1l || filterMeasurements.get(Constants.FILTER_LOCATION) != -1l || filterMeasurements.get(Constants.FILTER_METHOD) != -1l || filterMeasurements.get(Constants.FILTER_USER) != -1l) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isGraphicsFilterActive() {
		// The user key is not checked, so a user value set through setGraphFilterValue never makes
		// this true.
		if (filterGraphics.get(Constants.FILTER_CITY) != -1l || filterGraphics.get(Constants.FILTER_CUSTOMER) != -1l || filterGraphics.get(Constants.FILTER_LOCATION) != -1l || filterGraphics.get(Constants.FILTER_METHOD) != -1l) {
			return true;
		} else {
			return false;
		}
	}

}
