package com.garnevo.kotodaman.billing.util;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature with the app's public key (Base64 of an X.509 RSA key).
 */
public class Security {
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * True only when the signature over signedData verifies with the key; an empty argument, a key
	 * or signature that can't be read, or any failure gives false.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (base64PublicKey == null || base64PublicKey.isEmpty() || signedData == null || signedData.isEmpty()
				|| signature == null || signature.isEmpty()) {
			IAPUtil.LogError("Purchase verification failed: missing data.");
			return false;
		}
		try {
			byte[] key = java.util.Base64.getDecoder().decode(base64PublicKey);
			PublicKey publicKey = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(key));
			Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			verifier.initVerify(publicKey);
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(java.util.Base64.getDecoder().decode(signature));
		} catch (Exception e) {
			IAPUtil.LogError("Purchase verification failed: " + e);
			return false;
		}
	}
}
