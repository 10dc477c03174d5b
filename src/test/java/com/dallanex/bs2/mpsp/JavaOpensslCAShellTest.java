/*
 * Calls the shell's key, request and certificate methods directly and checks the files they leave
 * under stubs/eeca/certs/ with Java's key and certificate parsers. Each test gets a fresh
 * time-based user name, so its files never meet another test's. PEM files are turned into DER
 * before parsing.
 */
package com.dallanex.bs2.mpsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.junit.Test;

public class JavaOpensslCAShellTest {
	/**
	 * The shell is given bare file names, and the tests read the results back from this directory.
	 */
	static final String CERTS = "stubs/eeca/certs/";
	private final JavaOpensslCAShell shell = new JavaOpensslCAShell();
	/**
	 * JUnit builds a new instance for each test, so every test gets its own name.
	 */
	private final String usr = "shell_" + System.nanoTime();

	/** the DER inside a PEM file */
	static byte[] pem(String file) throws Exception {
		String text = new String(Files.readAllBytes(Paths.get(file)), "ISO8859-1");
		// The regex removes the BEGIN and END lines, and the MIME decoder skips the line breaks
		// left behind.
		return Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]*-----", ""));
	}

	private RSAPrivateCrtKey rsaPrivate(byte[] der) throws Exception {
		return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
	}

	private void randFile() throws Exception {
		// Seed file passed as the random-data argument of the RSA key methods.
		Files.write(Paths.get(CERTS + usr + ".rnd"), "random seed".getBytes());
	}

	@Test
	public void makeP10CrtAndP12IssueAUsersPkcs12() throws Exception {
		String[] input = { "CN", "Beijing", "Haidian", "AcmeCorp", "AcmeCorp", "eBusiness",
				"Shell User", "shell@mail.example", "", "" };
		// Request, certificate and PKCS#12 are made in this order for the same user and password,
		// and the test below shows make_crt fails without a prior request.
		assertTrue(shell.make_p10(usr, "2222", input));
		assertTrue(shell.make_crt(usr, "2222", 365));
		assertTrue(shell.make_p12(usr, "2222"));
		X509Certificate cert = JavaCARequestTest.p12Cert(new FileInputStream(CERTS + usr + ".p12"), "2222");
		assertTrue(cert.getSubjectX500Principal().getName().contains("CN=Shell User"));
		assertEquals(2048, ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength());
	}

	@Test
	public void makeCrtWithoutARequestFails() throws Exception {
		// The user name is fresh, so no request exists, and make_crt reports false instead of
		// throwing.
		assertFalse(shell.make_crt(usr, "2222", 365));
	}

	@Test
	public void gernDSAkeyWritesADsaPrivateKey() throws Exception {
		shell.GernDSAkey(usr + "_param.pem", usr + "_dsa.pem");
		assertTrue(KeyFactory.getInstance("DSA").generatePrivate(
				new PKCS8EncodedKeySpec(pem(CERTS + usr + "_dsa.pem"))) instanceof DSAPrivateKey);
	}

	@Test
	public void getRSAKeyWritesAKeyPair() throws Exception {
		randFile();
		shell.getRSAKey(usr + "_pri.pem", usr + "_pub.pem", usr + ".rnd", 1024);
		RSAPublicKey pub = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(pem(CERTS + usr + "_pub.pem")));
		// Equal moduli show that the two files hold the two halves of one key pair.
		assertEquals(rsaPrivate(pem(CERTS + usr + "_pri.pem")).getModulus(), pub.getModulus());
	}

	@Test
	public void pemDerWritesTheSameRsaKeyAsDer() throws Exception {
		randFile();
		shell.getRSAprikey(usr + "_pri.pem", usr + ".rnd", 1024);
		shell.pemDer(usr + "_pri.pem", usr + "_pri.der");
		// The PEM and DER files must decode to equal private keys.
		assertEquals(rsaPrivate(pem(CERTS + usr + "_pri.pem")),
				rsaPrivate(Files.readAllBytes(Paths.get(CERTS + usr + "_pri.der"))));
	}
}
