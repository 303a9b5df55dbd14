/*
 * Tests how signed applet jars are handled: a key pair made with keytool signs a jar, and the
 * pages that load it check that the signer's chain is shown and the user's answer obeyed. The
 * browser's certificate handler is also driven directly with hand-built chains. One temporary
 * folder holds the keystore, jars and certificates for both tests. The output that Host collects
 * is matched line by line.
 */
package com.opera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import org.junit.BeforeClass;
import org.junit.Test;

public class SignedAppletTest {
	/**
	 * Set once before any test; every relative file name, and every keytool or jarsigner run,
	 * resolves against it.
	 */
	private static Path folder;

	@BeforeClass
	public static void signJar() throws Exception {
		folder = Files.createTempDirectory("signed");
		keytool("-genkeypair", "-alias", "signer", "-dname", "CN=Signer", "-keyalg", "RSA");
		Host.jar(folder.resolve("unsigned.jar"), "Home.class");
		Files.copy(folder.resolve("unsigned.jar"), folder.resolve("signed.jar"));
		run(Paths.get(System.getProperty("java.home"), "bin", "jarsigner").toString(), "-keystore", "keys.p12",
				"-storepass", "secret", "signed.jar", "signer");
		// Each open gets its own copy of the signed jar, so no two opens share an archive name.
		for (String copy : new String[] { "accepted.jar", "refused.jar", "unasked.jar", "unset.jar" })
			Files.copy(folder.resolve("signed.jar"), folder.resolve(copy));
	}

	@Test
	public void signedAppletGetsWhatTheUserAnswers() throws Exception {
		// The setting is read when the chain is shown, so changing it between opens gives each
		// applet a different answer.
		Host.settings.setProperty("acceptCertificates", "true");
		open("accepted.jar");
		Host.expect("certificate: CN=Signer issued by CN=Signer");
		Host.expect("certificate: accepted");
		Host.expect("status: home .+");

		Host.settings.setProperty("acceptCertificates", "false");
		open("refused.jar");
		Host.expect("certificate: refused");
		Host.expect("status: refused .*AccessControlException.*");

		open("unsigned.jar");
		Host.expect("status: refused .*AccessControlException.*");
		// An unsigned jar never reaches the handler, so no certificate line is printed at all.
		assertEquals(0, Host.count("certificate: .*"));
	}

	@Test
	public void onlyTheFirstChainIsSentAndTheSettingIsObeyed() throws Exception {
		System.setProperty("browser.opera.useCertificateHandler", "false");
		try {
			open("unasked.jar");
			Host.expect("status: refused .*AccessControlException.*");
			assertEquals(0, Host.count("certificate: .*"));
			// a browser that does not set it says no too
			System.clearProperty("browser.opera.useCertificateHandler");
			open("unset.jar");
			Host.expect("status: refused .*AccessControlException.*");
		} finally {
			// Restored even if an assertion fails, so the rest of this test, and any test after
			// it, runs with the handler on.
			System.setProperty("browser.opera.useCertificateHandler", "true");
		}

		// bc:c makes Root a certificate authority, so the leaf that Root issues forms a two-link
		// chain.
		keytool("-genkeypair", "-alias", "root", "-dname", "CN=Root", "-ext", "bc:c", "-keyalg", "RSA");
		keytool("-genkeypair", "-alias", "leaf", "-dname", "CN=Leaf", "-keyalg", "RSA");
		keytool("-certreq", "-alias", "leaf", "-file", "leaf.csr");
		keytool("-gencert", "-alias", "root", "-infile", "leaf.csr", "-outfile", "leaf.cer");
		keytool("-exportcert", "-alias", "root", "-file", "root.cer");
		keytool("-exportcert", "-alias", "signer", "-file", "signer.cer");
		Certificate leaf = certificate("leaf.cer"), root = certificate("root.cer"), other = certificate("signer.cer");

		// Leaf and Root form the first chain; Signer starts a second chain, and only the first is
		// printed.
		assertFalse(check(leaf, root, other));
		Host.expect("certificate: CN=Leaf issued by CN=Root");
		Host.expect("certificate: CN=Root issued by CN=Root");
		assertEquals(0, Host.count(".*CN=Signer.*"));
		// Root is self-issued, so it is a whole chain on its own: Leaf is not sent and the Leaf
		// count stays at 1.
		assertFalse(check(root, leaf));
		assertEquals(1, Host.count(".*CN=Leaf.*"));
		assertEquals(2, Host.count("certificate: CN=Root.*"));
		// code without signers has no chain to ask about
		assertFalse(check((Certificate[]) null));
	}

	private static void open(String jar) throws Exception {
		Host.open(folder, "<applet code=\"Home\" archive=\"" + jar + "\"></applet>");
	}

	/** Sends the certificates as a signed code source does, from an applet thread; true if accepted. */
	private static boolean check(Certificate... certificates) throws Exception {
		FutureTask<Boolean> task = new FutureTask<>(
				() -> CertificateHandler.checkCertificates(new CodeSource(folder.toUri().toURL(), certificates), 0));
		new Thread(task).start();
		// Blocks until the handler answers; a failure inside comes back wrapped in an
		// ExecutionException.
		return task.get();
	}

	private static Certificate certificate(String file) throws Exception {
		try (InputStream in = Files.newInputStream(folder.resolve(file))) {
			return CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
		command.addAll(Arrays.asList(args));
		// Every call shares keys.p12 in the folder, so keys made by earlier calls can sign or be
		// exported later.
		command.addAll(Arrays.asList("-keystore", "keys.p12", "-storepass", "secret"));
		run(command.toArray(new String[0]));
	}

	private static void run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
		// Output is read in full before waiting, so a full pipe cannot stall the tool; it becomes
		// the failure message if the exit code is not 0.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
	}
}
