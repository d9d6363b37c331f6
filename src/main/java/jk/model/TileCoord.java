package jk.model;

/** A tile's column, row and zoom level (TileKey's coordinates). */
public class TileCoord
{
	public long x, y, z;
}
