/*
 * JUnit 3 tests of WSIDDataBean's constructor: that two different users get non-null, differing
 * wsIDs, and that the last-used date is today's formatted date.
 */
package tests.org.lanvitro.mrm.wsid.bean;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.lanvitro.mrm.wsid.bean.WSIDDataBean;
import org.lanvitro.mrm.wsid.util.CurrentDate;

public class WSIDTest extends TestCase {
	String userName = "Robin";
	String securityQuestion = "What is my name?";
	String securityAnswer = "Robin";

	protected void setUp() throws Exception {
	}

	protected void tearDown() throws Exception {
	}

	public void testGetWSID() {
		WSIDDataBean bean1 = new WSIDDataBean(userName, securityQuestion,
				securityAnswer);
		WSIDDataBean bean2 = new WSIDDataBean(userName + "x",
				securityQuestion, securityAnswer);
		assertNotNull(bean1.getWsID());
		assertNotNull(bean2.getWsID());
		// The names differ by one character, "Robin" and "Robinx"; because of the random salt, the
		// IDs would also differ for equal inputs.
		assertFalse(bean1.getWsID().equals(bean2.getWsID()));
		assertNotNull(bean2.getLastDateUsed());
	}

	public void testGetLastDateUsed() {
		WSIDDataBean wSIDDataBean = new WSIDDataBean(userName, securityQuestion,
				securityAnswer);
		String today = CurrentDate.getFormattedDate();
		// The bean's date came from the same CurrentDate.getFormattedDate call during
		// construction, since setLastDateUsed() found it null.
		assertEquals(wSIDDataBean.getLastDateUsed(), today);
	}

	public static Test suite() {
		System.out.println("Creating a TestSuite for WSIDDataBean");
		// The suite is built from the class, so it runs each public method whose name starts with
		// "test".
		return new TestSuite(WSIDTest.class);
	}

	public static void main(String[] args) {
		TestRunner.run(suite());
	}
}
