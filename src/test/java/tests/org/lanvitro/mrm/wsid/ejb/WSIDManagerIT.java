package tests.org.lanvitro.mrm.wsid.ejb;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import junit.framework.TestCase;

/**
 * Presses the button of /testIndex.jspx on the WildFly that the build started, and checks that
 * every in-container check of WSIDManagerTest was successful.
 */
public class WSIDManagerIT extends TestCase {

	public void testInContainerChecks() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(
				"http://localhost:8080/mrm-wsid/WSIDManagerTest").openConnection();
		conn.setRequestMethod("POST");
		assertEquals(200, conn.getResponseCode());
		String page;
		try (InputStream in = conn.getInputStream()) {
			page = new String(in.readAllBytes(), "UTF-8");
		}
		String[] checks = { "testLookup", "testCallStub", "testCreateWSID", "testDeleteWSID",
				"testCheckAndGetWSIDManager", "testGetWSIDDataBean", "testIsValid" };
		for (int i = 0; i < checks.length; i++)
			assertTrue(page, page.contains("[" + checks[i] + "] was successful"));
	}// testInContainerChecks
}
