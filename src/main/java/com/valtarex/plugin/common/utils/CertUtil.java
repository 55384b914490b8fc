package com.valtarex.plugin.common.utils;

import com.valtarex.dsview.external.nmmapi.DSViewException;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Certificate and key helpers.
 */
public class CertUtil {

	public static String base64Encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * @return the key size asked for the unit (avctUnitCertificateNewKeySize), else that of its
	 *         certificate (AvctUnitCertificate), else 0
	 */
	public static int getCertificateKeySize(Map entityMap) {
		Integer newKeySize = (Integer) entityMap.get("avctUnitCertificateNewKeySize");
		if (newKeySize != null) {
			return newKeySize.intValue();
		}
		X509Certificate cert = (X509Certificate) entityMap.get("AvctUnitCertificate");
		if (cert != null && cert.getPublicKey() instanceof RSAKey) {
			return ((RSAKey) cert.getPublicKey()).getModulus().bitLength();
		}
		return 0;
	}

	/**
	 * @return whether the unit tells a key size (see getCertificateKeySize)
	 */
	public static boolean hasCertificateKeySize(Map entityMap) {
		return getCertificateKeySize(entityMap) > 0;
	}

	/**
	 * @return the text encrypted with the RSA private key (PKCS#1 blocks), in Base64
	 */
	public static String encrypt(PrivateKey key, String text) throws DSViewException {
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, key);
			byte[] data = text.getBytes("UTF-8");
			int block = ((RSAKey) key).getModulus().bitLength() / 8 - 11;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < data.length; i += block) {
				out.write(rsa.doFinal(data, i, Math.min(block, data.length - i)));
			}
			return base64Encode(out.toByteArray());
		} catch (GeneralSecurityException | java.io.IOException ex) {
			throw new DSViewException("cannot encrypt", ex);
		}
	}
}
