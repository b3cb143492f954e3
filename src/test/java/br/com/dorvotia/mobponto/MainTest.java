/*
 * Checks the first screen after a launcher start: Main shows the version and an OK button, and on
 * a fresh Robolectric device pressing OK opens AvisoActivity.
 */
package br.com.dorvotia.mobponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void launcherStartShowsVersionAndOkLeadsANewDeviceToTheNotice() throws Exception {
		Phone phone = new Phone().start();
		String screen = phone.screen();
		assertTrue(screen, screen.contains("== Main =="));
		assertTrue(screen, screen.contains("Versão: 1.7.1"));
		assertTrue(screen, screen.contains("button btnOK"));

		phone.click("btnOK");
		assertEquals(AvisoActivity.class, phone.top().getClass());
	}
}
