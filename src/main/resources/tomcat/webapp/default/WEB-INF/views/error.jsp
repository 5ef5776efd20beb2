<%@ include file="/WEB-INF/views/include/page.jspf" %>
<h1>Sign-in not complete</h1>
<p>The two-factor sign-in of this user is pending.</p>
<%@ include file="/WEB-INF/views/include/end.jspf" %>
