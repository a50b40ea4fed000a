/*
 * Stand-in for Windows here: the members of SWT's win32 OS class that the plug-in calls, plus SetProp for the
 * DLL's side. Memory moves work on real native memory through JNA; atoms and window properties are kept in
 * this JVM.
 */
package org.eclipse.swt.internal.win32;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.jna.Pointer;

public class OS {
	private static final Map<String, Integer> atoms = new HashMap<>();
	private static final Map<List<Long>, Long> props = new HashMap<>();

	public static final int MSG_sizeof() {
		return 48; // Windows x64: hwnd, message, wParam, lParam, time, pt, lPrivate
	}

	public static final synchronized int GlobalAddAtom(TCHAR lpString) {
		return atoms.computeIfAbsent(new String(lpString.chars), s -> 0xC000 + atoms.size());
	}

	public static final synchronized long GetProp(long hWnd, long lpString) {
		return props.getOrDefault(Arrays.asList(hWnd, lpString), 0L);
	}

	public static final synchronized boolean SetProp(long hWnd, long lpString, long hData) {
		props.put(Arrays.asList(hWnd, lpString), hData);
		return true;
	}

	public static final void MoveMemory(MSG Destination, long Source, int Length) {
		Pointer p = new Pointer(Source);
		Destination.hwnd = p.getLong(0);
		Destination.message = p.getInt(8);
		Destination.wParam = p.getLong(16);
		Destination.lParam = p.getLong(24);
		Destination.time = p.getInt(32);
		Destination.x = p.getInt(36);
		Destination.y = p.getInt(40);
	}

	public static final void MoveMemory(long Destination, MSG Source, int Length) {
		Pointer p = new Pointer(Destination);
		p.setLong(0, Source.hwnd);
		p.setInt(8, Source.message);
		p.setLong(16, Source.wParam);
		p.setLong(24, Source.lParam);
		p.setInt(32, Source.time);
		p.setInt(36, Source.x);
		p.setInt(40, Source.y);
	}

	public static final void MoveMemory(long Destination, byte[] Source, int Length) {
		new Pointer(Destination).write(0, Source, 0, Length);
	}

	public static final void MoveMemory(byte[] Destination, long Source, int Length) {
		new Pointer(Source).read(0, Destination, 0, Length);
	}
}
