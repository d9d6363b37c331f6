/*
 * Converts between quadtree tile names and tile coordinates x, y and level z, and between
 * positions in a square space 2π wide and tile indices. In a name, the first character only adds
 * to the length. Each later character sets one quadrant bit, and the last character is the least
 * significant.
 */
package jk.model;

public class TileKey extends TileCoord
{
	public static final double Lx = 2 * Math.PI;	// long length
	public static final double Ly = 2 * Math.PI;	// lat length
					
	/**
	 * Evaluates to 32, half the bit width of a long.
	 */
	public static int MAX_LEVEL = (Long.BYTES * 8) / 2;
		
	static public long level(String tile_name) { return tile_name.length() - 1; }
	
	static public double TileSizeX(long z) { return Lx / TileKey.size(z); }
	static public double TileSizeY(long z) { return Ly / TileKey.size(z); }
	
	static public long size(String tile_name) 
	{
		return 1L << level(tile_name);
	}
	
	static public long size(long z) { return (1L << z); }
	
	public TileKey(String tile_name) { set_xyz(tile_name); }
	public TileKey(long x, long y, long z)
	{
		this.x = x; this.y = y; this.z = z;
	}
	
	/**
	 * Decodes the same way as set_xyz, but into a new TileCoord. For "tsq", z=2; 'q' adds nothing
	 * at step 1 and 's' adds 2 to both x and y, giving (2,2,2). Any unknown character yields
	 * (0,0,0).
	 */
	static public TileCoord xyz(String tile_name) 
	{
		TileCoord xyz = new TileCoord();
		xyz.z = level(tile_name);
		xyz.x = 0; xyz.y = 0;
		long step = 1;
		char c;
loop:
		for (int i = tile_name.length() - 1; i > 0; i--, step <<= 1)
		{
			c = tile_name.charAt(i);
			switch(c)
			{
			case 'q' : break;
			case 'r' : xyz.x += step; break;	
			case 's' : xyz.x += step; xyz.y += step; break;	
			case 't' : xyz.y += step; break;
			default : xyz.x = xyz.y = xyz.z = 0;  // error
				break loop;			
			}
		}
		return xyz;
	}
	
	/**
	 * After a fixed 't', emits one letter per level from the top bit down, so name(2,2,2) gives
	 * "tsq". Coordinates outside 0..2^z-1 give an empty string.
	 */
	static public String name(long x, long y, long z)
	{
		long N = size(z);
				
		String tile_name;
		if ( x < 0 || y < 0 || x >= N || y >= N )
			tile_name = new String();
		else
		{
			tile_name = "t";
			long dn = N >> 1;
			for (long i = 0; i < z; i++, dn >>= 1)
			{
				if (x >= dn)
				{
					x -= dn;
					tile_name += ( (y >= dn) ? "s" : "r");
				}
				else
				{
					tile_name += ( (y >= dn) ? "t" : "q");
				}
				if (y >= dn)
					y -= dn;	
			}								
		}
		return tile_name;
	}
		
	public final long level() { return z; }
	public final long size() 
	{
		return 1L << level();
	}	
	public final boolean IsInBound()
	{
		long N = size();
		return x >= 0 && x < N && y >= 0 && y < N;
	}
	
	public void set_xyz(String tile_name)
	{
		z = level(tile_name);
		x = 0; y = 0;
		long step = 1;
		char c;
loop:
		for (int i = tile_name.length() - 1; i > 0; i--, step <<= 1)
		{
			c = tile_name.charAt(i);
			switch(c)
			{
			case 'q' : break;
			case 'r' : x += step; break;	
			case 's' : x += step; y += step; break;	
			case 't' : y += step; break;
			default : z = x = y = 0; // error
				break loop;
			}
		}
	}
		
	/**
	 * Level 0 rounds to the nearest index. At other levels, position 0 maps to index 2^(z-1), so
	 * at z=1 x=-π gives 0 and x=0 gives 1.
	 */
	static public long nx(double x, long z)
	{
		double nx = (x * TileKey.size(z)) / Lx;
		return (z == 0) ? (long)Math.floor(nx + 0.5) : TileKey.size(z-1) + (long)Math.floor(nx);
	}

	/**
	 * Rows count downward: at z=1, y=π gives 0 and y=-π gives 1.
	 */
	static public long ny(double y, long z)
	{
		double ny = (y * TileKey.size(z)) / Ly;
		return  (z == 0) ? -(long)Math.ceil(ny - 0.5) : TileKey.size(z-1) - (long)Math.ceil(ny);
	}
	
	/**
	 * Inverse of nx that returns the tile's left edge; n2x(0,1) is -π.
	 */
	static public double n2x(long nx, long z)
	{
		return (z == 0) ? (nx - 0.5) * TileSizeX(z) : (nx - TileKey.size(z-1)) * TileSizeX(z);
	}

	/**
	 * Returns the tile's top edge; n2y(0,1) is π.
	 */
	static public double n2y(long ny, long z)
	{
		return (z == 0) ? (0.5 - ny) * TileSizeY(z) : (TileKey.size(z-1) - ny) * TileSizeY(z);
	}
	
	static public double lon2x(double lon) { return lon; }
	static public double x2lon(double x) { return x; }
	
	
	
}
