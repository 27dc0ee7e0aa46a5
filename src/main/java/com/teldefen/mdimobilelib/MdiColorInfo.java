package com.teldefen.mdimobilelib;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.androidquery.util.XmlDom;

public class MdiColorInfo {

	public boolean isGradient;		//when true, use gradientStart and gradientStop colors
	public int gradientStart;
	public int gradientStop;
	
	public int solidColor;	//if not gradient, use this solid color
	
	public boolean isVertical;		//if this is a gradient, then this specifies orientation (vertical == top to bottom)
	
	public MdiColorInfo(){
		isGradient = false;
		solidColor = Color.TRANSPARENT;
		gradientStart = Color.TRANSPARENT;
		gradientStop = Color.TRANSPARENT;
		isVertical = false;
	}
	
	/**
	 * Returns null only for null input. A linearGradient child wins over plain text; a missing
	 * direction defaults to vertical, and a missing start or stop color stays transparent.
	 */
	public static MdiColorInfo createFromXml(XmlDom xml)
	{
		if (xml == null)
			return null;		//bad xml, return null
		
		
		MdiColorInfo ci = new MdiColorInfo();
		if(xml.child("linearGradient") != null)
		{
			//we found a linear gradient, populate the data
			XmlDom grad = xml.child("linearGradient");
			ci.isGradient = true;
			String direction = "vertical";
			if (grad.child("direction") != null)
				direction = grad.child("direction").text();
			
			if(direction.equalsIgnoreCase("vertical"))
				ci.isVertical = true;
			else
				ci.isVertical = false;
			if (grad.child("startColor") != null)
				ci.gradientStart = Color.parseColor(grad.child("startColor").text());
			if (grad.child("stopColor") != null)
				ci.gradientStop = Color.parseColor(grad.child("stopColor").text());
		}
		else
		{
			String colorVal = xml.text();
			//must be a plain color string, e.g. #ffffff
			ci.isGradient = false;
			// Color.parseColor throws IllegalArgumentException on an unparseable or empty string,
			// so bad color text fails the whole parse.
			ci.solidColor = Color.parseColor(colorVal);
		}
		
		return ci;
	}
	/**
	 * Null when the xml is null, otherwise a ColorDrawable or a gradient drawable.
	 */
	public static Drawable drawableFromXml(XmlDom xml)
	{
		MdiColorInfo ci = createFromXml(xml);
		if (ci == null)
			return null;
		return ci.getDrawable();
	}
	
	public Drawable getDrawable(){	
		if(isGradient)
		{
			//1 = vertical, 0 = horizontal
			return MdiUtils.createDrawableGradient(gradientStart, gradientStop, this.isVertical ? 1 : 0);
		}
		else
		{
			return new ColorDrawable(solidColor);
		}
	}
	
	/**
	 * Field-by-field copy; all fields are primitives, so the copy shares nothing with the
	 * original.
	 */
	public MdiColorInfo duplicate(){
		MdiColorInfo ci = new MdiColorInfo();
		ci.isGradient = this.isGradient;
		ci.gradientStart = this.gradientStart;
		ci.gradientStop = this.gradientStop;
		ci.solidColor = this.solidColor;
		ci.isVertical = this.isVertical;
		return ci;
	}
}
