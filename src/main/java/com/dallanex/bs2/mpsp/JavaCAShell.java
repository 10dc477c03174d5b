/*
 * Wraps the openssl command line for the certificate authority. Each make_ method builds a command
 * from two places: the work directory, which holds openssl.exe, myca.ini, the CA key and
 * certificate and the serial file, and the certs directory, which holds per-user files named usr
 * plus an extension. exec runs the command and reports success when it exits with code 0. The
 * steps chain through files: make_p10 writes usr.key and usr.p10, make_crt signs usr.p10 into
 * usr.crt, and make_p12 bundles usr.crt and usr.key into usr.p12. get_certsn reads the serial file
 * that openssl updates when make_crt signs.
 */
package com.dallanex.bs2.mpsp;

import com.bs2.core.Util;
import com.bs2.core.UtilLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

class JavaCAShell {
	private static final Log _log = UtilLog.getLog(JavaCAShell.class);
	static final int BUFFER_SIZE = 1000;
	private boolean inDebug = false;
	/**
	 * The process and its streams are fields that each exec overwrites. The synchronized exec
	 * therefore keeps two runs on one instance from sharing them.
	 */
	private Process proc;
	private PrintStream pout;
	private DataInputStream pin;
	private DataInputStream perr;
	private String _WorkPath = "D:/eeca/bin/";
	private String _CertPath = "D:/eeca/certs/";
	
	public JavaCAShell() {}
	public JavaCAShell(boolean debug) {
		this.inDebug = debug;
	}
	private boolean exec(String Cmd, String[] Input) {
		// Splits on whitespace with no quoting, so a path or argument containing a space becomes
		// separate tokens.
		StringTokenizer st = new StringTokenizer(Cmd);
		String[] cmdarray = new String[st.countTokens()];
		for (int i = 0; i < cmdarray.length; i++) {
			cmdarray[i] = st.nextToken();
		}
		return this.exec(cmdarray, Input);
	}
	private synchronized boolean exec(String[] Cmd, String[] Input) {

		boolean rc;
		try {
			proc = Runtime.getRuntime().exec(Cmd);
			pout = new PrintStream(new BufferedOutputStream(proc.getOutputStream()));
			pin = new DataInputStream(new BufferedInputStream(proc.getInputStream()));
			perr = new DataInputStream(new BufferedInputStream(proc.getErrorStream()));
			// Each input string becomes one line on the process's standard input. flush pushes the
			// buffered lines out before stderr is drained.
			if (Input != null) {
				for (int i=0;i<Input.length;i++) {
					pout.println(Input[i]);
				}
				pout.flush();
			}
			// drain stderr until the process closes it
			while (perr.read() != -1);
			// Success means exit code 0. A failure to start the process, or an interruption,
			// yields false instead and is logged only in debug mode.
			rc = proc.waitFor() == 0;
		} catch (IOException | InterruptedException e) {
			if (inDebug) {
				_log.warn("exec() " +e.toString());
			}
			rc = false;
		} finally {
			Util.close(pout);
			Util.close(pin);
			Util.close(perr);
		}
		return rc;
	}
    
	/**
	 * set_path() - set the work path name
	 * @param work directory
	 * @param certificate directory
	 * @return void
	 */
    protected void set_path(String workpath, String certpath) {
        _WorkPath = workpath;
        _CertPath = certpath;
    }  

	/**
	 * get_certsn() - get the current number of certificate
	 * @return String
	 */
	protected String get_certsn() {
		String rs;
		// Reads the first line of myca.srl in the work directory, the serial text openssl keeps
		// there. An empty file gives "0", a missing file "000", and any other read error "00".
		String filename = _WorkPath + "myca.srl";
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
			try {
				rs = in.readLine();
				if (rs == null) rs="0";
			} finally {
				Util.close(in);
			}
			return rs;		
		} catch (FileNotFoundException e) {
			_log.warn("get_certsn() "+e);			
			return "000"; 
		} catch (IOException e) {
			_log.warn("get_certsn() "+filename+"/"+e.getMessage());			
			return "00"; 
		}
	}  
	/**
	 * make_p10() - create key-pair and request
	 * @return boolean
	 */
	protected boolean make_p10(String usr, String pwd, String[] input) {
		boolean rc;
		String[] cmd = {
			_WorkPath + "openssl.exe", "req",
			"-config", _WorkPath + "myca.ini",
			"-newkey", "rsa:2048",
			"-keyout", _CertPath + usr + ".key",
			"-out", _CertPath + usr + ".p10",
			"-passout", "pass:" + pwd };
		// Slot 8 of the input lines is overwritten with the key password. The caller's array must
		// therefore have at least nine entries, and it is changed in place.
		input[8]=pwd;
		rc = this.exec(cmd,input);
		if (!rc) {
			_log.warn("make_p10()...FAIL " + usr);
		}
		return rc;
	}  
	
	/**
	 * make_crt() - issue certificate
	 * @return boolean
	 */
	protected boolean make_crt(String usr, String pwd, int days) {
		boolean rc;
		StringBuffer cmd = new StringBuffer(1024);
		// Built as one string that exec splits on spaces. For example, days 365 gives "x509 -days
		// 365 -req -in <certs>usr.p10". The CA key password is read from myca.pwd, so pwd plays no
		// part here.
		cmd.append(_WorkPath).append("openssl.exe x509 -days " +days );
		cmd.append(" -req -in "  ).append(_CertPath).append(usr).append(".p10");
		cmd.append( " -passin file:").append(_WorkPath).append("myca.pwd"); //myca.key PWD
		cmd.append( " -extensions v3_usr ");
		cmd.append( "-CA ").append(_WorkPath).append("myca.crt ");
		cmd.append( "-CAkey ").append(_WorkPath).append("myca.key ");
		// -CAcreateserial creates the serial file if it does not exist yet.
		cmd.append( "-CAcreateserial -out ").append(_CertPath).append(usr).append(".crt");
		rc = this.exec(cmd.toString(),null);
		if (!rc) {
			_log.warn( "make_crt()...FAIL " + usr);
		}
		return rc;
	}  
	
	/**
	 * make_p12() - create pkcs12
	 * @return boolean
	 */
	protected boolean make_p12(String usr, String pwd) {
		boolean rc;
		// pwd both opens usr.key and protects the new usr.p12.
		String[] cmd = {
			_WorkPath + "openssl.exe", "pkcs12", "-export",
			"-in", _CertPath + usr + ".crt",
			"-inkey", _CertPath + usr + ".key",
			"-passin", "pass:" + pwd,
			"-passout", "pass:" + pwd,
			"-out", _CertPath + usr + ".p12" };
		rc = this.exec(cmd,null);
		if (!rc) {
			_log.warn( "make_p12()...FAIL " + usr);
		}
		return rc;
	}  
	//for test
	public static void main(String[] args) {	
		JavaCAShell shell = new JavaCAShell();
		// These ten input lines follow the order make_p10 expects; the value at slot 8 is replaced
		// by "2222". The eleventh, empty entry is also written, as one more empty line.
		String[] Input = { "CN", "Province", "City", "AcmeCorp", "AcmeUnit", "eBusiness", 
						   "Test User", "user@mail.example", "1111", "Example Org",""};
		shell.set_path("D:/eeca/bin/", "D:/eeca/cert/");
		String SN = shell.get_certsn();
		System.out.println(SN+"     ");
		_log.info("MakeCert for......"+"user_"+SN);
		shell.make_p10("user_"+SN, "2222", Input);
	}
}
