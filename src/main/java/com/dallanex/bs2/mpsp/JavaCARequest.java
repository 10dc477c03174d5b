/*
 * Serves a small certificate authority over HTTP. The request path picks one of three jobs: issue
 * a PKCS#12 bundle from form fields, sign an uploaded PKCS#10 request, or return the CA
 * certificate or certificate list. Issuing runs openssl through one shared JavaCAShell. Each
 * request's files are named from the CA serial read just before issuing, so the serial read and
 * the openssl commands run while holding the shell's lock. init() must run first, because it sets
 * the home directory that every file path is built from and points the shell at those paths.
 * Results go back by copying the produced file into the response.
 */
package com.dallanex.bs2.mpsp;

import com.bs2.core.Util;
import com.bs2.core.UtilLog;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;

public class JavaCARequest extends HttpServlet{
	private static final long serialVersionUID = -2856808600378096527L;
	private static final Log _log = UtilLog.getLog(JavaCARequest.class);
	/**
	 * Shared by all requests and threads. Its monitor is the lock that keeps each serial lookup
	 * together with the openssl runs that use it.
	 */
	private static transient JavaCAShell shell = new JavaCAShell();
	/**
	 * Built with a null home, so no paths are derived here. The defaults below stay in force until
	 * init() calls init_home.
	 */
	private static transient JavaCAParams params = new JavaCAParams(null);
    private static class JavaCAParams  {
        /**
         * These defaults apply only until init_home runs. eeca_root and eeca_list stay null until
         * then, so the /eeca and /eecalist paths depend on init().
         */
        String eeca_home = "c:/eeca";
        String eeca_certs = "C:/eeca/certs/";
        String eeca_bin = "G:/dallanex/sampleca_20100306/eeca_20070307/eeca/bin/";
        String eeca_root = null;
        String eeca_list = null;
        private JavaCAParams(String home) {
            if (home != null) this.init_home(home);
        }
        private void init_home(String home) {
            // A null home falls back to the myca.home environment variable. If that is also unset,
            // eeca_home becomes null and each derived path starts with the text "null".
            if (home != null)
                this.eeca_home = home;
            else
                this.eeca_home = System.getenv("myca.home");
            // Logs the argument rather than the resolved home, so a logged null means the
            // environment value was used.
            _log.debug("# init_home() = " + home);
            // Every path is derived from the home. For example, home c:/ca gives bin c:/ca/bin/,
            // certs c:/ca/certs/ and root c:/ca/bin/myca.crt. The shell receives the same bin and
            // certs directories, so the servlet and openssl use the same files.
            this.eeca_bin   = this.eeca_home + "/bin/";
            this.eeca_certs = this.eeca_home + "/certs/";
            this.eeca_root  = this.eeca_home + "/bin/myca.crt";
            this.eeca_list  = this.eeca_home + "/bin/myca.p7b";
            shell.set_path(this.eeca_bin, this.eeca_certs);
            this.show_path();
        }
        private void show_path() {
            _log.info(this.eeca_home);
            _log.info(this.eeca_certs);
            _log.info(this.eeca_bin);
            _log.info(this.eeca_root);
            _log.info(this.eeca_list);
        }
    }
	public void init() throws ServletException {
		// When the init parameter is absent, init_home falls back to the environment variable of
		// the same name.
		String myca_home = this.getServletConfig().getInitParameter("myca.home");
		_log.debug("# init()..."+myca_home);
        params.init_home(myca_home);
	}

	public void destory() throws IOException {
	
	}
	
