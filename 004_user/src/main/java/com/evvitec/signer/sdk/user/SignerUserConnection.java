package com.evvitec.signer.sdk.user;

import com.evvitec.common.utils.Hex;
import com.evvitec.signer.api.common.authenticator.RSAKeyWithIdSimple;
import com.evvitec.signer.api.common.communication.SignerSslContextFactories;
import com.evvitec.signer.api.user.KeyEntry;
import com.evvitec.signer.api.user.PolicyEntry;
import com.evvitec.signer.api.user.errors.UserErrorCodes;
import com.evvitec.signer.api.user.message.AnonCommand;
import com.evvitec.signer.api.user.message.AnonCommandType;
import com.evvitec.signer.api.user.message.AnonResponse;
import com.evvitec.signer.api.user.message.MainCommand;
import com.evvitec.signer.api.user.message.MainResponse;
import com.evvitec.signer.api.user.message.SrpCommand;
import com.evvitec.signer.api.user.message.SrpResponse;
import com.evvitec.signer.api.user.message.UserCommand;
import com.evvitec.signer.api.user.message.UserCommandType;
import com.evvitec.signer.api.user.message.UserResponse;
import com.evvitec.signer.api.user.protocol.UserProtocol;
import com.evvitec.signer.api.user.protocol.UserProtocolCommandTag;
import com.evvitec.signer.api.user.protocol.UserProtocolResponseTag;
import com.evvitec.signer.common.exceptions.SignerException;
import com.evvitec.signer.common.protocol.Response;
import com.evvitec.signer.sdk.user.crypto.BlindSignatures;
import com.evvitec.signer.sdk.user.crypto.ClientSrp;
import com.evvitec.signer.sdk.user.crypto.DecryptFailedException;
import com.evvitec.signer.sdk.user.crypto.KeyStateHandler;
import com.evvitec.signer.sdk.user.utils.AuthenticationToken;
import com.evvitec.signer.sdk.user.utils.EncryptedCommand;
import com.evvitec.signer.sdk.user.utils.EncryptedResponse;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class SignerUserConnection {

	/**
	 * Result of `logon`. The initial-password state is reported in preference to
	 * must-change-password when the server flags both.
	 */
	public enum LoginStatus {
		LOGGED_IN_AND_READY,
		LOGGED_IN_WITH_INITIAL_PASSWORD,
		LOGGED_IN_MUST_CHANGE_PASSWORD
	}

	/**
	 * Sent with every SRP, anonymous and main command.
	 */
	private final static int PROTOCOL_VERSION = 0x1;

	/**
	 * Milliseconds, as taken by `HttpURLConnection` timeouts, so 300000 is five minutes.
	 */
	private final static int DEFAULT_SERVER_TIMEOUT = 300000;

	/**
	 * Used as both connect and read timeout, only on the HTTP path. The plain socket is opened
	 * without it.
	 */
	private int timeout = DEFAULT_SERVER_TIMEOUT;

	/**
	 * Set only after `connect` succeeds and cleared by `disconnect`. `sendReceive` refuses to send
	 * while it is false.
	 */
	private boolean isConnected;

	/**
	 * Exactly one transport is configured. A non-empty `url` selects HTTP, otherwise `host` and
	 * `port` are used for a socket.
	 */
	private final String url;
	private final String host;
	private final int port;

	private final ClientSrp srp;

	private Socket socket;

	private final UserProtocol protocol;

	/**
	 * Holds the SRP session key used to encrypt commands and verify replies. A null value means no
	 * session, together with `sessionId` equal to 0.
	 */
	private KeyStateHandler keyState;

	public enum AuthLevel {
		NONE, PASSWORD_ONLY, TWO_FACTOR
	}

	/**
	 * Only meaningful while `keyState` is set. `getCurrentAuthLevel` masks it to NONE otherwise.
	 */
	private AuthLevel currentAuthLevel;

	/**
	 * Server session id from the SRP reply. Zero means not logged on.
	 */
	private long sessionId;

	/**
	 * Set by `logon` and not reset by `logoff` or `disconnect`.
	 */
	private String userLoggedOn = "";

	/**
	 * RSA key loaded by `setCtk`. Stays null until then, and `getTokenCredentials` needs it for
	 * OATH-TOTP and OATH-HOTP tokens.
	 */
	private RSAPublicKey ctk;
	/**
	 * Sent as AUTHENTICATOR_CTK_ID with escalate commands so the server can tell which key
	 * encrypted the OTP.
	 */
	private long ctkId;

	/**
	 * Taken from the SRP reply in `logon`. Every authenticator method refuses to run while it is
	 * false.
	 */
	private boolean authenticatorEnabled;

	private BlindSignaturesFactory blindSignaturesFactory;

	/**
	 * Remembered only for an OATH-OCRA challenge. `escalate` mixes the data into its key material
	 * and checks the token serial against it.
	 */
	private String lastChallengeData;
	private AuthenticationToken lastChallengeToken;

	/**
	 * Always throws. A null or empty `argName` is shown as `<Unknown>`.
	 */
	private void throwArgException(final String argName, final String errorMsg) throws IllegalArgumentException {
		final String fixedArgName = (argName == null || argName.equals("")) ? "<Unknown>" : argName;
		throw new IllegalArgumentException("Illegal value for argument '" + fixedArgName + "': " + errorMsg);
	}

	/**
	 * Accepts a null `ctkFile`, since `setCtk(File)` ignores null. The property file must contain
	 * hex values under the keys `g` and `N`, which become the SRP group generator and modulus.
	 */
	public SignerUserConnection(final String url, final File propertyFile, final File ctkFile) throws FileNotFoundException, IOException {
		if (url == null) {
			throwArgException("url", "cannot be null");
		}
		if ("".equals(url)) {
			throwArgException("url", "cannot be an empty string");
		}
		if (propertyFile == null) {
			throwArgException("propertyFile", "cannot be null");
		}
		final Pattern p = Pattern.compile("^signer://(.*):(\\d+)");
		final Matcher m = p.matcher(url);
		if (m.find()) {
			this.url = "";
			host = m.group(1);
			port = Integer.valueOf(m.group(2));
		} else {
			this.url = url;
			host = "";
			port = 0;
		}

		isConnected = false;
		currentAuthLevel = AuthLevel.NONE;

		authenticatorEnabled = false;

		// Resets both challenge fields to null.
		clearLastChallenge();

		final Properties props = new Properties();
		try (final InputStream input = new FileInputStream(propertyFile)) {
			props.load(input);
		}

		final byte[] serverG = Hex.decode(props.getProperty("g"));
		final byte[] serverN = Hex.decode(props.getProperty("N"));
		// Loaded before the SRP client is built, so an unreadable key file aborts construction.
		setCtk(ctkFile);

		srp = new ClientSrp(serverN, serverG);
		protocol = new UserProtocol();
		setBlindSignaturesFactory();
	}

	/**
	 * Installs the default factory, which builds a new `BlindSignatures` for each key's public
	 * key.
	 */
	private void setBlindSignaturesFactory() {
		blindSignaturesFactory = new BlindSignaturesFactory() {
			@Override
			public BlindSignatures getBlindSignatures(final byte[] publicKey) {
				return new BlindSignatures(publicKey);
			}
		};
	}

	/**
	 * Takes the SRP modulus and generator directly instead of reading a property file. No ctk is
	 * loaded here, so `setCtk` must be called before escalating with an OATH-TOTP or OATH-HOTP
	 * token.
	 */
	public SignerUserConnection(final String url, final byte[] NVal, final byte[] gVal) throws MalformedURLException {
		if (url == null) {
			throwArgException("url", "cannot be null");
		}
		if ("".equals(url)) {
			throwArgException("url", "cannot be an empty string");
		}
		if (NVal == null || NVal.length == 0) {
			throwArgException("NVal", "cannot be null or empty");
		}
		if (gVal == null || gVal.length == 0) {
			throwArgException("gVal", "cannot be null or empty");
		}

		final Pattern p = Pattern.compile("^signer://(.*):(\\d+)");
		final Matcher m = p.matcher(url);
		if (m.find()) {
			this.url = "";
			host = m.group(1);
			port = Integer.valueOf(m.group(2));
		} else {
			this.url = url;
			host = "";
			port = 0;
		}

		authenticatorEnabled = false;
		isConnected = false;
		currentAuthLevel = AuthLevel.NONE;
		srp = new ClientSrp(NVal, gVal);
		protocol = new UserProtocol();
		clearLastChallenge();
		setBlindSignaturesFactory();
	}

	/**
	 * Does nothing for a null file. Otherwise reads the whole file, sized by `File.length()`, and
	 * hands the bytes to `setCtk(byte[])`.
	 */
	public void setCtk(final File ctkFile) throws IOException {
		if (ctkFile == null) {
			return;
		}
		try (final DataInputStream dis = new DataInputStream(new FileInputStream(ctkFile))) {
			final byte[] keyData = new byte[(int) ctkFile.length()];
			dis.readFully(keyData);
			setCtk(keyData);
		}
	}

	/**
	 * Parses the exported key bytes with `RSAKeyWithIdSimple` and rebuilds an RSA public key from
	 * its modulus and exponent. The fields are assigned only after parsing succeeds, so a failure
	 * leaves any earlier key and id in place.
	 */
	public void setCtk(final byte[] ctkData) {
		if (ctkData == null || ctkData.length == 0) {
			throwArgException("ctkData", "cannot be null or empty");
		}
		RSAPublicKey key;
		long id;
		try {
			final RSAKeyWithIdSimple augmentedKey = new RSAKeyWithIdSimple(ctkData);
			final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			final RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(augmentedKey.getModulus(), augmentedKey.getPublicExponent());
			key = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);
			id = augmentedKey.getId();
		} catch (final Exception e) {
			throw new RuntimeException("Unable to set Credentials Transport Key - expecting a byte array"
					+ " containing the exported key data from Authenticator");
		}
		ctk = key;
		ctkId = id;

	}

	public void setServerTimeout(final int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Synchronized so commands on the shared socket do not interleave. HTTP mode opens a fresh
	 * POST connection for each command, with the serialized command as body and the reply read
	 * from the response body. Protocol errors are rewrapped as COMMUNICATION_ERROR.
	 */
	private synchronized UserResponse sendReceive(final UserCommand cmd) throws IOException, SignerUserException {

		if (cmd == null) {
			throwArgException("cmd", "cannot be null");
		}
		if (!isConnected) {
			throw new SignerUserException(UserErrorCodes.COMMUNICATION_ERROR, 0, "Not connected to server", null);
		}
		Response r;
		try {
			if (!url.isEmpty()) {
				final URL u = new URL(url);
				final HttpURLConnection httpConnection = (HttpURLConnection) u.openConnection();
				httpConnection.setDoInput(true);
				httpConnection.setDoOutput(true);
				httpConnection.setRequestMethod("POST");
				httpConnection.setConnectTimeout(timeout);
				httpConnection.setReadTimeout(timeout);
				httpConnection.connect();
				try (final OutputStream output = httpConnection.getOutputStream()) {
					protocol.serializeCommand(output, cmd);
				}
				try (final InputStream input = httpConnection.getInputStream()) {
					r = protocol.deserializeResponse(input);
				}
			} else {
				protocol.serializeCommand(socket.getOutputStream(), cmd);
				r = protocol.deserializeResponse(socket.getInputStream());
			}
		} catch (final SignerException e) {
			throw new SignerUserException(UserErrorCodes.COMMUNICATION_ERROR, 0,
					UserErrorCodes.COMMUNICATION_ERROR.getDescription(), e);
		}
		return (UserResponse) r;
	}

	/**
	 * Anonymous commands need a connection but no session key.
	 */
	private AnonResponse sendReceiveAnon(final AnonCommand command) throws IOException, SignerUserException {
		final UserResponse r = sendReceive(command);
		return AnonResponse.fromUserResponse(r);
	}

	/**
	 * Two layers of error codes. The outer code from `MainResponse` says whether the session is
	 * still valid. The inner RETURN_CODE inside the decrypted payload says whether the command
	 * itself succeeded. `oldSessionId` is captured before `setAuthLevel(0)` zeroes `sessionId`, so
	 * the thrown exception still reports the session that failed.
	 */
	private synchronized EncryptedResponse sendReceiveEncryptedCommand(final EncryptedCommand ec)
			throws IOException, SignerUserException {
		final byte[] decrypted;
		EncryptedResponse er;
		long oldSessionId;
		if (ec == null) {
			throwArgException("ec", "cannot be null");
		}
		// Needs a prior successful `logon`. Both values are cleared together by
		// `clientSideLogoff`.
		if (sessionId == 0 || keyState == null) {
			throw new SignerUserException(UserErrorCodes.NOT_LOGGED_IN, 0);
		}
		final MainCommand mc = new MainCommand(sessionId, keyState.encryptCommand(ec.toByteArray()), PROTOCOL_VERSION);
		final UserResponse ur = sendReceive(mc);
		if (ur != null) {
			final MainResponse mr = MainResponse.fromUserResponse(ur);
			final UserErrorCodes outerEC = mr.getUserErrorCode();
			if (outerEC == UserErrorCodes.OK) {
				// An OK outer code with no payload is treated as a communication error, and the
				// session is kept.
				if (mr.getEncryptedContent() != null && mr.getEncryptedContent().length != 0) {
					try {
						decrypted = keyState.getVerifiedResponse(mr.getEncryptedContent());
					} catch (final DecryptFailedException e) {
						throw new SignerUserException(UserErrorCodes.DESERIALISATION_ERROR, sessionId);
					}
					er = new EncryptedResponse(sessionId, decrypted);
					final int errorCode = er.getInt(UserProtocolResponseTag.RETURN_CODE);
					final UserErrorCodes userEC = UserErrorCodes.valueOf(errorCode);
					if (userEC == UserErrorCodes.OK) {
						// The server's level byte drives local state: 1 becomes PASSWORD_ONLY, 2
						// becomes TWO_FACTOR, 0 logs off locally. Any other value makes
						// `setAuthLevel` throw IllegalArgumentException.
						final byte authlevel = er.getByte(UserProtocolResponseTag.SESSION_AUTH_LEVEL);
						setAuthLevel(authlevel);
						return er;
					} else {
						oldSessionId = sessionId;
						// Only this inner code ends the session. Other command failures leave the
						// session usable.
						if (userEC == UserErrorCodes.AUTHENTICATION_FAILED_FORCED_LOGOFF) {
							setAuthLevel(0);
						}
						throw new SignerUserException(userEC, oldSessionId);
					}
				} else {
					throw new SignerUserException(UserErrorCodes.COMMUNICATION_ERROR, sessionId);
				}
			} else if (outerEC == UserErrorCodes.FORCED_LOGOFF) {
				oldSessionId = sessionId;
				if (mr.getEncryptedContent() != null && mr.getEncryptedContent().length != 0) {
					try {
						decrypted = keyState.getVerifiedResponse(mr.getEncryptedContent());
					} catch (final DecryptFailedException e) {
						setAuthLevel(0);
						throw new SignerUserException(UserErrorCodes.DESERIALISATION_ERROR, oldSessionId);
					}
					er = new EncryptedResponse(sessionId, decrypted);
					final int errorCode = er.getInt(UserProtocolResponseTag.RETURN_CODE);
					final UserErrorCodes userEC = UserErrorCodes.valueOf(errorCode);
					if (userEC == UserErrorCodes.OK) {
						// The level byte is read but not applied, because the session is cleared
						// to level 0 here regardless of its value.
						er.getByte(UserProtocolResponseTag.SESSION_AUTH_LEVEL);
						setAuthLevel(0);
						return er;
					} else {
						setAuthLevel(0);
						throw new SignerUserException(userEC, oldSessionId);
					}
				} else {
					setAuthLevel(0);
					return null;
				}
			} else {
				// Any other outer code ends the session locally and is thrown as is.
				oldSessionId = sessionId;
				setAuthLevel(0);
				throw new SignerUserException(mr.getUserErrorCode(), oldSessionId);
			}
		} else {
			setAuthLevel(0);
			throw new SignerUserException(UserErrorCodes.COMMUNICATION_ERROR, sessionId,
					"Response from the signer server was null", null);
		}
	}

	/**
	 * Reports NONE when disconnected or without a session key, whatever `currentAuthLevel` still
	 * holds.
	 */
	public AuthLevel getCurrentAuthLevel() {
		if (!isConnected) {
			return AuthLevel.NONE;
		}
		if (keyState != null) {
			return currentAuthLevel;
		} else {
			return AuthLevel.NONE;
		}

	}

	/**
	 * Maps the server's level byte. Level 0 clears `sessionId` and `keyState` as well as the
	 * level.
	 */
	private void setAuthLevel(final int v) {
		switch (v) {
		case 0:
			clientSideLogoff();
			break;
		case 1:
			currentAuthLevel = AuthLevel.PASSWORD_ONLY;
			break;
		case 2:
			currentAuthLevel = AuthLevel.TWO_FACTOR;
			break;
		default:
			throwArgException("v", v + " is not a valid auth level");
			break;
		}
	}

	/**
	 * HTTP mode installs the signer SSL context as the JVM-wide default for all
	 * `HttpsURLConnection` instances, then probes the URL with a HEAD request. Socket mode just
	 * opens a TCP socket. If either step throws, `isConnected` is left false.
	 */
	public void connect() throws UnknownHostException, IOException, SignerUserException {
		if (!url.isEmpty()) {
			try {

				final SSLContext sslContext = SignerSslContextFactories.TLSV12.getSignerSslContext();
				// Null arguments make the context use the platform's default key managers, trust
				// managers and random source.
				sslContext.init(null, null, null);
				final SSLSocketFactory ssf = sslContext.getSocketFactory();
				HttpsURLConnection.setDefaultSSLSocketFactory(ssf);

				final URL u = new URL(url);
				final HttpURLConnection httpConnection = (HttpURLConnection) u.openConnection();
				httpConnection.setDoInput(true);
				httpConnection.setDoOutput(false);
				httpConnection.setRequestMethod("HEAD");
				httpConnection.setConnectTimeout(timeout);
				httpConnection.setReadTimeout(timeout);
				httpConnection.connect();
				// Reading the response code forces the request to actually go out, so an
				// unreachable server fails here rather than on the first command.
				httpConnection.getResponseCode();
				httpConnection.getInputStream().close();
			} catch (final NoSuchAlgorithmException e) {
				throw new IOException("No such SSL algorithm: " + e);
			} catch (final KeyManagementException e) {
				throw new IOException("Key management exception: " + e);
			}
		} else {
			socket = new Socket(host, port);
		}

		isConnected = true;
	}

	/**
	 * Drops the session locally without sending LOGOFF to the server. Call `logoff` first if the
	 * server should end it too.
	 */
	public void disconnect() throws IOException {
		clientSideLogoff();
		if (socket != null) {
			socket.close();
		}

		isConnected = false;

		clearLastChallenge();

	}

	public String getUserLoggedOn() {
		return userLoggedOn;
	}

	/**
	 * SRP login. Step 1 produces a and A, A goes to the server with the username, and the reply
	 * carries the salt, B, session id and the password-hash scheme. The client-side secret is then
	 * derived from these and becomes the session key. The session is set up only after the server
	 * answers OK.
	 */
	public LoginStatus logon(final String username, final String password)
			throws UnknownHostException, IOException, SignerUserException, ClientSrp.SrpException {
		if (username == null || "".equals(username)) {
			throwArgException("username", "cannot be null or empty");
		}
		if (password == null || "".equals(password)) {
			throwArgException("password", "cannot be null or empty");
		}
		clearLastChallenge();
		byte[] pwdHash;
		final byte[] sessionKey;
		final ClientSrp.SrpStep1Result clientRes = srp.doClientSideSrp();
		// Connects automatically, so `logon` can be the first call after construction.
		if (!isConnected) {
			connect();
		}
		final UserResponse r = sendReceive(new SrpCommand(username, clientRes.getBigA(), PROTOCOL_VERSION));
		final SrpResponse srpResp = SrpResponse.fromUserResponse(r);
		if (srpResp.getUserErrorCode() != UserErrorCodes.OK) {
			throw new SignerUserException(srpResp.getUserErrorCode(), srpResp.getSessionId());
		}
		// Recorded from each login reply and gates all authenticator methods.
		authenticatorEnabled = srpResp.getAuthenticatorEnabled();
		pwdHash = null;
		try {
			// The server chooses how the password is hashed: SHA1_USERNAME_PASSWORD mixes in the
			// username, SHA256_PASSWORD does not.
			switch (srpResp.getAuthenticationType()) {
			case SHA1_USERNAME_PASSWORD:
				pwdHash = srp.create33PasswordHash(username, password.toCharArray());
				break;
			case SHA256_PASSWORD:
				pwdHash = srp.createPasswordHash(password.toCharArray());
				break;
			default:
				throw new SignerUserException(UserErrorCodes.COMMUNICATION_ERROR, srpResp.getSessionId(),
						"Unsupported authentication method", null);
			}
		} catch (final IllegalArgumentException ia) {
			throw new SignerUserException(UserErrorCodes.COMMUNICATION_ERROR, srpResp.getSessionId(),
					"Unsupported SRP protocol version: " + srpResp.getVersion(), null);
		}
		sessionKey = srp.getClientSideSecret(username, clientRes.getLittleA(), clientRes.getBigA(), srpResp.getB(),
				srpResp.getSalt(), pwdHash);
		keyState = new KeyStateHandler(sessionKey);
		sessionId = srpResp.getSessionId();
		// A fresh login is password-only until an escalation raises it.
		currentAuthLevel = AuthLevel.PASSWORD_ONLY;
		userLoggedOn = username;
		if (srpResp.getInitialPasswordState()) {
			return LoginStatus.LOGGED_IN_WITH_INITIAL_PASSWORD;
		}
		if (srpResp.getMustChangePassword()) {
			return LoginStatus.LOGGED_IN_MUST_CHANGE_PASSWORD;
		}
		return LoginStatus.LOGGED_IN_AND_READY;
	}

	/**
	 * Local state only. Nothing is sent to the server.
	 */
	private void clientSideLogoff() {
		sessionId = 0;
		keyState = null;
		currentAuthLevel = AuthLevel.NONE;
	}

	public boolean isLoggedOn() {
		return sessionId != 0 && keyState != null;
	}

	/**
	 * Sends LOGOFF only while a session and a connection exist. Send or server errors are
	 * swallowed, so the local session and any pending challenge are always cleared.
	 */
	public void logoff() {
		if (sessionId != 0 && isConnected && keyState != null) {
			try {
				final EncryptedCommand ec = new EncryptedCommand(UserCommandType.LOGOFF);
				sendReceiveEncryptedCommand(ec);
			} catch (final IOException | SignerUserException e) {
			}
		}
		clearLastChallenge();
		clientSideLogoff();
	}

	/**
	 * Sends both the SHA-256 hash of the new password and a key derived from it. Rejects passwords
	 * shorter than 6 characters before any network call.
	 */
	public void activateAccount(final String newPassword)
			throws IOException, DecryptFailedException, SignerUserException {
		if (newPassword == null) {
			throwArgException("newPassword", "cannot be null");
		}
		if (newPassword.length() < 6) {
			throwArgException("newPassword", "password must be at least 6 characters");
		}
		final byte[] passwordBytes = srp.createPasswordHash(newPassword.toCharArray());
		final byte[] passwordDerivedKey = srp.createPasswordDerivedKey(newPassword.toCharArray());
		final EncryptedCommand ec = new EncryptedCommand(UserCommandType.ACTIVATE_ACCOUNT)
				.add(UserProtocolCommandTag.SHA256_PASSWORD_HASH, passwordBytes)
				.add(UserProtocolCommandTag.SHA256_PASSWORD_DERIVED_KEY, passwordDerivedKey);
		sendReceiveEncryptedCommand(ec);
	}

	public void noop() throws IOException, DecryptFailedException, SignerUserException {
		final EncryptedCommand ec = new EncryptedCommand(UserCommandType.NOOP);
		sendReceiveEncryptedCommand(ec);
	}

	/**
	 * Sends the new and previous hash and derived key together, so the server can check the old
	 * password and re-key under the new one. The checks run in order: empty old password, null new
	 * password, same password, then the 6-character minimum.
	 */
	public void changePassword(final String oldPassword, final String newPassword)
			throws IOException, DecryptFailedException, SignerUserException {
		if (oldPassword == null || "".equals(oldPassword)) {
			throwArgException("oldPassword", "old password cannot be null or empty");
		}
		if (newPassword == null) {
			throwArgException("newPassword", "cannot be null");
		}
		if (oldPassword.equals(newPassword)) {
			throwArgException("newPassword", "new password cannot be the same as the old password");
		}
		if (newPassword.length() < 6) {
			throwArgException("newPassword", "new password must be at least 6 characters");
		}
		final byte[] oldPasswordBytes = srp.createPasswordHash(oldPassword.toCharArray());
		final byte[] oldPasswordDerivedKey = srp.createPasswordDerivedKey(oldPassword.toCharArray());
		final byte[] newPasswordDerivedKey = srp.createPasswordDerivedKey(newPassword.toCharArray());
		final byte[] newPasswordBytes = srp.createPasswordHash(newPassword.toCharArray());
		final EncryptedCommand ec = new EncryptedCommand(UserCommandType.CHANGE_PASSWORD)
				.add(UserProtocolCommandTag.SHA256_PASSWORD_HASH, newPasswordBytes)
				.add(UserProtocolCommandTag.SHA256_PASSWORD_DERIVED_KEY, newPasswordDerivedKey)
				.add(UserProtocolCommandTag.PREVIOUS_SHA256_PASSWORD_HASH, oldPasswordBytes)
				.add(UserProtocolCommandTag.PREVIOUS_SHA256_PASSWORD_DERIVED_KEY, oldPasswordDerivedKey);
		sendReceiveEncryptedCommand(ec);
	}

	/**
	 * Returns the exported key bytes. Returns null when the server forced a logoff without a
	 * payload.
	 */
	public byte[] exportKey(final String containerPassword, final long keyid)
			throws IOException, DecryptFailedException, SignerUserException {
		if (containerPassword == null) {
			throwArgException("containerPassword", "cannot be null");
		}
		if (containerPassword.length() < 6) {
			throwArgException("containerPassword", "password must be at least 6 characters");
		}
		if (keyid <= 0) {
			throwArgException("keyid", "key id must be positive");
		}
		final EncryptedCommand ec = new EncryptedCommand(UserCommandType.EXPORT_KEY)
				.add(UserProtocolCommandTag.KEY_ID, keyid)
				.add(UserProtocolCommandTag.EXPORT_KEY_FILE_PASSWORD, containerPassword);
		final EncryptedResponse er = sendReceiveEncryptedCommand(ec);
		if (er != null) {
			return er.getBytes(UserProtocolResponseTag.EXPORTED_KEY);
		}
		return null;
	}

	/**
	 * Checks the policy's sign or decrypt permission locally before any network call, reporting
	 * session id -1. The data is blinded with the key's public key, so the server only sees the
	 * blinded value. The returned value is unblinded with the factors kept in `blindData`. An
	 * optional password adds a derived key to the command.
	 */
	private byte[] doOperation(final KeyEntry keyPair, final boolean isSignature, final String password, final byte[] data)
			throws IOException, DecryptFailedException, SignerUserException {
		if (keyPair == null) {
			throwArgException("keyPair", "cannot be null");
		}
		if (data == null) {
			throwArgException("data", "cannot be null");
		}
		if (keyPair.owningPolicyEntry == null) {
			throwArgException("keyPair.owningPolicyEntry", "cannot be null");
		}
		if (isSignature && !keyPair.owningPolicyEntry.canSign) {
			throw new SignerUserException(UserErrorCodes.INSUFFICIENT_PRIVILEGES, -1, "Signing is not allowed with this key", null);
		}
		if (!isSignature && !keyPair.owningPolicyEntry.canDecrypt) {
			throw new SignerUserException(UserErrorCodes.INSUFFICIENT_PRIVILEGES, -1,
					"Decryption is not allowed with this key", null);
		}
		final BlindSignatures sig = blindSignaturesFactory.getBlindSignatures(keyPair.publicKey);
		final BlindSignatures.BlindSignatureData blindData = sig.blindData(data);
		final EncryptedCommand ec = new EncryptedCommand(UserCommandType.DO_OPERATION)
				.add(UserProtocolCommandTag.KEY_ID, keyPair.keyId)
				.add(UserProtocolCommandTag.IS_SIGNATURE, isSignature)
				.add(UserProtocolCommandTag.SIGNATURE_DATA, blindData.getData());
		if (password != null && password.length() > 0) {
			ec.add(UserProtocolCommandTag.SHA256_PASSWORD_DERIVED_KEY, srp.createPasswordDerivedKey(password.toCharArray()));
		}
		final EncryptedResponse resp = sendReceiveEncryptedCommand(ec);
		// A null result means the session was forced off without a payload, which is treated here
		// as a failure.
		if (resp == null) {
			throw new SignerUserException(UserErrorCodes.COMMUNICATION_ERROR, sessionId,
					"Failed to receive encrypted response from server", null);
		}
		final byte[] respSignature = resp.getBytes(UserProtocolResponseTag.SIGNATURE);
		return sig.unblindSignature(respSignature, blindData.getUnblindData());
	}

	/**
	 * The signature data is encoded for the given key by `SignerSignature` before being blinded
	 * and signed.
	 */
	public byte[] sign(final KeyEntry keypair, final String password, final SignerSignature toBeSigned)
			throws IOException, DecryptFailedException, SignerUserException {
		if (toBeSigned == null) {
			throwArgException("toBeSigned", "cannot be null");
		}
		final byte[] pkcs1EncodedHashToBeSigned = toBeSigned.getEncodedSignatureData(keypair);
		return doOperation(keypair, true, password, pkcs1EncodedHashToBeSigned);
	}

	public byte[] decrypt(final KeyEntry keypair, final String password, final SignerDecryption toBeDecrypted)
			throws SignerUserException, IOException, DecryptFailedException {
		if (toBeDecrypted == null) {
			throwArgException("toBeDecrypted", "cannot be null");
		}
		// The raw private-key result is post-processed by `SignerDecryption`. Its parse failures
		// become DESERIALISATION_ERROR.
		final byte[] decryptedData = doOperation(keypair, false, password, toBeDecrypted.getEncryption());
		try {
			return toBeDecrypted.processDecryptedData(decryptedData);
		} catch (final SignerDecryption.ParsingFailedException e) {
			throw new SignerUserException(UserErrorCodes.DESERIALISATION_ERROR, sessionId,
					"Failed to parse the encoding inside the encryption", e);
		}
	}

	/**
	 * The GET_KEYS command returns policies, each holding its keys. A forced logoff without a
	 * payload yields an empty list.
	 */
	public List<PolicyEntry> getPolicies() throws IOException, DecryptFailedException, SignerUserException {
		final EncryptedCommand ec = new EncryptedCommand(UserCommandType.GET_KEYS);
		final EncryptedResponse er = sendReceiveEncryptedCommand(ec);
		if (er != null) {
			return er.getPolicyList(UserProtocolResponseTag.POLICY_LIST);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Flattens the keys of every policy, in policy order.
	 */
	public List<KeyEntry> getKeys() throws IOException, DecryptFailedException, SignerUserException {
		final List<PolicyEntry> policies = getPolicies();
		final List<KeyEntry> keys = new ArrayList<KeyEntry>();
		for (final PolicyEntry pe : policies) {
			keys.addAll(pe.keys);
		}
		return keys;
	}

	/**
	 * Works without logging on, using only the connection. Any non-OK code is thrown with the
	 * current `sessionId`, which may be 0.
	 */
	public List<PolicyEntry> getPoliciesAnonymous(final String username) throws IOException, SignerUserException {
		if (username == null || username.equals("")) {
			throwArgException("username", "cannot be null or empty");
		}
		final AnonCommand ac = new AnonCommand(AnonCommandType.GET_KEYS, PROTOCOL_VERSION, username);
		final AnonResponse resp = sendReceiveAnon(ac);
		if (resp == null) {
			return Collections.emptyList();
		}
		if (resp.getUserErrorCode() == UserErrorCodes.OK) {
			return resp.getPolicyEntries();
		} else {
			throw new SignerUserException(resp.getUserErrorCode(), sessionId, "Could not retrieve policy list.", null);
		}
	}

	public boolean isAuthenticatorEnabled() {
		return authenticatorEnabled;
	}

	/**
	 * Builds tokens from two parallel lists sent as strings, one of types and one of serials,
	 * combined by `AuthenticatorUtils.getList`.
	 */
	public List<AuthenticationToken> getTokens() throws IOException, SignerUserException {
		if (!authenticatorEnabled) {
			throw new SignerUserException(UserErrorCodes.AUTHENTICATOR_DISABLED, sessionId,
					"Authenticator is disabled", null);
		}
		final EncryptedCommand ec = new EncryptedCommand(UserCommandType.LIST_TOKENS);
		final EncryptedResponse er = sendReceiveEncryptedCommand(ec);
		if (er == null) {
			return Collections.emptyList();
		}
		final String tokenTypes = er.getString(UserProtocolResponseTag.TOKEN_TYPES_LIST);
		final String tokenSerials = er.getString(UserProtocolResponseTag.TOKEN_SERIAL_LIST);
		return AuthenticatorUtils.getList(tokenTypes, tokenSerials);
	}

	/**
	 * Anonymous round trip. Only errors matter, the reply content is ignored.
	 */
	public void ping() throws IOException, SignerUserException {
		final AnonCommand ac = new AnonCommand(AnonCommandType.PING, PROTOCOL_VERSION);
		sendReceiveAnon(ac);
	}

	/**
	 * Always discards any earlier challenge first. An SMS challenge returns only its id and is not
	 * remembered. An OATH-OCRA challenge stores its data and token for the next escalate. Other
	 * token types return null.
	 */
	public AuthenticationChallenge getChallenge(final AuthenticationToken token)
			throws IOException, SignerUserException {
		if (!authenticatorEnabled) {
			throw new SignerUserException(UserErrorCodes.AUTHENTICATOR_DISABLED, sessionId,
					"Authenticator is disabled", null);
		}
		if (token == null || token.getTokenSerial() == null || token.getTokenSerial().equals("")) {
			throwArgException("token", "cannot be null or have empty serial");
		}
		clearLastChallenge();
		final EncryptedCommand ec = new EncryptedCommand(UserCommandType.GET_CHALLENGE)
				.add(UserProtocolCommandTag.TOKEN_TYPE, token.getTokenType())
				.add(UserProtocolCommandTag.TOKEN_SERIAL, token.getTokenSerial());
		final EncryptedResponse er = sendReceiveEncryptedCommand(ec);
		if (er == null) {
			throw new SignerUserException(UserErrorCodes.GENERAL_ERROR, sessionId);
		}
		if (token.getTokenType().equals("SMS")) {
			final String challengeId = er.getString(UserProtocolResponseTag.AUTHENTICATION_CHALLENGE_ID);
			return new AuthenticationSMSChallenge(challengeId);
		} else if (token.getTokenType().equals("OATH-OCRA")) {
			final String challengeId = er.getString(UserProtocolResponseTag.AUTHENTICATION_CHALLENGE_ID);
			final String challengeData = er.getString(UserProtocolResponseTag.AUTHENTICATION_CHALLENGE_DATA);
			lastChallengeData = challengeData;
			lastChallengeToken = token;
			return new AuthenticationOcraChallenge(challengeId, challengeData);
		}
		return null;
	}

	private void clearLastChallenge() {
		lastChallengeToken = null;
		lastChallengeData = null;
	}

	/**
	 * Applies only while an OCRA challenge is pending. With no stored challenge any token passes.
	 */
	private void checkTokenConsistentWithLastChallenge(final AuthenticationToken token) {
		if (lastChallengeToken != null) {
			if (!token.getTokenSerial().equals(lastChallengeToken.getTokenSerial())) {
				throwArgException("token", "is not that same token that was used to perform the last get challenge");
			}
		}
	}

	/**
	 * Generates a 32-byte random salt and derives key material from the OTP, the salt and any
	 * pending OCRA challenge data, which is null otherwise. It then sends the OTP credentials. The
	 * session secret is updated only after the reply, so the escalate reply itself is verified
	 * with the old secret. A failure throws before `clearLastChallenge`, leaving the challenge in
	 * place for a retry.
	 */
	public synchronized void escalate(final String otp, final AuthenticationToken token)
			throws IOException, SignerUserException, GeneralSecurityException {
		if (!authenticatorEnabled) {
			throw new SignerUserException(UserErrorCodes.AUTHENTICATOR_DISABLED, sessionId,
					"Authenticator is disabled", null);
		}
		if (otp == null) {
			throwArgException("otp", "cannot be null");
		}
		if (token == null || token.getTokenSerial() == null || token.getTokenSerial().equals("")) {
			throwArgException("token", "cannot be null or have empty serial");
		}
		checkTokenConsistentWithLastChallenge(token);
		final byte[] salt = AuthenticatorUtils.getSalt(32);
		final byte[] keyMaterial = AuthenticatorUtils.getKeyMaterial(otp, salt, lastChallengeData);
		final byte[] tokenCredentials = getTokenCredentials(otp, token.getTokenType(), salt);
		final EncryptedCommand ec = new EncryptedCommand(UserCommandType.ESCALATE)
				.add(UserProtocolCommandTag.TOKEN_TYPE, token.getTokenType())
				.add(UserProtocolCommandTag.TOKEN_SERIAL, token.getTokenSerial())
				.add(UserProtocolCommandTag.AUTHENTICATOR_CTK_ID, ctkId)
				.add(UserProtocolCommandTag.TOKEN_CREDENTIALS, tokenCredentials);
		sendReceiveEncryptedCommand(ec);
		// The key material is applied only if the server actually raised the session to
		// two-factor.
		if (getCurrentAuthLevel() == AuthLevel.TWO_FACTOR) {
			keyState.updateSrpSecret(keyMaterial);
		}
		clearLastChallenge();
	}

	/**
	 * Escalates and signs or decrypts in one round trip. It combines the credential handling of
	 * `escalate` with the blinding of `doOperation`.
	 */
	private synchronized byte[] escalateAndDoOperation(final String otp, final AuthenticationToken token,
			final KeyEntry keyPair, final String password, final byte[] data, final boolean isSignature)
			throws IOException, SignerUserException, GeneralSecurityException {
		if (!authenticatorEnabled) {
			throw new SignerUserException(UserErrorCodes.AUTHENTICATOR_DISABLED, sessionId,
					"Authenticator is disabled", null);
		}
		if (otp == null) {
			throwArgException("otp", "cannot be null");
		}
		if (token == null || token.getTokenSerial() == null || token.getTokenSerial().equals("")) {
			throwArgException("token", "cannot be null or have empty serial");
		}
		if (keyPair == null) {
			throwArgException("keyPair", "cannot be null");
		}
		if (data == null) {
			throwArgException("data", "cannot be null");
		}
		if (keyPair.owningPolicyEntry == null) {
			throwArgException("keyPair.owningPolicyEntry", "cannot be null");
		}
		checkTokenConsistentWithLastChallenge(token);
		final byte[] salt = AuthenticatorUtils.getSalt(32);
		final byte[] keyMaterial = AuthenticatorUtils.getKeyMaterial(otp, salt, lastChallengeData);
		final byte[] tokenCredentials = getTokenCredentials(otp, token.getTokenType(), salt);
		// The permission checks come after salt and key material are made, but still before
		// anything is sent.
		if (isSignature && !keyPair.owningPolicyEntry.canSign) {
			throw new SignerUserException(UserErrorCodes.INSUFFICIENT_PRIVILEGES, -1, "Signing is not allowed with this key", null);
		}
		if (!isSignature && !keyPair.owningPolicyEntry.canDecrypt) {
			throw new SignerUserException(UserErrorCodes.INSUFFICIENT_PRIVILEGES, -1,
					"Decryption is not allowed with this key", null);
		}
		final BlindSignatures sig = blindSignaturesFactory.getBlindSignatures(keyPair.publicKey);
		final BlindSignatures.BlindSignatureData blindData = sig.blindData(data);
		final EncryptedCommand ec = new EncryptedCommand(UserCommandType.ESCALATE_AND_DO)
				.add(UserProtocolCommandTag.TOKEN_TYPE, token.getTokenType())
				.add(UserProtocolCommandTag.TOKEN_SERIAL, token.getTokenSerial())
				.add(UserProtocolCommandTag.AUTHENTICATOR_CTK_ID, ctkId)
				.add(UserProtocolCommandTag.TOKEN_CREDENTIALS, tokenCredentials)
				.add(UserProtocolCommandTag.KEY_ID, keyPair.keyId)
				.add(UserProtocolCommandTag.IS_SIGNATURE, isSignature)
				.add(UserProtocolCommandTag.SIGNATURE_DATA, blindData.getData());
		if (password != null && password.length() > 0) {
			ec.add(UserProtocolCommandTag.SHA256_PASSWORD_DERIVED_KEY, srp.createPasswordDerivedKey(password.toCharArray()));
		}
		final EncryptedResponse resp = sendReceiveEncryptedCommand(ec);
		// Unlike `escalate`, the secret is updated whenever a session survives the reply, even if
		// the level is not TWO_FACTOR. This happens before the null check, so a surviving session
		// is re-keyed even when the result is then rejected.
		if (getCurrentAuthLevel() != AuthLevel.NONE) {
			keyState.updateSrpSecret(keyMaterial);
		}
		if (resp == null) {
			throw new SignerUserException(UserErrorCodes.COMMUNICATION_ERROR, sessionId,
					"Failed to receive encrypted response from server", null);
		}
		// The challenge is cleared only after a usable reply, so a failed attempt keeps it.
		clearLastChallenge();
		final byte[] respSignature = resp.getBytes(UserProtocolResponseTag.SIGNATURE);
		return sig.unblindSignature(respSignature, blindData.getUnblindData());
	}

	/**
	 * `keyPair` is checked here because `getEncodedSignatureData` uses it before
	 * `escalateAndDoOperation` runs its own checks.
	 */
	public byte[] escalateAndSign(final String otp, final AuthenticationToken token, final KeyEntry keyPair,
			final String password, final SignerSignature toBeSigned)
			throws IOException, SignerUserException, GeneralSecurityException {
		if (toBeSigned == null) {
			throwArgException("toBeSigned", "cannot be null");
		}
		if (keyPair == null) {
			throwArgException("keyPair", "cannot be null");
		}
		final byte[] pkcs1EncodedHashToBeSigned = toBeSigned.getEncodedSignatureData(keyPair);
		return escalateAndDoOperation(otp, token, keyPair, password, pkcs1EncodedHashToBeSigned, true);
	}

	public byte[] escalateAndDecrypt(final String otp, final AuthenticationToken token, final KeyEntry keyPair,
			final String password, final SignerDecryption toBeDecrypted)
			throws IOException, SignerUserException, GeneralSecurityException {
		if (toBeDecrypted == null) {
			throwArgException("toBeDecrypted", "cannot be null");
		}
		final byte[] decryptedData = escalateAndDoOperation(otp, token, keyPair, password,
				toBeDecrypted.getEncryption(), false);
		try {
			return toBeDecrypted.processDecryptedData(decryptedData);
		} catch (final SignerDecryption.ParsingFailedException e) {
			throw new SignerUserException(UserErrorCodes.DESERIALISATION_ERROR, sessionId,
					"Failed to parse the encoding inside the encryption", e);
		}
	}

	/**
	 * Token type strings are matched case-sensitively. For OATH-TOTP and OATH-HOTP the OTP and
	 * salt are encrypted under the ctk. For the other listed types they are sent unwrapped, still
	 * inside the session-encrypted command. Any other type throws.
	 */
	private byte[] getTokenCredentials(final String otp, final String tokenType, final byte[] salt)
			throws GeneralSecurityException {
		final byte[] tokenCredentials;
		if (tokenType.equals("OATH-TOTP") || tokenType.equals("OATH-HOTP")) {
			tokenCredentials = AuthenticatorUtils.getEncryptedOtpAndSalt(otp, salt, ctk);
		} else if (tokenType.equals("Vasco-OTP-Time") || tokenType.equals("SMS")
				|| tokenType.equals("OATH-OCRA")) {
			tokenCredentials = AuthenticatorUtils.getOtpAndSalt(otp, salt);
		} else {
			throw new RuntimeException("Illegal token type: " + tokenType);
		}
		return tokenCredentials;
	}

	/**
	 * Attaches a certificate and its display text to the key with the given id. A null reply from
	 * a forced logoff is reported as a communication error.
	 */
	public void setCertificate(final KeyEntry keyPair, final byte[] certificate, final String displayText)
			throws IOException, DecryptFailedException, SignerUserException {
		if (keyPair == null) {
			throwArgException("keyPair", "cannot be null");
		}
		if (certificate == null) {
			throwArgException("certificate", "cannot be null");
		}
		if (displayText == null) {
			throwArgException("displayText", "cannot be null");
		}
		final EncryptedCommand ec = new EncryptedCommand(UserCommandType.SET_CERTIFICATE)
				.add(UserProtocolCommandTag.KEY_ID, keyPair.keyId)
				.add(UserProtocolCommandTag.CERTIFICATE, certificate)
				.add(UserProtocolCommandTag.CERTIFICATE_DISPLAY_TEXT, displayText);
		final EncryptedResponse resp = sendReceiveEncryptedCommand(ec);
		if (resp == null) {
			throw new SignerUserException(UserErrorCodes.COMMUNICATION_ERROR, sessionId,
					"Failed to receive encrypted response from server", null);
		}
	}

	/**
	 * Asks the server to create a key under the given policy, adding a password-derived key only
	 * for a non-empty password. A null reply from a forced logoff is reported as a communication
	 * error.
	 */
	public void createNewKey(final PolicyEntry policyEntry, final String password)
			throws IOException, DecryptFailedException, SignerUserException {
		if (policyEntry == null) {
			throwArgException("policyEntry", "cannot be null");
		}
		final EncryptedCommand ec = new EncryptedCommand(UserCommandType.CREATE_NEW_KEY)
				.add(UserProtocolCommandTag.POLICY_ID, policyEntry.id);
		if (password != null && password.length() > 0) {
			ec.add(UserProtocolCommandTag.SHA256_PASSWORD_DERIVED_KEY, srp.createPasswordDerivedKey(password.toCharArray()));
		}
		final EncryptedResponse resp = sendReceiveEncryptedCommand(ec);
		if (resp == null) {
			throw new SignerUserException(UserErrorCodes.COMMUNICATION_ERROR, sessionId,
					"Failed to receive encrypted response from server", null);
		}

	}

	/**
	 * Supplies the `BlindSignatures` for a key's public key. Both blind-operation methods go
	 * through it rather than constructing `BlindSignatures` directly.
	 */
	protected interface BlindSignaturesFactory {
		BlindSignatures getBlindSignatures(byte[] publicKey);
	}
}
