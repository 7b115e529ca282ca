/*
 * Encrypts a message under a fresh random 32-byte key and 16-byte IV, derives a signed form of
 * that random key from the stored key, and joins both after a version prefix separated by "$".
 */
package print.io;

public class SignedTokenBuilder {
    private final String key;

    public SignedTokenBuilder(String key){
        this.key = key;
    }
    
    private String versionPrefix(){
        // Gives "$bt3|android_2_1_0$".
        String version = "2.1.0".replace(".", "_");
        return String.format("$bt3|android_%s$", version);
    }

    public String encryptAndSign(String message) throws EncryptionException{
        byte[] plainKey = RandomBytes.get(32);
        byte[] aesIV = RandomBytes.get(16);

        String encryptedMessage = AesCipher.encrypt(message, plainKey, aesIV);
        String signedKey = KeyDerivation.derive(plainKey, key);

        return versionPrefix() + signedKey + "$" + encryptedMessage;
    }
}
