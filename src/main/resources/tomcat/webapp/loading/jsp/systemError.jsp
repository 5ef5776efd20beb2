<%@ include file="/WEB-INF/include/page.jspf" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><%= value(request, "startingText") %></title>
</head>
<body>
<h1>The program could not start</h1>
<p><%= value(request, "startingText") %></p>
<p>The system state below tells why.</p>
<%@ include file="/WEB-INF/include/contact.jspf" %>
