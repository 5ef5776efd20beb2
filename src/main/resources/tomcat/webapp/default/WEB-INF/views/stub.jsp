<%@ page contentType="application/json;charset=UTF-8" pageEncoding="UTF-8" session="false" trimDirectiveWhitespaces="true" %>
<%= request.getAttribute("response") %>
