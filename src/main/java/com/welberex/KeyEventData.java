package com.welberex;

/**
 * Holder for one key event; the no-argument constructor sets every field to 0.
 */
public class KeyEventData {
	public int ActionCode;	// ACTION_UP ACTION_DOWN ACTION_MULTIPLE // KeyEvent
	public int KeyCode;			// KEYCODE_BACK ... // KeyEvent
	public int UniChar; 		// 'A' ... // KeyEvent.getUnicodeChar()
	
	public KeyEventData() {
		ActionCode = 0;
		KeyCode = 0;
		UniChar = 0;
	}
	public KeyEventData(int ac, int kc, int uc) {
		ActionCode = ac;
		KeyCode = kc;
		UniChar = uc;
	}
};
