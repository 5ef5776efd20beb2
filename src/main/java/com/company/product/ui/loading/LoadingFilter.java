/*
 * Serves the startup and down pages over HTTPS. Insecure requests are redirected to the configured
 * HTTPS port. POST requests are answered with JSON from OpenApiController. Other requests either
 * stream one of a fixed set of image files or get request attributes filled and pass on to the
 * JSP. init must run first, because doFilter builds its redirect URLs from the port that init
 * reads. The image names placed in request attributes are the same names that handleDefault
 * answers under '/' + name, so a page can fetch those images back through this filter.
 */
package com.company.product.ui.loading;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.ui.actions.open.OpenApiController;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

/**
 * A filter that is used when a starting page or a down page 
 * is displayed to a user. The filter provides content for 
 * the starting page and for the down page. 
 */
public class LoadingFilter implements Filter {

	/**
	 * Each token is both a request attribute value and, with '/' in front, a servlet path that
	 * handleDefault maps to an image file, so renaming one changes both sides.
	 */
	private static final String BG_TOKEN = "BG_TOKEN";
	private static final String LOGO = "LOGO";
    private static final String BG_LOADING = "BG_LOADING";
    private static final String BG_STARTING = "BG_STARTING";
    private static final String IMG_FAIL_SYSTEM = "IMG_FAIL_SYSTEM";
    private static final String IMG_MAINTENANCE = "IMG_MAINTENANCE";
    private static final String ICON_EMAIL = "ICON_EMAIL";
    private static final String ICON_PHONE = "ICON_PHONE";
    private static final String ICON_LOADING = "ICON_LOADING";
    private static final String ERROR_TOKEN = "ERROR_TOKEN";
	
	/**
	 * Requests for these pages get their attributes set and are then passed down the chain; any
	 * unmatched path is redirected to '/'.
	 */
	private static final String INDEX_JSP = "/index.jsp";
	private static final String DOWN_JSP = "/down.jsp";

	/**
	 * System error page, served with the same content as the index page.
	 */
	private static final String SYSTEM_ERROR_JSP = "/jsp/systemError.jsp";

	/**
     * HTTP POST method name.
     */
    private static final String METHOD_POST = "POST";

	/**
	 * Read once in init from the user data settings and joined as-is into every redirect URL.
	 */
	private String httpsProductionPort;
    
	@Override
    public void init(final FilterConfig filterConfig) throws ServletException {
        // The settings service is used only here and is not kept; the port is the single value the
        // filter reads from it.
        UserdataSettingsService userdataSettingsService = new UserdataSettingsServiceImpl();
        httpsProductionPort = userdataSettingsService.getValue("webui.port");
	}

