package tests.org.lanvitro.mrm.wsid.ejb;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.lanvitro.mrm.wsid.bean.WSIDDataBean;
import org.lanvitro.mrm.wsid.ejb.WSIDManagerHomeInterface;
import org.lanvitro.mrm.wsid.ejb.WSIDManagerRemoteInterface;

/**
 * Runs the WSIDManager EJB checks inside the container, where the java:comp/env JNDI name
 * resolves, and shows the results through /testIndex.jspx. Only POST runs them; GET returns an
 * empty response.
 */
public class WSIDManagerTest extends HttpServlet {
	private static final long serialVersionUID = 1L;
	String jndiName = "java:comp/env/ejb/" + "WSIDManager";
	String userName = "Robin";
	String question = "What's my name?";
	String answer = "Robin";
	/**
	 * Shared by all requests to this servlet and never cleared, so each POST adds to the output of
	 * earlier ones.
	 */
	StringBuffer messages = new StringBuffer();

	public void init() throws ServletException {
	}// init

	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
	}// doGet(HttpServletRequest, HttpServletResponse)

	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		handleRequest(req, res);
	}// doPost(HttpServletRequest, HttpServletResponse)

	private void handleRequest(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		// Run the tests
		testLookup();
		// Order matters: testDeleteWSID expects to remove the record made by testCreateWSID. Each
		// test catches its own exceptions, so a failure is reported and the next test still runs.
		testCallStub();
		testCreateWSID();
		testDeleteWSID();

		// Entries end in "<br/>" because the response is served as text/html.
		req.setAttribute("messages", this.messages.toString());
		res.setContentType("text/html");
		ServletContext context = getServletContext();
		RequestDispatcher dispatcher = context
				.getRequestDispatcher("/testIndex.jspx");
		dispatcher.forward(req, res);

	}// handleRequest

	// A) Test if the EJB can be looked up by its JNDI name
	private void testLookup() {
		try {
			Context ctx = new InitialContext();
			ctx.lookup(this.jndiName);
			this.messages.append("[testLookup] was successful;<br/>");
		} // try
		catch (NamingException e) {
			this.messages.append("[testLookup] " + e.getMessage() + ";<br/>");
		}// catch
	}// testLookup

	// B) Test if the "create" function of the home interface works
	// i.e., the EJB stub can be called.
	public void testCallStub() {
		try {
			Context ctx = new InitialContext();
			Object obj = ctx.lookup(this.jndiName);
			// narrow is used to cast a remote home reference obtained over RMI-IIOP, where a plain
			// cast can fail.
			WSIDManagerHomeInterface home = (WSIDManagerHomeInterface) PortableRemoteObject
					.narrow(obj, WSIDManagerHomeInterface.class);
			home.create();
			this.messages.append("[testCallStub] was successful;<br/>");
		} // try
		catch (NamingException e) {
			this.messages.append("[testCallStub] " + e.getMessage() + ";<br/>");
		} catch (RemoteException e) {
			this.messages.append("[testCallStub] " + e.getMessage() + ";<br/>");
		} catch (CreateException e) {
			this.messages.append("[testCallStub] " + e.getMessage() + ";<br/>");
		}// catch
	}// testCallStub

	// C) Test if "create" function actually creates a wsid
	public void testCreateWSID() {
		try {
			Context ctx = new InitialContext();
			Object obj = ctx.lookup(this.jndiName);
			WSIDManagerHomeInterface home = (WSIDManagerHomeInterface) PortableRemoteObject
					.narrow(obj, WSIDManagerHomeInterface.class);
			WSIDManagerRemoteInterface ejBean = home.create();
			WSIDDataBean dataBean = ejBean.createWSID(this.userName,
					this.question, this.answer);
			// If either value is null, nothing is appended, so a failure here shows only as a
			// missing line.
			if (dataBean != null) {
				String wsid = ejBean.getWsID(this.userName);
				if (wsid != null) {
					this
							.messages
							.append("[testCreateWSID] was successful;<br/>");
				}
			}

		} // try
		catch (NamingException e) {
			this.messages.append("[testCreateWSID] " + e.getMessage()
					+ ";<br/>");
		} catch (RemoteException e) {
			this.messages.append("[testCreateWSID] " + e.getMessage()
					+ ";<br/>");
		} catch (CreateException e) {
			this.messages.append("[testCreateWSID] " + e.getMessage()
					+ ";<br/>");
		}// catch
	}// testCreateWSID

	// D) Test deleting the WSID
	public void testDeleteWSID() {
		try {
			Context ctx = new InitialContext();
			Object obj = ctx.lookup(this.jndiName);
			WSIDManagerHomeInterface home = (WSIDManagerHomeInterface) PortableRemoteObject
					.narrow(obj, WSIDManagerHomeInterface.class);
			WSIDManagerRemoteInterface ejBean = home.create();
			ejBean.deleteWSID(this.userName);
			// After deletion, the lookup must return null for the test to count as successful.
			String wsid = ejBean.getWsID(this.userName);
			if (wsid == null)
				this
						.messages
						.append("[testDeleteWSID] was successful;<br/>");
			else
				this.messages.append("[testDeleteWSID] "
						+ "ERROR, did not delete record;<br/>");

		} // try
		catch (NamingException e) {
			this.messages.append("[testDeleteWSID] " + e.getMessage()
					+ ";<br/>");
		} catch (RemoteException e) {
			this.messages.append("[testDeleteWSID] " + e.getMessage()
					+ ";<br/>");
		} catch (CreateException e) {
			this.messages.append("[testDeleteWSID] " + e.getMessage()
					+ ";<br/>");
		}// catch
	}// testDeleteWSID

}// WSIDManagerTest
