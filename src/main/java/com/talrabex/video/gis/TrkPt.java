/*
 * Holds the lon, lat and time of one track point, fixed at construction, and a map of named string
 * properties that can be set afterwards.
 */
package com.talrabex.video.gis;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Точка трека с именованными свойствами.
 */
public class TrkPt implements ITrkPnt {
	private final double lon;
	private final double lat;
	private final Date datetime;
	/**
	 * The map keeps no order; setProp with an existing name replaces the value, and getProp on an
	 * unknown name returns null.
	 */
	private final Map<String, String> props = new HashMap<>();

	public TrkPt(double lon, double lat, Date datetime) {
		this.lon = lon;
		this.lat = lat;
		this.datetime = datetime;
	}

	@Override
	public double getLon() {
		return lon;
	}

	@Override
	public double getLat() {
		return lat;
	}

	public Date getDatetime() {
		return datetime;
	}

	@Override
	public String getProp(String name) {
		return props.get(name);
	}

	@Override
	public void setProp(String name, String value) {
		props.put(name, value);
	}
}
