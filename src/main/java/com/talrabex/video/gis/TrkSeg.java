/*
 * Ordered run of track points with a bounding box that is widened on each add.
 */
package com.talrabex.video.gis;

import java.io.Serializable;
import java.util.ArrayList;

public class TrkSeg implements Serializable {

	ArrayList<ITrkPnt> pnts = new ArrayList<>();
	TrkBBox bbox = new TrkBBox();

	public void add(ITrkPnt pt) {
		pnts.add(pt);
		bbox.add(pt);
	}

	public TrkBBox getBBox() {
		return bbox;
	}

	/**
	 * Returns the internal list itself, so adding through it leaves the box unchanged.
	 */
	public ArrayList<ITrkPnt> getPnts() {
		return pnts;
	}

	public int getCountPoints() {
		return pnts.size();
	}
}
