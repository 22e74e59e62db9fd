package org.lanvitro.mrm.wsid.ejbAccess;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.lanvitro.mrm.wsid.bean.WSIDDataBean;
import org.lanvitro.mrm.wsid.ejb.WSIDManagerHomeInterface;
import org.lanvitro.mrm.wsid.ejb.WSIDManagerRemoteInterface;

public class WSIDManagerUtility {

	/**
	 * Static method to check if the user account exists. If it does not
	 * exist create the user account. If it does, validate the user and
	 * return the data bean for the user, or null if not valid.
	 *
	 * @param userName
	 * @param securityQuestion
	 * @param securityAnswer
	 * @return WSIDDataBean
	 * 
	 * @exception NamingException
	 * @exception RemoteException
	 * @exception CreateException
	 * 
	 */
	public static WSIDDataBean checkAndGetWSIDManager(String userName, String securityQuestion, String securityAnswer)
    throws NamingException, RemoteException, CreateException {
		
		if (userName == null || securityQuestion == null || securityAnswer == null)
			return null;
		
		String jndiName = "java:comp/env/ejb/WSIDManager";
		WSIDDataBean dataBean = null;
		String tmpWsID;

            Context ctx = new InitialContext();
            Object obj;
            try {
            	obj = ctx.lookup(jndiName);
            } finally {
            	ctx.close();
            }

            WSIDManagerHomeInterface home = (WSIDManagerHomeInterface) PortableRemoteObject.
                narrow(obj, WSIDManagerHomeInterface.class);

            WSIDManagerRemoteInterface ejBean = home.create();

            //Look up an existing WsID for the user.
            tmpWsID = ejBean.getWsID(userName);
            
            if (tmpWsID == null)
            {
            	//Create user
            	dataBean = ejBean.createWSID(userName,securityQuestion,securityAnswer);
            	dataBean.setMessage("Created new record for user " + userName + ".");
            }
            else
            {
            	//Validate the user and update the last date used
            	dataBean = ejBean.getWSIDDataBean(userName,securityQuestion,securityAnswer);
            	if (dataBean != null)
            		dataBean.setMessage("User is validated.");
            }

		return (dataBean);
	}
	
}
