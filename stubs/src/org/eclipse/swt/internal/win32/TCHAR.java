/* Stand-in for Windows here: SWT's win32 TCHAR, the UTF-16 characters of a string. */
package org.eclipse.swt.internal.win32;

public class TCHAR {
	public char[] chars;

	public TCHAR(int codePage, String string, boolean terminate) {
		chars = (terminate ? string + '\0' : string).toCharArray();
	}
}
