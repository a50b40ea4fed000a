/*
 * Drives the plug-in's preference page through a real preferences dialog. It checks what reaches
 * the store, the preferences service, ShellCtrl's static state and the DLL log. The page's
 * controls are private fields of PrefPage, reached by reflection, and are changed as a user would
 * change them: a toggled selection plus a Selection event. Each test opens the dialog itself.
 * reset closes the dialog and restores the preferences, the filter and DEBUG, which every test in
 * the workbench shares.
 */
package com.tordalio.sa.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class PrefPageTest {
	static final String FILTER = ".*\\.(sql|sqlpage|ddl)";
	final IPreferenceStore store = Plugin.inst.getPreferenceStore();
	PreferenceDialog dialog;
	PrefPage page;

	/** Opens the page as Window > Preferences does. */
	void open() {
		// Closing the previous dialog first lets a test reopen the page after changing the store
		// or the registry file, so the new page shows their current state.
		if (dialog != null)
			dialog.close();
		dialog = PreferencesUtil.createPreferenceDialogOn(null, "com.tordalio.sa.eclipse.PrefPage", null, null);
		// Without this, open() would block in the dialog's event loop and the test could not go
		// on.
		dialog.setBlockOnOpen(false);
		dialog.open();
		page = (PrefPage) dialog.getSelectedPage();
	}

	<T> T control(String name) throws Exception {
		return Dll.field(PrefPage.class, page, name);
	}

	void click(String name) throws Exception {
		Button button = control(name);
		// In SWT, setSelection alone sends no Selection event, so the listener is notified by hand
		// after the state is flipped.
		button.setSelection(!button.getSelection());
		button.notifyListeners(SWT.Selection, new Event());
	}

	void ok() {
		// Fires the dialog's default button as a click would, which the tests below treat as
		// pressing OK.
		dialog.getShell().getDefaultButton().notifyListeners(SWT.Selection, new Event());
	}

	static String pattern() throws Exception {
		// pattern is a static field, so the owner passed is null; a null pattern means filtering
		// is off, as the empty-filter case below checks.
		Pattern p = Dll.field(ShellCtrl.class, null, "pattern");
		return p == null ? null : p.pattern();
	}

	@AfterEach
	public void reset() {
		dialog.close();
		for (String key : new String[] { IConst.PREF_FILTER, IConst.PREF_SA_ATTACH, IConst.PREF_SA_DLL, IConst.PREF_DEBUG })
			store.setToDefault(key);
		ShellCtrl.setFilter(FILTER);
		ShellCtrl.DEBUG = false;
	}

	@Test
	public void defaultsReachThePageAndThePreferencesService() throws Exception {
		open();
		assertEquals(FILTER, this.<Text>control("edFilter").getText());
		assertTrue(this.<Button>control("chbLoad").getSelection());
		assertFalse(this.<Button>control("chbDebug").getSelection());
		IPreferencesService service = Platform.getPreferencesService();
		assertEquals(FILTER, service.getString(IConst.PLUGIN_ID, IConst.PREF_FILTER, "", null));
		assertTrue(service.getBoolean(IConst.PLUGIN_ID, IConst.PREF_SA_ATTACH, false, null));
		assertFalse(service.getBoolean(IConst.PLUGIN_ID, IConst.PREF_DEBUG, true, null));
		assertEquals(Registry.DEFAULT_LOCATION, service.getString(IConst.PLUGIN_ID, IConst.PREF_SA_DLL, "", null));
	}

	@Test
	public void pathFieldShowsStoredFileElseRegistryElseDefault() throws Exception {
		Path stored = Files.createTempFile("sa", ".dll");
		store.setValue(IConst.PREF_SA_DLL, stored.toString());
		open();
		assertEquals(stored.toString(), this.<Text>control("edPath").getText());

		Path registry = Paths.get(System.getenv("SA_REGISTRY"));
		String saved = Files.readString(registry);
		// Skips the 16 characters of "InstallLocation=" and trims the rest, giving the install
		// folder the stub registry holds.
		String installed = saved.substring(saved.indexOf("InstallLocation=") + 16).trim();
		store.setToDefault(IConst.PREF_SA_DLL);
		open();
		// With no stored path, the page shows the registry's install folder plus
		// \bin64\SqlAssist.dll.
		assertEquals(installed + "\\bin64\\SqlAssist.dll", this.<Text>control("edPath").getText());
		try {
			// The stub reads an empty file as an empty registry, which leaves only the default
			// location; the finally block puts the saved file back for other tests.
			Files.writeString(registry, "");
			open();
			assertEquals(Registry.DEFAULT_LOCATION, this.<Text>control("edPath").getText());
		} finally {
			Files.writeString(registry, saved);
		}
	}

	@Test
	public void attachBoxEnablesPathAndOptions() throws Exception {
		open();
		// The attach box starts checked, so the first click switches it off and must disable the
		// three controls, and the second click switches it back on.
		for (boolean on : new boolean[] { false, true }) {
			click("chbLoad");
			for (String name : new String[] { "lbPath", "edPath", "btnOptions" })
				assertEquals(on, this.<Control>control(name).getEnabled(), name);
		}
	}

	@Test
	public void optionsButtonShowsTheDllOptions() throws Throwable {
		open();
		assertEquals(List.of("PrefsShow 0.0"), Dll.calls(() -> click("btnOptions")));
	}

	@Test
	public void okStoresAllAndAttachesWhenThePathChanged() throws Throwable {
		open();
		this.<Text>control("edFilter").setText(".*\\.sql");
		this.<Text>control("edPath").setText("D:\\Other\\SqlAssist.dll");
		click("chbDebug");
		// With the path changed, OK attaches again and logs the same two calls that startup logs.
		assertEquals(List.of("CbtHookInit1 0.0", "DocumentManagerEntry 5.0"), Dll.calls(this::ok));
		assertEquals(".*\\.sql", store.getString(IConst.PREF_FILTER));
		assertEquals("D:\\Other\\SqlAssist.dll", store.getString(IConst.PREF_SA_DLL));
		assertTrue(store.getBoolean(IConst.PREF_SA_ATTACH));
		assertTrue(store.getBoolean(IConst.PREF_DEBUG));
		assertTrue(ShellCtrl.DEBUG);
		assertEquals(".*\\.sql", pattern());
	}

	@Test
	public void okAttachesWhenAttachWasSwitchedOn() throws Throwable {
		store.setValue(IConst.PREF_SA_ATTACH, false);
		open();
		click("chbLoad");
		assertEquals(List.of("CbtHookInit1 0.0", "DocumentManagerEntry 5.0"), Dll.calls(this::ok));
	}

	@Test
	public void okWithNothingChangedButThePathsCaseAttachesNothing() throws Throwable {
		open();
		Text path = control("edPath");
		// Only the letter case of the path changes, which OK treats as no change, so nothing is
		// attached.
		path.setText(path.getText().toUpperCase());
		assertEquals(List.of(), Dll.calls(this::ok));
	}

	@Test
	public void invalidFilterKeepsThePreviousAndIsReportedEmptySwitchesOff() throws Exception {
		open();
		ShellCtrl.setFilter(".*\\.sql");
		Display display = Display.getCurrent();
		String[] reported = new String[1];
		// The invalid filter opens a modal message, whose event loop runs this queued task; the
		// task closes the message so that setFilter returns, and it leaves the preferences dialog
		// open.
		display.asyncExec(() -> {
			for (Shell shell : display.getShells())
				if (IConst.MSG_TITLE.equals(shell.getText()) && shell != dialog.getShell()) {
					reported[0] = shell.getText();
					shell.close();
				}
		});
		ShellCtrl.setFilter("(");
		assertEquals(IConst.MSG_TITLE, reported[0]);
		assertEquals(".*\\.sql", pattern());
		ShellCtrl.setFilter("");
		assertNull(pattern());
	}
}
