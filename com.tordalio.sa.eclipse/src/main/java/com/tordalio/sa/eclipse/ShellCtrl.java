/*
 * Bridges Eclipse text editors and native Windows code through a hidden label on the workbench
 * shell. A window property on that label holds a pointer to a native MSG structure. Each
 * menu-detect event on the label reads that structure, runs the requested editor or document
 * operation, and writes the results back into the same memory. Commands 0 to 15 act on the
 * StyledText found from msg.hwnd, which getEdit caches in styledText for the handlers that follow.
 * Commands from 100 up enumerate, open, activate, save and fill editors across the active window's
 * pages using one-based indices. Calls into SqlAssistAPI go through callSA, which does nothing
 * unless the attach preference is set, and DEBUG gates all tracing to a console and a log file.
 */
package com.tordalio.sa.eclipse;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IExecutionListener;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.internal.win32.MSG;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.AbstractTextEditor;

/**
 * Listens for menu-detect events only so that the hidden label's event can serve as the trigger
 * for native requests.
 */
public class ShellCtrl implements MenuDetectListener {
	/**
	 * The constructor overwrites this from the debug preference; when it is false, traceMessage
	 * and traceError do nothing.
	 */
	public static boolean DEBUG = true;
	
	/**
	 * Hidden label whose native handle owns the SA_PROP_MSG property that menuDetected reads the
	 * request pointer from.
	 */
	private Label label;
	/**
	 * Set by getEdit for the current request; handlers 1 to 15 all read it, so they rely on
	 * getEdit having run for the same message.
	 */
	private StyledText styledText;
	/**
	 * Reused Java copy of the native MSG; hwnd and message select the request, while wParam,
	 * lParam, x, y and time carry arguments in and results out.
	 */
	private MSG msg;
	
	/**
	 * Atom for the property name, used as the key when GetProp reads the request pointer from the
	 * label's handle.
	 */
	final static int SA_PROP_MSG = OS.GlobalAddAtom(new TCHAR (0, "SA.ECLIPSE.MSG", true));
	
	/**
	 * Compiled filter matched against lower-cased editor names; null accepts every StyledText.
	 */
	private static Pattern pattern;
	
