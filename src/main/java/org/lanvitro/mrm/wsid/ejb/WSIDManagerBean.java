/*
 * Stores and checks user records in the MRMWSID table through JDBC, using a datasource found by
 * JNDI. Each data method opens its own connection through getConnection, runs one prepared
 * statement, and closes the statement and then the connection in a finally block. Any failure
 * inside a data method is logged and rethrown as EJBException. Security answers pass through
 * hashAnswer both when a row is inserted and when one is matched, so the stored and compared
 * values agree. After a successful match, getWSIDDataBean calls updateLastDateUsed, which opens a
 * second connection once the first is closed.
 */
package org.lanvitro.mrm.wsid.ejb;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.lanvitro.mrm.wsid.bean.WSIDDataBean;
import org.lanvitro.mrm.wsid.util.CurrentDate;

public class WSIDManagerBean implements SessionBean {

	private static final long serialVersionUID = 1L;
	private transient Logger log = Logger.getLogger(WSIDManagerBean.class.getName());
	private static final Level WARN_LEVEL = Level.WARN;
	/**
	 * The iteration count is part of every stored hash, so changing it makes existing security
	 * answers stop matching until they are stored again.
	 */
	private static final int HASH_ITERATIONS = 600000;

	/** ************************************************************************
	 * Constructor.
	 * Initialize the class.
	 */
	public void ejbCreate() {
		log.info("Entering method: ejbCreate()");
	}

	/**************************************************************************
	 * 
	 * Activate the bean.
	 * This method is invoked when the bean is activated.
	 * 
	 */
	public void ejbActivate() {
		//The logger is transient and may be null after activation.
		if (log == null)
			log = Logger.getLogger(WSIDManagerBean.class.getName());
		log.info("Entering method: ejbActivate()");
	}

	/**************************************************************************
	 * Passivate the bean.
	 * This method is invoked when the bean is passivated.
	 * 
	 */
	public void ejbPassivate() {
		log.info("Entering method: ejbPassivate()");
	}

	/**************************************************************************
	 * Remove the bean.
	 * This method is invoked when the bean is removed.
	 * 
	 */
	public void ejbRemove() {
		log.info("Entering method: ejbRemove()");
	}

	/**************************************************************************
	 * @param context
	 * Set the session context.
	 *  
	 */
	public void setSessionContext(SessionContext context) {
		// The context is not kept; no method of the bean uses it.
		log.info("Entering method: setSessionContext(SessionContext)");
	}

	/**************************************************************************
	 * Create an account for the user.
	 * Return a data bean for the user.
	 */
	 public WSIDDataBean createWSID(String userName, String question, String answer) {
	 	// Only the answer is masked here; the user name and question are written to the log as
	 	// given.
	 	log.info("createWSID(" + userName + "," + question + ",***)");
	 	// The WSID and last-date values inserted below come from the new WSIDDataBean; this method
	 	// does not compute them.
	 	WSIDDataBean dataBean = new WSIDDataBean(userName, question, answer);
	 	
        Connection conn = null; 
        PreparedStatement ps = null; 
        
        try {
        	conn = this.getConnection();

        	// The order of the columns fixes the meaning of parameter indexes 1 to 5 set below.
        	String sql = "INSERT INTO MRMWSID(userName,securityQuestion,securityAnswer,lastDateUsed,WSID) VALUES(?,?,?,?,?);";
        	ps = conn.prepareStatement(sql);
        	ps.setString(1,dataBean.getUserName());
        	ps.setString(2,dataBean.getSecurityQuestion());
        	// The user name is the salt, so this gives the same string that getWSIDDataBean
        	// computes for the same user and answer, and the SQL equality test works.
        	ps.setString(3,hashAnswer(dataBean.getUserName(), dataBean.getSecurityAnswer()));
        	ps.setString(4,dataBean.getLastDateUsed());
        	ps.setString(5,dataBean.getWsID());
			ps.executeUpdate();

        } catch( Exception ex ) 
        { 
        	dataBean = null;
        	log.error(ex.getMessage());
            // Failures from SQL and from hashing alike end here; only the message is kept and the
            // original exception is not chained as a cause.
            throw new EJBException(ex.getMessage());

        } finally {
            // Close failures are only logged as warnings, so they neither replace the returned
            // bean nor hide the exception that is already propagating.
            if( ps != null ) 
            { 
                try { ps.close(); 
                } catch( SQLException ex ) { 
                    log.log(WARN_LEVEL,"Statement close failed.",ex);
                } 
            }
            
            if( conn != null ) 
            { 
                try { conn.close(); 
                } catch( SQLException ex ) { 
                    log.log(WARN_LEVEL,"Connection close failed.",ex);
                } 
            }
        } 
		
		// Reached only when the insert returned normally.
		return dataBean;
		
	}
	
