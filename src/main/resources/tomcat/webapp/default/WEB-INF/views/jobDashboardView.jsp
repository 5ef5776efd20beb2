<%@ include file="/WEB-INF/views/include/page.jspf" %>
<h1>Jobs</h1>
<%= table(request, "jobReplicaVmSuffix", "jobRecoveredVmSuffix") %>
<%@ include file="/WEB-INF/views/include/end.jspf" %>
