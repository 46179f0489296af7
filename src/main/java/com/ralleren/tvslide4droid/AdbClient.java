/*
 * Connects to an ADB daemon over TCP, performs the RSA key handshake, and then runs shell commands
 * or pushes files over streams carried on the one socket. The constructor opens the socket, loads
 * or creates a key pair kept in the app's files directory, and exchanges CNXN and AUTH messages
 * until the device answers with CNXN. All traffic goes through writeMessage and readMessage, which
 * frame 24-byte little-endian headers. Each stream takes a fresh local id from a shared counter.
 * Every exchange is a write followed by a blocking read on the same socket, so streams are handled
 * one at a time, and after close the public methods refuse to run.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

/**
 * Holds one authenticated connection. An instance exists only if its constructor finished the
 * handshake, and once close runs the null socket makes executeShellCommand and pushFile throw.
 */
public class AdbClient {

    private static final String TAG = "AdbClient";

    // ADB Protocol Constants
    private static final int A_SYNC = 0x434e5953;
    /**
     * Command words are compared with the first little-endian int of each header, and
     * commandToString maps them back to names for logs.
     */
    private static final int A_CNXN = 0x4e584e43; // "CNXN"
    private static final int A_AUTH = 0x48545541; // "AUTH"
    private static final int A_OPEN = 0x4e45504f; // "OPEN"
    private static final int A_OKAY = 0x59414b4f; // "OKAY"
    private static final int A_CLSE = 0x45534c43; // "CLSE"
    private static final int A_WRTE = 0x45545257; // "WRTE"
    /**
     * Sent as arg0 of the outgoing CNXN.
     */
    private static final int ADB_PROTOCOL_VERSION = 0x01000001;
    /**
     * Sent as arg1 of CNXN; readMessage also refuses payloads longer than this value plus 4096
     * bytes.
     */
    private static final int MAX_ADB_DATA = 1048576; 

    // SYNC Protocol Constants (character codes for ID values)
    private static final int ID_LIST = 0x5453494C; // LIST
    /**
     * Sync ids are written little-endian as the first int of a WRTE payload inside a sync: stream;
     * pushFile writes SEND, DATA, DONE and QUIT, and reads OKAY or FAIL back.
     */
    private static final int ID_SEND = 0x444E4553; // SEND
    private static final int ID_RECV = 0x56434552; // RECV
    private static final int ID_DATA = 0x41544144; // DATA
    private static final int ID_DONE = 0x454E4F44; // DONE
    private static final int ID_OKAY = 0x59414B4F; // OKAY
    private static final int ID_FAIL = 0x4C494146; // FAIL
    private static final int ID_QUIT = 0x54495551; // QUIT
    private static final int ID_STAT = 0x54415453; // STAT

    // Authentication types
    private static final int ADB_AUTH_TOKEN = 1;
    /**
     * Values of arg0 in AUTH messages: the device sends TOKEN, and this client answers with
     * SIGNATURE or RSAPUBLICKEY.
     */
    private static final int ADB_AUTH_SIGNATURE = 2;
    private static final int ADB_AUTH_RSAPUBLICKEY = 3;

    // DER DigestInfo header for a SHA-1 digest; the token is signed as that digest.
    private static final byte[] SHA1_DIGEST_INFO_PREFIX = {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14
    };

    // The device's RSA key structure holds a 2048-bit modulus as 64 little-endian 32-bit words.
    private static final int ADB_RSA_NUM_WORDS = 64;

    /**
     * Used as the read buffer size in pushFile, so each DATA payload is at most this value plus
     * its 8-byte header, well under MAX_ADB_DATA.
     */
    private static final int SYNC_DATA_MAX = 65536; // if sending more than this much, it needs to be split into multiple messages

    // ADB Key filenames
    private static final String ADB_KEY_FILENAME = "adbkey";
    /**
     * Both files live in context.getFilesDir(): adbkey holds the PKCS#8 private key bytes, and
     * adbkey.pub holds the payload line with no trailing newline.
     */
    private static final String ADB_PUB_KEY_FILENAME = "adbkey.pub";

    /**
     * socket, is and os are set by the constructor and set to null by close; a null socket is what
     * the public methods test to detect a closed client.
     */
    private Socket socket;
    private InputStream is;
    private OutputStream os;
    private String deviceSerial;
    /**
     * Post-incremented at each stream open, so every stream opened by this client gets a distinct
     * local id starting at 1.
     */
    private int localIdCounter = 1;

    // Context, Key Pair, and RSA Public Key String
    private final Context context;
    private KeyPair adbKeyPair;
    /**
     * Filled by loadOrGenerateAdbKeyPair before any AUTH exchange; getAdbPublicKeyPayload throws
     * if it is still null or empty.
     */
    private String rsaPublicKeyForAdbPayload; // Stores the "AAAAB3Nza... user@host"
            
