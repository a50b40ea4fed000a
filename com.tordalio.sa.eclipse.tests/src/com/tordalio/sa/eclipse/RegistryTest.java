/*
 * Rewrites the stub registry file to check the order in which Registry looks up the install
 * folder. It restores the saved file afterwards, so other tests see the file unchanged.
 */
package com.tordalio.sa.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

public class RegistryTest {

	@Test
	public void dllPathFromMachineThenUserInstallElseDefault() throws Exception {
		Path file = Paths.get(System.getenv("SA_REGISTRY"));
		String saved = Files.readString(file);
		// Takes the key path from the file's first section header, from its first backslash
		// through the closing bracket, so the rewritten headers keep that bracket.
		String key = saved.substring(saved.indexOf('\\'), saved.indexOf(']') + 1);
		try {
			Files.writeString(file, "[HKEY_CURRENT_USER" + key + "\nInstallLocation=D:\\User\n"
					+ "[HKEY_LOCAL_MACHINE" + key + "\nInstallLocation=D:\\Machine\\\n");
			// The machine value wins over the user value, and its trailing backslash is not
			// doubled before bin64.
			assertEquals("D:\\Machine\\bin64\\SqlAssist.dll", Registry.getSqlAssistDllPath());
			Files.writeString(file, "[HKEY_CURRENT_USER" + key + "\nInstallLocation=D:\\User\n");
			assertEquals("D:\\User\\bin64\\SqlAssist.dll", Registry.getSqlAssistDllPath());
			Files.writeString(file, "");
			assertEquals(Plugin.inst.getPreferenceStore().getDefaultString(IConst.PREF_SA_DLL),
					Registry.getSqlAssistDllPath());
		} finally {
			Files.writeString(file, saved);
		}
	}

	@Test
	public void unknownRootName() {
		assertThrows(RuntimeException.class, () -> Registry.getKey("HKEY_ELSEWHERE"));
		assertFalse(Registry.isValuePresent("HKEY_ELSEWHERE", "SOFTWARE", "InstallLocation"));
	}
}
