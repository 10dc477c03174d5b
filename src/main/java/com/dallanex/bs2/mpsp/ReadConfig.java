/*
 * Loads config.properties from the classpath root and copies the openssl and certificate directory
 * entries into static fields shared by every instance. Each ReadConfigproperties call reloads the
 * file, and a missing key leaves its field at the last value set.
 */
package com.dallanex.bs2.mpsp;

import com.bs2.core.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

class ReadConfig {

	private static String _WorkPath = "";
	private static String _CertPath = "";

	public ReadConfig() {

	}

	/**
	 * Writes the static fields, so constructing any instance changes what all instances return.
	 */
	public ReadConfig(String work,String cert){
		_CertPath = cert;
		_WorkPath = work;
	}

	public static ReadConfig ReadConfigproperties() {
		String filePath = "/config.properties";
		InputStream in = ReadConfig.class.getResourceAsStream(filePath);
		Properties prop = new Properties();
		try {
			prop.load(in);
		} catch (IOException e) {
			// A load failure is only printed, and the method then continues with whatever keys
			// were read.
			e.printStackTrace();
		} finally {
			Util.close(in);
		}
		if(prop.getProperty("opessl.path") != null){
			_WorkPath = prop.getProperty("opessl.path");
		}

		if(prop.getProperty("cert.path") != null){
			_CertPath = prop.getProperty("cert.path");
		}
        // The constructor writes the same values back into the static fields.
        return new ReadConfig(_WorkPath,_CertPath);
	}

	public String get_WorkPath() {
		return _WorkPath;
	}

	private void set_WorkPath(String workPath) {
		ReadConfig._WorkPath = workPath;
	}

	public String get_CertPath() {
		return _CertPath;
	}

	private void set_CertPath(String certPath) {
		ReadConfig._CertPath = certPath;
	}

	public static void main(String[] args) {
		System.out.println(ReadConfig.ReadConfigproperties().get_CertPath());
	}
}