	/**
	 * GET is handled exactly like POST, so the form fields may also arrive in the query string.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		this.doPost(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		// Dispatches on the extra path after the servlet mapping. No path, or any unknown path,
		// issues a PKCS#12 bundle; /p10 or /P10 signs an uploaded request; /eeca returns the root
		// certificate; /eecalist returns the PKCS#7 list.
		String pathinfo = request.getPathInfo();
		if (pathinfo == null) {
			this.makeCert4Web(request,response);
		} else if (pathinfo.equals("/p10") || pathinfo.equals("/P10")) {
			this.makeCert4P10(request,response);
		} else if (pathinfo.equals("/eeca")) {
			this.installCA(response, params.eeca_root, "application/pkix-cert");
		} else if (pathinfo.equals("/eecalist")) {
			this.installCA(response, params.eeca_list, "application/x-pkcs7-certificates");
		} else {
			this.makeCert4Web(request,response);
		}
	}
	
	/**
	 * installCA() - install ee ca root certificate
	 * @param  HttpServletResponse response
	 * @param  String    -- CA certificate file
	 * @param  String    -- mime content type
	 * @return void
	 */
	public void installCA(HttpServletResponse response, String caname, String ctype) throws IOException, ServletException {
		PrintWriter sout = response.getWriter();
		try {
			// The content type is set before copying. If the file is missing, it is switched to
			// plain text and the exception text is sent instead.
			response.setContentType(ctype);
			showBIN(caname, sout);
			_log.info("# installCA()...SUCC " + caname);			
		} catch(FileNotFoundException e){
			response.setContentType("text/plain;charset=gb2312");
			sout.println(e.toString());	
			_log.warn("# installCA() "+e);			
		}
	}
	
	/**
	 * makeCert4P10() - issue a certificate for an uploaded pkcs10 request
	 * @param HttpServletRequest 
	 * @param HttpServletRespone
	 * @return void
	 */
	public void makeCert4P10(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		PrintWriter sout = response.getWriter();		
		String PWD = request.getParameter("PWD");
		String P10 = request.getParameter("P10");
		// D must be a decimal number of days. A missing or non-numeric value makes parseInt throw
		// NumberFormatException before any file is written.
		int Days = Integer.parseInt(request.getParameter("D"));
		String user;
		boolean rc;
		synchronized (shell) { // the serial names the files until make_crt moves it on
			// The file base is user_ plus the serial text. For example, serial 0A gives
			// user_0A.p10 and later user_0A.crt in the certs directory.
			user = "user_" + shell.get_certsn();
			// The uploaded request text is written unchanged for openssl to sign. A null P10 makes
			// saveBIN return false, which ends the request with a FAIL message.
			rc = this.saveBIN(params.eeca_certs +user+".p10", P10);
			if (!rc) {
				response.setContentType("text/plain;charset=gb2312");
				sout.println("saveBIN()...FAIL " + user);
				return;
			}		
			rc = this.makeCert4P10(user, PWD, Days);
		}
		if (!rc) {
			response.setContentType("text/plain;charset=gb2312");
			sout.println("makeCert4P10()...FAIL " + user);
			return;
		}
		_log.info("# makeCert4P10() ... SUCC " + user+" for "+request.getRemoteAddr());
		try {
			response.setContentType("application/pkix-cert");
			// Streams the signed certificate back. The name was taken from the serial before
			// make_crt ran, so it still matches the file make_crt wrote.
			showBIN(params.eeca_certs+user+".crt", sout);
		} catch (FileNotFoundException e) {
			response.setContentType("text/plain;charset=gb2312");
			sout.println(e.toString());		
			_log.warn("E MakeCert4P10() "+e);			
		} catch (IOException e) {
			response.setContentType("text/plain;charset=gb2312");
			sout.println(e.toString());	
			_log.warn("E MakeCert4P10() "+params.eeca_certs+"/"+e.getMessage());			
		}
	}
		
