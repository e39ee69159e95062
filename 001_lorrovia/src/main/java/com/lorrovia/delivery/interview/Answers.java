package com.lorrovia.delivery.interview;

import com.lorrovia.delivery.secure.PasswordUtil;
import com.lorrovia.delivery.util.FileUtil;
import com.lorrovia.delivery.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * An instance of this class holds and records the answers given to interview questions.
 */
public class Answers {

    public static final String ENCRYPTED_KEYS_KEY = "_ENCRYPTED_KEY_LIST";

    /**
     * True, if the owner of the answer file must be reset to the default owner when it is saved.
     */
    private final boolean assignToDefaultOwner;

    /**
     * True, if any of the answers changed.
     */
    private boolean changed;

    /**
     * True, if the file name was set explicitly.
     */
    private boolean saved;

    /**
     * The name of the answer file.
     */
    private String fileName;

    public enum SaveMode {
        PLAIN, // Plain text in the answer file
        ENCRYPT, // Encrypted ciphertext in the answer file
        ENV_PLAIN, // Plaintext in memory only
        ENV_ENCRYPT // Encrypted ciphertext in memory only
    }

    class Value {
        private String ciphertext;

        private String plaintext;

        private SaveMode mode;

        private boolean secure = false;

        private boolean decryptPending = false;

        /**
         * Construct Plaintext value.
         */
        public Value(String value, SaveMode mode) {
            ciphertext = value;
            plaintext = value;
            this.mode = mode;
        }

        /**
         * Construct Encrypted value. We don't know if secure yet
         */
        public Value(String ciphertext, String plaintext, SaveMode mode) {
            this.ciphertext = ciphertext;
            this.plaintext = plaintext;
            this.mode = mode;
        }

        /**
         * Construct Value with everything known.
         */
        public Value(String ciphertext, String plaintext, SaveMode mode, boolean secure) {
            this.ciphertext = ciphertext;
            this.plaintext = plaintext;
            this.mode = mode;
            this.secure = secure;
        }

        public String getCiphertext() {
            return ciphertext;
        }

        public void setCiphertext(String ciphertext) {
            this.ciphertext = ciphertext;
        }

        public String getPlaintext() {
            return plaintext;
        }

        public void setPlaintext(String plaintext) {
            this.plaintext = plaintext;
        }

        public SaveMode getMode() {
            return mode;
        }

        public void setMode(SaveMode mode) {
            this.mode = mode;
            switch (mode) {
            case ENCRYPT:
            case ENV_ENCRYPT:
                secure = true;
                break;
            case ENV_PLAIN:
            case PLAIN:
                secure = false;
                break;
            default:
                break;
            }
        }

        public boolean isSecure() {
            return secure;
        }

        public boolean isDecryptPending() {
            return decryptPending;
        }

        public void setDecryptPending(boolean decryptPending) {
            this.decryptPending = decryptPending;
        }
    }

    /**
     * If this is set, encrypt will do its job, using the key as the encryption key. Otherwise, encryption will be
     * transparent.
     */
    private byte[] encryptionKey = null;

    /**
     * If this value is true, the password used was correct, else the password is not correct.
     */
    private boolean correctPassword = true;

    /**
     * The map of all the values in the config file.
     */
    private Map<String, Value> values = new TreeMap<String, Value>();

    /**
     * Create an empty Answers object. The caller must set the file name before saving it.
     */
    public Answers() {
        fileName = null;
        changed = false;
        saved = false;
        assignToDefaultOwner = true;
    }

    /**
     * Create an Answers object that can be saved and compared to another Answers object.
     *
     * @param cfgFile
     * @param assignToDefaultOwner
     *            if {@code true} then force the file's owner to be the default owner.
     */
    public Answers(String cfgFile, boolean assignToDefaultOwner) {
        fileName = cfgFile;
        changed = false;
        saved = false;
        this.assignToDefaultOwner = assignToDefaultOwner;
    }

    /**
     * Create an Answers object using the given key as the encryption key.
     *
     * @param key
     */
    public Answers(String key) {
        fileName = null;
        changed = false;
        saved = false;
        assignToDefaultOwner = true;
        if (key != null) {
            encryptionKey = key.getBytes();
        }
    }

    /**
     * Create an Answers object that can be saved and compared to another Answers object using the given key as the
     * encryption key.
     *
     * @param cfgFile
     * @param key
     */
    public Answers(String cfgFile, boolean assignToDefaultOwner, String key) {
        fileName = cfgFile;
        changed = false;
        saved = false;

        this.assignToDefaultOwner = assignToDefaultOwner;

        if (key != null) {
            encryptionKey = key.getBytes();
        }
    }

