package org.lanvitro.mrm.wsid.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Remote home of the WSIDManager session bean.
 */
public interface WSIDManagerHomeInterface extends EJBHome {

	public WSIDManagerRemoteInterface create() throws RemoteException, CreateException;
}
