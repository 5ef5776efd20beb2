<%@ include file="/WEB-INF/views/include/page.jspf" %>
<h1>Sign in</h1>
<% if (request.getParameter("error") != null) {
       HttpSession httpSession = request.getSession(false);
       Object failure = httpSession == null ? null : httpSession.getAttribute(org.springframework.security.web.WebAttributes.AUTHENTICATION_EXCEPTION); %>
<p>Sign-in failed<%= failure instanceof Exception ? ": " + HtmlUtils.htmlEscape(String.valueOf(((Exception) failure).getMessage()), "UTF-8") : "." %></p>
<% } %>
<form method="post" action="login">
<p><label>User name <input type="text" name="username" autofocus></label></p>
<p><label>Password <input type="password" name="password"></label></p>
<% if ("BMR".equals(request.getAttribute("mode"))) { %>
<input type="hidden" name="mode" value="bmr">
<input type="hidden" name="mpwd" value="<%= parameter(request, "mpwd") %>">
<input type="hidden" name="infos" value="<%= parameter(request, "infos") %>">
<% } %>
<p><button type="submit">Sign in</button></p>
</form>
<%= table(request, "credentialsConfigured", "defaultLogin", "eulaMustAgree", "loginMustToAgreeEula",
        "mustRegisterProduct", "validateAwsEc2Instance", "canLogin", "mode", "bmrModeInfo") %>
<%@ include file="/WEB-INF/views/include/end.jspf" %>
