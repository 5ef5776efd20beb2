/*
 * Exposes the product-qualified-lead configuration to remote callers and records which buttons
 * have already auto-opened their popup. getProductQualifiedLeadConfig returns null when a
 * non-master tenant calls in multitenancy mode, when the setting is off, when refinement fails, or
 * when no buttons remain. Otherwise buildConfigDto copies the refined headers and buttons into
 * DTOs and strips markup tags from the text fields. The two auto-open methods delegate to the
 * service and wrap any failure in the management exception.
 */
package com.company.product.services.home.pql.facade;

import com.company.product.api.services.home.pql.ProductQualifiedLeadManagement;
import com.company.product.api.services.home.pql.ProductQualifiedLeadManagementException;
import com.company.product.api.services.home.pql.dto.ProductQualifiedLeadButtonDto;
import com.company.product.api.services.home.pql.dto.ProductQualifiedLeadConfigDto;
import com.company.product.api.services.home.pql.dto.ProductQualifiedLeadPopupDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.home.pql.core.ProductQualifiedLeadService;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadConfigResponse;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadHeaderResponse;
import com.company.product.services.home.pql.core.call.SaveProductQualifiedLeadButtonRequest;
import com.company.product.services.home.pql.core.expression.AbstractPqlExpression;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(ProductQualifiedLeadManagement.class)
public class ProductQualifiedLeadFacade implements ProductQualifiedLeadManagement {
    @Autowired
    private ProductQualifiedLeadService productQualifiedLeadService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * The non-greedy match removes each span from a "<" to the nearest ">". For example,
     * "<b>Buy</b> now" becomes "Buy now". "<>" is left as is because at least one character must
     * sit between the brackets, and because "." does not match line terminators, a tag that spans
     * lines is not removed.
     */
    private static final Pattern REMOVE_TAGS = Pattern.compile("<.+?>");


    @Override
    @RemotingApiMethod(disableBuffering = true, isMasterTenantAllowed = true)
    @Secured({"PERMISSION_PRODUCT_UPDATE_CHECK"})
    public ProductQualifiedLeadConfigDto getProductQualifiedLeadConfig() throws ProductQualifiedLeadManagementException {
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && !MultitenancyInfoService.isMasterTenant()) {
            return null;
        }

        // The feature is off unless the setting is present and true.
        boolean isEnabled = settingsService.getBooleanValue(
                "system.product.qualified.lead.enable",
                false);

        if (!isEnabled) {
            return null;
        }

        // Catching Throwable turns every failure into a logged warning and a null result. Callers
        // therefore cannot tell a failure apart from a disabled feature.
        try {
            ProductQualifiedLeadConfigResponse validResponse = productQualifiedLeadService.getAndRefineProductQualifiedLeadConfig();
            return validResponse == null ? null : buildConfigDto(validResponse);
        } catch (Throwable t) {
            alerter.l7warn("services.product.qualified.lead.load.error.skip", Utils.getDescription(t));
            return null;
        }
    }

    @Override
    @RemotingApiMethod(disableBuffering = true, isMasterTenantAllowed = true)
    @Secured({"PERMISSION_PRODUCT_UPDATE_CHECK"})
    public void setAutoOpenAlready(String buttonUuid) throws ProductQualifiedLeadManagementException {
        // An unknown uuid is ignored without error. A known one is saved through a request that
        // carries only the uuid.
        try {
            boolean isExisting = productQualifiedLeadService.checkProductQualifiedLeadButtonExisting(buttonUuid);
            if (!isExisting) {
                return;
            }
            SaveProductQualifiedLeadButtonRequest request = new SaveProductQualifiedLeadButtonRequest()
                    .setUuid(buttonUuid);
            productQualifiedLeadService.save(request);
        } catch (Throwable t) {
            throw new ProductQualifiedLeadManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_PRODUCT_UPDATE_CHECK"})
    public List<String> getButtonsAutoOpenAlready() throws ProductQualifiedLeadManagementException {
        try {
            return productQualifiedLeadService.getButtonsAutoOpenPopupAlready();
        } catch (Throwable t) {
            throw new ProductQualifiedLeadManagementException(t);
        }
    }

    /**
     * Builds the DTO from the refined response. Returns null when the response has no buttons,
     * even if it has headers.
     */
    private ProductQualifiedLeadConfigDto buildConfigDto(ProductQualifiedLeadConfigResponse response) {
        ProductQualifiedLeadConfigDto dto = new ProductQualifiedLeadConfigDto();
        List<ProductQualifiedLeadHeaderResponse> headers = response.getHeaders();
        // Each header overwrites the same toolbar fields, so the last header wins. With no
        // headers, the toolbar fields are never set.
        for (ProductQualifiedLeadHeaderResponse header : headers) {
            dto.setToolbarText(removeTags(header.getToolbarText()));
            dto.setToolbarColor(header.getToolbarColor());
            dto.setToolbarTextColor(header.getToolbarTextColor());
        }
        List<ProductQualifiedLeadButtonDto> buttonDtoList = new ArrayList<>();
        List<ProductQualifiedLeadButtonResponse> buttons = response.getButtons();

        for (ProductQualifiedLeadButtonResponse button : buttons) {
            ProductQualifiedLeadPopupDto popupDto = new ProductQualifiedLeadPopupDto()
                    .setPopupBtnColor(button.getPopupBtnColor())
                    .setPopupBtnLink(button.getPopupBtnLink())
                    .setPopupBtnText(removeTags(button.getPopupBtnText()))
                    .setPopupContent(removeTags(button.getPopupContent()))
                    .setPopupImageUrl(button.getPopupImageUrl())
                    .setPopupImageLink(button.getPopupImageLink())
                    .setPopupTitle(removeTags(button.getPopupTitle()))
                    .setPopupOpenOnPageLoad(AbstractPqlExpression.isTrue(button.getPopupOpenOnPageLoad()));

            ProductQualifiedLeadButtonDto buttonDto = new ProductQualifiedLeadButtonDto()
                    .setUuid(button.getUuid())
                    .setBtnImageUrl(button.getBtnImageUrl())
                    .setBtnText(removeTags(button.getBtnText()))
                    .setBtnTooltip(removeTags(button.getBtnTooltip()))
                    .setBtnIndex(button.getBtnIndex() != null ? Integer.valueOf(button.getBtnIndex()) : 999)
                    .setPopupDto(popupDto);
            buttonDtoList.add(buttonDto);
        }
        // Dropping a configuration that has no buttons makes the caller treat it like a disabled
        // feature.
        if (buttonDtoList.isEmpty()) {
            return null;
        }
        dto.setButtonDtoList(buttonDtoList);

        return dto;
    }

    private String removeTags(String input) {
        // Null and empty input are returned unchanged, so null fields stay null in the DTOs.
        if (input == null || input.length() == 0) {
            return input;
        }
        Matcher m = REMOVE_TAGS.matcher(input);
        return m.replaceAll("");
    }
}
