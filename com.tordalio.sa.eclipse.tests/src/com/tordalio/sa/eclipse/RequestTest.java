/*
 * Sends each request the DLL can make through Dll.send and checks the answer the plug-in writes
 * back into the MSG, mostly in time, wParam, lParam, x and y. Low request numbers address the
 * editor's StyledText by its handle. Document requests carry their kind in the high 16 bits and a
 * document number, counted from 1, in the low bits, with no window handle. Every test starts with
 * a.sql and b.txt open, with a.sql as the editor under test, and closes all editors and any extra
 * windows afterwards.
 */
package com.tordalio.sa.eclipse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.internal.win32.MSG;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.MessageConsole;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class RequestTest {
	/**
	 * Three short lines of 9, 10 and 16 characters come to 35 characters; with 200 more newlines
	 * the text has 235 characters on 204 lines.
	 */
	static final String SQL = "select 1\nfrom dual\nwhere x = 'abc'\n" + "\n".repeat(200);
	IEditorPart sql, txt;
	StyledText text;
	long h;

	@BeforeEach
	public void open() throws Exception {
		sql = Dll.open("a.sql", SQL);
		txt = Dll.open("b.txt", "b");
		text = Dll.text(sql);
		h = text.handle;
	}

	@AfterEach
	public void close() {
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows())
			if (window != PlatformUI.getWorkbench().getWorkbenchWindows()[0])
				window.close();
		Dll.page().closeAllEditors(false);
		ShellCtrl.setFilter(PrefPageTest.FILTER);
	}

	static MSG send(int message, long hwnd, long wParam, long lParam) throws InterruptedException {
		return Dll.send(message, hwnd, wParam, lParam, 0);
	}

	/** Puts text into the request buffer and returns its length. */
	static int put(String s) {
		// The text goes 1024 bytes into MEM, at Dll.BUF, past the MSG that send writes at the
		// start of MEM.
		Dll.MEM.setString(1024, s);
		return s.length();
	}

	static String buffer() {
		return Dll.MEM.getString(1024);
	}

	@Test
	public void sqlEditorCheckWithTheFileNameFilter() throws Exception {
		assertEquals(1, send(0, h, 0, 0).time);
		assertEquals(0, send(0, Dll.text(txt).handle, 0, 0).time);
		// This name does not match the filter, yet the editor still counts as an SQL editor.
		assertEquals(1, send(0, Dll.text(Dll.open("SQL Scrapbook 1.txt", "")).handle, 0, 0).time);
		ShellCtrl.setFilter("");
		assertEquals(1, send(0, Dll.text(txt).handle, 0, 0).time);
		// A request to a window that is not an editor answers with wParam, lParam and time all 0,
		// which overwrites the 7s that were sent.
		MSG none = Dll.send(4, Dll.label().handle, 7, 7, 7);
		assertArrayEquals(new long[] { 0, 0, 0 }, new long[] { none.wParam, none.lParam, none.time });
	}

	@Test
	public void selectionGetSetDelete() throws Exception {
		send(2, h, 5, 12);
		assertEquals(new Point(5, 12), text.getSelection());
		MSG m = send(1, h, 0, 0);
		assertArrayEquals(new long[] { 5, 12, 0, 1 }, new long[] { m.wParam, m.lParam, m.x, m.y });
		// Deleting offsets 0 to 7 removes "select " and leaves an empty selection at 0.
		send(3, h, 0, 7);
		assertTrue(text.getText().startsWith("1\nfrom dual"));
		assertEquals(new Point(0, 0), text.getSelection());
	}

	@Test
	public void linesAndOffsets() throws Exception {
		assertEquals(204, send(4, h, 0, 0).time);
		assertEquals(text.getLineHeight(), send(5, h, 0, 0).time);
		assertEquals(9, send(6, h, 1, 0).time);
		assertEquals(235, send(10, h, 0, 0).time);
		assertEquals(1, send(7, h, 12, 0).time);
		// An offset past the end gives the last line, 203.
		assertEquals(203, send(7, h, 999, 0).time);
		assertEquals(19, send(8, h, 2, 0).time);
		assertEquals(0, send(8, h, 999, 0).time);
		text.setCaretOffset(20);
		assertEquals(2, send(7, h, -1, 0).time);
		assertEquals(19, send(8, h, -1, 0).time);
	}

	@Test
	public void lineAndTextCopiedWithinTheCallersCapacity() throws Exception {
		put("#########");
		Dll.send(9, h, Dll.BUF, 1, 4);
		assertEquals("from#####", buffer());
		send(11, h, Dll.BUF, 6);
		assertEquals("select###", buffer());
	}

	@Test
	public void textInsertedOverTheSelection() throws Exception {
		text.setSelection(0, 6);
		// "update" replaces the selected "select", and the caret ends after it.
		send(12, h, Dll.BUF, put("update"));
		assertTrue(text.getText().startsWith("update 1\n"));
		assertEquals(6, text.getCaretOffset());
	}

	@Test
	public void pointsOffsetsAndScrolling() throws Exception {
		Point p = text.getLocationAtOffset(9);
		MSG m = send(13, h, 9, 0);
		assertEquals(p, new Point(m.x, m.y));
		m = send(14, h, p.x, p.y);
		assertArrayEquals(new long[] { 9, 1 }, new long[] { m.wParam, m.lParam });
		send(15, h, 50, 0);
		assertEquals(50, text.getTopIndex());
	}

	@Test
	public void documentRequests() throws Exception {
		assertEquals(2, send(100, 0, 0, 0).time);
		// 2 << 16 | 1 is 131073, which is kind 2 with document 1 and gives a.sql's handle;
		// document 3 does not exist, so kind 2 gives -1 for it.
		assertEquals((int) h, send(2 << 16 | 1, 0, 0, 0).time);
		assertEquals((int) Dll.text(txt).handle, send(2 << 16 | 2, 0, 0, 0).time);
		assertEquals(-1, send(2 << 16 | 3, 0, 0, 0).time);
		assertEquals(0, send(3 << 16 | 3, 0, 0, 0).time);

		// Kind 3 answers 1 for an unmodified document and 0 once the document is dirty; kind 4
		// saves it.
		assertEquals(1, send(3 << 16 | 1, 0, 0, 0).time);
		text.insert("-");
		assertEquals(0, send(3 << 16 | 1, 0, 0, 0).time);
		send(4 << 16 | 1, 0, 0, 0);
		assertFalse(sql.isDirty());

		send(5 << 16 | 1, 0, Dll.BUF, put("drop table t"));
		assertEquals("drop table t", text.getText());
		put("#########");
		// The name a.sql has 5 characters; no terminator is written, so the remaining # characters
		// of the buffer stay in place.
		assertEquals(5, send(6 << 16 | 1, 0, Dll.BUF, 100).time);
		assertEquals("a.sql####", buffer());
		assertEquals(0, send(6 << 16 | 3, 0, Dll.BUF, 100).time);

		text.getShell().forceActive();
		Dll.page().activate(sql);
		// Showing the console takes focus from the editor, so kind 1 must give it back; spin runs
		// the event loop while each focus change happens.
		Dll.page().showView(IConsoleConstants.ID_CONSOLE_VIEW);
		assertTrue(Dll.spin(() -> !text.isFocusControl()));
		send(1 << 16 | 1, 0, 0, 0);
		assertTrue(Dll.spin(text::isFocusControl));
	}

	@Test
	public void openDocumentByName() throws Exception {
		Path file = Files.createTempDirectory("sa").resolve("c.sql");
		Files.writeString(file, "select 3");
		send(102, 0, Dll.BUF, put(file.toString()));
		boolean opened = false;
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows())
			for (IEditorPart editor : window.getActivePage().getEditors())
				opened |= editor.getTitle().equals("c.sql");
		assertTrue(opened);
	}

	static int count(String text, String part) {
		// Splitting with a limit of -1 keeps trailing empty parts, so n matches give n + 1 parts;
		// for example, "a-b-" split by "-" gives 3 parts and a count of 2.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	static String read(Path file) throws Exception {
		return Files.exists(file) ? Files.readString(file) : "";
	}

	static String console() {
		for (IConsole c : ConsolePlugin.getDefault().getConsoleManager().getConsoles())
			if (c.getName().equals("Console"))
				return ((MessageConsole) c).getDocument().get();
		return "";
	}

	@Test
	public void traceOnlyWithDebugOn() throws Exception {
		Path log = Paths.get("com.tordalio.sa.eclipse.log");
		String trace = "Executing docManagerGetCount()";
		// The counts are taken first because the log file and the console keep text from earlier
		// runs and tests.
		int inLog = count(read(log), trace), inConsole = count(console(), trace);
		send(100, 0, 0, 0);
		assertEquals(inLog, count(read(log), trace));
		ShellCtrl.DEBUG = true;
		try {
			send(100, 0, 0, 0);
		} finally {
			ShellCtrl.DEBUG = false;
		}
		assertEquals(inLog + 1, count(read(log), trace));
		// The console text may arrive only after the event loop has run, so spin waits for it
		// before the exact count is checked.
		assertTrue(Dll.spin(() -> count(console(), trace) > inConsole));
		assertEquals(inConsole + 1, count(console(), trace));
	}
}
