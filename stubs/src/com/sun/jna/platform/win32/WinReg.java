/* Stand-in for Windows here: the registry root keys of jna-platform's WinReg that the plug-in names. */
package com.sun.jna.platform.win32;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

public interface WinReg {
	public static class HKEY extends PointerType {
		public HKEY(int value) {
			super(new Pointer(value));
		}
	}

	HKEY HKEY_CLASSES_ROOT = new HKEY(0x80000000);
	HKEY HKEY_CURRENT_USER = new HKEY(0x80000001);
	HKEY HKEY_LOCAL_MACHINE = new HKEY(0x80000002);
	HKEY HKEY_USERS = new HKEY(0x80000003);
	HKEY HKEY_CURRENT_CONFIG = new HKEY(0x80000005);
}
