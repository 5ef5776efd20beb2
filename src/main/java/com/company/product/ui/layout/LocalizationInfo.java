/*
 * Holds a localization module identifier and a locale, taken in that order by the generated
 * constructor.
 */
package com.company.product.ui.layout;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class LocalizationInfo {

	@Getter
	private String localizationModuleIdentifier;

	@Getter
	private String locale;
}