    /**
     * Get an answer for an interview question. The name is converted to upper case before it is compared.
     *
     * @param name
     * @return the value, or null if it doesn't exist
     */
    public String getAnswer(String name) {
        Value v = values.get(name.toUpperCase());
        if (v == null) {
            return null;
        }

        // If the value is encrypted, decrypt it.
        if (v.isDecryptPending() || v.getPlaintext() == null) {
            v.setPlaintext(decrypt(v.getCiphertext()));
            v.setDecryptPending(false);
        }

        return v.getPlaintext();
    }

    /**
     * As above but with a default answer to use if the requested answer is {@code null}.
     */
    public String getAnswer(String name, String defaultAnswer) {
        String answer = getAnswer(name);
        if (answer == null) {
            answer = defaultAnswer;
        }
        return answer;
    }

    public SaveMode getSaveMode(String name) {
        Value v = values.get(name.toUpperCase());
        if (v == null) {
            return null;
        }

        return v.getMode();
    }

    public Properties getProperties() {
        Properties transientProperties = new Properties();

        for (String k : values.keySet()) {
            transientProperties.put(k, getAnswer(k));
        }

        return transientProperties;
    }

    public Properties getEncryptedProperties() {
        Properties transientProperties = new Properties();
        // load up all secure ciphertext into the properties
        for (Map.Entry<String, Value> e : values.entrySet()) {
            // If the value is secure, and is not ciphertext - we'll
            // need to update our ciphertext block.
            if (e.getValue().isSecure()) {
                if (e.getValue().getCiphertext() == null) {
                    e.getValue().setCiphertext(encrypt(e.getValue().getPlaintext()));
                }
                transientProperties.put(e.getKey(), e.getValue().getCiphertext());
            } else {
                transientProperties.put(e.getKey(), e.getValue().getPlaintext());
            }
        }

        return transientProperties;
    }

    public String getAnswerFile() {
        return fileName;
    }

    /**
     * Check if an interview question is secure.
     *
     * @param name
     *            the question
     * @return true, if the question is secure
     */
    public boolean isSecure(String name) {
        Value v = values.get(name.toUpperCase());

        return v != null && v.isSecure();
    }

    public boolean isSaved() {
        return saved;
    }

    /**
     * Load the answer file.
     */
    public void load() throws IOException {
        // before we go registering every secure key and decrypting it..let's check our special key list.
        load(fileName);
        String keylist = getAnswer(ENCRYPTED_KEYS_KEY);
        if (keylist != null && !"".equals(keylist.trim())) {
            for (String name : keylist.split(",")) {
                name = name.trim();
                if (!values.containsKey(name)) {
                    continue;
                }

                // mark this value as in plaintext form (which it was in the cfg file) and then set it to encrypted
                // form for proper display (and other forms).
                values.get(name).setPlaintext(decrypt(values.get(name).getPlaintext()));
                values.get(name).setMode(SaveMode.ENCRYPT);
            }
        }
    }

    /**
     * Load the answer file.
     */
    private void load(String file) throws IOException {
        // Read all of the lines in the file.

        fileName = file;
        FileInputStream is = new FileInputStream(file);
        loadValuesFromStream(new BufferedReader(new InputStreamReader(is)));
        is.close();
    }

    private void loadValuesFromStream(BufferedReader ds) throws IOException {
        for (String line = ds.readLine(); line != null; line = ds.readLine()) {
            if (line.length() < 3 || line.charAt(0) == '#') {
                continue;
            }
            int pos = line.indexOf('=');
            if (pos >= 0) {
                String name = line.substring(0, pos).trim();
                String value = line.substring(pos + 1).trim();

                values.put(name.toUpperCase(), new Value(value, SaveMode.PLAIN));
            }
        }

    }

    /**
     * Save the answer file only if any changes were made to it.
     */
    public void save() throws IOException {
        // Save if any changes were made.
        if (changed) {
            saveAs(fileName);
        }

        // Reset the state to unchanged.
        changed = false;
    }

