package com.tordalio.sa.eclipse;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

public class StartTest {

	/** The hidden label that ShellCtrl puts on the workbench shell, waited for while startup runs. */
	static Label shellLabel() {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			for (Control c : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getChildren())
				if (c instanceof Label && "SA.ECLIPSE.SHELL".equals(((Label) c).getText()))
					return (Label) c;
			if (!display.readAndDispatch())
				display.sleep();
		}
		return null;
	}

	@Test
	public void startupPutsTheHiddenLabelOnTheWorkbenchShell() {
		assertNotNull(shellLabel());
	}
}
