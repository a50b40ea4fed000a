package com.tordalio.sa.eclipse;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.internal.win32.MSG;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.junit.jupiter.api.function.Executable;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

/** The DLL's side, played by the tests: what the DLL stand-in logs, and requests through the hidden label. */
class Dll {
	static final Memory MEM = new Memory(4096);
	/** A buffer for the text a request carries, after the MSG. */
	static final long BUF = Pointer.nativeValue(MEM) + 1024;

	static List<String> log() throws Exception {
		Path p = Paths.get(System.getenv("SA_DLL_LOG"));
		return Files.exists(p) ? Files.readAllLines(p) : List.of();
	}

	/** The calls the DLL logs while action runs. */
	static List<String> calls(Executable action) throws Throwable {
		int n = log().size();
		action.execute();
		return log().subList(n, log().size());
	}

	/** Runs the event loop until the condition holds, for 30 seconds at most. */
	static boolean spin(BooleanSupplier condition) throws InterruptedException {
		Display display = Display.getCurrent();
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;)
			if (condition.getAsBoolean())
				return true;
			else if (!display.readAndDispatch())
				Thread.sleep(10);
		return false;
	}

	/** The hidden label that ShellCtrl puts on the workbench shell, waited for while startup runs. */
	static Label label() throws InterruptedException {
		Label[] found = new Label[1];
		spin(() -> {
			for (Control c : PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().getChildren())
				if (c instanceof Label && "SA.ECLIPSE.SHELL".equals(((Label) c).getText()))
					found[0] = (Label) c;
			return found[0] != null;
		});
		return found[0];
	}

	/** Sends a request as the DLL does and returns the MSG as the plug-in wrote it back. */
	static MSG send(int message, long hwnd, long wParam, long lParam, int x) throws InterruptedException {
		MSG m = new MSG();
		m.message = message;
		m.hwnd = hwnd;
		m.wParam = wParam;
		m.lParam = lParam;
		m.x = x;
		long address = Pointer.nativeValue(MEM);
		OS.MoveMemory(address, m, MSG.sizeof);
		Label label = label();
		OS.SetProp(label.handle, OS.GlobalAddAtom(new TCHAR(0, "SA.ECLIPSE.MSG", true)), address);
		label.notifyListeners(SWT.MenuDetect, new Event());
		OS.MoveMemory(m, address, MSG.sizeof);
		return m;
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** Opens a new file of that name and text in the default text editor. */
	static IEditorPart open(String name, String text) throws Exception {
		Path file = Files.createTempDirectory("sa").resolve(name);
		Files.writeString(file, text);
		return page().openEditor(new FileStoreEditorInput(EFS.getLocalFileSystem().getStore(file.toUri())),
				"org.eclipse.ui.DefaultTextEditor");
	}

	/** A private field, such as a control of PrefPage. */
	@SuppressWarnings("unchecked")
	static <T> T field(Class<?> type, Object owner, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	static StyledText text(IEditorPart editor) {
		return (StyledText) editor.getAdapter(Control.class);
	}
}
