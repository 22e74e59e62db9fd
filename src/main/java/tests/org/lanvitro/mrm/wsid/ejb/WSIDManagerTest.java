/*
 * A servlet that, on POST, runs seven checks against the WSIDManager EJB and WSIDManagerUtility.
 * Each check appends one HTML line to the shared buffer, and the collected text is forwarded as
 * the "messages" request attribute to /testIndex.jspx. Each check catches its own naming, remote,
 * create and, where used, SQL exceptions, so one failure is reported and the later checks still
 * run. Checks C and D share the user "Robin": D deletes the record C creates, so their order
 * matters. E, F and G each use their own suffixed user name and delete that record before judging
 * their results.
 */
package tests.org.lanvitro.mrm.wsid.ejb;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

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
import javax.sql.DataSource;

import org.lanvitro.mrm.wsid.bean.WSIDDataBean;
import org.lanvitro.mrm.wsid.ejb.WSIDManagerHomeInterface;
import org.lanvitro.mrm.wsid.ejb.WSIDManagerRemoteInterface;
import org.lanvitro.mrm.wsid.ejbAccess.WSIDManagerUtility;

public class WSIDManagerTest extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Every check, and createEJB, looks this name up afresh through a new InitialContext.
	 */
	String jndiName = "java:comp/env/ejb/" + "WSIDManager";
	String userName = "Robin";
	String question = "What's my name?";
	String answer = "Robin";
	/**
	 * Shared by all requests to this servlet: handleRequest runs one request at a time and clears
	 * it first, so a page shows only its own results.
	 */
	StringBuffer messages = new StringBuffer();

	public void init() throws ServletException {
	}// init

	/**
	 * The body is empty, so a GET runs no checks and gets no content.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
	}// doGet(HttpServletRequest, HttpServletResponse)

	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		handleRequest(req, res);
	}// doPost(HttpServletRequest, HttpServletResponse)

	private synchronized void handleRequest(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		this.messages.setLength(0);
		// Run the tests
		testLookup();
		testCallStub();
		testCreateWSID();
		// C creates the record for "Robin" and D removes it; swapped, D would find nothing to
		// delete and the record would remain after the run.
		testDeleteWSID();
		testCheckAndGetWSIDManager();
		testGetWSIDDataBean();
		testIsValid();

		// The JSPX page reads this attribute from the same request, which forward passes on.
		req.setAttribute("messages", this.messages.toString());
		res.setContentType("text/html");
		ServletContext context = getServletContext();
		RequestDispatcher dispatcher = context
				.getRequestDispatcher("/testIndex.jspx");
		// Nothing is written to the response before this, so the forward does not meet an already
		// committed response.
		dispatcher.forward(req, res);

	}// handleRequest

	// A) Test if the EJB can be looked up by its JNDI name
	private void testLookup() {
		try {
			Context ctx = new InitialContext();
			// The returned object is not used; success means only that the name is bound.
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
			WSIDManagerHomeInterface home = (WSIDManagerHomeInterface) PortableRemoteObject
					.narrow(obj, WSIDManagerHomeInterface.class);
			// The created bean is discarded; reaching the next line means narrowing and create
			// both returned without exception.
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
			// If the bean or the fetched wsID is null, no line is added for C at all, so a missing
			// "[testCreateWSID]" line marks that failure.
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
			String wsid = ejBean.getWsID(this.userName);
			// A null wsID is taken to mean that no record remains for the user.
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

	// E) Test that the utility creates a new user, then validates the same user, and gives null
	// for a wrong answer or a null argument
	public void testCheckAndGetWSIDManager() {
		// The suffix gives "RobinUtility", which keeps this record apart from the "Robin" record
		// used by C and D.
		String user = this.userName + "Utility";
		try {
			WSIDDataBean created = WSIDManagerUtility.checkAndGetWSIDManager(user,
					this.question, this.answer);
			WSIDDataBean validated = WSIDManagerUtility.checkAndGetWSIDManager(
					user, this.question, this.answer);
			WSIDDataBean wrong = WSIDManagerUtility.checkAndGetWSIDManager(user,
					this.question, this.answer + "x");
			WSIDDataBean noUser = WSIDManagerUtility.checkAndGetWSIDManager(null,
					this.question, this.answer);
			// The record is deleted before the results are judged, so every path that reaches here
			// cleans up; an exception in the calls above skips the delete.
			createEJB().deleteWSID(user);
			// Conditions are tested in order and only the first failure is reported. Call 1 must
			// return "Created new record for user RobinUtility.", call 2 must return "User is
			// validated.", and calls 3 and 4 must both return null.
			if (created == null
					|| !("Created new record for user " + user + ".").equals(created.getMessage()))
				this.messages.append("[testCheckAndGetWSIDManager] "
						+ "ERROR, did not create the user;<br/>");
			else if (validated == null
					|| !"User is validated.".equals(validated.getMessage()))
				this.messages.append("[testCheckAndGetWSIDManager] "
						+ "ERROR, did not validate the user;<br/>");
			else if (wrong != null || noUser != null)
				this.messages.append("[testCheckAndGetWSIDManager] "
						+ "ERROR, did not refuse a wrong answer or a null user;<br/>");
			else
				this.messages.append("[testCheckAndGetWSIDManager] was successful;<br/>");
		} // try
		catch (NamingException | RemoteException | CreateException e) {
			this.messages.append("[testCheckAndGetWSIDManager] " + e.getMessage()
					+ ";<br/>");
		}// catch
	}// testCheckAndGetWSIDManager

	// F) Test that a user is validated by question and answer, and gets the stored wsID, and
	// that the table does not hold the answer itself
	public void testGetWSIDDataBean() {
		String user = this.userName + "DataBean";
		try {
			WSIDManagerRemoteInterface ejBean = createEJB();
			ejBean.createWSID(user, this.question, this.answer);
			WSIDDataBean valid = ejBean.getWSIDDataBean(user, this.question, this.answer);
			WSIDDataBean wrong = ejBean.getWSIDDataBean(user, this.question, this.answer + "x");
			String wsid = ejBean.getWsID(user);
			String storedAnswer = null;
			// Reads the MRMWSID table directly through this data source, outside the EJB, to see
			// what is stored as the answer.
			DataSource ds = (DataSource) new InitialContext().lookup("java:/mrmWSIDDS");
			try (Connection conn = ds.getConnection(); PreparedStatement ps = conn
					.prepareStatement("SELECT securityAnswer FROM MRMWSID where userName=?")) {
				ps.setString(1, user);
				// try-with-resources closes the statement and connection, and closing the
				// statement also closes this result set.
				ResultSet rs = ps.executeQuery();
				if (rs.next())
					storedAnswer = rs.getString(1);
			}
			ejBean.deleteWSID(user);
			// The bean from a correct answer must carry the same wsID that getWsID returns for the
			// user.
			if (valid == null || wsid == null || !wsid.equals(valid.getWsID()))
				this.messages.append("[testGetWSIDDataBean] "
						+ "ERROR, did not return the stored wsID;<br/>");
			else if (wrong != null)
				this.messages.append("[testGetWSIDDataBean] "
						+ "ERROR, accepted a wrong answer;<br/>");
			else if (storedAnswer == null || storedAnswer.equals(this.answer))
				this.messages.append("[testGetWSIDDataBean] "
						+ "ERROR, stored the answer in plain text;<br/>");
			else
				this.messages.append("[testGetWSIDDataBean] was successful;<br/>");
		} // try
		catch (NamingException | RemoteException | CreateException | SQLException e) {
			this.messages.append("[testGetWSIDDataBean] " + e.getMessage() + ";<br/>");
		}// catch
	}// testGetWSIDDataBean

	// G) Test that only an issued wsID is valid
	public void testIsValid() {
		String user = this.userName + "IsValid";
		try {
			WSIDManagerRemoteInterface ejBean = createEJB();
			String wsid = ejBean.createWSID(user, this.question, this.answer).getWsID();
			boolean issued = ejBean.isValid(wsid);
			// Appending "x" gives a string that differs from the issued wsID, so isValid must
			// return false for it.
			boolean neverIssued = ejBean.isValid(wsid + "x");
			ejBean.deleteWSID(user);
			if (issued && !neverIssued)
				this.messages.append("[testIsValid] was successful;<br/>");
			else
				this.messages.append("[testIsValid] ERROR, isValid gave " + issued
						+ " for an issued and " + neverIssued + " for a never issued wsID;<br/>");
		} // try
		catch (NamingException | RemoteException | CreateException e) {
			this.messages.append("[testIsValid] " + e.getMessage() + ";<br/>");
		}// catch
	}// testIsValid

	// The EJB, created through its home interface
	private WSIDManagerRemoteInterface createEJB() throws NamingException,
			RemoteException, CreateException {
		Object obj = new InitialContext().lookup(this.jndiName);
		WSIDManagerHomeInterface home = (WSIDManagerHomeInterface) PortableRemoteObject
				.narrow(obj, WSIDManagerHomeInterface.class);
		return home.create();
	}// createEJB

}// WSIDManagerTest
