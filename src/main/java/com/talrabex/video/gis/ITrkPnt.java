/*
 * Track point with longitude, latitude and named string properties.
 */
package com.talrabex.video.gis;

public interface ITrkPnt {
	
	public double getLon();

	public double getLat();
	
    public String getProp(String name);
    
    public void setProp(String name, String value);

}
