/*
 * Holds one touch event's action code and coordinates, defaulting to code 2 at (-1000, -1000).
 */
package com.welberex;

public class TouchEventData {
	public int ActionCode = 2;
	public float X = -1000;
	public float Y = -1000;
	
	public TouchEventData() {
	}
	
	public TouchEventData(int code, float x, float y) {
		this.ActionCode = code;
		this.X = x;
		this.Y = y;
	}
}
