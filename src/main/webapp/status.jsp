<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.admintool.system.SystemInfoHtmlUtil, com.galvetix.util.HtmlUtil, com.galvetix.util.system.*" %><%!
	static final String LABEL = "text-align:left;padding:2px 8px;", MAIN = "padding:2px 8px;",
		WARN = "padding:2px 8px;background:#ffd700;", ERROR = "padding:2px 8px;background:#ff6347;";

	static void section(JspWriter out, String title, String info) throws java.io.IOException {
		out.print("<tr><th colspan=\"2\" style=\"text-align:left;padding-top:10px;\">" + HtmlUtil.escape(title) + "</th></tr>");
		SystemInfoHtmlUtil.writeStatusTableContents(out, info, LABEL, MAIN, WARN, ERROR);
	}
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>System status</title></head>
<body>
<h1>System status</h1>
<table>
<%
	// one disk section for the temp folder
	SystemInfo si = new SystemInfo(new String[] { System.getProperty("java.io.tmpdir") });
	section(out, si.getProcessInfo().getName(), si.getProcessInfo().getInfoString());
	section(out, si.getJavaInfo().getName(), si.getJavaInfo().getInfoString());
	section(out, si.getOsInfo().getName(), si.getOsInfo().getInfoString());
	for (DiskInfo d : si.getDiskInfo()) {
		section(out, d.getName(), d.getInfoString());
	}
%>
</table>
</body>
</html>