    /**
     * Runs the whole handshake before returning. Failure paths call close before throwing, so a
     * constructor that throws does not leave the socket open.
     */
    public AdbClient(Context context, String hostname, int port) throws IOException, AdbAuthenticationException {
        this.context = context;
        try {
            Log.d(TAG, "Connecting to " + hostname + ":" + port);
            // Blocks until TCP connects; a failure reaches the IOException catch below, which
            // closes and rethrows.
            socket = new Socket(hostname, port);
            // Turns off Nagle batching, since each message is a small header plus a flush and the
            // code waits for a reply after almost every write.
            socket.setTcpNoDelay(true);
            this.is = socket.getInputStream();
            this.os = socket.getOutputStream();

            // Keys are loaded before CNXN so the signature and the public-key payload are ready
            // whenever the device asks for them.
            this.adbKeyPair = loadOrGenerateAdbKeyPair();

            // The CNXN payload is a null-terminated identity string; the device's CNXN reply
            // carries its own identity, which extractSerial parses.
            byte[] payload = "host::\0".getBytes(StandardCharsets.UTF_8);
            Log.d(TAG, "Sending CNXN with version " + String.format("0x%08X", ADB_PROTOCOL_VERSION) + " maxdata " + MAX_ADB_DATA);
            writeMessage(A_CNXN, ADB_PROTOCOL_VERSION, MAX_ADB_DATA, payload);

            AdbMessage response = readMessage();

            // A CNXN straight back means the device accepted the connection without asking for a
            // signature.
            if (response.command == A_CNXN) {
                this.deviceSerial = extractSerial(response.data);
                Log.d(TAG, "ADB Connection successful (already authorized or no auth): " + this.deviceSerial);
                return;
            }

            // Any reply other than CNXN, or AUTH with TOKEN in arg0, ends the handshake with an
            // exception.
            if (response.command == A_AUTH && response.arg0 == ADB_AUTH_TOKEN) {
                Log.d(TAG, "AUTH: Received token.");
                // Only the first length bytes of the token are signed, as a SHA-1 digest with RSA.
                byte[] signedToken = signToken(Arrays.copyOf(response.data, response.length), adbKeyPair.getPrivate());
                Log.d(TAG, "AUTH: Sending signature.");
                // arg1 is 0 for the signature reply.
                writeMessage(A_AUTH, ADB_AUTH_SIGNATURE, 0, signedToken);

                response = readMessage();

                if (response.command == A_CNXN) {
                    this.deviceSerial = extractSerial(response.data);
                    Log.d(TAG, "ADB Connection successful (authorized with existing key): " + this.deviceSerial);
                    return;
                } else if (response.command == A_AUTH && response.arg0 == ADB_AUTH_TOKEN) {
                    Log.d(TAG, "AUTH: Signature for an unknown key or device requests public key. Re-received token. Sending public key.");
                    // A second token means the signature was not accepted, so the public key is
                    // sent, and the next readMessage blocks until the device replies.
                    writeMessage(A_AUTH, ADB_AUTH_RSAPUBLICKEY, 0, getAdbPublicKeyPayload());

                    response = readMessage();

                    if (response.command == A_CNXN) {
                        this.deviceSerial = extractSerial(response.data);
                        Log.d(TAG, "ADB Connection successful (authorized after sending public key): " + this.deviceSerial);
                        return;
                    } else {
                        // The outer IOException catch calls close again, which is harmless because
                        // close checks each field for null first.
                        close();
                        throw new AdbAuthenticationException("Expected CNXN after public key, got " + 
                                commandToString(response.command) + " arg0=" + response.arg0 + " Data: " +
                                (response.data != null && response.data.length > 0 ? new String(response.data, 0, response.length - 1, StandardCharsets.UTF_8).trim() : ""));
                    }
                } else {
                    close();
                    throw new AdbAuthenticationException("Expected CNXN or AUTH token after signature, got " +
                            commandToString(response.command) + " arg0=" + response.arg0);
                }
            } else {
                close();
                throw new AdbAuthenticationException("Expected AUTH token, got " + commandToString(response.command) + " arg0=" + response.arg0);
            }

        } catch (IOException e) {
            Log.e(TAG, "IOException during AdbClient setup: " + e.getMessage(), e);
            close();
            throw e;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            // Key factory and key spec failures are rewrapped, so callers see an
            // AdbAuthenticationException, which is itself an IOException.
            Log.e(TAG, "Cryptography exception during AdbClient setup: " + e.getMessage(), e);
            close();
            throw new AdbAuthenticationException("Cryptography error: " + e.getMessage(), e);
        }
    }

    /**
     * Drops the last byte as the terminator and keeps the text before the first '::'. For example,
     * the payload "device::features=x\0" gives "device"; a payload with no '::' is returned whole,
     * and an empty or null payload gives unknown_serial.
     */
    private String extractSerial(byte[] data) throws UnsupportedEncodingException {
        if (data == null || data.length == 0) {
            return "unknown_serial";
        }
        String connectStr = new String(data, 0, data.length - 1, StandardCharsets.UTF_8); // -1 for null
        if (connectStr.contains("::")) {
            return connectStr.substring(0, connectStr.indexOf("::"));
        }
        return connectStr;
    }

