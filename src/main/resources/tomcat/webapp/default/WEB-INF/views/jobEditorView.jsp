<%@ include file="/WEB-INF/views/include/page.jspf" %>
<h1>Job editor</h1>
<p>action: <%= parameter(request, "action") %>,
job type: <%= parameter(request, "jobType") %></p>
<%= table(request, "jobReplicaVmSuffix", "jobRecoveredVmSuffix") %>
<%@ include file="/WEB-INF/views/include/end.jspf" %>
