/*
 * Axis-aligned bounding box that grows as track points or other boxes are added, with X as
 * longitude and Y as latitude; it returns its corners and center as points.
 */
package com.talrabex.video.gis;

import java.awt.geom.Point2D;
import java.io.Serializable;

public class TrkBBox implements Serializable {

	/**
	 * The box starts inverted so that the first add sets all four bounds; an empty box reports a
	 * center of 0,0 because the sums cancel.
	 */
	public double minX = Double.MAX_VALUE;
	public double maxX = -Double.MAX_VALUE;
	public double minY = Double.MAX_VALUE;
	public double maxY = -Double.MAX_VALUE;

	public void add(ITrkPnt trkPnt) {
		minX = Math.min(minX, trkPnt.getLon());
		maxX = Math.max(maxX, trkPnt.getLon());
		minY = Math.min(minY, trkPnt.getLat());
		maxY = Math.max(maxY, trkPnt.getLat());
	}

	public void add(TrkBBox bbox) {
		minX = Math.min(minX, bbox.minX);
		maxX = Math.max(maxX, bbox.maxX);

		minY = Math.min(minY, bbox.minY);
		maxY = Math.max(maxY, bbox.maxY);
	}

	public Point2D.Double getMinPoint2D() {
		return new Point2D.Double(minX, minY);
	}

	public Point2D.Double getMaxPoint2D() {
		return new Point2D.Double(maxX, maxY);
	}

	/**
	 * Upper-left assumes that Y grows upward: minimum X paired with maximum Y.
	 */
	public Point2D.Double getULPoint2D() {
		return new Point2D.Double(minX, maxY);
	}

	public Point2D.Double getLRPoint2D() {
		return new Point2D.Double(maxX, minY);
	}

	public Point2D.Double getCenterPoint2D() {
		return new Point2D.Double((minX+maxX)/2.0, (minY+maxY)/2.0);
	}
}
