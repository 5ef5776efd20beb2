/*
 * Contract with one method per kind of sensitive input: plain strings, passwords given as String,
 * char[] or byte[], arbitrary objects, map keys and encryption info. Each method returns the text
 * to put in the log.
 */
package com.company.product.api.plugin.factory.services.rendering;

import java.util.Map;

/**
 * Renders sensitive values for logs; whether a value is shown or masked is the program's choice.
 */
public interface RenderingService {

    String obfuscate(String value);

    String obfuscatePassword(String value);

    String obfuscatePassword(char[] chars);

    String obfuscatePassword(byte[] bytes);

    String obfuscatePasswordObject(Object object);

    String obfuscateKeys(Map map);

    String obfuscateEncryptionInfo(String string);
}
