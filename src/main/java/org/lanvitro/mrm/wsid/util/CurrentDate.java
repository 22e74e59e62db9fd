package org.lanvitro.mrm.wsid.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Today's date as it is stored in the lastDateUsed column of MRMWSID.
 */
public class CurrentDate {

	/** ************************************************************************
	 * Return today's date, formatted as yyyy-MM-dd.
	 */
	public static String getFormattedDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}// getFormattedDate
}