	 /**************************************************************************
	  * Return the dataBean for the requested user or null if not valid.
	  * @param userName
	  * @param question
	  * @param answer
	  * @return dataBean
	  */
	 public WSIDDataBean getWSIDDataBean(String userName, String question, String answer) { 
        log.info("getWSIDDataBean(" + userName + "," + question + ",***)");
		 
		// Assume the user is not valid.
		WSIDDataBean dataBean = new WSIDDataBean(userName, question, answer);
        Connection conn = null; 
        PreparedStatement ps = null; 
        boolean isValid = false;
		 
        try {
        	conn = this.getConnection();

        	// A row matches only when the user name, question and hashed answer all agree, so a
        	// wrong question or answer gives an empty result rather than an error.
        	String sql = "SELECT * FROM MRMWSID where userName=? AND securityQuestion=? AND securityAnswer=?";
        	ps = conn.prepareStatement(sql);
        	ps.setString(1,userName);
        	ps.setString(2,question);
        	ps.setString(3,hashAnswer(userName, answer));
			
			ResultSet rs = ps.executeQuery();
			
			// If several rows match, the WSID of the last row that is not null is kept; a row
			// whose WSID is null does not count as valid.
			while (rs.next()) {
				String str = rs.getString("WSID");
				if (str != null)
				{
					dataBean.setWsID(str);
					isValid = true;
				}
			}
        } catch( Exception ex ) { 
        	dataBean = null;
        	log.error(ex.getMessage());
            throw new EJBException(ex.getMessage());

        } finally {
        	if( ps != null ) { 
                try { ps.close(); 
                } catch( SQLException ex ) { 
                    log.log(WARN_LEVEL,"Statement close failed.",ex);
                } 
            }
        	
        	if( conn != null ) { 
                try { conn.close(); 
                } catch( SQLException ex ) { 
                    log.log(WARN_LEVEL,"Connection close failed.",ex);
                } 
            }
        }
		 
        // This runs after the first connection is closed; if the date update throws, the caller
        // gets the EJBException instead of the bean.
        if (isValid)
        	updateLastDateUsed(userName);
        else
        	dataBean = null;
		
		return dataBean;
	}
	 
	 /**************************************************************************
	  * Set the last date used of the user's record to today. 
	  * 
	  * @param userName
	  * @return Boolean true if the update was executed
	  * 
	  */
	 public boolean updateLastDateUsed(String userName) { 
        log.info("updateAccount(" + userName + ")");
        boolean successful = false; 
        String today = CurrentDate.getFormattedDate();
        
        Connection conn = null; 
        PreparedStatement ps = null; 
        
        try {
        	conn = this.getConnection();

        	String sql = "UPDATE MRMWSID set lastDateUsed=? where userName=?";
        	ps = conn.prepareStatement(sql);
        	ps.setString(1,today);
        	ps.setString(2,userName);
			// Completes even when no row has this user name, since the number of rows updated is
			// not checked.
			ps.executeUpdate();
			successful = true;
        } catch( Exception ex ) { 
            log.error(ex.getMessage());
            throw new EJBException(ex.toString());
        } finally {
        	if( ps != null ) { 
                try { ps.close(); 
                } catch( SQLException ex ) { 
                    log.log(WARN_LEVEL,"Statement close failed.",ex);
                } 
            }
        	
        	if( conn != null ) { 
                try { conn.close(); 
                } catch( SQLException ex ) { 
                    log.log(WARN_LEVEL,"Connection close failed.",ex);
                } 
            }
        }
		
		// Always true on a normal return, because every failure throws instead of leaving the flag
		// false.
		return successful;
	}

	/**************************************************************************
	 * Look up the WsID of the user. 
	 * 
	 * @param userName
	 * @return the WsID, or null if the user has none
	 * 
	 */
	public String getWsID(String userName) { 
       log.info("getWsID(" + userName + ")");
       String wsid = null; 
       
       Connection conn = null; 
       PreparedStatement ps = null; 
       
       try {
       	conn = this.getConnection();

       	String sql = "SELECT WSID FROM MRMWSID where userName=?";
       	ps = conn.prepareStatement(sql);
       	ps.setString(1,userName);
			
		ResultSet rs = ps.executeQuery();
			
		// Keeps the last WSID that is not null; with no matching row the result stays null, which
		// the access utility reads as "no account yet".
		while (rs.next()) {
			String str = rs.getString("WSID");
			if (str != null)
			{
				wsid = str;
			}
		}
       } catch( Exception ex ) { 
           log.error(ex.getMessage());
           throw new EJBException(ex.toString());
       } finally {
       	if( ps != null ) { 
               try { ps.close(); 
               } catch( SQLException ex ) { 
                   log.log(WARN_LEVEL,"Statement close failed.",ex);
               } 
           }
       	
       	if( conn != null ) { 
               try { conn.close(); 
               } catch( SQLException ex ) { 
                   log.log(WARN_LEVEL,"Connection close failed.",ex);
               } 
           }
       }
		
		return wsid;
	}
	
