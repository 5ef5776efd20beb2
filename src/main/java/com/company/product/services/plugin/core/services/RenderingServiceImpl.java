/*
 * Adapts the static helpers of RenderingUtils to the RenderingService interface: every method
 * passes its single argument unchanged to the RenderingUtils method of the same name and returns
 * that result, so results for null or empty input are whatever RenderingUtils returns.
 */
package com.company.product.services.plugin.core.services;

import com.company.product.api.plugin.factory.services.rendering.RenderingService;
import com.company.product.services.i18n.RenderingUtils;

import java.util.Map;

public class RenderingServiceImpl implements RenderingService {

	@Override
	public String obfuscate(final String value) {
		return RenderingUtils.obfuscate(value);
	}

	@Override
	public String obfuscatePassword(final String value) {
		return RenderingUtils.obfuscatePassword(value);
	}

	@Override
	public String obfuscatePassword(final char[] chars) {
		return RenderingUtils.obfuscatePassword(chars);
	}

	@Override
	public String obfuscatePassword(final byte[] bytes) {
		return RenderingUtils.obfuscatePassword(bytes);
	}

	@Override
	public String obfuscatePasswordObject(final Object object) {
		return RenderingUtils.obfuscatePasswordObject(object);
	}

	/**
	 * The raw Map type is passed straight through, and no key or value types are checked here.
	 */
	@Override
	public String obfuscateKeys(final Map map) {
		return RenderingUtils.obfuscateKeys(map);
	}

	@Override
	public String obfuscateEncryptionInfo(final String string) {
		return RenderingUtils.obfuscateEncryptionInfo(string);
	}
}
