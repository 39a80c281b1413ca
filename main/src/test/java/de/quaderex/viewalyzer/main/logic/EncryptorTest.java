/*
 * Checks that `Encryptor` round-trips a password with a key made from a hash, and that a different
 * key does not give the password back.
 */
package de.quaderex.viewalyzer.main.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * The password encryption of viewalyzer.ini and t_connection.
 */
public class EncryptorTest {

	@Test
	public void encodeAndDecodeWithTheConnectionKeyRoundTrip() throws Exception {
		// The key is the first 10 characters of the MD5 hash of host, port and database name run
		// together.
		String key = Encryptor.getMd5Hash("127.0.0.15432catalog").substring(0, 10);
		String code = Encryptor.encode("s3cret password", key);
		assertNotEquals("s3cret password", code);
		assertEquals("s3cret password", Encryptor.decode(code, key));

		String otherKey = Encryptor.getMd5Hash("127.0.0.15432other").substring(0, 10);
		// A wrong key may decode to other text or throw `BadPaddingException`; both pass.
		try {
			assertNotEquals("s3cret password", Encryptor.decode(code, otherKey));
		} catch (javax.crypto.BadPaddingException e) {
			// a wrong key may also be refused
		}
	}
}
