<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.license.form.LicenseBean, com.galvetix.util.HtmlUtil, com.galvetix.web.Bean" %><%
	// the licence that WEB-INF/work/init.properties names (license.name)
	String name = Bean.getProperty("license.name", "");
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Licence</title>
<%= LicenseBean.STYLE %>
<%= LicenseBean.getJs() %>
</head>
<body>
<h1>Licence</h1>
<p><input type="button" id="activate" value="Activate the licence"
	onclick="Galvetix.License.start('<%= HtmlUtil.escape(name) %>', function(completed){ document.getElementById('closed').innerHTML = 'Dialog closed' + (completed ? ' (completed)' : ''); }, null, 'w1')" /></p>
<p id="closed"></p>
</body>
</html>
