<%@ include file="/WEB-INF/include/page.jspf" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta http-equiv="refresh" content="5">
<title><%= value(request, "startingText") %></title>
</head>
<body>
<h1><%= value(request, "startingText") %></h1>
<p><%= value(request, "updatingText") %></p>
<p>This page reloads every five seconds until the program is up.</p>
<%@ include file="/WEB-INF/include/contact.jspf" %>
