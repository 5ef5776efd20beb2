<%@ page session="false" trimDirectiveWhitespaces="true"
         import="com.company.product.services.authentication.core.AuthenticationInfoService,com.company.product.services.multitenancy.core.web.HttpEndpointInfo" %>
<%
    /* The root: a signed-in user goes to the entry point of its tenant, anyone else to the login page. */
    String tid = AuthenticationInfoService.getCurrentTenantUuidOfUser();
    response.sendRedirect(tid == null ? "/c/login" : HttpEndpointInfo.create(tid).getEntryPoint());
%>
