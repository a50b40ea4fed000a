/*
 * Stand-in for Windows here: there are no windows to send to, so SendMessage records each call in SENT as
 * "window handle, message, wParam, lParam" and answers 0.
 */
package com.sun.jna.platform.win32;

import java.util.ArrayList;
import java.util.List;

import com.sun.jna.Pointer;

public interface User32 {
	List<String> SENT = new ArrayList<>();

	User32 INSTANCE = (hWnd, msg, wParam, lParam) -> {
		SENT.add(Pointer.nativeValue(hWnd.getPointer()) + ", " + msg + ", " + wParam + ", " + lParam);
		return new WinDef.LRESULT(0);
	};

	WinDef.LRESULT SendMessage(WinDef.HWND hWnd, int msg, WinDef.WPARAM wParam, WinDef.LPARAM lParam);
}
