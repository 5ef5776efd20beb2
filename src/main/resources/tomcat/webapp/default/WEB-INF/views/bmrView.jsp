<%@ include file="/WEB-INF/views/include/page.jspf" %>
<h1>Bare-metal recovery</h1>
<%= table(request, "BMR") %>
<%@ include file="/WEB-INF/views/include/end.jspf" %>