	/**
	 * makeCert4Web() - make pkcs12 certificate
	 * @param HttpServletRequest 
	 * @param HttpServletRespone
	 * @return void
	 */
	public void makeCert4Web(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		PrintWriter sout = response.getWriter();
		String C  = request.getParameter("C");
		// Each field's characters are turned back into ISO-8859-1 bytes and read as GB2312, so
		// GB2312 text decoded as Latin-1 by the container is recovered. A missing field makes
		// getParameter return null and this line throw NullPointerException.
		String S  = new String(request.getParameter("S").getBytes("ISO8859-1"),"GB2312");
		String L  = new String(request.getParameter("L").getBytes("ISO8859-1"),"GB2312");
		String O  = new String(request.getParameter("O").getBytes("ISO8859-1"),"GB2312");
		String OU = new String(request.getParameter("OU").getBytes("ISO8859-1"),"GB2312");
		String CN = new String(request.getParameter("CN").getBytes("ISO8859-1"),"GB2312");
		String E  = request.getParameter("E");
		String PWD= request.getParameter("PWD");
		int Days = Integer.parseInt(request.getParameter("D"));
		// These lines are written, one per line, to the standard input of openssl req in this
		// order: C, S, L, O, O, OU, CN, E, PWD, O. make_p10 overwrites index 8 with its password
		// argument, which here is the same PWD.
		String Subject[] = {C,S,L,O,O,OU,CN,E,PWD,O};
		String user;
		boolean rc;
		synchronized (shell) { // the serial names the files until make_crt moves it on
			user = "user_" + shell.get_certsn();
			// Key and request, certificate, and PKCS#12 creation all happen under the lock, since
			// all three use the same serial-based name.
			rc = this.makeCert4Web(user, PWD, Subject, Days);
		}
		if (!rc) {
			response.setContentType("text/plain;charset=gb2312");
			sout.println("makeCert4Web()...FAIL "+user);
			return;
		}
		_log.info("# makeCert4Web() ... SUCC " + user+" for "+request.getRemoteAddr());
		try {
			response.setContentType("application/x-pkcs12");
			// The returned bundle is protected with the same PWD that encrypts the user's private
			// key.
			showBIN(params.eeca_certs+user+".p12", sout);
		} catch (FileNotFoundException e) {
			response.setContentType("text/plain;charset=gb2312");
			sout.println(e.toString());		
			_log.warn("E makeCert4Web() "+e);			
		} catch (IOException e) {
			response.setContentType("text/plain;charset=gb2312");
			sout.println(e.toString());	
			_log.warn("E makeCert4Web() "+params.eeca_certs+"/"+e.getMessage());			
		}
	}

	/**
	 * makeCert4Web() - create private keypair, pkcs10, certificate and pkcs12
	 * @param String user
	 * @param String passwd
	 * @param String Subject header
	 * @param int Days
	 * @return boolean
	 */
	private boolean makeCert4Web(String usr, String pwd, String[] subject, int days)  {
		// Stops at the first failing step. Later files are not made, and files from earlier steps
		// stay in the certs directory.
		boolean rc = shell.make_p10(usr, pwd, subject);
		if (!rc) {
			_log.warn("E make_p10()...FAIL");
			return false;
		}
		rc = shell.make_crt(usr, pwd, days);
		if (!rc) {
			_log.warn("E make_crt()...FAIL");
			return false;
		}
		rc = shell.make_p12(usr, pwd);
		if (!rc) {
			_log.warn("E make_p12()...FAIL");
			return false;
		}
		return true;
	}
	
	/**
	 * makeCert4P10() - issue certificate from the saved pkcs10
	 * @param String user
	 * @param String passwd
	 * @param int Days
	 * @return boolean
	 */
	private boolean makeCert4P10(String usr, String pwd, int days)  {
		// Only signs, so the .p10 must already be saved under the same name.
		boolean rc = shell.make_crt(usr, pwd, days);
		if (!rc) {
			_log.warn("E make_crt()...FAIL");
			return false;
		}
		return true;
	}
	/**
	 * saveBIN() -  save data to a file
	 * @param String fname
	 * @param String fdata
	 * @return boolean
	 */
	private boolean saveBIN(String fname, String fdata) throws IOException {
		try {
			// A null name or null data returns false without creating a file.
			if (fname == null || fdata == null) return false;
			// FileWriter uses the platform default charset and replaces any existing file of that
			// name.
			FileWriter dout = new FileWriter(fname);
			try {
				dout.write(fdata, 0, fdata.length());
			} finally {
				// Closing in finally frees the handle even when write fails. The IOException is
				// then caught below and turned into false.
				Util.close(dout);
			}
			return true;
		} catch (IOException e) {
			_log.warn("E saveBIN() "+e);			
			return false;
		}
	}
	/**
	 * showBIN() - display file to HttpRespone
	 * @param String fanme
	 * @param PrintWriter
	 * @return void
	 */
	private void showBIN(String fname, PrintWriter out) throws FileNotFoundException, IOException {
		int c;
		// Copies byte by byte until read returns -1 at end of file. Each byte value from 0 to 255
		// is written to the writer as that character code.
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fname)));
		try {
		while ( (c = in.read()) != -1) out.write(c);	
		} finally {
			Util.close(in);
		}
	}
}
