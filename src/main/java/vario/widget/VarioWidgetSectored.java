/*
 * Draws a vertical variometer bar with a horizontal baseline across the middle of the widget.
 * Stacked colored sectors grow up for positive values and down for negative ones, one sector per
 * whole unit of the value. draw lays out up to m_sector_count sectors outward from the baseline
 * and passes each one to draw_sector. draw_sector splits a sector into m_sector_per_1ms
 * subsectors, fills as many as the value reaches, and outlines each one in black. All sizing
 * fields are static, so setExtProperty on one instance changes every instance.
 */
package vario.widget;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import jk.widget.Value;
import jk.widget.Widget;

public class  VarioWidgetSectored extends Widget implements WidgetExtSettings{

	/**
	 * Number of subsectors per sector. draw_sector divides each sector's height by this and scales
	 * the value's remainder by it, so with 5 each subsector stands for 0.2 of a unit.
	 */
	static int m_sector_per_1ms = 5;//количество subsector в 1м/с 

	//размеры шкалы
	static int	m_vario_value_height=4;//высота шкалы (количество разноцветных секторов в одну сторону)
	/**
	 * Upper bound on how many sectors draw lays out on each side. m_vario_value_height only sets
	 * their height, so with both at 4 the sectors exactly fill the half-height.
	 */
	static float	m_sector_count = 4.0f;//count of still has a color 
	//spaces betwean some item of widget
	static float m_subsector_boreder_k = 0.0f;//размер между субсекторами (относительно размера субсектора по высоте)
	/**
	 * With 0.1, draw trims 5% of a sector's height at each end, which leaves a 10% gap between
	 * neighbouring sectors.
	 */
	static float m_sector_boreder_k =   0.1f;//размер между секторами (относительно размера сектора по высоте)
	static float m_border_h_k = 0;//высота обрамвинки области в которой рисуется вариометр относительно ширины виджета

	/**
	 * Clamps the value to [-8, 8] and picks one opaque ARGB color per whole-number step of its
	 * floor. For example, 2.7 selects case 2, -0.3 floors to -1, and anything at or above 8 gives
	 * Color.RED. The clamp makes every floor land on a case.
	 */
	public static int getVarioColor(double value)
	{
        int c=Color.RED;
        if(value >8.0f)
            value=8.0f;

        if(value < -8.0f)
            value= -8.0f;

        switch((int)(Math.floor(value)))
        {
            case 0: c = 0xFF000000+0x00*0x10000+0xFF*0x100+0x00;//green
                break;
            case 1: c = 0xFF000000+0x22*0x10000+0xDD*0x100+0x00;
                break;
            case 2: c = 0xFF000000+0x44*0x10000+0xBB*0x100+0x00;
                break;
            case 3: c = 0xFF000000+0x66*0x10000+0x99*0x100+0x00;
                break;
            case 4: c = 0xFF000000+0x88*0x10000+0x77*0x100+0x00;
                break;
            case 5: c = 0xFF000000+0xAA*0x10000+0x55*0x100+0x00;
                break;
            case 6: c = 0xFF000000+0xCC*0x10000+0x33*0x100+0x00;
                break;
            case 7: c = 0xFF000000+0xee*0x10000+0x11*0x100+0x00;
                break;
            case 8: c = Color.RED;
                break;
            case -1: c = 0xFF000000+0x80*0x10000+0x80*0x100+0xFF;
                break;
            case -2: c = 0xFF000000+0x40*0x10000+0x40*0x100+0xFF;
                break;
            case -3: c = 0xFF000000+0x20*0x10000+0x20*0x100+0xFF;
                break;
            case -4: c = 0xFF000000+0x00*0x10000+0x00*0x100+0xFF;//blue
                break;
            case -5: c = 0xFF000000+0x00*0x10000+0x00*0x100+0xC0;
                break;
            case -6: c = 0xFF000000+0x00*0x10000+0x00*0x100+0x80;
                break;
            case -7: c = 0xFF000000+0x00*0x10000+0x00*0x100+0x60;
                break;
            case -8: c = 0xFF000000+0x00*0x10000+0x00*0x100+0x40;
                break;
        }

		return c;
	}
	

	
	/**
	 * Fills one sector from its baseline-side edge outward. cnt_sub_cekt is the part of |val| past
	 * this sector's start, counted in subsectors. Subsector j is drawn while j+0.5 does not exceed
	 * it, which rounds to the nearest subsector, and never more than m_sector_per_1ms are drawn.
	 * Example: val 2.3 in sector 2 gives (2.3-2)*5 = 1.5, so j=0 and j=1 are drawn and j=2 is not.
	 */
	void draw_sector(Canvas canvas,int sector_number,double val,float sector_x1,float sector_y1,float sector_width,float sector_height)
	{//рисуем сектор
		float sub_sector_y2;
		float sub_sector_height;
		float cnt_sub_cekt;
		int color;
		
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		sub_sector_height = sector_height/(m_sector_per_1ms);
		
		
		// draw passes sector_y1 as the outer edge, so this is the edge nearest the baseline.
		// Subsectors stack away from it by subtracting j subsector heights.
		sub_sector_y2 = sector_y1+ sector_height;

		paint.setStyle(Paint.Style.FILL);
		color=getVarioColor(val);


		cnt_sub_cekt = (float)Math.abs(val)-sector_number;
		cnt_sub_cekt *= m_sector_per_1ms;					

		for(int j =0;j+0.5f<=cnt_sub_cekt && j< m_sector_per_1ms ;j++)
		{//рисуем subsectpr
			float l = sector_x1;
			float r = sector_x1+sector_width;
			float t = sub_sector_y2-sub_sector_height-j*sub_sector_height;
			float b = sub_sector_y2-j*sub_sector_height;
			
			t += sub_sector_height*m_subsector_boreder_k;
			b -= sub_sector_height*m_subsector_boreder_k;
			
			// For downward sectors the height passed in is negative, so t comes out below b.
			// Swapping them keeps the rectangle normalized for drawRect.
			if(t>b){float v=t;t=b;b=v;}

			// Only subsectors within m_vario_value_height*m_sector_per_1ms of the value's tip are
			// filled; the rest keep just the outline. With the defaults (20) and val 5.5, sector 0
			// has cnt 27.5, so it needs j+0.5 > 7.5, which no j below 5 meets. That sector is
			// therefore outlined only.
			if(j+0.5f > cnt_sub_cekt - m_sector_per_1ms*m_vario_value_height)
			{
				paint.setColor(color);
				paint.setStyle(Paint.Style.FILL);
				
				canvas.drawRect(l, t, r, b, paint);
			}
			paint.setColor(0xFF000000+0x00*0x10000+0x00*0x100+0x00);
			paint.setStyle(Paint.Style.STROKE);
			
			// The black outline is drawn for every subsector, filled or not.
			canvas.drawRect(l, t, r, b, paint);
		}

	}

