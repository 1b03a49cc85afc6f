/*
 * Track made of segments of points. addPt appends to the current segment and opens a new one when
 * none is current, while newSegment and addNewSegPt force the next point into a fresh segment. A
 * path-wide bounding box is kept alongside the segments.
 */
package com.talrabex.video.gis;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TrkPath implements Serializable {

	public ArrayList<TrkSeg> pathList = new ArrayList<>();
	TrkSeg curSeg = null;
	Rectangle2D.Double rectTrack = null;
	TrkBBox bbox = new TrkBBox();

	public void addPt(ITrkPnt trkPt) {
		if (curSeg == null) {
			curSeg = new TrkSeg();
			pathList.add(curSeg);
		}
		curSeg.add(trkPt);
		bbox.add(trkPt);
		if (rectTrack != null) {
			// rectTrack stores latitude as x and longitude as y, the reverse of bbox.
			rectTrack.add(trkPt.getLat(), trkPt.getLon());
		} else {
			rectTrack = new Rectangle2D.Double(trkPt.getLat(), trkPt.getLon(), 0, 0);
		}
	}

	public void addSeg(TrkSeg seg) {
		curSeg = seg;
		pathList.add(curSeg);
		bbox.add(curSeg.bbox);
	}

	public void addNewSegPt(TrkPt pt) {
		curSeg = null;
		addPt(pt);
	}

	public void newSegment() {
		curSeg = null;
	}

	public TrkBBox getBBox() {
		return bbox;
	}

	public int getCountPoints() {
		int res = 0;
		for (TrkSeg trkSeg : pathList) {
			res += trkSeg.getCountPoints();
		}
		return res;
	}

	public ITrkPnt getFirstPoint() {
		for (TrkSeg trkSeg : pathList) {
			// Returns the first point of the first segment; if that segment is empty, get(0)
			// throws, and optimize removes such segments.
			return trkSeg.pnts.get(0);
		}
		return null;
	}

	public void optimize() {
		// Removes empty segments, such as one passed to addSeg before it had any points.
		pathList.removeIf(next -> next.getCountPoints() == 0);
	}

	public List<ITrkPnt> getAllPoints() {
		ArrayList<ITrkPnt> list = new ArrayList<>();
		for (TrkSeg trkSeg : pathList) {
			list.addAll(trkSeg.pnts);
		}
		return list;
	}
}
