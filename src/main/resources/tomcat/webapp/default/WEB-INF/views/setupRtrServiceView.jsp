<%@ include file="/WEB-INF/views/include/page.jspf" %>
<h1>Real-time replication service setup</h1>
<%@ include file="/WEB-INF/views/include/end.jspf" %>
