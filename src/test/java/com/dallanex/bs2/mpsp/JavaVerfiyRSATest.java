/*
 * Signs a text file with one RSA key pair, then checks that VerfiyRSA returns the text with that
 * pair's public key and null with another pair's.
 */
package com.dallanex.bs2.mpsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class JavaVerfiyRSATest {

	@Test
	public void verfiyRSARecoversWhatSignPRSASignedOnlyWithItsPublicKey() throws Exception {
		String usr = "verfiy_" + System.nanoTime(), path = JavaOpensslCAShellTest.CERTS + usr;
		Files.write(Paths.get(path + ".txt"), "signed text".getBytes());
		JavaOpensslCAShell shell = new JavaOpensslCAShell();
		// The text file also serves as the seed file. Key names are relative to the certs
		// directory, while the sign and verify calls take full paths.
		shell.getRSAKey(usr + "_a.pem", usr + "_a.pub", usr + ".txt", 1024);
		shell.getRSAKey(usr + "_b.pem", usr + "_b.pub", usr + ".txt", 1024);
		JavaVerfiyRSA rsa = new JavaVerfiyRSA();
		assertTrue(rsa.SignPRSA(path + "_a.pem", path + ".txt", path + ".sig"));
		assertEquals("signed text", rsa.VerfiyRSA(path + ".sig", path + "_a.pub"));
		assertNull(rsa.VerfiyRSA(path + ".sig", path + "_b.pub"));
	}
}
