/*
 * Installs a license file with the TrueLicense library. Key store, cipher and license parameters
 * are built as anonymous classes and combined in licenseParam. install passes them to a
 * LicenseManager that reads ./mq.lic relative to the working directory, and main runs install from
 * the command line.
 */
package com.mirozo.ketl.plugins.mqreader;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.prefs.Preferences;

@SuppressWarnings("restriction")
public class VerifyLicense {
	//密钥库访问参数
	KeyStoreParam privateKeyStoreParam = new KeyStoreParam() {
		public InputStream getStream() throws IOException {
			// The certificate store comes from the classpath root. A missing resource is turned
			// into a FileNotFoundException rather than passing a null stream to the license
			// manager.
			InputStream is = this.getClass().getResourceAsStream("/publicCerts.store");
			if (is == null)
				throw new FileNotFoundException("/publicCerts.store");
			return is;
		}
		public String getAlias() {
			return "publiccert";
		}
		public String getStorePwd() {
			return "STORE_PASSWORD_PLACEHOLDER";
		}
		public String getKeyPwd() {
			return null;
		}
	};
	//License访问参数
	CipherParam cipherParam = new CipherParam() {
		@Override
		public String getKeyPwd() {
			return "CIPHER_PASSWORD_PLACEHOLDER";
		}
	};
	// LicenseParam是Preferences和KeyStoreParam的壳
	LicenseParam licenseParam = new LicenseParam() {
		public String getSubject() {
			// 要求这个与要安装或校验的License文件的subject值一样。
			return "mq";
		}
		public Preferences getPreferences() {
			// 使用当前用户下本类所在包的Preferences节点
			return Preferences.userNodeForPackage(VerifyLicense.class);
		}
		public KeyStoreParam getKeyStoreParam() {
			return privateKeyStoreParam;
		}
		public CipherParam getCipherParam() {
			return cipherParam;
		}
	};

	/**
	 * Any exception from LicenseManager, such as a missing ./mq.lic, propagates to the caller.
	 */
	public void install() throws Exception {
		// 安装一个license
		new LicenseManager(licenseParam).install(new File(
				"./mq.lic"));
	}
	
	/**
	 * Failures are only printed with printStackTrace, so main returns normally whether or not the
	 * install succeeded.
	 */
	public static void main(String[] args) {
		VerifyLicense vl=new VerifyLicense();
		
			try {
				//安装license
				vl.install();
			} catch (Exception e) {
				e.printStackTrace();
			}
		
	}
	
}
