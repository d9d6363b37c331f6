/*
 * IGC track point extended with an elevation field, zero by default.
 */
package jk.altair.map;

import app.coord.IgcReader.IgcPoint;

class TrackPoint extends IgcPoint {
	float elevation = 0;
}
