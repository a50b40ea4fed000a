/* Stand-in for Windows here: SWT's win32 MSG, laid out in native memory by OS.MoveMemory. */
package org.eclipse.swt.internal.win32;

public class MSG {
	public long hwnd;
	public int message;
	public long wParam;
	public long lParam;
	public int time;
	public int x, y;
	public static final int sizeof = OS.MSG_sizeof();
}