	/**
	 * Reads the filter and debug preferences, creates the label on the active window's shell,
	 * attaches, and registers listeners; it needs an active workbench window, and any failure is
	 * traced and shown in a dialog instead of being thrown.
	 */
	public ShellCtrl () {
		try {
			IPreferencesService service = Platform.getPreferencesService();
			setFilter(
					service.getString(IConst.PLUGIN_ID, IConst.PREF_FILTER, "", null));
			DEBUG = service.getBoolean(IConst.PLUGIN_ID, IConst.PREF_DEBUG, false, null);
			
	    	ShellCtrl.traceMessage("Initializing ShellCtrl...");
			
	    	label = new Label(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.NONE);
			label.setVisible(false);
			label.setSize(2, 2);
			label.setText("SA.ECLIPSE.SHELL");
			label.addMenuDetectListener(this);
	    	attachSA();

			// Sends DocumentManagerEntry(1, 0) before shutdown; returning true means this listener
			// never vetoes the shutdown.
			PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener() {
				public boolean preShutdown(IWorkbench workbench, boolean forced) {
					ShellCtrl.DocumentManagerEntry(1, 0);
					return true;
				}
				public void postShutdown(IWorkbench workbench) {
				}
			});
			
			ICommandService commandService =
					PlatformUI.getWorkbench().getService(ICommandService.class);
			commandService.addExecutionListener(new IExecutionListener() {
				public void notHandled(String commandId,
						NotHandledException exception) {
				}
				public void postExecuteFailure(String commandId,
						ExecutionException exception) {
				}
				// After a successful Save or Save All, the same DocumentManagerEntry(1, 0) call is
				// made as at shutdown; the other callbacks are empty.
				public void postExecuteSuccess(String commandId,
						Object returnValue) {
					if (commandId.equals("org.eclipse.ui.file.save")
							|| commandId.equals("org.eclipse.ui.file.saveAll"))
						ShellCtrl.DocumentManagerEntry(1, 0);
				}
				public void preExecute(String commandId, ExecutionEvent event) {
				}
			});
	    	
	    	ShellCtrl.traceMessage("ShellCtrl initialized");
		}
		catch (Exception e) {
			traceError(e);
			MessageDialog.openInformation(null, IConst.MSG_TITLE, e.toString());
		}
	}
	
	/**
	 * Maps three fixed procedure names onto SqlAssistAPI calls and returns true only when a known
	 * name ran without an exception. With the attach preference off it returns false immediately,
	 * with no trace and no dialog. An unknown name is traced and, when showError is set, also
	 * shown in a dialog.
	 */
	private static boolean callSA(String procName, int wPar, int lPar, boolean showError) {
		try {
			IPreferencesService service = Platform.getPreferencesService();
			if (!service.getBoolean(IConst.PLUGIN_ID, IConst.PREF_SA_ATTACH, false, null))
				return false;

			traceMessage("Call SA procedure " + procName + "(" + wPar + ", " + lPar + ")");
			if (procName.equals("PrefsShow")) {
				SqlAssistAPI.CallPrefsShow(wPar, lPar);
				return true;
			}
			else if (procName.equals("DocumentManagerEntry")) {
				SqlAssistAPI.CallDocumentManagerEntry(wPar, lPar);
				return true;
			}
			else if (procName.equals("CbtHookInit1")) {
				SqlAssistAPI.CallCbtHookInit1(wPar, lPar);
				return true;
			}
			else
				traceMessage("Requested unknown method " + procName);
			if (showError)
				MessageDialog.openInformation(null, IConst.MSG_TITLE,
						"Requested unknown method " + procName);
		}
		catch (Exception e) {
			traceError(e);
		}
		return false;
	}
	
	/**
	 * Never shows an error dialog; returns the result of callSA.
	 */
	private static boolean DocumentManagerEntry(int wPar, int lPar) {
		return ShellCtrl.callSA("DocumentManagerEntry", wPar, lPar, false);
	}

	/**
	 * Null or empty input clears the filter; an invalid expression is reported and pattern keeps
	 * its previous value, because compile throws before the assignment.
	 */
	public static void setFilter(String filter) {
		try {
			if (filter != null && filter.length() != 0)
				 pattern = Pattern.compile(filter);
			else
				pattern = null;
		}
		catch (Exception e) {
			traceError(e);
			MessageDialog.openInformation(null, IConst.MSG_TITLE, e.toString());
		}
	}
	
	public static void attachSA() {
		traceMessage("Executing attachSA()");
    	// DocumentManagerEntry(5, 0) is sent only after CbtHookInit1 succeeds, so with the attach
    	// preference off neither call happens.
    	if (ShellCtrl.callSA("CbtHookInit1", 0, 0, true)) {
    		if (DocumentManagerEntry(5, 0))
    			traceMessage("Document manager activated");
    		else
    			traceMessage("Document manager activation failed. DocumentManagerEntry() not found.");
    		
    		traceMessage("Sql Assistant server attached");
    	}
	}
	
	public static void showSAOptions(String path) {
    	traceMessage("Executing showSAOptions()");
    	// path ignored
		ShellCtrl.callSA("PrefsShow", 0, 0, true);
	}

	/**
	 * Resolves wnd to a StyledText on the current display and caches it. With checkType false or
	 * no pattern, any StyledText is accepted. Otherwise the owning editor's name must start with
	 * the scrapbook prefix, or fully match the pattern after lower-casing; for example, the filter
	 * .*\.sql accepts "Query.SQL". Each failure is traced and returns false.
	 */
	private boolean getEdit(long wnd, boolean checkType) {
		try {
			Display display = Display.getCurrent();
			// Off the UI thread there is no current display, so the request is refused.
			if (display == null)
		    	return false;
			
			Widget w = display.findWidget(wnd);
			if (w == null || !(w instanceof StyledText))
				throw new Exception("findWidget returned null.");
			
			styledText = (StyledText)w;
			
			if (!checkType || pattern == null)
				return true;

			IEditorPart epart = getEditPart(styledText);
			if (epart == null)
				throw new Exception("Edit part not found.");
			
			IEditorInput einput = epart.getEditorInput();
			if (einput == null)
				throw new Exception("Editor input doesn't exist.");
			
			String fname = null;
			Method methodToFind = IEditorInput.class.getMethod("getName", null);
			if (methodToFind != null) {
				fname = einput.getName();
			}
			else if (einput instanceof IFileEditorInput) {
				methodToFind = IFileEditorInput.class.getMethod("getFile", null);
				if (methodToFind != null) {
					fname = ((IFileEditorInput)einput).getFile().getLocation().toOSString();
				}
			}
			
			if (fname == null)
				throw new Exception("Cannot resolve file name.");

			// scrapbook editors are always accepted
			if (fname.startsWith("SQL Scrapbook "))
				return true;

			Matcher m = pattern.matcher(fname.toLowerCase());
			return m.matches();
		}
		catch (Exception e) {
			traceMessage(e.getMessage());
		}
		return false;
	}

	/**
	 * Scans every editor reference on every page of the active window and matches on the native
	 * handle of the source viewer's text widget. getEditor(false) does not restore editors, so
	 * only instantiated editors can match. getSourceViewer is protected and is reached through
	 * reflection. An error on one editor is traced and the scan continues.
	 */
	private IEditorPart getEditPart(StyledText stext) {
		try {
			IWorkbenchPage[] pages =
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPages();
			for (int j=0; j < pages.length; j++) {
				IEditorReference[] edits = pages[j].getEditorReferences();
				for (int k = 0; k < edits.length; k++) {
					try {
						IEditorPart epart = edits[k].getEditor(false);
						if (epart != null) {
							try {
								// If the text editor class cannot be loaded, the whole search ends
								// with null.
								Class.forName("org.eclipse.ui.texteditor.AbstractTextEditor");
								if (epart instanceof AbstractTextEditor) {
									Method m = AbstractTextEditor.class.getDeclaredMethod("getSourceViewer", null);
									m.setAccessible(true);
									ISourceViewer sv = (ISourceViewer)m.invoke(epart, null);
									if (sv != null
											&& sv.getTextWidget() instanceof StyledText
											&& sv.getTextWidget().handle == stext.handle)
										return epart;
								}
							}
							catch (ClassNotFoundException e) {
								traceError(e);
								return null;
							}
						}
					}
					catch (Exception e) {
						traceError(e);
					}
				}
			}
		}
		catch (Exception e) {
			traceError(e);
		}
		traceMessage("IEditorPart not found...");
		return null;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.MenuDetectListener#menuDetected(org.eclipse.swt.events.MenuDetectEvent)
	 */
	public void menuDetected(MenuDetectEvent event) {
		try {
			// Cancelling the event keeps any context menu from appearing for the hidden label.
			event.doit = false;

			// A zero property means there is no pending request.
			long pmsg = OS.GetProp(label.handle, SA_PROP_MSG);
			if (pmsg == 0)
				return;
	
			if (msg == null) {
				msg = new MSG();
				msg.hwnd = 0L;
				msg.message = 0;
				msg.wParam = 0L;
				msg.lParam = 0L;
				msg.time = 0;
			}
	
			// Copies the whole native MSG into msg; the final MoveMemory writes it back with the
			// same size.
			OS.MoveMemory (msg, pmsg, MSG.sizeof);
	
			// Commands 0 to 15 need an editor, and only command 0 applies the name filter. On
			// refusal, wParam, lParam and time are zeroed and written back, so time 0 marks
			// failure while a successful command 0 sets time to 1.
			if (msg.message >= 0 && msg.message <= 15) //edit handlers
				if (!getEdit(msg.hwnd, msg.message == 0)) {
					msg.wParam = 0L;
					msg.lParam = 0L;
					msg.time = 0;
					OS.MoveMemory (pmsg, msg, MSG.sizeof);
					return;
				}
	
			// A handler exception is traced, but the partly updated msg is still written back.
			try {
				switch(msg.message) {
					case 0:  msg.time = 1;     break;
					case 1:  getCurSel();      break;
					case 2:  setCurSel();      break;
					case 3:  delCurSel();      break;
					case 4:  getLineCount();   break;
					case 5:  getLineHeight();  break;
					case 6:  getLineLength();  break;
					case 7:  getLineNum();     break;
					case 8:  getLinePos();     break;
					case 9:  getLine();        break;
					case 10: getTextLen();     break;
					case 11: getText();        break;
					case 12: putText();        break;
					case 13: getCoord();       break;
					case 14: getCoordPos();    break;
					case 15: scrollTopLine();  break;
					case 100: docManagerGetCount(); break;
					case 101: docManagerNewDocument(); break;
					case 102: docManagerOpenDocument(); break;
					default: {
						// high word selects the document command, low word the document index
						int docIdx = msg.message & 0xFFFF;
						switch (msg.message >> 16) {
							case 1: docManagerActivate(docIdx); break;
							case 2: docManagerGetHandle(docIdx); break;
							case 3: docManagerGetSaved(docIdx); break;
							case 4: docManagerSave(docIdx); break;
							case 5: docManagerSetText(docIdx); break;
							case 6: docManagerGetFileName(docIdx); break;
						}
					} break;
				}
			}
			catch (Exception e) {
				traceError(e);
			}
			OS.MoveMemory (pmsg, msg, MSG.sizeof);
		}
		catch (Exception e) {
			traceError(e);
		}
	}

	int getLineAtOffset(int offs) {
		return offs > 0 ? styledText.getContent().getLineAtOffset(offs) : 0;
	}

	private void getCurSel() {
		// Stays -2 if getSelection or a line lookup throws before the final assignments.
		msg.wParam = -2;
		Point pt = styledText.getSelection();
		// Start and end offsets go to wParam and lParam and their lines to x and y; an empty
		// selection reuses the start line.
		msg.x = getLineAtOffset(pt.x);
		msg.y = pt.x == pt.y ? msg.x : getLineAtOffset(pt.y);
		msg.wParam = pt.x;
		msg.lParam = pt.y;
	}
	
	private void setCurSel() {
		styledText.setSelection((int)msg.wParam, (int)msg.lParam);
	}

	private void delCurSel() {
		// When wParam and lParam differ, the selected text is removed, and the caret is left at
		// its start; getSelectionRange supplies the start and length that replaceTextRange
		// expects.
		styledText.setSelection((int)msg.wParam, (int)msg.lParam);
		if (msg.wParam != msg.lParam) {
			Point sel = styledText.getSelectionRange();
			styledText.getContent().replaceTextRange(sel.x, sel.y, ""); 
			styledText.setSelection(sel.x, sel.x);
		}
	}
	
	private void getLineCount() {
		// Scalar results such as counts and heights are returned in msg.time.
		msg.time = styledText.getLineCount();
	}
	
	private void getLineHeight() {
		msg.time = styledText.getLineHeight();
	}
	
	private void getLineLength() {
		// wParam is a line index; an index out of range throws, and menuDetected traces it.
		msg.time = styledText.getContent().getLine((int)msg.wParam).length();
	}
	
	/**
	 * A negative wParam means the caret offset, and that offset is written back into wParam.
	 * Offsets past the end clamp to the last line, so with 3 lines and 50 characters, wParam 80
	 * gives time 2.
	 */
	private void getLineNum() {
		if (msg.wParam < 0)
			msg.wParam = styledText.getCaretOffset();
		if (msg.wParam > styledText.getCharCount())
			msg.time = styledText.getLineCount() - 1;
		else
			msg.time = getLineAtOffset((int)msg.wParam);
		if (msg.time < 0) msg.time = 0;
	}
	
	/**
	 * A negative wParam means the caret's line; an index at or past the line count gives offset 0
	 * instead of throwing.
	 */
	private void getLinePos() {
		if (msg.wParam < 0)
			msg.wParam = getLineAtOffset(styledText.getCaretOffset());
		if (msg.wParam < styledText.getLineCount())
			msg.time = styledText.getContent().getOffsetAtLine((int)msg.wParam);
		else
			msg.time = 0;
	}
	
	/**
	 * Copies line lParam, encoded in the default charset, to the native address in wParam. At most
	 * msg.x bytes are copied and no terminator is added; a bad index copies an empty line.
	 */
	private void getLine() {
		String lineText;
		try {
			lineText = styledText.getContent().getLine((int)msg.lParam);
		}
		catch (Exception e) {
			lineText = "";
		}
		byte line[] = lineText.getBytes();
		OS.MoveMemory(msg.wParam, line, Math.min(msg.x, line.length));
	}
	
	private void getTextLen() {
		msg.time = styledText.getCharCount();
	}
	
	private void getText() {
		byte text[] = styledText.getText().getBytes();
		// Copies at most lParam bytes of the default-charset text to address wParam; command 10
		// reports characters, which can differ from this byte count.
		OS.MoveMemory(msg.wParam, text, (int)Math.min(msg.lParam, text.length));
	}
	
	/**
	 * Decodes lParam bytes read from address wParam and replaces the current selection with them,
	 * leaving the caret after the insert. For example, a selection starting at 5 with "abc"
	 * inserted leaves the caret at 8.
	 */
	private void putText() {
		String str;
		if (msg.lParam == 0)
			str = "";
		else {
			byte text[] = new byte[(int)msg.lParam];
			OS.MoveMemory(text, msg.wParam, (int)msg.lParam);
			str = new String(text);
		}
		Point sel = styledText.getSelectionRange();
		styledText.getContent().replaceTextRange(sel.x, sel.y, str); 
		sel.x += str.length();
		styledText.setSelection(sel.x, sel.x);
	}

	/**
	 * Returns the pixel location of offset wParam in x and y. On failure both are -1, and the
	 * exception is rethrown only for a positive offset.
	 */
	private void getCoord() throws Exception {
		try {
				Point pt = styledText.getLocationAtOffset((int)msg.wParam);
				msg.x = pt.x;
				msg.y = pt.y;
		}
		catch (Exception e) {
			msg.x = -1;
			msg.y = -1;
			if (msg.wParam > 0)
				throw e;
		}
	}
	
	/**
	 * Replaces the point (wParam, lParam) with its offset and line. On failure both become -1 and
	 * the exception reaches menuDetected for tracing.
	 */
	private void getCoordPos() throws Exception {
		try {
			msg.wParam = styledText.getOffsetAtPoint(new Point((int)msg.wParam, (int)msg.lParam));
			msg.lParam = getLineAtOffset((int)msg.wParam);
		}
		catch (Exception e) {
			msg.wParam = -1;
			msg.lParam = -1;
			throw e;
		}
	}
	
	private void scrollTopLine() {
		styledText.setTopIndex((int)msg.wParam);
	}
	
	/**
	 * Returns the page's index in the active window, or -1 when it is absent or an error occurs.
	 */
	private int docManagerFindPage(IWorkbenchPage page) {
		try {
			IWorkbenchPage[] pages =
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPages();
			for (int j=0; j < pages.length; j++)
				if (pages[j].equals(page))
					return j;
		}
		catch (Exception e) {
			traceError(e);
		}
		return -1;
	}
	
	/**
	 * Indices are one-based and count editors page by page, matching docManagerGetCount. With
	 * pages holding 2 and 3 editors, index 4 is the second editor of the second page. That count
	 * also writes msg.time, so callers that report a value assign time after this lookup. A
	 * matching non-text editor returns null.
	 */
	private IEditorPart getEditPart(int index) {
		traceMessage("Executing getEditPart("+index+")");
		if (index > 0 && index <= docManagerGetCount()) {
			IWorkbenchPage[] pages =
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPages();
			int count = 0;
			for (int i=0; i < pages.length; i++) {
				IEditorPart[] edits = pages[i].getEditors();
				for (int k = 0; k < edits.length; k++) {
					try {
						if (++count == index) {
							IEditorPart epart = edits[k];
							if (epart != null && epart instanceof AbstractTextEditor) {
								traceMessage("getEditPart returned epart instance of class "+epart.getClass().getName());
								return epart;
							}
							else {
								traceMessage("getEditPart returned null; " + (epart != null ? "epart found but class is mismatched." : ""));
								return null;
							}
						}
					}
					catch (Exception e) {
						traceError(e);
					}
				}
			}
		}
		traceMessage("getEditPart returned null");
		return null;
	}
	
	/**
	 * Sums editors over all pages and reports the total in msg.time; after an error, the partial
	 * count is kept.
	 */
	private int docManagerGetCount() {
		int count = 0;
		try {
			traceMessage("Executing docManagerGetCount()");
			IWorkbenchPage[] pages =
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPages();
			for (int i=0; i < pages.length; i++) {
				IEditorPart[] editors = pages[i].getEditors();
				if (editors != null)
					count += editors.length;
			}
		}
		catch (Exception e) {
			traceError(e);
		}
		msg.time = count;
		traceMessage("docManagerGetCount() returned " + count);
		return count;
	}

	private void docManagerNewDocument() {
		try {
			traceMessage("Executing docManagerNewDocument()");
			// Opens a new page showing an SQL scrapbook editor with null input; time receives that
			// page's index, or -1 on failure.
			IWorkbenchPage page =
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().openPage(null);
			page.openEditor(null, "org.eclipse.datatools.sqltools.internal.sqlscrapbook.editor.SQLScrapbookEditor");
			msg.time = docManagerFindPage(page);
		}
		catch (Exception e) {
			msg.time = -1;
			traceError(e);
		}
	}

	private void docManagerOpenDocument() {
		try {
			traceMessage("Executing docManagerOpenDocument()");
			// Opens the file named by lParam bytes at address wParam as a local file store on a
			// new page; with lParam 0, time is left as it was.
			if (msg.lParam != 0) {
				byte text[] = new byte[(int)msg.lParam];
				OS.MoveMemory(text, msg.wParam, (int)msg.lParam);
				String fileName = new String(text);
				
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().openPage(null);
				URI fileURI = (new File(fileName)).toURI();
				IFileStore fileStore = EFS.getLocalFileSystem().getStore(fileURI);
				IDE.openEditorOnFileStore(page, fileStore);
				
				msg.time = docManagerFindPage(page);
			}
		}
		catch (Exception e) {
			msg.time = -1;
			traceError(e);
		}
	}
	
	private void docManagerActivate(int index) {
		traceMessage("Executing docManagerActivate("+index+")");
		IEditorPart epart = getEditPart(index);
		if (epart != null)
			epart.setFocus();
	}
	
	private void docManagerGetHandle(int index) {
		try {
			traceMessage("Executing docManagerGetHandle("+index+")");
			IEditorPart epart = getEditPart(index);
			if (epart != null) {
				Method m = AbstractTextEditor.class.getDeclaredMethod("getSourceViewer", null);
				m.setAccessible(true);
				ISourceViewer sv = (ISourceViewer)m.invoke(epart, null);
				if (sv != null) {
					StyledText textWidget = sv.getTextWidget();
					// The cast keeps only the low 32 bits of the handle; -1 is returned when the
					// editor or viewer is not found.
					msg.time = (int)textWidget.handle;
					return;
				}
			}
		}
		catch (Exception e) {
			traceError(e);
		}
		msg.time = -1;
	}
	
	private void docManagerGetFileName(int index) {
		traceMessage("Executing docManagerGetFileName("+index+")");
		IEditorPart epart = getEditPart(index);
		msg.time = 0;
		if (epart != null) {
			IEditorInput einput = epart.getEditorInput();
			String fname;
			// Workspace files give their full OS path and other inputs their name, with slashes
			// turned into backslashes. At most lParam bytes go to address wParam, and time
			// receives the count copied.
			if (einput instanceof IFileEditorInput)
				fname = ((IFileEditorInput)einput).getFile().getLocation().toOSString();
			else
				fname = einput.getName();
			if (fname != null)
				fname = fname.replace('/', '\\'); 
			byte text[] = fname != null ? fname.getBytes() : new byte[0];
			msg.time = (int)Math.min(msg.lParam, text.length);
			OS.MoveMemory(msg.wParam, text, msg.time);
			traceMessage("docManagerGetFileName returned " + (fname == null ?"<null>" : fname));
		}
		else
			traceMessage("docManagerGetFileName didn't find the page or IEditorPart");
	}
	
	private void docManagerGetSaved(int index) {
		traceMessage("Executing docManagerGetSaved("+index+")");
		IEditorPart epart = getEditPart(index);
		msg.time = 0;
		// time is 1 for an editor with no unsaved changes, and 0 for a dirty or missing one.
		if (epart != null)
			msg.time = epart.isDirty() ? 0 : 1;
	}
	
	private void docManagerSave(int index) {
		traceMessage("Executing docManagerSave("+index+")");
		IEditorPart epart = getEditPart(index);
		// Saves only when dirty, and passes no progress monitor.
		if (epart != null && epart.isDirty())
			epart.doSave(null);
	}
	
	private void docManagerSetText(int index) {
		try {
			traceMessage("Executing docManagerSetText("+index+")");
			String str;
			if (msg.lParam == 0)
				str = "";
			else {
				byte text[] = new byte[(int)msg.lParam];
				OS.MoveMemory(text, msg.wParam, (int)msg.lParam);
				str = new String(text);
			}
			IEditorPart epart = getEditPart(index);
			if (epart != null) {
				Method m = AbstractTextEditor.class.getDeclaredMethod("getSourceViewer", null);
				m.setAccessible(true);
				ISourceViewer sv = (ISourceViewer)m.invoke(epart, null);
				if (sv != null) {
					StyledText textWidget = sv.getTextWidget();
					// Replaces the whole content, unlike putText, which replaces only the
					// selection.
					textWidget.getContent().setText(str);
				}
			}
		}
		catch (Exception e) {
			traceError(e);
		}
	}
	
    /**
     * Used by findConsole both to look up and to create the trace console.
     */
    private static String TRACE_CONSOLE_NAME = "Console";

    /**
     * Finds our console in plugin
     */    
    private static MessageConsole findConsole() {

    	// Reuses the first console with this name, so traces from every call append to one
    	// console.
    	IConsoleManager conMan = ConsolePlugin.getDefault().getConsoleManager();
    	IConsole[] existing = conMan.getConsoles();
    	for(int i = 0; i < existing.length; i++)
    		if(TRACE_CONSOLE_NAME.equals(existing[i].getName()))
    			return (MessageConsole) existing[i];

    	//no console found, so create a new one
    	MessageConsole myConsole = new MessageConsole(TRACE_CONSOLE_NAME, null);
    	conMan.addConsoles(new IConsole[]{myConsole});
    	
    	return myConsole;
    }
    
    private static void writeToConsole(String message){
    	try {
    		// Opens a new stream per message and closes it afterwards; any failure is swallowed,
    		// so tracing never throws.
    		MessageConsoleStream out = findConsole().newMessageStream();
    		out.println(message);
    		out.close();
    	}
    	catch (Exception e) {
    	}
    }

    private static void traceError(Exception e) {
    	if (DEBUG) {
    		FileWriter writer = null;
    		PrintWriter pWriter = null;
    		try {
    	    	if (e != null) {
    	    		StringWriter sw = new StringWriter();
    	    		PrintWriter pw = new PrintWriter(sw);
    	    		e.printStackTrace(pw);
    			    writeToConsole("Exception: " + e.getMessage() + "\r\n\r\n--- Stack trace ---\r\n" + sw.toString());
    	    	}

    	    	// A relative name, so the log is appended in the process's working directory.
    	    	writer = new FileWriter("com.tordalio.sa.eclipse.log", true);
    			pWriter = new PrintWriter(writer, true);
    			// A null exception writes a placeholder instead of a stack trace.
    			if (e != null) {
    				pWriter.write(e.toString());
    				writer.write("\r\n--- Stack trace ---\r\n");
    				e.printStackTrace(pWriter);
    			}
    			else
    				writer.write("<NULL> Exception");
    			writer.write("\r\n");
    		}
    		catch (Exception e1) {
    		}
    		finally {
    			// Either writer may never have been created, so each close is wrapped in its own
    			// catch.
    			try { pWriter.close(); } catch (Exception e1) { }
    			try { writer.close(); } catch (Exception e1) { }
    		}
    	}
    }

    private static void traceMessage(String message) {
    	// Echoes the message to the console, then appends it with CRLF to the same log file that
    	// traceError uses.
    	if (DEBUG) {
    		FileWriter writer = null;
    		try {
    			writeToConsole(message);
    			
    			writer = new FileWriter("com.tordalio.sa.eclipse.log", true);
    			if (message != null)
    				writer.write(message);
    			else
    				writer.write("<NULL>");
    			writer.write("\r\n");
    		}
    		catch (Exception e) {
    		}
    		finally {
    			try { writer.close(); } catch (Exception e) { }
    		}
    	}
    }
    
}
