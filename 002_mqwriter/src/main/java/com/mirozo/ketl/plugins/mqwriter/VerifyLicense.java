/*
 * Installs the license file ./mq.lic through the license library's LicenseManager. The manager is
 * configured by three anonymous parameter objects: a keystore read from the classpath resource
 * /publicCerts.store under the alias "publiccert", a cipher parameter supplying a key password,
 * and license parameters naming the subject "mq" and the user preferences node for this package.
 * main runs install once and prints any failure instead of rethrowing it.
 */
package com.mirozo.ketl.plugins.mqwriter;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.prefs.Preferences;

public class VerifyLicense {

	KeyStoreParam privateKeyStoreParam = new KeyStoreParam() {
		@Override
		public InputStream getStream() throws IOException {
			// The leading slash resolves the resource from the classpath root; a missing resource
			// raises FileNotFoundException rather than returning null.
			InputStream resourceAsStream = this.getClass().getResourceAsStream("/publicCerts.store");
			if (resourceAsStream == null)
				throw new FileNotFoundException("/publicCerts.store");
			return resourceAsStream;
		}

		@Override
		public String getAlias() {
			return "publiccert";
		}

		@Override
		public String getStorePwd() {
			return "<LICENSE_STORE_PASSWORD>";
		}

		@Override
		public String getKeyPwd() {
			return null;
		}
	};

	CipherParam cipherParam = new CipherParam() {

		@Override
		public String getKeyPwd() {
			return "<LICENSE_CIPHER_PASSWORD>";
		}
	};

	LicenseParam licenseParam = new LicenseParam() {

		@Override
		public String getSubject() {
			return "mq";
		}

		@Override
		public Preferences getPreferences() {
			// The preferences node is per user and per package, so every class in this package
			// shares it.
			return Preferences.userNodeForPackage(VerifyLicense.class);
		}

		@Override
		public KeyStoreParam getKeyStoreParam() {
			return privateKeyStoreParam;
		}

		@Override
		public CipherParam getCipherParam() {
			return cipherParam;
		}
	};

	public void install() throws Exception {
		LicenseManager lm = new LicenseManager(licenseParam);
			// The relative path is resolved against the process's working directory, not the
			// classpath.
			lm.install(new File("./mq.lic"));
	}

	public static void main(String[] args) {
		VerifyLicense vl = new VerifyLicense();
		try {
			vl.install();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
}