    /**
     * NONEwithRSA applies PKCS#1 v1.5 padding to the bytes it is given without hashing them.
     * Feeding the DigestInfo prefix and then the token makes the result verify as an RSA SHA-1
     * signature whose digest equals the token.
     */
    private byte[] signToken(byte[] token, PrivateKey privateKey) throws AdbAuthenticationException {
        try {
            Signature signature = Signature.getInstance("NONEwithRSA");
            signature.initSign(privateKey);
            // The prefix must be fed before the token; with the two updates swapped, the padded
            // block no longer matches the expected DigestInfo layout.
            signature.update(SHA1_DIGEST_INFO_PREFIX);
            signature.update(token);
            return signature.sign();
        } catch (Exception e) {
            Log.e(TAG, "Failed to sign token", e);
            throw new AdbAuthenticationException("Failed to sign token: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the stored key line as UTF-8 with one trailing zero byte, which is the form sent as
     * the AUTH RSAPUBLICKEY payload.
     */
    private byte[] getAdbPublicKeyPayload() throws AdbAuthenticationException {
        if (rsaPublicKeyForAdbPayload == null || rsaPublicKeyForAdbPayload.isEmpty()) {
            throw new AdbAuthenticationException("Public key for ADB payload not generated/loaded.");
        }
        try {
            // Payload: rsaPublicKeyForAdbPayload string + null terminator
            byte[] keyBytes = rsaPublicKeyForAdbPayload.getBytes(StandardCharsets.UTF_8);
            byte[] payloadWithNull = new byte[keyBytes.length + 1];
            System.arraycopy(keyBytes, 0, payloadWithNull, 0, keyBytes.length);
            payloadWithNull[keyBytes.length] = 0; // Null terminator
            Log.d(TAG, "Public key payload for A_AUTH: [" + rsaPublicKeyForAdbPayload + "\\0]");
            // Logs the last 19 key bytes plus the terminator; Math.max keeps the offset at 0 or
            // above for a key line shorter than 19 bytes.
            Log.d(TAG, "Public key payload (hex end): " + bytesToHex(payloadWithNull, Math.max(0, keyBytes.length - 19), 20));
            return payloadWithNull;
        } catch (Exception e) {
            Log.e(TAG, "UTF-8 encoding not supported for public key payload", e);
            throw new AdbAuthenticationException("UTF-8 not supported for public key payload", e);
        }
    }

    /**
     * Reuses the stored pair only when both files exist, the private key parses, and the first
     * line of adbkey.pub contains a space and ends with the current user@host comment. In every
     * other case a new pair overwrites both files.
     */
    private KeyPair loadOrGenerateAdbKeyPair() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        File privateKeyFile = new File(context.getFilesDir(), ADB_KEY_FILENAME);
        File publicKeyFile = new File(context.getFilesDir(), ADB_PUB_KEY_FILENAME);
        // Built once and passed on to generation, so the saved line matches the check made on the
        // next load.
        String expectedComment = " " + getUserHostComment(); // Note the leading space

        if (privateKeyFile.exists() && publicKeyFile.exists()) {
            try {
                Log.d(TAG, "Loading existing ADB key pair from " + privateKeyFile.getAbsolutePath());
                byte[] privateKeyBytes = readFileToBytes(privateKeyFile);
                PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);

                String pubKeyLine = readFirstLineFromFile(publicKeyFile);
                // The line must end with the comment computed now. If user.name or the host name
                // changes, for example from pc to laptop, the stored line fails this test and a
                // new key pair is generated.
                if (pubKeyLine != null && pubKeyLine.contains(" ") && pubKeyLine.endsWith(expectedComment.trim())) {
                    // The trimmed line is kept as read and sent verbatim; its Base64 part is not
                    // decoded here.
                    this.rsaPublicKeyForAdbPayload = pubKeyLine.trim(); // Store the full line

                    // adbkey.pub holds the key in the form sent to the device; the key
                    // itself comes from the private key's modulus and public exponent
                    RSAPrivateCrtKey rsaPrivateKey = (RSAPrivateCrtKey) privateKey;
                    // Rebuilds the public key from the CRT private key's modulus and public
                    // exponent instead of parsing adbkey.pub, so the returned public key
                    // corresponds to the loaded private key.
                    PublicKey publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(rsaPrivateKey.getModulus(), rsaPrivateKey.getPublicExponent()));

                    Log.d(TAG, "Successfully loaded ADB key pair. Public key line for payload: " + this.rsaPublicKeyForAdbPayload);
                    return new KeyPair(publicKey, privateKey);
                } else {
                    Log.w(TAG, "adbkey.pub is malformed, empty, or comment mismatch. Expected comment: ["+expectedComment.trim()+"], Got line: ["+pubKeyLine+"]. Regenerating.");
                    return generateAndSaveAdbKeyPair(privateKeyFile, publicKeyFile, expectedComment);
                }
            } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException | IllegalArgumentException e) { // IllegalArgumentException for Base64 decoding
                // Load failures are logged, and control falls through to the regeneration below
                // instead of throwing.
                Log.e(TAG, "Failed to load or parse existing ADB key pair, will regenerate.", e);
                // Fall through to regenerate keys
            }
        }