	/**
	 * This field hides the base class's paint of the same name. draw_sector paints with it, while
	 * the baseline in draw uses super.paint.
	 */
	Paint paint = new Paint();
	
	public VarioWidgetSectored(String name,Value val,float left_pct,float top_pct,float width_pct,float height_pct)
	{		super(name,val,left_pct,top_pct,width_pct,height_pct); }

	
	@Override
	public void setTransparent(int transparent_value)
	{
		super.setTransparent(transparent_value);
		// Applies the transparency to this class's own paint too, because draw_sector paints with
		// this field rather than the base one.
		setTransparent(paint,transparent_value);
	}

	@Override
	public void draw(Canvas canvas, float left,float top,float width,float height) 
	{ 
		float sector_item_hight;
		float m_b;
		float sector_x;		
		float sector_y;		
		float sector_height;		

		// m_b is the baseline at mid-height. The half above it holds positive values and the half
		// below holds negative ones.
		m_b = top+height/2;
		sector_height = height/2 - 2*width*m_border_h_k;

		// Each sector spans 1/m_vario_value_height of the half-height. For example, a 100 px
		// half-height with max_value 4 gives 25 px per sector.
		sector_item_hight = sector_height/m_vario_value_height;
		
		canvas.drawLine(left, m_b, left + width ,m_b,super.paint);

		float vario_val_sign;
		double val = getValue();
		
		// The sign flips every vertical offset below, so negative values build sectors downward
		// from the baseline. Zero counts as positive.
		if(val<0)vario_val_sign = -1; else vario_val_sign = 1;
		
		
		// Draws sector i while i <= |val|, so val 2.3 draws sectors 0, 1 and 2, and never more
		// than m_sector_count sectors. At an exact integer such as 2.0, sector 2 is entered but
		// draw_sector fills nothing in it.
		for(int i =0;i<=Math.abs(val)&& i<m_sector_count;i++)
		{//рисуем сектор с цветом 
			sector_x	= left;
			// sector_y is the sector's baseline-side edge and sector_y1 its outer edge. After each
			// is trimmed by half the border, sector_y - sector_y1 is 0.9 of a sector, and it is
			// negative when drawing downward.
			sector_y	= m_b - vario_val_sign*(i*sector_item_hight+width*m_border_h_k);
			
			float sector_y1 = sector_y-vario_val_sign*sector_item_hight;
			float sector_x1 = sector_x+width;
			
			paint.setColor(getVarioColor(i));
			paint.setStyle(Paint.Style.STROKE);
			
			
			sector_y1 += vario_val_sign*(sector_item_hight * m_sector_boreder_k/2);
			sector_y -= vario_val_sign*(sector_item_hight * m_sector_boreder_k/2);
			
			draw_sector(canvas,i,val,sector_x,sector_y1,sector_x1-sector_x,sector_y-sector_y1);
		}
	}

	@Override
	protected void invalidate()
	{
		
	}
	
	/*===============================================================================
		ExtSettings
	===============================================================================*/
	static String[][] ext_settings = {{"max_value","integer","Max Value"},};
	@Override
	public String getExtProperty(String parameter_name)
	{
		// max_value maps to the static m_vario_value_height, the number of sectors that fit in
		// half the widget.
		if(parameter_name.equals("max_value"))
			return Integer.toString(m_vario_value_height);
		return null;
	}
	@Override
	public void setExtProperty(String parameter_name,String value)
	{
		if(parameter_name.equals("max_value"))
		{
			try{
				int max_value=Integer.parseInt(value);
				// Zero, negative and unparseable values are ignored, which keeps the divisor used
				// in draw positive.
				if(max_value>0)
					m_vario_value_height=max_value;
			} catch (NumberFormatException e) {e.printStackTrace();}
		}
	}
	@Override
	public String[][] getExtSettings()
	{
		return null;
	}
	
	/*===============================================================================
		SaveSettings
	===============================================================================*/
	@Override
	public void SaveSettings(SharedPreferences.Editor editor,String widget_name)
	{
		super.SaveSettings(editor,widget_name);
	}

	/*===============================================================================
		LoadSettings
	===============================================================================*/
	@Override
	public void LoadSettings(SharedPreferences settings,String widget_name)
	{
		super.LoadSettings(settings,widget_name);
	}


}
