package com.tordalio.sa.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

import com.sun.jna.platform.win32.User32;

public class AttachTest {

	@Test
	public void startupPutsTheLabelOnTheShellAndAttachesTheDll() throws Exception {
		assertNotNull(Dll.label());
		// Startup's first two logged calls must be these two, in this order, whatever later tests
		// append to the log.
		assertEquals(List.of("CbtHookInit1 0.0", "DocumentManagerEntry 5.0"), Dll.log().subList(0, 2));
		assertEquals(20, new DLLVERSIONINFO().size());
	}

	@Test
	public void withAttachOffNoDllCallIsMade() throws Throwable {
		IPreferenceStore store = Plugin.inst.getPreferenceStore();
		store.setValue(IConst.PREF_SA_ATTACH, false);
		try {
			assertEquals(List.of(), Dll.calls(ShellCtrl::attachSA));
		} finally {
			store.setToDefault(IConst.PREF_SA_ATTACH);
		}
	}

	@Test
	public void saveAndSaveAllNotifyTheDocumentManager() throws Throwable {
		IEditorPart editor = Dll.open("save.txt", "select 1");
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		try {
			assertEquals(List.of("DocumentManagerEntry 1.0", "DocumentManagerEntry 1.0"), Dll.calls(() -> {
				// Each insert dirties the editor, so the save that follows has something to write
				// and logs one entry.
				Dll.text(editor).insert("-");
				handlers.executeCommand("org.eclipse.ui.file.save", null);
				Dll.text(editor).insert("-");
				handlers.executeCommand("org.eclipse.ui.file.saveAll", null);
			}));
		} finally {
			Dll.page().closeAllEditors(false);
		}
	}

	@Test
	public void suspendSendsTheSuspendMessageToTheWindow() throws Exception {
		Label label = Dll.label();
		User32.SENT.clear();
		SqlAssistAPI.Suspend(label.handle);
		assertEquals(List.of(label.handle + ", 33062, 0, 0"), User32.SENT);
	}
}
