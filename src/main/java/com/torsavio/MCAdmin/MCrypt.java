package com.torsavio.MCAdmin;

import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The remote protocol's encoding: a line is the hex text of AES-128 in CBC mode without padding, the client
 * zero-padding it to 16 bytes.
 */
public class MCrypt
{
	static final String key = "MCAdminRemoteKey", iv = "MCAdminRemoteIV0";

	/** Throws where the line isn't such hex text, so that plain lines can be told apart. */
	public byte[] decrypt(String code) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(iv.getBytes()));
		return cipher.doFinal(HexFormat.of().parseHex(code));
	}
}
