package jk.tile.mno;

/**
 * Plain holder of tile position fields, all starting at zero.
 */
public class Item {

	public long x = 0;		// long, offset_from_left_down_corner
	public long y = 0;		// lat tile 
	public long z = 0;		// level
	public long size = 0;   // tiles linear
	public long shift = 0;  // tile * tile
	public long item_pos = 0;
}
