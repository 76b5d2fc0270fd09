/*
 * Holds the settings for an event callback connector and checks them in validate: a target URL, a
 * required token, optional signing and encryption keys, a password-sync flag and a cipher name.
 * The setters and the six-argument constructor only store values, and no check runs until validate
 * is called. validate throws a ConfigurationException that carries a message key for the first
 * rule broken. The confidential values are GuardedStrings, and validate turns them into plain text
 * through SecurityUtil.decrypt only to match patterns. The regexp attributes on the getters repeat
 * the patterns validate applies, so a change to one pattern should be made in both places.
 */
package com.ixvifen.icf.connector.eventcallback;

import com.ixvifen.icf.common.IPV4Util;
import com.ixvifen.icf.common.StringUtil;
import com.ixvifen.icf.common.security.GuardedString;
import com.ixvifen.icf.common.security.SecurityUtil;
import com.ixvifen.icf.framework.common.exceptions.ConfigurationException;
import com.ixvifen.icf.framework.spi.AbstractConfiguration;
import com.ixvifen.icf.framework.spi.ConfigurationProperty;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class EventCallBackConfiguration extends AbstractConfiguration {

    private static final int KEY_LENGTH = 16;

    private static final String ENCRYPT_ALGORITHM_ECB = "AES/ECB/PKCS5Padding";

    private static final String ENCRYPT_ALGORITHM_GCM = "AES/GCM/NoPadding";


    public static final String CONNECTOR_NAME = "eventCallBack";

    private String infoURL;

    private GuardedString token;

    private GuardedString signKey;

    private GuardedString key;

    /**
     * Defaults to false only when the no-argument constructor is used and the setter is never
     * called, because the six-argument constructor can store null here.
     */
    private Boolean isSyncPwd = false;

    /**
     * Null or empty passes validate; any other value must equal one of the two cipher names
     * exactly, with matching case.
     */
    private String encryptAlgorithm;

    /**
     * Checks run in a fixed order (URL, token, signKey, key, algorithm), so only the first failing
     * rule is reported.
     */
    @Override
    public void validate() {
        if (StringUtil.isBlank(infoURL)) {
            throw new ConfigurationException("eventCallBack.configuration.property.empty", new String[] {"eventCallBack.infoURL.display"});
        }
        Pattern pattern = Pattern.compile("^((ht)tps?):\\/\\/[\\w\\-]+(\\.[\\w\\-]+)+([\\w\\-.,@?^=%&:\\/~+#]*[\\w\\-@?^=%&\\/~+#])?$");
        Matcher matcher = pattern.matcher(infoURL);
        if (!matcher.matches()) {
            throw new ConfigurationException("eventCallBack.configuration.property.format.error",
                    new String[] {"eventCallBack.infoURL.display"});
        }
        // Runs only after the format check has passed, so includePrivateIp always receives a
        // well-formed URL.
        if (IPV4Util.includePrivateIp(infoURL)) {
            throw new ConfigurationException("eventCallBack.baseUrl.public.error");
        }

        // Only null is rejected here; an empty or weak token is caught by the pattern below after
        // decryption.
        if (token == null) {
            throw new ConfigurationException("eventCallBack.configuration.property.empty", new String[] {"eventCallBack.token.display"});
        }
        // The lookaheads reject values made only of digits, only lowercase letters, only uppercase
        // letters or only the listed symbols, and the length must be at least 32. For example, 32
        // lowercase letters fail, 31 mixed characters fail, and 31 lowercase letters plus one
        // digit pass.
        Pattern tokenPattern = Pattern.compile("^(?![0-9]+$)(?![a-z]+$)(?![A-Z]+$)(?![!@#.$&\\-_]+$)[!@#.$&\\-_0-9A-Za-z]{32,}$");
        Matcher tokenMatcher = tokenPattern.matcher(SecurityUtil.decrypt(token));
        if (!tokenMatcher.matches()) {
            throw new ConfigurationException("eventCallBack.attribute.token.Invalid.value",
                    new String[] {"eventCallBack.token.display"});
        }
        // Optional, but when it is present it must be exactly 16 characters under the same
        // mixed-character rule as the token.
        if (signKey != null) {
            Pattern signKeyPattern = Pattern.compile("^(?![0-9]+$)(?![a-z]+$)(?![A-Z]+$)(?![!@#.$&\\-_]+$)[!@#.$&\\-_0-9A-Za-z]{16}$");
            Matcher signKeyMatcher = signKeyPattern.matcher(SecurityUtil.decrypt(signKey));
            if (!signKeyMatcher.matches()) {
                throw new ConfigurationException("eventCallBack.attribute.signKey.Invalid.value",
                        new String[] {"eventCallBack.signKey.display"});
            }
        }
        // Exactly 16 characters from an ASCII-only set always give 16 UTF-8 bytes, which is the
        // 16-byte AES key that DataSyncEventCallbackUtil.getEncryptSecretKey builds from the
        // string.
        if (key != null) {
            Pattern keyPattern = Pattern.compile("^(?![0-9]+$)(?![a-z]+$)(?![A-Z]+$)(?![!@#.$&\\-_]+$)[!@#.$&\\-_0-9A-Za-z]{16}$");
            Matcher keyMatcher = keyPattern.matcher(SecurityUtil.decrypt(key));
            if (!keyMatcher.matches()) {
                throw new ConfigurationException("eventCallBack.attribute.key.Invalid.value",
                        new String[] {"eventCallBack.key.display"});
            }
        }

        // Comparison uses equals, so "aes/gcm/nopadding" is rejected even though the cipher
        // provider might accept it.
        if (StringUtils.isNotEmpty(encryptAlgorithm) && (!encryptAlgorithm.equals(ENCRYPT_ALGORITHM_GCM)
                && !encryptAlgorithm.equals(ENCRYPT_ALGORITHM_ECB))) {
            throw new ConfigurationException("eventCallBack.configuration.property.encryptAlgorithm.is.error",
                    new String[] {"eventCallBack.encryptAlgorithm.display"});
        }

    }

    @ConfigurationProperty(order = 1, required = true, displayMessageKey = "eventCallBack.infoURL.display",
            helpMessageKey = "eventCallBack.infoURL.help", groupMessageKey = "eventCallBack.basic.group",
            regexp = "^((ht)tps?):\\/\\/[\\w\\-]+(\\.[\\w\\-]+)+([\\w\\-.,@?^=%&:\\/~+#]*[\\w\\-@?^=%&\\/~+#])?$")
    public String getInfoURL() {
        return infoURL;
    }

    public void setInfoURL(String infoURL) {
        this.infoURL = infoURL;
    }

    @ConfigurationProperty(order = 10, required = true, displayMessageKey = "eventCallBack.token.display",
            helpMessageKey = "eventCallBack.token.help", groupMessageKey = "eventCallBack.basic.group", confidential = true,
            regexp = "^(?![0-9]+$)(?![a-z]+$)(?![A-Z]+$)(?![!@#.$&\\-_]+$)[!@#.$&\\-_0-9A-Za-z]{32,}$", sensitiveInfo = true)
    public GuardedString getToken() {
        return token;
    }

    public void setToken(GuardedString token) {
        this.token = token;
    }

    @ConfigurationProperty(order = 20, required = false, displayMessageKey = "eventCallBack.signKey.display",
            helpMessageKey = "eventCallBack.signKey.help", groupMessageKey = "eventCallBack.optional.group", regexp = "^(?![0-9]+$)(?![a-z]+$)(?![A-Z]+$)(?![!@#.$&\\-_]+$)[!@#.$&\\-_0-9A-Za-z]{16}$", sensitiveInfo = true)
    public GuardedString getSignKey() {
        return signKey;
    }

    public void setSignKey(GuardedString signKey) {
        this.signKey = signKey;
    }

    @ConfigurationProperty(order = 30, required = false, displayMessageKey = "eventCallBack.key.display",
            helpMessageKey = "eventCallBack.key.help", groupMessageKey = "eventCallBack.optional.group", confidential = true,
            regexp = "^(?![0-9]+$)(?![a-z]+$)(?![A-Z]+$)(?![!@#.$&\\-_]+$)[!@#.$&\\-_0-9A-Za-z]{16}$", sensitiveInfo = true)
    public GuardedString getKey() {
        return key;
    }

    public void setKey(GuardedString key) {
        this.key = key;
    }

    @ConfigurationProperty(order = 40, required = false, displayMessageKey = "eventCallBack.syncPwd.display",
            helpMessageKey = "eventCallBack.syncPwd.help", groupMessageKey = "eventCallBack.optional.group")
    public Boolean getIsSyncPwd() {
        return isSyncPwd;
    }

    public void setIsSyncPwd(Boolean isSyncPwd) {
        this.isSyncPwd = isSyncPwd;
    }

    @ConfigurationProperty(order = 50, required = false, displayMessageKey = "eventCallBack.encryptAlgorithm.display",
            helpMessageKey = "eventCallBack.encryptAlgorithm.help", groupMessageKey = "eventCallBack.optional.group")
    public String getEncryptAlgorithm() {
        return encryptAlgorithm;
    }

    public void setEncryptAlgorithm(String encryptAlgorithm) {
        this.encryptAlgorithm = encryptAlgorithm;
    }

    /**
     * Leaves every field null except isSyncPwd, which stays false.
     */
    public EventCallBackConfiguration() {
    }

    /**
     * Stores the arguments as given without checking them; call validate afterwards to enforce the
     * rules.
     */
    public EventCallBackConfiguration(String infoURL, GuardedString token, GuardedString signKey,
                                      GuardedString key, Boolean isSyncPwd, String encryptAlgorithm) {
        this.infoURL = infoURL;
        this.token = token;
        this.signKey = signKey;
        this.key = key;
        this.isSyncPwd = isSyncPwd;
        this.encryptAlgorithm = encryptAlgorithm;
    }

}
