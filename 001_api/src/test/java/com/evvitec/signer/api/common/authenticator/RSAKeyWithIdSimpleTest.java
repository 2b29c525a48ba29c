package com.evvitec.signer.api.common.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;

public class RSAKeyWithIdSimpleTest {

	private static final BigInteger MODULUS = BigInteger.ONE.shiftLeft(2047).add(BigInteger.valueOf(12345));
	private static final BigInteger EXPONENT = BigInteger.valueOf(65537);

	@Test
	public void readsIdModulusAndExponent() throws Exception {
		RSAKeyWithIdSimple key = new RSAKeyWithIdSimple(encode(258));
		assertEquals(258, key.getId());
		assertEquals(MODULUS, key.getModulus());
		assertEquals(EXPONENT, key.getPublicExponent());
	}

	@Test
	public void refusesTruncatedData() {
		byte[] data = encode(7);
		try {
			new RSAKeyWithIdSimple(Arrays.copyOf(data, data.length - 10));
			fail("read a truncated key");
		} catch (Exception expected) {
		}
	}

	/** DER SEQUENCE { INTEGER id, SEQUENCE { INTEGER modulus, INTEGER exponent } } */
	private static byte[] encode(int id) {
		byte[] rsa = tlv(0x30, concat(tlv(0x02, MODULUS.toByteArray()), tlv(0x02, EXPONENT.toByteArray())));
		return tlv(0x30, concat(tlv(0x02, BigInteger.valueOf(id).toByteArray()), rsa));
	}

	private static byte[] tlv(int tag, byte[] value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		if (value.length < 128) {
			out.write(value.length);
		} else {
			out.write(0x82);
			out.write(value.length >> 8);
			out.write(value.length & 0xff);
		}
		out.write(value, 0, value.length);
		return out.toByteArray();
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
