/*
 * Cluster of track points whose bounding-box center decides membership and whose point properties
 * can be joined into labels. getPropsNum turns numeric property values, taken in list order, into
 * compact ranges.
 */
package com.talrabex.video.gis;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.TextStringBuilder;

public class TrkPtCluster {

	public ArrayList<ITrkPnt> listPnt = new ArrayList<>();
	public TrkBBox bBox = new TrkBBox();

	/**
	 * Distance is Euclidean, in raw lon/lat units, to the box center, and that center moves as
	 * points are added.
	 */
	public boolean shouldCluster(ITrkPnt pnt, double distance) {
		return bBox.getCenterPoint2D().distance(pnt.getLon(), pnt.getLat()) < distance;
	}

	/**
	 * Add feature to the cluster
	 */
	public void addToCluster(ITrkPnt pntFeature) {
		listPnt.add(pntFeature);
		bBox.add(pntFeature);
	}

	public int size() {
		return listPnt.size();
	}

	public String getProps(String name) {
		TextStringBuilder txt = new TextStringBuilder();
		for (ITrkPnt pnt : listPnt) {
			String label = pnt.getProp(name);
			if (label != null)
				txt.appendSeparator(", ").append(label);
		}
		return txt.build();
	}

	/**
	 * Each value must parse as an integer, or parseInt throws. Consecutive runs collapse into
	 * ranges, so 3,4,5,8,10,11 gives 3-5, 8 and 10-11, and a maxChar below 3 becomes 6.
	 */
	public String getPropsNum(String name, int maxChar) {
		if (maxChar < 3)
			maxChar = 6;
		List<String> listText = new ArrayList<>();
		// MIN_VALUE marks that no run has started yet.
		int last = Integer.MIN_VALUE;
		int lastStart = last;
		for (ITrkPnt pnt : listPnt) {
			int label = Integer.parseInt(pnt.getProp(name));
			if (last + 1 == label) {
				last = label;
			} else {
				if (last != Integer.MIN_VALUE) {
					if (lastStart == last)
						listText.add(Integer.toString(last));
					else
						listText.add(lastStart + "-" + last);
				}

				lastStart = label;
				last = label;
			}
		}
		// Flushes the final run, which the loop leaves open.
		if (last != Integer.MIN_VALUE) {
			if (lastStart == last)
				listText.add(Integer.toString(last));
			else
				listText.add(lastStart + "-" + last);
		}
		// With more than two parts, the first and last always appear, and the middle parts stop
		// with ",..." once the text would pass maxChar. With maxChar 6, the example above gives
		// "3-5, 8, 10-11"; with maxChar 3, it gives "3-5,..., 10-11".
		if (listText.size() > 2) {
			StringBuilder sb = new StringBuilder(listText.get(0));
			for (int i = 1; i < listText.size() - 1; i++) {
				String t = listText.get(i);
				if (sb.length() + t.length() > maxChar) {
					sb.append(",...");
					break;
				}
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(t);
			}
			sb.append(", ").append(listText.get(listText.size() - 1));
			return sb.toString();
		}

		return StringUtils.join(listText, ", ");
	}

}