    /**
     * Save the answer file to the given path name.
     */
    public void saveAs(String file) throws IOException {
        // build our encrypted keys list, if any keys are marked as encrypted.
        String separator = "";
        StringBuilder v = new StringBuilder();

        for (Map.Entry<String, Value> e : values.entrySet()) {
            if (e.getValue().getMode() == SaveMode.ENCRYPT && encryptionKey != null) {
                v.append(separator).append(e.getKey().toUpperCase());
                separator = ",";
            }
        }

        if (v.length() > 0) {
            putPlainValue(ENCRYPTED_KEYS_KEY, v.toString().trim());
        }

        fileName = file;

        File temp = new File(file + ".new");
        FileOutputStream os = new FileOutputStream(temp);
        FileUtil.securePath(temp, false);
        PrintStream ps = new PrintStream(os);
        for (Map.Entry<String, Value> e : values.entrySet()) {
            Value value = e.getValue();
            String key = e.getKey().toUpperCase();

            switch (value.getMode()) {
            case PLAIN:
                Util.getEnv().put(key, value.getPlaintext());
                ps.print(key);
                ps.print("=");
                ps.println(value.getPlaintext());
                break;

            case ENV_PLAIN:
                Util.getEnv().put(key, value.getPlaintext());
                break;

            case ENCRYPT:
                if (value.getCiphertext() == null) {
                    value.setCiphertext(encrypt(value.getPlaintext()));
                }

                Util.getEnv().put(key, value.getCiphertext());

                ps.print(key);
                ps.print("=");
                ps.println(value.getCiphertext());
                break;

            case ENV_ENCRYPT:
                if (value.getCiphertext() == null) {
                    value.setCiphertext(encrypt(value.getPlaintext()));
                }

                Util.getEnv().put(key, value.getCiphertext());

                break;
            default:
                break;
            }
        }
        ps.close();
        os.close();

        if (Util.moveFile(temp.getPath(), fileName, assignToDefaultOwner)) {
            System.err.println("Unable to save answers to " + file);
        }
    }

    /**
     * Set the file name for saving answers.
     *
     * @param path
     *            is the absolute path for the file name
     */
    public void setFileName(String path) {
        fileName = path;
        saved = true;
    }

    /**
     * Put an answer for an interview question. The name is converted to upper case before it is saved. The value should
     * contain no extra whitespace, and no NL characters.
     *
     * @param name
     * @param value
     * @param isDefault
     * @deprecated
     */
    @Deprecated
    public void putAnswer(String name, String value, boolean isDefault) {
        String k = name.trim().toUpperCase();

        Value v = values.get(k);
        // Only change the answer if necessary so we
        // don't mark the file as changed unnecessarily.
        if (v == null || !value.equals(v.getPlaintext()) || v.getMode() != SaveMode.PLAIN) {
            values.put(k, new Value(value, SaveMode.PLAIN));
            changed = true;
        }
    }

    /**
     * Put an answer for an interview question with a specific save mode. The name is converted to upper case before it
     * is saved. The value should contain no extra whitespace, and no NL characters.
     *
     * @param name
     * @param value
     * @param isDefault
     * @param mode
     * @deprecated
     */
    @Deprecated
    public void putAnswer(String name, String value, boolean isDefault, SaveMode mode) {
        String key = name.trim().toUpperCase();

        Value v = values.get(key);
        // Only change the answer if necessary so we
        // don't mark the file as changed unnecessarily.
        if (v == null || !value.equals(v.getPlaintext()) || v.getMode() != mode) {
            boolean secure = mode == SaveMode.ENCRYPT || mode == SaveMode.ENV_ENCRYPT;
            values.put(key, new Value(secure ? encrypt(value) : value, value, mode, secure));
            changed = true;
        }
    }

    /**
     * Put an answer using UI provided type. This allows Answers to persist the value based on SaveMode.
     * 
     * @param name
     *            The key in the Answers hash
     * @param value
     *            The Answers value, left in plain text
     * @param isDefault
     * @param type
     *            Provided by the View. Determines the actual saving method
     * @deprecated
     */
    @Deprecated
    public void putAnswer(String name, String value, boolean isDefault, InterviewType type) {
        SaveMode mode;
        if (type.isSavable() && type.isEncryptable()) {
            mode = SaveMode.ENCRYPT;
        } else if (!type.isSavable() && type.isEncryptable()) {
            mode = SaveMode.ENV_ENCRYPT;
        } else if (!type.isSavable() && !type.isEncryptable()) {
            mode = SaveMode.ENV_PLAIN;
        } else {
            mode = SaveMode.PLAIN;
        }

        String key = name.trim().toUpperCase();

        Value v = values.get(key);
        // Only change the answer if necessary so we
        // don't mark the file as changed unnecessarily.
        if (v == null || !value.equals(v.getPlaintext()) || v.getMode() != mode) {
            boolean secure = type.isPasswordType() || type.isEncryptable();
            values.put(key, new Value(secure ? encrypt(value) : value, value, mode, secure));
            changed = true;
        }
    }

    /**
     * Define a new answer using only the name, value, and field type.
     * 
     * @param name
     *            The key in the Answers hash
     * @param value
     *            The Answers value, left in plain text
     * @param type
     *            Provided by the View. Determines the actual saving method
     */
    public void putAnswer(String name, String value, InterviewType type) {
        putAnswer(name, value, true, type);
    }

