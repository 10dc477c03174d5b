/*
 * Boots the web application from src/main/webapp in an embedded Jetty server and drives its /ca
 * routes over HTTP, checking the bytes each route answers. A form posted to /ca returns a PKCS#12,
 * and a request posted to /ca/p10 returns a certificate. Both are opened with the standard
 * KeyStore and CertificateFactory and checked against the root certificate file in stubs/eeca/bin.
 * Failures are recognised by the text prefix of the reply. All tests share one server, started
 * before the class and stopped after it.
 */
package com.dallanex.bs2.mpsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** JavaCARequest as web.xml joins it, in Jetty. */
public class JavaCARequestTest {
	private static Server server;
	/**
	 * Base URL of the CA route, built in start() because the port is known only once the server
	 * runs.
	 */
	private static String ca;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port so runs don't clash, and the port is read back
		// from the first connector.
		server = new Server(0);
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
		ca = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ca";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** the certificate of a PKCS#12, checked to be issued by the stand-in CA's root */
	static X509Certificate p12Cert(InputStream p12, String pwd) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(p12, pwd.toCharArray());
		// Only the certificate under the first alias is checked.
		return issuedByRoot((X509Certificate) ks.getCertificate(ks.aliases().nextElement()));
	}

	static X509Certificate issuedByRoot(X509Certificate cert) throws Exception {
		X509Certificate root = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new FileInputStream("stubs/eeca/bin/myca.crt"));
		// The issuer must equal the root's subject, and verify throws if the signature doesn't
		// check out with the root's public key, failing the test.
		assertEquals(root.getSubjectX500Principal(), cert.getIssuerX500Principal());
		cert.verify(root.getPublicKey());
		return cert;
	}

	/** the body that a route answers; a GET where form is null */
	private static byte[] call(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Setting doOutput makes HttpURLConnection send a POST with the form as its body, and with
		// form null it stays a GET.
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("ISO8859-1"));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = c.getInputStream();
		// getInputStream throws on an HTTP error status, so the failure tests below depend on the
		// server answering FAIL text as a normal body.
		for (int b; (b = in.read()) != -1;) out.write(b);
		return out.toByteArray();
	}

	@Test
	public void formFieldsGiveAPkcs12() throws Exception {
		// Values are URL-encoded, so '+' is a space and %40 is '@'. The reply is opened with the
		// PWD value, so a different password would stop it from loading.
		byte[] p12 = call(ca, "C=CN&S=Beijing&L=Haidian&O=AcmeCorp&OU=eBusiness&CN=Web+User"
				+ "&E=web%40mail.example&PWD=2222&D=365");
		X509Certificate cert = p12Cert(new ByteArrayInputStream(p12), "2222");
		assertTrue(cert.getSubjectX500Principal().getName().contains("CN=Web User"));
		assertEquals(2048, ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength());
	}

	@Test
	public void concurrentFormsEachGetTheirOwnPkcs12() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<byte[]>> p12s = new ArrayList<>();
		// Each request carries its own CN and password, so a reply crossed between threads would
		// fail to load or show the wrong CN.
		for (int i = 0; i < 4; i++) {
			String form = "C=CN&S=S&L=L&O=O&OU=OU&CN=User+" + i + "&E=e&PWD=pwd" + i + "&D=30";
			p12s.add(pool.submit(() -> call(ca, form)));
		}
		// Futures are read in submission order, so index i meets the reply to its own form.
		for (int i = 0; i < 4; i++) {
			X509Certificate cert = p12Cert(new ByteArrayInputStream(p12s.get(i).get()), "pwd" + i);
			assertTrue(cert.getSubjectX500Principal().getName().contains("CN=User " + i));
		}
		pool.shutdown();
	}

	@Test
	public void p10GivesACertificateWithTheRequestsSubject() throws Exception {
		String p10 = "target/p10_" + System.nanoTime();
		// Needs openssl on the path. The key and request go under target/ with a time-based name
		// so runs don't overwrite each other.
		assertEquals(0, new ProcessBuilder("openssl", "req", "-new", "-newkey", "rsa:2048", "-nodes",
				"-subj", "/C=CN/O=AcmeCorp/CN=P10 User", "-keyout", p10 + ".key", "-out", p10 + ".p10")
				.inheritIO().start().waitFor());
		String pem = new String(Files.readAllBytes(Paths.get(p10 + ".p10")), "ISO8859-1");
		// The PEM is URL-encoded because its '+', '/', '=' and newlines would otherwise be altered
		// in a form body.
		byte[] crt = call(ca + "/p10", "D=30&P10=" + URLEncoder.encode(pem, "ISO8859-1"));
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(crt));
		// getName() gives the RFC 2253 form, most specific first, so -subj /C=CN/O=AcmeCorp/CN=P10
		// User reads back as CN=P10 User,O=AcmeCorp,C=CN.
		assertEquals("CN=P10 User,O=AcmeCorp,C=CN", issuedByRoot(cert)
				.getSubjectX500Principal().getName());
	}

	@Test
	public void p10WithoutARequestFailsToSave() throws Exception {
		// No P10 field is sent, and the reply is a text body naming the failing step.
		assertTrue(new String(call(ca + "/P10", "D=30"), "ISO8859-1").startsWith("saveBIN()...FAIL"));
	}

	@Test
	public void p10ThatIsNoRequestFailsToIssue() throws Exception {
		// Unlike the test above, a P10 value is sent, and the expected prefix names a different
		// step.
		assertTrue(new String(call(ca + "/p10", "D=30&P10=junk"), "ISO8859-1").startsWith("makeCert4P10()...FAIL"));
	}

	@Test
	public void eecaGivesTheRoot() throws Exception {
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/eeca/bin/myca.crt")), call(ca + "/eeca", null));
	}

	@Test
	public void eecalistGivesTheList() throws Exception {
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/eeca/bin/myca.p7b")), call(ca + "/eecalist", null));
	}
}
