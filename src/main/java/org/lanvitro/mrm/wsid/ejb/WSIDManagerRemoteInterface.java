/*
 * Declares the remote business calls of the WSID session bean, taking a user name or a WSID
 * string. A client gets an instance from WSIDManagerHomeInterface.create(), and any call can fail
 * with RemoteException.
 */
package org.lanvitro.mrm.wsid.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

import org.lanvitro.mrm.wsid.bean.WSIDDataBean;

/**
 * Remote interface of the WSIDManager session bean; WSIDManagerBean implements these methods.
 */
public interface WSIDManagerRemoteInterface extends EJBObject {

	public WSIDDataBean createWSID(String userName, String question, String answer) throws RemoteException;

	public WSIDDataBean getWSIDDataBean(String userName, String question, String answer) throws RemoteException;

	public boolean updateLastDateUsed(String userName) throws RemoteException;

	public String getWsID(String userName) throws RemoteException;

	public boolean isValid(String wsid) throws RemoteException;

	public boolean deleteWSID(String userName) throws RemoteException;
}
