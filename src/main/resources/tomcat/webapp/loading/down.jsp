<%@ include file="/WEB-INF/include/page.jspf" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><%= value(request, "updatingText") %></title>
</head>
<body>
<h1><%= value(request, "updatingText") %></h1>
<%@ include file="/WEB-INF/include/contact.jspf" %>
