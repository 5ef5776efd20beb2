<%@ include file="/WEB-INF/views/include/page.jspf" %>
<h1>Updating</h1>
<%@ include file="/WEB-INF/views/include/end.jspf" %>
