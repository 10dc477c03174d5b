package com.bs2.core;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The maker's core logging, with only the member that this project calls.
 */
public class UtilLog {

	/**
	 * getLog() - the commons-logging Log of a class
	 * @param clazz
	 * @return Log
	 */
	public static Log getLog(Class<?> clazz) {
		return LogFactory.getLog(clazz);
	}
}