        // Regenerate if loading failed or files don't exist
        return generateAndSaveAdbKeyPair(privateKeyFile, publicKeyFile, expectedComment);
    }

    /**
     * Creates a 2048-bit RSA pair, the size ADB_RSA_NUM_WORDS assumes. It writes the PKCS#8
     * private key, then the Base64 key line with its comment, and records that line for the AUTH
     * payload.
     */
    private KeyPair generateAndSaveAdbKeyPair(File privateKeyFile, File publicKeyFile, String comment) throws IOException, NoSuchAlgorithmException {
        Log.d(TAG, "Generating new ADB key pair...");
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048);
        KeyPair keyPair = keyGen.generateKeyPair();

        try (FileOutputStream fos = new FileOutputStream(privateKeyFile)) {
            // getEncoded on an RSA private key yields the PKCS#8 bytes that
            // loadOrGenerateAdbKeyPair later reads back with PKCS8EncodedKeySpec.
            fos.write(keyPair.getPrivate().getEncoded());
        }
        Log.d(TAG, "Private key saved to " + privateKeyFile.getAbsolutePath());

        // Build the public key string for payload: Base64Data + " " + comment
        byte[] adbPublicKeyData = convertRsaPublicKeyToAdbFormat((RSAPublicKey) keyPair.getPublic());
        // The basic Base64 encoder emits no line breaks, so the key stays on the single line that
        // readFirstLineFromFile returns.
        String base64PublicData = Base64.getEncoder().encodeToString(adbPublicKeyData);
        this.rsaPublicKeyForAdbPayload = base64PublicData + comment; // comment already has leading space

        // The line is written without a newline; readLine still returns the whole content as the
        // first line.
        try (FileOutputStream fos = new FileOutputStream(publicKeyFile)) {
            fos.write(this.rsaPublicKeyForAdbPayload.getBytes(StandardCharsets.UTF_8));
        }
        Log.d(TAG, "Public key saved to " + publicKeyFile.getAbsolutePath() + " with content: " + this.rsaPublicKeyForAdbPayload);
        Log.d(TAG, "Successfully generated and saved new ADB key pair.");
        return keyPair;
    }
    
    /**
     * Little-endian words: word count, -1/n[0] mod 2^32, modulus, R^2 mod n (R = 2^2048), exponent.
     */
    private static byte[] convertRsaPublicKeyToAdbFormat(RSAPublicKey rsaPublicKey) {
        // The buffer holds 3 + 2*64 = 131 ints, 524 bytes in all: the word count, n0inv, 64
        // modulus words, 64 rr words and the exponent.
        BigInteger n = rsaPublicKey.getModulus();
        BigInteger r32 = BigInteger.ZERO.setBit(32);
        // An RSA modulus is odd, so n mod 2^32 has an inverse mod 2^32. For a lowest word of 3 the
        // inverse is 0xAAAAAAAB, because 3 times 0xAAAAAAAB is 0x200000001; negated, it is stored
        // below as 0x55555555.
        BigInteger n0inv = n.remainder(r32).modInverse(r32);
        // R is 2^(64*32) = 2^2048; raising it to the power 2 mod n gives the R^2 mod n word block
        // named in the method comment.
        BigInteger rr = BigInteger.ZERO.setBit(ADB_RSA_NUM_WORDS * 32).modPow(BigInteger.valueOf(2), n);
        ByteBuffer buf = ByteBuffer.allocate(4 * (3 + 2 * ADB_RSA_NUM_WORDS)).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(ADB_RSA_NUM_WORDS);
        // intValue keeps the low 32 bits in two's complement, so the negative BigInteger becomes
        // 2^32 minus the inverse.
        buf.putInt(n0inv.negate().intValue());
        for (int i = 0; i < ADB_RSA_NUM_WORDS; i++) {
            // Word i is bits 32i to 32i+31 of n, written least significant word first, so the
            // modulus appears as one little-endian number.
            buf.putInt(n.shiftRight(i * 32).intValue());
        }
        for (int i = 0; i < ADB_RSA_NUM_WORDS; i++) {
            buf.putInt(rr.shiftRight(i * 32).intValue());
        }
        // Only the low 32 bits of the public exponent are stored.
        buf.putInt(rsaPublicKey.getPublicExponent().intValue());
        return buf.array();
    }

    /**
     * Builds user@host from the user.name property and the local host name cut at its first dot,
     * then removes every character other than letters, digits, '-', '_' and '.'. For example, user
     * "a b" and host "pc.lan" give "ab@pc"; empty results fall back to user and host.
     */
    private String getUserHostComment() {
        String userName = System.getProperty("user.name", "android_user");
        String hostName;
        try {
            hostName = java.net.InetAddress.getLocalHost().getHostName();
            if (hostName.contains(".")) {
                hostName = hostName.substring(0, hostName.indexOf('.'));
            }
        } catch (java.net.UnknownHostException e) {
            hostName = "localhost";
        }
        userName = userName.replaceAll("[^a-zA-Z0-9\\-_\\.]", "");
        hostName = hostName.replaceAll("[^a-zA-Z0-9\\-_\\.]", "");
        if (userName.isEmpty()) userName = "user";
        if (hostName.isEmpty()) hostName = "host";
        return userName + "@" + hostName;
    }

    private byte[] readFileToBytes(File file) throws IOException {
        try (java.io.FileInputStream fis = new java.io.FileInputStream(file);
             java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }
            return bos.toByteArray();
        }
    }

    /**
     * Returns null for an empty file, which the caller treats as malformed, so a new key pair is
     * generated.
     */
    private String readFirstLineFromFile(File file) throws IOException {
        try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(file), StandardCharsets.UTF_8))) {
            return reader.readLine(); // Reads the first line
        }
    }
    
    /**
     * Writes a 24-byte header of six little-endian ints, then the payload, and flushes so the
     * device has the message before the next readMessage blocks. The checksum field is always 0,
     * and the magic is the bitwise complement of the command: OKAY 0x59414B4F gives 0xA6BEB4B0.
     */
    private void writeMessage(int command, int arg0, int arg1, byte[] data) throws IOException {
        // A null payload is sent as length 0 with no body, as used for bare OKAY and CLSE
        // messages.
        int dataLength = (data != null) ? data.length : 0;
        Log.d(TAG, String.format("writeMessage: CMD=%s (0x%08X), ARG0=0x%08X, ARG1=0x%08X, DataLen=%d",
                commandToString(command), command, arg0, arg1, dataLength));

        ByteBuffer headerBuffer = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        headerBuffer.putInt(command);
        headerBuffer.putInt(arg0);
        headerBuffer.putInt(arg1);
        headerBuffer.putInt(dataLength);
        headerBuffer.putInt(0); // checksum
        headerBuffer.putInt(~command); // magic

        os.write(headerBuffer.array());
        if (dataLength > 0 && data != null) {
            os.write(data);
        }
        os.flush();
    }

    /**
     * Reads one message: exactly 24 header bytes, a magic check, a size check, and then exactly
     * length payload bytes. The checksum is read and ignored.
     */
    private AdbMessage readMessage() throws IOException {
        AdbMessage adbMessage = new AdbMessage();
        byte[] messageHeader = new byte[24];
        readExactly(is, messageHeader, 24);
        ByteBuffer headerBuffer = ByteBuffer.wrap(messageHeader).order(ByteOrder.LITTLE_ENDIAN);
        adbMessage.command = headerBuffer.getInt();
        adbMessage.arg0 = headerBuffer.getInt();
        adbMessage.arg1 = headerBuffer.getInt();
        adbMessage.length = headerBuffer.getInt();
        headerBuffer.getInt(); // checksum (ignored)
        int magic = headerBuffer.getInt();

        // On a magic mismatch, up to 1024 of the announced payload bytes are read before the
        // exception is thrown.
        if (~adbMessage.command != magic) {
            if (adbMessage.length > 0) {
                byte[] discardBuffer = new byte[Math.min(adbMessage.length, 1024)]; // Discard up to 1KB
                readExactly(is, discardBuffer, Math.min(adbMessage.length, 1024));
            }
            throw new IOException(String.format("ADB command (0x%08X) magic (0x%08X) mismatch. Expected 0x%08X",
                                                adbMessage.command, magic, ~adbMessage.command));
        }

        Log.d(TAG, String.format("readMessage: CMD=%s (0x%08X), ARG0=0x%08X, ARG1=0x%08X, DataLen=%d",
                commandToString(adbMessage.command), adbMessage.command, adbMessage.arg0, adbMessage.arg1, adbMessage.length));

        // A length of zero leaves data null, so callers test data before using it.
        if (adbMessage.length > 0) {
            // Lengths up to MAX_ADB_DATA + 4096 are accepted; a larger one is refused before the
            // array is allocated.
            if (adbMessage.length > MAX_ADB_DATA + 4096) { 
                throw new IOException("ADB message payload too large: " + adbMessage.length + " (max configured: " + MAX_ADB_DATA + ")");
            }
            adbMessage.data = new byte[adbMessage.length];
            readExactly(is, adbMessage.data, adbMessage.length);
        }
        return adbMessage;
    }

    /**
     * Loops because InputStream.read may return fewer bytes than requested. A -1 before length
     * bytes arrive is reported as a premature EOF, with the count read so far.
     */
    private static void readExactly(InputStream in, byte[] buffer, int length) throws IOException {
        int totalBytesRead = 0;
        int bytesReadThisTime;
        while (totalBytesRead < length) {
            bytesReadThisTime = in.read(buffer, totalBytesRead, length - totalBytesRead);
            if (bytesReadThisTime == -1) {
                throw new IOException("Premature EOF while reading ADB message (expected " + length + " bytes, got " + totalBytesRead + ")");
            }
            totalBytesRead += bytesReadThisTime;
        }
    }

    // Helper to convert command int to string for logging
    public static String commandToString(int command) {
        // Values not listed, including the sync ids, are shown as 8-digit hex.
        switch (command) {
            case A_SYNC: return "SYNC";
            case A_CNXN: return "CNXN";
            case A_AUTH: return "AUTH";
            case A_OPEN: return "OPEN";
            case A_OKAY: return "OKAY";
            case A_CLSE: return "CLSE";
            case A_WRTE: return "WRTE";
            default: return String.format("0x%08X", command);
        }
    }

    /**
     * Closes the input stream, the output stream and the socket each in its own try, so one
     * failure does not skip the rest, then clears the fields. A second call finds nulls and only
     * logs.
     */
    public void close() {
        Log.d(TAG, "Closing AdbClient connection.");
        try {
            if (is != null) is.close();
        } catch (IOException e) { /* ignore */ }
        try {
            if (os != null) os.close();
        } catch (IOException e) { /* ignore */ }
        try {
            if (socket != null && !socket.isClosed()) socket.close();
        } catch (IOException e) { /* ignore */ }
        is = null;
        os = null;
        socket = null;
        Log.d(TAG, "AdbClient connection closed.");
    }

    /**
     * Holds the identity parsed by extractSerial during the handshake, or unknown_serial when the
     * CNXN payload was empty.
     */
    public String getDeviceSerial() {
        return deviceSerial;
    }

    /**
     * Opens a shell:<command> stream and waits for an OKAY naming our local id. It then collects
     * WRTE payloads, acknowledging each one, until the device sends CLSE; each payload is decoded
     * as UTF-8 on its own, and the joined text is trimmed.
     */
    public String executeShellCommand(String command) throws IOException, AdbAuthenticationException {
        if (socket == null || !socket.isConnected() || deviceSerial == null) {
            throw new IOException("Not connected to any device or connection not authenticated.");
        }

        // Post-increment: the first stream uses id 1 and leaves the counter at 2.
        int localId = localIdCounter++;
        // For shell commands, destination is "shell:" followed by the command, then a null byte.
        byte[] payload = ("shell:" + command + "\0").getBytes(StandardCharsets.UTF_8);

        Log.d(TAG, "Executing shell command: " + command + " (localId=" + localId + ")");
        // arg0 is our id, and arg1 is 0 because the device has not assigned its id yet.
        writeMessage(A_OPEN, localId, 0, payload); // arg1 is 0 for A_OPEN of a service

        // Wait for A_OKAY
        AdbMessage okayResponse = readMessage(); 
        // The OKAY's arg1 echoes our id, and its arg0 carries the device's id for the stream. Any
        // other reply closes the whole connection, not just this stream.
        if (okayResponse.command != A_OKAY || okayResponse.arg1 != localId) {
            // If the shell command itself fails, ADB might send A_CLSE
            String errorMsg = "Shell command A_OPEN failed. Expected A_OKAY for localId " + localId + ", got " +
                              commandToString(okayResponse.command) + " with arg1=" + okayResponse.arg1;
            if (okayResponse.command == A_CLSE && okayResponse.data != null) {
                errorMsg += " Data: " + new String(okayResponse.data, StandardCharsets.UTF_8);
            }
            close();
            throw new IOException(errorMsg);
        }

        int remoteId = okayResponse.arg0; // This is now the remoteId for this command stream
        Log.d(TAG, "Shell stream opened: localId=" + localId + ", remoteId=" + remoteId);

        StringBuilder outputBuilder = new StringBuilder();

        try {
            while (true) {
                AdbMessage responseMessage = readMessage();

                // Messages whose ids do not match this stream are skipped without acknowledgement,
                // and the loop keeps reading.
                if (responseMessage.arg1 != localId || responseMessage.arg0 != remoteId) {
                    Log.w(TAG, "Shell: Received message for a different stream? localId=" + responseMessage.arg1 + " (expected " + localId + "), remoteId=" + responseMessage.arg0 + " (expected " + remoteId + "). Ignoring packet for current command.");
                    continue;
                }

                if (responseMessage.command == A_WRTE) {
                    if (responseMessage.data != null) {
                        outputBuilder.append(new String(responseMessage.data, StandardCharsets.UTF_8));
                    }
                    // Each WRTE is answered with an OKAY before the next read, the same rule
                    // readWriteOkay applies to our own writes.
                    writeMessage(A_OKAY, localId, remoteId, null); // Acknowledge WRTE
                } else if (responseMessage.command == A_CLSE) {
                    Log.d(TAG, "Shell stream closed by remote (remoteId=" + remoteId + ", localId=" + localId + ")");
                    // If remoteId matches, send an A_CLSE back to acknowledge their close.
                    if (responseMessage.arg0 == remoteId) { // arg0 in remote's CLSE is the remote's own id
                        // The id check at the top of the loop already guarantees this match, so a
                        // reply CLSE is sent for every CLSE that reaches here.
                        writeMessage(A_CLSE, localId, remoteId, null);
                    }
                    break; // Command execution finished
                } else {
                    Log.e(TAG, "Unexpected message during shell command execution: " + responseMessage.toString());
                    // Attempt to close the stream from our side if something unexpected happens
                    writeMessage(A_CLSE, localId, remoteId, null);
                    // The stream gets a CLSE here and another from the catch below before the
                    // exception propagates.
                    throw new IOException("Unexpected ADB message during shell: " + commandToString(responseMessage.command));
                }
            }
        } catch (IOException e) {
            // Any IOException, including one from readMessage, leads to an attempt to send CLSE;
            // if that send fails it is logged, and the original exception is rethrown.
            Log.e(TAG, "IOException during shell command processing: " + e.getMessage());
            // Ensure stream is closed on error
            try { writeMessage(A_CLSE, localId, remoteId, null); } catch (IOException ioex) { Log.e(TAG, "Failed to send CLSE after shell error: " + ioex.getMessage());}
            throw e; // Re-throw the original IOException
        }
        
        Log.d(TAG, "Shell command output: " + outputBuilder.toString().trim());
        // trim also removes leading whitespace, so output "\n ok\n" is returned as "ok".
        return outputBuilder.toString().trim(); // Trim any trailing newline from the command's output
    }

    /**
     * killApp, installApp and reboot each build a command line by concatenation, with the argument
     * after one space, and return executeShellCommand's trimmed output.
     */
    public String killApp(String packageName) throws IOException, AdbAuthenticationException {
        String command = "killall " + packageName;
        return executeShellCommand(command);
    }

    /**
     * apkPath is resolved by pm on the device, for instance a file already placed there by
     * pushFile.
     */
    public String installApp(String apkPath) throws IOException, AdbAuthenticationException {
        String command = "pm install " + apkPath;
        return executeShellCommand(command);
    }
    
    /**
     * Returns whatever output the shell sends before the stream closes.
     */
    public String reboot() throws IOException, AdbAuthenticationException {
        String command = "reboot";
        return executeShellCommand(command);
    }

    /**
     * Pushes a local file through the sync: service in this order: SEND with path and mode, DATA
     * chunks, DONE with the mtime, then the device's OKAY or FAIL reply. Each WRTE waits for an
     * OKAY before the next one is sent. Once the stream is open, the finally block sends QUIT and
     * CLSE and waits for the device's CLSE on every path.
     */
    public void pushFile(String localFilePath, String remoteFilePath, int permissions) throws IOException, AdbAuthenticationException {
        if (socket == null || !socket.isConnected() || deviceSerial == null) {
            throw new IOException("Not connected to any device or connection not authenticated.");
        }

        File localFile = new File(localFilePath);
        // Checked before a stream id is taken, so a missing file causes no network traffic.
        if (!localFile.exists() || !localFile.isFile()) {
            throw new IOException("Local file not found or is not a regular file: " + localFilePath);
        }

        int localId = localIdCounter++;
        byte[] syncOpenPayload = "sync:\0".getBytes(StandardCharsets.UTF_8); // Destination is "sync:"

        Log.d(TAG, "SYNC: Opening sync service for PUSH (localId=" + localId + ")");
        writeMessage(A_OPEN, localId, 0, syncOpenPayload);

        AdbMessage okayResponse = readMessage();
        // As in executeShellCommand, a failed open closes the whole connection.
        if (okayResponse.command != A_OKAY || okayResponse.arg1 != localId) {
            close(); // Ensure connection is closed on unexpected response
            throw new IOException("SYNC: A_OPEN failed. Expected A_OKAY for localId " + localId + ", got " +
                                  commandToString(okayResponse.command) + " with arg1=" + okayResponse.arg1);
        }
        int remoteId = okayResponse.arg0; // the remote side's ID for this stream
        Log.d(TAG, "SYNC: Service opened: localId=" + localId + ", remoteId=" + remoteId);

        try {
            try (FileInputStream fis = new FileInputStream(localFile)) {
                // Prepare SEND packet
                // format: "path,permissions"
                String remotePathAndPermissions = remoteFilePath + "," + permissions;
                // permissions is formatted in decimal, so the Java literal 0644 is sent as
                // "/sdcard/a.apk,420".
                byte[] remotePathAndPermissionsBytes = remotePathAndPermissions.getBytes(StandardCharsets.UTF_8);
                
                // Sync request layout: a 4-byte id, a 4-byte length, then the path string with no
                // terminator, all inside one WRTE.
                ByteBuffer sendHeaderBuffer = ByteBuffer.allocate(8 + remotePathAndPermissionsBytes.length).order(ByteOrder.LITTLE_ENDIAN);
                sendHeaderBuffer.putInt(ID_SEND);
                sendHeaderBuffer.putInt(remotePathAndPermissionsBytes.length);
                sendHeaderBuffer.put(remotePathAndPermissionsBytes);
                
                Log.d(TAG, "SYNC: Sending ID_SEND for '" + remotePathAndPermissions + "' (localId=" + localId + ", remoteId=" + remoteId + ")");
                writeMessage(A_WRTE, localId, remoteId, sendHeaderBuffer.array());
                readWriteOkay();

                // A full chunk sends 8 + 65536 = 65544 bytes in one WRTE; the last chunk may be
                // shorter, and an empty file sends no DATA at all.
                byte[] fileChunkBuffer = new byte[SYNC_DATA_MAX];
                int bytesRead;
                long totalBytesSent = 0;
                // lastModified returns 0 when the time cannot be read, which gives an mtime of 0.
                long fileLastModifiedSec = localFile.lastModified() / 1000; // Modification time in seconds since epoch

                while ((bytesRead = fis.read(fileChunkBuffer)) != -1) {
                    ByteBuffer dataHeaderBuffer = ByteBuffer.allocate(8 + bytesRead).order(ByteOrder.LITTLE_ENDIAN);
                    dataHeaderBuffer.putInt(ID_DATA);
                    dataHeaderBuffer.putInt(bytesRead);
                    dataHeaderBuffer.put(fileChunkBuffer, 0, bytesRead);
                    
                    writeMessage(A_WRTE, localId, remoteId, dataHeaderBuffer.array());
                    readWriteOkay();
                    totalBytesSent += bytesRead;
                }
                Log.d(TAG, "SYNC: Finished sending ID_DATA chunks. Total bytes: " + totalBytesSent);

                // Send DONE packet
                ByteBuffer donePacketBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
                donePacketBuffer.putInt(ID_DONE);
                // The cast keeps the low 32 bits of the seconds value.
                donePacketBuffer.putInt((int) fileLastModifiedSec); // mtime of the file
                Log.d(TAG, "SYNC: Sending ID_DONE with mtime " + fileLastModifiedSec);
                writeMessage(A_WRTE, localId, remoteId, donePacketBuffer.array());
                readWriteOkay();

                // Wait for A_WRTE response from our SEND command (sync protocol)
                // This response should contain ID_OKAY or ID_FAIL
                AdbMessage syncResponseMessage = readMessage();
                // The device's result arrives as a WRTE on the same stream, with its id in arg0
                // and ours in arg1.
                if (syncResponseMessage.command == A_WRTE && syncResponseMessage.arg0 == remoteId && syncResponseMessage.arg1 == localId) {
                    if (syncResponseMessage.data != null && syncResponseMessage.data.length >= 4) {
                        ByteBuffer syncData = ByteBuffer.wrap(syncResponseMessage.data).order(ByteOrder.LITTLE_ENDIAN);
                        int syncCommandFromRemote = syncData.getInt();
                        if (syncCommandFromRemote == ID_OKAY) {
                            Log.d(TAG, "SYNC: Push successful (received ID_OKAY).");
                            // Acknowledge the WRTE
                            writeMessage(A_OKAY, localId, remoteId, null); 
                        } else if (syncCommandFromRemote == ID_FAIL) {
                            // FAIL carries a 4-byte length followed by message text; if fewer
                            // bytes remain than that length, the generic "Unknown failure" text is
                            // kept.
                            int errorLength = syncData.getInt();
                            String errorMessage = "Unknown failure";
                            if (errorLength > 0 && syncData.remaining() >= errorLength) {
                                byte[] errorBytes = new byte[errorLength];
                                syncData.get(errorBytes);
                                errorMessage = new String(errorBytes, StandardCharsets.UTF_8);
                            }
                            Log.e(TAG, "SYNC: Push failed on device: " + errorMessage);
                            writeMessage(A_OKAY, localId, remoteId, null); // Acknowledge the WRTE
                            // The WRTE is acknowledged before throwing, as on the success path.
                            throw new IOException("ADB PUSH failed on device: " + errorMessage);
                        } else {
                             writeMessage(A_OKAY, localId, remoteId, null); // Acknowledge the WRTE
                             throw new IOException("SYNC: Unexpected sync response after ID_DONE: " + commandToString(syncCommandFromRemote));
                        }
                    } else {
                        // Data shorter than 4 bytes, or none at all, is treated as a protocol
                        // error.
                        throw new IOException("SYNC: Invalid response data after ID_DONE.");
                    }
                } else {
                    throw new IOException("SYNC: Unexpected response after ID_DONE. Expected A_WRTE with matching IDs.");
                }
            }
        } finally {
            // The SYNC stream is closed by sending QUIT, then A_CLSE, whether the push succeeded or not
            ByteBuffer quitPacketBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            // QUIT is a bare 4-byte sync id with no length field.
            quitPacketBuffer.putInt(ID_QUIT);
            try {
                 Log.d(TAG, "SYNC: Sending ID_QUIT (localId=" + localId + ", remoteId=" + remoteId + ")");
                // A failure here is only logged, so the CLSE below is still attempted.
                writeMessage(A_WRTE, localId, remoteId, quitPacketBuffer.array());
            } catch (IOException e) {
                // Errors on QUIT are only logged
                Log.w(TAG, "SYNC: Failed to send ID_QUIT, error: " + e.getMessage());
            }

            Log.d(TAG, "SYNC: Sending A_CLSE for PUSH stream (localId=" + localId + ", remoteId=" + remoteId + ")");
            // This write has no catch of its own, so an IOException from it leaves pushFile.
            writeMessage(A_CLSE, localId, remoteId, null); // Tell remote we are closing
            
            // Wait for the remote's A_CLSE acknowledgement. This confirms the end of the transfer
            try {
                // Only the command and arg1 are checked; a mismatch is logged, not thrown, and the
                // push still counts as finished.
                AdbMessage finalResponse = readMessage();
                if (finalResponse.command == A_CLSE && finalResponse.arg1 == localId) {
                    Log.d(TAG, "SYNC: Received A_CLSE acknowledgement from remote for stream " + localId);
                } else {
                    Log.w(TAG, "SYNC: Did not receive expected A_CLSE for stream " + localId + ". Got: " + finalResponse.toString());
                }
            } catch (IOException e) {
                Log.w(TAG, "SYNC: IOException while waiting for A_CLSE acknowledgement for stream " + localId + ": " + e.getMessage());
            }
        }
    }

    // Each WRTE on a stream is answered by an OKAY before the next one is sent.
    private void readWriteOkay() throws IOException {
        // Only the command is checked; the ids in arg0 and arg1 are not compared.
        AdbMessage ack = readMessage();
        if (ack.command != A_OKAY) {
            throw new IOException("SYNC: Expected A_OKAY for WRTE, got " + ack);
        }
    }

    // Utility for hex logging
    private static String bytesToHex(byte[] bytes, int offset, int count) {
        // Writes each byte as two lowercase hex digits separated by spaces, stopping early at the
        // array's end; the bytes 0x0A, 0xFF give "0a ff".
        if (bytes == null) return "null";
        StringBuilder sb = new StringBuilder(Math.min(count, bytes.length - offset) * 2);
        for (int i = 0; i < count && offset + i < bytes.length; i++) {
            String hex = Integer.toHexString(0xFF & bytes[offset + i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex).append(" ");
        }
        return sb.toString().trim();
    }

    /**
     * Mirrors a parsed header: length is the declared payload size, and data stays null when it is
     * zero.
     */
    private static class AdbMessage {
        int command;
        int arg0;
        int arg1;
        int length;
        byte[] data;

        @Override
        public String toString() {
            // Leaves out the payload, so even large messages log on one line.
            return String.format("CMD=%s(0x%08X) ARG0=0x%08X ARG1=0x%08X LEN=%d",
                                 AdbClient.commandToString(command), command, arg0, arg1, length);
        }
    }

    /**
     * Extends IOException, so the constructor's IOException catch also intercepts it, closes the
     * connection and rethrows it unchanged.
     */
    public static class AdbAuthenticationException extends IOException {
        public AdbAuthenticationException(String message) {
            super(message);
        }
        public AdbAuthenticationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
