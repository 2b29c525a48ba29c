/*
 * Parses a DER-style byte array holding an outer SEQUENCE, an INTEGER key id, and an inner
 * SEQUENCE of two INTEGERs, the RSA modulus and public exponent. The result is exposed through
 * getters. getEncodedPublicKey rebuilds a PublicKey from the modulus and exponent through
 * KeyFactory and returns its standard encoding. Any IOException while parsing is rethrown as a
 * plain Exception with one fixed message, replacing the specific text.
 */
package com.evvitec.signer.api.common.authenticator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

public class RSAKeyWithIdSimple {

	private int id;
    private BigInteger modulus, pubExp;

    /**
     *
     * @param keydata - ASN.1 encoded public RSA key with a key id
     * @throws Exception if the encoded data is malformed
     */
    public RSAKeyWithIdSimple(byte[] keydata) throws Exception {
		DataInputStream keystr = new DataInputStream(new ByteArrayInputStream(keydata));
		try{     
            if(keystr.readByte() != 0x30)
				throw new IOException("Key does not start with a sequence");
			// The outer sequence length is read but not compared with the data. The available()
			// check at the end enforces that nothing trails the key.
			readLen(keystr);
            if(keystr.readByte() != 0x02)
				throw new IOException("Key does not carry an id field");
			int idLength;
			if((idLength = readLen(keystr)) < 1)
				throw new IOException("Key id is too small (< 1 bytes)");
			else if(idLength > 4)
				throw new IOException("Key id is too large (> 4 bytes)");
			long tmpid = 0;
			for(int j=0; j < idLength; j++)
				tmpid += (long)(keystr.readByte() & 0xff) << (8*(idLength-j-1));
			// A 4-byte id with its top bit set, such as 0x80000000, would not fit a positive int,
			// so it is refused.
			if(tmpid > 0x7FFFFFFFL)
				throw new IOException("Key id is too large (> 0x7fffffff");
            id = (int)tmpid;
            if(keystr.readByte() != 0x30)
				throw new IOException("Key does not contain sequence with RSA key");
			readLen(keystr);
            if(keystr.readByte() != 0x02)
				throw new IOException("Key does not contain sequence with RSA modulus");
			
			int modLen = readLen(keystr);
			byte [] mod = new byte[modLen];
			keystr.read(mod, 0, modLen);
            // Signum 1 reads the bytes as unsigned, so a modulus with its high bit set stays
            // positive, and a leading 0x00 pad byte changes nothing.
            modulus = new BigInteger(1, mod);            
            if(keystr.readByte() != 0x02)
				throw new IOException("Key does not contain sequence with RSA public exponent");
			int expLen = readLen(keystr);
			byte [] exp = new byte[expLen];
			keystr.read(exp, 0, expLen);
            pubExp = new BigInteger(1, exp);
            
            // On a ByteArrayInputStream, available() is the count of unread bytes.
            if(keystr.available() != 0)
				throw new IOException("Error in ASN.1 encoded data (excess data at end)");
			keystr.close();
		}
		catch (IOException e) {
			throw new Exception("Error in ASN.1 encoded data (not enough data)");
		} 
	}
	
	/**
	 * Reads an ASN.1 length field: short form, or long form with one or two
	 * length bytes.
	 */
	private static int readLen(DataInputStream data) throws IOException {		
		byte firstbyte = data.readByte();
		if ((firstbyte & 0x80) == 0) {
			// Short form: the top bit is clear, so the byte itself is the length, from 0 to 127.
			return firstbyte;
		} else {
			int lenbytes = firstbyte & 0x7f;
			// Only one or two length bytes are accepted, which caps lengths at 65535. A lone 0x80
			// has zero length bytes and is rejected.
			if(lenbytes > 2 || lenbytes < 1) {
				throw new IOException("Invalid length field in ASN.1 encoded data");
			}
			// Long form example: 0x82 0x01 0x00 reads two bytes, giving (0x01 << 8) | 0x00 = 256.
			int b1 = data.readByte() & 0xff;
			if(lenbytes == 2) {
				b1 <<= 8;
				b1 |= data.readByte() & 0xff;
			}
            return b1;
		}       
	}
	
	public int getId() {
		return id;
	}	
	public BigInteger getModulus() {
		return modulus;
	}
	public BigInteger getPublicExponent() {
		return pubExp;
	}
	public byte[] getEncodedPublicKey() throws GeneralSecurityException {
		RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(modulus, pubExp);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		PublicKey pubKey = kf.generatePublic(pubKeySpec);
		return pubKey.getEncoded();
	}
}