	/**************************************************************************
	 * Check whether the WsID exists in the MRMWSID table. 
	 * 
	 * @param wsid
	 * @return Boolean true if the WsID was found
	 * 
	 */
	public boolean isValid(String wsid) { 
		boolean isValid = false;
       log.info("isValid(" + wsid + ")");
       
       Connection conn = null; 
       PreparedStatement ps = null; 
       
       try {
       	conn = this.getConnection();

       	// The result is true when at least one row with a non-null WSID matches; a null argument
       	// matches no row under SQL comparison rules.
       	String sql = "SELECT WSID FROM MRMWSID where WSID=?";
       	ps = conn.prepareStatement(sql);
       	ps.setString(1,wsid);
			
		ResultSet rs = ps.executeQuery();
			
		while (rs.next()) {
			String str = rs.getString("WSID");
			if (str != null)
			{
				isValid = true;
			}
		}
       } catch( Exception ex ) { 
           log.error(ex.getMessage());
           throw new EJBException(ex.toString());
       } finally {
       	if( ps != null ) { 
               try { ps.close(); 
               } catch( SQLException ex ) { 
                   log.log(WARN_LEVEL,"Statement close failed.",ex);
               } 
           }
       	
       	if( conn != null ) { 
               try { conn.close(); 
               } catch( SQLException ex ) { 
                   log.log(WARN_LEVEL,"Connection close failed.",ex);
               } 
           }
       }
		
		return isValid;
	}
	
	 /**************************************************************************
	  * Remove the account from the MRMWSID table.
	  *	@param userName
	  */
	 public boolean deleteWSID(String userName) { 
        log.info("removeWSID(" + userName + ")");
        boolean successful = false;
        
        Connection conn = null; 
		PreparedStatement ps = null; 
        
        try {
        	conn = this.getConnection();
        	
        	// Removes every row with this user name and still reports true when none existed.
        	String sql = "DELETE FROM MRMWSID WHERE userName=?;";
        	ps = conn.prepareStatement(sql);
        	ps.setString(1,userName);
			ps.executeUpdate();
			successful = true;


        } catch( Exception ex ) 
        { 
            // Unlike the other data methods, nothing is logged before the exception is thrown.
            throw new EJBException(ex.toString());
        } finally {
            if( ps != null ) 
            { 
                try { ps.close(); 
                } catch( SQLException ex ) { 
                    log.log(WARN_LEVEL,"Statement close failed.",ex);
                } 
            }
            
            if( conn != null ) 
            { 
                try { conn.close(); 
                } catch( SQLException ex ) { 
                    log.log(WARN_LEVEL,"Connection close failed.",ex);
                } 
            }
        } 
        
        return successful;
	}
	
	/** **********************************************************************
	  * 
	  * Hash the security answer with PBKDF2, salted with the user name, so the
	  * table never holds the answer itself. The same user and answer give the
	  * same hash, which the SQL compares as it did the answer.
	  * 
	  */
	private String hashAnswer(String userName, String answer) throws GeneralSecurityException
	{
		// The prefix keeps the salt non-empty for an empty user name.
		byte[] salt = ("MRMWSID:" + userName).getBytes(StandardCharsets.UTF_8);
		// A 256-bit key gives 32 bytes of output, which Base64 encodes as 44 characters (11 groups
		// of 3 bytes, 4 characters each, the last group padded).
		PBEKeySpec spec = new PBEKeySpec(answer.toCharArray(), salt, HASH_ITERATIONS, 256);
		// If the runtime lacks this algorithm, the GeneralSecurityException reaches the callers'
		// catch blocks and becomes an EJBException.
		byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		return Base64.getEncoder().encodeToString(hash);
	}

	/** **********************************************************************
	  * 
	  * Get a connection from the datasource; throw EJBException with the cause if that fails.
	  * 
	  */
	private Connection getConnection()  
	{ 
		Connection conn = null;

	  	DataSource ds;
		Context context = null;
	  	try {
	  		context = new InitialContext(); 
			try {
				// The inner finally closes the naming context even when the lookup fails; the
				// datasource reference obtained here is still used after the close.
				ds = (DataSource)context.lookup("java:/mrmWSIDDS"); 
			} finally {
				context.close();
			}
			// The caller owns the returned connection and must close it, as each data method does
			// in its finally block.
			conn = ds.getConnection(); 

	  	} catch( NamingException e) { 
	          log.error("Cound not find datasource in context." + e.toString()); 
	          throw new EJBException(e.toString(), e);
	  
	  	} catch( SQLException e) 
	  	{
	  		log.error("Could not get datasource connection." + e.toString());
	  		// Both lookup and connection failures keep the original exception as the cause, unlike
	  		// the data methods, which pass only its text.
	  		throw new EJBException(e.toString(), e);
	  	}
		return conn;
	}
}
