/*
 * Offers the same openssl steps as a public helper, but takes its paths from ReadConfig when each
 * instance is created. It adds commands for DSA and RSA key pairs and for PEM to DER conversion.
 * Each method builds an openssl command line from the work directory, which holds openssl.exe and
 * the CA files, and the certs directory, where outputs go. exec runs the command and returns true
 * on exit code 0. The composite methods run their steps in order through files: GernDSAkey writes
 * parameters and then the key, and getRSAKey writes the private key and then derives the public
 * key.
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

public class JavaOpensslCAShell {

	private static final Log _log = UtilLog.getLog(JavaOpensslCAShell.class);
	static final int BUFFER_SIZE = 1000;
	private boolean inDebug = false;
	private Process proc;
	private PrintStream pout;
	private DataInputStream pin;
	private DataInputStream perr;
	/**
	 * Both paths come from ReadConfig at construction. set_path can replace them afterwards.
	 */
	private String _WorkPath = ReadConfig.ReadConfigproperties()
	.get_WorkPath();
	private String _CertPath = ReadConfig.ReadConfigproperties()
	.get_CertPath();

	public JavaOpensslCAShell() {
	}

	public JavaOpensslCAShell(boolean debug) {
		this.inDebug = debug;
	}

	/**
	 *             exec()                     
	 * @param Cmd
	 *            要执行的命令行(拼好的)
	 * @param Input
	 *            命令行的输入内容数据         
	 * @return 命令执行完毕且退出码为0则为true
	 */
	public boolean exec(String Cmd, String[] Input) {
		// Splits on whitespace with no quoting, so paths containing spaces break into several
		// arguments.
		StringTokenizer st = new StringTokenizer(Cmd);
		String[] cmdarray = new String[st.countTokens()];
		for (int i = 0; i < cmdarray.length; i++) {
			cmdarray[i] = st.nextToken();
		}
		return this.exec(cmdarray, Input);
	}

	private boolean exec(String[] Cmd, String[] Input) {

		boolean rc;
		try {
			proc = Runtime.getRuntime().exec(Cmd);
			pout = new PrintStream(new BufferedOutputStream(proc
					.getOutputStream()));
			pin = new DataInputStream(new BufferedInputStream(proc
					.getInputStream()));
			perr = new DataInputStream(new BufferedInputStream(proc
					.getErrorStream()));
			if (Input != null) {
				for (int i = 0; i < Input.length; i++) {
					pout.println(Input[i]);
				}
				pout.flush();
			}
			int c;
			// openssl's error output is echoed to standard output while it is drained, each byte
			// cast directly to a char, before waiting for the exit code.
			while ((c = perr.read()) != -1) {
				System.out.print((char) c);
			}
			// A start failure or interruption is caught below and also gives false.
			rc = proc.waitFor() == 0;
		} catch (IOException | InterruptedException e) {
			if (inDebug) {
				_log.warn("exec() " + e.toString());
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
	 * 设置路径                    
	 * 
	 * @param workpath
	 *            工作目录(openssl所在路径)
	 * @param certpath
	 *            证书文件生成路径      
	 */
	public void set_path(String workpath, String certpath) {
		_WorkPath = workpath;
		_CertPath = certpath;
	}

	/**
	 * @return 得到当前证书的的序列号     
	 */
	protected String get_certsn() {
		String rs;
		String filename = _WorkPath + "myca.srl";
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(
					new FileInputStream(filename)));
			try {
				rs = in.readLine();
				if (rs == null)
					rs = "0";
			} finally {
				Util.close(in);
			}
			return rs;
		} catch (FileNotFoundException e) {
			_log.warn("get_certsn() " + e);
			return "000";
		} catch (IOException e) {
			_log.warn("get_certsn() " + filename + "/" + e.getMessage());
			return "00";
		}
	}

	/**
	 * 生成私钥及证书申请                 
	 * @param usr
	 *            用户文件名(不含扩展名)                 
	 * @param pwd
	 *            私钥密码                         
	 * @param input
	 *            openssl执行所需的输入(pkcs10的subject属性)      
	 * @return 生成结果,true为成功
	 */
	public boolean make_p10(String usr, String pwd, String[] input) {
		boolean rc;
		String[] cmd = {
				_WorkPath + "openssl.exe", "req",
				"-config", _WorkPath + "myca.ini",
				"-newkey", "rsa:2048",
				"-keyout", _CertPath + usr + ".key",
				"-out", _CertPath + usr + ".p10",
				"-passout", "pass:" + pwd };
		// Overwrites slot 8 of the caller's array in place, so the array needs at least nine
		// entries.
		input[8] = pwd;
		StringBuffer line = new StringBuffer(1024);
		// Logs every argument except the last one, pass:<password>, which appears masked as
		// pass:****.
		for (int i = 0; i < cmd.length - 1; i++) {
			line.append(cmd[i]).append(' ');
		}
		_log.debug("make_p10(): " + line + "pass:****");
		rc = this.exec(cmd, input);
		if (!rc) {
			_log.warn("make_p10()...FAIL " + usr);
		} else {
			_log.debug("make_p10()...SUCC " + usr);
		}
		return rc;
	}

	/**
	 * 申请证书
	 * 
	 * @param usr
	 *            用户文件名(不含扩展名)                  
	 * @param pwd
	 *            私钥密码(未使用)                          
	 * @param days
	 *            证书有效时间
	 * @return 结果,true为成功
	 */
	public boolean make_crt(String usr, String pwd, int days) {
		boolean rc;
		StringBuffer cmd = new StringBuffer(1024);
		// For example, days 730 gives "openssl.exe x509 -days 730 -req -in <certs>usr.p10 ... -out
		// <certs>usr.crt". The CA key's password comes from myca.pwd in the work directory.
		cmd.append(_WorkPath).append("openssl.exe x509 -days " + days);
		cmd.append(" -req -in ").append(_CertPath).append(usr).append(".p10");
		cmd.append(" -passin file:").append(_WorkPath).append("myca.pwd"); // myca.key PWD
		cmd.append(" -extensions v3_usr ");
		cmd.append("-CA ").append(_WorkPath).append("myca.crt ");
		cmd.append("-CAkey ").append(_WorkPath).append("myca.key ");
		// -CAcreateserial creates the CA serial file if it is absent, so signing works on a fresh
		// work directory.
		cmd.append("-CAcreateserial -out ").append(_CertPath).append(usr)
				.append(".crt");
		rc = this.exec(cmd.toString(), null);
		if (!rc) {
			_log.warn("make_crt()...FAIL " + usr);
		}
		return rc;
	}

	/**
	 * 生成pkcs12
	 * 
	 * @param usr
	 *            用户文件名(不含扩展名)                         
	 * @param pwd
	 *            密码                          
	 * @return  生成结果，true为成功
	 */
	public boolean make_p12(String usr, String pwd) {
		boolean rc;
		String[] cmd = {
				_WorkPath + "openssl.exe", "pkcs12", "-export",
				"-in", _CertPath + usr + ".crt",
				"-inkey", _CertPath + usr + ".key",
				"-passin", "pass:" + pwd,
				"-passout", "pass:" + pwd,
				"-out", _CertPath + usr + ".p12" };
		rc = this.exec(cmd, null);
		if (!rc) {
			_log.warn("make_p12()...FAIL " + usr);
		}
		return rc;
	}

	//生成DSA密钥的过程    
	/**
	 * 生成DSA参数
	 * 
	 * @param usrfile
	 *            参数保存文件名
	 * @return 生成是否成功
	 */

	protected boolean GernDsaparameter(String usrfile) {
		boolean rc;
		StringBuffer cmd = new StringBuffer(1024);
		// For example, usrfile dsa.pem gives "openssl.exe dsaparam -genkey -out <certs>dsa.pem
		// 1024", a 1024-bit parameter set that also carries a generated key.
		cmd.append(_WorkPath).append("openssl.exe dsaparam -genkey ");
		cmd.append("-out ").append(_CertPath).append(usrfile).append(" 1024");
		rc = this.exec(cmd.toString(), null);
		if (!rc) {
			_log.warn("make_p12()...FAIL ");
		} else {
			_log.debug("make_p12()...SUCC ");
		}
		return rc;
	}

	/**
	 * 生成DSA密钥
	 * 
	 * @param usrfile
	 *            DSA参数文件
	 * @param prifile
	 *            私钥文件
	 * @return 是否成功
	 */
	public boolean GernDSAkey(String usrfile, String prifile) {
		boolean rc;
		StringBuffer cmd = new StringBuffer(1024);
		// The parameter step's result is ignored. gendsa then reads that parameter file from the
		// certs directory and writes the private key to prifile.
		this.GernDsaparameter(usrfile);
		cmd.append(_WorkPath).append("openssl.exe gendsa  ");
		cmd.append("-out ").append(_CertPath).append(prifile + "  ");
		cmd.append(_CertPath).append(usrfile).append("  ");
		rc = this.exec(cmd.toString(), null);
		if (!rc) {
			_log.warn("make_p12()...FAIL ");
		} else {
			_log.debug("make_p12()...SUCC ");
		}
		return rc;
	}
	
	//生成RSA密钥
	/**
	 * 生成RSA私钥
	 * 
	 * @param randfile
	 *            设置私钥的产生随机数                           
	 * @return 是否成功
	 */
	public boolean getRSAprikey(String rsaprikeyfile, String randfile, int size) {
		boolean rc;
		StringBuffer cmd = new StringBuffer(1024);
		cmd.append(_WorkPath).append("openssl.exe genrsa  ");
		// -rand seeds the generator from the named file in the certs directory. The trailing size
		// is the key length in bits, for example 2048.
		cmd.append("-rand ").append(_CertPath).append(randfile).append("  ");
		cmd.append(" -out ").append(_CertPath).append(rsaprikeyfile);
		cmd.append(" " + size);
		rc = this.exec(cmd.toString(), null);
		if (!rc) {
			_log.warn("make_p12()...FAIL ");
		}
		return rc;
	}

	/**
	 * 生成RSA公钥 
	 * 
	 * @param privatKeyfile
	 *            私钥文件 
	 * @param usrfile
	 *            保存的公钥文件                              
	 * @return 是否成功
	 */
	public boolean getRSApubkey(String privatKeyfile, String usrfile) {
		boolean rc;
		StringBuffer cmd = new StringBuffer(1024);
		// -pubout writes only the public half of the given private key to usrfile.
		cmd.append(_WorkPath).append("openssl.exe  rsa -in ");
		cmd.append(_CertPath).append(privatKeyfile);
		cmd.append(" -pubout -out ").append(_CertPath).append(usrfile).append(
				" ");
		rc = this.exec(cmd.toString(), null);
		if (!rc) {
			_log.warn("make_p12()...FAIL ");
		}
		return rc;
	}

	/**
	 * 生成RSA密钥
	 * 
	 * @param privatKeyfile
	 *            私钥文件   
	 * @param usrfile
	 *            公钥文件   
	 * @param randfile
	 *            随机参数                         
	 * @param size
	 *            设置私钥的大小 
	 * @return 是否成功
	 */

	public boolean getRSAKey(String privatKeyfile, String usrfile,
			String randfile, int size) {
		boolean rs;
		// The private key step's result is ignored, so the returned value reflects only the public
		// key step.
		this.getRSAprikey(privatKeyfile, randfile, size);
		rs = this.getRSApubkey(privatKeyfile, usrfile);
		return rs;

	}

	//转换格式
	/**
	 * 
	 * 将RSA密钥转换为DER格式
	 * @param pem
	 *            输入文件
	 * @param Der
	 *            转换后的文件                  
	 * @return 生成是否成功
	 */
	public boolean pemDer(String pem, String Der) {

		boolean rc;
		StringBuffer cmd = new StringBuffer(1024);
		// Reads the PEM RSA key and writes it in DER form. Both file names are relative to the
		// certs directory.
		cmd.append(_WorkPath).append("openssl.exe  rsa -in ");
		cmd.append(_CertPath).append(pem);
		cmd.append(" -outform der -out ").append(_CertPath).append(Der)
				.append(" ");
		rc = this.exec(cmd.toString(), null);
		if (!rc) {
			_log.warn("make_p12()...FAIL " + Der);
		}
		return rc;
	}

}