    /**
     * We are setting the value in plaintext format - it is our requirement that we save this key in the non-secured
     * forms of the Properties structure. Use this func to avoid constantly flipping a value back to plaintext.
     * The answers are only marked as changed if the value or its save mode differs.
     *
     * @param name
     * @param value
     */
    public void putPlainValue(String name, String value) {
        String k = name.trim().toUpperCase();
        Value v = values.get(k);

        if (v == null || !value.equals(v.getPlaintext()) || v.getMode() != SaveMode.PLAIN) {
            values.put(k, new Value(value, SaveMode.PLAIN));
            changed = true;
        }
    }

    /**
     * If the save mode isn't known when the value is arrives, use this func to set it later.
     *
     * @param name
     *            the name of the value
     * @param value
     *            the value
     * @deprecated
     */
    @Deprecated
    public void putValue(String name, String value) {
        String k = name.trim().toUpperCase();
        values.put(k, new Value(value, SaveMode.PLAIN));
    }

    /**
     * If the save mode arrives with the answer, use this func to set it. Use putPlainValue() to push a plaintext
     * value. For the plain mode this method in turn calls putValue() with the given value.
     *
     * @param name
     *            the name of the value
     * @param value
     *            the value
     * @deprecated
     */
    @Deprecated
    public void putValue(String name, String value, SaveMode mode) {
        switch (mode) {
        case ENCRYPT:
        case ENV_ENCRYPT:
        case ENV_PLAIN:
            // note that we set the plaintext to "value" so we always have this key in the hash.
            values.put(name.trim().toUpperCase(), new Value(encrypt(value), value, mode, mode != SaveMode.ENV_PLAIN));
            break;
        case PLAIN:
        default:
            putValue(name, value);
            break;
        }
    }

    /**
     * Remove answers whose names match a given regular expression.
     *
     * @param pattern
     *            matches all names that must be removed.
     */
    public void removeAnswers(String pattern) {
        final List<String> unwanted = new ArrayList<String>();
        for (String name : values.keySet()) {
            if (name.matches(pattern)) {
                unwanted.add(name);
            }
        }
        for (String name : unwanted) {
            values.remove(name);
        }
        changed = true;
    }

    /**
     * If the key is set, run the decryption on the given value
     *
     * @return the decrypted value, or the given value if it cannot be decrypted.
     */
    private String decrypt(String value) {
        if (value == null) {
            return null;
        }

        if (encryptionKey != null) { // If an encryption key was provided
            try {
                String result = PasswordUtil.decrypt(encryptionKey, value);

                if (result != null) {
                    correctPassword = true;
                    return result;
                }
            } catch (InvalidKeyException e) {
            } catch (NoSuchAlgorithmException e) {
            } catch (NoSuchPaddingException e) {
            } catch (IllegalBlockSizeException e) {
            } catch (BadPaddingException e) {
            } catch (UnsupportedEncodingException e) {
            } catch (InvalidAlgorithmParameterException e) {
            }
        }

        correctPassword = false;
        return value; // return the encrypted value
    }

    /**
     * If the key is set, run the encryption on the given value
     *
     * @return the encrypted value, or null if the key is set but the encryption fails.
     */
    private String encrypt(String value) {
        if (encryptionKey != null) { // If an encryption key was provided
            try {
                return PasswordUtil.encrypt(encryptionKey, value);
            } catch (InvalidKeyException e) {
            } catch (NoSuchAlgorithmException e) {
            } catch (NoSuchPaddingException e) {
            } catch (IllegalBlockSizeException e) {
            } catch (BadPaddingException e) {
            } catch (InvalidAlgorithmParameterException e) {
            }

            return null;
        }

        return value;
    }

    /**
     * Check if the given password was correct. This should be run after all the values have been retrieved.
     *
     * @return true, if the password works
     */
    public boolean isCorrectPassword() {
        // make sure that all values have been decrypted - if this is a valid password!
        for (Map.Entry<String, Value> e : values.entrySet()) {
            if (e.getValue().isDecryptPending()) {
                e.getValue().setPlaintext(decrypt(e.getValue().getCiphertext()));
                e.getValue().setDecryptPending(false);
            }
        }

        return correctPassword;
    }

    /**
     * Check if encyption has been set.
     *
     * @return true if secured
     */
    public boolean isSecured() {
        return encryptionKey != null;
    }

    public void setEncryptionKey(String encryptionKey) {
        if (encryptionKey != null) {
            this.encryptionKey = encryptionKey.getBytes();
        } else {
            this.encryptionKey = null;
        }

        // iterate on the list...and repair any broken encrypted values.
        for (Map.Entry<String, Value> e : values.entrySet()) {
            if (e.getValue().getCiphertext() != null) { // cipher text exists, therefore encryption has happened before.
                e.getValue().setCiphertext(null); // force re-encryption.
                changed = true;
            }
        }
    }
}
