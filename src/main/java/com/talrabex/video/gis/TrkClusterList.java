/*
 * Groups points greedily: each point joins the first cluster whose center lies closer than the
 * given distance, or else starts a new cluster.
 */
package com.talrabex.video.gis;

import java.util.ArrayList;

public class TrkClusterList {

	public ArrayList<TrkPtCluster> listCluster = new ArrayList<TrkPtCluster>();

	public void addToClusterList(ITrkPnt pntFeature, double distance) {
		boolean found = false;
		// The earliest matching cluster wins, even when a later one is nearer.
		for (TrkPtCluster cluster : listCluster) {
			if (cluster.shouldCluster(pntFeature, distance)) {
				cluster.addToCluster(pntFeature);
				found = true;
				break;
			}
		}
		if (!found) {
			TrkPtCluster cluster = new TrkPtCluster();
			cluster.addToCluster(pntFeature);
			listCluster.add(cluster);
		}
	}
}