    /**
     * {@inheritDoc}
     */
	@Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) 
            throws IOException, ServletException {
        
        // The request is cast up front, so the filter expects to run in an HTTP container.
        HttpServletRequest httpRequest = (HttpServletRequest) request;
	    // Insecure requests are never passed on: they get a redirect, and their method is not
	    // examined.
	    if (!request.isSecure()) {
	        StringBuffer urlStr = ((HttpServletRequest) request).getRequestURL();
	        URL url = new URL(urlStr.toString());
	    
	        // redirect to SSL connector
	        String redirectUrl = "https://" +  url.getHost() + ":" + httpsProductionPort + url.getPath();
	        ((HttpServletResponse) response).sendRedirect(redirectUrl);
	        
	    } else {
	            // POST goes to the OpenAPI handler; GET and every other method share
	            // handleDefault, so only the path decides what those requests receive.
	            switch (httpRequest.getMethod()) {
	            case METHOD_POST:
	                handlePost(httpRequest, response, chain);
	                break;
	           default:
	                handleDefault(httpRequest, response, chain);
	        }
	    }
	}

	/**
	 * Handle POST request.
	 */
	private void handlePost(HttpServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException,ServletException {
		
		Map<String, String[]> parameters = request.getParameterMap();
		// getParameterMap keeps every value of a repeated parameter, which is what lets the length
		// check below reject a requestType given more than once.
		String[] appRequest = parameters.get("requestType");

		// requestType has to be specified exactly once, otherwise the request is ignored
		if (appRequest == null || appRequest.length != 1) {
	        // Returning here writes nothing and does not call the chain, so the client gets an
	        // empty response.
	        return;
        }
		
		// valueOf needs an exact constant name; an unknown or differently cased value throws
		// IllegalArgumentException out of doFilter.
		OpenApiController.OpenApiRequestType requestType = OpenApiController.OpenApiRequestType.valueOf(appRequest[0]);
		OpenApiController product = null;
		// The controller gets a null product and the caller's remote host, and the text it returns
		// becomes the whole response body.
		String textResponse = OpenApiController.handleOpenApiRequest(requestType, product, request.getRemoteHost());

		response.setContentType("application/json");
       	// A null result is sent as an empty body; otherwise the text is encoded with the shared
       	// UTF-8 charset constant.
       	response.getOutputStream().write(textResponse == null ? new byte[0] : textResponse.getBytes(CommonConstants.UTF8_CHARSET));
	}

	/**
	 * Handle non-POST requests.
	 */
	private void handleDefault(HttpServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
		File sourceFile;
		String mimeType;
		// The servlet path alone picks the branch; a token case matches only the exact '/' + name
		// form, for example '/LOGO'.
		String path = request.getServletPath();

        switch (path) {
        case "/" + BG_TOKEN:
            // Relative paths resolve against the process working directory, so these files are
            // found only when the server starts from the expected directory; a missing file makes
            // copyFile throw an IOException out of doFilter.
            sourceFile = new File("tomcat/webapp/default/img/branding/background.jpg");
            FileUtils.copyFile(sourceFile, response.getOutputStream());
            // The type comes from the container's MIME mapping for the file extension, and the
            // container returns null for an extension it does not map.
            mimeType = request.getServletContext().getMimeType(sourceFile.getAbsolutePath());
            response.setContentType(mimeType);
            break;
        case "/" + BG_LOADING:
            sourceFile = new File("tomcat/webapp/default/img/views/bg/gradient_bg.jpg");
            FileUtils.copyFile(sourceFile, response.getOutputStream());
            mimeType = request.getServletContext().getMimeType(sourceFile.getAbsolutePath());
            response.setContentType(mimeType);
            break;
        case "/" + ERROR_TOKEN:
            sourceFile = new File("tomcat/webapp/default/img/ctrl/generic/msgbox.png");
            FileUtils.copyFile(sourceFile, response.getOutputStream());
            mimeType = request.getServletContext().getMimeType(sourceFile.getAbsolutePath());
            response.setContentType(mimeType);
            break;
        case "/" + LOGO:
            sourceFile = new File("tomcat/webapp/default/img/branding/logo_big.png");
            FileUtils.copyFile(sourceFile, response.getOutputStream());
            mimeType = request.getServletContext().getMimeType(sourceFile.getAbsolutePath());
            response.setContentType(mimeType);
            break;
        case "/" + IMG_FAIL_SYSTEM:
            sourceFile = new File("tomcat/webapp/default/img/branding/graphics_fail.png");
            FileUtils.copyFile(sourceFile, response.getOutputStream());
            mimeType = request.getServletContext().getMimeType(sourceFile.getAbsolutePath());
            response.setContentType(mimeType);
            break;
        case "/" + ICON_EMAIL:
            sourceFile = new File("tomcat/webapp/default/img/views/icons/footer/icon-email-small.png");
            FileUtils.copyFile(sourceFile, response.getOutputStream());
            mimeType = request.getServletContext().getMimeType(sourceFile.getAbsolutePath());
            response.setContentType(mimeType);
            break;
        case "/" + ICON_PHONE:
            sourceFile = new File("tomcat/webapp/default/img/views/icons/footer/icon-headphones-small.png");
            FileUtils.copyFile(sourceFile, response.getOutputStream());
            mimeType = request.getServletContext().getMimeType(sourceFile.getAbsolutePath());
            response.setContentType(mimeType);
            break;
        case "/" + BG_STARTING:
            sourceFile = new File("tomcat/webapp/default/img/views/bg/background_circle.jpg");
            FileUtils.copyFile(sourceFile, response.getOutputStream());
            mimeType = request.getServletContext().getMimeType(sourceFile.getAbsolutePath());
            response.setContentType(mimeType);
            break;
        case "/" + ICON_LOADING:
            sourceFile = new File("tomcat/webapp/default/img/views/loading/loading.gif");
            FileUtils.copyFile(sourceFile, response.getOutputStream());
            mimeType = request.getServletContext().getMimeType(sourceFile.getAbsolutePath());
            response.setContentType(mimeType);
            break;
        case "/" + IMG_MAINTENANCE:
            sourceFile = new File("tomcat/webapp/default/img/views/bg/update_overview_bg.png");
            FileUtils.copyFile(sourceFile, response.getOutputStream());
            mimeType = request.getServletContext().getMimeType(sourceFile.getAbsolutePath());
            response.setContentType(mimeType);
            break;
        // The down page gets a subset of the tokens and shows the maintenance image under the
        // imgFailSystem attribute, then continues to the JSP through the chain.
        case DOWN_JSP:
            request.setAttribute("pageBackgroundStarting", BG_STARTING);
            request.setAttribute("sourceLogoPath", LOGO);
            request.setAttribute("imgFailSystem", IMG_MAINTENANCE);
            request.setAttribute("iconEmail", ICON_EMAIL);
            request.setAttribute("iconPhone", ICON_PHONE);
            request.setAttribute("iconLoading", ICON_LOADING);
            ProductVersion pv = VersionService.getProductVersion();
            request.setAttribute("applicationEmail", pv.getSupportEmail());
            request.setAttribute("applicationCopyright", VersionService.getProductVersion().getCopyright());
            request.setAttribute("applicationPhone", pv.getPhone());
            request.setAttribute("applicationUrl", pv.getWebsiteUrl());
            request.setAttribute("applicationPolicyLink", pv.getPrivacyPolicyUrl());
            request.setAttribute("applicationSupportUrl", VersionService.getProductVersion().getSupportUrl());
            request.setAttribute("updatingText", Lang.get("services.openapi.updating.page.text", new Object[]{pv.getProductName()}));            
            chain.doFilter(request, response);
            break;
        // The index and system error pages share one branch and get the full token set, including
        // the failure image and the error icon.
        case INDEX_JSP:
        case SYSTEM_ERROR_JSP:
            request.setAttribute("pageBackground", BG_TOKEN);
            request.setAttribute("pageBackgroundLoading", BG_LOADING);
            request.setAttribute("pageBackgroundStarting", BG_STARTING);
            request.setAttribute("errorIcon", ERROR_TOKEN);
            request.setAttribute("sourceLogoPath", LOGO);
            request.setAttribute("imgFailSystem", IMG_FAIL_SYSTEM);
            request.setAttribute("iconEmail", ICON_EMAIL);
            request.setAttribute("iconPhone", ICON_PHONE);
            request.setAttribute("iconLoading", ICON_LOADING);
            ProductVersion productVersion = VersionService.getProductVersion();
            // Both startingText and updatingText are set here, each a localized message with the
            // product name filled in.
            request.setAttribute("startingText", Lang.get("services.openapi.starting.page.text", new Object[]{productVersion.getProductName()}));
            request.setAttribute("applicationEmail", productVersion.getSupportEmail());
            request.setAttribute("applicationCopyright", VersionService.getProductVersion().getCopyright());
            request.setAttribute("applicationPhone", productVersion.getPhone());
            request.setAttribute("applicationUrl", productVersion.getWebsiteUrl());
            request.setAttribute("applicationPolicyLink", productVersion.getPrivacyPolicyUrl());
            request.setAttribute("applicationSupportUrl", VersionService.getProductVersion().getSupportUrl());
            request.setAttribute("updatingText", Lang.get("services.openapi.updating.page.text", new Object[]{productVersion.getProductName()}));            
			// The chain is called only after every attribute is set, so the JSP can read them.
			chain.doFilter(request, response);
			break;
        // Any other path, including an unknown token, is redirected to the site root instead of
        // being served.
        default:
			// redirect to base page
			((HttpServletResponse) response).sendRedirect("/");

		}
	}

	/**
	 * The filter holds no resources, so there is nothing to release.
	 */
	@Override
    public void destroy() {
		// do nothing
	}
}
