/* Stand-in for Windows here: the jna-platform WinDef types that User32.SendMessage takes and gives. */
package com.sun.jna.platform.win32;

import com.sun.jna.IntegerType;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

public interface WinDef {
	/**
	 * Unlike jna-platform, where HWND extends WinNT.HANDLE, this stub's HWND extends PointerType
	 * directly.
	 */
	public static class HWND extends PointerType {
		public HWND(Pointer p) {
			super(p);
		}
	}

	public static class WPARAM extends IntegerType {
		public WPARAM(long value) {
			super(Native.POINTER_SIZE, value, true);
		}
	}

	public static class LPARAM extends IntegerType {
		public LPARAM(long value) {
			super(Native.POINTER_SIZE, value);
		}
	}

	public static class LRESULT extends IntegerType {
		public LRESULT(long value) {
			super(Native.POINTER_SIZE, value);
		}
	}
}
