<%-- The open API call without an answer (OpenApiController returns no view, e.g. CHECK_FREE_SPACE): empty. --%>
<%@ page contentType="text/plain;charset=UTF-8" pageEncoding="UTF-8" session="false" trimDirectiveWhitespaces="true" %>
